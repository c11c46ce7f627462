/*
 * Click handler that asks the owning activity to open the URL stored in the authorized_user_url_f
 * string resource.
 */
package ru.caldevel.transport;

import android.view.View;

final class AuthorizedUrlClickListener implements View.OnClickListener
{
	final AuthMainActivity activity;

	AuthorizedUrlClickListener(AuthMainActivity activity)
	{
	    this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
    	activity.openUrl(activity.getString(R.string.authorized_user_url_f));
	}
}
