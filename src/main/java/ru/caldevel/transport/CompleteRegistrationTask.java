/*
 * Sends the SMS verification code to finish registration. On success it loads bindings,
 * authorisation status and services before opening the authorised main screen. Result strings
 * starting with "h:" are error text: runRequest stops the chain at the first one, and onResult
 * branches on that prefix. Error code 106 reopens the SMS dialog for another try, and any other
 * error shows an alert.
 */
package ru.caldevel.transport;

import android.content.Context;
import android.content.Intent;

/**
 * Подтверждение регистрации.
 */
final class CompleteRegistrationTask extends ApiTask {

    final RegisterActivity activity;

    /**
     * Конструктор задачи.
     */
    CompleteRegistrationTask(final RegisterActivity activityArg,
            final Context context, final String progressText) {
        super(context, progressText);
        activity = activityArg;
    }

    @Override
    public final String runRequest(final String... params) {
        // params[0] must hold the code typed into the SMS dialog. The user and session ids come
        // from BM_App, where RegisterTask stored them.
        String resultText = super.runRequest("completeRegistration.do",
                "userId", BM_App.getUserLogin(), "sessionId", BM_App
                .getSessionId(), "verificationCode", params[0],
                "isMobile", "true");

        // Each loader runs only if the step before it succeeded, so the returned text is either
        // the first error or the services response.
        if (!resultText.startsWith("h:")) {
            resultText = loadBindings();
            if (!resultText.startsWith("h:")) {
                resultText = loadAuthStatus();
                if (!resultText.startsWith("h:")) {
                    resultText = loadServices();
                }
            }
        }

        return resultText;
    }

    @Override
    public final void onResult(final String resultText) {
        super.onResult(resultText);

        if (!resultText.startsWith("h:")) {
            BM_App.createTicket(0);
            activity.finish();

            final Intent intent = new Intent(activity,
                    AuthMainActivity.class);

            activity.startActivity(intent);
        } else {

            /*
             * Вывод сообщения от сервера.
             */
            final String string;
            if (TroykaHttpApi.lastErrorCode.equals("106")) {
                string = "Внимание!\n" + resultText;
                TransportHelper.showToast(activity, string);
                activity.showSmsDialog();
            } else {
                string = resultText;
                TransportHelper.showAlertDialogWithCancel(activity,
                        "Внимание", string,
                        "ОК", false);
            }
        }
    }

}
