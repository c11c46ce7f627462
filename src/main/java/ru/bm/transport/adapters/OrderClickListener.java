/*
 * Row click handler that asks the owning adapter to show details for the position fixed at
 * construction.
 */
package ru.bm.transport.adapters;

import android.view.View;

final class OrderClickListener implements View.OnClickListener {
	private final int position;

	final OrderHistoryAdapter adapter;

	OrderClickListener(OrderHistoryAdapter orderHistoryAdapter, final int position) {
		this.adapter = orderHistoryAdapter;
		this.position = position;
	}

	@Override
	public final void onClick(View view) {
		adapter.showOrderDetails(position);
	}
}
