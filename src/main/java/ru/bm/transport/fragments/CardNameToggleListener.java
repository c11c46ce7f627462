/*
 * Shows or hides the card name label and field of the 3DS finish dialog as the attach box changes.
 * GONE is used rather than INVISIBLE, so hidden views take no space.
 */
package ru.bm.transport.fragments;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;

import ru.caldevel.transport.R;
import ru.caldevel.transport.TransportHelper;

final class CardNameToggleListener implements CompoundButton.OnCheckedChangeListener {

	private final AlertDialog dialog;
	final CardAttachTask owner;

	CardNameToggleListener(CardAttachTask owner, AlertDialog dialog) { this.owner = owner; this.dialog = dialog; }

	@Override
	public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		TransportHelper.setViewVisibility(dialog, R.id.tv_card_name, isChecked ? View.VISIBLE : View.GONE);
		TransportHelper.setViewVisibility(dialog, R.id.et_card_name, isChecked ? View.VISIBLE : View.GONE);
	}
}
