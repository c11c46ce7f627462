/*
 * Positive-button handler for TransportHelper.showAlertDialogFull. With killApp set, it sends the
 * task to the back and ends the process. Otherwise it starts the given intent, if any, and then
 * finishes the activity when asked to.
 */
package ru.caldevel.transport;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

final class DialogActionListener implements android.content.DialogInterface.OnClickListener
{
    private final boolean killApp;
    private final Activity activity;
    private final Intent intent;
    private final boolean finishActivity;

    DialogActionListener(boolean killApp, Activity activity, Intent intent, boolean finishActivity)
    {
        this.killApp = killApp;
        this.activity = activity;
        this.intent = intent;
        this.finishActivity = finishActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // On this path the intent and finishActivity flags are ignored and the process ends.
        if(killApp)
        {
            activity.moveTaskToBack(true);
            Process.killProcess(Process.myPid());
            System.exit(1);
        } else
        {
            if(intent != null)
                activity.startActivity(intent);
            if(finishActivity)
                activity.finish();
        }
    }
}
