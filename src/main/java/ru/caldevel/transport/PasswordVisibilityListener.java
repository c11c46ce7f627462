/*
 * Switches the login password field between hidden and visible text as its check box changes.
 */
package ru.caldevel.transport;

import android.text.InputType;
import android.widget.CompoundButton;

final class PasswordVisibilityListener implements CompoundButton.OnCheckedChangeListener {
    final LoginActivity activity;

    PasswordVisibilityListener(LoginActivity a) {
        activity = a;
    }

    // show password when box checked
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Both types keep TYPE_CLASS_TEXT and change only the variation, so the field stays a text
        // field and only its masking changes.
        if (isChecked) {
            activity.passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            activity.passwordField.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

}
