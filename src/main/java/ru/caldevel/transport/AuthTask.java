/*
 * Logs in from LoginActivity: runRequest takes username, password and location in params[0..2] and
 * sends them to authenticate.do with device and app details. Then it loads the user profile,
 * bindings, social-network status and service list, each step only after the previous one
 * succeeded. The first "h:" error stops the chain and is returned. onResult then shows that error,
 * or clears the password, creates the ticket and opens AuthMainActivity.
 */
package ru.caldevel.transport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthTask extends ApiTask {
    final LoginActivity activity;

    AuthTask(LoginActivity a, Context context, String label) {
        // The marker constructor sets sessionStarted, so success restarts the session timer though
        // authenticate.do carries no session id.
        super(context, label, (byte) 0);
        activity = a;
    }

    @Override
    public final String runRequest(String... params) {
        // получение уникального номера устройства — IMEI
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        final String deviceId = tm.getDeviceId();
        // уникальный Android ID устройства
        final String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // информация о версии и разновидности Android
        final String osType = "Android";
        final String osVersion = Integer.toString(Build.VERSION.SDK_INT);
        // Fallback for when the package lookup fails; any exception there is swallowed so login
        // still proceeds.
        String appVersion = "v1.0.0";
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    BM_App.getAppContext().getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (final Exception e) {
        }

        // информация о местоположении телефона
        final String geo = params[2];

        String result = super.runRequest("authenticate.do", "username", params[0], "password",
                params[1], "imei", deviceId, "uniqueDeviceId", ANDROID_ID,
                "osType", osType, "osVersion", osVersion, "appVersion", appVersion, "geo", geo,
                "isMobile", "true");

        if (!result.startsWith("h:")) {
            JSONObject auth;
            try {
                auth = new JSONObject(result);
                // userId and sessionId must both be present. The new session id is stored before
                // getUser.do, which sends it.
                final String userId = auth.getString("userId");
                BM_App.setUserLogin(userId);
                final String sessionId = auth.getString("sessionId");
                BM_App.setSessionId(sessionId);
            } catch (final JSONException e) {
                return "h:Ошибка обработки данных сервера";
            }
            result = super.runRequest("getUser.do", "sessionId", BM_App.getSessionId(), "isMobile", "true");

            if (!result.startsWith("h:")) {
                try {
                    auth = new JSONObject(result);
                    // putting user info into global variables
                    final String userPhone = auth.getString("phone");
                    BM_App.setPhone(userPhone);
                    final String firstName = auth.getString("firstName");
                    BM_App.setFirstName(firstName);
                    final String lastName = auth.getString("lastName");
                    BM_App.setLastName(lastName);
                    final String email = auth.getString("email");
                    BM_App.setEmail(email);
                    // avatar is optional and becomes an empty string when missing, while a missing
                    // phone, name or e-mail fails the login.
                    final String avatar = auth.optString("avatar");
                    BM_App.setAvatar(avatar);
                } catch (final JSONException e) {
                    return "h:Ошибка обработки данных сервера (данные пользователя)";
                }
                // Each loader returns its own result, so onResult gets the string from the last
                // step that ran.
                result = loadBindings();
                if (!result.startsWith("h:")) {
                    result = loadAuthStatus();
                    if (!result.startsWith("h:"))
                        result = loadServices();
                }
            }
        }
        return result;
    }

    @Override
    public final void onResult(String result) {
        // Runs first so that a success restarts the session timer before the next screen opens.
        super.onResult(result);
        if (result.startsWith("h:"))
            TransportHelper.showAlertDialogWithCancel(activity, "Внимание", result, "ОК", false);
        else {
            // clear password field
            activity.passwordField.setText("");
            // the signed-in user's state, which AuthMainActivity checks
            BM_App.createTicket(0);
            // start the main activity
            final Intent intent = new Intent(activity, AuthMainActivity.class);
            activity.startActivity(intent);
        }

    }
}
