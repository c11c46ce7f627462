package ru.caldevel.transport;

import android.content.Context;

public class PaymentTask extends ApiTask
{

	public PaymentTask(Context context, String label)
	{
		super(context, label);
	}

	/**
	 * Two values pay with a saved binding. Ten or more add card and service details, and an
	 * eleventh value, when given, the templateId. Any other count sends binding plus cvc from
	 * params[0..2].
	 */
	@Override
	public final String runRequest(String... params)
	{
		String result;
		
		if (params.length >= 10)
		{
			result = super.runRequest("payment.do", "sessionId", BM_App.getSessionId(), "mdOrder", params[0], "bindingId", params[1], "pan", params[2], "expiry", params[3], "cardholderName", params[4], "cvc", params[5], "serviceId", params[6], "serviceParams", params[7], "amount", params[8], "currency", params[9], "templateId", params.length > 10 ? params[10] : null, "isMobile", "true");
		}
		else if (params.length == 2)
		{
			result = super.runRequest("payment.do", "sessionId", BM_App.getSessionId(), "mdOrder",params[0], "bindingId", params[1], "isMobile", "true");
		}
		else
		{
			result = super.runRequest("payment.do", "sessionId", BM_App.getSessionId(), "mdOrder",params[0], "bindingId", params[1], "cvc", params[2], "isMobile", "true");
		}
		return result;
	}
}
