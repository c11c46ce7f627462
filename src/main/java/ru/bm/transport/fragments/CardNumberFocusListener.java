/*
 * When the card number field loses focus, this validates the number (with an alert on failure) and
 * colours the field red or black. A valid number is copied in masked form into the name field
 * unless the user has typed a name.
 */
package ru.bm.transport.fragments;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import ru.caldevel.transport.TransportHelper;

final class CardNumberFocusListener implements View.OnFocusChangeListener {

	private final EditText numberField;
	private final EditText nameField;
	final CardFragment owner;

	CardNumberFocusListener(CardFragment owner, EditText numberField, EditText nameField) {
		this.owner = owner;
		this.numberField = numberField;
		this.nameField = nameField;
	}

	@Override
	public final void onFocusChange(View view, boolean b) {
		if(!b) {
			if (!owner.validateCardNumber(numberField.getText().toString(), true)){
				numberField.setTextColor(Color.RED);
			} else {
				numberField.setTextColor(Color.BLACK);
				// Set before setText so CardNameWatcher ignores it; every exit below clears it
				// again, including the early return.
				owner.updatingNumber = true;
				if (!owner.manualEntry) {
					if (nameField != null) {
						try {
							String cardNum = numberField.getText().toString().replace(" ", "");
							// An empty number passes validation, so it is caught here and the name
							// is left untouched.
							if (cardNum.length() <= 0) {
								owner.updatingNumber = false;
								return;
							}
							String maskedCardNum = TransportHelper.maskCardNumber(cardNum);
							nameField.setText(maskedCardNum);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				owner.updatingNumber = false;
			}
		}
	}
}
