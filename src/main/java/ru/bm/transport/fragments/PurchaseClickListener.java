/*
 * Starts the typed-card payment through submitCardPayment when the purchase button is clicked.
 */
package ru.bm.transport.fragments;

import android.view.View;

final class PurchaseClickListener implements View.OnClickListener {
    final TicketPurchaseFragment fragment;

    PurchaseClickListener(final TicketPurchaseFragment tpFragment) {
        fragment = tpFragment;
    }

    public final void onClick(final View v) {
        fragment.submitCardPayment();
    }
}
