/*
 * Writes server-supplied data to the card read earlier. runRequest takes the rpcData member of the
 * given object and checks that the tag in the intent has the id CardReadTask stored. It then
 * writes and reports to rpcConfirm.do on success, or to rpcError.do with the helper's message on
 * failure.
 */
package ru.caldevel.transport;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bm.transport.nfc.ActivityResultHolder;

public class CardWriteTask extends ApiTask
{
	ActivityResultHolder cardHelper = null;
	JSONObject rpcData = null;
	private Intent intent;

	public CardWriteTask(Context context, String label, Intent intent,
			JSONObject rpcData, ActivityResultHolder cardHelper) {
		super(context, label);
		this.intent = intent;
		this.cardHelper = cardHelper;
		this.rpcData = rpcData;
	}

	@Override
	public final String runRequest(String... params)
	{
		// Returned as is when the rpcData member is missing.
		String result = "h:Ошибка обработки данных сервера";
        final JSONObject result2write;
        try
        {
	        	result2write = rpcData.getJSONObject("rpcData");

        }
        catch (JSONException e)
        {
        	return result;
        }
		final byte [] tag1Id = cardHelper.getTagId(intent);
		if (Arrays.equals(tag1Id, BM_App.getCardId()))
		{
			cardHelper.checkConnection(intent);
			final String resultStr = cardHelper.writeCard(intent, result2write);
			
			// writeCard signals success with an empty string. Any other text is the error code
			// sent to the server and shown to the user.
			if (!resultStr.contentEquals(""))
			{
				// отсылаем ошибку аварийно, не проверяя ответ сервера
				result = "h:Ошибка при записи бесконтактной карты. " + resultStr;
				final String errorCode = resultStr;
				super.runRequest("rpcError.do", "sessionId", BM_App.getSessionId(),  "isMobile", "true", "errorType", errorCode );
			}
			else
			{
				result = super.runRequest("rpcConfirm.do", "sessionId", BM_App.getSessionId(), "isMobile", "true");
			}
		}
		else
		{
			result = "h:Номер прочитанной и записываемой карты не совпадает.";
		}
		return result;
	}
	
}
