/*
 * On a list item click, resets the activity to its start screen and then opens the screen whose
 * first argument is the clicked position.
 */
package ru.caldevel.transport;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements android.widget.AdapterView.OnItemClickListener {
	final AuthMainActivity activity;

	ItemClickListener(AuthMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int index, long id) {
		activity.openStartScreen(true);
		activity.openScreen(index, 0);
	}
}
