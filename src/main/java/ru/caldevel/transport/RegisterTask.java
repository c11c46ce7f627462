/*
 * Registers a new user by phone, password, email and name, with an optional avatar. It then stores
 * the returned user and session ids and the entered profile in BM_App and opens the SMS code
 * dialog. runRequest keeps the inputs in fields because onResult receives only the server text. A
 * server error or an unparsable reply ends in an alert, while the SMS dialog leads on to
 * CompleteRegistrationTask.
 */
package ru.caldevel.transport;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Задача регистрации.
 */
final class RegisterTask extends ApiTask {

    final RegisterActivity activity;

    /**
     * Конструктор задачи.
     */
    RegisterTask(final RegisterActivity activityArg,
            final Context context, final String progressText) {
        super(context, progressText);
        activity = activityArg;
    }

    /*
     * Регистрационные данные требуются в onResult().
     */
    String username;
    String email;
    String firstName;
    String lastName;
    String avatar;

    @Override
    public final String runRequest(final String ... params) {
        // Expected params: [0] phone, sent as both username and phone, [1] password, [2] email,
        // [3] first name, [4] last name, [5] optional avatar. The password is sent but never kept
        // in a field.
        username = params[0];
        email = params[2];
        firstName = params[3];
        lastName = params[4];

        final String resultText;

        // Exactly five params means no avatar; avatar stays null and BM_App.setAvatar later
        // receives null. Any other length reads params[5].
        if (params.length == 5) {
            resultText = super.runRequest("register.do", "sessionId",
                    BM_App.getSessionId(), "username", params[0], "phone",
                    params[0], "password", params[1], "email", params[2],
                    "firstName", params[3], "lastName", params[4],
                    "isMobile", "true");
        } else {
            avatar = params[5];
            resultText = super.runRequest("register.do", "sessionId",
                    BM_App.getSessionId(), "username", params[0], "phone",
                    params[0], "password", params[1], "email", params[2],
                    "firstName", params[3], "lastName", params[4],
                    "isMobile", "true", "avatar", params[5]);
        }

        return resultText;
    }

    @Override
    public final void onResult(final String resultText) {
        super.onResult(resultText);

        // text is a copy, so the catch can swap in its own message while resultText still holds
        // the server's reply for the final check.
        String text = resultText;

        if (!text.startsWith("h:")) {

            /*
             * При успехе в ответ должен прийти идентификатор пользователя и
             * идентификатор сессии.
             */
            String userId = null;
            String sessionId = null;

            try {
                final JSONObject json = new JSONObject(text);
                // getString throws when a key is missing. userId is stored before sessionId is
                // read, so a reply lacking sessionId leaves the new login already set.
                userId = json.getString("userId");
                BM_App.setUserLogin(userId);

                sessionId = json.getString("sessionId");
                BM_App.setSessionId(sessionId);

                BM_App.setPhone(username);
                BM_App.setEmail(email);
                BM_App.setFirstName(firstName);
                BM_App.setLastName(lastName);
                BM_App.setAvatar(avatar);

                activity.showSmsDialog();
            } catch (JSONException x) {
                text = "h:Ошибка обработки данных сервера";
                TransportHelper.showAlertDialogWithCancel(activity,
                        "Внимание", text,
                        "ОК", false);
            }
        }

        // Shows the server's "h:" text; a parse failure above has shown its own alert.
        if (resultText.startsWith("h:")) {
            TransportHelper.showAlertDialogWithCancel(activity,
                    "Внимание", text,
                    "ОК", false);
        }
    }

}
