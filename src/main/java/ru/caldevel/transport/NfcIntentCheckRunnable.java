/*
 * Checks whether BM_App holds a pending intent that ActivityResultHolder.checkConnection accepts.
 * If so, and the activity has a card reader, it posts a StartCardReadRunnable to the UI thread.
 * Any exception is printed and the check ends.
 */
package ru.caldevel.transport;

import android.content.Intent;

import ru.bm.transport.nfc.ActivityResultHolder;

final class NfcIntentCheckRunnable implements java.lang.Runnable
{
	final AuthMainActivity activity;
	
	NfcIntentCheckRunnable(AuthMainActivity activity)
	{
		this.activity = activity;
	}
    public final void run()
    {
        try
        {
            Intent intent = BM_App.getPendingIntent();
            if(activity.cardReader != null && intent != null && ActivityResultHolder.checkConnection(intent))
            {
                activity.runOnUiThread(new StartCardReadRunnable(this, intent));
                return;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
