/*
 * Base for the app's server tasks: a subclass builds a method name plus name/value pairs,
 * doRequest hands them to runRequest, and the returned string reaches onResult through onComplete.
 * Every failure is a string starting with "h:", so each step checks that prefix before it parses
 * JSON or goes on. The static helpers loadBindings, loadServices and loadAuthStatus fetch data and
 * store it in BM_App, and the login chain calls them. The static flags sessionStarted and
 * sessionRequested are shared by all tasks. In onResult they decide whether a success restarts the
 * session timer.
 */
package ru.caldevel.transport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiTask extends RequestTask<Object>{
	// set by tasks created with the marker constructor; a successful result then restarts the session timer
	static boolean sessionStarted = false;
	// set when the last request carried a session id
	static boolean sessionRequested = false;

	@Override
	public final void onComplete(Object result)
	{
		// The cast holds because doRequest is final and returns what runRequest returns, which is
		// a String.
		onResult((String) result);
	}

	@Override
	public final Object doRequest(String... params)
	{
		return runRequest(params);
	}

	protected static String loadBindings()
	{
		String bindingStatus = "0,2";
		String isMobile = "true";
		String bindingParams = "[\"color\"]";
		// Asks for bindings with statuses 0 and 2 and the color parameter. A parseable reply is
		// stored whole in BM_App and returned unchanged; a parse error replaces it with an "h:"
		// message.
		String result = callServer("getBindings.do", "sessionId", BM_App.getSessionId(), "bindingStatus", bindingStatus, "isMobile", isMobile, "bindingParams", bindingParams);
        if (!result.startsWith("h:"))
        {
	        JSONObject bindings;
	        try {
	                bindings = new JSONObject(result);
	                BM_App.setBindings(bindings);
	        		} 
	     catch (JSONException e) {
	        	result = "h:Ошибка обработки данных сервера (список карт)";
	        		}
	        }
		return result;
	}
	
	// request to the given address with the given parameters
	private static String callWithSession(String method, String... params)
	{
		String result;
		// Reset before the scan so an earlier request's flag never carries over. It is set only
		// for a "sessionId" name followed by a non-empty value ("" is no session yet).
		sessionRequested = false;
		for (int i = 0; i < params.length; i++)
			if (params[i] != null && params[i].contentEquals("sessionId") &&
				i+1 < params.length && params[i+1] != null && params[i+1].length() > 0)
				sessionRequested = true;
		// Unlike callServer, the first value is a full address for requestUrl. Called with only
		// that address, as loadServices does, the scan finds no sessionId and leaves
		// sessionRequested false.
		result = TroykaHttpApi.requestUrl(BM_App.httpClient, method, params);
		return result;
	}
	
	public String runRequest(String... params)
	{
		return callServer(params);
	}
	private static String callServer(String... params)
	{
		String result;
		// params[0] is the method name and the rest alternate name and value. For example,
		// ("x.do","sessionId","") leaves the flag false, while ("x.do","sessionId","abc") sets it.
		sessionRequested = false;
		for (int i = 0; i < params.length; i++)
			if (params[i] != null && params[i].contentEquals("sessionId") &&
				i+1 < params.length && params[i+1] != null && params[i+1].length() > 0)
				sessionRequested = true;
		result = TroykaHttpApi.request(BM_App.httpClient, params);
		return result;
	}
	
	@Override
	public final void onStart()
	{
		// Runs before the request. With no network it shows an alert whose button leads back to
		// StartActivity, then cancels this task.
		if (!TransportHelper.isNetworkAvailable(context)) 
		{
	        	Intent networkIntent = new Intent(context, StartActivity.class);
				// close this activity and all those on top that were part of session
				networkIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// tell StartActivity that the network connection has already been tested
				networkIntent.putExtra("ifNetworkConnectionAlreadyTested", true);
	        	TransportHelper.showAlertDialogWithIntent((Activity)context, "Внимание","Отсутствует соединение с сервером. Для продолжения необходимо настроить соединение и авторизоваться", "ОК", false, true, networkIntent);
	        	this.cancel(true);
			}
	}

	public ApiTask (Context context, String label)
	{
		super(context, label);
	}
	public ApiTask (Context context, String label, byte marker)
	{
		super(context, label);
		sessionStarted = true;
	}

	public void onResult(String result)
	{
		// Both flags are static, so sessionRequested reflects whichever request ran last. On a
		// success, any running timer is cancelled and dropped before a new one starts, so the old
		// countdown does not run beside the new one.
		if (sessionStarted || sessionRequested)
		{
    		if (!result.startsWith("h:"))
    		{
    			SessionTimer s = BM_App.getSessionTimer();
    			if (s.timer != null)
    			{
    				s.timer.cancel();
    				s.timer = null;
    			}
    			BM_App.getSessionTimer().start();
    		}
   		}
		return;
	}
	
	protected static String loadServices()
	{
		String isMobile = "true";
		String result;
		// Sends the app's current version. The reply says whether the local service list is actual
		// and where a newer one can be downloaded.
		result = callServer("getServices.do", "sessionId", BM_App.getSessionId(), "currentVersion", BM_App.getCurrentVersion(), "isMobile", isMobile);
        if (!result.startsWith("h:"))
        {
        	boolean isActual;
	        String downloadUrl;
	        try {
	        		JSONObject services = new JSONObject(result);
	        		isActual = services.getBoolean("actual");
	        		downloadUrl = services.getString("downloadUrl");
	        		// The value is unused, but getBoolean still throws when the field is missing
	        		// or not boolean, which turns the reply into an error.
	        		services.getBoolean("updateRequired");
	        	} catch (JSONException e)
	        	{
	        		return "h:Ошибка обработки данных сервера (база поставщиков услуг)";
	        	}
	        // Availability is cleared first and is set again only from a downloaded list. When the
	        // list is reported actual, no download happens and it stays false.
	        BM_App.setPayeeAvailable(false);
	        if (!isActual && downloadUrl != null)
	        {
	        	result = callWithSession(downloadUrl);
	            if (!result.startsWith("h:"))
	        		try {
	        			JSONObject file = new JSONObject(result);
	        			JSONArray cats = file.getJSONArray("categories");
	        			// Marks the payee available if any category holds a payee whose id equals
	        			// the remote service id; optInt gives 0 for a missing id. The break leaves
	        			// only the inner loop, so the remaining categories are still scanned.
	        			for (int i = 0; i < cats.length(); i++)
	        			{
	        				JSONObject in = cats.getJSONObject(i);
	        				JSONArray subcats = in.getJSONArray("payees");
	        				for (int k = 0; k < subcats.length(); k++)
	        					if (subcats.getJSONObject(k).optInt("id") == TransportHelper.getRemoteServiceId())
	        					{
	        						BM_App.setPayeeAvailable(true);
	        						break;	// escape inner for
	        					}
	        			}
	        		} catch (JSONException e)
	            	{
	            		result = "h:Ошибка обработки данных сервера (база поставщиков услуг)";
	            	}
        	}
		}
        return result;
	}
	
	protected static String loadAuthStatus()
	{
			String isMobile = "true";
			String result;
		// Without a socialNetworks array the flags are cleared and the result becomes an empty
		// string. Callers treat that as success because it lacks the "h:" prefix.
		result = callServer("getAuthenticationStatus.do", "sessionId", BM_App.getSessionId(), "isMobile", isMobile);
		if (!result.startsWith("h:"))
		{
        	JSONObject status;
        	try {
                status = new JSONObject(result);
                JSONArray socNet = status.optJSONArray("socialNetworks");
                if (socNet != null)
                {
                	boolean isFacebook = false;
                	boolean isVK = false;
                	// Example: ["VK","OK"] sets only the VK flag, since matching is exact and
                	// case-sensitive.
                	for (int i = 0; i < socNet.length(); i++)
                	{
                		if (socNet.getString(i).contentEquals("FB"))
                			isFacebook = true;
                		if (socNet.getString(i).contentEquals("VK"))
                			isVK = true;
                	}
                	// optBoolean gives false when the field is missing, so no user id is read
                	// then.
                	boolean isRegistered = status.optBoolean("isRegistered");
            		if (isRegistered)
            		{
            			// A registered user's id is stored as after a password login.
            			BM_App.setUserLogin(status.getString("userId"));
            		}
                	BM_App.setFacebookLinked(isFacebook);
                	BM_App.setVkLinked(isVK);
                	BM_App.setRegistered(isRegistered);
                }
                else
                {
                	BM_App.setFacebookLinked(false);
                	BM_App.setVkLinked(false);
                	BM_App.setRegistered(false);	
                	result = "";
                }
            } catch (JSONException e) {
            			result = "h:Ошибка обработки данных сервера (соц. сети)";
            		}
			}
		return result;
	}
}
