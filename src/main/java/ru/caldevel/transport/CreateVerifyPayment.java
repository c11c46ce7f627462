/*
 * Starts a verification payment for card data entered by hand, with the current session id; eight
 * positional params are read, from pan to back URL, and fewer than eight throw.
 */
package ru.caldevel.transport;

import android.content.Context;

public class CreateVerifyPayment extends ApiTask {
	/**
	 * Protected, so only this package or subclasses can create it.
	 */
	protected CreateVerifyPayment(Context ctx, String url)
	{
		super(ctx, url);
	}
	
	@Override
	public final String runRequest(String... params)
	{
		return super.runRequest("createVerifyPayment.do", "sessionId", BM_App.getSessionId(),
								"pan", params[0],
								"expiry", params[1],
								"cardholderName", params[2],
								"cvc", params[3],
								"mnemonic", params[4],
								"isDefaultBinding", params[5],
								"bindingParams", params[6],
								"isMobile", "true", "backUrl", params[7]);
	}
}
