/*
 * Opens the color picker from the color button on the add-card form.
 */
package ru.bm.transport.fragments;

import android.view.View;

import org.json.JSONException;

import ru.bm.transport.adapters.BindingCardsAdapter;

final class AddCardClickListener implements View.OnClickListener {
	final CardsFragment fragment;

	AddCardClickListener(CardsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		try {
			// In add mode onCreateView never builds an adapter, so the first click creates one
			// with no card data.
			if (this.fragment.cardsAdapter == null)
				this.fragment.cardsAdapter = new BindingCardsAdapter(this.fragment.getActivity(), null);
			this.fragment.cardsAdapter.showColorPicker(0);
			return;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
