package ru.caldevel.transport;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import ru.bm.transport.nfc.ActivityResultHolder;

// Класс информационного окна
public class InformationActivity extends BaseActivity {
	// Для отслеживания событий меток
	private ActivityResultHolder nfcReader = new ActivityResultHolder();

	/**
	 * The layout must be set before applyActionBarOffset, which looks up fragment_layout and skips
	 * the offset if it is missing. NFC tracking is set up only while nfcEnabled is true, and
	 * BM_App clears that flag on devices without NFC hardware. The options menu is suppressed
	 * below, so the information item cannot reopen this screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Вызываем "предка"
		super.onCreate(savedInstanceState);

		// Устанавливаем разметку экрана информации
		setContentView(R.layout.activity_information);

		// Корректируем свободное место под градиентную картинку
		BaseActivity.applyActionBarOffset(this);

		// Если аппаратный NFC поддерживается устройством
		if (TransportHelper.nfcEnabled)
			// Инициируем слежение
			nfcReader.setup(this);
	}

	// Меню
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Выборочно не выводим меню
		return false;
	}

	// Обработчик пользовательских действий
	@Override
	public void onUserInteraction() {
		// Обновляем данные сессии
		BM_App.getSessionTimer().markActivity();
	}

	// Возобновление работы окна
	@Override
	public void onResume() {
		// Вызываем «предка»
		super.onResume();

		// Включаем слежение за метками
		if (TransportHelper.nfcEnabled)
			nfcReader.enableForeground(this);
	}

	// Отключение NFC адаптера
	@Override
	public void onPause() {
		// Вызываем "предка"
		super.onPause();

		// При возобновлении работы отключаем обработчик меток
		if (TransportHelper.nfcEnabled)
			nfcReader.disableForeground(this);
	}

	// Получение нового интента, поступившего при активной активности
	// (когда пользователь загрузил в устройство отдельную метку)
	@Override
	protected void onNewIntent(Intent intent) {
		// Вызываем "предка"
		super.onNewIntent(intent);

		// Выполняем обработку интента
		BaseActivity.handleNfcIntent(this, intent);
	}

	// Кнопка - Инструкция
	public void onClickDemo(View v) {
		// Запускаем окно инструкции
		startActivity(new Intent(this, DemoActivity.class));
	}

	// Кнопка - Оферта
	public void onClickOffer(View v) {
		// Запрещаем использование GPS
		TransportHelper.setUseGps(false);

		// Запускаем окно оферты
		startActivity(new Intent(this, OfferActivity.class));
	}

	// Кнопка - Партнер
	public void onClickBGS(View v) {
		// Открываем сайт в браузере
		openUrl("http://www.vendor.example");
	}
}
