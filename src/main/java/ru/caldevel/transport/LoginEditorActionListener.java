/*
 * Lets the keyboard's Done action log in the same way the login button does, calling onClickLogin
 * with no view.
 */
package ru.caldevel.transport;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

final class LoginEditorActionListener implements TextView.OnEditorActionListener {
    final LoginActivity activity;

    LoginEditorActionListener(LoginActivity a) {
        activity = a;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent key) {
        // Returning true consumes Done; other actions return false so the default handling
        // continues.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            activity.onClickLogin(null);
            return true;
        }
        return false;
    }

}
