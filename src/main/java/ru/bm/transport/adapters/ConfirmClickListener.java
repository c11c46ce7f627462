/*
 * Handles the card menu's confirm button: it closes the menu dialog, then has the adapter open the
 * code-and-amount confirmation dialog for that card.
 */
package ru.bm.transport.adapters;

import android.app.AlertDialog;
import android.view.View;

final class ConfirmClickListener implements View.OnClickListener {
	final BindingCardsAdapter adapter;
	private final AlertDialog dialog;
	private final int position;
	
	ConfirmClickListener(BindingCardsAdapter adapter, AlertDialog dialog, int position)
	{
		this.adapter = adapter;
		this.dialog = dialog;
		this.position = position;
	}
	
	@Override
	public final void onClick(View v) {
		dialog.dismiss();
		adapter.startConfirm(position);
	}
}
