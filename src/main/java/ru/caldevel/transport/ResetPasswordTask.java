/*
 * Asks resetPassword.do to reset a password, with params[0] the username and params[1] the e-mail.
 * The outcome is shown on the login screen: an alert with the "h:" error, or a toast saying an SMS
 * with the password will follow.
 */
package ru.caldevel.transport;

import android.content.Context;
import android.widget.Toast;

final class ResetPasswordTask extends ApiTask {
    final LoginActivity activity;
    ResetPasswordTask(LoginActivity a, Context context, String label) {
        super(context, label);
        activity = a;
    }
    @Override
    public final String runRequest(final String... params) {
        return super.runRequest("resetPassword.do",
                "sessionId", BM_App.getSessionId(),
                "username", params[0],
                "email", params[1],
                "isMobile", "true");
    }
    @Override
    public final void onResult(final String result) {
        // On success the base handler restarts the session timer if a non-empty session id was
        // sent or sessionStarted is set.
        super.onResult(result);
        if (result.startsWith("h:"))
            TransportHelper.showAlertDialogWithCancel(activity, "Внимание", result, "ОК", false);
        else {
            final Toast toast = Toast.makeText(activity, "Вам будет отправлено SMS с паролем", Toast.LENGTH_LONG);
            toast.show();
        }
    }

}
