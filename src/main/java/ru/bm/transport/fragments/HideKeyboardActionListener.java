/*
 * Hides the soft keyboard when the user presses the Done action in a text field, reaching the
 * input method service through the fragment's activity.
 */
package ru.bm.transport.fragments;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

final class HideKeyboardActionListener implements TextView.OnEditorActionListener {
    final TicketPurchaseFragment fragment;

    HideKeyboardActionListener(final TicketPurchaseFragment tpFragment) {
        fragment = tpFragment;
    }

    /**
     * Returning false leaves the action unconsumed, so default handling still runs after the
     * keyboard is hidden.
     */
    public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // Only the Done action hides the keyboard; the window token of the field that sent the
            // action identifies the window whose keyboard is hidden.
            final InputMethodManager inputMethod = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethod.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        return false;
    }
}
