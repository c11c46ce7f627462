package ru.caldevel.transport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import ru.bm.transport.nfc.ActivityResultHolder;

// Класс для авторизации пользователя в системе
public class LoginActivity extends BaseActivity {

	// Указатель на поле ввода логина
	EditText loginField;
	// Указатель на поле ввода пароля
	EditText passwordField;

	/**
	 * On each login attempt its state decides whether the login is saved or the saved one is
	 * cleared.
	 */
	CheckBox rememberCheckBox;

	// Указатели на поля ввода логина и емайла для забывшего пароль
	AlertDialog restoreDialog;
	EditText restoreLoginField;
	EditText restoreEmailField;

	// Для слежения за NFC
	private ActivityResultHolder nfcReader = new ActivityResultHolder();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Вызываем "предка"
		super.onCreate(savedInstanceState);

		// Устанавливаем разметку экрана для входа/регистрации
		setContentView(R.layout.activity_login);

		// Получаем указатель на поле входа пользователя
		loginField = (EditText) findViewById(R.id.reg_login);

		// Получаем указатель на поле ввода пароля
		passwordField = (EditText) findViewById(R.id.reg_password);

		// Получаем указатель на чекбокс
		rememberCheckBox = (CheckBox) findViewById(R.id.cb_remember_login);

		// Устанавливаем режим "показать экранную клавиатуру при старте"
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		// Получаем значение признака запоминания логина
		boolean rememberLogin = TransportHelper.getRememberLogin();

		// Значение для чекбокса
		rememberCheckBox.setChecked(rememberLogin);

		// Если логин нужно запомнить
		if (rememberLogin) {
			// Заносим логин в поле ввода
			loginField.setText(TransportHelper.getSavedLogin());
			// Устанавливаем фокус на поле ввода пароля
			passwordField.requestFocus();
		}

		// Вешаем обработчик на изменения кнопки запомнить логин
		rememberCheckBox.setOnCheckedChangeListener(new LoginCheckListener(this));

		// Корректируем свободное место под градиентную картинку
		BaseActivity.applyActionBarOffset(this);

		// Подключаем обработчик, чтоб скрываем экранную клавиатуру после нажатия кнопки ГОТОВО
		passwordField.setOnEditorActionListener(new LoginEditorActionListener(this));

		// Если аппаратный NFC поддерживается устройством
		if (TransportHelper.nfcEnabled)
			// Инициируем слежение
			nfcReader.setup(this);

		// Подключаем обработчик показа пароля
		CheckBox showPswdCheckBox = (CheckBox) findViewById(R.id.cbShowPassword);
		showPswdCheckBox.setOnCheckedChangeListener(new PasswordVisibilityListener(this));
	}

	// Обработчик клика по ссылке восстановления пароля
	public void onClickRestorePassword(View v) {
		// Создаем диалог
		restoreDialog = new AlertDialog.Builder(this).create();
		// Each click builds a new dialog and replaces the two restore field references with views
		// from a fresh layout.
		restoreDialog.setTitle(getString(R.string.title_activity_reset_psw));
		// Получаем разметку контента из файла
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View infoView = layoutInflater.inflate(R.layout.activity_reset_psw, null);
		// Получаем указатели на тектовые поля ввода
		restoreLoginField = (EditText) infoView.findViewById(R.id.restore_loginfield);
		restoreEmailField = (EditText) infoView.findViewById(R.id.restore_emailfield);
		restoreDialog.setView(infoView);
		// The later setCancelable(true) overrides this, so the dialog can still be dismissed with
		// Back.
		restoreDialog.setCancelable(false);
		// Создаем кнопку - Восстановить
		restoreDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Восстановить", new ResetClickListener(this));
		// По умолчанию - диалог не модальный
		restoreDialog.setCancelable(true);
		restoreDialog.show();
	}

	// Обработчик клика по кнопке Регистрация
	public void onClickRegister(View v) {
		// Запускаем активность для регистрации на сервере (отдельный класс/файл
		// разметки)
		Intent regIntent = new Intent(this, RegisterActivity.class);
		// Coming back from registration resumes this screen, and onResume clears the whole session
		// every time.
		startActivity(regIntent);
	}

	// Обработчик клика по кнопке Продолжить
	public void onClickLogin(View v) {
		// Фиксируем активность пользователя
		BM_App.getSessionTimer().markActivity();

		// Получаем логин, пароль и координаты
		String login = loginField.getText().toString();
		String pass = passwordField.getText().toString();
		// Location is read before validation, so it is taken even when the attempt is rejected.
		String coords = TransportHelper.getLocationCoordinates(this);

		// Проверяем логин (ОБЯЗАТЕЛЬНО!!!!!)
		if (login.length() != 10) {
			// Only the length is checked: exactly 10 characters, for example "9031234567".
			TransportHelper.showToast(LoginActivity.this, "Внимание!\nВ поле логин " + "(номер мобильного телефона) вводятся 10 цифр номера, начиная с " + "федерального кода, например, 9031234567");
			return;
		}

		// Если надо, сохраним логин
		if (rememberCheckBox.isChecked())
			TransportHelper.setSavedLogin(login);
		else
			TransportHelper.setSavedLogin("");

		// Контролируем наличие пароля
		if (pass.length() < 6) {
			// The saved login is already updated at this point, so a rejected password still saves
			// or clears it. The minimum is 6 characters, so a 5-character password gets this
			// message.
			TransportHelper.showToast(LoginActivity.this, "Внимание!\nВведите пароль");
			return;
		}

		// Скрываем клавиатуру
		TransportHelper.hideKeyboardFrom(this);
		// Запускаем задачу авторизации
		new AuthTask(this, this, getString(R.string.request_in_progress)).execute(login, pass, coords);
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

	// Возобновление работы окна
	@Override
	public void onResume() {
		// Вызываем «предка»
		super.onResume();

		// Очищаем все данные
		BM_App.clearSession();
		
		// Включаем приемник NFC сообщений
		TransportHelper.setAuthActivityEnabled((Context) this, TransportHelper.modeAuth);

		// Включаем слежение за метками
		if (TransportHelper.nfcEnabled)
			nfcReader.enableForeground(this);
	}
}
