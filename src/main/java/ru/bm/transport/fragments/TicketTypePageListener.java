/*
 * Stores the ticket type shown on the selected page into BindingInfo.
 */
package ru.bm.transport.fragments;

import android.support.v4.view.ViewPager;

import ru.caldevel.transport.BM_App;
import ru.bm.transport.adapters.TicketTypePagerAdapter;

final class TicketTypePageListener implements ViewPager.OnPageChangeListener {
    private final TicketTypePagerAdapter ticketType;
    final TicketPurchaseFragment fragment;

    TicketTypePageListener(final TicketPurchaseFragment tpFragment, final TicketTypePagerAdapter ticketTypePagerAdapter) {
        fragment = tpFragment;
        ticketType = ticketTypePagerAdapter;
    }

    public final void onPageScrollStateChanged(final int newState) { }

    public final void onPageScrolled(final int position, final float filter, final int offset) { }

    public final void onPageSelected(final int position) {
        // Indexes its own adapter reference rather than the fragment's shared adapter field, so a
        // later reassignment of that field does not change which type list is read.
        BM_App.getBindingInfo().setTicketType(ticketType.types.get(position));
    }
}
