package ru.caldevel.transport;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;

import ru.bm.transport.nfc.ActivityResultHolder;

// Класс окна оферты
public class OfferActivity extends BaseActivity {

	// Отображение html-данных оферты
	WebView offerWebView;
	
	// Для слежения за NFC
	private ActivityResultHolder nfcReader = new ActivityResultHolder();

	/**
	 * offerAccepted starts false on every creation, and only Accept sets it true, so Decline or Back
	 * leaves it false. The WebView client is attached before the offer task starts. GPS use is
	 * turned off around the check and back on before onCreate returns. After this screen opens it
	 * is therefore on regardless of its earlier value, including the false set by
	 * InformationActivity.onClickOffer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Вызываем "предка"
		super.onCreate(savedInstanceState);

		// Сбрасываем флаг результата оферты
		TransportHelper.offerAccepted = false;
		
		// Устанавливаем разметку экрана принятия/неприятия оферты
		setContentView(R.layout.activity_offer);

		// Скрываем экранную клавиатуру
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Получаем указатель на компонент
		offerWebView = (WebView) findViewById(R.id.webviewOffer);
		// Определяемся с кодировкой
		offerWebView.getSettings().setDefaultTextEncodingName("utf-8");
		// Подключаем обработчик загрузки страниц
		offerWebView.setWebViewClient(new OfferWebViewClient(this));
		// Запускаем таск получения данных оферты
		new OfferContractTask(this, this, getString(R.string.request_in_progress)).execute();
		
		// Отключаем геолокацию
		TransportHelper.setUseGps(false);

		// Если отключаем GPS
		if (!TransportHelper.getUseGps()) {
			// Получаем указатель на блок	
			LinearLayout linLayout = (LinearLayout) findViewById(R.id.submit);	
			// Если блок на экране есть
			if (linLayout != null)
				// Скрываем его
				linLayout.setVisibility(View.GONE);
		}
		
		// По умолчанию - геолокация включена
		TransportHelper.setUseGps(true);
		
		// Если аппаратный NFC поддерживается устройством
		if (TransportHelper.nfcEnabled)
			// Инициируем слежение
			nfcReader.setup(this);
	}

	// Действие при возобновлении работы
	@Override
	public void onResume() {
		// Вызываем "предка"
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

		// Отключаем слежение за метками
		if (TransportHelper.nfcEnabled)
			nfcReader.disableForeground(this);
	}

	// Метод получения нового интента, поступившего при активной активности
	// (когда пользователь загрузил в устройство отдельную метку)
	@Override
	protected void onNewIntent(Intent intent) {
		// Вызываем "предка"
		super.onNewIntent(intent);

		// Выполняем обработку поступления интента
		BaseActivity.handleNfcIntent(this, intent);
	}

	// Обработчик пользовательских действий
	@Override
	public void onUserInteraction() {
		// Обновляем данные сессии
		BM_App.getSessionTimer().markActivity();
	}

	// Кнопка - принимаю
	public void onClickAccept(View v) {
		// Оферта принята
		TransportHelper.offerAccepted = true;
		
		// Закрываем окно
		finish();
	}

	// Кнопка - не принимаю
	public void onClickDecline(View v) {
		// Оферта не принята
		TransportHelper.offerAccepted = false;
		
		// Закрываем окно
		finish();
	}
}
