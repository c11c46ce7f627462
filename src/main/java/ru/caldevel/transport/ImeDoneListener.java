/*
 * Makes the keyboard's Done action press the dialog's positive button, so typed input is submitted
 * the same way as a tap. Returning true marks Done as handled; any other action returns false and
 * is left to default handling.
 */
package ru.caldevel.transport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class ImeDoneListener implements TextView.OnEditorActionListener {
	final AuthMainActivity activity;
	private final AlertDialog dialog;

	ImeDoneListener(AuthMainActivity activity, AlertDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			return true;
		}
		return false;
	}
}
