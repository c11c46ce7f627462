/*
 * Keeps the binding-card pager off its first page and, for every other page, stores the matching
 * binding index in BindingInfo and refreshes the commission text in the view it was given.
 */
package ru.bm.transport.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;

import ru.caldevel.transport.BM_App;

final class BalancePageListener implements ViewPager.OnPageChangeListener {
    private final View view;
    final TicketPurchaseFragment fragment;

    BalancePageListener(final TicketPurchaseFragment tpFragment, final View v) {
        fragment = tpFragment;
        view = v;
    }

    public final void onPageScrollStateChanged(final int newState) { }

    public final void onPageScrolled(final int position, final float filter, final int offset) { }

    public final void onPageSelected(final int position) {
        // The first page cannot be selected while there are other pages
        if (position == 0 && fragment.adapter.getCount() > 1) {
            fragment.viewPager.setCurrentItem(1);
        }
        else {
            // Page n maps to binding index n - 1, so page 1 selects binding 0 before the
            // commission is redrawn.
            BM_App.getBindingInfo().setBindingIndex(position - 1);
            TicketPurchaseFragment.updateCommission(view);
        }
    }
}
