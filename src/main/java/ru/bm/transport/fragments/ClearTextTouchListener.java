package ru.bm.transport.fragments;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Clears the card number field when the delete icon area is pressed.
 */
final class ClearTextTouchListener implements View.OnTouchListener {
    final TicketPurchaseFragment fragment;

    ClearTextTouchListener(final TicketPurchaseFragment tpFragment) {
        fragment = tpFragment;
    }

    /**
     * 0 is MotionEvent.ACTION_DOWN. The right 20 percent of the width counts as the icon.
     */
    public final boolean onTouch(final View v, final MotionEvent event) {
        // A press on the right edge, where the delete icon is, clears the field
        if (event.getAction() == 0 && (event.getX() / v.getWidth()) > 0.8) {
            ((EditText) v).setText("");
            // Consuming the press stops the field from also moving the cursor; other touches pass
            // through.
            return true;
        } else {
            return false;
        }
    }
}
