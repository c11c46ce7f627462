/*
 * Reads a card through CardReadTask with the activity's card reader and then moves the activity
 * on. On success it drops the card fragment, opens screen (0, 1) and stores this task's intent as
 * the last intent. On an "h:" error it returns to the start screen and shows the message without
 * its prefix.
 */
package ru.caldevel.transport;

import android.content.Context;
import android.content.Intent;

final class FinishAttachRequest extends CardReadTask {
	final AuthMainActivity activity;

	FinishAttachRequest(AuthMainActivity activity, Context context, String message, Intent intent) {
		super(context, message, intent, activity.cardReader);
		this.activity = activity;
	}

	@Override
	public final void onResult(String result) {
		super.onResult(result);
		if (!result.startsWith("h:")) {
			try {
				activity.cardFragment = null;
				activity.openScreen(0, 1);
				// AttachCardFlowRequest and CardWriteRequest later read this intent back through
				// BM_App.getLastIntent.
				BM_App.setLastIntent(intent);
			} catch (Exception e){
				e.printStackTrace();
			}
		} else {
			try {
				activity.openStartScreen(true);
				activity.setActiveDialog(TransportHelper.showAlertDialogWithCancel(activity, "Внимание", result.replaceFirst("h:",""), "ОК", false));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
