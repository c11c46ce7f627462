/*
 * Receives the history request's reply. An "h:" reply is an error text shown in an alert; anything
 * else goes to HistoryFragment.showHistory for parsing.
 */
package ru.bm.transport.fragments;

import android.content.Context;

import ru.caldevel.transport.GetPage;
import ru.caldevel.transport.TransportHelper;

final class HistoryTask extends GetPage {
	final HistoryFragment fragment;

	HistoryTask(HistoryFragment fragment, Context context,
			String progressMessage) {
		super(context, progressMessage);
		this.fragment = fragment;
	}

	@Override
	public final void onResult(final String ordersResponse) {
		super.onResult(ordersResponse);
		if (!ordersResponse.startsWith("h:")) {
			this.fragment.showHistory(ordersResponse);
		} else {
			TransportHelper.showAlertDialogWithCancel(
					this.fragment.getActivity(),
					"Внимание", ordersResponse, "ОК", false);
		}
	}
}
