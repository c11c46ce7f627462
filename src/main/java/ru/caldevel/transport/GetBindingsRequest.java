/*
 * Fetches the user's card bindings with statuses 0 and 2 and the color parameter, stores the
 * parsed reply in BM_App, and then opens the card list whatever the outcome.
 */
package ru.caldevel.transport;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

final class GetBindingsRequest extends ApiTask {
	final AuthMainActivity activity;

	GetBindingsRequest(AuthMainActivity activity, Context context, String message) {
		super(context, message);
		this.activity = activity;
	}

	@Override
	public final String runRequest(String... params) {
		String res = super.runRequest("getBindings.do",
				"sessionId", BM_App.getSessionId(),
				"bindingStatus", "0,2",
				"isMobile", "true",
				"bindingParams", "[\"color\"]");
		if (!res.startsWith("h:"))
			try {
				BM_App.setBindings(new JSONObject(res));
			} catch (JSONException e) {
				// Bad JSON becomes an "h:" error, and the stored bindings keep their previous
				// value.
				res = "h:Ошибка обработки данных сервера (список карт)";
			}
		return res;
	}

	@Override
	public final void onResult(String result) {
		super.onResult(result);
		if (result.startsWith("h:"))
			TransportHelper.showAlertDialogWithCancel(activity, "Внимание", result, "ОК", false);
		// This also runs after the error alert, so the list opens even when the fetch failed and
		// shows whatever bindings were stored before.
		activity.openCardList();
	}
}
