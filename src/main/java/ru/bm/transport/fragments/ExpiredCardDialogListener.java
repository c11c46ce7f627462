/*
 * Closes the expired-card alert and moves focus back to the card number field. All card fields
 * were cleared before this dialog, so entry starts again from the number.
 */
package ru.bm.transport.fragments;

import android.app.AlertDialog;
import android.view.View;

import ru.caldevel.transport.R;

final class ExpiredCardDialogListener implements View.OnClickListener {

	private final AlertDialog dialog;
	final CardFragment owner;

	ExpiredCardDialogListener(CardFragment owner, AlertDialog dialog) { this.owner = owner; this.dialog = dialog; }

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
		owner.getActivity().findViewById(R.id.et_card_number).requestFocus();
	}
}
