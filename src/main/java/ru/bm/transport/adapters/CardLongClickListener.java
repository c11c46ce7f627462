/*
 * Turns a long press on a card page into the adapter's card menu or limits dialog, chosen by the
 * adapter's mode at the time of the press; any other mode does nothing.
 */
package ru.bm.transport.adapters;

import android.view.View;

final class CardLongClickListener implements View.OnLongClickListener {
	
	final BindingCardsAdapter adapter;
	private final int position;
	private final View view;

	CardLongClickListener(final BindingCardsAdapter adapter, final int position, final View view) {
		this.adapter = adapter;
		this.position = position;
		this.view = view;
	}
	
	@Override
	public final boolean onLongClick(View v) {
		// 0 - меню действий, 1 - лимиты
		if (adapter.mode == 0)
			adapter.showCardMenu(position, view);
		else if (adapter.mode == 1)
			adapter.showLimits(position);
		// Returning true consumes the long press.
		return (true);
	}
}
