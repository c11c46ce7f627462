package ru.caldevel.transport;

import android.content.Context;

/**
 * Показывает сообщение об ошибке по результату задачи.
 */
final class RegisterErrorTask extends DetachSocialNetwork {

    /**
     * The request itself comes from DetachSocialNetwork. This class only reports errors.
     */
    final RegisterActivity activity;

    /**
     * Конструктор задачи.
     */
    RegisterErrorTask(final RegisterActivity activityArg,
            final Context context, final String progressText) {
        super(context, progressText);
        activity = activityArg;
    }

    /**
     * Successful results are ignored here. Only results starting with "h:" produce an alert.
     */
    @Override
    public final void onResult(final String resultText) {
        super.onResult(resultText);

        /*
         * В случае ошибки выводим сообщение об ошибке.
         */
        if (resultText.startsWith("h:")) {
            TransportHelper.showAlertDialogWithCancel(activity,
                    "Внимание", resultText,
                    "ОК", false);
        }
    }

}
