/*
 * Checks the CVC typed into a dialog. If it is accepted, the listener stores it in the shared
 * binding info, hides the keyboard, refreshes the main fragment and closes the dialog.
 */
package ru.caldevel.transport;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

final class CvcConfirmClickListener implements View.OnClickListener {
	final AuthMainActivity activity;
	private final EditText input;
	private final AlertDialog dialog;

	CvcConfirmClickListener(AuthMainActivity activity, EditText input, AlertDialog dialog) {
		this.activity = activity;
		this.input = input;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		String cvc2 = input.getText().toString().trim();
		// Only the length is checked after trimming, so " 123 " is stored as "123" and "12a" also
		// passes; a wrong length leaves the dialog open and shows a hint toast.
		if (cvc2.length() != 3){
			TransportHelper.showToast(activity,"Внимание!\nВведите CVC2/CVV2 код: последние 3 цифры на полосе для подписи вашей карты.");
		} else {
			BM_App.getBindingInfo().setCvc(cvc2);
			TransportHelper.hideKeyboard(activity, input);
			activity.refreshMainFragment();
			dialog.dismiss();
		}
	}
}
