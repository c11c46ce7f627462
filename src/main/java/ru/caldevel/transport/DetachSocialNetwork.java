/*
 * Detaches the social networks named in params[0]; an "h:" error is passed through, while on
 * success the detach reply is dropped and loadAuthStatus decides the result.
 */
package ru.caldevel.transport;

import android.content.Context;

public class DetachSocialNetwork extends ApiTask {
	public DetachSocialNetwork(Context ctx, String url)
	{
		super(ctx, url);
	}

	@Override
	public final String runRequest(String... params)
	{
		String result = super.runRequest("detachSocialNetwork.do", "sessionId", BM_App.getSessionId(), "socialNetworks", params[0], "isMobile", "true");
		if(result.startsWith("h:"))
		{
			return result;
		}
		else {
			return loadAuthStatus();
		}
	}	
}
