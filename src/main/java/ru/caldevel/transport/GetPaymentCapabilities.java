/*
 * Sends the getPaymentCapabilities.do request with a binding or raw card fields (pan, expiry,
 * holder), service, amount, currency, template and service params; all nine positional params must
 * be supplied.
 */
package ru.caldevel.transport;

import android.content.Context;

public class GetPaymentCapabilities extends ApiTask {
	public GetPaymentCapabilities(Context ctx, String url)
	{
		super(ctx, url);
	}
	
	@Override
	public final String runRequest(String... params) {
		return super.runRequest("getPaymentCapabilities.do",
						"sessionId", BM_App.getSessionId(), "bindingId", params[0], "serviceId", params[1], "amount", params[2], "currency", params[3], 
						"pan", params[4], "expiry", params[5], "cardholderName", params[6],
						"templateId", params[7], "serviceParams", params[8], "isMobile", "true");
	}

}
