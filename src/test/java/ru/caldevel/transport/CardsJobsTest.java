/*
 * Tests of the linked-card screens: listing, setting the default, renaming, recolouring, deleting
 * and confirming cards, and adding a card through 3-D Secure or a held amount. Each test creates a
 * user on StubServer, logs in, opens the cards list from the side menu, clicks views found by
 * their text, and then checks the server's bindings. Each change makes the app show a new
 * CardsFragment, so reloaded waits for a fragment other than the one held before. hold() reads the
 * held amount and code back from the server log, and confirm() types them in.
 */
package ru.caldevel.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.caldevel.transport.PaymentJobsTest.*;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.bm.transport.fragments.CardsFragment;
import ru.bm.transport.fragments.ThreeDsFragment;

/** J14 manage linked cards, J15 add a card (3-D Secure or a held amount). */
public class CardsJobsTest extends AppTestBase {

	@Test
	public void j14_manageLinkedCards() throws Exception {
		addUser(server);
		// Expiry is given as yyyyMM; the third card's 202001 is past, and it is the card the
		// warning names.
		server.addBinding(PHONE, "5555555555554444", "203012", "321", "Зарплатная");
		server.addBinding(PHONE, "4012888888881881", "203006", "111", "Виза");
		server.addBinding(PHONE, "4111111111111111", "202001", "123", "Старая");
		// a card added elsewhere, still awaiting its held amount
		String session = new JSONObject(post(server.baseUrl() + "authenticate.do", "username", PHONE, "password", PASS)).getString("sessionId");
		post(server.baseUrl() + "createVerifyPayment.do", "sessionId", session, "pan", "5105105105105100", "expiry", "203001",
				"cvc", "555", "cardholderName", "IVAN PETROV", "mnemonic", "Новая", "bindingParams", "{\"color\":\"0,133,62\"}");
		AuthMainActivity main = login(PHONE, PASS);
		// the expired card and the unconfirmed one are named on entry
		String warning = msg();
		assertTrue(warning, warning.contains("просрочены:\n411111**1111") && warning.contains("требуют подтверждения:\n510510**5100"));
		dialog().dismiss();

		CardsFragment list = openCards(main);
		ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
		// The pages are the cards plus one: four bindings here, against a single page when there
		// are none in j15.
		assertEquals(5, pager.getAdapter().getCount());
		// The list opens on index 1, the first card page.
		assertEquals(1, pager.getCurrentItem());
		screenshot(main, "j14-cards");
		pager.setCurrentItem(4, false);
		View page = page(main, "Новая");
		assertNotNull(find(page, "510510**5100"));
		// The expiry 203001 is shown as 01/30.
		assertNotNull(find(page, "01/30"));
		assertEquals("Новая", ((android.widget.TextView) page.findViewById(R.id.tv_mnemonic)).getText().toString());
		// The low bytes 00 85 3E are the 0,133,62 given in bindingParams at creation; the 8F alpha
		// is added by the app.
		assertEquals(0x8F00853E, color(page));
		screenshot(main, "j14-pending");

		// the default card
		AlertDialog menu = cardMenu(main, "Виза");
		screenshot(menu, "j14-menu");
		click(menu.getWindow().getDecorView(), "Сделать основной");
		// Every change shows a new list, so the old fragment is passed in to recognise the new
		// one.
		list = reloaded(main, list);
		// The server keeps these flags as strings.
		assertEquals("true", binding("401288**1881").getString("isDefaultBinding"));
		assertEquals("false", binding("555555**4444").getString("isDefaultBinding"));

		// a new name, typed on the card
		menuItem(main, "Виза", "Переименовать");
		EditText name = (EditText) page(main, "Виза").findViewById(R.id.et_mnemonic);
		assertEquals(View.VISIBLE, name.getVisibility());
		// Cleared first so the typed text replaces the old name.
		name.setText("");
		type(name, "Виза Gold");
		click(main, "Сохранить название");
		list = reloaded(main, list);
		assertEquals("Виза Gold", binding("401288**1881").getString("mnemonic"));

		// a colour from the swatches
		menuItem(main, "Виза Gold", "Изменить цвет");
		AlertDialog colors = dialog();
		screenshot(colors, "j14-colors");
		// Swatch color4 stores 255,195,36.
		colors.findViewById(R.id.color4).performClick();
		list = reloaded(main, list);
		assertEquals("{\"color\":\"255,195,36\"}", binding("401288**1881").getString("bindingParams"));

		// the expired card can't be made the default, it can be deleted
		menu = cardMenu(main, "Старая");
		// The menu of an expired card has no default item.
		assertNull(find(menu.getWindow().getDecorView(), "Сделать основной"));
		click(menu.getWindow().getDecorView(), "Удалить карту");
		list = reloaded(main, list);
		assertEquals("Карта успешно откреплена", ShadowToast.getTextOfLatestToast());
		assertNull(binding("411111**1111"));
		// Deletion goes through updateBinding.do.
		assertTrue(server.log().contains("updateBinding.do -> 0"));

		// the unconfirmed card is confirmed by the held amount; a wrong one is refused and asked again
		menuItem(main, "Новая", "Подтвердить карту");
		// A wrong sum with the right code.
		confirm(dialog(), "0.01", hold()[1]);
		// confirm resets toasts, so only a toast raised by this check can end the wait.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("сумма подтверждения"));
		assertEquals("Внимание!\nНеверный код или сумма подтверждения карты", ShadowToast.getTextOfLatestToast());
		// The dialog stays open for another try.
		assertTrue(dialog().isShowing());
		confirm(dialog(), hold()[0], hold()[1]);
		// bindingStatus 0 marks the card as confirmed.
		waitUntil(() -> "0".equals(binding("510510**5100").optString("bindingStatus")) && "Внимание!\nКарта привязана успешно!".equals(ShadowToast.getTextOfLatestToast()));
		// back in the list, the card keeps its colour
		openCards(main);
		// The colour set at creation survives confirmation.
		assertEquals(0x8F00853E, color(page(main, "Новая")));
	}

	/**
	 * Adds a card through 3-D Secure, makes it the default and gives it a chosen colour.
	 */
	@Test
	public void j15_addCardThrough3DS() throws Exception {
		addUser(server);
		AuthMainActivity main = login(PHONE, PASS);
		openCards(main);
		// With no cards the pager still has one page.
		assertEquals(1, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
		click(main, "Добавить карту");
		CardsFragment form = (CardsFragment) shown(main);
		// Mode 1 is the add-card form.
		assertEquals(1, form.getMode());
		assertEquals("Привязка карты", main.getActionBar().getTitle());
		cardFields(main, "4012888888881881", expiry(3), "IVAN PETROV", "123");
		// leaving the number names the card after it
		assertEquals("CARD_1881", text(main, R.id.et_card_name));
		main.findViewById(R.id.ib_color).performClick();
		idle();
		// Swatch color2 is 62,71,116, seen as 0x3E4774 below and in bindingParams.
		dialog().findViewById(R.id.color2).performClick();
		idle();
		// Choosing a swatch closes the picker.
		assertFalse(dialog().isShowing());
		assertEquals(0x8F3E4774, ((GradientDrawable) ((ImageButton) main.findViewById(R.id.ib_color)).getDrawable()).getColor().getDefaultColor());
		((CheckBox) main.findViewById(R.id.cards_register_default)).setChecked(true);
		screenshot(main, "j15-add");
		click(main, "Привязать карту");
		waitUntil(() -> shown(main) instanceof ThreeDsFragment);
		assertEquals("Привязка карты", main.getActionBar().getTitle());
		passAcs(main, "Y");
		// A new CardsFragment, distinct from the form, marks the end of binding.
		waitUntil(() -> shown(main) instanceof CardsFragment && shown(main) != form);
		assertEquals("Карта успешно привязана.", ShadowToast.getTextOfLatestToast());
		ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertNotNull(find(pager, "CARD_1881"));
		screenshot(main, "j15-added");
		JSONObject b = binding("401288**1881");
		assertEquals("0", b.getString("bindingStatus"));
		assertEquals("true", b.getString("isDefaultBinding"));
		assertEquals("{\"color\":\"62,71,116\"}", b.getString("bindingParams"));
	}

	/**
	 * A card that gets no 3-D Secure page is confirmed by the held amount instead, after a wrong
	 * sum is tried first.
	 */
	@Test
	public void j15_cardWithoutThreeDsIsConfirmedByHeldAmount() throws Exception {
		addUser(server);
		AuthMainActivity main = login(PHONE, PASS);
		openCards(main);
		click(main, "Добавить карту");
		CardsFragment form = (CardsFragment) shown(main);
		cardFields(main, "5105105105105100", expiry(1), "IVAN PETROV", "555");
		click(main, "Привязать карту");
		waitUntil(() -> dialog() != null && dialog().findViewById(R.id.et_confirm_sum) != null);
		screenshot(dialog(), "j15-confirm");
		// 9.99 is tried as a wrong sum.
		confirm(dialog(), "9.99", hold()[1]);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("сумма подтверждения"));
		assertTrue(dialog().isShowing());
		confirm(dialog(), hold()[0], hold()[1]);
		waitUntil(() -> shown(main) instanceof CardsFragment && shown(main) != form);
		assertEquals("Карта успешно привязана.", ShadowToast.getTextOfLatestToast());
		assertEquals("0", binding("510510**5100").getString("bindingStatus"));
		assertNotNull(find(main.findViewById(R.id.view_pager), "CARD_5100"));
	}

	// ---- helpers ----

	/** The cards row of the side menu. */
	static CardsFragment openCards(AuthMainActivity main) {
		ListView menu = (ListView) main.findViewById(R.id.list_slidermenu);
		// Row 3 of the side menu is the cards list, which the title check confirms.
		shadowOf(menu).performItemClick(3);
		idle();
		assertEquals("Мои карты", main.getActionBar().getTitle());
		return (CardsFragment) shown(main);
	}

	/** Waits for the card list the app shows again after a change. */
	static CardsFragment reloaded(AuthMainActivity main, CardsFragment old) {
		waitUntil(() -> shown(main) instanceof CardsFragment && shown(main) != old);
		return (CardsFragment) shown(main);
	}

	/** Pages to the card with that name; its page. */
	static View page(AuthMainActivity main, String name) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
		// Starts at index 1 and pages forward until the name shows; the name must be on some card
		// page.
		for (int i = 1; find(pager, name) == null; i++) {
			pager.setCurrentItem(i, false);
			idle();
		}
		View v = find(pager, name);
		while (v.getParent() != pager) v = (View) v.getParent();
		return v;
	}

	/** The card's menu: a long press on it. */
	static AlertDialog cardMenu(AuthMainActivity main, String name) {
		page(main, name).performLongClick();
		idle();
		return dialog();
	}

	static void menuItem(AuthMainActivity main, String card, String item) {
		click(cardMenu(main, card).getWindow().getDecorView(), item);
	}

	static int color(View page) {
		// The fill colour of the card image's GradientDrawable.
		return ((GradientDrawable) ((ImageView) page.findViewById(R.id.my_card)).getDrawable()).getColor().getDefaultColor();
	}

	static void confirm(AlertDialog d, String sum, String code) {
		EditText s = (EditText) d.findViewById(R.id.et_confirm_sum), c = (EditText) d.findViewById(R.id.et_confirm_code);
		// The fields are cleared so a retry doesn't append to earlier input.
		s.setText("");
		c.setText("");
		type(s, sum);
		type(c, code);
		d.findViewById(R.id.add_cards_confirm).performClick();
		// Toasts are reset after the click but before idle runs the reply, so the callers' waits
		// see only the reply's toast.
		ShadowToast.reset();
		idle();
	}

	/** The held amount (typed with a point, as the decimal field takes it here) and code of the last card check, from the bank statement. */
	String[] hold() {
		String[] r = null;
		for (String l : server.log()) {
			// The last matching line wins, so the newest check is returned, or null if there is
			// none; "HOLD x amount 1,23 merchant *CODE456*" gives {"1.23", "456"}.
			Matcher m = Pattern.compile("HOLD \\S+ amount (\\S+) merchant \\*CODE(\\d+)\\*").matcher(l);
			if (m.find()) r = new String[] { m.group(1).replace(',', '.'), m.group(2) };
		}
		return r;
	}

	JSONObject binding(String maskedPan) {
		for (JSONObject b : server.bindings())
			if (b.optString("maskedPan").equals(maskedPan)) return b;
		// null when nothing matches, which the tests use to assert a deletion.
		return null;
	}
}
