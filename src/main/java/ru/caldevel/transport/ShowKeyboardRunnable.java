/*
 * Runnable posted by TransportHelper.showKeyboard. It focuses an EditText, sets the window to pan
 * rather than resize, and shows the soft keyboard for that field.
 */
package ru.caldevel.transport;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class ShowKeyboardRunnable implements Runnable
{
    private final EditText editText;
    private final Activity activity;
    private final int softInputMode;

    @Override
    public final void run()
    {
        // Focus comes first because showSoftInput applies to the focused view; SHOW_IMPLICIT marks
        // the request as not made directly by the user.
        editText.requestFocus();
        activity.getWindow().setSoftInputMode(softInputMode);
        ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    ShowKeyboardRunnable(EditText editText, Activity activity)
    {
    	this.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        this.editText = editText;
        this.activity = activity; 
    }
	

}
