/*
 * Changes one binding's status through updateBinding.do, with params[0] the binding id and
 * params[1] the new status. It then reloads the bindings list with the same query loadBindings
 * uses and stores it in BM_App. An error from either request, or an unparseable list, is returned
 * as an "h:" string.
 */
package ru.caldevel.transport;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingUpdateTask extends ApiTask
{

	public BindingUpdateTask(Context context, String title)
	{
		super(context, title);
	}

	@Override
	public final String runRequest(String... params)
	{		
		String result = super.runRequest("updateBinding.do", "sessionId", BM_App.getSessionId(), "bindingId", params[0], "bindingStatus", params[1], "isMobile", "true");
		
		if (!result.startsWith("h:"))
		{
			result = super.runRequest("getBindings.do", "sessionId", BM_App.getSessionId(), "bindingStatus", "0,2", "isMobile", "true", "bindingParams", "[\"color\"]");
			
	        if (!result.startsWith("h:"))
	        {
		        try
		        {
		        	JSONObject cards = new JSONObject(result);
		                BM_App.setBindings(cards);
		        } 
		        catch (JSONException e)
		        {
		        	result = "h:Ошибка обработки данных сервера (список карт)";
		        }
	        }
		}
		return result;
	}
}
