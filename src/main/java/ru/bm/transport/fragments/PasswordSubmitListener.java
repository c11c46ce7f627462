/*
 * Checks the two passwords from the change-password dialog against the length bounds in
 * EditProfileFragment. If both fit, it starts ChangePasswordTask and closes the dialog.
 */
package ru.bm.transport.fragments;

import android.view.View;

import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;

final class PasswordSubmitListener implements View.OnClickListener {
    final EditProfileFragment fragment;

    PasswordSubmitListener(EditProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        String currentPassword = fragment.currentPasswordField.getText().toString();
        String newPassword = fragment.newPasswordField.getText().toString();

        // Bounds are inclusive and the current password is checked first, so when both are out of
        // range only the old-password warning shows. Example: a 23-character password fails and a
        // 22-character one passes.
        if (currentPassword.length() > EditProfileFragment.maxPasswordLength || currentPassword.length() < EditProfileFragment.minPasswordLength) {
            TransportHelper.showToast(fragment.getActivity(), fragment.getString(R.string.profile_password_change_warning_old));
        } else if (newPassword.length() > EditProfileFragment.maxPasswordLength || newPassword.length() < EditProfileFragment.minPasswordLength) {
            TransportHelper.showToast(fragment.getActivity(), fragment.getString(R.string.profile_password_change_warning_new));
        } else {
            new ChangePasswordTask(fragment, fragment.getActivity(), fragment.getString(R.string.request_in_progress)).execute(currentPassword, newPassword);
            // The dialog is dismissed only here, so an invalid entry leaves it open for
            // correction.
            fragment.passwordDialog.dismiss();
        }
    }
}
