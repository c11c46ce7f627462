package ru.caldevel.transport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import ru.bm.transport.nfc.ActivityResultHolder;

// Класс активности, обеспечивающей правильную загрузку приложения в
// привилигированный слой Android
public class LaunchActivity extends Activity {
	// Для отслеживания событий меток
	private ActivityResultHolder nfcReader = new ActivityResultHolder();
	// Диалоговое оно для работы с пользователем
	AlertDialog dialog = null;

	/**
	 * A second launch into an existing task finishes at once without animation, leaving that task
	 * as it was.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Если это не корень стека активностей
		if (!isTaskRoot()) {
			// Завершаем работу уровня
			finish();
			// Скрываем все переходы
			overridePendingTransition(0, 0);
		} else {
			// Если надо показывать демо
			if (TransportHelper.getShowDemoScreen()) {
				// Считаем, что начальный экран является активным
				TransportHelper.setAccountsPending(true);
				
				// Формируем интент для окна начальной инструкции
				Intent demoIntent = new Intent(this, DemoActivity.class);
				// Формируем стек
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
				// Основное окно (СТАРТ) - в стэк
				Intent startIntent = new Intent(this, StartActivity.class);
				// Start goes below Demo without animation, so closing Demo lands on Start.
				// startActivities begins a cleared new task, so this activity does not remain
				// beneath them.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				stackBuilder.addNextIntent(startIntent);
				stackBuilder.addNextIntent(demoIntent);
				stackBuilder.startActivities();
			} else {
				// Прыгаем в основное окно (СТАРТ)
				Intent startIntent = new Intent(this, StartActivity.class);
				startActivity(startIntent);
				// Called after both startActivity and finish to suppress both transitions.
				overridePendingTransition(0, 0);
				finish();
				overridePendingTransition(0, 0);
			}
		}
	}
}
