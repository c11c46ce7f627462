/*
 * Checks the side-menu screens of a signed-in user: purchase history, the profile form and its
 * avatar, the social-network switches and the password dialog. Each test seeds the server, logs
 * in, opens a menu row and works that screen, while call() reaches the server's API over HTTP,
 * both to create state the app would create, such as a paid order, and to read back what the app
 * saved. The server's call log serves as a counter: its size before an action, compared
 * afterwards, shows whether the app sent any request, and its entries show which call got which
 * answer code.
 */
package ru.caldevel.transport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import androidx.test.platform.app.InstrumentationRegistry;
import ru.bm.transport.fragments.EditProfileFragment;
import ru.bm.transport.security.AvatarPicker;

/** J16 purchase history, J17 profile, social links and password, from the side menu of a signed-in user. */
public class ProfileJobsTest extends AppTestBase {
	/**
	 * Each test registers these itself before logging in with them.
	 */
	static final String PHONE = "9161234567", PASS = "secret1";

	/** Posts a form to the server's API as the app does; returns the reply. */
	private JSONObject call(String method, String... kv) throws Exception {
		StringBuilder body = new StringBuilder("isMobile=true");
		// Every request starts with isMobile=true; values are URL-encoded and keys used as given.
		for (int i = 0; i < kv.length; i += 2) body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + method).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(UTF_8)); }
		JSONObject reply = new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
		// Any non-zero errorCode fails the test with the whole reply, so callers only ever get
		// successful replies.
		assertEquals(reply.toString(), "0", reply.getString("errorCode"));
		return reply;
	}

	private String session(String password) throws Exception {
		// Each call authenticates afresh, so it succeeds only while the server accepts that
		// password.
		return call("authenticate.do", "username", PHONE, "password", password).getString("sessionId");
	}

	private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

	private static byte[] png(int color) {
		// A 300 by 300 bitmap of one colour, compressed as PNG at quality 100.
		Bitmap b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** A PNG of a dialog's window, as screenshot() makes of an activity. */
	private static void shot(View v, String name) throws Exception {
		// Advances the main looper by 50 ms of clock time so the dialog is laid out before the
		// picture is taken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		screenshot(v, name);
	}

	/** Taps a row of the side menu and waits until the server calls it started are answered. */
	private void menu(AuthMainActivity a, int row) {
		ListView m = a.findViewById(R.id.list_slidermenu);
		// The row index doubles as position and id; the callers use row 4 for history and row 2
		// for the profile.
		m.performItemClick(m.getChildAt(row), row, row);
		idle();
	}

	private ListView history(AuthMainActivity a) {
		// Only log entries after this size count, so a getPage.do answered earlier cannot satisfy
		// the wait.
		int before = server.log().size();
		menu(a, 4);
		// Waits for both a successful getPage.do and an adapter on the list, then idles 50 ms so
		// rows exist before getChildAt.
		waitUntil(() -> server.log().subList(before, server.log().size()).stream().anyMatch(l -> l.startsWith("getPage.do -> 0"))
				&& ((ListView) a.findViewById(R.id.vl_history)).getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return a.findViewById(R.id.vl_history);
	}

	private EditProfileFragment profile(AuthMainActivity a) {
		menu(a, 2);
		// The profile is whatever fragment row 2 puts in main_content.
		return (EditProfileFragment) a.getFragmentManager().findFragmentById(R.id.main_content);
	}

	@Test
	public void historyListsPaidOrders() throws Exception {
		server.addUser(PHONE, PASS, "Иван", "Петров", "ivan@example.com");
		String binding = server.addBinding(PHONE, "5555555555554444", "203012", "123", "Зарплатная");
		AuthMainActivity a = login(PHONE, PASS);
		assertEquals(0, history(a).getCount());

		// a remote top-up paid with the linked card, as the app pays it
		String sid = session(PASS);
		// The capability call creates the order and returns its mdOrder, which payment.do then
		// pays with the binding and its CVC.
		String md = call("getPaymentCapabilities.do", "sessionId", sid, "bindingId", binding, "amount", "1050,00", "currency", "643",
				"serviceParams", "{\"Ticket\":\"1234567890\"}").getString("mdOrder");
		call("payment.do", "sessionId", sid, "mdOrder", md, "bindingId", binding, "cvc", "123");

		ListView list = history(a);
		assertEquals(1, list.getCount());
		screenshot(a, "history");
		View row = list.getChildAt(0);
		assertTrue(text(row, R.id.tv_date).matches("\\d\\d\\.\\d\\d\\.\\d{4}\n\\d\\d:\\d\\d:\\d\\d"));
		// 1050,00 plus a fee of 10,50 gives the 1060,50 shown here and in the details.
		assertEquals("1060,50 руб", text(row, R.id.tv_amount));
		assertEquals(R.drawable.my_history_ek, shadowOf(((ImageView) row.findViewById(R.id.transport_card)).getDrawable()).getCreatedFromResId());

		row.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		View v = d.getWindow().getDecorView();
		shot(v, "history-details");
		assertEquals("TRK_EK, Удаленное пополнение", text(v, R.id.tv_ticket_type));
		assertEquals("1234567890", text(v, R.id.tv_tk_number));
		assertEquals("555555**4444", text(v, R.id.tv_pan));
		// The order id shown is the mdOrder from getPaymentCapabilities.do.
		assertEquals(md, text(v, R.id.tv_id));
		assertEquals("1060,50 руб", text(v, R.id.tv_amount));
		assertEquals("10,50 руб", text(v, R.id.tv_fee));
		v.findViewById(R.id.b_close).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void profileSavesNameAndAvatar() throws Exception {
		server.addUser(PHONE, PASS, "Иван", "Петров", "ivan@example.com");
		// A 1x1 red avatar is saved before login, so the profile must load it from the server.
		String old = AvatarPicker.encodeBitmap(Bitmap.createBitmap(new int[] { Color.RED }, 1, 1, Bitmap.Config.ARGB_8888));
		call("changeUser.do", "sessionId", session(PASS), "avatar", old);
		AuthMainActivity a = login(PHONE, PASS);
		EditProfileFragment f = profile(a);
		screenshot(a, "profile");
		View v = f.getView();
		assertEquals(PHONE, text(v, R.id.reg_login));
		assertEquals("ivan@example.com", text(v, R.id.reg_email));
		assertEquals("Иван", text(v, R.id.reg_name));
		assertEquals("Петров", text(v, R.id.reg_family));
		ImageView avatar = v.findViewById(R.id.reg_avatar);
		// Allows the red channel to be off by up to 2.
		assertEquals(255, Color.red(((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(0, 0)), 2);

		// the photo from the gallery
		avatar.performClick();
		// Item 1 of the picker dialog opens the document picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		Uri uri = Uri.parse("content://media/photo/1");
		byte[] photo = png(Color.BLUE);
		// The content resolver serves the blue PNG for that uri when the app opens it.
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(Color.BLUE, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(0, 0));

		// a name is required
		((TextView) v.findViewById(R.id.reg_family)).setText("");
		// With the family name empty, saving must stop at the toast without any request, so the
		// log size stays the same.
		int calls = server.log().size();
		v.findViewById(R.id.save_btn).performClick();
		assertEquals("Внимание!\nВведите фамилию", ShadowToast.getTextOfLatestToast());
		assertEquals(calls, server.log().size());

		((TextView) v.findViewById(R.id.reg_family)).setText("Петров");
		((TextView) v.findViewById(R.id.reg_name)).setText("Степан");
		v.findViewById(R.id.save_btn).performClick();
		// Saving runs asynchronously; the toast marks its end.
		waitUntil(() -> "Профиль сохранен!".equals(ShadowToast.getTextOfLatestToast()));
		((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
		// The drawer needs clock time to open before its header is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		screenshot(a, "profile-saved");
		// The header shows the first name, then the family name.
		assertEquals("Степан Петров", ((TextView) a.findViewById(R.id.profile_title)).getText().toString());
		JSONObject user = call("getUser.do", "sessionId", session(PASS));
		assertEquals("Степан", user.getString("firstName"));
		assertEquals("ivan@example.com", user.getString("email"));
		// The stored avatar differs from the red one and decodes to a near-pure blue pixel.
		assertNotEquals(old, user.getString("avatar"));
		int px = AvatarPicker.decodeBitmap(user.getString("avatar")).getPixel(0, 0);
		assertTrue(Color.blue(px) > 240 && Color.red(px) < 16);
	}

	@Test
	public void switchesLinkAndUnlinkNetworks() throws Exception {
		server.addUser(PHONE, PASS, "Иван", "Петров", "ivan@example.com");
		// VK is linked on the server before login, so its switch starts checked.
		server.linkSocial(PHONE, "VK", "ivan.vk");
		AuthMainActivity a = login(PHONE, PASS);
		EditProfileFragment f = profile(a);
		Switch fb = f.getView().findViewById(R.id.switch_fb), vk = f.getView().findViewById(R.id.switch_vk);
		assertTrue(vk.isChecked());
		assertFalse(fb.isChecked());

		vk.setChecked(false);
		// Unchecking sends detachSocialNetwork.do; the wait also needs the app's VK flag cleared.
		waitUntil(() -> server.log().contains("detachSocialNetwork.do -> 0") && !BM_App.isVkLinked());
		assertEquals("[]", call("getAuthenticationStatus.do", "sessionId", session(PASS)).getJSONArray("socialNetworks").toString());

		fb.setChecked(true);
		// Checking FB starts the sign-in activity instead of calling the server.
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		SocNetViewActivity soc = (SocNetViewActivity) next(a);
		// the user signs in on the network's page, which goes on to completeUrl
		SocNetView page = soc.findViewById(R.id.authenticator);
		URLConnection login = new URL(page.redirectUrl).openConnection();
		// Reading the stream makes the connection follow redirects, after which getURL gives the
		// final login page.
		login.getInputStream().close();
		HttpURLConnection c = (HttpURLConnection) login.getURL().openConnection();
		c.setDoOutput(true);
		// Redirects are off, so the login form's reply exposes the next address in Location.
		c.setInstanceFollowRedirects(false);
		try (OutputStream out = c.getOutputStream()) { out.write("login=ivan.fb".getBytes(UTF_8)); }
		String complete = c.getHeaderField("Location");
		// The WebViewClient must claim that address; the page's HTML is then handed to the JS
		// interface, here as an empty string.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, complete));
		((SocNetView.JsInterface) shadowOf(page).getJavascriptInterface("SocNetJS")).processHTML("");
		waitUntil(soc::isFinishing);
		// back on the profile
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		ReflectionHelpers.callInstanceMethod(Activity.class, a, "performResume",
				ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "test"));
		screenshot(a, "profile-linked");
		assertTrue(fb.isChecked());
		assertFalse(vk.isChecked());
		assertEquals("[\"FB\"]", call("getAuthenticationStatus.do", "sessionId", session(PASS)).getJSONArray("socialNetworks").toString());
	}

	@Test
	public void passwordChangeRules() throws Exception {
		server.addUser(PHONE, PASS, "Иван", "Петров", "ivan@example.com");
		AuthMainActivity a = login(PHONE, PASS);
		EditProfileFragment f = profile(a);
		// Null marks the row the server is expected to reject with an error dialog instead of a
		// toast.
		String[][] cases = { // current, new, the warning or the server's answer
				{ "12345", "newpass1", a.getString(R.string.profile_password_change_warning_old) },
				{ PASS, "12345", a.getString(R.string.profile_password_change_warning_new) },
				{ PASS, "12345678901234567890123", a.getString(R.string.profile_password_change_warning_new) },
				{ "wrongpass", "newpass1", null },
				{ PASS, "newpass12", "Пароль изменен!" } };
		// The three warning rows are a five-character current password, a five-character new one
		// and a 23-character new one; none of them reaches the server.
		for (String[] k : cases) {
			f.getView().findViewById(R.id.tv_change_password).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (k[1].equals("12345")) shot(d.getWindow().getDecorView(), "password");
			((TextView) d.findViewById(R.id.current_password)).setText(k[0]);
			((TextView) d.findViewById(R.id.new_password)).setText(k[1]);
			// Clears earlier toasts so the wait cannot match one left by a previous row.
			ShadowToast.reset();
			int calls = server.log().size();
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			if (k[2] == null) {
				// Waits for a dialog that is neither the password dialog nor a progress dialog:
				// the server's error.
				waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != d && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
				assertTrue(server.log().contains("changePassword.do -> 12 Неверный текущий пароль"));
				AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
				shot(alert.getWindow().getDecorView(), "password-wrong");
				assertEquals("Неверный текущий пароль", shadowOf(alert).getMessage());
				alert.dismiss();
			} else {
				waitUntil(() -> k[2].equals(ShadowToast.getTextOfLatestToast()));
				// Only success closes the password dialog; after a warning it stays open, no call
				// is logged, and it is dismissed by hand before the next row.
				assertEquals(k[2].startsWith("Пароль"), !d.isShowing());
				if (d.isShowing()) { assertEquals(calls, server.log().size()); d.dismiss(); }
			}
		}
		// Authenticating with the new password proves the change, since call() fails on any
		// non-zero errorCode.
		session("newpass12");
	}
}
