/*
 * Shows the user's purchase history. onCreateView inflates the list layout and starts HistoryTask,
 * whose successful reply comes back through showHistory, which fills the list with an
 * OrderHistoryAdapter.
 */
package ru.bm.transport.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONException;

import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;
import ru.bm.transport.adapters.OrderHistoryAdapter;

public final class HistoryFragment extends CardFragment {
	@Override
	public final View onCreateView(final LayoutInflater layoutInflater,
			final ViewGroup viewGroup, final Bundle savedInstanceState) {
		this.title = this
				.getString(R.string.purchase_history_title);
		final View view = layoutInflater.inflate(
				R.layout.fragment_my_history, viewGroup, false);
		this.applyLayoutInset(view);
		// The arguments are fixed literals, including the "DATE" and "DESC" values, so every
		// opening of the screen sends the same request.
		new HistoryTask(this,
				this.getActivity(),
				this.getString(R.string.request_in_progress))
				.execute(new String[] { null, null, null, "DATE", "DESC", "0",
						"10", "[\"OUT\"]", "[272, 323, 322]", null });
		TransportHelper.loadSettings(this.getActivity());
		return view;
	}

	/**
	 * The ListView is found through the activity, so this only works once the fragment's view is
	 * in the activity's hierarchy.
	 */
	final void showHistory(final String ordersResponse) {
		OrderHistoryAdapter adapter = null;
		try {
			adapter = new OrderHistoryAdapter(getActivity(),
					ordersResponse);
		} catch (JSONException e) {
			e.printStackTrace();
			TransportHelper.showAlertDialogWithCancel(getActivity(), "Внимание",
					"h:Ошибка обработки данных сервера", "ОК", false);
		}
		final ListView listView = (ListView) this.getActivity()
				.findViewById(R.id.vl_history);
		// If the response fails to parse, the alert is shown over an empty list.
		listView.setAdapter(adapter);
		listView.invalidate();
	}
}
