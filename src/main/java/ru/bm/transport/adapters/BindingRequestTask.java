package ru.bm.transport.adapters;

import android.content.Context;

import ru.caldevel.transport.ChangeBindingRequest;
import ru.caldevel.transport.TransportHelper;
import ru.bm.transport.fragments.ProfileCallbacks;

final class BindingRequestTask extends ChangeBindingRequest {

	final BindingCardsAdapter adapter;
	
	/**
	 * Конструктор задачи изменения привязки
	 * @param adapter Адаптер привязанных карт
	 * @param context Контекст
	 * @param str Текст сообщения о выполнении запроса
	 */
	BindingRequestTask(BindingCardsAdapter adapter, Context context, String str) {
		super(context, str);
		this.adapter = adapter;
	}
	
	@Override
	public final void onResult(String result) 
	{
		super.onResult(result);		
		// An "h:" result is shown in an alert. Any other result logs out through the activity,
		// which must implement ProfileCallbacks.
		if (result.startsWith("h:"))
		{
			TransportHelper.showAlertDialogWithCancel(adapter.activity, "Внимание", result, "ОК", false);
		}
		else
			((ProfileCallbacks)adapter.activity).reloadCards();	
	}
}
