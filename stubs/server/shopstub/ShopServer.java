// Stand-in for the shop's HTTP server, image host and tracking endpoint: a small in-memory
// replacement for tests and local runs, answering each API method in the shape the app's parsers read.
package shopstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import shopstub.Catalogue.Coupon;
import shopstub.Catalogue.Group;
import shopstub.Catalogue.Option;
import shopstub.Catalogue.Store;
import shopstub.Catalogue.Street;
import shopstub.Catalogue.Variant;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * One HTTP server on 127.0.0.1: POST/GET {@code /api/rest/} (the 31 {@code method}s), GET
 * {@code /api/rest/get-streets/streets.sqlite}, GET {@code /images/products/<group>.png} and
 * {@code /images/coupons/<code>.png}, GET {@code /cn/} and {@code /ae/} (tracker). State is in memory;
 * the catalogue comes from catalogue.txt beside this class.
 */
public final class ShopServer {
	static final long SESSION_TTL = 24L * 3600_000; // idle time (stub clock) after which a token gets -8
	static final ZoneId ZONE = ZoneId.of("Europe/Warsaw");

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Catalogue cat;
	private final long streetsTimestamp;
	private final byte[] streetsDb;
	private final SecureRandom random = new SecureRandom();
	private long clockOffset;

	private final Map<String, User> users = new LinkedHashMap<>(); // by lower-case e-mail
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, String> outbox = new LinkedHashMap<>();
	private final List<Order> orders = new ArrayList<>();
	private int nextUser = 1, nextAddress = 1, nextLine = 1, nextOrder = 1;
	private final List<String> trackerHits = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, Integer> trackerEvents = new HashMap<>();

	static final class User {
		int id; String email, password, first, last, phone; boolean offers;
		final List<Addr> addresses = new ArrayList<>();
		Basket basket = new Basket();
	}
	static final class Addr { int id; String name, street, house, flat, city, postal, postdir, phone; boolean def; }
	static final class Session { final User user; long lastSeen; Session(User u, long t) { user = u; lastSeen = t; } }
	static final class Line { // a plain basket line, or an item inside a coupon line (id 0)
		int id, qty, did; Variant v; Set<String> dips = new LinkedHashSet<>();
		Line(int id, Variant v, int qty, int did, Set<String> dips) { this.id = id; this.v = v; this.qty = qty; this.did = did; this.dips.addAll(dips); }
		String sig() { return v.code() + "*" + qty + "#" + did + dips; }
	}
	static final class CLine {
		int id, qty; Coupon c; final List<Line> items = new ArrayList<>();
		String sig() { return c.code + items.stream().map(Line::sig).sorted().toList(); }
	}
	static final class Basket { final List<Line> lines = new ArrayList<>(); final List<CLine> coupons = new ArrayList<>(); }
	static final class Order {
		int id, service, payment, count, polls; User user; Store store; long placedAt, eta, subtotal, surcharges, payments, total, savings;
		String name, note; Map<String, Object> customer; Basket content; List<Object> productgroups, coupongroups;
	}
	private record Item(Variant v, int qty, String coupon, int did, Set<String> dips) {}

	/** A finished envelope thrown from deep inside a method (errors, session timeout). */
	private static final class Reply extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final Map<String, Object> env;
		Reply(Map<String, Object> env) { super(null, null, false, false); this.env = env; }
	}

	private static final class Req {
		final Map<String, String> p; final String lang;
		Req(Map<String, String> p) { this.p = p; lang = "pl".equals(p.get("languagecode")) ? "pl" : "en"; }
		String s(String k) { String v = p.get(k); return v == null ? "" : v; }
		String t(String en, String pl) { return lang.equals("pl") ? pl : en; }
	}

	// ---------------------------------------------------------------- life cycle and public API

	private ShopServer(int port) throws IOException {
		try (InputStream in = ShopServer.class.getResourceAsStream("catalogue.txt")) {
			if (in == null) throw new IOException("catalogue.txt not found beside shopstub.ShopServer");
			cat = Catalogue.load(in);
		}
		CRC32 crc = new CRC32();
		for (Street s : cat.streets) crc.update((s.city() + "|" + s.street() + "|" + s.storeId() + "\n").getBytes(StandardCharsets.UTF_8));
		streetsTimestamp = Math.max(1, crc.getValue() & 0x7fffffffL);
		streetsDb = buildStreetsDb();
		for (String[] f : cat.users) {
			User u = newUser(f[1], f[2], f[3], f[4], f[5], false);
			addAddress(u, f[6], f[7], f[8], f[9], f[10], "", true);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts the stub on 127.0.0.1 ({@code port} 0 = a free port). */
	public static ShopServer start(int port) {
		try {
			return new ShopServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("shop stub failed to start: " + e.getMessage(), e);
		}
	}

	public int getPort() { return http.getAddress().getPort(); }

	/** e.g. {@code http://127.0.0.1:8080}, no trailing slash. */
	public String getUrl() { return "http://127.0.0.1:" + getPort(); }

	/** Each tracker request's raw path+query as received, in order. */
	public List<String> getTrackerHits() { synchronized (trackerHits) { return new ArrayList<>(trackerHits); } }

	/** Moves the stub's clock (order ETAs, tracker status, session expiry) forward by {@code millis}. */
	public synchronized void advanceClock(long millis) { clockOffset += millis; }

	/** The temporary password last sent by userForgotPassword to this e-mail, or null. */
	public synchronized String getOutboxPassword(String email) { return outbox.get(email == null ? "" : email.trim().toLowerCase()); }

	/**
	 * Stored orders, oldest first, of the account with this e-mail ({@code null} = anonymous orders):
	 * orderid, storeid, servicemethod, paymenttypeid, name, productcount, subtotal, surcharges,
	 * payments, total, savings, note, placedAt, eta (epoch ms of the stub clock), trackerpolls (trackerDetails answered).
	 */
	public synchronized List<Map<String, String>> getOrders(String email) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Order o : orders) {
			if (email == null ? o.user != null : o.user == null || !o.user.email.equalsIgnoreCase(email.trim())) continue;
			Map<String, String> m = new LinkedHashMap<>();
			m.put("orderid", "" + o.id); m.put("storeid", "" + o.store.id()); m.put("servicemethod", "" + o.service);
			m.put("paymenttypeid", "" + o.payment); m.put("name", o.name); m.put("productcount", "" + o.count);
			m.put("subtotal", money(o.subtotal)); m.put("surcharges", money(o.surcharges)); m.put("payments", money(o.payments));
			m.put("total", money(o.total)); m.put("savings", money(o.savings)); m.put("note", o.note);
			m.put("placedAt", "" + o.placedAt); m.put("eta", "" + o.eta); m.put("trackerpolls", "" + o.polls);
			out.add(m);
		}
		return out;
	}

	public static void main(String[] args) {
		ShopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.getUrl());
	}

	private synchronized long now() { return System.currentTimeMillis() + clockOffset; }

	// ---------------------------------------------------------------- HTTP routing

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.equals("/api/rest/get-streets/streets.sqlite")) send(ex, 200, "application/octet-stream", streetsDb);
			else if (path.equals("/api/rest/") || path.equals("/api/rest")) api(ex);
			else if (path.startsWith("/images/")) image(ex, path);
			else if (path.matches("/(cn|ae)/?")) tracker(ex);
			else send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
	}

	/** Decodes a form/query string; a pair without "=" gets "". */
	private static Map<String, String> form(String raw, Map<String, String> into, Charset cs) {
		if (raw == null || raw.isEmpty()) return into;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			into.put(decode(eq < 0 ? pair : pair.substring(0, eq), cs), eq < 0 ? "" : decode(pair.substring(eq + 1), cs));
		}
		return into;
	}

	private static String decode(String s, Charset cs) {
		try { return URLDecoder.decode(s, cs); } catch (IllegalArgumentException e) { return s; }
	}

	private void api(HttpExchange ex) throws IOException {
		Map<String, String> p = form(ex.getRequestURI().getRawQuery(), new LinkedHashMap<>(), StandardCharsets.UTF_8);
		if (ex.getRequestMethod().equalsIgnoreCase("POST")) { // UTF-8 unless the Content-Type names another charset
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)charset=\"?([\\w.:-]+)")
					.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
			Charset cs = StandardCharsets.UTF_8;
			try { if (m.find()) cs = Charset.forName(m.group(1)); } catch (RuntimeException e) { /* keep UTF-8 */ }
			form(new String(ex.getRequestBody().readAllBytes(), cs), p, cs);
		}
		Req r = new Req(p);
		Map<String, Object> env;
		synchronized (this) {
			try {
				env = dispatch(r);
			} catch (Reply e) {
				env = e.env;
			} catch (RuntimeException e) {
				env = envelope("failed", 0, r.t("Bad request: ", "Błędne żądanie: ") + e.getMessage(), map());
			}
		}
		send(ex, 200, "application/json; charset=utf-8", Json.write(env).getBytes(StandardCharsets.UTF_8));
	}

	private Map<String, Object> dispatch(Req r) {
		switch (r.s("method")) {
			case "userLogin": return userLogin(r);
			case "userRegister": return userRegister(r);
			case "userForgotPassword": return userForgotPassword(r);
			case "userLogOut": user(r); sessions.remove(r.s("token")); return ok(map());
			case "userAddressList": return userAddressList(r);
			case "userRemoveAddress": return userRemoveAddress(r);
			case "userAddAddress": return userAddAddress(r);
			case "userEditAddress": return userEditAddress(r);
			case "userGet": return ok(map("user", userData(user(r))));
			case "userEdit": return userEdit(r);
			case "storeByAddress": return storeByAddress(r);
			case "storeCheckStreetsDatabase":
				return ok(map("scalar", String.valueOf(r.s("timestamp").trim().equals(String.valueOf(streetsTimestamp)))));
			case "categoryList": return categoryList(r);
			case "promoCategoryList": return promoCategoryList(r);
			case "promoList": return promoList(r);
			case "promoVerifyCoupon": return promoVerifyCoupon(r);
			case "promoDetails": return promoDetails(r);
			case "productList": return productList(r);
			case "promoProductList": return promoProductList(r);
			case "product": return product(r);
			case "basketAddProduct": return basketAddProduct(r);
			case "basketRemoveProduct": return basketRemoveProduct(r);
			case "basketModifyProduct": return basketModifyProduct(r);
			case "basketModifyCoupon": return basketModifyCoupon(r);
			case "basketList": return basketList(r);
			case "basketCalculateFees": return basketCalculateFees(r);
			case "orderSend": return orderSend(r);
			case "orderAgain": return orderAgain(r);
			case "orderHistory": return orderHistory(r);
			case "orderDetails": return orderDetails(r);
			case "trackerDetails": return trackerDetails(r);
			default: throw fail(r.t("Unknown method", "Nieznana metoda"));
		}
	}

	// ---------------------------------------------------------------- envelope helpers

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Map<String, Object> envelope(String status, int code, Object message, Map<String, Object> result) {
		return map("status", status, "code", code, "message", message, "result", result);
	}

	private static Map<String, Object> ok(Map<String, Object> result) { return envelope("success", 1, "OK", result); }

	private static Reply fail(String message) { return new Reply(envelope("failed", 0, message, map())); }

	private static Reply noData(Req r) { return fail(r.t("No data", "Brak danych")); }

	/** Adds a broken rule to a field (-2 message shape {"field":{"rule":"text"}}; the client shows each field's first). */
	@SuppressWarnings("unchecked")
	private static void err(Map<String, Object> errs, String field, String rule, String text) {
		((Map<String, Object>) errs.computeIfAbsent(field, k -> new LinkedHashMap<>())).putIfAbsent(rule, text);
	}

	private static void check(Map<String, Object> errs) {
		if (!errs.isEmpty()) throw new Reply(envelope("success", -2, errs, map()));
	}

	private static void required(Req r, Map<String, Object> errs, String field, String value) {
		if (value == null || value.isBlank()) err(errs, field, "isEmpty", r.t("Field " + field + " is required", "Pole " + field + " jest wymagane"));
	}

	private static String str(Map<String, Object> j, String k) {
		Object v = j == null ? null : j.get(k);
		return v == null ? "" : v.toString().trim();
	}

	private static int num(String s, int def) {
		try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return def; }
	}

	private static String money(long c) { return Catalogue.money(c); }

	private static <T> List<T> page(Req r, List<T> all) {
		int pn = Math.max(0, num(r.s("pagenumber"), 0)), rc = num(r.s("rowcount"), 0);
		if (rc <= 0) return all;
		int from = (int) Math.min(all.size(), (long) pn * rc);
		return new ArrayList<>(all.subList(from, Math.min(all.size(), from + rc)));
	}

	static String phone(String s) {
		String d = s == null ? "" : s.replaceAll("\\D", "").replaceFirst("^0+", "");
		return d.length() == 11 && d.startsWith("48") ? d.substring(2) : d;
	}

	// ---------------------------------------------------------------- users, sessions, stores

	private User user(Req r) {
		String token = r.s("token");
		Session s = sessions.get(token);
		if (s != null && now() - s.lastSeen > SESSION_TTL) { sessions.remove(token); s = null; }
		if (s == null) throw new Reply(envelope("success", -8, r.t("Session expired", "Sesja wygasła"), map()));
		s.lastSeen = now();
		return s.user;
	}

	private User newUser(String email, String password, String first, String last, String phone, boolean offers) {
		User u = new User();
		u.id = nextUser++; u.email = email.trim().toLowerCase(); u.password = password;
		u.first = first.trim(); u.last = last.trim(); u.phone = phone(phone); u.offers = offers;
		users.put(u.email, u);
		return u;
	}

	private Addr addAddress(User u, String street, String house, String flat, String city, String postal, String postdir, boolean def) {
		Addr a = new Addr();
		Street row = cat.street(city, street);
		a.id = nextAddress++; a.street = row.street(); a.city = row.city(); a.house = house.trim(); a.flat = flat.trim();
		a.postal = postal.trim(); a.postdir = postdir.trim(); a.phone = u.phone; a.name = a.street + " " + a.house;
		u.addresses.add(a);
		if (def || defaultAddr(u) == null) setDefault(u, a);
		return a;
	}

	private static void setDefault(User u, Addr a) { for (Addr x : u.addresses) x.def = x == a; }

	/** The default address; if none is flagged, the lowest addressid is flagged now. */
	private static Addr defaultAddr(User u) {
		for (Addr a : u.addresses) if (a.def) return a;
		Addr low = u.addresses.stream().min((x, y) -> x.id - y.id).orElse(null);
		if (low != null) low.def = true;
		return low;
	}

	private Store storeOf(Addr a) {
		Street row = a == null ? null : cat.street(a.city, a.street);
		return row == null ? null : cat.stores.get(row.storeId());
	}

	private Store userStore(Req r, User u) {
		Store s = storeOf(defaultAddr(u));
		if (s == null) throw fail(r.t("No store delivers to your default address", "Żadna restauracja nie dowozi pod domyślny adres"));
		return s;
	}

	private Store storeById(Req r) {
		String id = r.s("storeid").trim();
		Store s = id.matches("\\d{1,9}") ? cat.stores.get(Integer.parseInt(id)) : null;
		if (s == null) throw fail(id.isEmpty() ? r.t("No store selected", "Nie wybrano restauracji") : r.t("Unknown store " + id, "Nieznana restauracja " + id));
		return s;
	}

	/** storeid if given, else the store of the token's default address (-8 for a bad token). */
	private Store store(Req r) {
		if (r.s("storeid").trim().isEmpty() && !r.s("token").isEmpty()) { User u = user(r); return userStore(r, u); }
		return storeById(r);
	}

	private static Map<String, Object> address(Addr a) {
		return map("addressid", "" + a.id, "name", a.name, "street", a.street, "housenumber", a.house, "flatnumber", a.flat,
				"city", a.city, "postalcode", a.postal, "postdirection", a.postdir, "phone", a.phone, "isdefault", a.def ? "1" : "0");
	}

	private static Map<String, Object> storeAddress(Store s) {
		return map("name", s.name(), "street", s.street(), "housenumber", s.house(), "city", s.city(), "postalcode", s.postal(),
				"phone", s.phone(), "postdirection", "", "flatnumber", "");
	}

	private static Map<String, Object> userData(User u) {
		return map("email", u.email, "firstname", u.first, "lastname", u.last, "phone", u.phone);
	}

	// ---------------------------------------------------------------- 2.1 - 2.12 user and store

	private Map<String, Object> userLogin(Req r) {
		Map<String, Object> errs = new LinkedHashMap<>();
		required(r, errs, "email", r.s("email"));
		required(r, errs, "password", r.s("password"));
		check(errs);
		User u = users.get(r.s("email").trim().toLowerCase());
		if (u == null || !u.password.equals(r.s("password"))) throw fail(r.t("Invalid e-mail or password", "Nieprawidłowy e-mail lub hasło"));
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder token = new StringBuilder();
		for (byte x : b) token.append(String.format("%02x", x));
		sessions.put(token.toString(), new Session(u, now()));
		Map<String, Object> res = map("token", token.toString());
		res.putAll(userData(u));
		res.put("defaultaddress", address(defaultAddr(u)));
		return ok(res);
	}

	private Map<String, Object> userRegister(Req r) {
		Map<String, Object> d = Json.object(r.s("data"));
		if (d == null) throw new Reply(envelope("success", -2, map("data", map("invalid", r.t("Missing registration data", "Brak danych rejestracji"))), map()));
		Map<String, Object> errs = new LinkedHashMap<>();
		String email = str(d, "email").toLowerCase(), pass = d.get("password") == null ? "" : d.get("password").toString();
		required(r, errs, "email", email);
		if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) err(errs, "email", "invalid", r.t("Invalid e-mail address", "Nieprawidłowy adres e-mail"));
		if (users.containsKey(email)) err(errs, "email", "taken", r.t("E-mail already registered", "Ten e-mail jest już zarejestrowany"));
		required(r, errs, "password", pass);
		if (!pass.equals(d.get("repeatpassword") == null ? "" : d.get("repeatpassword").toString()))
			err(errs, "repeatpassword", "notSame", r.t("Passwords differ", "Hasła się różnią"));
		for (String f : List.of("firstname", "lastname", "phone", "street", "housenumber", "city")) required(r, errs, f, str(d, f));
		if (!str(d, "phone").isEmpty() && phone(str(d, "phone")).length() != 9) err(errs, "phone", "invalid", r.t("Phone must have 9 digits", "Telefon musi mieć 9 cyfr"));
		checkAddress(r, errs, str(d, "street"), str(d, "city"), str(d, "postalcode"));
		if (!"1".equals(str(d, "agrregulations")) && !"true".equals(str(d, "agrregulations")))
			err(errs, "agrregulations", "required", r.t("Accept the regulations", "Zaakceptuj regulamin"));
		check(errs);
		User u = newUser(email, pass, str(d, "firstname"), str(d, "lastname"), str(d, "phone"), "1".equals(str(d, "agrsendoffers")) || "true".equals(str(d, "agrsendoffers")));
		addAddress(u, str(d, "street"), str(d, "housenumber"), str(d, "flatnumber"), str(d, "city"), str(d, "postalcode"), str(d, "postdirection"), true);
		return envelope("success", 1, r.t("Account " + email + " created", "Konto " + email + " zostało utworzone"), map());
	}

	/** Postal code NN-NNN when given; city/street must be served (error on "street"). */
	private void checkAddress(Req r, Map<String, Object> errs, String street, String city, String postal) {
		if (!postal.isEmpty() && !postal.matches("\\d{2}-\\d{3}")) err(errs, "postalcode", "invalid", r.t("Postal code must be NN-NNN", "Kod pocztowy musi mieć postać NN-NNN"));
		if (!street.isEmpty() && !city.isEmpty() && cat.street(city, street) == null)
			err(errs, "street", "notServed", r.t("We do not deliver to " + street + ", " + city, "Nie dowozimy na " + street + ", " + city));
	}

	private Map<String, Object> userForgotPassword(Req r) {
		Map<String, Object> errs = new LinkedHashMap<>();
		required(r, errs, "email", r.s("email"));
		check(errs);
		String email = r.s("email").trim().toLowerCase();
		User u = users.get(email);
		if (u == null) throw fail(r.t("No account for " + email, "Brak konta dla " + email));
		StringBuilder pw = new StringBuilder();
		for (int i = 0; i < 10; i++) pw.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
		u.password = pw.toString();
		outbox.put(email, u.password);
		return envelope("success", 1, r.t("New password sent to " + email, "Nowe hasło wysłano na " + email), map());
	}

	private Map<String, Object> userAddressList(Req r) {
		User u = user(r);
		defaultAddr(u);
		List<Addr> all = new ArrayList<>(u.addresses);
		all.sort((a, b) -> a.def != b.def ? (a.def ? -1 : 1) : a.id - b.id);
		return ok(map("addresses", page(r, all).stream().map(ShopServer::address).toList()));
	}

	private Addr ownAddress(Req r, User u) {
		int id = num(r.s("addressid"), -1);
		return u.addresses.stream().filter(a -> a.id == id).findFirst().orElseThrow(() -> noData(r));
	}

	private Map<String, Object> userRemoveAddress(Req r) {
		User u = user(r);
		Addr a = ownAddress(r, u);
		if (u.addresses.size() == 1) throw fail(r.t("The last address cannot be removed", "Nie można usunąć ostatniego adresu"));
		Store before = storeOf(defaultAddr(u));
		u.addresses.remove(a);
		if (storeOf(defaultAddr(u)) != before) u.basket = new Basket(); // prices and stock are per store
		return ok(map());
	}

	/** Validated address JSON of userAddAddress/userEditAddress. */
	private Map<String, Object> addressData(Req r) {
		Map<String, Object> j = Json.object(r.s("address"));
		Map<String, Object> errs = new LinkedHashMap<>();
		if (j == null) err(errs, "address", "invalid", r.t("Missing address", "Brak adresu"));
		else {
			for (String f : List.of("street", "housenumber", "city")) required(r, errs, f, str(j, f));
			checkAddress(r, errs, str(j, "street"), str(j, "city"), str(j, "postalcode"));
		}
		check(errs);
		return j;
	}

	private static boolean truthy(Object v) { return v != null && (v.equals(Boolean.TRUE) || "1".equals(v.toString()) || "true".equals(v.toString())); }

	private Map<String, Object> userAddAddress(Req r) {
		User u = user(r);
		Map<String, Object> j = addressData(r);
		Store before = storeOf(defaultAddr(u));
		Addr a = addAddress(u, str(j, "street"), str(j, "housenumber"), str(j, "flatnumber"), str(j, "city"), str(j, "postalcode"), str(j, "postdirection"), truthy(j.get("isdefault")));
		if (!str(j, "name").isEmpty()) a.name = str(j, "name");
		boolean moved = a.def && storeOf(a) != before;
		if (moved) u.basket = new Basket();
		return ok(map("address", address(a), "isdifferentstore", String.valueOf(moved)));
	}

	private Map<String, Object> userEditAddress(Req r) {
		User u = user(r);
		Addr a = ownAddress(r, u);
		Map<String, Object> j = addressData(r);
		Store before = storeOf(defaultAddr(u));
		Street row = cat.street(str(j, "city"), str(j, "street"));
		a.street = row.street(); a.city = row.city(); a.house = str(j, "housenumber"); a.flat = str(j, "flatnumber");
		a.postal = str(j, "postalcode"); a.postdir = str(j, "postdirection");
		a.name = str(j, "name").isEmpty() ? a.street + " " + a.house : str(j, "name");
		if (truthy(j.get("isdefault"))) setDefault(u, a); // a default stays default (one default while any exist)
		boolean moved = a.def && storeOf(a) != before;
		if (moved) u.basket = new Basket();
		return ok(map("address", address(a), "isdifferentstore", String.valueOf(moved)));
	}

	private Map<String, Object> userEdit(Req r) {
		User u = user(r);
		Map<String, Object> d = Json.object(r.s("data"));
		Map<String, Object> errs = new LinkedHashMap<>();
		if (d == null) err(errs, "data", "invalid", r.t("Missing data", "Brak danych"));
		else {
			for (String f : List.of("firstname", "lastname", "phone", "email")) required(r, errs, f, str(d, f));
			if (!str(d, "phone").isEmpty() && phone(str(d, "phone")).length() != 9) err(errs, "phone", "invalid", r.t("Phone must have 9 digits", "Telefon musi mieć 9 cyfr"));
			User other = users.get(str(d, "email").toLowerCase());
			if (other != null && other != u) err(errs, "email", "taken", r.t("E-mail already registered", "Ten e-mail jest już zarejestrowany"));
			else if (!str(d, "email").isEmpty() && !str(d, "email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				err(errs, "email", "invalid", r.t("Invalid e-mail address", "Nieprawidłowy adres e-mail"));
		}
		check(errs);
		users.remove(u.email);
		u.email = str(d, "email").toLowerCase(); u.first = str(d, "firstname"); u.last = str(d, "lastname"); u.phone = phone(str(d, "phone"));
		users.put(u.email, u);
		return ok(map("user", userData(u)));
	}

	private Map<String, Object> storeByAddress(Req r) {
		Map<String, Object> errs = new LinkedHashMap<>();
		for (String f : List.of("street", "housenumber", "city")) required(r, errs, f, r.s(f));
		check(errs);
		Street row = cat.street(r.s("city"), r.s("street"));
		if (row == null) throw fail(r.t("No store delivers to " + r.s("street").trim() + ", " + r.s("city").trim(),
				"Żadna restauracja nie dowozi na " + r.s("street").trim() + ", " + r.s("city").trim()));
		return ok(map("storeid", "" + row.storeId()));
	}

	private byte[] buildStreetsDb() throws IOException {
		Path f = Files.createTempFile("streets", ".sqlite");
		// the driver directly, not DriverManager: under Robolectric's sandbox class loader DriverManager may not see it
		try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + f, new java.util.Properties()); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE Database (Timestamp INTEGER NOT NULL)");
			st.executeUpdate("CREATE TABLE Address (City TEXT NOT NULL, Street TEXT NOT NULL, StoreId TEXT, HouseFrom INTEGER, HouseTo INTEGER)");
			st.executeUpdate("INSERT INTO Database (Timestamp) VALUES (" + streetsTimestamp + ")");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO Address VALUES (?, ?, ?, 1, 9999)")) {
				for (Street s : cat.streets) { ps.setString(1, s.city()); ps.setString(2, s.street()); ps.setString(3, "" + s.storeId()); ps.executeUpdate(); }
			}
			st.execute("PRAGMA user_version = 1");
		} catch (java.sql.SQLException e) {
			throw new IOException("cannot build streets.sqlite: " + e.getMessage(), e);
		}
		try { return Files.readAllBytes(f); } finally { Files.deleteIfExists(f); }
	}

	// ---------------------------------------------------------------- 2.13 - 2.20 catalogue

	private static String img(Group g) { return "/images/products/" + g.code + ".png"; }
	private static String img(Coupon c) { return "/images/coupons/" + c.code + ".png"; }

	private Map<String, Object> categoryList(Req r) {
		Store s = store(r);
		return ok(map("categories", cat.categories.stream()
				.filter(c -> cat.groups.values().stream().anyMatch(g -> g.category.equals(c.code()) && g.in(s.id())))
				.map(c -> map("code", c.code(), "name", c.name(r.lang))).toList()));
	}

	/** A coupon valid in the request's store, or "No data for coupon X" (the text the client closes its screen on). */
	private Coupon coupon(Req r, Store s) {
		Coupon c = cat.coupon(r.s("couponcode"));
		if (c == null || (s != null && !c.in(s.id())))
			throw fail(r.t("No data for coupon " + r.s("couponcode").trim(), "Brak danych dla kuponu " + r.s("couponcode").trim()));
		return c;
	}

	private Map<String, Object> promoCategoryList(Req r) {
		Store s = store(r);
		Coupon c = coupon(r, s);
		List<Map<String, Object>> out = new ArrayList<>();
		for (String code : c.options.stream().map(Option::category).distinct().toList())
			cat.categories.stream().filter(k -> k.code().equals(code)).findFirst()
					.ifPresent(k -> out.add(map("code", k.code(), "name", k.name(r.lang))));
		return ok(map("categories", page(r, out)));
	}

	private Map<String, Object> requiredOptions(Coupon c) {
		Map<String, Object> m = new LinkedHashMap<>();
		int i = 1;
		for (Option o : c.options)
			m.put("" + i++, map("categorycode", o.category(), "requiredquantity", "" + o.qty(), "discountitemid", c.type == 8 ? "" + o.did() : null));
		return m;
	}

	private Map<String, Object> couponJson(Store s, Coupon c, String lang) {
		String price = money(cat.couponPrice(s, c));
		return map("couponcode", c.code, "name", c.name(lang), "description", c.desc(lang), "coupontypeid", "" + c.type,
				"couponsubtype", "" + c.sub, "couponimageurl", img(c), "requirespizza", c.requiresPizza ? "1" : "0",
				"minimumprice", price, "price1-0", price, "requiredoptions", requiredOptions(c));
	}

	private Map<String, Object> promoList(Req r) {
		Store s = store(r);
		return ok(map("coupons", page(r, cat.coupons.values().stream().filter(c -> c.in(s.id())).map(c -> couponJson(s, c, r.lang)).toList())));
	}

	private Map<String, Object> promoVerifyCoupon(Req r) {
		User u = user(r);
		Coupon c = coupon(r, storeOf(defaultAddr(u)));
		return ok(map("scalar", String.valueOf(!c.requiresPizza || hasPizza(u.basket))));
	}

	private Map<String, Object> promoDetails(Req r) {
		Store s = store(r);
		return ok(couponJson(s, coupon(r, s), r.lang));
	}

	private Map<String, Object> productList(Req r) {
		Store s = store(r);
		String code = r.s("categorycode");
		return ok(map("products", page(r, cat.groups.values().stream().filter(g -> g.category.equals(code) && g.in(s.id()))
				.map(g -> row(s, g.defaultVariant(), r.lang, null, false)).toList())));
	}

	/**
	 * The coupon option the request's categorycode / discountitemid selects. Type 8: by discountitemid alone when
	 * sent, since the client keeps asking with its first option's category while it walks the discount items.
	 */
	private static Option option(Coupon c, String category, String did) {
		if (c.type == 8 && !did.isEmpty()) return c.options.stream().filter(o -> o.did() == num(did, -1)).findFirst().orElse(null);
		return c.options.stream().filter(o -> o.category().equals(category)).findFirst().orElse(null);
	}

	private Map<String, Object> promoProductList(Req r) {
		Store s = store(r);
		Coupon c = coupon(r, s);
		Option o = option(c, r.s("categorycode"), r.s("discountitemid"));
		List<Map<String, Object>> rows = new ArrayList<>();
		if (o != null)
			for (Group g : cat.groups.values()) {
				if (!g.in(s.id())) continue;
				Variant v = pick(g, o);
				if (v != null) rows.add(row(s, v, r.lang, o, false));
			}
		return ok(map("products", page(r, rows)));
	}

	/** The group's default variant if the option takes it, else its first variant the option takes, else null. */
	private static Variant pick(Group g, Option o) {
		Variant d = g.defaultVariant();
		return Catalogue.eligible(o, d) ? d : g.variants.stream().filter(v -> Catalogue.eligible(o, v)).findFirst().orElse(null);
	}

	/** A product row of a list; with an option, couponprice1-0 is added and price1-0 is the coupon price when couponPrice. */
	private Map<String, Object> row(Store s, Variant v, String lang, Option o, boolean couponPrice) {
		long reg = Catalogue.price(s, v), unit = o == null ? reg : Catalogue.couponUnit(s, o, v);
		return map("productcode", v.code(), "categorycode", v.group().category, "productname", v.group().name(lang),
				"storeid", "" + s.id(), "sizecode", v.size(), "flavorcode", v.flavor(), "price1-0", money(couponPrice ? unit : reg),
				"regularprice1-0", money(reg), "couponprice1-0", o == null ? null : money(unit), "productimageurl", img(v.group()));
	}

	/**
	 * A product group of variant v, as lists, baskets and orders carry it: with option o the prices are
	 * coupon prices and only eligible variants are listed; line (basket/order line) gives quantity, id and
	 * the selected dips.
	 */
	private Map<String, Object> group(Store s, Variant v, String lang, Option o, String couponcode, Line line) {
		Group g = v.group();
		long reg = Catalogue.price(s, v), unit = o == null ? reg : Catalogue.couponUnit(s, o, v);
		Map<String, Object> m = map("storeid", "" + s.id(), "categorycode", g.category, "productcode", v.code(),
				"productname", g.name(lang), "productdescription", g.desc(lang), "price1-0", money(unit), "regularprice1-0", money(reg),
				"productimageurl", img(g), "sizecode", v.size(), "flavorcode", v.flavor(), "itemquantity", "" + (line == null ? 1 : line.qty),
				"couponcode", couponcode, "orderproductid", line == null || line.id == 0 ? null : "" + line.id);
		m.put("products", g.variants.stream().filter(x -> o == null || Catalogue.eligible(o, x)).map(x -> row(s, x, lang, o, true)).toList());
		if (g.pizza()) {
			m.put("sizecodes", cat.sizes.stream().map(n -> map("scalar", n.code(), "name", n.name(lang))).toList());
			m.put("flavorcodes", cat.flavors.stream().map(n -> map("scalar", n.code(), "name", n.name(lang))).toList());
		}
		if (!g.dips.isEmpty()) {
			List<Map<String, Object>> dips = new ArrayList<>();
			for (String d : g.dips) {
				Variant dv = cat.variant(d);
				if (dv == null || !dv.group().in(s.id())) continue;
				boolean sel = line != null && line.dips.contains(dv.code());
				Map<String, Object> dm = row(s, dv, lang, null, false);
				dm.put("selected", String.valueOf(sel));
				dm.put("itemquantity", sel ? "1" : "0");
				dips.add(dm);
			}
			m.put("related_products", dips);
		}
		return m;
	}

	private Map<String, Object> product(Req r) {
		Store s = store(r);
		Variant v = cat.variant(r.s("productcode"));
		if (v == null || !v.group().in(s.id())) throw noData(r);
		Option o = null;
		if (!r.s("couponcode").isEmpty()) {
			Coupon c = coupon(r, s);
			o = option(c, v.group().category, r.s("discountitemid"));
			if (o == null) throw noData(r);
			if (!Catalogue.eligible(o, v)) v = pick(v.group(), o); // e.g. a size the coupon does not take
			if (v == null) throw noData(r);
		}
		return ok(group(s, v, r.lang, o, r.s("couponcode"), null));
	}

	// ---------------------------------------------------------------- basket

	private static boolean hasPizza(Basket b) {
		return b.lines.stream().anyMatch(l -> l.v.group().pizza())
				|| b.coupons.stream().anyMatch(c -> c.items.stream().anyMatch(l -> l.v.group().pizza()));
	}

	/** Items of a products JSON array (or single-product pairs), checked against the store. */
	private List<Item> items(Req r, Store s, Object array) {
		if (!(array instanceof List<?> list)) throw new Reply(envelope("success", -2, map("products", map("invalid", r.t("Invalid products", "Nieprawidłowe produkty"))), map()));
		List<Item> out = new ArrayList<>();
		for (Object o : list) {
			@SuppressWarnings("unchecked") Map<String, Object> j = o instanceof Map ? (Map<String, Object>) o : Map.of();
			out.add(item(r, s, str(j, "productcode"), str(j, "itemquantity"), str(j, "couponcode"), str(j, "discountitemid"), j.get("relatedproducts")));
		}
		return out;
	}

	private Item item(Req r, Store s, String code, String qty, String coupon, String did, Object dips) {
		Variant v = cat.variant(code);
		if (v == null || !v.group().in(s.id())) throw fail(r.t("No data for product " + code, "Brak danych produktu " + code));
		int q = num(qty, 0);
		if (q < 1 || q > 30) throw new Reply(envelope("success", -2, map("itemquantity", map("range", r.t("Quantity must be 1 to 30", "Ilość musi wynosić od 1 do 30"))), map()));
		Map<String, Object> dj = dips instanceof Map<?, ?> ? cast(dips) : dips instanceof String ds ? Json.object(ds) : null;
		Set<String> ds = new LinkedHashSet<>();
		if (dj != null)
			for (Map.Entry<String, Object> e : dj.entrySet()) {
				Variant dv = cat.variant(e.getKey());
				if (dv == null || !v.group().dips.contains(dv.group().code) || !dv.group().in(s.id()))
					throw fail(r.t("Dip " + e.getKey() + " does not go with " + v.code(), "Sos " + e.getKey() + " nie pasuje do " + v.code()));
				if (num(String.valueOf(e.getValue()), 1) > 0) ds.add(dv.code());
			}
		return new Item(v, q, coupon.trim(), num(did, 0), ds);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }

	private Line addPlain(Basket b, Variant v, int qty, Set<String> dips) {
		for (Line l : b.lines)
			if (l.v == v && l.dips.equals(dips)) { l.qty = Math.min(30, l.qty + qty); return l; }
		Line l = new Line(nextLine++, v, qty, 0, dips);
		b.lines.add(l);
		return l;
	}

	/** Exactly fills every required option (per category, per discountitemid for type 8) with eligible items. */
	private static boolean complete(Coupon c, List<Line> items) {
		Map<Option, Integer> n = new IdentityHashMap<>();
		for (Line l : items) {
			Option o = Catalogue.option(c, l.v.group().category, l.did);
			if (o == null || !Catalogue.eligible(o, l.v)) return false;
			n.merge(o, l.qty, Integer::sum);
		}
		for (Option o : c.options) if (n.getOrDefault(o, 0) != o.qty()) return false;
		return true;
	}

	private void addCoupon(Basket b, CLine cl) {
		for (CLine x : b.coupons)
			if (x.sig().equals(cl.sig())) { x.qty = Math.min(30, x.qty + cl.qty); return; }
		cl.id = nextLine++;
		b.coupons.add(cl);
	}

	/**
	 * Plain items become lines (merged); coupon items are grouped per coupon code into one coupon line.
	 * With repeated instances (anonymous orders repeat inner lines per coupon unit) the quantity is
	 * Σ items / Σ requiredquantity.
	 */
	private void fill(Req r, Store s, Basket b, List<Item> items) {
		Map<String, List<Item>> byCoupon = new LinkedHashMap<>();
		for (Item it : items)
			if (it.coupon().isEmpty()) addPlain(b, it.v(), it.qty(), it.dips());
			else byCoupon.computeIfAbsent(it.coupon().toUpperCase(), k -> new ArrayList<>()).add(it);
		for (List<Item> group : byCoupon.values()) {
			Req cr = new Req(Map.of("couponcode", group.get(0).coupon(), "languagecode", r.lang));
			Coupon c = coupon(cr, s);
			Map<String, Line> agg = new LinkedHashMap<>();
			for (Item it : group) {
				Line l = new Line(0, it.v(), it.qty(), c.type == 8 ? it.did() : 0, it.dips());
				String key = l.v.code() + "#" + l.did + l.dips;
				if (agg.containsKey(key)) agg.get(key).qty += l.qty; else agg.put(key, l);
			}
			int need = c.options.stream().mapToInt(Option::qty).sum(), have = agg.values().stream().mapToInt(l -> l.qty).sum();
			int inst = Math.max(1, have / Math.max(1, need));
			int fi = inst;
			if (inst > 1 && agg.values().stream().allMatch(l -> l.qty % fi == 0)) agg.values().forEach(l -> l.qty /= fi); else inst = 1;
			CLine cl = new CLine();
			cl.c = c; cl.qty = inst; cl.items.addAll(agg.values());
			if (!complete(c, cl.items)) throw fail(r.t("Coupon " + c.code + " is incomplete", "Kupon " + c.code + " jest niekompletny"));
			addCoupon(b, cl);
		}
	}

	private long lineTotal(Store s, Line l, Coupon c) {
		long unit = c == null ? Catalogue.price(s, l.v) : Catalogue.couponUnit(s, Catalogue.option(c, l.v.group().category, l.did), l.v);
		long t = l.qty * unit;
		for (String d : l.dips) t += Catalogue.price(s, cat.variant(d));
		return t;
	}

	/**
	 * {subtotal, savings} of a basket: plain lines at their price, each coupon line's items at their coupon
	 * price times the coupon's quantity, the savings being what the coupon items would cost without it.
	 */
	private long[] totals(Store s, Basket b) {
		long sub = 0, sav = 0;
		for (Line l : b.lines) sub += lineTotal(s, l, null);
		for (CLine cl : b.coupons) {
			long in = 0, reg = 0;
			for (Line l : cl.items) { in += lineTotal(s, priced(s, cl, l), cl.c); reg += lineTotal(s, l, null); }
			sub += cl.qty * in;
			sav += cl.qty * (reg - in);
		}
		return new long[] {sub, sav};
	}

	/**
	 * A two-for-one coupon (type 8, subtype 1) charges the dearer of its two items its price and the other
	 * the second discount item's price, whichever discount item the app added each under: the item comes
	 * back under the discount item it is priced as.
	 */
	private static Line priced(Store s, CLine cl, Line l) {
		if (cl.c.type != 8 || cl.c.sub != 1 || cl.items.size() != 2) return l;
		Line first = cl.items.get(0), second = cl.items.get(1);
		Line dearer = Catalogue.price(s, first.v) > Catalogue.price(s, second.v) ? first : second;
		return new Line(l.id, l.v, l.qty, l == dearer ? 1 : 2, l.dips);
	}

	/** The payment keys of a basket: delivery surcharge, service payment, free-delivery message, savings, minimum order. */
	private Map<String, Object> payment(Req r, Store s, long sub, long savings, String extra) {
		long sur = sub > 0 && sub < s.freeFrom() ? s.deliveryFee() : 0, pay = sub >= s.minOrder() ? s.serviceFee() : 0;
		String msg = sub == 0 || sub >= s.freeFrom() ? "" : r.t("Add " + money(s.freeFrom() - sub) + " zł for free delivery",
				"Dodaj " + money(s.freeFrom() - sub) + " zł, aby mieć darmową dostawę");
		if (extra != null) msg = msg.isEmpty() ? extra : msg + ". " + extra;
		return map("surcharges", money(sur), "payments", money(pay), "message", msg, "totalsavings", money(savings),
				"mindeliveryorderamount", money(s.minOrder()), "mindeliveryorderamountmsg",
				r.t("Minimum delivery order is " + money(s.minOrder()) + " zł, basket " + money(sub) + " zł",
						"Minimalne zamówienie z dostawą to " + money(s.minOrder()) + " zł, koszyk " + money(sub) + " zł"));
	}

	private Map<String, Object> couponGroup(Store s, CLine cl, String lang) {
		Coupon c = cl.c;
		return map("ordercouponid", "" + cl.id, "couponcode", c.code, "couponname", c.name(lang), "coupondescription", c.desc(lang),
				"coupontypeid", "" + c.type, "couponimageurl", img(c), "itemquantity", "" + cl.qty,
				"minimumprice", money(cat.couponPrice(s, c)), "requiredoptions", requiredOptions(c),
				"productgroups", cl.items.stream().map(l -> group(s, l.v, lang, Catalogue.option(c, l.v.group().category, priced(s, cl, l).did), c.code, l)).toList());
	}

	private Map<String, Object> basketAddProduct(Req r) {
		User u = user(r);
		Store s = userStore(r, u);
		List<Item> items = r.p.containsKey("products") ? items(r, s, parse(r, "products"))
				: List.of(item(r, s, r.s("productcode"), r.s("itemquantity"), r.s("couponcode"), r.s("discountitemid"), r.s("relatedproducts")));
		Basket copy = copy(u.basket);
		fill(r, s, copy, items); // all or nothing
		u.basket = copy;
		return ok(map());
	}

	private static Object parse(Req r, String key) {
		try { return Json.parse(r.s(key)); } catch (IllegalArgumentException e) { return null; }
	}

	private static Basket copy(Basket b) {
		Basket c = new Basket();
		for (Line l : b.lines) { Line n = new Line(l.id, l.v, l.qty, l.did, l.dips); c.lines.add(n); }
		for (CLine cl : b.coupons) {
			CLine n = new CLine();
			n.id = cl.id; n.c = cl.c; n.qty = cl.qty;
			for (Line l : cl.items) n.items.add(new Line(0, l.v, l.qty, l.did, l.dips));
			c.coupons.add(n);
		}
		return c;
	}

	private Map<String, Object> basketRemoveProduct(Req r) {
		User u = user(r);
		Basket b = u.basket;
		boolean removed = !r.s("orderproductid").isEmpty() ? b.lines.removeIf(l -> l.id == num(r.s("orderproductid"), -1))
				: !r.s("ordercouponid").isEmpty() && b.coupons.removeIf(c -> c.id == num(r.s("ordercouponid"), -1));
		if (!removed) throw noData(r);
		if (!hasPizza(b)) b.coupons.removeIf(c -> c.c.requiresPizza);
		return ok(map());
	}

	private Map<String, Object> basketModifyProduct(Req r) {
		User u = user(r);
		Store s = userStore(r, u);
		Line l = u.basket.lines.stream().filter(x -> x.id == num(r.s("orderproductid"), -1)).findFirst().orElseThrow(() -> noData(r));
		Item it = item(r, s, r.s("productcode"), r.s("itemquantity"), "", "0", r.s("relatedproducts"));
		if (it.v().group() != l.v.group()) throw fail(r.t(it.v().code() + " is not a variant of " + l.v.group().code, it.v().code() + " nie jest wariantem " + l.v.group().code));
		l.v = it.v(); l.qty = it.qty(); l.dips = it.dips();
		return ok(map());
	}

	private Map<String, Object> basketModifyCoupon(Req r) {
		User u = user(r);
		CLine cl = u.basket.coupons.stream().filter(x -> x.id == num(r.s("ordercouponid"), -1)).findFirst().orElseThrow(() -> noData(r));
		int q = num(r.s("itemquantity"), 0);
		if (q < 1) throw new Reply(envelope("success", -2, map("itemquantity", map("range", r.t("Quantity must be at least 1", "Ilość musi wynosić co najmniej 1"))), map()));
		cl.qty = Math.min(30, q);
		return ok(map());
	}

	private Map<String, Object> basketList(Req r) {
		User u = user(r);
		Store s = userStore(r, u);
		long[] t = totals(s, u.basket);
		// The app adds up a logged-in basket's coupon lines without multiplying by the coupon quantity
		// (BasketManager), so each inner line is sent with its quantity for all the coupon's units.
		Basket all = copy(u.basket);
		all.coupons.forEach(c -> c.items.forEach(l -> l.qty *= c.qty));
		Map<String, Object> res = map("coupongroups", all.coupons.stream().map(c -> couponGroup(s, c, r.lang)).toList(),
				"productgroups", u.basket.lines.stream().map(l -> group(s, l.v, r.lang, null, "", l)).toList());
		res.putAll(payment(r, s, t[0], t[1], null));
		return ok(res);
	}

	private Map<String, Object> basketCalculateFees(Req r) {
		Store s = storeById(r);
		long sub = 0, sav = 0;
		if (r.p.containsKey("products")) {
			for (Item it : items(r, s, parse(r, "products"))) {
				Line l = new Line(0, it.v(), it.qty(), it.did(), it.dips());
				long reg = lineTotal(s, l, null), in = reg;
				if (!it.coupon().isEmpty()) {
					Coupon c = coupon(new Req(Map.of("couponcode", it.coupon(), "languagecode", r.lang)), s);
					if (Catalogue.option(c, it.v().group().category, c.type == 8 ? it.did() : 0) != null) {
						if (c.type != 8) l.did = 0;
						in = lineTotal(s, l, c);
					}
				}
				sub += in; sav += reg - in;
			}
		}
		// The lines carry each coupon's items once, whatever its quantity; totalprice is the app's
		// subtotal with the quantities, so the fees follow it when it is sent.
		if (!r.s("totalprice").isEmpty()) sub = Math.round(Double.parseDouble(r.s("totalprice")) * 100);
		String extra = null;
		Map<String, Object> a = Json.object(r.s("address"));
		if (a != null) {
			Street row = cat.street(str(a, "city"), str(a, "street"));
			if (row == null || row.storeId() != s.id())
				extra = r.t("The address " + str(a, "street") + ", " + str(a, "city") + " is not served by this store.",
						"Adres " + str(a, "street") + ", " + str(a, "city") + " nie jest obsługiwany przez tę restaurację.");
		}
		return ok(payment(r, s, sub, sav, extra));
	}

	// ---------------------------------------------------------------- orders and tracker

	private Map<String, Object> orderSend(Req r) {
		boolean logged = !r.s("token").isEmpty();
		User u = logged ? user(r) : null;
		Store s = logged ? userStore(r, u) : storeById(r);
		Map<String, Object> cu = Json.object(r.s("customer"));
		Map<String, Object> errs = new LinkedHashMap<>();
		int pay = num(r.s("paymenttypeid"), 0), service = num(r.s("servicemethod"), 0);
		if (pay != 1 && pay != 2) err(errs, "paymenttypeid", "invalid", r.t("Choose cash or card", "Wybierz gotówkę lub kartę"));
		if (service != 1 && service != 2) err(errs, "servicemethod", "invalid", r.t("Choose delivery or carry-out", "Wybierz dostawę lub odbiór osobisty"));
		if (cu == null) err(errs, "customer", "invalid", r.t("Missing customer data", "Brak danych klienta"));
		else {
			required(r, errs, "firstname", str(cu, "firstname"));
			required(r, errs, "lastname", str(cu, "lastname"));
			if (phone(str(cu, "phone")).length() != 9) err(errs, "phone", "invalid", r.t("Phone must have 9 digits", "Telefon musi mieć 9 cyfr"));
			if (service == 1) {
				for (String f : List.of("street", "housenumber", "city")) required(r, errs, f, str(cu, f));
				Street row = cat.street(str(cu, "city"), str(cu, "street"));
				if (!str(cu, "street").isEmpty() && !str(cu, "city").isEmpty() && (row == null || row.storeId() != s.id()))
					err(errs, "street", "notServed", r.t("The store does not deliver to " + str(cu, "street") + ", " + str(cu, "city"),
							"Restauracja nie dowozi na " + str(cu, "street") + ", " + str(cu, "city")));
			}
		}
		check(errs);
		Basket content = new Basket();
		if (logged) content = copy(u.basket);
		else if (r.p.containsKey("products")) fill(r, s, content, items(r, s, parse(r, "products")));
		if (content.lines.isEmpty() && content.coupons.isEmpty()) throw fail(r.t("The basket is empty", "Koszyk jest pusty"));
		long[] t = totals(s, content);
		if (service == 1 && t[0] < s.minOrder())
			throw fail(r.t("Minimum delivery order is " + money(s.minOrder()) + " zł, basket " + money(t[0]) + " zł",
					"Minimalne zamówienie z dostawą to " + money(s.minOrder()) + " zł, koszyk " + money(t[0]) + " zł"));
		Order o = new Order();
		o.id = nextOrder++; o.user = u; o.store = s; o.placedAt = now(); o.eta = o.placedAt + (service == 1 ? 30 : 15) * 60_000L;
		o.service = service; o.payment = pay; o.customer = cu; o.note = r.s("additionalnote"); o.content = content;
		o.subtotal = t[0]; o.savings = t[1];
		o.surcharges = service == 1 && t[0] < s.freeFrom() ? s.deliveryFee() : 0;
		o.payments = t[0] >= s.minOrder() ? s.serviceFee() : 0;
		o.total = o.subtotal + o.surcharges + o.payments;
		o.productgroups = new ArrayList<>(content.lines.stream().map(l -> group(s, l.v, r.lang, null, "", l)).toList());
		o.coupongroups = new ArrayList<>(content.coupons.stream().map(c -> couponGroup(s, c, r.lang)).toList());
		o.count = content.lines.stream().mapToInt(l -> l.qty).sum()
				+ content.coupons.stream().mapToInt(c -> c.qty * c.items.stream().mapToInt(l -> l.qty).sum()).sum();
		List<String> names = new ArrayList<>();
		content.lines.forEach(l -> names.add(l.v.group().name(r.lang)));
		content.coupons.forEach(c -> names.add(c.c.name(r.lang)));
		o.name = names.get(0) + (names.size() > 1 ? " +" + (names.size() - 1) : "");
		orders.add(o);
		if (logged) u.basket = new Basket();
		return ok(map("orderid", "" + o.id, "paymentamount", money(o.total), "order_time", hhmm(o.eta)));
	}

	private static String hhmm(long t) { return DateTimeFormatter.ofPattern("HH:mm").withZone(ZONE).format(Instant.ofEpochMilli(t)); }

	private Map<String, Object> orderAgain(Req r) {
		User u = user(r);
		Store s = userStore(r, u);
		Order last = null;
		for (Order o : orders) if (o.user == u) last = o;
		if (last == null) throw fail(r.t("No previous order", "Brak poprzedniego zamówienia"));
		int copied = 0;
		for (Line l : last.content.lines)
			if (l.v.group().in(s.id())) { addPlain(u.basket, l.v, l.qty, available(s, l.dips)); copied++; }
		for (CLine cl : last.content.coupons) {
			if (!cl.c.in(s.id()) || !cl.items.stream().allMatch(l -> l.v.group().in(s.id()))) continue;
			CLine n = new CLine();
			n.c = cl.c; n.qty = cl.qty;
			for (Line l : cl.items) n.items.add(new Line(0, l.v, l.qty, l.did, available(s, l.dips)));
			addCoupon(u.basket, n);
			copied++;
		}
		if (copied == 0) throw fail(r.t("Nothing from order " + last.id + " is sold here", "Nic z zamówienia " + last.id + " nie jest tu sprzedawane"));
		return ok(map());
	}

	private Set<String> available(Store s, Set<String> dips) {
		Set<String> out = new LinkedHashSet<>();
		for (String d : dips) if (cat.variant(d).group().in(s.id())) out.add(d);
		return out;
	}

	private List<Order> ordersOf(User u) {
		List<Order> out = new ArrayList<>();
		for (Order o : orders) if (o.user == u) out.add(0, o); // newest first
		return out;
	}

	private Map<String, Object> orderHistory(Req r) {
		User u = user(r);
		DateTimeFormatter day = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZONE);
		return ok(map("orders", page(r, ordersOf(u)).stream().map(o -> map("orderid", "" + o.id, "name", o.name,
				"paymentamount", money(o.total), "productcount", "" + o.count, "order_date", day.format(Instant.ofEpochMilli(o.placedAt)),
				"order_time", hhmm(o.eta), "storeaddress", storeAddress(o.store))).toList()));
	}

	private Order ownOrder(Req r, User u) {
		String id = r.s("orderid").trim();
		return ordersOf(u).stream().filter(o -> ("" + o.id).equals(id)).findFirst().orElseThrow(() -> noData(r));
	}

	private Map<String, Object> orderDetails(Req r) {
		Order o = ownOrder(r, user(r));
		return ok(map("coupongroups", o.coupongroups, "productgroups", o.productgroups, "totalprice", money(o.total), "totalsavings", money(o.savings)));
	}

	private Map<String, Object> trackerDetails(Req r) {
		User u = user(r);
		Order o = ownOrder(r, u);
		String ph = phone(r.s("phone"));
		if (!ph.equals(u.phone) && !ph.equals(phone(str(o.customer, "phone")))) throw noData(r);
		o.polls++;
		long dur = o.eta - o.placedAt, el = Math.max(0, now() - o.placedAt);
		int last = (int) Math.min(5, 1 + el * 4 / dur);
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZONE);
		List<Object> st = new ArrayList<>();
		for (int k = 1; k <= 5; k++)
			st.add(map("status", "" + k, "datetime", k <= last ? f.format(Instant.ofEpochMilli(o.placedAt + (k - 1) * dur / 4)) : ""));
		return ok(map("currentstatusknown", "true", "laststatus", "" + last, "statuses", st, "orderid", "" + o.id));
	}

	// ---------------------------------------------------------------- images and tracker

	private void image(HttpExchange ex, String path) throws IOException {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("/images/(products|coupons)/([^/]+)\\.png").matcher(path);
		String code = m.matches() ? m.group(2) : null;
		boolean known = code != null && (m.group(1).equals("products") ? cat.groups.containsKey(code) : cat.coupons.containsKey(code));
		if (!known) { send(ex, 404, "text/plain; charset=utf-8", "No image".getBytes(StandardCharsets.UTF_8)); return; }
		CRC32 crc = new CRC32();
		crc.update(path.getBytes(StandardCharsets.UTF_8));
		int rgb = (int) crc.getValue() & 0xffffff;
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		send(ex, 200, "image/png", out.toByteArray());
	}

	private void tracker(HttpExchange ex) throws IOException {
		String raw = ex.getRequestURI().getRawQuery();
		trackerHits.add(ex.getRequestURI().getRawPath() + (raw == null ? "" : "?" + raw));
		Map<String, String> q = form(raw, new LinkedHashMap<>(), StandardCharsets.UTF_8);
		int phase = num(q.getOrDefault("phase", ""), -1);
		String app = q.getOrDefault("app_id", "").trim();
		if (phase < 0 || phase > 5 || app.isEmpty() || app.equals("null")) {
			send(ex, 400, "application/json; charset=utf-8", "{\"ok\":false,\"error\":\"phase 0..5 and app_id required\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String device = "";
		for (String k : List.of("device_id", "udid", "adid")) {
			String v = q.getOrDefault(k, "");
			if (!v.isEmpty() && !v.equals("null")) { device = v; break; }
		}
		String key = app + "/" + device;
		int events;
		synchronized (this) {
			events = trackerEvents.merge(key, 1, Integer::sum);
		}
		send(ex, 200, "application/json; charset=utf-8", Json.write(map("ok", true, "phase", phase, "events", events)).getBytes(StandardCharsets.UTF_8));
	}
}
