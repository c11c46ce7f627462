/*
 * Acts on session broadcasts by their "param" string extra: SESSION_EXPIRED calls the app's expiry
 * handler and SESSION_RENEW renews the session. Other values are ignored, and a missing extra ends
 * in the logged catch.
 */
package ru.caldevel.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SessionBroadcastReceiver extends BroadcastReceiver {
	final BM_App app;

	SessionBroadcastReceiver(BM_App app) {
		this.app = app;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			String param = intent.getStringExtra("param");
			if (param.contentEquals("SESSION_EXPIRED"))
				BM_App.handleSessionExpired();
			else if (param.contentEquals("SESSION_RENEW"))
				this.app.renewSession();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
