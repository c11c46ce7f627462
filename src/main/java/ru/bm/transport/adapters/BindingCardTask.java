package ru.bm.transport.adapters;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caldevel.transport.CompleteVerifyPayment;
import ru.caldevel.transport.TransportHelper;
import ru.caldevel.transport.TroykaHttpApi;
import ru.bm.transport.fragments.ProfileCallbacks;

final class BindingCardTask extends CompleteVerifyPayment 
{
	final BindingCardsAdapter adapter;
	int position = -1;
	
	/**
	 * Конструктор задачи привязки
	 * @param adapter Адаптер привязанных карт
	 * @param context Контекст
	 * @param str Текст сообщения о выполнении запроса
	 * @param position Позиция карты
	 */
	BindingCardTask(BindingCardsAdapter adapter, Context context, String str, int position) {
		super(context, str);
		this.adapter = adapter;
		this.position = position;
	}
	
	@Override
	public final void onResult(String result) 
	{
		super.onResult(result);		
		// On an "h:" result, error code 99 reopens the confirm dialog so the user can retry. Other
		// errors call openStartScreen(true).
		if (result.startsWith("h:"))
		{
			TransportHelper.showToast(adapter.activity, "Внимание!\n" + result);
			if (TroykaHttpApi.lastErrorCode.equals("99"))
			{
				// Показываем окно подтверждения
				adapter.showConfirmDialog(position);
			}
			else
			{
				((ProfileCallbacks)adapter.activity).openStartScreen(true);
			}
		}
		else
		{	
			// Разобрать ответ
			try 
			{
				// Any result that parses as a JSON object is reported as a successful binding;
				// unparseable text shows a data-error alert.
				JSONObject cardsData = new JSONObject(result);
				String errorCode = cardsData.optString("errorCode");
				String errorMsg = cardsData.optString("errorMessage");	
				
				TransportHelper.showToast(adapter.activity, "Внимание!\nКарта привязана успешно!");
					
				((ProfileCallbacks)adapter.activity).openStartScreen(true);
			} 
			catch (JSONException e) 
			{
				TransportHelper.showAlertDialogWithCancel(adapter.activity, "Внимание", "h:Ошибка обработки данных сервера", "ОК", false);
			}
		}
	}
}
