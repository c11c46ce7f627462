/*
 * Button handler that first closes the given dialog and then asks the activity to open the
 * add-card screen; it keeps no state of its own.
 */
package ru.caldevel.transport;

import android.app.AlertDialog;
import android.view.View;

final class DialogDismissClickListener implements View.OnClickListener {
	final AuthMainActivity activity;
	private final AlertDialog dialog;

	DialogDismissClickListener(AuthMainActivity activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
		this.activity.openAddCard();
	}
}
