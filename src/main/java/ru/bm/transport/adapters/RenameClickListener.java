/*
 * Handles the card menu's rename button: it closes the menu dialog, then starts inline editing of
 * the name on the card page view captured when the menu was opened.
 */
package ru.bm.transport.adapters;

import android.app.AlertDialog;
import android.view.View;

final class RenameClickListener implements View.OnClickListener {
	final BindingCardsAdapter adapter;
	private final AlertDialog dialog;
	private final int position;
	private final View view;
	RenameClickListener(BindingCardsAdapter adapter, AlertDialog dialog, int position, View view)
	{
		this.adapter = adapter;
		this.dialog = dialog;
		this.position = position;
		this.view = view;
	}
	
	@Override
	public final void onClick(View v) {
		dialog.dismiss();
		adapter.startMnemonicEdit(position, view);
	}
}
