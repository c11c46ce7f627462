/*
 * Handles the card menu's delete button: it closes the menu dialog, then has the adapter send an
 * unbinding request for the card at this position.
 */
package ru.bm.transport.adapters;

import android.app.AlertDialog;
import android.view.View;

final class DeleteClickListener implements View.OnClickListener {
	final BindingCardsAdapter adapter;
	private final AlertDialog dialog;
	private final int position;
	
	DeleteClickListener(BindingCardsAdapter adapter, AlertDialog dialog, int position)
	{
		this.adapter = adapter;
		this.dialog = dialog;
		this.position = position;
	}
	
	@Override
	public final void onClick(View v) {
		dialog.dismiss();
		adapter.deleteBinding(position);
	}
}
