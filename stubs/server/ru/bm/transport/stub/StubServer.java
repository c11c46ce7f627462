package ru.bm.transport.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the bank's transport server of the app (not the real server): a small server of the
 * app's own API, written from the app's callers, for runs and tests on this machine. It listens on
 * 127.0.0.1 only; the app reaches it through the SERVER_URL setting (BM_SETTINGS preferences) set to
 * baseUrl(). Run: mvn -q test-compile exec:java -Dexec.args=8080 (port, default 8080); tests:
 * StubServer.start(0).
 *
 * API: form-encoded POSTs to /app/3/troyka/<method>.do, JSON replies. "errorCode" is the string "0"
 * on success, else one of the app's codes, with "errorDesc" and "errorMessage":
 *   the codes of the app's kody_otvetov array (1 bad request, 2 unknown or expired session, 3 wrong
 *   login or password, 4 no such user, 5 already registered, 6-8 wrong phone/e-mail/password, 10 not
 *   allowed now, 11 fields missing, 12 wrong current password, 13-18 bank card, 20-22 order, 25 service
 *   off, 26-34 transport card, 40 social network), and
 *   24 payment refused, sub-code in errorDesc (6 wrong CVC or 3-D Secure not passed, 2 declined,
 *      61 over the operation amount, 65 no payments left, 121 over the month amount)
 *   99 wrong confirmation amount or code   106 wrong SMS code   107 wrong SMS code three times
 * State is kept in memory; every answer is computed from what was sent. What a user would get by SMS
 * or see in a bank statement is written to log() (and System.out):
 *   "SMS <phone> code <code>", "SMS <phone> password <password>",
 *   "HOLD <maskedPan> amount <1,50> merchant *CODE<code>*".
 * Rules: a PAN starting with 4 is enrolled in 3-D Secure: createVerifyPayment.do then answers the
 * ACS fields (acsUrl, MD, PaReq, TermUrl, completeUrl), and the ACS page of this server posts its
 * form (MD, PaRes) to TermUrl, which confirms (PaRes "Y:"+PaReq) or declines ("N:"+PaReq) and
 * redirects to completeUrl. Other cards are verified by a held amount and a code, given back to
 * completeVerifyPayment.do; such cards ask for their CVC on every payment (cvcRequired). Payment
 * with a new card always goes through the ACS page. Sessions expire after setSessionTimeout()
 * (default 10 minutes) without a call. Card blocks and tariffs: CardCodec.
 */
public final class StubServer {
	static final String API = "/app/3/troyka/";
	static final String TICKETS = "272", REMOTE = "322";
	static final BigDecimal OP_LIMIT = new BigDecimal("15000.00"), MONTH_AMOUNT = new BigDecimal("50000.00");
	static final int DAY_PAYMENTS = 10, MONTH_PAYMENTS = 50;
	static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
	static final DateTimeFormatter HISTORY = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");

	/** A refusal: errorCode, errorDesc (sub-code of 24) and the message. */
	static final class Fail extends RuntimeException {
		final String code, desc;
		Fail(String code, String desc, String message) { super(message); this.code = code; this.desc = desc; }
	}

	static final class User {
		String id, phone, password, firstName, lastName, email, avatar, smsCode;
		boolean confirmed; int smsTries;
		final Map<String, String> social = new TreeMap<>();	// network -> login in that network
	}

	static final class Session {
		String id, cardSerial;	// cardSerial: the transport card read last in this session
		User user; long lastUse;
		Order writing;	// the order whose blocks rpcWrite.do handed out
		final Map<String, JSONObject> profiles = new TreeMap<>();	// network -> profile typed on the login page
	}

	static final class Binding {
		String id, pan, expiry, holder, cvc, mnemonic, color = "", status, holdCode;
		User user; Order verify; BigDecimal hold; boolean isDefault; int tries;
		boolean cvcRequired() { return !pan.startsWith("4"); }
	}

	static final class Order {
		String mdOrder, kind, serviceId = "", paReq, refnum, status = "CREATED", cardSerial, pan, expiry, holder, cvc, maskedPan = "";
		User user; Binding binding; CardCodec.Offer offer; LocalDateTime paid;
		BigDecimal amount = BigDecimal.ZERO, commission = BigDecimal.ZERO;
		JSONObject serviceParams = new JSONObject();
		int slot; byte[] pendingBlock; boolean written;
	}

	static final class Card { String serial, number; byte[][] blocks = new byte[4][]; }

	private final HttpServer http;
	private final String root;
	private final Random rnd = new Random();
	private final List<String> log = new ArrayList<>();
	private final Map<String, User> users = new LinkedHashMap<>();	// by phone
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Object[]> socialAuths = new HashMap<>();	// token -> {network, session}
	private final List<Binding> bindings = new ArrayList<>();
	private final Map<String, Order> orders = new LinkedHashMap<>();
	private final Map<String, Card> cards = new LinkedHashMap<>();	// by serial (hex)
	private final Map<String, String> links = new HashMap<>();	// rpcRead link -> serial
	private boolean remoteTopUp = true;
	private int catalogueVersion = 1, seq;
	private long sessionTimeout = 10 * 60 * 1000L;
	private long cardSeq = 3000000000L;

	private StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		root = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in transport server at " + s.baseUrl() + " (set it as SERVER_URL)");
		Thread.currentThread().join();
	}

	// ---- API for tests ----

	/** Starts on 127.0.0.1:port (0 = a free port). */
	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		s.http.start(); return s;
	}

	public String baseUrl() { return root + API; }
	public void stop() { http.stop(0); }
	public synchronized List<String> log() { return new ArrayList<>(log); }
	/** Remote top-up (payee 322 in the catalogue) on or off. */
	public synchronized void setRemoteTopUp(boolean on) { remoteTopUp = on; catalogueVersion++; }
	public synchronized void setSessionTimeout(long millis) { sessionTimeout = millis; }

	/** A confirmed user; returns its userId. */
	public synchronized String addUser(String phone, String password, String firstName, String lastName, String email) {
		User u = newUser(phone(phone), password, firstName, lastName, email);
		u.confirmed = true;
		return u.id;
	}

	/** Links a social-network account (network "FB"/"VK", login typed on the login page) to a user. */
	public synchronized void linkSocial(String phone, String network, String login) {
		link(users.get(phone(phone)), network, login);
	}

	/** A confirmed bank card of a user (expiry YYYYMM); returns its bindingId. */
	public synchronized String addBinding(String phone, String pan, String expiry, String cvc, String mnemonic) {
		Binding b = newBinding(users.get(phone(phone)), pan, expiry, "CARD HOLDER", cvc, mnemonic);
		b.status = "0";
		return b.id;
	}

	/**
	 * A transport card with the given ticket blocks (encodeTicket; the others stay empty). Returns
	 * its sector blocks (sector -> 4 blocks of 16 bytes, trailer last) for the stand-in NFC card.
	 */
	public synchronized Map<Integer, byte[][]> putCard(byte[] serial, byte[]... tickets) {
		Card c = new Card();
		c.serial = CardCodec.HEX.formatHex(serial); c.number = Long.toString(++cardSeq);
		c.blocks[0] = CardCodec.header(c.number);
		c.blocks[1] = CardCodec.encodeTicket(1, "", "", 0, null);
		c.blocks[2] = CardCodec.encodeTicket(3, "", "", 0, null);
		c.blocks[3] = CardCodec.trailer();
		for (byte[] t : tickets) c.blocks[CardCodec.slot(t[0])] = t.clone();
		cards.put(c.serial, c);
		return Collections.singletonMap(CardCodec.SECTOR, cardBlocks(serial));
	}

	/** A ticket block: type TRK_ED/TRK_90_MIN/TAT (trips or days) or TRK_EK (value = balance in kopecks). */
	public static byte[] encodeTicket(String type, String topUpType, long value, LocalDate until) {
		return CardCodec.encodeTicket(type.equals("TRK_EK") ? 3 : 1, type, topUpType, value, until);
	}


	/** The server's copy of the card's sector blocks (as last read or written). */
	public synchronized byte[][] cardBlocks(byte[] serial) {
		byte[][] b = cards.get(CardCodec.HEX.formatHex(serial)).blocks;
		return new byte[][] { b[0].clone(), b[1].clone(), b[2].clone(), b[3].clone() };
	}

	/** What was recorded: one JSON object per order (verify payments included). */
	public synchronized List<JSONObject> orders() {
		List<JSONObject> l = new ArrayList<>();
		for (Order o : orders.values())
			l.add(obj("mdOrder", o.mdOrder, "kind", o.kind, "status", o.status, "phone", o.user.phone, "serviceId", o.serviceId,
					"amount", money(o.amount), "commission", money(o.commission), "serviceParams", o.serviceParams,
					"bindingId", o.binding == null ? null : o.binding.id, "maskedPan", o.maskedPan, "written", o.written));
		return l;
	}

	/** What was recorded: one JSON object per bank card binding. */
	public synchronized List<JSONObject> bindings() {
		List<JSONObject> l = new ArrayList<>();
		for (Binding b : bindings) {
			JSONObject j = bindingJson(b, true, null);
			put(j, "phone", b.user.phone);
			l.add(j);
		}
		return l;
	}

	// ---- HTTP ----

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
			if (path.startsWith(API)) api(ex, path.substring(API.length()), p);
			else if (path.equals("/catalogue")) { log("catalogue cat-" + catalogueVersion); send(ex, 200, "application/json", catalogue().toString()); }
			else if (path.equals("/social/auth")) redirect(ex, root + "/social/login?token=" + text(p, "token"));
			else if (path.equals("/social/login")) socialPage(ex, p);
			else if (path.equals("/acs")) acsPage(ex, p);
			else if (path.equals("/acs/term")) acsTerm(ex, p);
			else if (path.equals("/social/complete") || path.equals("/acs/complete")) html(ex, 200, "<p>Готово. Вернитесь в приложение.</p>");
			else if (path.equals("/info/deal"))
				html(ex, 200, "<h3>Договор оферты</h3><p>Страница стенда сервера: условия покупки билетов и пополнения "
						+ "транспортных карт банковской картой.</p>");
			else html(ex, 404, "Не найдено");
		} catch (Fail f) {
			html(ex, 400, esc(f.getMessage()));
		} catch (Exception e) {
			html(ex, 500, esc(e.toString()));
		} finally { ex.close(); }
	}

	private void api(HttpExchange ex, String method, Map<String, String> p) throws IOException {
		JSONObject reply;
		try {
			reply = call(method, p);
			if (reply == null) { html(ex, 404, "Нет метода " + esc(method)); return; }
			reply.put("errorCode", "0");
		} catch (Fail f) {
			reply = obj("errorCode", f.code, "errorDesc", f.desc, "errorMessage", f.getMessage());
		} catch (JSONException | RuntimeException e) {
			reply = obj("errorCode", "1", "errorDesc", "", "errorMessage", "Некорректные данные запроса: " + e.getMessage());
		}
		log(method + " -> " + reply.optString("errorCode") + (reply.optString("errorMessage").isEmpty() ? "" : " " + reply.optString("errorMessage")));
		send(ex, 200, "application/json", reply.toString());
	}

	private JSONObject call(String m, Map<String, String> p) throws JSONException {
		switch (m) {
		case "authenticate.do": return authenticate(p);
		case "register.do": return register(p);
		case "completeRegistration.do": return completeRegistration(p);
		case "getUser.do": return getUser(p);
		case "changeUser.do": return changeUser(p);
		case "changePassword.do": return changePassword(p);
		case "resetPassword.do": return resetPassword(p);
		case "renewUserSession.do": session(p, true); return new JSONObject();
		case "authInSocialNetwork.do": return authInSocialNetwork(p);
		case "getAuthenticationStatus.do": return getAuthenticationStatus(p);
		case "getProfileFromSocialNetwork.do": return getProfileFromSocialNetwork(p);
		case "detachSocialNetwork.do": return detachSocialNetwork(p);
		case "getServices.do": return getServices(p);
		case "getInfo.do": return obj("categories", new JSONArray().put(obj("name", "deal", "url", root + "/info/deal")));
		case "createVerifyPayment.do": return createVerifyPayment(p);
		case "completeVerifyPayment.do": return completeVerifyPayment(p);
		case "getBindings.do": return getBindings(p);
		case "changeBindingParameters.do": return changeBindingParameters(p);
		case "updateBinding.do": return updateBinding(p);
		case "getPaymentCapabilities.do": return getPaymentCapabilities(p);
		case "payment.do": return payment(p);
		case "getPaymentResult.do": return getPaymentResult(p);
		case "createBindingByPayment.do": return createBindingByPayment(p);
		case "getPage.do": return getPage(p);
		case "rpcRead.do": return rpcRead(p);
		case "rpcStatus.do": return rpcStatus(p);
		case "rpcWrite.do": return rpcWrite(p);
		case "rpcConfirm.do": return rpcConfirm(p);
		case "rpcError.do": return rpcError(p);
		default: return null;
		}
	}

	// ---- users and sessions ----

	private JSONObject authenticate(Map<String, String> p) {
		User u = users.get(phone(p.get("username")));
		if (u == null || !u.confirmed || !u.password.equals(p.get("password"))) throw fail("3", "Неверный логин или пароль");
		return obj("userId", u.id, "sessionId", newSession(u).id);
	}

	private JSONObject register(Map<String, String> p) {
		String phone = phone(p.containsKey("phone") ? p.get("phone") : p.get("username"));
		if (phone.length() != 10) throw fail("6", "Неверный номер телефона");
		if (text(p, "password").isEmpty() || !text(p, "email").contains("@") || text(p, "firstName").isEmpty() || text(p, "lastName").isEmpty())
			throw fail("11", "Заполнены не все данные профиля");
		User old = users.get(phone);
		if (old != null && old.confirmed) throw fail("5", "Пользователь с таким номером телефона уже зарегистрирован");
		User u = newUser(phone, p.get("password"), text(p, "firstName"), text(p, "lastName"), text(p, "email"));
		u.avatar = p.get("avatar");
		u.smsCode = digits(6);
		Session s = optSession(p);
		if (s == null || s.user != null && s.user.confirmed) s = newSession(null);
		s.user = u;
		log("SMS " + phone + " code " + u.smsCode);
		return obj("userId", u.id, "sessionId", s.id);
	}

	private JSONObject completeRegistration(Map<String, String> p) throws JSONException {
		Session s = session(p, false);
		User u = s.user;
		if (u == null || p.get("userId") != null && !u.id.equals(p.get("userId"))) throw fail("4", "Регистрация не найдена");
		if (u.confirmed) return new JSONObject();
		if (!u.smsCode.equals(text(p, "verificationCode"))) {
			if (++u.smsTries < 3) throw fail("106", "Неверный код подтверждения");
			users.remove(u.phone);
			s.user = null;
			throw fail("107", "Неверный код подтверждения. Повторите регистрацию");
		}
		u.confirmed = true;
		for (Map.Entry<String, JSONObject> e : s.profiles.entrySet()) link(u, e.getKey(), e.getValue().getString("login"));
		return new JSONObject();
	}

	private JSONObject getUser(Map<String, String> p) {
		User u = session(p, true).user;
		return obj("userId", u.id, "phone", u.phone, "firstName", u.firstName, "lastName", u.lastName, "email", u.email, "avatar", u.avatar);
	}

	private JSONObject changeUser(Map<String, String> p) {
		User u = session(p, true).user;
		if (p.get("email") != null && !p.get("email").contains("@")) throw fail("7", "Неверный адрес электронной почты");
		u.email = p.getOrDefault("email", u.email).trim();
		u.firstName = p.getOrDefault("firstName", u.firstName).trim();
		u.lastName = p.getOrDefault("lastName", u.lastName).trim();
		u.avatar = p.getOrDefault("avatar", u.avatar);
		return new JSONObject();
	}

	private JSONObject changePassword(Map<String, String> p) {
		User u = session(p, true).user;
		if (!u.password.equals(p.get("password"))) throw fail("12", "Неверный текущий пароль");
		if (text(p, "newPassword").isEmpty()) throw fail("8", "Пустой новый пароль");
		u.password = p.get("newPassword");
		return new JSONObject();
	}

	private JSONObject resetPassword(Map<String, String> p) {
		User u = users.get(phone(p.get("username")));
		if (u == null || !u.confirmed || p.get("email") != null && !u.email.equalsIgnoreCase(p.get("email").trim()))
			throw fail("4", "Пользователь с таким телефоном и адресом почты не найден");
		u.password = digits(6);
		log("SMS " + u.phone + " password " + u.password);
		return new JSONObject();
	}

	private User newUser(String phone, String password, String firstName, String lastName, String email) {
		User u = new User();
		u.id = "U" + (++seq);
		u.phone = phone; u.password = password; u.firstName = firstName; u.lastName = lastName; u.email = email;
		users.put(phone, u);
		return u;
	}

	private Session newSession(User u) {
		Session s = new Session();
		s.id = UUID.randomUUID().toString().replace("-", ""); s.user = u; s.lastUse = System.currentTimeMillis();
		sessions.put(s.id, s);
		return s;
	}

	/** The caller's live session, or null; a call keeps it alive. */
	private Session optSession(Map<String, String> p) {
		String id = p.get("sessionId");
		Session s = id == null ? null : sessions.get(id);
		if (s == null) return null;
		long now = System.currentTimeMillis();
		if (now - s.lastUse > sessionTimeout) { sessions.remove(id); log("session expired " + id); return null; }
		s.lastUse = now;
		return s;
	}

	/** The caller's session (of a registered user if needUser), else error 2. */
	private Session session(Map<String, String> p, boolean needUser) {
		Session s = optSession(p);
		if (s == null || needUser && (s.user == null || !s.user.confirmed)) throw fail("2", "Сессия не найдена или истекла");
		return s;
	}

	// ---- social networks ----

	private JSONObject authInSocialNetwork(Map<String, String> p) {
		String net = network(p.get("socialNetwork"));
		Session s = optSession(p);
		if (s == null) s = newSession(null);
		String token = UUID.randomUUID().toString();
		socialAuths.put(token, new Object[] { net, s });
		return obj("sessionId", s.id, "redirectUrl", root + "/social/auth?token=" + token, "completeUrl", root + "/social/complete?token=" + token);
	}

	/**
	 * The network's login page, reached from redirectUrl (/social/auth, the server's entry, as a real server hands over
	 * to the network): GET shows the form, its POST keeps the profile and goes on to completeUrl.
	 */
	private void socialPage(HttpExchange ex, Map<String, String> p) throws IOException {
		String token = text(p, "token");
		Object[] auth = socialAuths.get(token);
		if (auth == null) throw fail("1", "Ссылка входа устарела");
		String net = (String) auth[0], login = text(p, "login");
		Session s = (Session) auth[1];
		if (!ex.getRequestMethod().equals("POST") || login.isEmpty()) {
			StringBuilder f = new StringBuilder("<h3>Вход через " + net + " (страница стенда)</h3><form method=\"post\" action=\"/social/login\">"
					+ "<input type=\"hidden\" name=\"token\" value=\"" + esc(token) + "\">");
			String[][] fields = { { "login", "Логин" }, { "phone", "Телефон" }, { "firstName", "Имя" }, { "lastName", "Фамилия" }, { "email", "E-mail" } };
			for (String[] fl : fields) f.append("<p>").append(fl[1]).append(" <input name=\"").append(fl[0]).append("\"></p>");
			html(ex, 200, f.append("<input type=\"submit\" value=\"Войти\"></form>").toString());
			return;
		}
		s.profiles.put(net, obj("login", login, "phone", phone(p.get("phone")), "firstName", text(p, "firstName"),
				"lastName", text(p, "lastName"), "email", text(p, "email")));
		if (s.user != null && s.user.confirmed) link(s.user, net, login);
		else if (s.user == null)
			for (User u : users.values())
				if (u.confirmed && login.equals(u.social.get(net))) s.user = u;
		socialAuths.remove(token);
		log("social " + net + " login " + login + (s.user != null && s.user.confirmed ? " -> user " + s.user.phone : ""));
		redirect(ex, root + "/social/complete?token=" + token);
	}

	private JSONObject getAuthenticationStatus(Map<String, String> p) {
		Session s = session(p, false);
		if (s.user != null && s.user.confirmed)
			return obj("socialNetworks", new JSONArray(s.user.social.keySet()), "isRegistered", true, "userId", s.user.id);
		return obj("socialNetworks", new JSONArray(s.profiles.keySet()), "isRegistered", false);
	}

	private JSONObject getProfileFromSocialNetwork(Map<String, String> p) throws JSONException {
		JSONObject prof = session(p, false).profiles.get(network(p.get("socialNetwork")));
		if (prof == null) throw fail("40", "Профиль социальной сети не получен");
		return obj("phone", prof.getString("phone"), "firstName", prof.getString("firstName"), "lastName", prof.getString("lastName"), "email", prof.getString("email"));
	}

	private JSONObject detachSocialNetwork(Map<String, String> p) throws JSONException {
		Session s = session(p, false);
		for (String net : list(p.get("socialNetworks"))) {
			s.profiles.remove(network(net));
			if (s.user != null) s.user.social.remove(net);
		}
		return new JSONObject();
	}

	private void link(User u, String net, String login) {
		for (User o : users.values())
			if (login.equals(o.social.get(network(net)))) o.social.remove(net);
		u.social.put(net, login);
	}

	private static String network(String n) {
		if (!"FB".equals(n) && !"VK".equals(n)) throw fail("1", "Неизвестная социальная сеть: " + n);
		return n;
	}

	// ---- catalogue ----

	private JSONObject getServices(Map<String, String> p) {
		session(p, true);
		String version = "cat-" + catalogueVersion;
		return obj("actual", version.equals(p.get("currentVersion")), "downloadUrl", root + "/catalogue", "updateRequired", false, "version", version);
	}

	private JSONObject catalogue() {
		JSONArray payees = new JSONArray().put(obj("id", Integer.parseInt(TICKETS), "name", "Билеты на транспортную карту"));
		if (remoteTopUp) payees.put(obj("id", Integer.parseInt(REMOTE), "name", "Удаленное пополнение"));
		return obj("errorCode", "0", "version", "cat-" + catalogueVersion,
				"categories", new JSONArray().put(obj("id", 1, "name", "Транспорт", "payees", payees)));
	}

	// ---- bank cards ----

	private JSONObject createVerifyPayment(Map<String, String> p) throws JSONException {
		User u = session(p, true).user;
		String pan = pan(p);
		for (Binding o : bindings)
			if (o.user == u && o.pan.equals(pan)) throw fail("18", "Эта карта уже привязана");
		if (!text(p, "cvc").matches("\\d{3}")) throw fail("17", "Неверный код CVC2/CVV2");
		String color = color(p.get("bindingParams"));
		Binding b = newBinding(u, pan, expiry(p.get("expiry")), text(p, "cardholderName"), p.get("cvc"), p.get("mnemonic"));
		b.status = "2"; b.color = color;
		if ("true".equals(p.get("isDefaultBinding"))) makeDefault(b);
		Order o = newOrder(u, "VERIFY");
		o.binding = b; o.maskedPan = masked(pan); b.verify = o;
		orders.put(o.mdOrder, o);
		JSONObject r = obj("mdOrder", o.mdOrder, "bindingId", b.id);
		if (pan.startsWith("4")) return acs(o, r);
		o.amount = b.hold = BigDecimal.valueOf(100 + rnd.nextInt(900), 2);
		b.holdCode = digits(4);
		log("HOLD " + o.maskedPan + " amount " + money(b.hold) + " merchant *CODE" + b.holdCode + "*");
		return r;
	}

	private JSONObject completeVerifyPayment(Map<String, String> p) {
		User u = session(p, true).user;
		Order o = p.get("mdOrder") == null ? null : orders.get(p.get("mdOrder"));
		Binding b = o != null && o.user == u && o.binding != null ? o.binding : binding(u, p.get("bindingId"), false);
		if (!"2".equals(b.status) || b.hold == null) throw fail("10", "Карта не ожидает подтверждения суммой");
		BigDecimal sum = amount(p.get("amount"));
		String code = text(p, "merchantName").toUpperCase().replace("*", "").replace("CODE", "").trim();
		if (sum == null || sum.compareTo(b.hold) != 0 || !code.equals(b.holdCode)) {
			if (++b.tries < 3) throw fail("99", "Неверная сумма или код подтверждения");
			bindings.remove(b);
			b.verify.status = "DECLINED";
			throw fail("99", "Неверная сумма или код подтверждения. Привяжите карту заново");
		}
		b.status = "0";
		paid(b.verify, b.pan);
		return new JSONObject();
	}

	private JSONObject getBindings(Map<String, String> p) {
		User u = session(p, true).user;
		List<String> statuses = p.get("bindingStatus") == null ? List.of("0", "2") : List.of(p.get("bindingStatus").split(","));
		boolean colors = p.getOrDefault("bindingParams", "").contains("color");
		JSONArray a = new JSONArray();
		for (Binding b : bindings)
			if (b.user == u && statuses.contains(b.status)) a.put(bindingJson(b, colors, null));
		return obj("bindings", a);
	}

	private JSONObject changeBindingParameters(Map<String, String> p) {
		Binding b = binding(session(p, true).user, p.get("bindingId"), false);
		if ("true".equals(p.get("isDefaultBinding"))) makeDefault(b);
		else if ("false".equals(p.get("isDefaultBinding"))) b.isDefault = false;
		if (p.get("mnemonic") != null) b.mnemonic = p.get("mnemonic");
		if (p.get("bindingParams") != null) b.color = color(p.get("bindingParams"));
		return new JSONObject();
	}

	private JSONObject updateBinding(Map<String, String> p) {
		User u = session(p, true).user;
		Binding b = binding(u, p.get("bindingId"), false);
		if (!"1".equals(p.get("bindingStatus"))) throw fail("1", "Неизвестный статус карты: " + p.get("bindingStatus"));
		bindings.remove(b);
		log("binding deleted " + b.id + " " + masked(b.pan));
		if (b.isDefault) bindings.stream().filter(o -> o.user == u).findFirst().ifPresent(o -> o.isDefault = true);
		return new JSONObject();
	}

	private Binding newBinding(User u, String pan, String expiry, String holder, String cvc, String mnemonic) {
		Binding b = new Binding();
		b.id = UUID.randomUUID().toString();
		b.user = u; b.pan = pan; b.expiry = expiry; b.holder = holder; b.cvc = cvc;
		b.mnemonic = mnemonic == null || mnemonic.isEmpty() ? masked(pan) : mnemonic;
		b.isDefault = true;
		for (Binding o : bindings)
			if (o.user == u && o.isDefault) b.isDefault = false;
		bindings.add(b);
		return b;
	}

	private void makeDefault(Binding b) {
		for (Binding o : bindings)
			if (o.user == b.user) o.isDefault = o == b;
	}

	/** The user's binding of that id (a confirmed one if confirmed), else error 13. */
	private Binding binding(User u, String id, boolean confirmed) {
		for (Binding b : bindings)
			if (b.user == u && b.id.equals(id) && (!confirmed || b.status.equals("0"))) return b;
		throw fail("13", "Карта не найдена");
	}

	/** A binding as getBindings.do answers it, with its limits, and the commission of an order. */
	private JSONObject bindingJson(Binding b, boolean colors, Order o) {
		YearMonth ym = YearMonth.parse(b.expiry.substring(0, 4) + "-" + b.expiry.substring(4));
		JSONObject j = obj("bindingId", b.id, "maskedPan", masked(b.pan), "mnemonic", b.mnemonic,
				"expiry", ym.atEndOfMonth().atTime(23, 59, 59).format(EXPIRY), "isDefaultBinding", Boolean.toString(b.isDefault),
				"bindingStatus", b.status, "cvcRequired", b.cvcRequired());
		if (colors && !b.color.isEmpty()) put(j, "bindingParams", obj("color", b.color).toString());
		LocalDateTime now = LocalDateTime.now();
		int day = 0, month = 0;
		BigDecimal monthSum = BigDecimal.ZERO;
		for (Order x : orders.values())
			if (x.binding == b && x.kind.equals("PAY") && x.status.equals("PAID") && YearMonth.from(x.paid).equals(YearMonth.from(now))) {
				month++;
				monthSum = monthSum.add(x.amount).add(x.commission);
				if (x.paid.toLocalDate().equals(now.toLocalDate())) day++;
			}
		put(j, "operationAmount", money(OP_LIMIT));
		put(j, "dayPaymentsLeft", Integer.toString(Math.max(0, DAY_PAYMENTS - day)));
		put(j, "monthPaymentsLeft", Integer.toString(Math.max(0, MONTH_PAYMENTS - month)));
		put(j, "monthAmountLeft", money(MONTH_AMOUNT.subtract(monthSum).max(BigDecimal.ZERO)));
		if (o != null) put(j, "commission", money(commission(o)));
		return j;
	}

	// ---- orders ----

	/*
	 * getPaymentCapabilities.do makes an order. Reply fields:
	 *   mdOrder        string, the order id for payment.do / getPaymentResult.do / createBindingByPayment.do
	 *   serviceId      "322" remote top-up (serviceParams {"Ticket":"<10 digits>"}), "272" ticket for the read card
	 *   amount, commission, feeAmount (= amount + commission): strings "150,00"; currency "643"
	 *   operationType  int: 0 remote top-up, 1 ticket for the card read last in this session
	 *   cardType       int: 0 remote (no card at hand), 1 ticket TRK_ED/TRK_90_MIN/TAT, 2 EK wallet (TRK_EK)
	 *   productCode    type of the bought offer: "TRK_ED", "TRK_90_MIN", "TAT", "TRK_EK" ("" for remote)
	 *   passesLeft     what that ticket holds now: trips, "до dd.MM.yyyy" or the balance ("" if nothing / remote)
	 *   ticketNumber   the 10-digit transport card number; serviceParams: as sent
	 *   cvcRequired    bool, for the order's own card: pan sent -> true, bindingId sent -> that card's flag,
	 *                  neither -> the default card's flag
	 *   threeDsMode    int: 1 when a new card (pan) pays, through 3-D Secure; else 0
	 *   maskedPan      only when pan was sent
	 *   bindings       the user's confirmed cards, as getBindings.do (bindingId, maskedPan, mnemonic, expiry,
	 *                  isDefaultBinding, bindingStatus, bindingParams, limits operationAmount, dayPaymentsLeft,
	 *                  monthPaymentsLeft, monthAmountLeft) plus cvcRequired (bool) and commission
	 * An order for a ticket must name an offer (rpcServiceId) that rpcStatus.do offered on that ticket, with
	 * an amount within its priceMin..priceMax.
	 */
	private JSONObject getPaymentCapabilities(Map<String, String> p) throws JSONException {
		Session s = session(p, true);
		Order o = newOrder(s.user, "PAY");
		o.amount = amount(p.get("amount"));
		if (o.amount == null || o.amount.signum() <= 0 || p.get("currency") != null && !"643".equals(p.get("currency")))
			throw fail("22", "Неверная сумма платежа");
		o.serviceParams = new JSONObject(p.getOrDefault("serviceParams", "{}"));
		JSONObject r = obj("mdOrder", o.mdOrder, "amount", money(o.amount), "currency", "643", "serviceParams", o.serviceParams);
		String ticket = o.serviceParams.optString("Ticket");
		if (!ticket.isEmpty()) {
			if (!ticket.matches("\\d{10}")) throw fail("27", "Неверный номер транспортной карты");
			if (!remoteTopUp) throw fail("25", "Удаленное пополнение недоступно");
			o.serviceId = REMOTE;
			put(r, "operationType", 0); put(r, "cardType", 0); put(r, "productCode", ""); put(r, "passesLeft", ""); put(r, "ticketNumber", ticket);
		} else {
			Card c = s.cardSerial == null ? null : cards.get(s.cardSerial);
			if (c == null) throw fail("31", "Сначала приложите транспортную карту");
			int slot = CardCodec.slot(o.serviceParams.optInt("ticketCode"));
			if (slot < 0 || !c.number.equals(o.serviceParams.optString("ticketNo"))) throw fail("29", "Билет не найден на карте");
			JSONObject offer = null;
			for (JSONObject a : CardCodec.available(c.blocks[slot], LocalDate.now()))
				if (a.getString("rpcServiceId").equals(o.serviceParams.optString("rpcServiceId"))) offer = a;
			if (offer == null) throw fail("30", "Этот билет нельзя записать на карту");
			if (o.amount.compareTo(new BigDecimal(offer.getString("priceMin"))) < 0 || o.amount.compareTo(new BigDecimal(offer.getString("priceMax"))) > 0)
				throw fail("22", "Сумма вне допустимых пределов " + offer.getString("priceMin") + " - " + offer.getString("priceMax"));
			o.offer = CardCodec.offer(offer.getString("rpcServiceId"));
			o.slot = slot; o.cardSerial = c.serial; o.serviceId = TICKETS;
			put(r, "operationType", 1); put(r, "cardType", o.offer.type.equals("TRK_EK") ? 2 : 1); put(r, "productCode", o.offer.type);
			put(r, "passesLeft", CardCodec.left(c.blocks[slot], LocalDate.now())); put(r, "ticketNumber", c.number);
		}
		boolean cvc = false;
		if (!text(p, "pan").isEmpty()) {
			newCard(o, p); cvc = true; put(r, "maskedPan", o.maskedPan);
		} else if (!text(p, "bindingId").isEmpty()) {
			o.binding = binding(s.user, p.get("bindingId"), true);
			cvc = o.binding.cvcRequired();
		} else
			for (Binding b : bindings)
				if (b.user == s.user && b.isDefault && b.status.equals("0")) cvc = b.cvcRequired();
		o.commission = commission(o);
		JSONArray list = new JSONArray();
		for (Binding b : bindings)
			if (b.user == s.user && b.status.equals("0")) list.put(bindingJson(b, true, o));
		put(r, "serviceId", o.serviceId); put(r, "commission", money(o.commission)); put(r, "feeAmount", money(o.amount.add(o.commission)));
		put(r, "cvcRequired", cvc); put(r, "threeDsMode", o.pan != null ? 1 : 0); put(r, "bindings", list);
		orders.put(o.mdOrder, o);
		log("order " + o.mdOrder + " service " + o.serviceId + " amount " + money(o.amount) + " " + o.serviceParams);
		return r;
	}

	/** Pays an order with a linked card (COMPLETED_PAYMENT) or a new card (EXTERNAL_CONFIRMATION). */
	private JSONObject payment(Map<String, String> p) {
		User u = session(p, true).user;
		Order o = order(u, p.get("mdOrder"));
		if (!o.kind.equals("PAY") || o.status.equals("PAID") || o.status.equals("DECLINED")) throw fail("21", "Заказ уже оплачен или отклонён");
		if (!text(p, "pan").isEmpty()) newCard(o, p);
		if (!text(p, "bindingId").isEmpty()) {
			o.binding = binding(u, p.get("bindingId"), true);
			o.pan = null;
		}
		if (o.binding != null) {
			Binding b = o.binding;
			if (b.cvcRequired() && !text(p, "cvc").equals(b.cvc)) throw new Fail("24", "6", "Неверный код CVC2/CVV2");
			o.commission = commission(o);
			BigDecimal total = o.amount.add(o.commission);
			JSONObject lim = bindingJson(b, false, null);
			if (total.compareTo(OP_LIMIT) > 0) throw new Fail("24", "61", "Превышена сумма операции");
			if (lim.optInt("dayPaymentsLeft") <= 0 || lim.optInt("monthPaymentsLeft") <= 0) throw new Fail("24", "65", "Превышено число операций");
			if (total.compareTo(amount(lim.optString("monthAmountLeft"))) > 0) throw new Fail("24", "121", "Превышена сумма операций за месяц");
			paid(o, b.pan);
			return obj("resultType", "COMPLETED_PAYMENT", "mdOrder", o.mdOrder, "amount", money(o.amount),
					"feeAmount", money(total), "maskedPan", o.maskedPan, "refnum", o.refnum);
		}
		if (o.pan == null) throw fail("11", "Не указана карта для оплаты");
		if (!text(p, "cvc").matches("\\d{3}")) throw new Fail("24", "6", "Неверный код CVC2/CVV2");
		o.cvc = text(p, "cvc");
		return acs(o, obj("resultType", "EXTERNAL_CONFIRMATION", "mdOrder", o.mdOrder));
	}

	private JSONObject getPaymentResult(Map<String, String> p) {
		Order o = order(session(p, true).user, p.get("mdOrder"));
		if (o.status.equals("DECLINED")) throw new Fail("24", "2", "Платёж отклонён");
		if (!o.status.equals("PAID")) throw new Fail("24", "6", "Платёж не подтверждён");
		return obj("mdOrder", o.mdOrder, "orderStatus", 2, "amount", money(o.amount), "feeAmount", money(o.amount.add(o.commission)),
				"maskedPan", o.maskedPan, "refnum", o.refnum);
	}

	/** Keeps the new card that paid the order. */
	private JSONObject createBindingByPayment(Map<String, String> p) {
		User u = session(p, true).user;
		Order o = order(u, p.get("mdOrder"));
		if (!o.status.equals("PAID") || o.pan == null) throw fail("10", "Заказ не оплачен новой картой");
		for (Binding b : bindings)
			if (b.user == u && b.pan.equals(o.pan)) throw fail("18", "Эта карта уже привязана");
		Binding b = newBinding(u, o.pan, o.expiry, o.holder, o.cvc, p.get("mnemonic"));
		b.status = "0";
		log("binding " + b.id + " " + masked(b.pan) + " by payment " + o.mdOrder);
		return obj("bindingId", b.id);
	}

	/** The user's paid orders (payments, not card checks), newest first unless direction is ASC. */
	private JSONObject getPage(Map<String, String> p) throws JSONException {
		User u = session(p, true).user;
		List<String> services = list(p.get("services"));
		LocalDate from = date(p.get("dateFrom")), to = date(p.get("dateTo"));
		List<Order> l = new ArrayList<>();
		for (Order o : orders.values())
			if (o.user == u && o.kind.equals("PAY") && o.status.equals("PAID") && (services.isEmpty() || services.contains(o.serviceId))
					&& (text(p, "bindingId").isEmpty() || o.binding != null && o.binding.id.equals(p.get("bindingId")))
					&& (from == null || !o.paid.toLocalDate().isBefore(from)) && (to == null || !o.paid.toLocalDate().isAfter(to)))
				l.add(o);
		l.sort((a, b) -> a.paid.compareTo(b.paid));
		if (!"ASC".equalsIgnoreCase(p.get("direction"))) Collections.reverse(l);
		int size = Math.max(1, number(p.get("pageSize"), 10)), first = Math.max(0, number(p.get("page"), 0)) * size;
		JSONArray a = new JSONArray();
		for (Order o : l.subList(Math.min(first, l.size()), Math.min(first + size, l.size())))
			a.put(obj("mdOrder", o.mdOrder, "date", o.paid.format(HISTORY), "amount", money(o.amount),
					"feeAmount", money(o.amount.add(o.commission)), "serviceId", o.serviceId, "serviceParams", o.serviceParams,
					"maskedPan", o.maskedPan, "refnum", o.refnum));
		return obj("orders", a, "totalCount", l.size());
	}

	private Order newOrder(User u, String kind) {
		Order o = new Order();
		o.mdOrder = UUID.randomUUID().toString(); o.user = u; o.kind = kind;
		return o;
	}

	private Order order(User u, String mdOrder) {
		Order o = mdOrder == null ? null : orders.get(mdOrder);
		if (o == null || o.user != u) throw fail("20", "Заказ не найден");
		return o;
	}

	/** Takes a new card (pan, expiry, cardholderName) for the order. */
	private void newCard(Order o, Map<String, String> p) {
		o.pan = pan(p); o.expiry = expiry(p.get("expiry")); o.holder = text(p, "cardholderName");
		o.maskedPan = masked(o.pan); o.binding = null;
	}

	private void paid(Order o, String pan) {
		o.status = "PAID"; o.paid = LocalDateTime.now(); o.refnum = digits(12); o.maskedPan = masked(pan);
		log("paid " + o.kind + " " + o.mdOrder + " " + money(o.amount) + " by " + o.maskedPan);
	}

	/** Remote top-up costs 1% (at least 10,00); tickets for a read card cost nothing more. */
	private static BigDecimal commission(Order o) {
		if (!o.serviceId.equals(REMOTE)) return BigDecimal.ZERO.setScale(2);
		return o.amount.movePointLeft(2).setScale(2, RoundingMode.UP).max(BigDecimal.TEN).setScale(2);
	}

	// ---- 3-D Secure ----

	/** Puts the ACS fields into a reply and waits for the ACS page's answer at TermUrl. */
	private JSONObject acs(Order o, JSONObject r) {
		o.status = "ACS"; o.paReq = UUID.randomUUID().toString().replace("-", "");
		put(r, "acsUrl", root + "/acs"); put(r, "MD", o.mdOrder); put(r, "PaReq", o.paReq);
		put(r, "TermUrl", root + "/acs/term"); put(r, "completeUrl", root + "/acs/complete?mdOrder=" + o.mdOrder);
		return r;
	}

	private void acsPage(HttpExchange ex, Map<String, String> p) throws IOException {
		Order o = orders.get(text(p, "MD"));
		if (o == null || !o.status.equals("ACS") || !text(p, "PaReq").equals(o.paReq)) throw fail("20", "Платёж для подтверждения не найден");
		String term = esc(p.getOrDefault("TermUrl", root + "/acs/term"));
		StringBuilder page = new StringBuilder("<h3>3-D Secure (страница стенда)</h3><p>Карта " + o.maskedPan + ", сумма " + money(o.amount) + " руб.</p>");
		for (String[] f : new String[][] { { "Y", "Подтвердить" }, { "N", "Отказаться" } })
			page.append("<form method=\"post\" action=\"").append(term).append("\"><input type=\"hidden\" name=\"MD\" value=\"").append(o.mdOrder)
					.append("\"><input type=\"hidden\" name=\"PaRes\" value=\"").append(f[0]).append(':').append(o.paReq)
					.append("\"><input type=\"submit\" value=\"").append(f[1]).append("\"></form>");
		html(ex, 200, page.toString());
	}

	private void acsTerm(HttpExchange ex, Map<String, String> p) throws IOException {
		Order o = orders.get(text(p, "MD"));
		String res = text(p, "PaRes");
		if (o == null || !o.status.equals("ACS") || !res.endsWith(":" + o.paReq) || !res.startsWith("Y:") && !res.startsWith("N:"))
			throw fail("1", "Неверный ответ ACS");
		if (res.startsWith("N:")) { o.status = "DECLINED"; log("3-D Secure declined " + o.mdOrder); }
		else if (o.kind.equals("VERIFY")) { o.binding.status = "0"; paid(o, o.binding.pan); }
		else paid(o, o.pan);
		redirect(ex, root + "/acs/complete?mdOrder=" + o.mdOrder);
	}

	// ---- transport cards ----

	private JSONObject rpcRead(Map<String, String> p) {
		String serial = CardCodec.HEX.formatHex(Base64.getMimeDecoder().decode(text(p, "serial")));
		Card c = cards.get(serial);
		if (c == null) throw fail("26", "Карта не обслуживается");
		Session s = optSession(p);
		if (s != null) s.cardSerial = serial;
		String link = UUID.randomUUID().toString();
		links.put(link, serial);
		log("rpcRead card " + c.number);
		return obj("rpcData", obj("sectors", new JSONArray().put(obj("sector", CardCodec.SECTOR, "key", CardCodec.KEY))), "link", link);
	}

	private JSONObject rpcStatus(Map<String, String> p) throws JSONException {
		JSONArray hex = new JSONObject(text(p, "sectorBlocks")).getJSONArray(Integer.toString(CardCodec.SECTOR));
		byte[][] read = new byte[3][];
		for (int i = 0; i < 3; i++) read[i] = CardCodec.HEX.parseHex(hex.getString(i));
		String number = CardCodec.number(read[0]);
		if (number == null) throw fail("31", "Карта не распознана");
		Session s = optSession(p);
		String serial = p.get("link") != null ? links.get(p.get("link")) : s != null ? s.cardSerial : null;
		if (serial == null)
			for (Card c : cards.values())
				if (c.number.equals(number)) serial = c.serial;
		Card c = serial == null ? null : cards.get(serial);
		if (c == null || !c.number.equals(number)) throw fail("31", "Данные карты не совпадают с прочитанной картой");
		for (int slot = 1; slot <= 2; slot++)
			if (!CardCodec.validTicket(read[slot], slot)) throw fail("31", "Ошибка данных билета на карте");
		c.blocks = new byte[][] { read[0], read[1], read[2], c.blocks[3] };
		if (s != null) s.cardSerial = c.serial;
		JSONArray tickets = CardCodec.tickets(c.number, c.blocks, LocalDate.now());
		log("rpcStatus card " + number + " " + tickets);
		return obj("rpcData", obj("cardNumber", c.number, "tickets", tickets));
	}

	/** The blocks to write for the oldest paid, unwritten ticket order for the card read last. */
	private JSONObject rpcWrite(Map<String, String> p) {
		Session s = session(p, true);
		Card c = s.cardSerial == null ? null : cards.get(s.cardSerial);
		if (c == null) throw fail("31", "Карта не прочитана");
		Order w = null;
		for (Order o : orders.values())
			if (w == null && o.user == s.user && o.status.equals("PAID") && !o.written && c.serial.equals(o.cardSerial)) w = o;
		if (w == null) throw fail("33", "Нет оплаченных билетов для записи на эту карту");
		w.pendingBlock = CardCodec.apply(c.blocks[w.slot], w.offer, w.amount, LocalDate.now());
		s.writing = w;
		log("rpcWrite card " + c.number + " order " + w.mdOrder);
		return obj("mdOrder", w.mdOrder, "rpcData", obj("blocks", new JSONArray().put(obj("sector", CardCodec.SECTOR,
				"key", CardCodec.KEY, "block", w.slot, "data", CardCodec.HEX.formatHex(w.pendingBlock)))));
	}

	private JSONObject rpcConfirm(Map<String, String> p) {
		Session s = session(p, true);
		Order o = s.writing;
		if (o == null) throw fail("33", "Нет начатой записи на карту");
		Card c = cards.get(o.cardSerial);
		o.written = true; c.blocks[o.slot] = o.pendingBlock; s.writing = null;
		log("rpcConfirm card " + c.number + " order " + o.mdOrder);
		return obj("mdOrder", o.mdOrder, "ticketNumber", c.number, "passesLeft", CardCodec.left(o.pendingBlock, LocalDate.now()));
	}

	private JSONObject rpcError(Map<String, String> p) {
		Session s = session(p, true);
		log("rpcError " + (s.writing == null ? "" : s.writing.mdOrder) + ": " + p.get("errorType"));
		s.writing = null; return new JSONObject();
	}

	// ---- helpers ----

	private synchronized void log(String line) { log.add(line); System.out.println("[stub-server] " + line); }

	static Fail fail(String code, String message) { return new Fail(code, "", message); }

	/** A JSON object of name/value pairs (a null value leaves the name out). */
	static JSONObject obj(Object... kv) {
		JSONObject j = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) put(j, (String) kv[i], kv[i + 1]);
		return j;
	}

	static void put(JSONObject j, String name, Object value) {
		try { j.put(name, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
	}

	static String text(Map<String, String> p, String name) { return p.get(name) == null ? "" : p.get(name).trim(); }

	/** The last 10 digits of a phone number. */
	static String phone(String s) {
		String d = s == null ? "" : s.replaceAll("\\D", "");
		return d.length() > 10 ? d.substring(d.length() - 10) : d;
	}

	/** A valid card number (13-19 digits, Luhn), else error 14. */
	static String pan(Map<String, String> p) {
		String pan = text(p, "pan").replace(" ", "");
		int sum = 0;
		for (int i = 0; i < pan.length(); i++) {
			int d = pan.charAt(pan.length() - 1 - i) - '0';
			sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
		}
		if (!pan.matches("\\d{13,19}") || sum % 10 != 0) throw fail("14", "Неверный номер карты");
		return pan;
	}

	/** An expiry YYYYMM not in the past, else error 15. */
	static String expiry(String e) {
		try {
			if (!YearMonth.parse(e.substring(0, 4) + "-" + e.substring(4)).isBefore(YearMonth.now())) return e;
		} catch (RuntimeException x) { /* not YYYYMM */ }
		throw fail("15", "Неверный срок действия карты");
	}

	static String masked(String pan) { return pan.substring(0, 6) + "**" + pan.substring(pan.length() - 4); }

	/** The colour "r,g,b" of bindingParams {"color":"r,g,b"}, or "". */
	static String color(String params) {
		try { return params == null ? "" : new JSONObject(params).optString("color"); } catch (JSONException e) { throw fail("1", "Неверные параметры карты"); }
	}

	/** An amount "150", "150.00" or "150,00" with at most two decimals, or null. */
	static BigDecimal amount(String s) {
		try { return new BigDecimal(s.trim().replace(',', '.')).setScale(2); } catch (RuntimeException e) { return null; }
	}

	static String money(BigDecimal m) { return CardCodec.money(m); }

	static int number(String s, int dflt) {
		try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
	}

	/** A date "dd.MM.yyyy" or "yyyy-MM-dd" (a time after it is ignored), or null. */
	static LocalDate date(String s) {
		try { String d = s.trim().split("[ T]")[0]; return d.contains(".") ? LocalDate.parse(d, CardCodec.DAY) : LocalDate.parse(d); }
		catch (RuntimeException e) { return null; }
	}

	/** The strings of a JSON array ["a",1] or of a comma list. */
	static List<String> list(String s) throws JSONException {
		List<String> l = new ArrayList<>();
		if (s == null || s.isBlank()) return l;
		if (s.trim().startsWith("[")) {
			JSONArray a = new JSONArray(s);
			for (int i = 0; i < a.length(); i++) l.add(a.getString(i));
		} else
			for (String x : s.split(",")) l.add(x.trim());
		return l;
	}

	private String digits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(rnd.nextInt(10));
		return sb.toString();
	}

	static void form(String raw, Map<String, String> p) {
		if (raw == null || raw.isEmpty()) return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
		}
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void html(HttpExchange ex, int status, String body) throws IOException {
		send(ex, status, "text/html", "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>");
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
	}

	static void redirect(HttpExchange ex, String url) throws IOException {
		ex.getResponseHeaders().set("Location", url);
		ex.sendResponseHeaders(302, -1);
	}
}
