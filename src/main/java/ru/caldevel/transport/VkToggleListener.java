/*
 * Links or unlinks the VK account, sent as the code "VK", through RegisterActivity's static
 * helpers whenever the switch changes. This includes changes made in code with setChecked.
 */
package ru.caldevel.transport;

import android.widget.CompoundButton;

/** Переключатель состояния связи с социальной сетью ВКонтакте. */
final class VkToggleListener implements CompoundButton.OnCheckedChangeListener {
    final RegisterActivity activity;

    /** Конструктор обработчика. */
    VkToggleListener(final RegisterActivity activityArg) {
        activity = activityArg;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView,
            final boolean isChecked) {
        if (isChecked) {
            RegisterActivity.linkSocialNetwork(activity, "VK");
        } else {
            RegisterActivity.unlinkSocialNetwork(activity, "VK");
        }
    }

}
