/*
 * Formats a card number field as the user types. beforeTextChanged records the text length and
 * onTextChanged compares it with the new length, so a group space is added only when the text
 * grew. Each change then recolours the text by the owner's validateCardNumber check.
 */
package ru.bm.transport.fragments;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Inserts a space after each four-digit group while typing, and turns the number red while it
 * fails validation.
 */
final class BankCardNumberWatcher implements TextWatcher {

	private final EditText field;
	int previousLength;
	final CardFragment owner;

	BankCardNumberWatcher(CardFragment owner, EditText field) { this.owner = owner; this.field = field; this.previousLength = 0; }

	@Override
	public final void afterTextChanged(Editable editable) { }

	@Override
	public final void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
		// The length before the edit is kept, so deletions do not add a space back.
		previousLength = field.getText().toString().length();
	}

	@Override
	public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		int currentLength = field.getText().toString().length();
		// Groups end at lengths 4, 9, 14 and 19, since each earlier group takes five characters
		// with its space.
		if ((currentLength % 5) == 4 && previousLength < currentLength) {
			// The append re-enters this watcher. In that nested call the length is 5 and 5 % 5 is
			// 0, so no second space is added.
			field.append(" ");
		}
		if (!owner.validateCardNumber(field.getText().toString(), false)) {
			field.setTextColor(Color.RED);
		} else {
			field.setTextColor(Color.BLACK);
		}
	}
}
