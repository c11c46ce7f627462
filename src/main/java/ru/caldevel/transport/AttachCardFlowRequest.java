/*
 * Runs a write-session request and then either starts writing to a card or asks the user to attach
 * one. runRequest parses a non-error reply into the card write data held by BM_App. Only when the
 * activity has a card reader does it set needsAttach from the last stored intent. onResult then
 * branches on that flag, and results starting with "h:" are errors that skip parsing.
 */
package ru.caldevel.transport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.json.JSONObject;

import ru.bm.transport.nfc.ActivityResultHolder;

final class AttachCardFlowRequest extends RpcWriteTask {
	final AuthMainActivity activity;
	/**
	 * Set in runRequest and read in onResult of the same run; it is reset to false first and stays
	 * false when the activity has no card reader.
	 */
	boolean needsAttach = false;

	AttachCardFlowRequest(AuthMainActivity activity, Context context, String message) {
		super(context, message);
		this.activity = activity;
	}

	@Override
	public final String runRequest(String... params) {
		String s = super.runRequest(params);
		if (!s.startsWith("h:")) {
			try {
				JSONObject session = new JSONObject(s);
				BM_App.setCardWriteData(session);
				needsAttach = false;
				Intent intent = BM_App.getLastIntent();
				if (activity.cardReader!=null) needsAttach = ActivityResultHolder.checkConnection(intent);
			} catch (Exception e){
				// A parse failure becomes an "h:" error, so onResult takes its alert branch
				// instead of using the stored data.
				s = "h:Ошибка обработки данных сервера";
			}
		}
		return s;
	}

	@Override
	public final void onResult(String result) {
		super.onResult(result);
		if (!result.startsWith("h:")) {
			try {
				if (needsAttach){
					// Writes the stored session through the activity's card reader; the
					// CardWriteRequest constructor clears the shared copy once it holds the data.
					CardWriteRequest rw = new CardWriteRequest(this.activity, this.activity, this.activity.getString(R.string.card_write_in_progress), BM_App.getLastIntent(), BM_App.getCardWriteData(), this.activity.cardReader);
					rw.execute();
				} else {
					AlertDialog dialog = TransportHelper.showAlertDialogWithLayout(this.activity, null, "", "ОТМЕНИТЬ", R.layout.dialog_attach_card);
					this.activity.cardDialog = dialog;
					// This dialog's positive button cancels the attach flow rather than confirming
					// it.
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new CancelAttachClickListener(this, dialog));
					AuthMainActivity.setCardIcon(dialog, BM_App.getBindingInfo().getCardType());
				}
			} catch (Exception e){
				TransportHelper.showAlertDialogWithCancel(this.activity, "Внимание", "h:Ошибка обработки данных сервера", "ОК", false);
			}
		} else {
			TransportHelper.showAlertDialogWithLayout(this.activity, "Внимание", result, "ОК", -1);
		}
	}
}
