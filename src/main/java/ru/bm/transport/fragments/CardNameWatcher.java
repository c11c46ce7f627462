/*
 * Marks the card name as typed by the user so that CardNumberFocusListener stops replacing it with
 * the masked number.
 */
package ru.bm.transport.fragments;

import android.text.Editable;
import android.text.TextWatcher;

final class CardNameWatcher implements TextWatcher {

	final CardFragment owner;

	CardNameWatcher(CardFragment owner) { this.owner = owner; }

	@Override
	public final void afterTextChanged(Editable editable) { }

	@Override
	public final void beforeTextChanged(CharSequence charSequence, int start, int before, int count) { }

	@Override
	public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		// Changes made while updatingNumber is set come from the focus listener's own setText and
		// are ignored.
		if (!owner.updatingNumber)
			owner.manualEntry = true;
	}
}
