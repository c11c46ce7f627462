/*
 * Positive-button handler for TransportHelper.buildAlertDialog dialogs. Mode 0 opens the start
 * screen, mode 1 opens remote purchase, and other modes do nothing. The activity must implement
 * ProfileCallbacks or the cast fails on click.
 */
package ru.caldevel.transport;

import android.app.Activity;
import android.content.DialogInterface;

import ru.bm.transport.fragments.ProfileCallbacks;

final class AuthDialogClickListener implements DialogInterface.OnClickListener {
	
	private final int mode;
	private final Activity activity;
	
	AuthDialogClickListener(int mode, Activity activity) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if(mode == 0) ((ProfileCallbacks)activity).openStartScreen(true);
		if(mode == 1) ((ProfileCallbacks)activity).openRemotePurchase();
	}
}
