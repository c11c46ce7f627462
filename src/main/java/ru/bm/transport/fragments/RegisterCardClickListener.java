/*
 * Forwards the register button click on the add-card form to CardsFragment.submitCard.
 */
package ru.bm.transport.fragments;

import android.view.View;

final class RegisterCardClickListener implements View.OnClickListener {
	final CardsFragment fragment;

	RegisterCardClickListener(CardsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		this.fragment.submitCard();
	}
}
