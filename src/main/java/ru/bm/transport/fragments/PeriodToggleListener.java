/*
 * Rebuilds the ticket value pager when the trips option changes. Checked shows TRIPS offers and
 * unchecked shows DAYS offers, both taken from the card status it was given.
 */
package ru.bm.transport.fragments;

import android.view.View;
import android.widget.CompoundButton;

import org.json.JSONException;
import org.json.JSONObject;

final class PeriodToggleListener implements CompoundButton.OnCheckedChangeListener {
    private final View view;
    private final JSONObject ticketObject;
    final TicketPurchaseFragment fragment;

    PeriodToggleListener(final TicketPurchaseFragment tpFragment, final View view, final JSONObject ticketObject) {
        this.fragment = tpFragment;
        this.view = view;
        this.ticketObject = ticketObject;
    }

    /**
     * Only the trips button carries this listener; checking the days button unchecks trips in
     * their radio group, which lands in the DAYS branch. JSON errors are only printed.
     */
    public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (isChecked) {
            try {
                fragment.showTickets(view, ticketObject, "TRIPS");
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                fragment.showTickets(view, ticketObject, "DAYS");
            } catch (final JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
