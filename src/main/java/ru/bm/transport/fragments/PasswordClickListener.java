/*
 * Opens the change-password dialog when its text is tapped; each tap builds a new dialog.
 */
package ru.bm.transport.fragments;

import android.view.View;

final class PasswordClickListener implements View.OnClickListener {
    final EditProfileFragment fragment;

    PasswordClickListener(EditProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.showChangePasswordDialog();
    }
}
