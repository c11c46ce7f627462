package ru.bm.transport.fragments;

import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

final class HideKeyboardActionListener implements TextView.OnEditorActionListener {
    final TicketPurchaseFragment fragment;

    HideKeyboardActionListener(final TicketPurchaseFragment tpFragment) {
        fragment = tpFragment;
    }

    /**
     * 6 is EditorInfo.IME_ACTION_DONE. Returning false leaves the action unconsumed, so default
     * handling still runs after the keyboard is hidden.
     */
    public final boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        if (actionId == 6) {
            final InputMethodManager inputMethod = (InputMethodManager) fragment.getActivity().getSystemService("input_method");
            inputMethod.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        return false;
    }
}
