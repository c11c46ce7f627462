/*
 * Tests of reading a transport card and buying a ticket for it. They drive the app's activities
 * under Robolectric, with StubServer answering requests and a StandInCard tap delivered through
 * onNewIntent. Each test registers a user on the server and taps a card holding encoded tickets.
 * It then walks the purchase screens by calling the activities' click handlers, and checks the UI
 * together with the server's orders, its log and its copy of the card. The private helpers hold
 * the waits: tap waits for the purchase fragment's mode 1, dialog waits for the latest shown
 * dialog holding a given view, and opened drains every started-activity intent.
 */
package ru.caldevel.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.bm.transport.fragments.CardsFragment;
import ru.bm.transport.fragments.TicketPurchaseFragment;
import ru.bm.transport.stub.StubServer;
import ru.bm.transport.stub.card.StandInCard;

/**
 * J9 read a transport card when logged out, J11 buy a ticket for a tapped card and write it: the
 * stand-in card tapped as the system hands it to the activity in front, the stand-in server behind.
 */
public class CardJobsTest extends AppTestBase {
	/**
	 * Credentials the tests register with server.addUser and later type into the login form.
	 */
	static final String PHONE = "9161234567", PASS = "secret1";
	// a card per test: a tap kept by the app (BM_App's pending intent) must not find a card of another test
	static final byte[] A = { 4, 1, 2, 3 }, B = { 4, 4, 5, 6 }, C = { 4, 7, 8, 9 }, D = { 4, 10, 11, 12 }, E = { 4, 13, 14, 15 };
	/**
	 * Read once when the class loads; expected expiry dates are built from it, so they match the
	 * dates encoded on the cards.
	 */
	static final LocalDate TODAY = LocalDate.now();

	/**
	 * Reads a card while signed out, reads again on a second tap from the tickets screen, then
	 * logs in and expects a third read; the count of "rpcStatus.do -> 0" log lines tracks the
	 * reads (2, then 3).
	 */
	@Test
	public void j9_tapOnStartShowsTickets_tapAgainReReads_loginReadsTheCardAgain() throws Exception {
		server.addUser(PHONE, PASS, "Иван", "Петров", "ivan@example.ru");
		// With the demo screen off, launch returns StartActivity, which the cast relies on.
		TransportHelper.setShowDemoScreen(false);
		StartActivity start = (StartActivity) launch();
		// Two tickets: a TRK_ED with 5 trips valid until ten days from today, and a TRK_EK with no
		// end date.
		StandInCard card = card(A, StubServer.encodeTicket("TRK_ED", "TRIPS", 5, TODAY.plusDays(10)), StubServer.encodeTicket("TRK_EK", "TRIPS", 15050, null));
		// The tap goes straight to the activity in front through onNewIntent.
		start.onNewIntent(card.tap());
		TicketsOnCardActivity tickets = opened(TicketsOnCardActivity.class);
		ViewPager pager = tickets.findViewById(R.id.view_pager);
		// One pager page per ticket, so two here, and the page indicator is shown.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, tickets.findViewById(R.id.indicator).getVisibility());
		// The first page joins the ticket name, trips left and the end date formatted dd.MM.yyyy,
		// ten days from today.
		assertEquals("Единый\nОсталось поездок: 5\nСрок действия:\nдо " + TODAY.plusDays(10).format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy")),
				text(pager.getChildAt(0), R.id.tvPassesLeft));
		screenshot(tickets, "j9-tickets");

		// a tap on the tickets screen reads again: a card with no tickets
		tickets.onNewIntent(card(B).tap());
		TextView none = tickets.findViewById(R.id.tvNoTickets);
		// The re-read finishes later, so the test polls until the no-tickets label appears.
		waitUntil(() -> none.getVisibility() == View.VISIBLE);
		assertEquals("На карте нет билетов", none.getText().toString());
		// The pager is hidden as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, pager.getVisibility());
		screenshot(tickets, "j9-no-tickets");
		// Two reads so far, one per tap, each logged by the server as a successful rpcStatus.do.
		assertEquals(2, server.log().stream().filter(l -> l.equals("rpcStatus.do -> 0")).count());

		// the login control; signed in, the card tapped on the start screen, still at the phone, is read again
		tickets.onClickLoginBank(null);
		LoginActivity login = opened(LoginActivity.class);
		// Opening login finishes the tickets screen.
		assertTrue(tickets.isFinishing());
		login.loginField.setText(PHONE);
		login.passwordField.setText(PASS);
		login.onClickLogin(null);
		AuthMainActivity auth = opened(AuthMainActivity.class);
		// Mode 1 is reached only once the card has been read again after login; the third
		// rpcStatus.do below confirms that read.
		waitUntil(() -> mode(auth) == 1);
		assertEquals(2, pager(auth).getAdapter().getCount());
		assertEquals(3, server.log().stream().filter(l -> l.equals("rpcStatus.do -> 0")).count());
	}

	@Test
	public void j9_readReplyWithoutCardDataAlerts() throws Exception {
		// the reply StartTicketsTask hands on, from a server that sent no rpcData
		start(new Intent(app, TicketsOnCardActivity.class).putExtra("TICKETS_ON_CARD", "{\"errorCode\":\"0\"}"));
		assertEquals("Ошибка обработки данных сервера", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * Pays for a TAT ticket with a linked bank card while the tapped card is still present, so the
	 * write follows payment at once; the order's fields and block 1 of sector 8 are checked
	 * afterwards.
	 */
	@Test
	public void j11_buyTicketForTappedCard_linkedCardWithCvc_writtenToCardInField() throws Exception {
		server.addUser(PHONE, PASS, "Иван", "Петров", "ivan@example.ru");
		// addBinding returns the binding id that the order must carry at the end.
		String binding = server.addBinding(PHONE, "5555555555554444", "203012", "123", "Моя карта");
		StandInCard card = card(C, StubServer.encodeTicket("TRK_EK", "TRIPS", 15050, null));
		AuthMainActivity auth = login(PHONE, PASS);
		tap(auth, card);
		// One page for the single ticket read from card C.
		assertEquals(1, pager(auth).getAdapter().getCount());
		screenshot(auth, "j11-on-card");

		auth.onClickPurchase_List(null);
		idle();
		// Four ticket types to buy, in this order, so index 2 below is TAT.
		assertEquals(4, pager(auth).getAdapter().getCount());	// TRK_ED, TRK_90_MIN, TAT, TRK_EK
		pager(auth).setCurrentItem(2, false);
		idle();
		screenshot(auth, "j11-type");
		auth.onClickPurchase_TicketType(null);
		idle();
		// TAT is sold by trips and by days
		((RadioButton) auth.findViewById(R.id.rb_days)).setChecked(true);
		// idle lets the radio change reprice the page before its text is read.
		idle();
		assertEquals("ТАТ, 30 дней\n1200.00 руб", text(pager(auth), R.id.tvPassesLeft));
		screenshot(auth, "j11-value");
		auth.onClickPurchase_TicketValue(null);
		// The price comes from the server, so the test polls for the sum view.
		waitUntil(() -> auth.findViewById(R.id.tv_sum) != null);
		// The screen shows whole roubles, while the order stores "1200,00" with a comma.
		assertEquals("1200 руб", text(auth.getWindow().getDecorView(), R.id.tv_sum));
		screenshot(auth, "j11-pay");

		// the linked card asks for its CVC: three digits
		auth.onClickPurchase_Remote2(null);
		AlertDialog cvc = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) cvc.findViewById(R.id.cvc_code)).setText("12");
		cvc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("Внимание!\nВведите CVC2/CVV2 код: последние 3 цифры на полосе для подписи вашей карты.", ShadowToast.getTextOfLatestToast());
		assertTrue(cvc.isShowing());
		((EditText) cvc.findViewById(R.id.cvc_code)).setText("123");
		cvc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// paid, written at once to the card still at the phone
		AlertDialog done = dialog(R.id.tv_card_requisite_link);
		screenshot(done, "j11-done");
		// The image is checked by the resource id it was created from.
		assertEquals(R.drawable.select_tat_big, shadowOf(((ImageView) done.findViewById(R.id.iv_ek)).getDrawable()).getCreatedFromResId());
		// The only order of this test.
		JSONObject o = server.orders().get(0);
		assertEquals("PAID", o.getString("status"));
		assertTrue(o.getBoolean("written"));
		assertEquals("1200,00", o.getString("amount"));
		assertEquals(binding, o.getString("bindingId"));
		assertEquals("TAT", o.getJSONObject("serviceParams").getString("type"));
		// A 30-day TAT is expected to end 29 days after today, so today counts as its first day;
		// trips are 0 for a day ticket.
		onCard(card, C, 1, StubServer.encodeTicket("TAT", "DAYS", 0, TODAY.plusDays(29)));
	}

	@Test
	public void j11_ekTopUpWithinLimits_noLinkedCard_newCardThrough3ds_writtenAtNextTap_cardSaved() throws Exception {
		server.addUser(PHONE, PASS, "Иван", "Петров", "ivan@example.ru");
		// 200000 matches the 2000 in the comment below, so the wallet amount is kept in
		// hundredths.
		StandInCard card = card(D, StubServer.encodeTicket("TRK_EK", "TRIPS", 200000, null));
		AuthMainActivity auth = login(PHONE, PASS);
		tap(auth, card);
		// the wallet holds 2000 of 3000: 300 and 500 of the amounts fit
		choose(auth, 3, 1);
		screenshot(auth, "j11-ek-amount");
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		// With no linked card the app asks first; its positive button leads to the new-card form.
		assertTrue(shadowOf(none).getMessage().toString().startsWith("Отсутствуют привязанные карты"));
		none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Number, expiry from PaymentJobsTest's helper, holder and CVC are typed into the form.
		PaymentJobsTest.cardFields(auth, "4111111111111111", PaymentJobsTest.expiry(2), "IVAN PETROV", "123");
		screenshot(auth, "j11-ek-new-card");
		// The card is taken away before paying, so the write can't follow at once.
		card.setPresent(false);
		auth.findViewById(R.id.reg_card).performClick();
		// The authenticator view marks the 3-D Secure page.
		waitUntil(() -> auth.findViewById(R.id.authenticator) != null);
		PaymentJobsTest.passAcs(auth, "Y");

		// paid; the card has left the phone: the next tap writes
		AlertDialog attach = dialog(R.id.iv_ek);
		screenshot(attach, "j11-ek-attach");
		card.setPresent(true);
		auth.onNewIntent(card.tap());
		// The tap writes the ticket and replaces the waiting dialog with the one offering to keep
		// the bank card.
		AlertDialog done = dialog(R.id.cb_attach_card);
		assertFalse(attach.isShowing());
		// Block 2 now holds 200000 + 50000 = 250000, matching the order amount of 500,00.
		onCard(card, D, 2, StubServer.encodeTicket("TRK_EK", "TRIPS", 250000, null));
		assertEquals("500,00", server.orders().get(0).getString("amount"));

		// saved under a name
		((CheckBox) done.findViewById(R.id.cb_attach_card)).setChecked(true);
		EditText name = done.findViewById(R.id.et_card_name);
		// Checking the box reveals the name field.
		assertEquals(View.VISIBLE, name.getVisibility());
		name.setText("Виза");
		idle();
		screenshot(done, "j11-ek-done");
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After saving, the app switches its main content to the cards list.
		waitUntil(() -> auth.getFragmentManager().findFragmentById(R.id.main_content) instanceof CardsFragment);
		assertEquals("Карта привязана", ShadowToast.getTextOfLatestToast());
		JSONObject b = server.bindings().get(0);
		assertEquals("Виза", b.getString("mnemonic"));
		// The saved card keeps the first six and last four digits of 4111111111111111.
		assertEquals("411111**1111", b.getString("maskedPan"));
	}

	@Test
	public void j11_writeRefusedSendsRpcError_otherCardTappedDoesNotMatch() throws Exception {
		server.addUser(PHONE, PASS, "Иван", "Петров", "ivan@example.ru");
		// A linked card, so payment needs no new-card form.
		server.addBinding(PHONE, "4111111111111111", "203012", "123", "Виза");
		byte[] ticket = StubServer.encodeTicket("TRK_ED", "TRIPS", 5, TODAY.plusDays(10));
		StandInCard card = card(E, ticket);
		AuthMainActivity auth = login(PHONE, PASS);
		tap(auth, card);
		choose(auth, 0, 0);
		waitUntil(() -> auth.findViewById(R.id.tv_sum) != null);
		// the card refuses the write: its sector key is not the server's
		card.setKeyA(8, "FFFFFFFFFFFF");
		// Payment goes ahead; only the write fails.
		auth.onClickPurchase_Remote2(null);
		AlertDialog error = dialog(R.id.tv_error);
		screenshot(error, "j11-write-error");
		assertEquals("Ошибка при записи бесконтактной карты. Ошибка авторизации сектора 8", text(error.getWindow().getDecorView(), R.id.tv_error));
		// The mdOrder of the first, refused order ties the rpcError log line to it.
		String md = server.orders().get(0).getString("mdOrder");
		assertTrue(server.log().contains("rpcError " + md + ": Ошибка авторизации сектора 8"));

		// read again, bought again, and another card tapped for the write
		card.setKeyA(8, "A0A1A2A3A4A5");
		// The tap reads the card again before the second purchase.
		tap(auth, card);
		choose(auth, 0, 0);
		waitUntil(() -> auth.findViewById(R.id.tv_sum) != null);
		// Away again, so the write waits for a tap.
		card.setPresent(false);
		auth.onClickPurchase_Remote2(null);
		dialog(R.id.iv_ek);
		// Card A has a different id from card E, so the card read and the card to write don't
		// match.
		auth.onNewIntent(card(A).tap());
		assertEquals("Номер прочитанной и записываемой карты не совпадает.", text(dialog(R.id.tv_error).getWindow().getDecorView(), R.id.tv_error));
		// Neither attempt sent a write confirmation to the server.
		assertFalse(server.log().stream().anyMatch(l -> l.startsWith("rpcConfirm")));
		// Index 1 is the second order, paid but not written.
		assertFalse(server.orders().get(1).getBoolean("written"));
		// Block 1 still holds the ticket the card started with.
		onCard(card, E, 1, ticket);
	}

	/** Tickets of the card read → type page → value page → price (getPaymentCapabilities.do). */
	private static void choose(AuthMainActivity auth, int type, int value) {
		auth.onClickPurchase_List(null);
		// idle after each click lets the pager rebuild before the next index is set.
		idle();
		pager(auth).setCurrentItem(type, false);
		auth.onClickPurchase_TicketType(null);
		idle();
		pager(auth).setCurrentItem(value, false);
		// The last click asks the server for the price; callers then wait for tv_sum.
		auth.onClickPurchase_TicketValue(null);
	}

	private static void tap(AuthMainActivity auth, StandInCard card) {
		// The tests check pager counts only after this wait for mode 1.
		auth.onNewIntent(card.tap());
		waitUntil(() -> mode(auth) == 1);
	}

	/** The block of sector 8 on the card and in the server's copy. */
	private void onCard(StandInCard card, byte[] id, int block, byte[] expected) {
		// Both sides are compared as upper-case hex, and the string from card.getBlock must match
		// that form.
		HexFormat hex = HexFormat.of().withUpperCase();
		assertEquals(hex.formatHex(expected), card.getBlock(8, block));
		assertEquals(hex.formatHex(expected), hex.formatHex(server.cardBlocks(id)[block]));
	}

	private static int mode(AuthMainActivity a) {
		// Gives -1 when the main content is any other fragment or none, so waits on mode 1 keep
		// polling.
		Fragment f = a.getFragmentManager().findFragmentById(R.id.main_content);
		return f instanceof TicketPurchaseFragment ? ((TicketPurchaseFragment) f).getMode() : -1;
	}

	private static ViewPager pager(Activity a) {
		return a.findViewById(R.id.view_pager);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits for the app's latest dialog to be a shown one with that view. */
	private static AlertDialog dialog(int id) {
		// All three must hold, so an older dismissed dialog or one without the view doesn't end
		// the wait.
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && d.findViewById(id) != null;
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for the app to start activities, builds them and returns the one of that class. */
	private <T extends Activity> T opened(Class<T> cls) {
		// Waits for at least one start, then takes every queued intent, so none is left over for a
		// later call.
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		T found = null;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			// start builds each activity; if several are of the class, the last one is kept.
			Activity a = start(intent);
			if (cls.isInstance(a)) found = cls.cast(a);
		}
		// Fails with the class's name when none matched.
		assertNotNull(cls.getSimpleName(), found);
		return found;
	}
}
