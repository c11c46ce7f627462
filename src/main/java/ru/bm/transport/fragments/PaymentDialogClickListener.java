/*
 * Handles the add-card link in the completed-payment dialog: it closes the dialog and asks the
 * activity, through ProfileCallbacks, to open the add-card screen.
 */
package ru.bm.transport.fragments;

import android.app.AlertDialog;
import android.view.View;

final class PaymentDialogClickListener implements View.OnClickListener {

	private final AlertDialog dialog;
	final CardPaymentTask owner;

	PaymentDialogClickListener(CardPaymentTask owner, AlertDialog dialog) { this.owner = owner; this.dialog = dialog; }

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
		((ProfileCallbacks)owner.host.getActivity()).openAddCard();
	}
}
