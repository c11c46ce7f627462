/*
 * Saves the remember-login choice through TransportHelper each time the login screen's check box
 * changes.
 */
package ru.caldevel.transport;

import android.widget.CompoundButton;

final class LoginCheckListener implements CompoundButton.OnCheckedChangeListener {
    final LoginActivity activity;

    LoginCheckListener(LoginActivity a) {
        activity = a;
    }

    @Override
    public final void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
        TransportHelper.setRememberLogin(isChecked);
    }

}
