/*
 * Colours the expiry field black while it has focus. On focus loss it runs validateExpireDate and
 * turns the field red when the date is rejected.
 */
package ru.bm.transport.fragments;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

final class ExpireFocusListener implements View.OnFocusChangeListener {

	private final EditText field;
	final CardFragment owner;

	ExpireFocusListener(CardFragment owner, EditText field) { this.owner = owner; this.field = field; }

	@Override
	public final void onFocusChange(View v, boolean b) {
		if (b) {
			field.setTextColor(Color.BLACK);
		} else {
			// For an expired date, validateExpireDate has already cleared the fields and shown its
			// alert.
			if (!owner.validateExpireDate(field.getText().toString())) {
				field.setTextColor(Color.RED);
			}
		}
	}
}
