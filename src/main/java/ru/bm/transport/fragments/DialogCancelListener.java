/*
 * Click handler that does nothing; it fills the change-password dialog's positive button until the
 * real listener is set after show().
 */
package ru.bm.transport.fragments;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {
    final EditProfileFragment fragment;

    DialogCancelListener(EditProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
    }
}
