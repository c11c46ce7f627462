/*
 * Runs on the UI thread after NfcIntentCheckRunnable posts it. It starts a FinishAttachRequest for
 * the held intent on the parent's activity, showing the card_read_in_progress message.
 */
package ru.caldevel.transport;

import android.content.Intent;

final class StartCardReadRunnable implements Runnable
{
	final NfcIntentCheckRunnable parent;
    private final Intent intent;

    StartCardReadRunnable(NfcIntentCheckRunnable parent, Intent intent)
    {
    	this.parent = parent;
        this.intent = intent;
    }
    public final void run()
    {
    	FinishAttachRequest request = new FinishAttachRequest(parent.activity, parent.activity, parent.activity.getString(R.string.card_read_in_progress), intent);
    	request.execute();
    }
}
