/*
 * Watches the bound-cards pager. Scroll events work on the adapter's shared editingViews list, and
 * selecting page 0 sends the pager back to page 1, the page onCreateView opens on.
 */
package ru.bm.transport.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ru.caldevel.transport.R;

final class CardPageChangeListener implements ViewPager.OnPageChangeListener {
	final CardsFragment fragment;

	CardPageChangeListener(CardsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onPageScrollStateChanged(final int state) {
	}

	@Override
	public final void onPageScrolled(final int position, final float positionOffset,
			final int positionOffsetPixels) {
		// Any scroll hides the save button and ends editing for every card in
		// edit mode.
		final Button button = (Button) this.fragment
				.getActivity().findViewById(R.id.save_btn);
		if (button != null) {
			button.setVisibility(View.INVISIBLE);
		}
		int index = 0;
		while (index < this.fragment.cardsAdapter.editingViews
				.size()) {
			// The empty catch skips a view that lacks either field, so the remaining views still
			// leave edit mode.
			try {
				((EditText) this.fragment.cardsAdapter.editingViews.get(index)
						.findViewById(R.id.et_mnemonic))
						.setVisibility(View.INVISIBLE);
				((TextView) this.fragment.cardsAdapter.editingViews.get(index)
						.findViewById(R.id.tv_mnemonic))
						.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
			}
			++index;
		}
		// Emptied after each pass, so later scroll events find nothing to reset.
		this.fragment.cardsAdapter.editingViews.clear();
	}

	@Override
	public final void onPageSelected(final int position) {
		// With a count of 1 there is no page 1, so the pager stays on page 0.
		if (position == 0 && this.fragment.cardsAdapter.getCount() > 1) {
			this.fragment.viewPager.setCurrentItem(1);
		}
	}
}
