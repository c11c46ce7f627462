/*
 * Sends the profile changes chosen by saveProfile and, on success, writes each non-null value to
 * BM_App and refreshes the profile title. The four fields are filled in runRequest and read in
 * onResult, so null, meaning unchanged, is kept across the request. A result starting with "h:" is
 * shown in an alert and changes nothing.
 */
package ru.bm.transport.fragments;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import ru.caldevel.transport.ApiTask;
import ru.caldevel.transport.BM_App;
import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;

final class ProfileSaveTask extends ApiTask {
    final EditProfileFragment fragment;
    String email;
    String firstName;
    String lastName;
    String avatar;

    ProfileSaveTask(EditProfileFragment fragment, Context ctx, String msg) {
        super(ctx, msg);
        this.fragment = fragment;
    }

    @Override
    public String runRequest(String... args) {
        email = args[0];
        firstName = args[1];
        lastName = args[2];
        avatar = args[3];
        return super.runRequest("changeUser.do", "sessionId", BM_App.getSessionId(), "email", args[0], "firstName", args[1],
                "lastName", args[2], "avatar", args[3], "isMobile", "true");
    }

    @Override
    public void onResult(String result) {
        super.onResult(result);
        if (result.startsWith("h:")) {
            TransportHelper.showAlertDialogWithCancel(fragment.getActivity(), "Внимание", result, "ОК", false);
        } else {
            // Each value is stored only if it was sent, so null entries leave the matching BM_App
            // values as they were.
            if (email != null) BM_App.setEmail(email);
            if (firstName != null) BM_App.setFirstName(firstName);
            if (lastName != null) BM_App.setLastName(lastName);
            if (avatar != null) BM_App.setAvatar(avatar);

            TextView fragmentTitleView = (TextView) fragment.getActivity().findViewById(R.id.profile_title);
            if (fragmentTitleView != null) {
                // The title is rebuilt from BM_App after the updates above, so an unchanged name
                // still appears; the profile_title view may be missing from the activity.
                fragmentTitleView.setText(BM_App.getFirstName() + " " + BM_App.getLastName());
            }
            Toast.makeText(fragment.getActivity(), "Профиль сохранен!", Toast.LENGTH_LONG).show();
        }
    }
}
