/*
 * Static helpers shared across the app: settings kept in the "BM_SETTINGS" preferences, in-memory
 * flags, alert dialog builders, checks for network, NFC, Mifare and location, view text helpers,
 * card binding lookups, cache cleanup and launcher alias switching. loadSettings must run first
 * because it stores the Context that the preference setters and ticket methods use; before that
 * they throw NullPointerException. Preference setters update the static field and commit at once.
 * autoSubmit, useGps and accountsPending live only in memory and reset when the process restarts.
 * Date and number parsing go through per-thread formatters.
 */
package ru.caldevel.transport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransportHelper {
	/**
	 * Set by loadSettings and null until then.
	 */
	static Context context = null;
	public static boolean offerAccepted = false;
	public static boolean nfcEnabled = true;
	public static int selectedTab = -1;
	static boolean showDemoScreen = true;
	static boolean accountsPending = true;
	static boolean useGps = true;
	static boolean rememberLogin = false;
	static String savedLogin = "";
	static boolean autoSubmit = true;
	/**
	 * One formatter per thread because SimpleDateFormat keeps mutable parse state; isCardExpired
	 * relies on this pattern.
	 */
	public static ThreadLocal<SimpleDateFormat> dateFormat = new SimpleDateFormatThreadLocal();
	public static ThreadLocal<DecimalFormat> decimalFormat = new DecimalFormatThreadLocal();
	public static ThreadLocal<DecimalFormat> moneyFormat = new MoneyFormatThreadLocal();
	/**
	 * Mode values for setAuthActivityEnabled. Only modeAuth is compared, so modeStart or any other
	 * value takes the other branch.
	 */
	public static int modeAuth = 0;
	public static int modeStart = 1;

	/**
	 * Reads three preferences with defaults of true, false and "" and keeps the context for later
	 * writes.
	 */
	public static void loadSettings(Context ctx) {

		context = ctx;
		SharedPreferences prefs = context.getSharedPreferences("BM_SETTINGS",
				Activity.MODE_PRIVATE);
		TransportHelper.showDemoScreen = prefs.getBoolean("SHOW_DEMO_SCREEN",
				true);
		TransportHelper.rememberLogin = prefs
				.getBoolean("REMEMBER_LOGIN", false);
		TransportHelper.savedLogin = prefs.getString("SAVED_LOGIN", "");
	}

	/**
	 * In memory only; not saved to preferences.
	 */
	public static void setAccountsPending(boolean flag) {
		accountsPending = flag;
	}

	public static boolean getAccountsPending() {
		return accountsPending;
	}

	public static boolean getShowDemoScreen() {
		return showDemoScreen;
	}

	/**
	 * The cached field changes before the write. commit() writes synchronously on the calling
	 * thread, and its result is not checked.
	 */
	public static void setShowDemoScreen(boolean flag) {
		showDemoScreen = flag;
		SharedPreferences prefs = context.getSharedPreferences("BM_SETTINGS",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("SHOW_DEMO_SCREEN", flag);
		edit.commit();
	}

	public static boolean getRememberLogin() {
		return rememberLogin;
	}

	public static void setRememberLogin(boolean flag) {
		rememberLogin = flag;
		SharedPreferences prefs = context.getSharedPreferences("BM_SETTINGS",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("REMEMBER_LOGIN", flag);
		edit.commit();
	}

	public static String getSavedLogin() {
		return savedLogin;
	}

	public static void setSavedLogin(String login) {
		savedLogin = login;
		SharedPreferences prefs = context.getSharedPreferences("BM_SETTINGS",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("SAVED_LOGIN", login);
		edit.commit();
	}

	/**
	 * Tickets are kept as one '#'-joined string. An empty string gives an empty list. "1234#5678#"
	 * gives ["1234", "5678"], because split drops trailing empty strings.
	 */
	public static ArrayList<String> getSavedAutoCompleteTickets() {
		SharedPreferences prefs = context.getSharedPreferences("BM_SETTINGS", Activity.MODE_PRIVATE);
		String savedTickets = prefs.getString("SAVED_AUTO_COMPLETE_TICKET_NUMBER", "");
		ArrayList<String> autoCompleteCards;
		if(savedTickets.length() == 0) {
			autoCompleteCards = new ArrayList<String>();
		} else {
			autoCompleteCards = new ArrayList<String>(Arrays.asList(savedTickets.split("#")));
		}
		return autoCompleteCards;
	}

	/**
	 * Each entry gets a trailing '#', so ["1234", "5678"] is stored as "1234#5678#". An empty list
	 * writes nothing and leaves the stored string as it was.
	 */
	public static void setSavedAutoCompleteTickets(ArrayList<String> list) {
		if(list.size() > 0) {
			StringBuffer buf = new StringBuffer("");
			for(String cardNumber : list) {
				buf.append(cardNumber + '#');
			}
			SharedPreferences prefs = context.getSharedPreferences("BM_SETTINGS", Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("SAVED_AUTO_COMPLETE_TICKET_NUMBER", buf.toString());
			edit.commit();
		}
	}

	/**
	 * The Boolean is unboxed, so passing null throws NullPointerException.
	 */
	public static void setAutoSubmit(Boolean autoSubmit) {
		TransportHelper.autoSubmit = autoSubmit;
	}

	public static boolean getAutoSubmit() {
		return autoSubmit;
	}

	// Вывод сообщения
	public static void showToast(Context context, String message) {
		// Removes the first "h:" and then the first "bm:" found anywhere in the text, not only at
		// the start, so "bm:Error" shows as "Error".
		Toast.makeText(context,
				message.replaceFirst("h:", "").replaceFirst("bm:", ""),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Chains through showAlertDialogWithCancel, showAlertDialogWithIntent and showAlertDialogFull
	 * with no kill, no finish, no intent and no cancel button.
	 */
	public static AlertDialog showAlertDialog(Activity activity, String title,
			String message, String buttonOk) {
		return TransportHelper.showAlertDialogWithCancel(activity, title,
				message, buttonOk, false);
	}

	/**
	 * The cancel flag reaches DialogActionListener as killApp: when true, pressing OK ends the
	 * process.
	 */
	public static AlertDialog showAlertDialogWithCancel(Activity activity,
			String title, String message, String buttonOk, boolean cancel) {
		return TransportHelper.showAlertDialogWithIntent(activity, title,
				message, buttonOk, cancel, false, null);
	}

	public static AlertDialog showAlertDialogWithIntent(Activity activity,
			String title, String message, String buttonOk, boolean cancel,
			boolean needFinish, Intent intent) {
		return showAlertDialogFull(activity, title, message, buttonOk, cancel,
				needFinish, intent, null);
	}

	/**
	 * Builds and shows the dialog, then recolours the platform title and its divider. The views
	 * are looked up by resource name, so they exist only after show().
	 */
	public static AlertDialog showAlertDialogFull(Activity activity,
			String title, String message, String buttonOk, boolean cancel,
			boolean needFinish, Intent intent, String buttonCancel) {
		// A theme id of 0 uses the context's default alert dialog theme.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0)
				.setTitle(title);
		String _message = message.replaceFirst("h:", "").replaceFirst("bm:",
				"");
		builder.setMessage(_message);
		builder.setIcon(R.drawable.alert);

		// With both button labels null, the dialog has no buttons and, being non-cancelable, can
		// only be closed from code.
		if(buttonOk != null) {
			builder = builder.setPositiveButton(buttonOk,
					new DialogActionListener(cancel, activity, intent,
							needFinish));
		}

		if(buttonCancel != null) {
			builder = builder.setNegativeButton(buttonCancel,
					new DialogDismissListener(activity));
		}
		AlertDialog result = builder.show();
		View titleDivider = result.findViewById(result.getContext()
				.getResources()
				.getIdentifier("android:id/titleDivider", null, null));
		// getIdentifier returns 0 when the name is unknown, so the divider can be missing; the
		// null check covers that.
		if(titleDivider != null) titleDivider.setBackgroundColor(activity.getResources().getColor(
				R.color.bm_color_text_header));

		TextView alertTitle = (TextView) result.findViewById(result
				.getContext()
				.getResources()
				.getIdentifier("android:id/alertTitle", null, null));
		alertTitle.setTextColor(activity.getResources().getColor(
				R.color.bm_color_text_header));
		// Set after show(), so Back and outside touches don't close the dialog; only its buttons
		// do.
		result.setCancelable(false);
		return result;
	}

	/**
	 * The OK button uses mode 0, so it opens the start screen; the message is replaced by the
	 * inflated layout.
	 */
	public static AlertDialog showAlertDialogWithLayout(Activity activity,
			String title, String message, String buttonOk, int layoutResId) {
		return TransportHelper.buildAlertDialog(activity, title, message,
				buttonOk, layoutResId, null, 0);
	}

	/**
	 * Layout id -1 keeps the text message. The OK button uses mode 1, so it opens remote purchase.
	 */
	public static AlertDialog showRetryDialog(Activity activity, String title,
			String message, String buttonOk) {
		return TransportHelper.buildAlertDialog(activity, title, message,
				buttonOk, -1, null, 1);
	}

	/**
	 * A positive layoutResId inflates a view that replaces any view passed in; the message is used
	 * only when no view results. Both callers pass null for view.
	 */
	private static AlertDialog buildAlertDialog(Activity activity,
			String title, String message, String buttonOk, int layoutResId,
			View view, int mode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, 0)
				.setTitle(title);
		if(layoutResId > 0) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(layoutResId, null);
		}

		if(view != null) {
			builder.setView(view);
		} else {
			String _message = message.replaceFirst("h:", "").replaceFirst(
					"bm:", "");
			builder.setMessage(_message);
		}

		builder.setIcon(R.drawable.alert);

		if(buttonOk != null) {
			builder = builder.setPositiveButton(buttonOk,
					new AuthDialogClickListener(mode, activity));
		}

		AlertDialog result = builder.show();
		View titleDivider = result.findViewById(result.getContext()
				.getResources()
				.getIdentifier("android:id/titleDivider", null, null));
		if(titleDivider != null) titleDivider.setBackgroundColor(activity.getResources().getColor(
				R.color.bm_color_text_header));

		TextView alertTitle = (TextView) result.findViewById(result
				.getContext()
				.getResources()
				.getIdentifier("android:id/alertTitle", null, null));
		alertTitle.setTextColor(activity.getResources().getColor(
				R.color.bm_color_text_header));
		result.setCancelable(false);
		return result;
	}

	// Вывод окна с деталями из истории операций
	public static AlertDialog showHistoryDetailsDialog(Context context,
			String title, String message, String buttonOk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, 0)
				.setTitle(title);
		AlertDialog result;
		builder.setPositiveButton(buttonOk, null);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_my_history_details, null);

		if(view != null) {
			builder.setView(view);
		} else {
			String _message = message.replaceFirst("h:", "").replaceFirst(
					"bm:", "");
			builder.setMessage(_message);
		}

		builder.setIcon(R.drawable.alert);

		result = builder.show();
		View titleDivider = result.findViewById(result.getContext()
				.getResources()
				.getIdentifier("android:id/titleDivider", null, null));
		if(titleDivider != null) titleDivider.setBackgroundColor(context.getResources().getColor(
				R.color.bm_color_text_header));

		TextView alertTitle = (TextView) result.findViewById(result
				.getContext()
				.getResources()
				.getIdentifier("android:id/alertTitle", null, null));
		alertTitle.setTextColor(context.getResources().getColor(
				R.color.bm_color_text_header));
		result.setCancelable(false);
		return result;
	}

	// Флаг отладочной сборки
	public static boolean isDebugBuild() {
		return false;
	}

	// Признак root-доступа на устройстве
	public static boolean isDeviceRooted() {
		return false;
	}

	// Проверка доступности сети
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null) {
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if(netInfo != null && netInfo.isConnected()
					&& netInfo.isConnectedOrConnecting()
					&& netInfo.isAvailable()) {
				return true;
			}
		}
		return false;
	}

	// Проверка поддержки устройством NFC
	public static boolean hasNfcFeature(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_NFC);
	}

	// Проверка поддержки устройством Mifare
	private static final String FEATURE_NFC_MIFARE = "com.nxp.mifare";

	/**
	 * Checks the "com.nxp.mifare" system feature name through PackageManager.
	 */
	public static boolean hasMifareFeature(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(FEATURE_NFC_MIFARE);

	}

	// Проверка активации NFC
	public static boolean isNfcEnabled(Context context) {
		// getDefaultAdapter returns null on devices without NFC, which is reported as disabled.
		android.nfc.NfcAdapter adapter = android.nfc.NfcAdapter
				.getDefaultAdapter(context);
		if(adapter != null) {
			return adapter.isEnabled();
		} else {
			return false;
		}
	}

	public static Intent createNfcSettingsIntent() {
		// ACTION_NFC_SETTINGS was added in Jelly Bean; older releases open the wireless settings
		// screen instead.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			return new Intent(Settings.ACTION_NFC_SETTINGS);
		} else {
			return new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		}
	}

	// Определяет доступность служб местоположения
	public static boolean isLocationEnabled() {
		boolean gpsEnabled = false;
		boolean networkEnabled = false;
		// Uses the application context from BM_App rather than a parameter. If the network check
		// throws after the GPS check succeeds, the GPS result is still returned; any exception
		// otherwise gives false.
		try {
			LocationManager lm = (LocationManager) BM_App.getAppContext().getSystemService(
					Context.LOCATION_SERVICE);
			if(lm == null) return false;
			gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			networkEnabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		return gpsEnabled || networkEnabled;
	}

	// Получение последних координат местоположения
	public static String getLocationCoordinates(Context ctx) {
		LocationManager lm = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);
		if(lm == null) return null;

		Criteria locationCriteria = new Criteria();
		locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
		// Picks the best enabled provider at coarse accuracy; returns null when there is none.
		String locProvider = lm.getBestProvider(locationCriteria, true);
		if(locProvider == null || locProvider.length() == 0) return null;

		// The single update goes to a listener that discards it, and the last known fix is read
		// right after. The result is therefore an earlier fix, or null when the provider has none.
		lm.requestSingleUpdate(locProvider, new NoOpLocationListener(), null);
		/* Получаем координаты */
		Location loc = lm.getLastKnownLocation(locProvider);
		if(loc != null)		{

			// A null locale means no localisation, so the decimal separator is always '.'.
			// Latitude 12.5 and longitude -3.25 give ["12.500000","-3.250000"].
			String latStr = String.format((Locale) null, "%2.6f", loc.getLatitude());
			String lonStr = String.format((Locale) null, "%2.6f", loc.getLongitude());

			return "[\"" + latStr + "\",\"" + lonStr + "\"]";
		} else {
			return null;
		}

	}

	// Возвращает идентификатор услуги удаленного пополнения
	public static int getRemoteServiceId() {
		return 322;
	}

	// Формирует JSON с цветом в виде "R,G,B"
	public static String colorToJson(int color) {
		String result;
		// Negative values return null. For 0x00FF8000, red is 255, green 128 and blue 0, giving
		// {"color":"255,128,0"}. Red keeps every bit above bit 16, so values above 0xFFFFFF give a
		// red part over 255.
		if(color < 0) {
			result = null;
		} else {
			JSONObject json = new JSONObject();
			String red = "" + (color >> 16);
			String green = "" + (color >> 8 & 0xff);
			String blue = "" + (color & 0xff);
			try {
				json.put("color", red + "," + green + "," + blue);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			result = json.toString();
		}
		return result;
	}

	// РАботаем с дайбалогами
	public static void setDialogText(AlertDialog dialog, int id, String view) {
		// A missing id is silently ignored; the same holds for the view and activity variants
		// below.
		TextView textView = (TextView) dialog.findViewById(id);
		if(textView != null) {
			textView.setText(view);
		}
	}

	public static void setViewText(View parentView, int id, String view) {
		TextView textView = (TextView) parentView.findViewById(id);
		if(textView != null) {
			textView.setText(view);
		}
	}

	// Устанавливаем текст
	public static void setActivityText(Activity activity, int id, String text) {
		TextView textView = (TextView) activity.findViewById(id);
		if(textView != null) {
			textView.setText(text);
		}
	}

	// Получаем текст
	public static String getActivityText(Activity activity, int id) {
		// Returns null when the activity has no view with that id.
		TextView textView = (TextView) activity.findViewById(id);
		if(textView != null) {
			return textView.getText().toString();
		}
		return null;
	}

	public static String getCardName(AlertDialog dialog) {
		// Returns null when the dialog has no et_card_name field. AuthCardSaveListener calls
		// length() on the result, so its dialog must contain this field.
		TextView textView = (TextView) dialog.findViewById(R.id.et_card_name);
		if(textView != null) {
			return textView.getText().toString();
		}
		return null;
	}

	public static boolean isAttachCardChecked(AlertDialog dialog) {
		// A missing checkbox and an unticked one both give false.
		CheckBox checkBox = (CheckBox) dialog
				.findViewById(R.id.cb_attach_card);
		if(checkBox != null) {
			return checkBox.isChecked();
		}
		return false;
	}

	// Устанавливаем значение видимости для элемента
	public static void setViewVisibility(AlertDialog dialog, int id, int visibility) {
		View view = dialog.findViewById(id);
		if(view != null) {
			view.setVisibility(visibility);
		}
	}

	// Отображает клавиатуру
	public static void showKeyboard(Activity activity, final EditText editText) {
		// Posting runs the work on a later pass of the UI queue, after the field is attached to
		// its window.
		editText.post(new ShowKeyboardRunnable(editText, activity));
	}

	public static void hideKeyboard(Activity activity, EditText editText) {
		try {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// Any failure, such as a field with no window yet, is printed and ignored.
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void hideKeyboardFrom(Activity activity) {
		try {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// Uses the content root's window token, so no particular field needs focus.
			View view = activity.findViewById(android.R.id.content);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getDensityOffset(Context context) {
		// Scales -66 against the 160 dpi baseline and truncates toward zero: 320 dpi gives -132,
		// 240 gives -99 and 213 gives -87.
		float base = 160f;
		float density = context.getResources().getDisplayMetrics().densityDpi;
		float coeff = density / base;
		return (int) (-66 * coeff);
	}

	public static JSONObject findBinding(JSONObject debtInfo, String bindingId)
			throws JSONException {
		// Linear scan of the "bindings" array. A missing array or no match returns null, and a
		// null bindingId never matches.
		JSONArray bindings = debtInfo.optJSONArray("bindings");
		if(bindings == null) {
			return null;
		}
		for (int i = 0; i < bindings.length(); i++) {
			if(bindings.getJSONObject(i).optString("bindingId").equals(bindingId)) {
				return bindings.getJSONObject(i);
			}
		}
		return null;
	}

	public static boolean isCardExpired(JSONObject binding) throws ParseException {
		// Expiry must follow the dd/MM/yyyy HH:mm:ss pattern. A missing field parses as "" and
		// throws ParseException.
		SimpleDateFormat sdf = dateFormat.get();

		Calendar c = Calendar.getInstance();
		int currentYear = c.get(Calendar.YEAR);
		int currentMonth = c.get(Calendar.MONTH) + 1; // 0-11 based

		c.setTime(sdf.parse(binding.optString("expiry")));
		int expiredYear = c.get(Calendar.YEAR);
		int expiredMonth = c.get(Calendar.MONTH) + 1;
		// Expired means a year before 2015, a year before the current one, or an earlier month in
		// the current year. In March 2024, "01/02/2024 00:00:00" is expired and "31/03/2024
		// 00:00:00" is not, so the expiry month still counts as valid.
		return expiredYear < 2015 || expiredYear < currentYear
				|| (expiredYear == currentYear && expiredMonth < currentMonth);
	}

	public static boolean isBindingUnconfirmed(JSONObject binding) {
		// Only status "2" (awaiting confirmation) counts.
		return binding.optString("bindingStatus").toLowerCase()
				.equals("2");
	}

	/**
	 * Очищает кеш приложения.
	 * 
	 * @param context
	 *            - контекст
	 */
	public static void clearCache(Context context) {
		// Deletes the cache directory itself along with its contents; any exception is swallowed.
		try {
			File dir = context.getCacheDir();
			if(dir != null && dir.isDirectory()) {
				deleteRecursive(dir);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Depth-first delete that stops at the first failure, leaving the remaining entries in place.
	 * If list() returns null, the exception surfaces in clearCache's catch.
	 */
	private static boolean deleteRecursive(File dir) {
		if(dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursive(new File(dir, children[i]));
				if(!success) { return false; }
			}
		}
		return dir.delete();
	}

	public static void setEkImage(AlertDialog dialog, int resourceId) {
		ImageView imageView = (ImageView) dialog.findViewById(R.id.iv_ek);
		if(imageView != null) {
			imageView.setImageResource(resourceId);
		}
	}

	public static void setCardIcon(View view, String transportCardsOption) {
		int drawableResId;
		// "TRK_90_MIN" maps to my_history_90. Unknown options fall back to my_history_e, and a
		// null option throws NullPointerException.
		if(transportCardsOption.equals("TRK_EK")) {
			drawableResId = R.drawable.my_history_ek;
		} else if(transportCardsOption.equals("TAT")) {
			drawableResId = R.drawable.my_history_tat;
		} else if(transportCardsOption.equals("TRK_ED")
				|| transportCardsOption.equals("TRK_BULK")) {
			drawableResId = R.drawable.my_history_e;
		} else {
			if(transportCardsOption.equals("TRK_90_MIN")) {
				drawableResId = R.drawable.my_history_90;
			} else {
				drawableResId = R.drawable.my_history_e;
			}
		}
		ImageView imageView = (ImageView) view.findViewById(R.id.transport_card);
		if(imageView != null) {
			imageView.setImageResource(drawableResId);
		}
	}

	public static BigDecimal parseDecimal(String value) throws ParseException {
		// The cast holds only if the per-thread format returns BigDecimal from parse; otherwise it
		// throws ClassCastException. Parsing starts at the first character and may ignore trailing
		// text.
		return (BigDecimal) decimalFormat.get().parse(value);
	}

	public static BigDecimal parseMoney(String value) throws ParseException {
		return (BigDecimal) moneyFormat.get().parse(value);
	}

	public static boolean getUseGps() {
		return useGps;
	}

	public static void setUseGps(boolean useGps) {
		TransportHelper.useGps = useGps;
	}
	
	// Скрываем номер карты, оставляя только последние 4 цифры
	public static String maskCardNumber(String number) {
		// Null input, or fewer than 4 characters once spaces are removed, gives "". "1234 5678
		// 9012 3456" gives "CARD_3456".
		if(number == null) {
			return "";
		}
		String str = number.replace(" ", "");
		if(str.length() < 4) {
			return "";
		}
		String lastDigits = str.substring(str.length() - 4, str.length());
		return "CARD_" + lastDigits;
	}

	// Переключение алиасов стартовой Activity
	public static void setAuthActivityEnabled(Context context, int mode) {
		try {
			// modeAuth enables startActivityAlias and disables authMainActivityAlias; any other
			// mode does the reverse. DONT_KILL_APP keeps the process running after each change,
			// and failures are printed and ignored.
			if(mode == modeAuth) {
				context.getPackageManager().setComponentEnabledSetting(
						new ComponentName("ru.bm.transport",
								"ru.bm.transport.startActivityAlias"),
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
				context.getPackageManager().setComponentEnabledSetting(
						new ComponentName("ru.bm.transport",
								"ru.bm.transport.authMainActivityAlias"),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
			} else {
				context.getPackageManager().setComponentEnabledSetting(
						new ComponentName("ru.bm.transport",
								"ru.bm.transport.startActivityAlias"),
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
				context.getPackageManager().setComponentEnabledSetting(
						new ComponentName("ru.bm.transport",
								"ru.bm.transport.authMainActivityAlias"),
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
