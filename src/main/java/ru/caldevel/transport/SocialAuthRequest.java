/*
 * Signs in through a social network with authInSocialNetwork.do. It sends the session id,
 * params[0] as the network, params[1] as geo, and device data: IMEI, Android ID, OS type, SDK
 * level and app version.
 */
package ru.caldevel.transport;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class SocialAuthRequest extends ApiTask {
	protected String lastSocialNetwork;

	public SocialAuthRequest(Context context, String message) {
		super(context, message);
	}

	@Override
	public final String runRequest(String... params) {
		String IMEI = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		String uniqueDeviceId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String osVersion = Integer.toString(Build.VERSION.SDK_INT);
		// This fallback is sent when the package lookup throws, since that exception is swallowed.
		String appVersion = "v1.0.0";
		try {
			appVersion = this.context.getPackageManager().getPackageInfo(BM_App.getAppContext().getPackageName(), 0).versionName;
		} catch (Exception e){}
		String res = super.runRequest("authInSocialNetwork.do",
				"sessionId", BM_App.getSessionId(),
				"socialNetwork", params[0],
				"isMobile", "true",
				"imei", IMEI,
				"uniqueDeviceId", uniqueDeviceId,
				"osType", "Android",
				"osVersion", osVersion,
				"appVersion", appVersion,
				"geo", params[1]
		);
		// The network is remembered only after a reply without the "h:" prefix, so a failed
		// attempt keeps the previous value.
		if (!res.startsWith("h:")) this.lastSocialNetwork = params[0];
		return res;
	}

}
