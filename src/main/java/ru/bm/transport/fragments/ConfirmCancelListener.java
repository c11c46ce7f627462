/*
 * The confirm dialog's cancel button: closes the dialog and asks the activity to reload the card
 * list.
 */
package ru.bm.transport.fragments;

import android.view.View;

final class ConfirmCancelListener implements View.OnClickListener {
	final CardsFragment fragment;

	ConfirmCancelListener(CardsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		if (this.fragment.confirmDialog != null) {
			this.fragment.confirmDialog.dismiss();
		}
		((ProfileCallbacks) this.fragment
				.getActivity()).reloadCards();
	}
}
