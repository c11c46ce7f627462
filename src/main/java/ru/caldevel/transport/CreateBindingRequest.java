/*
 * Creates a card binding from a paid order through createBindingByPayment.do, taking the order id
 * and mnemonic as params[0] and params[1]. On success it shows a toast and reloads the activity's
 * card list; an "h:" result opens an alert instead.
 */
package ru.caldevel.transport;

import android.content.Context;

final class CreateBindingRequest extends ApiTask {
	final AuthMainActivity activity;

	CreateBindingRequest(AuthMainActivity activity, Context context, String message) {
		super(context, message);
		this.activity = activity;
	}

	@Override
	public final String runRequest(String... params) {
		return super.runRequest("createBindingByPayment.do",
				"sessionId", BM_App.getSessionId(),
				"mdOrder", params[0],
				"mnemonic", params[1],
				"isMobile", "true");
	}

	@Override
	public final void onResult(String result) {
		super.onResult(result);
		if (!result.startsWith("h:")) {
			TransportHelper.showToast(activity, activity.getString(R.string.card_attached));
			activity.reloadCards();
		} else {
			TransportHelper.showAlertDialogWithLayout(activity, "Внимание", result, "ОК", -1);
		}
	}
}
