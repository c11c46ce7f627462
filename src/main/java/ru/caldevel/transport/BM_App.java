package ru.caldevel.transport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.text.ParseException;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.bm.transport.security.BindingInfo;

// Класс приложения
@SuppressLint({ "SimpleDateFormat" })
public class BM_App extends Application {

	/* Локальные поля */
	private static BM_App instance = null;
	// Created once in onCreate and only while null, so every activity shares one client for the
	// life of the process.
	public static HttpClient httpClient = null;

	/* Поля для хранения сессии */
	private static String sessionKey = "";
	// null marks the logged-out state. handleNfcIntent routes to StartActivity while it is null,
	// and clearSession sets it back to null rather than "".
	private static String userLogin = null;
	private static String phoneNumber = "";
	private static String email = "";
	private static String deviceId = "";
	// Starts as null and is reset to null, unlike the other session strings, which reset to "".
	private static String pushToken = null;
	private static String sessionId = "";

	private static boolean rememberLogin = false;

	/* Флаг сессии просроченна */
	private static boolean sessionExpired = false;

	/* Флаг принятия оферты */
	private static boolean offerAccepted = false;

	// ID последнего запроса
	private static String lastRequestId = "0";

	// Активна диалоговая панель
	private static boolean dialogShown = false;

	// Сертификат пользователя
	private static byte[] certificate = null;

	// Состояние пользователя
	private static BindingInfo ticket = null;
	// Текущий режим работы
	private static int mode = 0;

	// Размер панели заголовка в пикселях. Используется для управления видимой
	// градиентной картинкой
	public static int actionBarSize = 0;
	// Размер экрана (Configuration.SCREENLAYOUT_SIZE_*), 0 - еще не определен
	public static int screenSize = 0;

	// Профиль пользователя; аватар - картинка в Base64
	private static String firstName = "";
	private static String lastName = "";
	private static String avatar = "";
	// Привязанные социальные сети
	private static boolean facebookLinked = false;
	private static boolean vkLinked = false;
	// Пользователь социальной сети зарегистрирован в системе
	private static boolean registered = false;
	// В справочнике поставщиков есть удаленное пополнение
	private static boolean payeeAvailable = false;

	// Идентификатор последней считанной карты и ответ rpcStatus.do по ней
	private static byte[] cardId = null;
	private static JSONObject cardStatus = null;
	// Ответ rpcWrite.do, ожидающий записи на карту (null - записи нет)
	private static JSONObject cardWriteData = null;
	// Интент последнего чтения карты
	private static Intent lastIntent = null;
	// Идет чтение карты
	private static boolean cardReadInProgress = false;

	// Режим: 0 - регистрация карты, 1 - оплата билета
	private static int paymentMode = 0;
	// Параметры 3-D Secure (acsUrl, PaReq, MD, TermUrl, completeUrl)
	private static JSONObject acsData = null;

	// getMdOrder reads orderData without a null check, so setOrderData must be given an object
	// before it is called and again after any clearSession.
	private static JSONObject bindingsData = null;
	private static JSONObject orderData = null;
	private static JSONObject offerData = null;
	private static JSONObject requestData = null;

	// Таймер сессии
	private static SessionTimer sessionTimer = new SessionTimer();

	// Возвращаем таймер сессии
	public static SessionTimer getSessionTimer() {
		// Возвращаем экземпляр
		return sessionTimer;
	}

	// Метод получения данных привязки
	public static JSONObject getBindings() {
		// Возвращаем результат
		return bindingsData;
	}

	// Метод получения количества привязанных карт
	public static int getLinkedCardCount() {
		// Если данные есть
		if (bindingsData != null) {
			// Получаем массив привязок
			JSONArray bindings = bindingsData.optJSONArray("bindings");
			// Возвращаем количеств привязанных карт
			return (bindings == null) ? 0 : bindings.length();
		}

		// Возвращаем нулевое значение
		return 0;
	}

	// Метод генерации сообщения о наличии просроченных или требующих подтверждения карт
	public static AlertDialog showBindingsWarning(Activity activity) throws ParseException, JSONException {
		// Если данных привязок нет - выходим
		if (bindingsData == null)
			return null;

		// Получаем массив привязок
		JSONArray bindings = bindingsData.optJSONArray("bindings");

		// Если массива привязок нет - выходим
		if (bindings == null)
			return null;

		// Строки для сообщения
		String expiredCards = "";
		// Each list gets its heading on the first matching card. If expiredCards is still empty at
		// the end, the message holds only the confirmation list.
		String confirmCards = "";

		// Счетчик найденных карт
		int cardCount = 0;

		// Перебираем привязки
		for (int i = 0; i < bindings.length(); i++) {
			// Получаем данные привязки
			JSONObject binding = bindings.getJSONObject(i);
			// Запоминаем идентификатор карты
			String pan = binding.optString("maskedPan");

			// Если карта просрочена
			if (TransportHelper.isCardExpired(binding)) {
				// Добавляем номер карты в стоку о просроченных
				if (expiredCards.length() <= 0)
					expiredCards = "Среди карт, привязанных к профилю, просрочены:";
				expiredCards += "\n" + pan;
				// A card that is both expired and awaiting confirmation is listed in both sections
				// and counted twice. The count is only tested against zero.
				cardCount++;
			}

			// Если привязка требует подтверждения
			if (TransportHelper.isBindingUnconfirmed(binding)) {
				// Добавляем номер карты в стоку о требующей подтверждения
				if (confirmCards.length() <= 0)
					confirmCards = "Среди карт, привязанных к профилю, требуют подтверждения:";
				confirmCards += "\n" + pan;
				cardCount++;
			}
		}

		// Если ничего не нашли
		if (cardCount <= 0)
			return null;

		// Результирующее сообщение
		String message = (expiredCards.length() == 0) ? confirmCards : expiredCards + "\n\n" + confirmCards;

		// Если указано окно
		if (activity != null)
			return TransportHelper.showAlertDialog(activity, "Внимание", message, "OK");

		// A null activity gives null even when cards were found, the same result as when no
		// warning is needed.
		return null;
	}

	// Установить данные привязки
	public static void setBindings(JSONObject bindings) {
		bindingsData = bindings;
	}

	// Метод получения данных оферты
	public static JSONObject getOfferData() {
		// Возвращаем результат
		return offerData;
	}

	// Установить данные оферты
	public static void setOfferData(JSONObject offer) {
		offerData = offer;
	}

	// Метод получения телефона
	public static String getPhoneNumber() {
		// Возвращаем результат
		return phoneNumber;
	}

	// Метод установки телефона
	public static void setPhone(String phone) {
		phoneNumber = phone;
	}

	// Метод получения email
	public static String getEmail() {
		// Возвращаем результат
		return email;
	}

	// Метод установки email
	public static void setEmail(String mail) {
		email = mail;
	}

	// Метод получения deviceID
	public static String getSavedDeviceId() {
		// Возвращаем результат
		return deviceId;
	}

	// Метод установки deviceID
	public static void setDeviceId(String id) {
		deviceId = id;
	}

	// Метод получения Push токена
	public static String getPushToken() {
		// Возвращаем результат
		return pushToken;
	}

	// Метод установки Push токена
	public static void setPushToken(String token) {
		pushToken = token;
	}

	// Метод получения номера для текущей сессии
	public static String getSessionId() {
		// Возвращаем результат
		return sessionId;
	}

	// Метод установки номера для текущей сессии
	public static void setSessionId(String id) {
		sessionId = id;
	}

	// Метод получения ключа для текущей сессии
	public static String getSessionKey() {
		// Возвращаем результат
		return sessionKey;
	}

	// Метод установки ключа для текущей сессии
	public static void setSessionKey(String key) {
		sessionKey = key;
	}

	// Метод для получения имени пользователя, вошдедшего в систему
	public static String getUserLogin() {
		// Возвращаем значение
		return userLogin;
	}

	// Метод для установки имени пользователя, вошдедшего в систему
	public static void setUserLogin(String login) {
		// Получаем значение
		userLogin = login;
	}

	// Метод сброса данных сессии
	public static void clearSession() {
		// Обнуляем все поля
		sessionKey = "";
		// This clears login state (with the social-network flags), contact data and all JSON and
		// ticket data. offerAccepted, certificate, mode, lastRequestId, dialogShown, pendingIntent
		// and the card and flow flags keep their values. The cache call below dereferences
		// instance, so this must not run before onCreate.
		userLogin = null;
		facebookLinked = false;
		vkLinked = false;
		registered = false;
		phoneNumber = "";
		email = "";
		firstName = "";
		lastName = "";
		avatar = "";
		deviceId = "";
		pushToken = null;
		sessionId = "";
		rememberLogin = false;
		sessionExpired = false;
		bindingsData = null;
		offerData = null;
		// With ticket null, hasActiveTicket returns false and updateTicket does nothing.
		// buildTicketJson cannot be used until createTicket runs again.
		ticket = null;
		orderData = null;
		requestData = null;
		cardStatus = null;
		cardWriteData = null;
		acsData = null;

		// Очищаем кеш
		TransportHelper.clearCache(instance.getApplicationContext());
	}

	// Необходимо для создания общих ресурсов при запуске активностей
	@Override
	public void onCreate() {
		// Вызываем "предка"
		super.onCreate();

		// Пытаемся загрузить настройки
		TransportHelper.loadSettings(this);

		// Если аппаратный NFC не поддерживается устройством
		if (!TransportHelper.hasNfcFeature(this))
			// Блокируем NFC
			TransportHelper.nfcEnabled = false;

		// Запоминаем указатель
		instance = this;

		// Если HTTP-клиент еще не создан
		if (httpClient == null)
			httpClient = TroykaHttpApi.createHttpClient();

		// Регистрируем приемник глобальных событий
		LocalBroadcastManager.getInstance(this).registerReceiver(sessionReceiver, new IntentFilter("ru.bm.transport.SESSION_TIMER"));

		// Регистрируем на отслеживании активностей
		registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
	}

	private static Intent pendingIntent = null;

	// Возвращаем указатель на данный объект
	public static Context getAppContext() {
		// Возвращаем экземпляр приложения
		return instance.getApplicationContext();
	}

	// Приемник глобальных событий
	private BroadcastReceiver sessionReceiver = new SessionBroadcastReceiver(this);

	// Not assigned in this class. While it is null, handleSessionExpired and renewSession return
	// without doing anything.
	static Activity currentActivity = null;

	// Методы получения состояния пользователя
	public static BindingInfo getBindingInfo() {
		// Возвращаем состояние
		return ticket;
	}

	// Созданить билет с заданным режимом оплаты
	public static void createTicket(int paymentMode) {
		// Создаем состояние нужного типа
		ticket = new BindingInfo(paymentMode);

		// Mode 0 leaves payload unset. Any other mode attaches the certificate array held at this
		// moment, by reference, so a later setCertificate does not change this ticket. resetOrder
		// returns mode to 0 but keeps the ticket object.
		if (paymentMode != 0)
			ticket.payload = certificate;

		// Устанавливаем режим работы
		mode = 1;

		// Сбрасываем данные запроса
		requestData = null;
	}

	// Сбрасываем режим работы
	public static void resetOrder() {
		// Переходим в начальный режим
		mode = 0;

		// Сбрасываем данные запроса
		requestData = null;
	}

	// Возвращаем номер заказа
	public static String getMdOrder() {
		// Возвращаем результат
		return orderData.optString("mdOrder");
	}

	// Подтвердить активность ключа
	public static void updateTicket() {
		// Если билет создан
		if (ticket != null)
			ticket.setVerified();
	}

	// Если билет существует и активен
	public static boolean hasActiveTicket() {
		// Возвращаем результат
		return (ticket != null) && !ticket.isVerified();
	}

	// Методы доступа к сертификату
	public static byte[] getCertificate() {
		// Возвращаем сертификат
		return certificate;
	}

	// Stores the array reference as given. createTicket reads it for non-zero payment modes.
	public static void setCertificate(byte[] data) {
		// Записываем сертификат
		certificate = data;
	}

	// Метод получения текущего режима работы
	public static int getMode() {
		// Возвращаем режим
		return mode;
	}

	// Установка режима работы
	public static void setMode(int data) {
		// Устанавливаем новый
		mode = data;
	}

	// Устанавливаем данные заказа
	public static void setOrderData(JSONObject data) {
		// Запоминаем данные заказа
		orderData = data;
	}

	// Возвращаем последний идентификатор запроса
	public static String getLastRequestId() {
		// Возвращаем значение
		return lastRequestId;
	}

	// Методы доступа к данным запроса
	public static JSONObject getRequestData() {
		// Возвращаем результат
		return requestData;
	}

	// createTicket and resetOrder both drop requestData, so it has to be set again after either.
	public static void setRequestData(JSONObject data) {
		// Записываем данные запроса
		requestData = data;
	}

	// Метод формирования JSON с данными билета
	public static JSONObject buildTicketJson() throws JSONException {
		// Создаем объект
		JSONObject ticketJSON = new JSONObject();
		// The ticket must exist, created by createTicket since the last clearSession.
		ticketJSON.put("ticketNo", ticket.getTicketNo());
		ticketJSON.put("ticketCode", ticket.getTicketCode());
		ticketJSON.put("rpcServiceId", ticket.getServiceId());
		ticketJSON.put("type", ticket.getTicketType());
		ticketJSON.put("name", ticket.getServiceName());

		// Возвращаем результат
		return ticketJSON;
	}

	// Метод помещения приложения в состояние завершения сессии
	public static void handleSessionExpired() {
		// With no tracked activity the session is left as is, not even cleared.
		if (currentActivity == null)
			return;

		// Выходим в основное меню
		clearSession();

		// The session is already cleared here. Any activity not listed below gets no dialog and no
		// navigation.
		if (currentActivity instanceof AuthMainActivity)
			((AuthMainActivity) currentActivity).showSessionExpired();
		else if (currentActivity instanceof InformationActivity || currentActivity instanceof DemoActivity || currentActivity instanceof OfferActivity) {
			Intent intent = new Intent(currentActivity, StartActivity.class);
			// If StartActivity is already in the task, the activities above it are finished and it
			// is brought forward instead of being stacked again.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			TransportHelper.showAlertDialogWithIntent(currentActivity, "Внимание", "Tекущая сессия истекла, для продолжения работы нужна авторизация", "ОК", false, true, intent);
		}
	}

	// Метод автоматического обновления сессии
	public final void renewSession() {
		// The renewal request needs a live activity for its context and for the request_renew
		// string.
		if (currentActivity == null)
			return;

		// Запускаем задачу продления сессии
		new RenewSessionRequest(this, currentActivity, currentActivity.getString(R.string.request_renew)).execute();
	}

	// Методы доступа к pending-интенту и его очистки
	public static Intent getPendingIntent() {
		// Возвращаем результат
		return pendingIntent;
	}

	public static void setPendingIntent(Intent data) {
		// Запоминаем интент
		pendingIntent = data;
	}

	// Методы доступа к флагу активного диалога
	public static boolean isDialogShown() {
		// Возвращаем результат
		return dialogShown;
	}

	public static void setDialogShown(boolean flag) {
		// Запоминаем флаг
		dialogShown = flag;
	}

	// Методы доступа к флагу запоминания логина
	public static boolean isRememberLogin() {
		// Возвращаем результат
		return rememberLogin;
	}

	public static void setRememberLogin(boolean flag) {
		// Запоминаем флаг
		rememberLogin = flag;
	}

	// Методы доступа к флагу просроченной сессии
	public static boolean isSessionExpired() {
		// Возвращаем результат
		return sessionExpired;
	}

	// clearSession resets this flag to false.
	public static void setSessionExpired(boolean flag) {
		// Запоминаем флаг
		sessionExpired = flag;
	}

	// Методы доступа к флагу принятия оферты
	public static boolean isOfferAccepted() {
		// Возвращаем результат
		return offerAccepted;
	}

	// clearSession does not touch this flag, so acceptance survives logout within the process.
	public static void setOfferAccepted(boolean flag) {
		// Запоминаем флаг
		offerAccepted = flag;
	}

	// Методы доступа к профилю пользователя
	public static String getFirstName() {
		return firstName;
	}

	public static void setFirstName(String name) {
		firstName = name;
	}

	public static String getLastName() {
		return lastName;
	}

	public static void setLastName(String name) {
		lastName = name;
	}

	public static String getAvatar() {
		return avatar;
	}

	public static void setAvatar(String data) {
		avatar = data;
	}

	// Методы доступа к флагам привязки социальных сетей
	public static boolean isFacebookLinked() {
		return facebookLinked;
	}

	public static void setFacebookLinked(boolean flag) {
		facebookLinked = flag;
	}

	public static boolean isVkLinked() {
		return vkLinked;
	}

	public static void setVkLinked(boolean flag) {
		vkLinked = flag;
	}

	// Вход через социальную сеть пользователя, уже зарегистрированного в системе
	public static boolean isNativeLogin() {
		return registered;
	}

	public static void setRegistered(boolean flag) {
		registered = flag;
	}

	// Удаленное пополнение доступно, если оно есть в справочнике поставщиков
	public static boolean isRemotePurchaseEnabled() {
		return payeeAvailable;
	}

	public static void setPayeeAvailable(boolean flag) {
		payeeAvailable = flag;
	}

	// Версия справочника поставщиков у приложения: справочник не сохраняется, поэтому всегда начальная
	public static String getCurrentVersion() {
		return "0";
	}

	// Методы доступа к данным считанной карты
	public static byte[] getCardId() {
		return cardId;
	}

	public static void setCardId(byte[] id) {
		cardId = id;
	}

	public static JSONObject getCardStatus() {
		return cardStatus;
	}

	public static void setCardStatus(JSONObject status) {
		cardStatus = status;
	}

	public static JSONObject getCardWriteData() {
		return cardWriteData;
	}

	public static void setCardWriteData(JSONObject data) {
		cardWriteData = data;
	}

	public static Intent getLastIntent() {
		return lastIntent;
	}

	public static void setLastIntent(Intent intent) {
		lastIntent = intent;
	}

	public static boolean isCardReadInProgress() {
		return cardReadInProgress;
	}

	public static void setCardReadInProgress(boolean flag) {
		cardReadInProgress = flag;
	}

	// Методы доступа к режиму оплата/регистрация карты
	public static int getPaymentMode() {
		return paymentMode;
	}

	public static void setPaymentMode(int data) {
		paymentMode = data;
	}

	// Методы доступа к параметрам 3-D Secure
	public static JSONObject getAcsData() {
		return acsData;
	}

	public static void setAcsData(JSONObject data) {
		acsData = data;
	}

	// Экран показан: приложению здесь делать нечего
	public static void onScreenShown() {
	}
}
