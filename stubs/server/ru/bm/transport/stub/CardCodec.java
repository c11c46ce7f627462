package ru.bm.transport.stub;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the bank's transport server (not the real server; see StubServer): how
 * the stand-in keeps a transport card's tickets in the card's MIFARE Classic blocks, and its tariffs.
 * The app never reads these bytes; it only carries them between the card and the server (the
 * rpcData form agreed with the NFC layer: hex blocks of sector SECTOR, authenticated with key A = KEY).
 *
 * Sector 8 of a MIFARE Classic 1K card:
 *   block 0  header: 'T' 'K' 0x01, the 10-digit card number in BCD (bytes 3-7), zeros, checksum (14-15)
 *   block 1  ticket of ticketCode 1: trips or days of TRK_ED, TRK_90_MIN or TAT
 *   block 2  ticket of ticketCode 3: the EK wallet (TRK_EK)
 *   block 3  sector trailer: key A, access bits FF078069, key B FFFFFFFFFFFF
 * A ticket block: byte 0 ticketCode; byte 1 type (0 none, 1 TRK_ED, 2 TRK_90_MIN, 3 TAT, 4 TRK_EK);
 *   byte 2 top-up kind (0 none, 1 TRIPS, 2 DAYS); bytes 3-6 value, big-endian (trips left, or the
 *   wallet balance in kopecks); bytes 7-8 valid until, big-endian days since 2000-01-01 (0 = no end);
 *   bytes 9-13 zero; bytes 14-15 checksum = sum of bytes 0-13, big-endian. The header has the same checksum.
 */
public final class CardCodec {
	public static final int SECTOR = 8;
	public static final String KEY = "A0A1A2A3A4A5";
	static final String[] TYPES = { "", "TRK_ED", "TRK_90_MIN", "TAT", "TRK_EK" };
	static final String[] TOPUPS = { "", "TRIPS", "DAYS" };
	static final String[] KIND_NAMES = { "", "Единый", "90 минут", "ТАТ", "Кошелёк" };
	static final LocalDate EPOCH = LocalDate.of(2000, 1, 1);
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	static final BigDecimal WALLET_MAX = new BigDecimal("3000.00"), WALLET_MIN = new BigDecimal("1.00");
	static final int MAX_TRIPS = 100;
	static final HexFormat HEX = HexFormat.of().withUpperCase();

	/** A tariff: what a ticket of ticketCode 1 gets (trips, days of validity), or the wallet top-up. */
	static final class Offer {
		final String id, type, topUp, name; final BigDecimal price; final int trips, days;
		Offer(String id, String type, String topUp, String name, String price, int trips, int days) {
			this.id = id; this.type = type; this.topUp = topUp; this.name = name;
			this.price = price == null ? null : new BigDecimal(price); this.trips = trips; this.days = days;
		}
	}

	static final Offer[] OFFERS = {
		new Offer("101", "TRK_ED", "TRIPS", "Единый, 1 поездка", "60.00", 1, 5),
		new Offer("102", "TRK_ED", "TRIPS", "Единый, 2 поездки", "120.00", 2, 5),
		new Offer("120", "TRK_ED", "TRIPS", "Единый, 20 поездок", "1000.00", 20, 45),
		new Offer("130", "TRK_ED", "DAYS", "Единый, 30 дней", "2000.00", 0, 30),
		new Offer("201", "TRK_90_MIN", "TRIPS", "90 минут, 1 поездка", "70.00", 1, 5),
		new Offer("220", "TRK_90_MIN", "TRIPS", "90 минут, 20 поездок", "1300.00", 20, 45),
		new Offer("301", "TAT", "TRIPS", "ТАТ, 1 поездка", "40.00", 1, 5),
		new Offer("330", "TAT", "DAYS", "ТАТ, 30 дней", "1200.00", 0, 30),
		new Offer("401", "TRK_EK", "TRIPS", "Пополнение кошелька", null, 0, 0) };

	private CardCodec() { }

	static Offer offer(String id) {
		for (Offer o : OFFERS)
			if (o.id.equals(id)) return o;
		return null;
	}

	/** Block index in the sector of a ticketCode: 1 -> 1, 3 -> 2, else -1. */
	static int slot(int ticketCode) {
		return ticketCode == 1 ? 1 : ticketCode == 3 ? 2 : -1;
	}

	/** A ticket block; type "" makes an empty ticket of that code, until null means no end. */
	public static byte[] encodeTicket(int ticketCode, String type, String topUpType, long value, LocalDate until) {
		byte[] b = new byte[16];
		b[0] = (byte) ticketCode;
		b[1] = (byte) index(TYPES, type);
		b[2] = (byte) index(TOPUPS, topUpType == null ? "" : topUpType);
		for (int i = 0; i < 4; i++) b[3 + i] = (byte) (value >>> (24 - 8 * i));
		int days = until == null ? 0 : (int) ChronoUnit.DAYS.between(EPOCH, until);
		b[7] = (byte) (days >>> 8);
		b[8] = (byte) days;
		return seal(b);
	}

	static byte[] header(String number) {
		byte[] b = new byte[16];
		b[0] = 'T'; b[1] = 'K'; b[2] = 1;
		for (int i = 0; i < 5; i++) b[3 + i] = (byte) (((number.charAt(2 * i) - '0') << 4) | (number.charAt(2 * i + 1) - '0'));
		return seal(b);
	}

	/** The card number of a header block, or null when it is no header of this layout. */
	static String number(byte[] b) {
		if (b.length != 16 || b[0] != 'T' || b[1] != 'K' || b[2] != 1 || !sealed(b)) return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 3; i < 8; i++) sb.append((b[i] >> 4) & 15).append(b[i] & 15);
		return sb.toString();
	}

	static byte[] trailer() {
		return HEX.parseHex(KEY + "FF078069" + "FFFFFFFFFFFF");
	}

	static byte[] seal(byte[] b) {
		int sum = 0;
		for (int i = 0; i < 14; i++) sum += b[i] & 255;
		b[14] = (byte) (sum >>> 8);
		b[15] = (byte) sum;
		return b;
	}

	static boolean sealed(byte[] b) {
		byte[] c = seal(b.clone());
		return c[14] == b[14] && c[15] == b[15];
	}

	/** A ticket block that is sound and sits at the block of its code. */
	static boolean validTicket(byte[] b, int slot) {
		return b.length == 16 && sealed(b) && slot(b[0]) == slot && b[1] >= 0 && b[1] < TYPES.length && b[2] >= 0 && b[2] < TOPUPS.length;
	}

	static long value(byte[] b) {
		long v = 0;
		for (int i = 3; i < 7; i++) v = (v << 8) | (b[i] & 255);
		return v;
	}

	static LocalDate until(byte[] b) {
		int days = ((b[7] & 255) << 8) | (b[8] & 255);
		return days == 0 ? null : EPOCH.plusDays(days);
	}

	/** Whether the ticket holds something usable today. */
	static boolean active(byte[] b, LocalDate today) {
		if (b[1] == 0) return false;
		if (b[1] == 4) return true;
		LocalDate u = until(b);
		return (u == null || !u.isBefore(today)) && (b[2] == 2 || value(b) > 0);
	}

	static String money(BigDecimal m) {
		return m.setScale(2).toPlainString().replace('.', ',');
	}

	/** What is left on the ticket, as shown with the order: trips, "до dd.MM.yyyy", or the balance. */
	static String left(byte[] b, LocalDate today) {
		if (!active(b, today)) return "";
		if (b[1] == 4) return money(BigDecimal.valueOf(value(b), 2));
		return b[2] == 1 ? Long.toString(value(b)) : "до " + until(b).format(DAY);
	}

	/** The currentServices of a ticket block, as TicketInfoPagerAdapter reads them. */
	static JSONArray current(byte[] b, LocalDate today) throws JSONException {
		JSONArray a = new JSONArray();
		if (!active(b, today)) return a;
		JSONArray param = new JSONArray();
		if (b[1] == 4) {
			param.put(new JSONObject().put("name", "Баланс").put("value", money(BigDecimal.valueOf(value(b), 2)) + " руб"));
		} else {
			if (b[2] == 1) param.put(new JSONObject().put("name", "Осталось поездок").put("value", Long.toString(value(b))));
			if (until(b) != null) param.put(new JSONObject().put("name", "Срок действия").put("value", "до " + until(b).format(DAY)));
		}
		a.put(new JSONObject().put("name", KIND_NAMES[b[1]]).put("type", TYPES[b[1]]).put("param", param));
		return a;
	}

	/**
	 * The availableServices of a ticket block: the wallet takes a top-up up to WALLET_MAX; a ticket
	 * of code 1 takes any offer when it holds nothing usable, else only more of the same type and
	 * kind (trips up to MAX_TRIPS).
	 */
	static List<JSONObject> available(byte[] b, LocalDate today) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		boolean active = active(b, today);
		for (Offer o : OFFERS) {
			BigDecimal min = o.price, max = o.price;
			if (b[0] == 3) {
				if (!o.type.equals("TRK_EK")) continue;
				min = WALLET_MIN;
				max = WALLET_MAX.subtract(BigDecimal.valueOf(active ? value(b) : 0, 2));
				if (max.compareTo(min) < 0) continue;
			} else if (o.type.equals("TRK_EK") || active && (!o.type.equals(TYPES[b[1]]) || !o.topUp.equals(TOPUPS[b[2]])
					|| o.trips > 0 && value(b) + o.trips > MAX_TRIPS))
				continue;
			l.add(new JSONObject().put("type", o.type).put("topUpType", o.topUp).put("name", o.name)
					.put("priceMin", min.toPlainString()).put("priceMax", max.toPlainString()).put("rpcServiceId", o.id));
		}
		return l;
	}

	/** The tickets of a card as rpcStatus.do answers them (rpcData.tickets). */
	static JSONArray tickets(String number, byte[][] blocks, LocalDate today) throws JSONException {
		JSONArray a = new JSONArray();
		for (int slot = 1; slot <= 2; slot++)
			a.put(new JSONObject().put("ticketNo", number).put("ticketCode", (int) blocks[slot][0])
					.put("currentServices", current(blocks[slot], today))
					.put("availableServices", new JSONArray(available(blocks[slot], today))));
		return a;
	}

	/** The ticket block after a paid offer is loaded onto it. */
	static byte[] apply(byte[] b, Offer o, BigDecimal amount, LocalDate today) {
		boolean active = active(b, today);
		if (b[0] == 3) return encodeTicket(3, "TRK_EK", "TRIPS", (active ? value(b) : 0) + amount.movePointRight(2).longValueExact(), null);
		if (active && o.topUp.equals("TRIPS")) {
			LocalDate u = today.plusDays(o.days);
			return encodeTicket(1, o.type, o.topUp, value(b) + o.trips, until(b) != null && until(b).isAfter(u) ? until(b) : u);
		}
		if (active) return encodeTicket(1, o.type, o.topUp, 0, (until(b) == null || until(b).isBefore(today) ? today : until(b)).plusDays(o.days));
		return encodeTicket(1, o.type, o.topUp, o.trips, today.plusDays(o.days - (o.topUp.equals("DAYS") ? 1 : 0)));
	}

	static int index(String[] a, String v) {
		for (int i = 0; i < a.length; i++)
			if (a[i].equals(v)) return i;
		throw new IllegalArgumentException("unknown: " + v);
	}
}
