/*
 * Runs social-network login and linking, the signed-in home screen with its side menu, and session
 * expiry end to end under Robolectric, while the app talks to a local HTTP test server whose log
 * and state each test checks. socialLogin acts as the WebView's browser. It fetches the server's
 * entry URL, follows its redirect to the network's form and posts the typed fields with that URL's
 * token. It then passes the completion URL and the page HTML to the app's WebViewClient and
 * JavaScript interface. home() seeds a user and signs in by password. The session tests run the
 * SessionTimer's task by hand after cancelling its timer, so the scheduled run cannot compete with
 * the manual one.
 */
package ru.caldevel.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import ru.bm.transport.fragments.CardsFragment;
import ru.bm.transport.fragments.EditProfileFragment;
import ru.bm.transport.fragments.HistoryFragment;
import ru.bm.transport.fragments.TicketPurchaseFragment;

/**
 * J8 social-network login and linking, J10 signed-in home, J18 session, from the app's start against
 * the stand-in server. The social page loads nothing here: the test plays the browser, posting the
 * stand-in's form over HTTP and reporting the pages to the view's WebViewClient.
 */
public class SocialSessionJobsTest extends AppTestBase {

	/** Plays the browser on a SocNetViewActivity: the network's form, the typed login, completion. */
	private Activity socialLogin(Activity from, String form) throws Exception {
		// The caller has already tapped a login control or switch, so this polls until that start
		// request is queued and next(from) has an intent to build.
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		SocNetViewActivity soc = (SocNetViewActivity) next(from);
		SocNetView view = (SocNetView) soc.findViewById(R.id.authenticator);
		String redirectUrl = soc.getIntent().getStringExtra("redirectUrl");
		// The view must have loaded exactly the redirectUrl extra, which shows the activity hands
		// its intent straight to the view.
		assertEquals(redirectUrl, shadowOf(view).getLastLoadedUrl());
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Redirects are not followed (see http), so the Location header is readable and holds the
		// form URL that carries the token.
		String page = http(redirectUrl, null).getHeaderField("Location");	// the server's entry hands over to the network's form
		// The latest dialog is captured before the page events are reported; if finishing the form
		// page opened a profile dialog, the assertSame below would fail.
		Dialog shown = ShadowDialog.getLatestDialog();
		client.onPageStarted(view, page, null);
		client.onPageFinished(view, page);
		assertSame("no profile load before the login", shown, ShadowDialog.getLatestDialog());
		// The token is everything after "token=" (6 characters skipped), so it must be the URL's
		// last parameter: for "…/form?token=abc" this appends "&token=abc" to the form. The POST
		// answers with a redirect to the completion URL.
		String complete = http(page, form + "&token=" + page.substring(page.indexOf("token=") + 6)).getHeaderField("Location");
		// The client must claim the completion URL (true) and inject a javascript: call to
		// processHTML in its place, which the next line checks.
		assertTrue(client.shouldOverrideUrlLoading(view, complete));
		assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:window.SocNetJS.processHTML"));
		((SocNetView.JsInterface) shadowOf(view).getJavascriptInterface(SocNetView.jsInterfaceName)).processHTML("<p>Готово</p>");
		// processHTML ends by finishing the social activity; waiting for that ensures the activity
		// it starts next is queued before next(soc).
		waitUntil(() -> soc.isFinishing());
		screenshot(soc, "j8_socnet");
		return next(soc);
	}

	/** GET (form null) or POST of the form to url, not following redirects. */
	private static HttpURLConnection http(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Without this the connection would follow the server's redirects, and callers could not
		// read the Location headers they depend on.
		c.setInstanceFollowRedirects(false);
		if (form != null) {
			// Enabling output and writing the body turns the request into a POST; with form null
			// it stays a GET.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Nothing is read from the response here; the request is completed when the caller first
		// asks for a header.
		return c;
	}

	@Test
	public void j8_facebookLoginOfKnownUserOpensSignedInHome() throws Exception {
		// The number is both the login and the user key, and linkSocial ties the network account
		// to it, so the social login resolves to a known user.
		server.addUser("9161234567", "secret1", "Иван", "Петров", "ivan@example.ru");
		server.linkSocial("9161234567", "FB", "ivan.fb");
		TransportHelper.setShowDemoScreen(false);
		StartActivity start = (StartActivity) launch();
		start.onClickLoginFB(null);
		Activity home = socialLogin(start, "login=ivan.fb");
		assertTrue(home instanceof AuthMainActivity);
		assertEquals("Иван Петров", BM_App.getFirstName() + " " + BM_App.getLastName());
		assertTrue(server.log().contains("social FB login ivan.fb -> user 9161234567"));
		// The completion status must be requested exactly once; a repeated page event or a
		// repeated processHTML call would raise this count.
		assertEquals("completion once", 1, server.log().stream().filter(l -> l.startsWith("getAuthenticationStatus")).count());
		// signed in: a card tapped on the Information screen reaches the signed-in home, as after a password login
		assertTrue(shadowOf(home).clickMenuItem(R.id.action_info));
		InformationActivity info = (InformationActivity) next(home);
		// A card tap is delivered as a new intent to the Information screen; signed in, it must
		// lead back to the signed-in home and not to a login.
		info.onNewIntent(card(new byte[] { 4, 2, 4, 6 }).tap());
		assertTrue(next(info) instanceof AuthMainActivity);
	}

	@Test
	public void j8_vkLoginOfNewUserFillsRegistration_andSwitchesLinkAndUnlink() throws Exception {
		TransportHelper.setShowDemoScreen(false);
		StartActivity start = (StartActivity) launch();
		start.onClickLoginVK(null);
		// The network account is unknown to the server, so the returned activity is registration,
		// prefilled from the posted fields; the Cyrillic names are URL-encoded for the form body.
		RegisterActivity reg = (RegisterActivity) socialLogin(start, "login=olga.vk&phone=9031112233&firstName="
				+ URLEncoder.encode("Ольга", "UTF-8") + "&lastName=" + URLEncoder.encode("Смирнова", "UTF-8") + "&email=olga@example.ru");
		assertEquals("9031112233", reg.loginField.getText().toString());
		assertEquals("Ольга", reg.nameField.getText().toString());
		assertEquals("Смирнова", reg.familyField.getText().toString());
		assertEquals("olga@example.ru", reg.emailField.getText().toString());
		// Only the network used for the login starts switched on.
		assertTrue(reg.vkSwitch.isChecked());
		assertFalse(reg.facebookSwitch.isChecked());
		screenshot(reg, "j8_register_filled");

		// link Facebook: its page again, then back on the form with the switch on
		reg.facebookSwitch.setChecked(true);
		// Switching on the other network opens its login page again; socialLogin drives it and its
		// return value is ignored, because the flow ends back on this same form.
		socialLogin(reg, "login=olga.fb&phone=9031112233&firstName=O&lastName=S&email=olga@example.ru");
		// onResume is called directly so the switches are read again from the app's link state
		// after the social activity has finished.
		reg.onResume();
		assertTrue(reg.facebookSwitch.isChecked() && reg.vkSwitch.isChecked());
		// unlink VK
		reg.vkSwitch.setChecked(false);
		// Switching off sends a detach request that completes asynchronously, so the test waits
		// first for the server's success entry and then for the app's flag to clear.
		waitUntil(() -> server.log().contains("detachSocialNetwork.do -> 0"));
		waitUntil(() -> !BM_App.isVkLinked());
		reg.onResume();
		assertFalse(reg.vkSwitch.isChecked());
		assertTrue(reg.facebookSwitch.isChecked());
	}

	/** The texts of the TextViews under v, one a line. */
	static String texts(View v) {
		// Empty TextViews add nothing, not a blank line, so the expected strings list only visible
		// texts, in depth-first child order.
		if (v instanceof TextView) return ((TextView) v).length() == 0 ? "" : ((TextView) v).getText() + "\n";
		StringBuilder b = new StringBuilder();
		// A view that is neither text nor group contributes an empty string.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	private AuthMainActivity home() {
		// The same user that the other tests use, signed in by password, so the session is a
		// normal one and not a social login.
		server.addUser("9161234567", "secret1", "Иван", "Петров", "ivan@example.ru");
		return login("9161234567", "secret1");
	}

	@Test
	public void j10_drawerShowsNameAndRowsOpeningTheirScreens_andLinkButtons() throws Exception {
		AuthMainActivity home = home();
		// After a plain login no alert may be showing: either none was created or it has already
		// been dismissed.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		screenshot(home, "j10_home");
		((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		// Advancing the main looper a second lets the drawer's animation finish and the list lay
		// out its rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));	// the drawer slides in
		ListView rows = (ListView) home.findViewById(R.id.list_slidermenu);
		// The header row with the user's name comes first, then the five menu rows.
		assertEquals("Иван Петров\nПокупка билетов\nМой профиль\nМои карты\nИстория операций\nВыход\n", texts(rows));
		screenshot(home, "j10_drawer");
		// Indexed by list position: position 0, the header, opens ticket purchase, just like row
		// 1.
		Class<?>[] screens = { TicketPurchaseFragment.class, TicketPurchaseFragment.class, EditProfileFragment.class, CardsFragment.class, HistoryFragment.class };
		// Profile, cards and history are opened first, so the two ticket-purchase rows are checked
		// after the content has changed; a fragment left over from start-up could not satisfy
		// them.
		for (int pos : new int[] { 2, 3, 4, 1, 0 }) {
			// Child index is used as the position, which holds only while the list is unscrolled
			// and all rows are on screen.
			rows.performItemClick(rows.getChildAt(pos), pos, pos);
			idle();
			assertEquals(screens[pos], home.getFragmentManager().findFragmentById(R.id.main_content).getClass());
		}
		String[] urls = { "https://www.facebook.com", "https://vk.com", "https://twitter.com" };
		int[] buttons = { R.id.sidemenu_btn_f, R.id.sidemenu_btn_v, R.id.sidemenu_btn_twitter };
		// getNextStartedActivity removes the intent it returns, so each button's check sees only
		// its own start.
		for (int i = 0; i < 3; i++) {
			home.findViewById(buttons[i]).performClick();
			Intent view = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(urls[i], view.getDataString());
		}
	}

	/** J10 on a short screen: the side menu recycles its rows as it scrolls, and each keeps its own layout. */
	@Test
	@Config(qualifiers = "w320dp-h240dp-land")
	public void j10_shortScreenDrawerScrollsWithHeaderAndRowsInTheirLayouts() throws Exception {
		// The landscape 240dp height in the config leaves too little room for the header and all
		// five rows.
		AuthMainActivity home = home();
		((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ListView rows = (ListView) home.findViewById(R.id.list_slidermenu);
		// Fewer than all six rows are visible, so the list really has to scroll and recycle.
		assertTrue(rows.getLastVisiblePosition() < 5);
		// Twenty steps of 40 px down, then the same back up, which returns to the top.
		for (int step : new int[] { 40, -40 }) {
			for (int i = 0; i < 20; i++) rows.scrollListBy(step);
			// down the header is off the list, back up it is the first row again
			assertEquals(step < 0, rows.getFirstVisiblePosition() == 0);
			// Only the view at adapter position 0 may carry the avatar. A row view recycled from
			// the header, or the header built from a row view, would fail here.
			for (int i = 0; i < rows.getChildCount(); i++)
				assertEquals(rows.getFirstVisiblePosition() + i == 0, rows.getChildAt(i).findViewById(R.id.avatar) != null);
		}
	}

	@Test
	public void j10_startupWarnsOfExpiredAndUnconfirmedCards_andDisabledRemoteTopUp() throws Exception {
		server.addUser("9161234567", "secret1", "Иван", "Петров", "ivan@example.ru");
		// A bound card whose expiry lies in the past, which the startup check must list as
		// expired.
		server.addBinding("9161234567", "4111111111111111", "202001", "123", "Старая");
		// a card added elsewhere and not yet confirmed by its held amount
		String sid = new JSONObject(new String(http(server.baseUrl() + "authenticate.do", "username=9161234567&password=secret1")
				.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("sessionId");
		// The card is added directly through the API with the session just obtained, so the app
		// first sees it at login as unconfirmed.
		http(server.baseUrl() + "createVerifyPayment.do", "sessionId=" + sid + "&pan=5555555555554444&expiry=203012&cardholderName=IVAN&cvc=321")
				.getResponseCode();
		// With remote top-up off, a second alert must follow once the startup warning is
		// dismissed.
		server.setRemoteTopUp(false);
		AuthMainActivity home = login("9161234567", "secret1");
		// Expired cards come first, then a blank line, then the unconfirmed ones; numbers show the
		// first six and last four digits.
		assertEquals("Среди карт, привязанных к профилю, просрочены:\n411111**1111\n\n"
				+ "Среди карт, привязанных к профилю, требуют подтверждения:\n555555**4444", message(home.startupDialog));
		screenshot(home.startupDialog, "j10_warning");
		// The remote-top-up alert appears only after this button is pressed, so the two dialogs
		// never overlap.
		home.startupDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(home.getString(R.string.ticket_purchase_remote_disabled), message(home.activeDialog));
		screenshot(home.activeDialog, "j10_remote_disabled");
	}

	private static String message(AlertDialog d) {
		// Asserting visibility first keeps a created but dismissed dialog from passing on its text
		// alone.
		assertTrue(d.isShowing());
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void j18_idleTimerEndsSessionWithDialog() throws Exception {
		AuthMainActivity home = home();
		SessionTimer timer = BM_App.getSessionTimer();
		// The private field is set by reflection, so the timer sees its last activity as eight
		// minutes and one millisecond old without the test waiting.
		Field last = SessionTimer.class.getDeclaredField("lastActivityMillis");
		last.setAccessible(true);
		last.setLong(timer, System.currentTimeMillis() - 8 * 60 * 1000 - 1);	// no touch for 8 minutes
		// Cancelling the schedule leaves only the manual run that follows, and no later run can
		// act during the assertions.
		timer.timer.cancel();
		timer.timerTask.run();	// the timer's time
		// The expiry dialog is shown asynchronously after the task runs.
		waitUntil(() -> home.sessionDialog != null);
		assertEquals("Tекущая сессия истекла, для продолжения работы нужна авторизация", message(home.sessionDialog));
		// The session id and binding info are already cleared while the dialog is up, before the
		// user confirms.
		assertTrue(BM_App.getSessionId().isEmpty() && BM_App.getBindingInfo() == null);
		screenshot(home.sessionDialog, "j18_expired");
		home.sessionDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the expiry dialog closes the signed-in home.
		assertTrue(home.isFinishing());
	}

	@Test
	public void j18_renewalKeepsSession_andErrorCode2EndsIt() throws Exception {
		AuthMainActivity home = home();
		SessionTimer timer = BM_App.getSessionTimer();
		timer.timer.cancel();
		timer.timerTask.run();	// the user was active: renewal
		// With recent activity the task renews instead of ending the session, and the toast
		// confirms the server's success.
		waitUntil(() -> "Сессия обновлена".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(server.log().contains("renewUserSession.do -> 0"));
		// After renewal nothing of the session is lost: no dialog, and the binding info is kept.
		assertTrue(home.sessionDialog == null && BM_App.getBindingInfo() != null);

		server.setSessionTimeout(0);	// the server has dropped the session
		timer.timer.cancel();
		timer.timerTask.run();
		waitUntil(() -> home.sessionDialog != null);
		// Error code 2 from renewal is handled like idle expiry: the session is cleared and the
		// same dialog is shown.
		assertTrue(server.log().contains("renewUserSession.do -> 2 Сессия не найдена или истекла"));
		assertTrue(BM_App.getSessionId().isEmpty() && BM_App.getBindingInfo() == null);
		assertEquals("Tекущая сессия истекла, для продолжения работы нужна авторизация", message(home.sessionDialog));
	}

	@Test
	public void j18_logoutRowClearsSessionAndLeaves() throws Exception {
		AuthMainActivity home = home();
		ListView rows = (ListView) home.findViewById(R.id.list_slidermenu);
		// the row ends with System.exit: refused here, so the test's JVM lives on (Java 17)
		SecurityManager keep = System.getSecurityManager();
		// Every other permission is allowed, including putting the old manager back in the finally
		// block.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission p) {}
			// Exit throws instead of stopping the JVM, and the message carries the status so the
			// test can check it.
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			// Row 5 is the logout row, with the header at 0.
			rows.performItemClick(rows.getChildAt(5), 5, 5);
			// Reached only if the click returns without calling exit.
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 1", e.getMessage());
		} finally {
			// Restored whatever happens, so later tests run without this manager.
			System.setSecurityManager(keep);
		}
		// Because exit threw and the kill was still recorded, the row kills its own process before
		// it calls exit.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// The session, the bindings and the name are cleared before the exit too, since nothing
		// after the exit call ran.
		assertTrue(BM_App.getSessionId().isEmpty() && BM_App.getBindingInfo() == null && BM_App.getFirstName().isEmpty());
	}
}
