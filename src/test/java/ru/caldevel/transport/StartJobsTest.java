/*
 * Runs the app's entry paths under Robolectric against a local HTTP test server: launcher start
 * with and without the demo guide, the guide's pager and its setting, the information and offer
 * screens, and the 3-D Secure test page. Tests build each activity from the intents the app
 * starts. No WebView loads anything: helpers fetch the same URLs over HTTP, requiring a 200
 * response, and report page starts, finishes and errors to the app's WebViewClient. A custom
 * WebView shadow records what postUrl received, so the 3-D Secure POST can be checked and
 * replayed. Shared helpers click controls by exact text, tap links at their laid-out position and
 * fake-drag the pager, each idling the main looper afterwards so the starts and dialogs that
 * follow are in place.
 */
package ru.caldevel.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * J1 (demo branch and a second launch), J2 demo guide, J3 information screen, J4 offer and J20
 * 3-D Secure test page, each run from the app's start (J20 from the intent that starts it) against
 * the stand-in server. The WebViews load nothing here: the test plays the browser with real HTTP
 * to the stand-in server and calls the page's WebViewClient as a browser would.
 */
public class StartJobsTest extends AppTestBase {

	@Test
	public void j1_demoOnStartsDemoAboveStart_andSecondLaunchFinishes() throws Exception {
		TransportHelper.setShowDemoScreen(true);
		// With the demo setting on, the launcher starts the start screen and the demo above it,
		// returned here oldest first.
		List<Activity> stack = launchAll();
		assertEquals(2, stack.size());
		Activity start = stack.get(0), demo = stack.get(1);
		assertTrue(start instanceof StartActivity && start.isTaskRoot());
		assertTrue(demo instanceof DemoActivity);
		// opened at start: with its "show on start" box
		assertEquals(View.VISIBLE, demo.findViewById(R.id.cbShowDemoScreenOnStart).getVisibility());

		// the launcher tapped again while the app's task runs: it finishes and starts nothing
		ActivityController<LaunchActivity> again = Robolectric.buildActivity(LaunchActivity.class, LAUNCHER);
		// Marking the second instance as not task root is what makes it finish at setup without
		// starting anything.
		shadowOf(again.get()).setIsTaskRoot(false);
		again.setup();
		assertTrue(again.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The running start and demo screens are left as they were.
		assertFalse(start.isFinishing() || demo.isFinishing());
	}

	@Test
	public void j2_demoGuideLoopsItsPages_savesShowOnStart_closesToStart() throws Exception {
		TransportHelper.setShowDemoScreen(true);
		List<Activity> stack = launchAll();
		DemoActivity demo = (DemoActivity) stack.get(1);
		ViewPager pager = (ViewPager) demo.findViewById(R.id.view_pager);
		TextView caption = (TextView) demo.findViewById(R.id.title);
		String[] titles = { demo.getString(R.string.guide1_title), "Выберите билет", "Оплатите банковской картой",
				"Запишите билет на карту", "Пополняйте по номеру карты" };

		// The adapter has exactly five pages, and the loop below depends on that count.
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(titles[0], caption.getText().toString());
		screenshot(demo, "demo");

		// forward through all five pages and on round to the first, then back from it to the last
		for (int i = 1; i <= 6; i++) {
			// Forward swipes 1–5 give pages 1, 2, 3, 4, then 0, because the fifth wraps round;
			// swipe 6 goes backward from page 0 and wraps to 4.
			int page = i <= 5 ? i % 5 : 4;
			swipe(pager, i <= 5);
			assertEquals(page, pager.getCurrentItem());
			assertEquals(titles[page], caption.getText().toString());
		}

		// "don't show on start": saved in the settings
		CheckBox box = (CheckBox) demo.findViewById(R.id.cbShowDemoScreenOnStart);
		// The box starts unchecked; one click must write the setting as false.
		assertFalse(box.isChecked());
		box.performClick();
		// The default here is true, so the assertion passes only if the click actually stored
		// false.
		assertFalse(app.getSharedPreferences("BM_SETTINGS", 0).getBoolean("SHOW_DEMO_SCREEN", true));

		// close returns to the start screen below it
		click(demo, "Закрыть");
		// Closing finishes only the demo and starts nothing, which uncovers the start screen below
		// it.
		assertTrue(demo.isFinishing());
		assertFalse(stack.get(0).isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		// the next start reads the setting (a new process starts with the default, then BM_App loads the settings)
		TransportHelper.showDemoScreen = true;
		// loadSettings must overwrite the field with the stored false, so the next launch stops at
		// the start screen without the demo.
		TransportHelper.loadSettings(app);
		assertTrue(launch() instanceof StartActivity);
	}

	@Test
	public void j3_infoMenuItemOpensInformation_whoseControlsOpenDemoOfferVendorSite() throws Exception {
		TransportHelper.setShowDemoScreen(false);
		StartActivity start = (StartActivity) launch();
		click(start, "Войти");
		LoginActivity login = (LoginActivity) next(start);

		// the action bar's information item
		assertTrue(shadowOf(login).clickMenuItem(R.id.action_info));
		// The item must also be present in the options menu, not just handled when clicked.
		assertNotNull(shadowOf(login).getOptionsMenu().findItem(R.id.action_info));
		Activity info = next(login);
		assertTrue(info instanceof InformationActivity);
		screenshot(info, "information");

		click(info, "Как пользоваться приложением");
		Activity demo = next(info);
		assertTrue(demo instanceof DemoActivity);
		// not opened at start: no "show on start" box
		assertEquals(View.INVISIBLE, demo.findViewById(R.id.cbShowDemoScreenOnStart).getVisibility());
		// Closing the demo returns to the information screen for the next control.
		click(demo, "Закрыть");

		click(info, "Договор оферты");
		OfferActivity offer = (OfferActivity) next(info);
		// The offer page's URL is set some time after creation, so the test polls for it.
		waitUntil(() -> shadowOf(offer.offerWebView).getLastLoadedUrl() != null);
		// The offer URL is the server root from root() plus "/info/deal".
		assertEquals(root() + "/info/deal", shadowOf(offer.offerWebView).getLastLoadedUrl());

		click(info, "Сайт банка");
		Intent site = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse("http://www.vendor.example"), site.getData());
	}

	@Test
	public void j4_offerLinkLoadsTheDeal_loadErrorAlerts_registerLinkOpensRegister() throws Exception {
		TransportHelper.setShowDemoScreen(false);
		StartActivity start = (StartActivity) launch();
		// The same text view holds both the offer and the register links.
		TextView links = (TextView) start.findViewById(R.id.tvRegister);

		tapLink(links, "/offer");
		OfferActivity offer = (OfferActivity) next(start);
		WebView web = offer.offerWebView;
		waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		String deal = shadowOf(web).getLastLoadedUrl();
		assertEquals(root() + "/info/deal", deal);
		// the browser fetches the page the app asked for
		assertTrue(http(deal, null).contains("Договор оферты"));
		// Start and finish are reported as a browser would, and a successful load must raise no
		// alert.
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, deal, null);
		client.onPageFinished(web, deal);
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no alert on a loaded offer", shown == null || !shown.isShowing());
		screenshot(offer, "offer");

		// the network drops: the browser fails to load the page
		server.stop();
		// With the server stopped, the real fetch fails, and that failure is passed to the client
		// as a connection error.
		try {
			http(deal, null);
			// If the fetch somehow succeeded, the error path would never be exercised.
			throw new AssertionError("the page loaded with the server stopped");
		} catch (IOException e) {
			client.onReceivedError(web, WebViewClient.ERROR_CONNECT, e.toString(), deal);
		}
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ошибка загрузки договора оферты", shadowOf(alert).getMessage().toString());
		// The alert's OK button closes the offer screen.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(offer.isFinishing());

		// The start screen is still there under the finished offer, so its register link can be
		// tapped.
		tapLink(links, "/register");
		RegisterActivity reg = (RegisterActivity) next(start);
		// the registration screen's offer link opens the bank's site in a browser
		tapLink(reg.offerText, "http://www.vendor.example");
		// The registration screen's offer link opens an external browser and not the in-app offer.
		assertEquals(Uri.parse("http://www.vendor.example"), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	@Config(shadows = PostRecordingWebView.class)
	public void j20_secureTestPageHandsTheExtrasToD3SView_toastOnCompletion_alertOnFailure() throws Exception {
		// acsFields authenticates as this user, so it must exist before any 3-D Secure fields are
		// requested.
		server.addUser("9161234567", "secret1", "Иван", "Петров", "ivan@example.com");

		// a payment (mode 1): the ACS page confirms, its form goes to TermUrl
		BM_App.setPaymentMode(1);
		// The server's fields for a card enrolled in 3-D Secure: ACS URL, MD, PaReq and TermUrl.
		JSONObject acs = acsFields("4111111111111111");
		// Setup runs onCreate, which posts the form to the ACS URL; the shadow records that
		// instead of loading it.
		Activity page = Robolectric.buildActivity(TestWebViewActivity.class, secureIntent(acs)).setup().get();
		screenshot(page, "secure_test_page");
		confirmOnAcsPage(page, acs);
		// In payment mode 1, reaching TermUrl shows the payment-authorised toast.
		assertEquals("Внимание\nПлатёж авторизован.", ShadowToast.getTextOfLatestToast());

		// a card being linked (mode 0)
		BM_App.setPaymentMode(0);
		acs = acsFields("4012888888881881");
		page = Robolectric.buildActivity(TestWebViewActivity.class, secureIntent(acs)).setup().get();
		confirmOnAcsPage(page, acs);
		// In mode 0 the same confirmation shows the card-linked toast instead.
		assertEquals("Внимание\nКарта успешно привязана.", ShadowToast.getTextOfLatestToast());

		// the ACS page can't be reached
		server.stop();
		// The page still posts on creation; only the replayed fetch of that POST fails.
		page = Robolectric.buildActivity(TestWebViewActivity.class, secureIntent(acs)).setup().get();
		WebView web = (WebView) page.findViewById(R.id.authenticator);
		PostRecordingWebView browser = (PostRecordingWebView) shadowOf(web);
		try {
			// Replaying the recorded POST against the stopped server must throw.
			http(browser.postedUrl, browser.postedBody);
			throw new AssertionError("the ACS page loaded with the server stopped");
		} catch (IOException e) {
			browser.getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, e.toString(), browser.postedUrl);
		}
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// A failed ACS load alerts with this message and leaves the page when the button is
		// pressed.
		assertEquals("Ошибка загрузки страницы авторизации", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(page.isFinishing());
	}

	// ---- helpers ----

	/** Robolectric's WebView that keeps what postUrl was given (the browser's part is the test's). */
	@Implements(WebView.class)
	public static class PostRecordingWebView extends ShadowWebView {
		/**
		 * Null until postUrl is called; each later call replaces both fields.
		 */
		String postedUrl;
		byte[] postedBody;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedBody = postData;
		}
	}

	/** The 3-D Secure fields the stand-in server gives for linking a new card enrolled in 3-D Secure. */
	private JSONObject acsFields(String pan) throws Exception {
		// Logs in by form POST and uses the returned session to start a card verification; both
		// bodies are JSON.
		String session = new JSONObject(http(server.baseUrl() + "authenticate.do",
				form("username", "9161234567", "password", "secret1"))).getString("sessionId");
		JSONObject r = new JSONObject(http(server.baseUrl() + "createVerifyPayment.do", form("sessionId", session,
				"pan", pan, "expiry", "203012", "cvc", "123", "cardholderName", "IVAN PETROV")));
		// Error code "0" is success; anything else means the fields returned would be missing or
		// invalid.
		assertEquals("0", r.getString("errorCode"));
		return r;
	}

	private Intent secureIntent(JSONObject acs) throws Exception {
		// The four extras are copied by name from the server's answer, matching the names the test
		// page reads.
		return new Intent(app, TestWebViewActivity.class).putExtra("acsUrl", acs.getString("acsUrl"))
				.putExtra("MD", acs.getString("MD")).putExtra("PaReq", acs.getString("PaReq"))
				.putExtra("TermUrl", acs.getString("TermUrl"));
	}

	/** As the browser: posts D3SView's form to the ACS page, which the server accepts, and submits its "Подтвердить" form to TermUrl. */
	private void confirmOnAcsPage(Activity page, JSONObject acs) throws Exception {
		WebView web = (WebView) page.findViewById(R.id.authenticator);
		PostRecordingWebView browser = (PostRecordingWebView) shadowOf(web);
		// The page must post to exactly the server's ACS URL.
		assertEquals(acs.getString("acsUrl"), browser.postedUrl);
		// The body must be exactly MD, PaReq and TermUrl, in that order and URL-encoded, as built
		// by form().
		assertEquals(new String(form("MD", acs.getString("MD"), "PaReq", acs.getString("PaReq"), "TermUrl", acs.getString("TermUrl")),
				StandardCharsets.UTF_8), new String(browser.postedBody, StandardCharsets.UTF_8));
		WebViewClient client = browser.getWebViewClient();
		// Toasts are cleared so the null check below cannot be fooled by the previous run's toast.
		ShadowToast.reset();
		client.onPageStarted(web, browser.postedUrl, null);
		// The ACS page is fetched with the same body the view posted, and it must offer the
		// confirm form.
		String html = http(browser.postedUrl, browser.postedBody);
		assertTrue(html, html.contains("Подтвердить"));
		client.onPageFinished(web, browser.postedUrl);
		// Loading the ACS page itself must not yet produce a result toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		// the user confirms: the page's form posts to TermUrl
		client.onPageStarted(web, acs.getString("TermUrl"), null);
		idle();
	}

	/**
	 * The intent a home-screen launcher sends: MAIN with the LAUNCHER category.
	 */
	private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	/** Starts the app from its launcher and builds what it starts, oldest first (Robolectric hands out the newest first). */
	private List<Activity> launchAll() {
		// Setup runs LaunchActivity's lifecycle, during which it queues the activities it starts.
		Robolectric.buildActivity(LaunchActivity.class, LAUNCHER).setup();
		LinkedList<Intent> started = new LinkedList<>();
		// getNextStartedActivity returns the newest first, so addFirst reverses the order: starts
		// Start then Demo, popped Demo then Start, listed Start then Demo.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) started.addFirst(i);
		List<Activity> built = new ArrayList<>();
		// Each intent is built in the order the app started it, so lower screens exist before the
		// ones above them.
		for (Intent i : started) built.add(start(i));
		return built;
	}

	/** Taps the link with that address in the text view, where a finger would. */
	private static void tapLink(TextView view, String url) {
		Spanned text = (Spanned) view.getText();
		URLSpan link = null;
		for (URLSpan s : text.getSpans(0, text.length(), URLSpan.class))
			if (s.getURL().equals(url)) link = s;
		assertNotNull("no link " + url, link);
		// The middle character of the link, so the touch lands inside it even when it sits next to
		// other text.
		int offset = (text.getSpanStart(link) + text.getSpanEnd(link)) / 2;
		Layout layout = view.getLayout();
		int line = layout.getLineForOffset(offset);
		// Layout coordinates become view coordinates by adding the total left padding and
		// subtracting any scroll; y is the middle of that text line, converted the same way.
		float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() - view.getScrollX();
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop() - view.getScrollY();
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms later at the same point form a tap, which the text's link
		// handling turns into a click.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Clicks the shown control with exactly this text. */
	private static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// findViewsWithText matches substrings without regard to case, so views whose whole text
		// differs, or that are hidden, are dropped; the cast assumes every match is a TextView.
		found.removeIf(v -> !text.equals(((TextView) v).getText().toString()) || !v.isShown());
		// Exactly one match is required; zero or several means the screen is not the expected one.
		assertEquals(text, 1, found.size());
		found.get(0).performClick();
		idle();
	}

	/** A finger's swipe over most of the pager's width, then the settling. */
	private static void swipe(ViewPager pager, boolean forward) {
		// A total of 70% of the width in ten steps, negative to go forward: a 320 px pager moves
		// 22.4 px per step.
		float step = pager.getWidth() * 0.7f / 10 * (forward ? -1 : 1);
		assertTrue(pager.beginFakeDrag());
		for (int i = 0; i < 10; i++) {
			// The clock moves 10 ms between moves, so the drag has a duration as a finger's would.
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			pager.fakeDragBy(step);
		}
		// Ending the drag lets the pager pick the target page from the distance dragged.
		pager.endFakeDrag();
		// Three rounds of one second each with computeScroll let the settling scroll run to the
		// end, before getCurrentItem is read.
		for (int i = 0; i < 3; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			pager.computeScroll();
		}
		idle();
	}

	private String root() {
		return server.baseUrl().substring(0, server.baseUrl().indexOf("/app/"));
	}

	private static byte[] form(String... pairs) throws Exception {
		StringBuilder b = new StringBuilder();
		// Arguments alternate name and value; only values are URL-encoded: ("a","x y","b","1")
		// gives "a=x+y&b=1". An odd count fails on the missing value.
		for (int i = 0; i < pairs.length; i += 2)
			b.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(java.net.URLEncoder.encode(pairs[i + 1], "UTF-8"));
		return b.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The browser's request: a GET, or the POST of a form (body). */
	private static String http(String url, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Timeouts bound how long a request can wait, so an unreachable server ends in an
		// IOException instead of a hang.
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) { out.write(body); }
		}
		// Unlike SocialSessionJobsTest.http, redirects are followed here by default, so only the
		// final status counts, and it must be 200.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
	}
}
