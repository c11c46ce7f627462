/*
 * Switches RegisterActivity's passwordField between masked and visible text when the CheckBox
 * toggles, by replacing the field's input type.
 */
package ru.caldevel.transport;

import android.text.InputType;
import android.widget.CompoundButton;

/**
 * Переключатель видимости пароля в виде CheckBox.
 */
final class RegisterPasswordVisibilityListener implements
        CompoundButton.OnCheckedChangeListener {

    /**
     * The field is read on every toggle, so it must already exist when the listener fires.
     */
    final RegisterActivity activity;

    /**
     * Конструктор обработчика.
     */
    RegisterPasswordVisibilityListener(final RegisterActivity activityArg) {
        activity = activityArg;
    }

    /**
     * Checked shows the password as plain text, and unchecked masks it again. TYPE_CLASS_TEXT is
     * kept in both branches because a variation flag alone does not form a text input type.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView,
            final boolean isChecked) {
        if (isChecked) {
            // TYPE_TEXT_VARIATION_NORMAL is 0, so the visible type is plain text with the
            // visible-password variation.
            activity.passwordField.setInputType(
                InputType.TYPE_TEXT_VARIATION_NORMAL |
                InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            activity.passwordField.setInputType(
                InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

}
