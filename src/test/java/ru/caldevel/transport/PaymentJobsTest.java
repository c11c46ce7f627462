/*
 * Drives the payment flows end to end through the signed-in activity and the server: remote top-up
 * of a ten-digit card number paid with a linked card and its CVC, and payment with a new bank card
 * that passes a 3-D Secure page and may then be linked. Each test seeds a user and bindings on the
 * server, logs in, and acts only through the static helpers, which find views by their shown text,
 * type one key at a time and idle the main looper after each action so the next assertion sees
 * settled state. Outcomes are checked twice: on screen through the latest dialog, toast and
 * purchase fragment mode, and on the server through its recorded orders and bindings.
 */
package ru.caldevel.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.bm.transport.fragments.CardsFragment;
import ru.bm.transport.fragments.ThreeDsFragment;
import ru.bm.transport.fragments.TicketPurchaseFragment;

/** J12 remote top-up by card number, J13 payment with a new bank card through 3-D Secure. */
public class PaymentJobsTest extends AppTestBase {
	/**
	 * Shared with the helpers: addUser registers exactly these, so every login(PHONE, PASS) here
	 * depends on addUser having run first.
	 */
	static final String PHONE = "9161234567", PASS = "secret1";

	@Test
	public void j12_remoteTopUpByCardNumber() throws Exception {
		addUser(server);
		// The binding's CVC is "321", so any other three digits at the CVC prompt get a wrong-code
		// reply.
		server.addBinding(PHONE, "5555555555554444", "203012", "321", "Зарплатная");
		AuthMainActivity main = login(PHONE, PASS);
		screenshot(main, "j12-purchase");
		click(main, "Пополнить по номеру карты");
		// The top-up button switches the purchase fragment to mode 4; mode() would give -1 if
		// another fragment were shown.
		assertEquals(4, mode(main));
		EditText number = (EditText) main.findViewById(R.id.et_ticket_number);
		type(number, "1234567890");
		// Digits are grouped 4-3-3 as they arrive, so ten typed digits read back as "1234 567
		// 890".
		assertEquals("1234 567 890", number.getText().toString());
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1, false);
		// The page switch above skips smooth scrolling, and idling runs the queued work so the
		// screenshot shows the new page.
		idle();
		screenshot(main, "j12-number");
		click(main, "Далее");
		// Далее starts server work, so the test polls until mode 5 instead of asserting at once.
		waitUntil(() -> mode(main) == 5);
		screenshot(main, "j12-cards");
		assertEquals("500 руб", text(main, R.id.tv_sum));
		assertEquals("10 руб", text(main, R.id.tv_comission));
		// a long press on the card shows its limits
		longPress(main, "555555**4444");
		// The limits dialog is now the latest AlertDialog, so dialog() returns it until it is
		// dismissed.
		screenshot(dialog(), "j12-limits");
		assertEquals("15000,00 руб.", ((TextView) dialog().findViewById(R.id.tv_limits_max_sum)).getText().toString());
		assertEquals("10", ((TextView) dialog().findViewById(R.id.tv_limits_left_operations_day)).getText().toString());
		dialog().dismiss();
		click(main, "Оплатить");
		AlertDialog cvc = dialog();
		type((EditText) cvc.findViewById(R.id.cvc_code), "321");
		cvc.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// All three must hold: the first order is PAID on the server, and the latest dialog is
		// neither the CVC prompt nor a progress dialog, so the result dialog is up; checking the
		// order alone could read the screen before the reply is shown.
		waitUntil(() -> !server.orders().isEmpty() && "PAID".equals(server.orders().get(0).optString("status")) && dialog() != cvc && !(dialog() instanceof ProgressDialog));
		screenshot(dialog(), "j12-done");
		JSONObject o = server.orders().get(0);
		assertEquals("322", o.getString("serviceId"));
		assertEquals("500,00", o.getString("amount"));
		assertEquals("1234567890", o.getJSONObject("serviceParams").getString("Ticket"));
		// The number is remembered in its grouped form, while the Ticket parameter sent to the
		// server holds the ten raw digits.
		assertTrue(TransportHelper.getSavedAutoCompleteTickets().contains("1234 567 890"));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, mode(main));
	}

	@Test
	public void j12_numberMustBeTenDigits_wrongCvcOffersRetry_remoteOffWithoutPayee() throws Exception {
		addUser(server);
		server.addBinding(PHONE, "5555555555554444", "203012", "321", "Зарплатная");
		// One remembered number is seeded so the autocomplete adapter's first item can be checked.
		TransportHelper.setSavedAutoCompleteTickets(new java.util.ArrayList<>(java.util.List.of("0001 002 003")));
		AuthMainActivity main = login(PHONE, PASS);
		click(main, "Пополнить по номеру карты");
		android.widget.AutoCompleteTextView number = (android.widget.AutoCompleteTextView) main.findViewById(R.id.et_ticket_number);
		assertEquals("0001 002 003", number.getAdapter().getItem(0));
		// digits only, grouped 4-3-3 as typed
		type(number, "12a3 4-567");
		// Only the seven digits of "12a3 4-567" survive, and the trailing space shows the
		// separator is added as soon as a group is complete.
		assertEquals("1234 567 ", number.getText().toString());
		click(main, "Далее");
		assertEquals("Введите 10 цифр номера транспортной карты.", msg());
		// Seven digits fail the ten-digit check before any request, so no order exists yet.
		assertTrue(server.orders().isEmpty());
		// a tap on the delete icon at the right edge clears the field
		long t = android.os.SystemClock.uptimeMillis();
		// The touch lands two pixels inside the right edge, where the delete icon is hit.
		number.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, number.getWidth() - 2, 5, 0));
		assertEquals("", number.getText().toString());
		// the card asks for its CVC: three digits, and a wrong one offers to start again
		type(number, "1234567890");
		click(main, "Далее");
		waitUntil(() -> mode(main) == 5);
		click(main, "Оплатить");
		AlertDialog cvc = dialog();
		// Two digits are refused locally with a toast, and the CVC dialog stays up.
		type((EditText) cvc.findViewById(R.id.cvc_code), "32");
		cvc.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Внимание!\nВведите CVC2/CVV2 код"));
		// type appends at the cursor, so the field now holds "320": three digits, but not the
		// binding's "321", so the server rejects it.
		type((EditText) cvc.findViewById(R.id.cvc_code), "0");
		cvc.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> dialog() != cvc && !(dialog() instanceof ProgressDialog));
		assertEquals("Неверный код CVC2/CVV2", msg());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// OK on the error returns to mode 4, and the order created by Далее stays CREATED.
		assertEquals(4, mode(main));
		assertEquals("CREATED", server.orders().get(0).getString("status"));

		// the catalogue lacks payee 322: the remote control only tells so
		server.setRemoteTopUp(false);
		// With remote top-up switched off on the server, the notice appears right after login and
		// again on the button, which leaves mode 0 unchanged.
		AuthMainActivity again = login(PHONE, PASS);
		String off = "Пополнение по номеру карты сейчас недоступно";
		assertEquals(off, msg());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(again, "Пополнить по номеру карты");
		assertEquals(off, msg());
		assertEquals(0, mode(again));
	}

	@Test
	public void j13_payWithNewCardThrough3DS_savesTheCard() throws Exception {
		addUser(server);
		AuthMainActivity main = login(PHONE, PASS);
		// With no bindings, remote() ends at the no-cards dialog rather than in mode 5.
		remote(main, "1234567890");
		// no linked cards: the dialog leads to the requisites screen
		AlertDialog none = dialog();
		assertTrue(shadowOf(none).getMessage().toString().startsWith("Отсутствуют привязанные карты"));
		none.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(6, mode(main));
		// expiry(2) keeps the card valid whatever day the test runs.
		cardFields(main, "4111111111111111", expiry(2), "IVAN PETROV", "123");
		screenshot(main, "j13-requisites");
		click(main, "Оплатить");
		// The 3-D Secure screen replaces the purchase fragment in main_content, which shown()
		// reads.
		waitUntil(() -> shown(main) instanceof ThreeDsFragment);
		assertEquals("Подтверждение оплаты", main.getActionBar().getTitle());
		screenshot(main, "j13-3ds");
		// "Y" makes passAcs submit the page's approving answer.
		passAcs(main, "Y");
		// Polls until the latest dialog has the attach-card checkbox; the dialogs before it lack
		// that view, so findViewById gives null.
		waitUntil(() -> dialog().findViewById(R.id.cb_attach_card) != null);
		AlertDialog done = dialog();
		((CheckBox) done.findViewById(R.id.cb_attach_card)).setChecked(true);
		EditText name = (EditText) done.findViewById(R.id.et_card_name);
		assertEquals(View.VISIBLE, name.getVisibility());
		// named after the card that paid
		assertEquals("CARD_1111", name.getText().toString());
		screenshot(done, "j13-done");
		// Confirming with the box checked links the card and opens the cards list.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shown(main) instanceof CardsFragment);
		assertEquals("Карта привязана", ShadowToast.getTextOfLatestToast());
		JSONObject o = server.orders().get(0);
		assertEquals("PAID", o.getString("status"));
		assertEquals("322", o.getString("serviceId"));
		assertEquals("300,00", o.getString("amount"));
		// The paying card is masked as its first six digits, two stars and last four, and the new
		// binding carries the same mask.
		assertEquals("411111**1111", o.getString("maskedPan"));
		JSONObject b = server.bindings().get(0);
		assertEquals("CARD_1111", b.getString("mnemonic"));
		assertEquals("411111**1111", b.getString("maskedPan"));
	}

	@Test
	public void j13_cardFieldsFilterAndCheck_declinedPaymentAlerts() throws Exception {
		addUser(server);
		server.addBinding(PHONE, "5555555555554444", "203012", "321", "Зарплатная");
		AuthMainActivity main = login(PHONE, PASS);
		remote(main, "1234567890");
		// With a linked card, remote() ends in mode 5, where the new-card tile appears before the
		// cards.
		waitUntil(() -> mode(main) == 5);
		// the tile before the linked cards
		click(main, "Оплатить новой картой");
		assertEquals(6, mode(main));
		EditText pan = (EditText) main.findViewById(R.id.et_card_number), exp = (EditText) main.findViewById(R.id.et_expire_date);
		// digits only, grouped by four, at most 19; the checksum is checked on leaving the field
		type(pan, "4111x111111111111111111");
		// Twenty-two digits were typed; the x is dropped, input stops at 19 digits, and a space
		// follows every fourth.
		assertEquals("4111 1111 1111 1111 111", pan.getText().toString());
		// Typing here takes focus from the card number, which runs its checksum; nineteen digits
		// of 4111 and ones fail it.
		type(exp, "01");
		assertEquals("Введён некорректный номер карты!", msg());
		dialog().dismiss();
		// an expired date clears the card's fields
		type(exp, "20");
		type((EditText) main.findViewById(R.id.et_card_holder), "");
		assertEquals("Карта с указанным сроком действия просрочена!", msg());
		assertEquals("", pan.getText().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		cardFields(main, "4111111111111111", expiry(1), "", "123");
		click(main, "Оплатить");
		assertEquals("Внимание!\nВведите имя владельца карты латинскими буквами.", ShadowToast.getTextOfLatestToast());
		// The holder check fails before any request, so the order count stays at the one created
		// by Далее.
		assertEquals(1, server.orders().size());
		// the bank declines on its 3-D Secure page
		type((EditText) main.findViewById(R.id.et_card_holder), "IVAN PETROV");
		click(main, "Оплатить");
		waitUntil(() -> shown(main) instanceof ThreeDsFragment);
		// "N" submits the declining answer.
		passAcs(main, "N");
		waitUntil(() -> dialog().isShowing() && "Отказ банка-эмитента в проведении операции.".equals(msg()));
		// The declined attempt is the second order, and no binding is saved for the new card.
		assertEquals("DECLINED", server.orders().get(1).getString("status"));
		assertTrue(server.bindings().stream().noneMatch(b -> b.optString("maskedPan").startsWith("411111")));

		// a payment reply that lacks a field of the bank's page: the data error, and OK leads back to the purchase screen
		BM_App.getAcsData().remove("PaReq");
		// The 3-D Secure screen is reopened directly while the shared ACS data lacks PaReq.
		main.openThreeDs();
		idle();
		assertEquals("Ошибка обработки данных сервера", msg());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shown(main) instanceof TicketPurchaseFragment);
	}

	// ---- helpers (also used by CardsJobsTest) ----

	static void addUser(ru.bm.transport.stub.StubServer server) {
		server.addUser(PHONE, PASS, "Иван", "Петров", "ivan@example.com");
	}

	/** Remote top-up of that card number: the number screen, then "Далее". */
	static void remote(Activity a, String number) {
		click(a, "Пополнить по номеру карты");
		type((EditText) a.findViewById(R.id.et_ticket_number), number);
		click(a, "Далее");
	}

	static int mode(Activity a) {
		// Giving -1 for any other fragment lets waitUntil(mode == n) keep polling while another
		// screen is shown.
		return shown(a) instanceof TicketPurchaseFragment ? ((TicketPurchaseFragment) shown(a)).getMode() : -1;
	}

	static String msg() {
		// String.valueOf turns a dialog without a message into "null", so the comparing assertion
		// reports a mismatch rather than throwing.
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	/** MM/YY of a month the given number of years ahead. */
	static String expiry(int years) {
		java.time.YearMonth m = java.time.YearMonth.now().plusYears(years);
		// Both parts are zero-padded to two digits: month 7 of a year ending in 09 becomes "0709".
		return String.format("%02d%02d", m.getMonthValue(), m.getYear() % 100);
	}

	/** Fills the bank card fields as the user would, moving from field to field. */
	static void cardFields(Activity a, String pan, String expiry, String holder, String cvc) {
		// Order matters: typing into each field takes focus from the previous one, and that is
		// when the previous field is checked.
		type((EditText) a.findViewById(R.id.et_card_number), pan);
		type((EditText) a.findViewById(R.id.et_expire_date), expiry);
		type((EditText) a.findViewById(R.id.et_card_holder), holder);
		type((EditText) a.findViewById(R.id.et_cvv2), cvc);
	}

	/** Plays the browser on the ACS page D3SView was given: posts its form, submits the page's answer (Y or N) to TermUrl, follows to where it redirects. */
	static void passAcs(Activity a, String answer) throws Exception {
		JSONObject acs = BM_App.getAcsData();
		String page = post(acs.getString("acsUrl"), "MD", acs.getString("MD"), "PaReq", acs.getString("PaReq"), "TermUrl", acs.getString("TermUrl"));
		// Group 1 is the form action and group 2 the whole PaRes value, which must start with the
		// answer and a colon; without DOTALL, . does not cross line breaks, so both must sit on
		// one line.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("action=\"([^\"]+)\".*?name=\"PaRes\" value=\"(" + answer + ":[^\"]+)\"").matcher(page);
		// The page is the failure message, so a mismatch shows what the ACS returned.
		assertTrue(page, m.find());
		String next = post(m.group(1), "MD", acs.getString("MD"), "PaRes", m.group(2));
		WebView web = (WebView) a.findViewById(R.id.authenticator);
		// Passing the redirect target to onPageStarted makes the app's WebViewClient react as if
		// the WebView had navigated there.
		shadowOf(web).getWebViewClient().onPageStarted(web, next, null);
		idle();
	}

	/** Posts a form; returns the page, or the address a redirect leads to. */
	static String post(String url, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(java.net.URLEncoder.encode(kv[i + 1], "UTF-8"));
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
		// Redirects are not followed, so a 3xx reply's Location can be handed to the caller.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		if (c.getResponseCode() / 100 == 3) return c.getHeaderField("Location");
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	static Fragment shown(Activity a) {
		return a.getFragmentManager().findFragmentById(R.id.main_content);
	}

	static AlertDialog dialog() {
		// Robolectric keeps the last AlertDialog created even after dismissal, so callers compare
		// identity or check isShowing.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types the text one key at a time, as the keyboard would. */
	static void type(EditText e, String s) {
		e.requestFocus();
		// Each character is inserted at the cursor, so filters and watchers see every keystroke;
		// earlier text is kept, so typing appends.
		for (char c : s.toCharArray()) e.getText().insert(e.getSelectionEnd(), String.valueOf(c));
		idle();
	}

	/** Long-presses the pager page that shows the text. */
	static void longPress(Activity a, String label) {
		View v = find(a.getWindow().getDecorView(), label);
		while (!(v.getParent() instanceof ViewPager)) v = (View) v.getParent();
		v.performLongClick();
		idle();
	}

	/** Clicks the shown view with that text in the activity's window. */
	static void click(Activity a, String label) {
		click(a.getWindow().getDecorView(), label);
	}

	/** Clicks the shown view with that text under the root (a dialog's window, say). */
	static void click(View root, String label) {
		View v = find(root, label);
		// A missing label fails with its name instead of a NullPointerException.
		assertNotNull("no " + label, v);
		v.performClick();
		idle();
	}

	static View find(View v, String label) {
		// Matches a shown view whose text or content description equals the label; the search is
		// depth-first, so the first match in child order wins, and views inside hidden parents are
		// never shown, so they never match.
		if (v.isShown() && (v instanceof TextView && label.contentEquals(((TextView) v).getText()) || label.equals(String.valueOf(v.getContentDescription()))))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = find(((ViewGroup) v).getChildAt(i), label);
				if (r != null) return r;
			}
		return null;
	}
}
