/*
 * Stores the amount on the selected denomination page into BindingInfo.
 */
package ru.bm.transport.fragments;

import android.support.v4.view.ViewPager;

import ru.caldevel.transport.BM_App;
import ru.bm.transport.adapters.AmountPagerAdapter;

final class DenominationPageListener implements ViewPager.OnPageChangeListener {
    final TicketPurchaseFragment fragment;

    DenominationPageListener(final TicketPurchaseFragment tpFragment) {
        fragment = tpFragment;
    }

    public final void onPageScrollStateChanged(final int newState) { }

    public final void onPageScrolled(final int position, final float filter, final int offset) { }

    public final void onPageSelected(final int position) {
        // Reads the fragment's shared adapter, so it must still be the AmountPagerAdapter that
        // setupDenominations installed; any other adapter type makes the cast fail.
        BM_App.getBindingInfo().setAmount(((AmountPagerAdapter) fragment.adapter).amounts.get(position).intValue());
    }
}
