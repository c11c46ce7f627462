/*
 * Starts social-network sign-in from the start screen. On success it stores the new session id and
 * opens SocNetViewActivity with the redirect and completion URLs, the network code and a
 * StartActivity caller tag. A server error replaces the current NFC dialog, so StartActivity keeps
 * a handle to the alert on screen.
 */
package ru.caldevel.transport;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/** Вход через соцсеть. */
final class SocNetStartTask extends SocialAuthRequest {

    final StartActivity activity;

    /**
     * Конструктор задачи.
     */
    SocNetStartTask(final StartActivity activityArg,
            final Context context, final String progressText) {
        super(context, progressText);
        activity = activityArg;
    }

    @Override
    public final void onResult(final String resultText) {
        super.onResult(resultText);

        if (resultText.startsWith("h:")) {

            /*
             * Вывод сообщения об ошибке действия и отмена предыдущего
             * диалога.
             */
            activity.dismissNfcDialog();
            // Keeping the alert in nfcDialog lets a later dismissNfcDialog call close it, as
            // NfcRetryClickListener does.
            activity.nfcDialog = TransportHelper.showAlertDialogWithCancel(
                    activity, "Внимание", resultText,
                    "ОК", false);

        } else {
            String sessionId = null;
            String redirectUrl = null;
            String completeUrl = null;

            try {
                final JSONObject json = new JSONObject(resultText);
                // getString throws on a missing key. sessionId is stored before the URLs are read,
                // so a reply lacking them still replaces the session. The caller tag must stay
                // exactly "StartActivity", since SocNetProfileTask matches it with contentEquals.
                sessionId = json.getString("sessionId");
                BM_App.setSessionId(sessionId);

                redirectUrl = json.getString("redirectUrl");
                completeUrl = json.getString("completeUrl");

                final Intent intent = new Intent(activity,
                        SocNetViewActivity.class);
                intent.putExtra("redirectUrl", redirectUrl);
                intent.putExtra("completeUrl", completeUrl);
                intent.putExtra("socialNetwork", lastSocialNetwork);
                intent.putExtra("calling_activity", "StartActivity");

                activity.startActivity(intent);
            } catch (JSONException x) {
                TransportHelper.showAlertDialogWithCancel(activity,
                        "Внимание", "h:Ошибка обработки данных сервера",
                        "ОК", false);
            }
        }
    }

}
