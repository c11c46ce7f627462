/*
 * Handles the card menu's set-default button: it closes the menu dialog, then has the adapter send
 * a change request making this card the default.
 */
package ru.bm.transport.adapters;

import android.app.AlertDialog;
import android.view.View;

final class SetDefaultClickListener implements View.OnClickListener {
	final BindingCardsAdapter adapter;
	private final AlertDialog dialog;
	private final int position;
	
	SetDefaultClickListener(BindingCardsAdapter adapter, AlertDialog dialog, int position)
	{
		this.adapter = adapter;
		this.dialog = dialog;
		this.position = position;
	}
	
	@Override
	public final void onClick(View v) {
		dialog.dismiss();
		adapter.setDefaultBinding(position);
	}
}
