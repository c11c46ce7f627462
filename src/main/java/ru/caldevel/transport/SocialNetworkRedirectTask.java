/*
 * Starts social-network sign-up or login from the registration screen. The server's reply gives a
 * session id, stored in BM_App, and redirect and completion URLs, passed with the network code to
 * SocNetViewActivity. The "RegisterActivity" caller tag makes SocNetProfileTask fetch the profile
 * and skip the step that opens RegisterActivity.
 */
package ru.caldevel.transport;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Регистрация или авторизация через социальную сеть.
 */
final class SocialNetworkRedirectTask extends SocialAuthRequest {

    final RegisterActivity activity;

    /**
     * Конструктор задачи.
     */
    SocialNetworkRedirectTask(final RegisterActivity activityArg,
            final Context context, final String progressText) {
        super(context, progressText);
        activity = activityArg;
    }

    @Override
    public final void onResult(final String resultText) {
        super.onResult(resultText);

        if (resultText.startsWith("h:")) {

            /*
             * Вывод сообщения об ошибке действия.
             */
            TransportHelper.showAlertDialogWithCancel(activity,
                    "Внимание", resultText,
                    "ОК", false);

        } else {
            String sessionId = null;
            String redirectUrl = null;
            String completeUrl = null;

            try {
                final JSONObject json = new JSONObject(resultText);
                // A missing key throws JSONException, which ends the handler with no message and
                // no screen change. A sessionId read before the failure stays stored.
                sessionId = json.getString("sessionId");
                BM_App.setSessionId(sessionId);

                redirectUrl = json.getString("redirectUrl");
                completeUrl = json.getString("completeUrl");

                final Intent intent = new Intent(activity,
                        SocNetViewActivity.class);
                intent.putExtra("redirectUrl", redirectUrl);
                intent.putExtra("completeUrl", completeUrl);
                intent.putExtra("socialNetwork", lastSocialNetwork);
                intent.putExtra("calling_activity", "RegisterActivity");
                activity.startActivity(intent);
            } catch (JSONException x) {
            }
        }
    }

}
