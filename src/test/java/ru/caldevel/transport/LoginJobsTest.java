/*
 * Tests of login, password reset, registration and the app's error texts, run from StartActivity
 * against StubServer, or against a local HttpServer for the error mapping. Each test opens its
 * screen through the start activity's handlers, sets fields directly, clicks, and checks toasts,
 * dialogs and calls(), which is the server log filtered to endpoint results and catalogue lines.
 * State set by one step carries into the next: leaving the main screen ends the session for a
 * later registration. The last test sends the wanted answer as form fields, so each HTTP status
 * and errorCode can be mapped to the app's message.
 */
package ru.caldevel.transport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.bm.transport.security.AvatarPicker;

/** J5 log in, J6 restore password, J7 register, J19 server errors, from the app's start against the stand-in server. */
public class LoginJobsTest extends AppTestBase {
	/**
	 * This class's own login, kept separate from the other test classes' constants.
	 */
	static final String PHONE = "9031234567", PASS = "secret1";

	private LoginActivity openLogin() {
		// With the demo screen off, launch returns StartActivity.
		TransportHelper.setShowDemoScreen(false);
		StartActivity start = (StartActivity) launch();
		start.onClickLoginBank(null);
		// next returns the activity started by the click.
		return (LoginActivity) next(start);
	}

	private RegisterActivity openRegister() {
		TransportHelper.setShowDemoScreen(false);
		StartActivity start = (StartActivity) launch();
		start.onClickRegister(null);
		return (RegisterActivity) next(start);
	}

	/** The server's calls in order, without the SMS and other notes. */
	private List<String> calls() {
		List<String> l = new ArrayList<>();
		// Keeps endpoint results of the form "x.do -> code" and catalogue lines, dropping SMS and
		// other notes.
		for (String s : server.log()) if (s.contains(".do -> ") || s.startsWith("catalogue")) l.add(s);
		return l;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog d) {
		// The text of the dialog's android message view.
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** The name row of the side menu, opened. */
	private String drawerName(AuthMainActivity main) throws Exception {
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
		// The drawer opens without animation; idle lets its list lay out.
		idle();
		ListView menu = (ListView) main.findViewById(R.id.list_slidermenu);
		// Row 0 is built straight from the adapter instead of the list's visible children.
		return ((TextView) menu.getAdapter().getView(0, null, menu).findViewById(R.id.profile_title)).getText().toString();
	}

	@Test
	public void j5_loginReachesSignedInHomeWithName() throws Exception {
		server.addUser(PHONE, PASS, "Иван", "Петров", "ivan@example.com");
		// A VK link on the account; the end of the test expects a new registration to start with
		// VK off all the same.
		server.linkSocial(PHONE, "VK", "ivan.vk");
		LoginActivity login = openLogin();
		AuthMainActivity main = login(login, PHONE, PASS);
		assertEquals("Иван Петров", drawerName(main));
		screenshot(main, "login_auth_main_drawer");
		// The calls after login, in order: authentication, user, bindings, status, services, then
		// the catalogue.
		assertEquals(List.of("authenticate.do -> 0", "getUser.do -> 0", "getBindings.do -> 0",
				"getAuthenticationStatus.do -> 0", "getServices.do -> 0", "catalogue cat-1"), calls());
		assertTrue(BM_App.isRemotePurchaseEnabled());

		// Back on the login screen the session ends: a registration there starts with the VK switch off
		main.onBackPressed();
		// The test calls onResume itself to bring the login screen back.
		login.onResume();
		login.onClickRegister(null);
		assertFalse(((RegisterActivity) next(login)).vkSwitch.isChecked());
	}

	@Test
	public void j5_loginInputRulesRememberAndShowPassword() throws Exception {
		server.addUser(PHONE, PASS, "Иван", "Петров", "ivan@example.com");
		LoginActivity login = openLogin();
		screenshot(login, "login");
		// Nine digits; this check runs before any request is made.
		login.loginField.setText("903123456");
		login.passwordField.setText(PASS);
		login.onClickLogin(null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("вводятся 10 цифр номера"));
		// Remember is set now, so the settings keep the login through the failed attempt.
		login.rememberCheckBox.setChecked(true);
		login.loginField.setText(PHONE);
		// A five-character password counts as missing.
		login.passwordField.setText("12345");
		login.onClickLogin(null);
		assertEquals("Внимание!\nВведите пароль", ShadowToast.getTextOfLatestToast());
		// Neither check reached the server.
		assertEquals(List.of(), calls());

		CheckBox show = (CheckBox) login.findViewById(R.id.cbShowPassword);
		show.setChecked(true);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, login.passwordField.getInputType());
		show.setChecked(false);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, login.passwordField.getInputType());

		// a wrong password: the server's code 3 in the app's words
		login.passwordField.setText("wrong12");
		login.onClickLogin(null);
		// The progress dialog shows first; the wait skips it and waits for the shown alert.
		waitUntil(() -> !(dialog() instanceof ProgressDialog) && dialog().isShowing());
		assertEquals("Неверный логин или пароль", message(dialog()));
		assertEquals(List.of("authenticate.do -> 3 Неверный логин или пароль"), calls());

		// the next start of the app reads the remembered login from the settings
		TransportHelper.loadSettings(app);
		LoginActivity again = openLogin();
		assertEquals(PHONE, again.loginField.getText().toString());
		assertTrue(again.rememberCheckBox.isChecked());
	}

	@Test
	public void j6_restorePasswordSendsResetAndShowsToast() throws Exception {
		server.addUser(PHONE, PASS, "Иван", "Петров", "ivan@example.com");
		LoginActivity login = openLogin();
		login.onClickRestorePassword(null);
		AlertDialog restore = dialog();
		login.restoreLoginField.setText(PHONE);
		login.restoreEmailField.setText("ivan@example.com");
		restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "Вам будет отправлено SMS с паролем".equals(ShadowToast.getTextOfLatestToast()));
		// The first log line is the SMS carrying the new password.
		assertTrue(server.log().get(0).startsWith("SMS " + PHONE + " password "));
		assertEquals(List.of("resetPassword.do -> 0"), calls());
	}

	@Test
	public void j7_registerWithAvatarWrongCodeThenRightCode() throws Exception {
		RegisterActivity reg = openRegister();
		reg.loginField.setText(PHONE);
		reg.passwordField.setText(PASS);
		reg.emailField.setText("anna@example.com");
		reg.nameField.setText("Анна");
		reg.familyField.setText("Смирнова");

		// the avatar: "Камера" in the picker, the camera's thumbnail comes back
		reg.findViewById(R.id.reg_avatar).performClick();
		// Item 0 of the picker is the camera.
		shadowOf(dialog()).clickOnItem(0);
		Intent camera = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A 40x30 bitmap serves as the thumbnail; its size is checked at the end on what the
		// server kept.
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		// Returned in the "data" extra, the way a camera returns a thumbnail.
		shadowOf(reg).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		screenshot(reg, "register");

		reg.onClickRegister(null);
		waitUntil(() -> reg.smsDialog != null && reg.smsDialog.isShowing());
		AlertDialog first = reg.smsDialog;
		String code = null;
		// Takes the last SMS code for this phone, the text after the last space.
		for (String s : server.log()) if (s.startsWith("SMS " + PHONE + " code ")) code = s.substring(s.lastIndexOf(' ') + 1);

		// a wrong code (106): the message and the dialog again
		reg.smsCodeInput.setText(code.substring(0, 5) + (code.endsWith("0") ? "1" : "0"));
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A wrong code opens a new dialog, so the wait looks for a different instance.
		waitUntil(() -> reg.smsDialog != first && reg.smsDialog.isShowing());
		assertEquals("Внимание!\nНеверный код подтверждения. Ошибка 106", ShadowToast.getTextOfLatestToast());

		reg.smsCodeInput.setText(code);
		reg.smsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		AuthMainActivity main = (AuthMainActivity) next(reg);
		assertTrue(reg.isFinishing());
		assertEquals("Анна Смирнова", drawerName(main));
		screenshot(main, "register_auth_main_drawer");
		// The failed completeRegistration.do with 106 stays in the log before the right one, and
		// neither authenticate.do nor getUser.do appears.
		assertEquals(List.of("register.do -> 0", "completeRegistration.do -> 106 Неверный код подтверждения",
				"completeRegistration.do -> 0", "getBindings.do -> 0", "getAuthenticationStatus.do -> 0",
				"getServices.do -> 0", "catalogue cat-1"), calls());

		// the server keeps the picked avatar: the new user's getUser.do carries it
		JSONObject user = new JSONObject(TroykaHttpApi.request(BM_App.httpClient, "getUser.do", "sessionId", BM_App.getSessionId()));
		Bitmap sent = AvatarPicker.decodeBitmap(user.getString("avatar"));
		assertEquals(40, sent.getWidth());
		assertEquals(30, sent.getHeight());
	}

	@Test
	public void j7_registerNameFiltersPasswordRuleAndCancel() throws Exception {
		RegisterActivity reg = openRegister();
		reg.loginField.setText(PHONE);
		reg.emailField.setText("anna@example.com");
		// CyrillicNameFilter: Latin letters and digits refused, Cyrillic with a hyphen and a space kept
		reg.nameField.setText("Anna");
		reg.familyField.setText("Смирнова2");
		// Each field rejects the whole text, leaving it empty.
		assertEquals("", reg.nameField.getText().toString());
		assertEquals("", reg.familyField.getText().toString());
		reg.onClickRegister(null);
		assertEquals("Внимание!\nВведите имя", ShadowToast.getTextOfLatestToast());
		// A hyphen is kept.
		reg.nameField.setText("Анна-Мария");
		reg.onClickRegister(null);
		assertEquals("Внимание!\nВведите фамилию", ShadowToast.getTextOfLatestToast());
		reg.familyField.setText("Смирнова Петрова");
		assertEquals("Смирнова Петрова", reg.familyField.getText().toString());
		reg.passwordField.setText("12345");
		reg.onClickRegister(null);
		// "12345" fails the password rule, while "123456" below passes it.
		assertEquals(reg.getString(R.string.profile_password_warning), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), calls());
		((View) reg.findViewById(R.id.tvOffer).getParent().getParent()).scrollTo(0, 10000);
		screenshot(reg, "register_end");

		// cancel in the SMS-code dialog
		reg.passwordField.setText("123456");
		reg.onClickRegister(null);
		waitUntil(() -> reg.smsDialog != null && reg.smsDialog.isShowing());
		reg.smsDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("Регистрация отменена пользователем.", ShadowToast.getTextOfLatestToast());
		// Cancelling leaves no session.
		assertEquals("", BM_App.getSessionId());
		// Only register.do reached the server.
		assertEquals(List.of("register.do -> 0"), calls());
	}

	/** J19: the alerts, the retry offer and the history details also show under a dialog theme with no title divider. */
	@Test
	public void j19_alertsShowUnderADialogThemeWithoutTitleDivider() throws Exception {
		server.addUser(PHONE, PASS, "Иван", "Петров", "ivan@example.ru");
		AuthMainActivity main = login(PHONE, PASS);
		// A plain Material theme instead of the app's own; each dialog must still have no divider
		// and must colour its title.
		main.setTheme(android.R.style.Theme_Material_Light);
		int header = main.getResources().getColor(R.color.bm_color_text_header);
		for (AlertDialog d : new AlertDialog[] { TransportHelper.showAlertDialog(main, "Внимание", "h:bm:Отказ в доступе", "ОК"),
				TransportHelper.showRetryDialog(main, "Внимание", "h:Неверный CVC", "ОК"),
				TransportHelper.showHistoryDetailsDialog(main, "Детали операции", "", "ОК") }) {
			assertTrue(d.isShowing());
			// The ids are looked up by name at runtime; null means the divider is absent.
			assertEquals(null, d.findViewById(main.getResources().getIdentifier("android:id/titleDivider", null, null)));
			assertEquals(header, ((TextView) d.findViewById(main.getResources().getIdentifier("android:id/alertTitle", null, null))).getCurrentTextColor());
		}
	}

	/** J19: each HTTP status, errorCode and errorCode 24 sub-code a tiny server answers, in the app's words. */
	@Test
	public void j19_serverErrorsMapToTheCodesTexts() throws Exception {
		// answers the posted "status" as the HTTP status, and the posted fields as JSON ("raw": the body as is)
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", ex -> {
			Map<String, String> f = new LinkedHashMap<>();
			// The form body is split on &, and each value after the first = is URL-decoded; pairs
			// without = are dropped.
			for (String kv : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&"))
				if (kv.contains("=")) f.put(kv.split("=")[0], URLDecoder.decode(kv.split("=", 2)[1], UTF_8));
			// A "raw" field is sent as the body itself; otherwise the fields come back as a JSON
			// object.
			byte[] out = f.getOrDefault("raw", new JSONObject(f).toString()).getBytes(UTF_8);
			// The "status" field sets the HTTP status, 200 when absent.
			ex.sendResponseHeaders(Integer.parseInt(f.getOrDefault("status", "200")), out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		http.start();
		// Points the app's SERVER_URL setting at this local server; every case relies on requests
		// reaching it.
		app.getSharedPreferences("BM_SETTINGS", 0).edit().putString("SERVER_URL", "http://127.0.0.1:" + http.getAddress().getPort() + "/").commit();
		// finally stops the server even when an assertion fails.
		try {
			// Each row is the expected result followed by field name/value pairs to post; status
			// 418 gets the generic text with the status number, and errorCode 0 returns the body
			// itself.
			String[][] cases = {
				{ "h:bm:Запрос содержит некорректные данные", "status", "400" },
				{ "h:bm:Идентификатор сессии некорректен или сессия истекла", "status", "401" },
				{ "h:bm:Отказ в доступе", "status", "403" },
				{ "h:bm:Запрашиваемый ресурс не найден", "status", "404" },
				{ "h:bm:Неподдерживаемый HTTP метод", "status", "405" },
				{ "h:bm:На сервере произошла ошибка", "status", "500" },
				{ "h:bm:Сервер недоступен или обновляется.", "status", "502" },
				{ "h:bm:Сервер перегружен запросами.\nПовторите запрос позже.", "status", "503" },
				{ "h:bm:Запрос не выполнен. HTTP статус: 418", "status", "418" },
				{ "h:Ошибка преобразования формата JSON", "raw", "<html>" },
				{ "h:Ошибка получения кода возврата", "x", "1" },
				{ "{\"errorCode\":\"0\",\"x\":\"1\"}", "errorCode", "0", "x", "1" },
				{ "h:Неверный код подтверждения. Ошибка 106", "errorCode", "106" },
				{ "h:Неверный код подтверждения. Повторите заново регистрацию профиля.", "errorCode", "107" },
				{ "h:Неверный логин или пароль", "errorCode", "3" },
				{ "h:Неверный формат запроса", "errorCode", "x1" },
				{ "h:Запрос не выполнен (errorCode: 1000)", "errorCode", "1000" },
				{ "h:Неверный CVC", "errorCode", "24", "errorDesc", "6", "errorMessage", "Неверный CVC" },
				{ "h:Превышено допустимое количество операций.", "errorCode", "24", "errorDesc", "65" },
				{ "h:Превышена допустимая сумма операции.", "errorCode", "24", "errorDesc", "121" },
				{ "h:Недостаточно средств.", "errorCode", "24", "errorDesc", "51" },
				{ "h:Отказ банка-эмитента в проведении операции.", "errorCode", "24", "errorDesc", "2" },
				{ "h:0", "errorCode", "24", "errorDesc", "0" },
				{ "h:Платёж отклонён банком", "errorCode", "24" },
			};
			String support = "h:Произошла ошибка, свяжитесь со службой поддержки банка по телефонам 8-(800) 000-00-00 или +7 (000) 000-00-00";
			for (String[] c : cases) {
				// The expected text is taken out and its slot reused for the method name, so the
				// row becomes the request's arguments; the assertion message shows the row.
				String e = c[0];
				c[0] = "m.do";
				assertEquals(String.join(",", c), e, TroykaHttpApi.request(BM_App.httpClient, c));
			}
			// sub-code 6 without a message, and a sub-code not known, go to the bank's support
			for (String sub : new String[] { "6", "abc" })
				assertEquals(sub, support, TroykaHttpApi.request(BM_App.httpClient, "m.do", "errorCode", "24", "errorDesc", sub));
		} finally {
			http.stop(0);
		}
	}
}
