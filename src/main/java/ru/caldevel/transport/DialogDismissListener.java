/*
 * Negative-button handler for showAlertDialogFull. Its flags are fixed at no kill, no intent and
 * no finish, so onClick always takes the else branch and does nothing. The button only closes the
 * dialog through standard AlertDialog behaviour.
 */
package ru.caldevel.transport;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

final class DialogDismissListener implements android.content.DialogInterface.OnClickListener
{
    private final boolean killApp = false;
    private final Activity activity;
    private final Intent intent = null;
    private final boolean finishActivity = false;

    DialogDismissListener(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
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
