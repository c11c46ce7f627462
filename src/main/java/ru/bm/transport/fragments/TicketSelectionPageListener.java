/*
 * Copies the ticket offer on the newly selected page into BindingInfo through
 * applyTicketSelection.
 */
package ru.bm.transport.fragments;

import android.support.v4.view.ViewPager;

import org.json.JSONObject;

import ru.bm.transport.adapters.TicketValuePagerAdapter;

final class TicketSelectionPageListener implements ViewPager.OnPageChangeListener {
    final TicketPurchaseFragment fragment;

    TicketSelectionPageListener(final TicketPurchaseFragment tpFragment) {
        fragment = tpFragment;
    }

    public final void onPageScrollStateChanged(final int newState) { }

    public final void onPageScrolled(final int position, final float filter, final int offset) { }

    public final void onPageSelected(final int position) {
        // The cast requires the fragment's shared adapter to still be the TicketValuePagerAdapter
        // that showTickets installed together with this listener.
        final JSONObject response = ((TicketValuePagerAdapter)fragment.adapter).ticketOffers.get(position);
        TicketPurchaseFragment.applyTicketSelection(response);
    }
}
