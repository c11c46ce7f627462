/*
 * Writes the pending session data to a card through CardWriteTask and shows the outcome on the
 * owning activity. A successful result goes to the finish dialog. An "h:" result opens an error
 * dialog whose layout depends on the card type.
 */
package ru.caldevel.transport;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import ru.bm.transport.nfc.ActivityResultHolder;

final class CardWriteRequest extends CardWriteTask {
	final AuthMainActivity activity;

	CardWriteRequest(AuthMainActivity activity, Context context, String message, Intent intent, JSONObject session, ActivityResultHolder cardReader) {
		super(context, message, intent, session, cardReader);
		this.activity = activity;
		// The session was already passed to the superclass, so the shared copy in BM_App is
		// cleared once this task holds it.
		BM_App.setCardWriteData(null);
	}

	@Override
	public final void onResult(String result) {
		super.onResult(result);
		try {
			if (!result.startsWith("h:")) {
				this.activity.showFinishDialog(result);
			} else {
				// Card type 2 picks the ek error layout, and any other type picks the e_tat_90
				// layout.
				boolean ek = BM_App.getBindingInfo().getCardType()==2;
				this.activity.sessionDialog = TransportHelper.showAlertDialogWithLayout(this.activity, null, result, "ОК", ek ? R.layout.dialog_finish_error_ek : R.layout.dialog_finish_error_e_tat_90);
				AuthMainActivity.setCardIcon(this.activity.sessionDialog, BM_App.getBindingInfo().getCardType());
				// Макет не показывает сообщение диалога: причина выводится под его текстом
				TransportHelper.setDialogText(this.activity.sessionDialog, R.id.tv_error, result.replaceFirst("h:", ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
