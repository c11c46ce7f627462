/*
 * Completes a card verification payment and, when that call succeeds, requests the card bindings
 * and stores them in BM_App, returning the bindings reply in place of the verification reply.
 */
package ru.caldevel.transport;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteVerifyPayment extends ApiTask {
	public CompleteVerifyPayment(Context ctx, String url)
	{
		super(ctx, url);
	}
	
	@Override
	public final String runRequest(String... params)
	{
		// Expects four positional params in order: order id, binding id, merchant name and amount.
		String result = super.runRequest("completeVerifyPayment.do", "sessionId", BM_App.getSessionId(), "mdOrder", params[0], "bindingId", params[1], "merchantName", params[2], "amount", params[3], "isMobile", "true");
		if(!result.startsWith("h:")) {
			// Reload the card bindings after a successful verification
			result = super.runRequest("getBindings.do", "sessionId", BM_App.getSessionId(), "bindingStatus", "0,2","isMobile", "true", "bindingParams", "[\"color\"]");
			if(!result.startsWith("h:")) {
				try {
					JSONObject json = new JSONObject(result);
					BM_App.setBindings(json);
				} catch(JSONException e) {
					// The bindings text is replaced here, so the caller sees an error even though
					// the verification itself went through.
					result = "h:Ошибка обработки данных сервера (список карт)";
				}
			}
		}
		return result;
	}	
}
