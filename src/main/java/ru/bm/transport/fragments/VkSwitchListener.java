/*
 * Turning the VK switch on starts SocialLoginTask with "VK" and the current location string;
 * turning it off starts SocialLogoutTask with a one-element JSON array.
 */
package ru.bm.transport.fragments;

import android.widget.CompoundButton;

import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;

final class VkSwitchListener implements CompoundButton.OnCheckedChangeListener {
    final EditProfileFragment fragment;

    VkSwitchListener(EditProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (checked) {
            String loc = TransportHelper.getLocationCoordinates(fragment.getActivity());
            new SocialLoginTask(fragment, fragment.getActivity(), fragment.getString(R.string.request_in_progress)).execute(
                    "VK", loc);
        } else {
            // String.format yields the text ["VK"], an array naming the one network to unlink.
            new SocialLogoutTask(fragment, fragment.getActivity(), fragment.getString(R.string.request_in_progress)).execute(
                    String.format("[\"%s\"]", "VK"));
        }
    }
}
