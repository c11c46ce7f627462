/*
 * When the user cancels registration, sets the stored session id and user login to empty strings
 * and shows a toast. It neither finishes the activity nor touches the dialog.
 */
package ru.caldevel.transport;

import android.content.DialogInterface;

/**
 * Слушатель выбора пользователем отмены регистрации.
 */
final class RegistrationCancelListener
        implements DialogInterface.OnClickListener {

    final RegisterActivity activity;

    /**
     * Конструктор слушателя.
     */
    RegistrationCancelListener(final RegisterActivity activityArg) {
        activity = activityArg;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i) {
        BM_App.setSessionId("");
        BM_App.setUserLogin("");

        TransportHelper.showToast(activity,
                "Регистрация отменена пользователем.");
    }

}
