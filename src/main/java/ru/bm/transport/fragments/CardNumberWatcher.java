/*
 * Formats a typed ticket number into space-separated groups and shows a delete icon whenever the
 * field has text. beforeTextChanged records the old length so that onTextChanged can tell growth
 * from deletion.
 */
package ru.bm.transport.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AutoCompleteTextView;

import ru.caldevel.transport.R;

final class CardNumberWatcher implements TextWatcher {
    private final AutoCompleteTextView cardNumberView;
    int previousLength;
    final TicketPurchaseFragment fragment;

    CardNumberWatcher(final TicketPurchaseFragment tpFragment, final AutoCompleteTextView numberView) {
        fragment = tpFragment;
        cardNumberView = numberView;
        this.previousLength = 0;
    }

    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Insert group separators only while the text grows
        final String enteredText = cardNumberView.getText().toString();
        // Typing the fourth digit appends a space after 1234; that append re-enters this watcher
        // at length 5, which matches neither 4 nor 8, so it does not loop.
        if ((enteredText.length() == 4 || enteredText.length() == 8) && previousLength < enteredText.length()) {
            cardNumberView.append(" ");
        }

    }

    public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        previousLength = cardNumberView.getText().toString().length();
    }

    public final void afterTextChanged(final Editable editable) {
        if (editable.length() > 0) {
            // The icon sits where ClearTextTouchListener treats a press as a request to clear the
            // field.
            cardNumberView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.delete_icon, 0);
        } else {
            cardNumberView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

    }
}
