/*
 * Handles the password-reset dialog's button. It reads the login and e-mail the user typed and
 * starts a ResetPasswordTask with them in that order, whichever button was pressed.
 */
package ru.caldevel.transport;

import android.content.DialogInterface;

final class ResetClickListener implements DialogInterface.OnClickListener {
    final LoginActivity activity;

    ResetClickListener(LoginActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final String username = activity.restoreLoginField.getText().toString();
        final String email = activity.restoreEmailField.getText().toString();
        new ResetPasswordTask(activity, activity, activity.getString(R.string.pwd_restore_title))
                .execute(new String[]{username, email });
    }

}
