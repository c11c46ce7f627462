/*
 * Calls renewUserSession.do for the current session id and reports the outcome on the task's
 * context, which is cast to Activity. An "h:" result opens an alert dialog, and any other result
 * shows a long "session renewed" toast.
 */
package ru.caldevel.transport;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

final class RenewSessionRequest extends ApiTask {
	final BM_App app;

	RenewSessionRequest(BM_App app, Context context, String message) {
		super(context, message);
		this.app = app;
	}

	@Override
	public final String runRequest(String... params) {
		return super.runRequest("renewUserSession.do",
				"sessionId", BM_App.getSessionId(),
				"isMobile", "true");
	}

	@Override
	public final void onResult(String result) {
		super.onResult(result);
		if (result.startsWith("h:")) {
			try {
				TransportHelper.showAlertDialogWithCancel((Activity) context, "Внимание", result, "ОК", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText((Activity) context, "Сессия обновлена", Toast.LENGTH_LONG).show();
		}
	}
}
