/*
 * Cancels the card attach flow from its dialog: it clears the pending card write data, closes the
 * dialog and sends the owner's activity back to the start screen.
 */
package ru.caldevel.transport;

import android.app.AlertDialog;
import android.view.View;

final class CancelAttachClickListener implements View.OnClickListener {
	final AttachCardFlowRequest owner;
	private final AlertDialog dialog;

	CancelAttachClickListener(AttachCardFlowRequest owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		BM_App.setCardWriteData(null);
		dialog.dismiss();
		owner.activity.openStartScreen(true);
	}
}
