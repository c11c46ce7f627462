/*
 * Runs saveProfile, including its name checks, when the save button in the edit-profile screen is
 * tapped.
 */
package ru.bm.transport.fragments;

import android.view.View;

final class SaveClickListener implements View.OnClickListener {
    final EditProfileFragment fragment;

    SaveClickListener(EditProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.saveProfile();

    }
}
