package ru.caldevel.transport;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

// Класс базовой активности
public abstract class BaseActivity extends Activity {

	// Создание окна
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Вызываем "предка"
		super.onCreate(savedInstanceState);

		// Включаем стрелку "Назад"
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	// Создание меню
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Загружаем файл меню
		getMenuInflater().inflate(R.menu.base_menu, menu);

		// Возвращаем результат
		return super.onCreateOptionsMenu(menu);
	}

	// Клик по элементу в панели заголовка
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Обрабатываем кнопку меню
		switch (item.getItemId()) {
			// Закрываем окно
		case android.R.id.home:
			// Up only finishes this activity, so it returns to whatever is below it in the back
			// stack rather than to a fixed parent.
			finish();
			break;
		// Cleared first so that DemoActivity, when opened from the information screen, hides its
		// show-on-start checkbox.
		case R.id.action_info:
			// Считаем, что экран с картами не активен
			TransportHelper.setAccountsPending(false);

			// Запускаем окно информации
			startActivity(new Intent(this, InformationActivity.class));
			// Every item, including ids not handled here, is reported as consumed because true is
			// returned after the switch.
			break;
		}

		// Возвращаем результат
		return true;
	}

	/**
	 * The two checks are independent, so both dialogs can appear on one resume, and every resume
	 * repeats them.
	 */
	@Override
	public void onResume() {
		// Вызываем "предка"
		super.onResume();

		// Если отладка включена мы не можем работать
		if (TransportHelper.isDebugBuild())
			TransportHelper.showAlertDialogWithCancel(this, "Внимание", "Приложение не может быть выполнено в данном окружении (разрешена отладка)", "ОК", true);

		// Если устройство имеет статус root мы не можем работать
		if (TransportHelper.isDeviceRooted())
			TransportHelper.showAlertDialogWithCancel(this, "Внимание", "Приложение не может быть выполнено в данном окружении (root)", "ОК", true);
	}

	/**
	 * Subclasses add NFC foreground handling in their own onPause and call this one.
	 */
	@Override
	public void onPause() {
		// Вызываем "предка"
		super.onPause();
	}

	@Override
	public void onUserInteraction() {
		// super is not called. Every key, touch or trackball event in a subclass counts as session
		// activity.
		BM_App.getSessionTimer().markActivity();
	}

	// Метод получения размера панели заголовка
	public static int getActionBarSize(Activity activity) {
		// Получаем контекст для проверки свойств
		TypedArray actionbarSizeTypedArray = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
		// Размер панели действий
		int sizeInPixels = (int) actionbarSizeTypedArray.getDimension(0, 0);
		// Перемещаем управление обратно
		actionbarSizeTypedArray.recycle();
		// Возвращаем результат
		return sizeInPixels;
	}

	// Метод получения размера экрана (Configuration.SCREENLAYOUT_SIZE_*)
	public static int getScreenSize(Activity activity) {
		return activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	// Метод коррекции сободного пространства под градиет
	public static void applyActionBarOffset(Activity activity) {
		// Если высота панели еще не определена
		if (BM_App.actionBarSize == 0)
			// Обновляем значение
			BM_App.actionBarSize = BaseActivity.getActionBarSize(activity);

		// Получаем программный указатель на элемент разметки
		RelativeLayout fragmentLayout = ((RelativeLayout) activity.findViewById(R.id.fragment_layout));
		// Если элемент существует
		if (fragmentLayout != null) {
			// Получаем данные "нутра"
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fragmentLayout.getLayoutParams();
			// Сдвигаем вверх на размер панели
			params.setMargins(0, -BM_App.actionBarSize, 0, 0);
			// Заполняем освобожденное место
			fragmentLayout.setPadding(0, BM_App.actionBarSize, 0, 0);
		}
	}

	/**
	 * If no installed app handles the URL, startActivity throws ActivityNotFoundException.
	 */
	protected final void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	// Метод обработки поступления NFC сигнала
	public static void handleNfcIntent(Activity activity, Intent intent) {
		// Если получен интет тега
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))
			// Если NFC разрешено
			if (TransportHelper.nfcEnabled) {
				// Если не выполнена авторизация
				if (BM_App.getUserLogin() == null) {
					// Переактивируемся в начальном окне
					intent.setClass(activity, StartActivity.class);
					// Only ACTION_TECH_DISCOVERED is handled, and nothing happens while NFC is
					// disabled. The incoming intent is re-targeted, so its action and tag extras
					// reach the new activity. Finishing this one keeps it out of the back stack.
					activity.startActivity(intent);
					activity.finish();
				} else {
					// Иначе - переактивируемся в основном
					intent.setClass(activity, AuthMainActivity.class);
					activity.startActivity(intent);
					activity.finish();
				}
			}
	}

}
