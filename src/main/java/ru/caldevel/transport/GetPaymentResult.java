/*
 * Queries getPaymentResult.do for the order id in params[0] with the current session id; the reply
 * goes back to the caller unprocessed.
 */
package ru.caldevel.transport;

import android.content.Context;

public class GetPaymentResult extends ApiTask {
	
	public GetPaymentResult(Context ctx, String url)
	{
		super(ctx, url);
	}
	
	@Override
	public final String runRequest(String... params)
	{
		return super.runRequest("getPaymentResult.do", 
							   "sessionId", 
							   BM_App.getSessionId(), 
							   "mdOrder", params[0], "isMobile", "true");
	}

}
