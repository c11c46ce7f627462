/*
 * Reads a contactless card for the server. It takes the tag id from the intent, asks rpcRead.do
 * what to read, reads those sectors with the card helper, and posts them to rpcStatus.do. The card
 * id and the parsed status are stored in BM_App. The read-in-progress flag is raised at the start
 * and lowered on every return path.
 */
package ru.caldevel.transport;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bm.transport.nfc.ActivityResultHolder;

public class CardReadTask extends ApiTask
{
	ActivityResultHolder cardHelper = null;
	Intent intent = null;
	
	CardReadTask(Context context, String label, Intent intent, ActivityResultHolder cardHelper)
	{
		super(context, label);
		this.intent = intent;
		this.cardHelper = cardHelper;
	}

	@Override
	public final String runRequest(String... params)
	{
		String result = "";
		// Пока идет чтение, AuthMainActivity не запускает новое
		BM_App.setCardReadInProgress(true);
		// Cleared first so a failed read does not leave the previous card's id for CardWriteTask
		// to match.
		BM_App.setCardId(null);
		// получение Card ID считанной карты и помещение его в глобальную переменную приложения
		final byte [] tagId = cardHelper.getTagId(intent);
		if (tagId != null)
		{
			BM_App.setCardId(tagId);
			// запрос серверу на получение данных о карте
			String serial = Base64.encodeToString(tagId, Base64.DEFAULT);
			result = super.runRequest("rpcRead.do", "sessionId", BM_App.getSessionId(), "serial", serial, "isMobile", "true");
			if (!result.startsWith("h:"))
			{
				final String link;
				final JSONObject rpcData;
		        try 
		        {
		            final JSONObject data = new JSONObject(result);
		        	link = data.optString("link");
		            rpcData = data.getJSONObject("rpcData");
		        } catch (JSONException e) {
		        	BM_App.setCardReadInProgress(false);
		        	return "h:Ошибка обработки данных сервера";
				}
	            cardHelper.checkConnection(intent);
	        	// readCard returns the sector data to send, or an "h:" error that ends the task.
	        	result = cardHelper.readCard(intent, rpcData);
	        	if (!result.startsWith("h:"))
	        	{
	        		// link is sent only when no session id is set; with a session it goes as null.
	        		result = super.runRequest("rpcStatus.do", "sessionId", BM_App.getSessionId(),  "link", BM_App.getSessionId() != null ? null : link, "sectorBlocks", result, "isMobile", "true");
	        		
	        		if (!result.startsWith("h:"))
	        		{
	                	try {
	                		final JSONObject rpcResult = new JSONObject(result);
	                		BM_App.setCardStatus(rpcResult);
	                		} catch (JSONException e) {
	                			result = "h:Ошибка обработки данных сервера (список записанных билетов)";
	                				}
	        		}
	        	}
			}
		}
		else
		{
			result = "h:Ошибка чтения CardID";
		}
		BM_App.setCardReadInProgress(false);
		return result;
	}
}
