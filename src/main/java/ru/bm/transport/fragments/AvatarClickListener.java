/*
 * Opens the avatar picker dialog on a tap; onResume attaches a new instance to the avatar image
 * each time.
 */
package ru.bm.transport.fragments;

import android.view.View;

final class AvatarClickListener implements View.OnClickListener {
    final EditProfileFragment fragment;

    AvatarClickListener(EditProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.avatarPicker.showPickerDialog();
    }
}
