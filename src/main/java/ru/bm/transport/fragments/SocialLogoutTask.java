/*
 * Handles the reply to unlinking a social network: a result starting with "h:" is shown in an
 * alert, and any other result passes without a message.
 */
package ru.bm.transport.fragments;

import android.content.Context;

import ru.caldevel.transport.DetachSocialNetwork;
import ru.caldevel.transport.TransportHelper;

final class SocialLogoutTask extends DetachSocialNetwork {
    final EditProfileFragment fragment;

    SocialLogoutTask(EditProfileFragment fragment, Context ctx, String msg) {
        super(ctx, msg);
        this.fragment = fragment;
    }

    @Override
    public void onResult(String result) {
        super.onResult(result);
        if (result.startsWith("h:")) {
            TransportHelper.showAlertDialogWithCancel(fragment.getActivity(), "Внимание", result, "ОК", false);
        }
    }
}
