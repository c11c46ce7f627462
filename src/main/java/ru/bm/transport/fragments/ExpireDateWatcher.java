/*
 * Inserts the "/" between month and year as the user types the expiry date. The length before each
 * edit is kept, so the slash is added only when the text grows to two characters. Typing "0" then
 * "8" gives "08/".
 */
package ru.bm.transport.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

final class ExpireDateWatcher implements TextWatcher {

	private final EditText field;
	int previousLength;
	final CardFragment owner;

	ExpireDateWatcher(CardFragment owner, EditText field) { this.owner = owner; this.field = field; this.previousLength = 0; }

	@Override
	public final void afterTextChanged(Editable editable) { }

	@Override
	public final void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
		// Recorded before every edit so onTextChanged can tell typing from deleting.
		previousLength = field.getText().toString().length();
	}

	@Override
	public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		// Deleting "08/" back to "08" shrinks the text, so no slash is re-added. The append fires
		// this watcher again, but the length is then 3, so it does not loop.
		if (field.getText().toString().length() == 2 && previousLength < field.getText().toString().length()) {
			field.append("/");
		}
	}
}
