/*
 * Button handler that closes the given dialog and then calls the activity's onClickEnterRequisites
 * with a null view, since no view of its own triggers it.
 */
package ru.caldevel.transport;

import android.app.AlertDialog;
import android.view.View;

final class EnterRequisitesClickListener implements View.OnClickListener {
	final AuthMainActivity activity;
	private final AlertDialog dialog;

	EnterRequisitesClickListener(AuthMainActivity activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
		this.activity.onClickEnterRequisites(null);
	}
}
