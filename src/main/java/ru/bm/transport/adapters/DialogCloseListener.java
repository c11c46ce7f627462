/*
 * Dismisses the dialog it was built with when its view is clicked; the adapter reference is only
 * stored.
 */
package ru.bm.transport.adapters;

import android.app.AlertDialog;
import android.view.View;

final class DialogCloseListener implements View.OnClickListener {
	final OrderHistoryAdapter adapter;

	DialogCloseListener(OrderHistoryAdapter orderHistoryAdapter, AlertDialog ad) {
		this.adapter = orderHistoryAdapter;
		this.dialog = ad;
	}
	private final AlertDialog dialog;

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
	}
}
