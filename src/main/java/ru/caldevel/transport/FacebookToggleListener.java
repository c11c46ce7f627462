/*
 * Links or unlinks the Facebook account, passed as the code "FB", through RegisterActivity's
 * static helpers each time the switch changes.
 */
package ru.caldevel.transport;

import android.widget.CompoundButton;

/**
 * Переключатель состояния связи с социальной сетью Facebook.
 */
final class FacebookToggleListener implements
        CompoundButton.OnCheckedChangeListener {

    final RegisterActivity activity;

    /**
     * Конструктор обработчика.
     */
    FacebookToggleListener(final RegisterActivity activityArg) {
        activity = activityArg;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView,
            final boolean isChecked) {
        // CompoundButton also calls this on setChecked from code, so setting the switch
        // programmatically links or unlinks too.
        if (isChecked) {
            RegisterActivity.linkSocialNetwork(activity, "FB");
        } else {
            RegisterActivity.unlinkSocialNetwork(activity, "FB");
        }
    }

}
