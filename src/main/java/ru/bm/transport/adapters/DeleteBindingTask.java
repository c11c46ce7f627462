package ru.bm.transport.adapters;

import android.content.Context;

import ru.caldevel.transport.BindingUpdateTask;
import ru.caldevel.transport.TransportHelper;
import ru.bm.transport.fragments.ProfileCallbacks;

final class DeleteBindingTask extends BindingUpdateTask {

	final BindingCardsAdapter adapter;
	
	/**
	 * Конструктор задачи открепления карты
	 * @param adapter Адаптер привязанных карт
	 * @param context Контекст
	 * @param str Текст сообщения о выполнении запроса
	 */
	DeleteBindingTask(BindingCardsAdapter adapter, Context context, String str) {
		super(context, str);
		this.adapter = adapter;
	}
	
	@Override
	public final void onResult(String result) 
	{
		super.onResult(result);		
		// Shows an alert for "h:" results or a success toast otherwise. In both cases reloadCards is
		// called afterwards.
		if (result.startsWith("h:"))
		{
			TransportHelper.showAlertDialogWithCancel(adapter.activity, "Внимание!", result, "ОК", false);
		}
		else
        {
			TransportHelper.showToast(adapter.activity, "Карта успешно откреплена");	
        }
		
		((ProfileCallbacks)adapter.activity).reloadCards();
	}
}
