/*
 * Closes the card-confirmation dialog when its cancel button is pressed, then asks the activity,
 * as ProfileCallbacks, to reload the cards.
 */
package ru.bm.transport.adapters;

import android.view.View;

import ru.bm.transport.fragments.ProfileCallbacks;

final class CancelClickListener implements View.OnClickListener {
	final BindingCardsAdapter adapter;
	
	CancelClickListener(final BindingCardsAdapter adapter) {
		this.adapter = adapter;
	}
	
	@Override
	public final void onClick(View v) {
		if (adapter.confirmDialog != null)
			adapter.confirmDialog.dismiss();
		
		((ProfileCallbacks)adapter.activity).reloadCards();				
	}
}
