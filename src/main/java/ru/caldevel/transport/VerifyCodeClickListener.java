/*
 * Handles confirmation of the SMS code dialog. It hides the soft keyboard and sends the entered
 * code with CompleteRegistrationTask, which receives it as params[0], the verification code.
 */
package ru.caldevel.transport;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

/**
 * Обработчик подтверждения диалога ввода кода из SMS.
 */
final class VerifyCodeClickListener implements
        DialogInterface.OnClickListener {

    final RegisterActivity activity;

    /**
     * Конструктор обработчика.
     */
    VerifyCodeClickListener(final RegisterActivity activityArg) {
        activity = activityArg;
    }

    @Override
    public void onClick(final DialogInterface smsDialog, final int which) {

        /*
         * Закрываем клавиатуру, если она присутствует на экране.
         */
        final InputMethodManager imm =
            (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The window token of smsCodeInput picks the window whose keyboard to close; flags 0 put
        // no restriction on hiding.
        imm.hideSoftInputFromWindow(
            activity.smsCodeInput.getWindowToken(), 0);

        /*
         * Отсылаем код из SMS.
         */
        final CompleteRegistrationTask completeRegistration =
            new CompleteRegistrationTask(activity, activity,
            activity.getString(R.string.request_in_progress));
        // The text is sent as entered, even if empty. The activity serves as both owner and
        // Context of the task.
        completeRegistration.execute(
            activity.smsCodeInput.getText().toString());
    }

}
