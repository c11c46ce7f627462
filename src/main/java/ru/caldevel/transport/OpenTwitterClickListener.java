/*
 * Click handler that opens the link in the authorized_user_url_twitter string resource through
 * AuthMainActivity.openUrl.
 */
package ru.caldevel.transport;

import android.view.View;

final class OpenTwitterClickListener implements android.view.View.OnClickListener
{

    final AuthMainActivity activity;

    final public void onClick(View view)
    {
      
        activity.openUrl(activity.getString(R.string.authorized_user_url_twitter));
    }

    OpenTwitterClickListener(AuthMainActivity activity)
    {
        this.activity = activity;
    }
}
