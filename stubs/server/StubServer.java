/*
 * Stand-in for the app's own JSON API server, which can't be had here.
 *
 * A small in-memory implementation of the endpoints the client (ru.beltabex.backend.AccountService / util.HttpUtil)
 * calls: HTTP on 127.0.0.1:8095, HTTPS (photo upload) on 127.0.0.1:8443
 * with the key in stubs/server/localhost.p12 (password "changeit"). Every JSON reply is HTTP 200 with the envelope
 * {"err_code","msg","data",("actions")}. Data files (geo.json, profile-config.json) are read from "stubs/server/"
 * relative to the working directory. Tests drive it through the plain public methods below (no HTTP needed).
 * Uses only the JDK (com.sun.net.httpserver) and org.json (from the Android framework jar).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
	public static final int HTTP_PORT = 8095, HTTPS_PORT = 8443;
	public static final String BASE_URL = "http://localhost:" + HTTP_PORT + "/";
	public static final String DATA_DIR = "stubs/server/";
	static final String COOKIE = "hiplersess";
	static final long DAY = 24L * 3600 * 1000;
	static final byte[] DEFAULT_JPEG = Base64.getDecoder().decode("/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/2wBDAQkJCQwLDBgNDRgyIRwhMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjL/wAARCAAIAAgDASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+Pn6/9oADAMBAAIRAxEAPwC5RRRXzJ9Cf//Z");
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC);
	static final String[] PROFILE_INTS = {"hweight", "constitution", "hair", "eyes", "marital", "orientation", "search_type",
			"children", "drink", "circumstance", "home", "car", "place_for_meet"};

	// ------------------------------------------------------------------ model
	static final class Vote { boolean like; long seq; Vote(boolean l, long s) { like = l; seq = s; } }
	static final class Photo { int id; long uid; byte[] bytes; boolean hidden; }
	static final class Msg { long id, from, to, created; String text; boolean read; }
	static final class Meet { String id; long uid, created, expires; double lat, lng; String lookFor; int ageFrom, ageTo, wants; String text; }
	static final class Acc {
		long uid, lastSeen; String login, password, secret, language = "";
		String name = "", gender = "U", birth = "", about = "";
		int hheight; Map<String, Integer> ints = new HashMap<>(); JSONArray interests = new JSONArray();
		int countryId, regionId, cityId; String countryName = "", regionName = "", cityName = ""; double lat, lng;
		List<Integer> photos = new ArrayList<>(); int mainPhoto;
		JSONObject search, settings;
		boolean deleted, banned, vip, chatNeedsVip;
		Map<Long, Vote> votes = new LinkedHashMap<>(); Set<Long> hidden = new HashSet<>();
		Map<Long, Long> contacts = new HashMap<>(), cleared = new HashMap<>(); Set<Long> blocked = new HashSet<>(), favorites = new HashSet<>();
		boolean registered() { return "M".equals(gender) || "F".equals(gender); }
		int age() {
			try { return birth.isEmpty() ? 0 : Period.between(LocalDate.parse(birth), LocalDate.now()).getYears(); } catch (Exception e) { return 0; }
		}
	}
	static final class ApiErr extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code; final Object data;
		ApiErr(int code, String msg, Object data) { super(msg, null, false, false); this.code = code; this.data = data; }
	}
	static final class Req {
		HttpExchange ex; String name; JSONObject p = new JSONObject(); byte[] body = new byte[0]; String setCookie; String token;
	}

	// ------------------------------------------------------------------ state
	private static StubServer instance;
	private final SecureRandom random = new SecureRandom();
	private final JSONObject geo, profileConfig;
	private final Map<Long, Acc> accounts = new LinkedHashMap<>();
	private final Map<String, Long> sessions = new HashMap<>(), devices = new HashMap<>();
	private final Map<Integer, Photo> photos = new HashMap<>();
	private final List<Msg> msgs = new ArrayList<>();
	private final Map<String, Meet> meets = new LinkedHashMap<>();
	private long nextUid, nextMsg, nextMeet, voteSeq, lastAuthUid; private int nextPhoto;
	private boolean maintenance, requirePhotoForVote, spotlightPayment;
	private int nonJsonReplies;

	private StubServer() {
		geo = loadJson("geo.json");
		profileConfig = loadJson("profile-config.json");
		reset();
	}

	/** Starts the server once per JVM (http 8095 + https 8443 on 127.0.0.1) and returns the singleton. */
	public static synchronized StubServer start() {
		if (instance != null) return instance;
		StubServer s = new StubServer();
		ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 64);
			http.createContext("/", s::handle);
			http.setExecutor(pool);
			http.start();
			try {
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 64);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				https.createContext("/", s::handle);
				https.setExecutor(pool);
				https.start();
			} catch (Exception e) {
				System.err.println("StubServer: HTTPS listener not started: " + e);
			}
		} catch (IOException e) {
			throw new IllegalStateException("StubServer: cannot bind port " + HTTP_PORT, e);
		}
		instance = s;
		return s;
	}

	public static void main(String[] args) {
		start();
		System.out.println("StubServer listening on " + BASE_URL + " and https://localhost:" + HTTPS_PORT + "/");
	}

	private static SSLContext sslContext() throws Exception {
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(DATA_DIR + "localhost.p12")) { ks.load(in, pw); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static JSONObject loadJson(String file) {
		try {
			return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_DIR + file)), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("StubServer: cannot read " + Path.of(DATA_DIR + file).toAbsolutePath() + ": " + e, e);
		}
	}

	// ------------------------------------------------------------------ Java API for tests
	/** Wipes all state and restores the default switches (maintenance off, photo-for-vote on, spotlight payment off). */
	public synchronized void reset() {
		accounts.clear(); sessions.clear(); devices.clear(); photos.clear(); msgs.clear(); meets.clear();
		nextUid = 1001; nextMsg = 1; nextMeet = 1; nextPhoto = 1; voteSeq = 0; lastAuthUid = 0;
		maintenance = false; requirePhotoForVote = true; spotlightPayment = false; nonJsonReplies = 0;
	}
	public synchronized void setMaintenance(boolean on) { maintenance = on; }
	public synchronized void setRequirePhotoForVote(boolean on) { requirePhotoForVote = on; }
	public synchronized void setSpotlightPaymentRequired(boolean on) { spotlightPayment = on; }
	/** The next n API replies are an HTML page (HTTP 200, not JSON), as a broken proxy would send. */
	public synchronized void setNonJsonReplies(int n) { nonJsonReplies = n; }

	/** Seeds a registered account (gender "M"/"F") with a photo, living in Moscow; returns its uid. */
	public synchronized long createUser(String login, String password, String name, String gender, int age, int heightCm) {
		Acc a = newAccount();
		a.login = login; a.password = password; a.name = name == null ? "" : name; a.gender = gender;
		a.birth = LocalDate.now().minusYears(age).minusDays(30).toString();
		a.hheight = heightCm;
		a.ints.put("car", 1); a.ints.put("place_for_meet", 1);
		setCity(a, 111); JSONObject c = findCity(111); a.lat = c.optDouble("lat"); a.lng = c.optDouble("lng");
		a.search = defaultSearch(a);
		storePhoto(a, DEFAULT_JPEG, false, false);
		return a.uid;
	}
	public synchronized void setDeepLinkSecret(long uid, String secret) { acc(uid).secret = secret; }
	/** Binds the device to the account, as its registration on that device did. */
	public synchronized void bindDevice(String androidId, long uid) { devices.put(androidId, acc(uid).uid); }
	public synchronized void setBanned(long uid, boolean b) { acc(uid).banned = b; }
	public synchronized void setDeleted(long uid, boolean b) { acc(uid).deleted = b; }
	public synchronized void setVip(long uid, boolean b) { acc(uid).vip = b; }
	/** When set, send-message / create-contact by this user answer 12 unless the user is VIP. */
	public synchronized void setChatNeedsVip(long uid, boolean b) { acc(uid).chatNeedsVip = b; }
	/** Adds a meeting (spot-light) for uid; returns its id. */
	public synchronized String addMeeting(long uid, String lookFor, int ageFrom, int ageTo, int wants, String text, double lat, double lng) {
		Meet m = new Meet(); m.id = String.valueOf(nextMeet++); m.uid = acc(uid).uid; m.created = System.currentTimeMillis(); m.expires = m.created + 7 * DAY;
		m.lookFor = lookFor; m.ageFrom = ageFrom; m.ageTo = ageTo; m.wants = wants; m.text = text; m.lat = lat; m.lng = lng;
		meets.put(m.id, m);
		return m.id;
	}
	/** Stores a message from one user to another (as send-message would); returns its id. */
	public synchronized long sendMessage(long fromUid, long toUid, String text) { acc(fromUid); acc(toUid); return storeMsg(fromUid, toUid, text).id; }
	public synchronized void vote(long fromUid, long toUid, boolean like) { acc(toUid); acc(fromUid).votes.put(toUid, new Vote(like, ++voteSeq)); }
	/** Adds a profile photo (the first one becomes main); returns the photo id. */
	public synchronized int addPhoto(long uid, byte[] jpeg) { return storePhoto(acc(uid), jpeg, false, false).id; }
	public synchronized void setLocation(long uid, double lat, double lng) { Acc a = acc(uid); a.lat = lat; a.lng = lng; }
	/** The user as its own get-user reply shows it (flat keys plus "user" copy), or null. */
	public synchronized JSONObject user(long uid) { Acc a = accounts.get(uid); return a == null ? null : userData(a, a, true); }
	/** uid bound to the android_id, 0 if none. */
	public synchronized long uidByAndroidId(String androidId) { Long u = devices.get(androidId); return u == null ? 0 : u; }
	/** All messages between a and b, oldest first, "type" relative to a. */
	public synchronized List<JSONObject> messages(long a, long b) {
		List<JSONObject> out = new ArrayList<>();
		for (Msg m : msgs) if ((m.from == a && m.to == b) || (m.from == b && m.to == a)) out.add(msgJson(m, a));
		return out;
	}
	/** Votes cast by uid: target uid → like (true) / dislike (false), in voting order. */
	public synchronized Map<Long, Boolean> votes(long uid) {
		Map<Long, Boolean> out = new LinkedHashMap<>();
		acc(uid).votes.forEach((k, v) -> out.put(k, v.like));
		return out;
	}
	public synchronized List<JSONObject> meetings(long uid) { List<JSONObject> out = new ArrayList<>(); for (Meet m : meetsOf(uid)) out.add(meetJson(m)); return out; }
	public synchronized JSONObject settings(long uid) { return copy(settingsOf(acc(uid))); }
	public synchronized JSONObject searchSettings(long uid) { return copy(searchOf(acc(uid))); }
	/** Content-Language of the last update-profile call of uid ("" if none). */
	public synchronized String lastLanguage(long uid) { return acc(uid).language; }
	public synchronized long lastAuthorizedUid() { return lastAuthUid; }
	public synchronized boolean isDeleted(long uid) { return acc(uid).deleted; }

	// ------------------------------------------------------------------ transport
	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/img/")) { serveImage(ex, path); return; }
			if (path.equals("/support")) {
				send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>Support</title></head><body><h1>Support</h1>"
						+ "<p>This is the support page of the local stand-in server.</p></body></html>").getBytes(StandardCharsets.UTF_8));
				return;
			}
			Req r = new Req();
			r.ex = ex;
			r.name = path.replaceAll("^/+|/+$", "");
			synchronized (this) {
				if (nonJsonReplies > 0) { nonJsonReplies--; send(ex, 200, "text/html; charset=utf-8", "<html><body>Bad gateway</body></html>".getBytes(StandardCharsets.UTF_8)); return; }
			}
			JSONObject reply;
			try {
				parse(r);
				reply = dispatch(r);
			} catch (ApiErr e) {
				reply = env(e.code, e.getMessage(), e.data, null);
			} catch (Exception e) {
				reply = env(500, "server error: " + e, null, null);
			}
			if (r.setCookie != null) ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
			send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			// connection dropped by the client; nothing to do
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
	}

	private void serveImage(HttpExchange ex, String path) throws IOException {
		Photo p = null;
		try {
			int id = Integer.parseInt(path.split("/")[2]);
			synchronized (this) { p = photos.get(id); }
		} catch (Exception ignored) { }
		if (p == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else send(ex, 200, "image/jpeg", p.bytes);
	}

	private static void parse(Req r) throws IOException {
		String q = r.ex.getRequestURI().getRawQuery();
		if (q != null) formDecode(q, r.p);
		try (InputStream in = r.ex.getRequestBody()) { r.body = in.readAllBytes(); }
		String ct = String.valueOf(r.ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
		if (r.body.length == 0 || ct.startsWith("multipart/")) return;
		String s = new String(r.body, StandardCharsets.UTF_8).trim();
		if (s.startsWith("{")) {
			try {
				JSONObject b = new JSONObject(s);
				for (Iterator<String> it = b.keys(); it.hasNext(); ) { String k = it.next(); put(r.p, k, b.opt(k)); }
			} catch (JSONException e) { throw new ApiErr(8, "invalid request body", null); }
		} else {
			formDecode(s, r.p);
		}
	}

	private static void formDecode(String s, JSONObject into) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
			put(into, k, v);
		}
	}

	// ------------------------------------------------------------------ dispatch
	private synchronized JSONObject dispatch(Req r) throws Exception {
		if (maintenance) return env(1000, "Technical works on the server", null, null);
		JSONObject p = r.p;
		switch (r.name) {
			// --- session
			case "authorize": return authorize(r);
			case "logout": {
				String tok = token(r);
				Long uid = tok == null ? null : sessions.remove(tok);
				if (uid != null) unbindDevices(uid);
				return ok(new JSONObject());
			}
			case "get-user": {
				Acc me = me(r);
				long uid = num(p, "user_id", 0);
				if (uid != 0 && uid != me.uid) {
					Acc o = accounts.get(uid);
					if (o == null) throw new ApiErr(3, "user not found", null);
					return ok(userData(o, me, num(p, "with_spotlight", 0) == 1));
				}
				return ok(userData(me, me, true));
			}
			case "delete-profile": {
				Acc me = me(r);
				me.deleted = true;
				sessions.values().removeIf(u -> u == me.uid);
				unbindDevices(me.uid);
				return ok(new JSONObject());
			}
			// --- dictionaries (no session needed)
			case "get-app-config": {
				int people = 0;
				for (Acc a : accounts.values()) if (!a.deleted) people++;
				return ok(jo("photo_write_server", "localhost:" + HTTPS_PORT + "/write_photo_url?", "count_of_mobile_people", people,
						"support_url", BASE_URL + "support"));
			}
			case "get-profile-config": return ok(copy(profileConfig));
			case "get-smile-texts": return ok(new JSONArray(List.of("Hi! :)", "Hello, how are you?", "You have a nice smile!", "Let's get acquainted?", "Good day!")));
			case "get-gifts": return ok(jo("packages", jo("1", jo("title", "Flowers", "disabled", false, "price", jo("credits", jo("price", 50)))), "gifts", new JSONArray().put(jo("id", "1", "package", "1", "src", "", "label", "Rose"))));
			case "get-achievements-config": case "get-achievements": return ok(jo("achievements", new JSONArray()));
			case "earn-achievement": me(r); return ok(new JSONObject());
			case "get-user-paid-lists": return ok(jo("lists", jo("deblur", new JSONArray(), "compatibility", new JSONArray())));
			// --- settings
			case "get-settings": return ok(copy(settingsOf(me(r))));
			case "update-settings": case "update-greeting-settings": {
				Acc me = me(r);
				JSONObject s = settingsOf(me), in = obj(p, "settings");
				merge(s, in != null ? in : p, "notifications", "greeting", "use_videocalls");
				JSONObject g = obj(p, "greeting");
				if (g != null && in != null) merge(s, jo("greeting", g), "greeting");
				return ok(copy(s));
			}
			// --- profile
			case "update-profile": return updateProfile(r);
			case "write_photo_url": return upload(r);
			// --- search / votes
			case "search-apply": return searchApply(r);
			case "search": case "get-next": {
				Acc me = me(r);
				List<Acc> found = new ArrayList<>();
				for (Acc o : accounts.values()) if (matches(me, o) && !me.votes.containsKey(o.uid) && !me.hidden.contains(o.uid)) found.add(o);
				return ok(page(found, me, p, "users"));
			}
			case "vote": {
				Acc me = me(r);
				Acc o = target(p, "to_id");
				if (requirePhotoForVote && me.photos.isEmpty()) throw new ApiErr(26, "Upload a profile photo first", null);
				boolean like = num(p, "vote", 0) == 1;
				me.votes.put(o.uid, new Vote(like, ++voteSeq));
				me.hidden.remove(o.uid);
				Vote back = o.votes.get(me.uid);
				return ok(jo("mutual", like && back != null && back.like));
			}
			case "hide-vote": { Acc me = me(r); me.hidden.add(target(p, "to_id").uid); return ok(new JSONObject()); }
			case "get-my-votes": case "get-my-likes": case "get-my-mutual-likes": {
				Acc me = me(r);
				List<Acc> list = new ArrayList<>();
				Map<Long, Long> order = new HashMap<>();
				for (Acc o : accounts.values()) {
					if (o == me || o.deleted || o.banned || me.hidden.contains(o.uid)) continue;
					Vote mine = me.votes.get(o.uid), theirs = o.votes.get(me.uid);
					boolean iLike = mine != null && mine.like, theyLike = theirs != null && theirs.like;
					boolean take = r.name.equals("get-my-votes") ? iLike : r.name.equals("get-my-likes") ? theyLike : iLike && theyLike;
					if (!take) continue;
					list.add(o);
					order.put(o.uid, Math.max(iLike ? mine.seq : 0, theyLike ? theirs.seq : 0));
				}
				list.sort(Comparator.comparingLong((Acc o) -> order.get(o.uid)).reversed());
				return ok(page(list, me, p, "users"));
			}
			case "send-wink": {
				Acc me = me(r);
				Acc o = target(p, "user_id_to");
				chatAllowed(me, o);
				Msg m = storeMsg(me.uid, o.uid, "__object:{\"obj_type\":\"wink\",\"message\":\"Wink!\"}");
				return ok(jo("id", m.id, "created", ISO.format(java.time.Instant.ofEpochMilli(m.created))));
			}
			// --- meetings
			case "get-spot-light": {
				Acc me = me(r);
				JSONObject s = searchOf(me);
				String sex = s.optString("sex_type");
				int from = s.optInt("age_from", 0), to = s.optInt("age_to", 0);
				long now = System.currentTimeMillis();
				List<Meet> list = new ArrayList<>();
				for (Meet m : meets.values()) {
					Acc o = accounts.get(m.uid);
					if (o == null || o == me || o.deleted || o.banned || m.expires < now) continue;
					if (("M".equals(sex) || "F".equals(sex)) && !sex.equals(o.gender)) continue;
					int age = o.age();
					if ((from > 0 && age < from) || (to > 0 && age > to)) continue;
					list.add(m);
				}
				double lat = dbl(p, "lat"), lng = dbl(p, "lng");
				if (lat != 0 || lng != 0) list.sort(Comparator.comparingDouble(m -> distKm(lat, lng, m.lat, m.lng)));
				else list.sort(Comparator.comparingLong((Meet m) -> m.created).reversed());
				int off = (int) Math.max(0, num(p, "offset", 0)), lim = (int) Math.max(1, num(p, "limit", 20));
				JSONArray arr = new JSONArray();
				for (int i = off; i < Math.min(list.size(), off + lim); i++) {
					Meet m = list.get(i);
					JSONObject mj = meetJson(m);
					put(mj, "user", userJson(accounts.get(m.uid), me, false));
					if (lat != 0 || lng != 0) put(mj, "distance", distKm(lat, lng, m.lat, m.lng));
					arr.put(mj);
				}
				return ok(jo("spotlight", arr, "has_more", off + lim < list.size()));
			}
			case "get-user-spot-light": case "get-my-spot-light": {
				Acc me = me(r);
				long uid = num(p, "user_id", me.uid);
				JSONArray arr = new JSONArray();
				for (Meet m : meetsOf(uid)) arr.put(meetJson(m));
				return ok(jo("spotlight", arr));
			}
			case "add-spot-light": case "update-spot-light": {
				Acc me = me(r);
				Meet m;
				if (r.name.equals("update-spot-light")) {
					m = meets.get(str(p, "id"));
					if (m == null || m.uid != me.uid) throw new ApiErr(3, "meeting not found", null);
				} else m = new Meet();
				String look = str(p, "look_for").toUpperCase(), text = str(p, "party_about");
				int wants = (int) num(p, "party_about_list", 0), from = (int) num(p, "age_from", 0), to = (int) num(p, "age_to", 0);
				String bad = !look.equals("M") && !look.equals("F") ? "look_for must be M or F"
						: wants == 0 ? "party_about_list is required"
						: text.length() < 5 ? "party_about must have at least 5 characters"
						: from < 18 || to > 85 || from > to ? "invalid age range" : null;
				if (bad != null) throw new ApiErr(9, bad, jo("error", bad));
				if (spotlightPayment) throw new ApiErr(25, "Spotlight payment required", null);
				double lat = dbl(p, "lat"), lng = dbl(p, "lng");
				if (lat == 0 && lng == 0) { lat = me.lat; lng = me.lng; }
				if (m.id == null) { m.id = String.valueOf(nextMeet++); m.uid = me.uid; meets.put(m.id, m); }
				m.created = System.currentTimeMillis(); m.expires = m.created + 7 * DAY;
				m.lookFor = look; m.wants = wants; m.text = text; m.ageFrom = from; m.ageTo = to; m.lat = lat; m.lng = lng;
				return ok(meetJson(m));
			}
			case "delete-spot-light": {
				Acc me = me(r);
				Meet m = meets.get(str(p, "id"));
				if (m == null || m.uid != me.uid) throw new ApiErr(3, "meeting not found", null);
				meets.remove(m.id);
				return ok(new JSONObject());
			}
			// --- contacts / chat
			case "get-contacts": {
				Acc me = me(r);
				Map<Long, long[]> act = new HashMap<>(); // peer -> {last activity ms, last message id}
				me.contacts.forEach((k, v) -> act.put(k, new long[]{v, 0}));
				for (Msg m : msgs) {
					long peer = m.from == me.uid ? m.to : m.to == me.uid ? m.from : 0;
					if (peer == 0 || !visible(me, peer, m)) continue;
					long[] t = act.computeIfAbsent(peer, k -> new long[2]);
					t[0] = Math.max(t[0], m.created); t[1] = m.id;
				}
				List<Acc> list = new ArrayList<>();
				for (long peer : act.keySet()) {
					Acc o = accounts.get(peer);
					if (o == null) continue;
					if (num(p, "new", 0) == 1 && unread(me, peer) == 0) continue;
					if (num(p, "favorites", 0) == 1 && !me.favorites.contains(peer)) continue;
					if (num(p, "blocked", 0) == 1 && !me.blocked.contains(peer)) continue;
					list.add(o);
				}
				list.sort(Comparator.comparingLong((Acc o) -> act.get(o.uid)[0]).thenComparingLong(o -> act.get(o.uid)[1]).reversed());
				return ok(page(list, me, p, "users"));
			}
			case "create-contact": {
				Acc me = me(r);
				Acc o = target(p, "user_id_to");
				chatAllowed(me, o);
				me.contacts.putIfAbsent(o.uid, System.currentTimeMillis());
				return ok(new JSONObject());
			}
			case "delete-contact": {
				Acc me = me(r);
				long peer = num(p, "user_id_to", num(p, "user_id", 0));
				me.contacts.remove(peer);
				me.cleared.put(peer, nextMsg - 1);
				return ok(new JSONObject());
			}
			case "get-messages": {
				Acc me = me(r);
				long peer = num(p, "user_id_to", 0);
				List<Msg> list = new ArrayList<>();
				for (int i = msgs.size() - 1; i >= 0; i--) {
					Msg m = msgs.get(i);
					if (((m.from == me.uid && m.to == peer) || (m.from == peer && m.to == me.uid)) && visible(me, peer, m)) list.add(m);
				}
				int off = (int) Math.max(0, num(p, "offset", 0)), lim = (int) Math.max(1, num(p, "limit", 20));
				JSONArray arr = new JSONArray();
				for (int i = Math.min(list.size(), off + lim) - 1; i >= off; i--) arr.put(msgJson(list.get(i), me.uid));
				return ok(jo("messages", arr, "has_more", off + lim < list.size()));
			}
			case "send-message": case "send-photo": {
				Acc me = me(r);
				Acc o = target(p, "user_id_to");
				chatAllowed(me, o);
				if (o.blocked.contains(me.uid) || o.banned) throw new ApiErr(16, "The user has blocked you", null);
				String text;
				if (r.name.equals("send-photo")) {
					Photo ph = photos.get((int) num(p, "photo_id", 0));
					if (ph == null || ph.uid != me.uid) throw new ApiErr(9, "photo not found", jo("error", "photo not found"));
					text = "__object:{\"obj_type\":\"photo\",\"photo_id\":" + ph.id + ",\"template_url\":\"" + photoUrl(ph.id) + "\",\"is_hidden\":false}";
				} else {
					Object v = p.opt("message");
					text = v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
					text = text.replace("§LSB§", "[").replace("§RSB§", "]");
					if (text.trim().isEmpty()) throw new ApiErr(9, "empty message", jo("error", "empty message"));
				}
				Msg m = storeMsg(me.uid, o.uid, text);
				return ok(jo("id", m.id, "created", ISO.format(java.time.Instant.ofEpochMilli(m.created)), "message", m.text));
			}
			case "update-last-activity-contact": case "mark-all-read": {
				Acc me = me(r);
				long peer = num(p, "user_id_to", 0);
				for (Msg m : msgs) if (m.to == me.uid && (peer == 0 || m.from == peer)) m.read = true;
				return ok(new JSONObject());
			}
			case "block-contact": case "unblock-contact": case "favorite-contact": case "report-spam": {
				Acc me = me(r);
				Acc o = target(p, r.name.equals("report-spam") ? "user_id" : "user_id_to");
				if (r.name.equals("block-contact") || r.name.equals("report-spam")) me.blocked.add(o.uid);
				else if (r.name.equals("unblock-contact")) me.blocked.remove(o.uid);
				else if (num(p, "remove", 0) == 1) me.favorites.remove(o.uid);
				else me.favorites.add(o.uid);
				if (!r.name.equals("report-spam")) me.contacts.putIfAbsent(o.uid, System.currentTimeMillis());
				return ok(new JSONObject());
			}
			// --- geo (no session needed)
			case "get-geo-countries": case "get-geo-regions": case "get-geo-cities": case "find-geo": return ok(geoList(r.name, p));
			default: return env(8, "Unknown request: " + r.name, null, null);
		}
	}

	private JSONObject authorize(Req r) {
		JSONObject p = r.p;
		String login = str(p, "user_id"), secret = str(p, "secret"), aid = str(p, "android_id");
		Acc a = null;
		int code = 0;
		if (!login.isEmpty() && !secret.isEmpty()) {
			for (Acc x : accounts.values())
				if (String.valueOf(x.uid).equals(login) || login.equals(x.login)) { a = x; if (String.valueOf(x.uid).equals(login)) break; }
			if (a == null || !(secret.equals(a.password) || secret.equals(a.secret))) throw new ApiErr(7, "Wrong login or password", null);
			if (a.deleted) throw new ApiErr(15, "Account is deleted", null);
			if (a.banned) throw new ApiErr(11, "Account is banned", null);
		} else {
			if (aid.isEmpty()) throw new ApiErr(8, "android_id is required", null);
			Long uid = devices.get(aid);
			a = uid == null ? null : accounts.get(uid);
			if (a == null) a = newAccount();
			else if (a.registered()) code = 19;
		}
		if (!aid.isEmpty()) devices.put(aid, a.uid);
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder tok = new StringBuilder();
		for (byte x : b) tok.append(String.format("%02x", x));
		sessions.put(tok.toString(), a.uid);
		r.setCookie = COOKIE + "=" + tok + "; Path=/";
		lastAuthUid = a.uid;
		a.lastSeen = System.currentTimeMillis();
		return env(code, code == 19 ? "Already exists" : "", jo("user_id", a.uid), null);
	}

	private JSONObject updateProfile(Req r) {
		Acc me = me(r);
		JSONObject p = r.p;
		String lang = r.ex.getRequestHeaders().getFirst("Content-Language");
		if (lang != null && !lang.isEmpty()) me.language = lang;
		boolean reg = p.has("gender");
		JSONObject actions = null;
		if (reg) {
			String g = str(p, "gender").toUpperCase();
			if (!g.equals("M") && !g.equals("F")) throw new ApiErr(9, "gender must be M or F", jo("error", "gender must be M or F"));
			boolean changed = !g.equals(me.gender);
			me.gender = g;
			if (changed) put(searchOf(me), "sex_type", g.equals("F") ? "M" : "F");
		}
		if (p.has("name")) me.name = str(p, "name");
		if (p.has("about")) me.about = str(p, "about");
		JSONObject birth = obj(p, "birth");
		if (birth != null) {
			try {
				int y = (int) num(birth, "year", 0), m = (int) num(birth, "month", 0), d = (int) num(birth, "day", 0);
				me.birth = LocalDate.of(y, m, d).toString();
			} catch (Exception e) {
				throw new ApiErr(9, "invalid birth date", jo("error", "invalid birth date"));
			}
		}
		if (p.has("hheight")) {
			int h = (int) num(p, "hheight", 0);
			me.hheight = h > 0 && h < 137 ? h + 137 : h;
		}
		for (String k : PROFILE_INTS) if (p.has(k)) me.ints.put(k, (int) num(p, k, 0));
		if (p.opt("new_interests") instanceof JSONArray) me.interests = (JSONArray) p.opt("new_interests");
		JSONObject loc = obj(p, "location");
		if (loc != null) {
			int cityId = (int) num(loc, "city_id", 0);
			JSONObject c = findCity(cityId);
			if (c != null) { setCity(me, cityId); if (me.lat == 0 && me.lng == 0) { me.lat = c.optDouble("lat"); me.lng = c.optDouble("lng"); } }
		}
		JSONObject g = obj(p, "geo");
		if (g != null) {
			double lat = dbl(g, "lat"), lng = dbl(g, "lng");
			if (lat != 0 || lng != 0) { me.lat = lat; me.lng = lng; }
			if (reg || g.has("city_name") || g.has("country_name")) {
				int cityId = resolveCity(str(g, "country_name"), str(g, "city_name"));
				if (cityId != 0) setCity(me, cityId);
				else actions = jo("select_geo", 1);
			}
		}
		if (p.has("photo_delete")) {
			Object v = p.opt("photo_delete");
			List<Integer> ids = new ArrayList<>();
			if (v instanceof JSONArray) for (int i = 0; i < ((JSONArray) v).length(); i++) ids.add(((JSONArray) v).optInt(i));
			else ids.add((int) num(p, "photo_delete", 0));
			for (Integer id : ids) if (me.photos.remove(id)) photos.remove(id);
			if (!me.photos.contains(me.mainPhoto)) me.mainPhoto = me.photos.isEmpty() ? 0 : me.photos.get(0);
		}
		if (p.has("photo_main")) {
			int id = (int) num(p, "photo_main", 0);
			if (!me.photos.contains(id)) throw new ApiErr(9, "photo not found", jo("error", "photo not found"));
			me.mainPhoto = id;
		}
		return env(0, "", userData(me, me, true), actions);
	}

	private JSONObject searchApply(Req r) {
		Acc me = me(r);
		JSONObject p = r.p, s = searchOf(me);
		Object age = p.opt("age");
		int from = -1, to = -1;
		if (age instanceof JSONObject) { from = (int) num((JSONObject) age, "from", -1); to = (int) num((JSONObject) age, "to", -1); }
		else if (age instanceof JSONArray && ((JSONArray) age).length() >= 2) { from = ((JSONArray) age).optInt(0, -1); to = ((JSONArray) age).optInt(1, -1); }
		else if (age != null && age != JSONObject.NULL) {
			String[] parts = String.valueOf(age).split("[^0-9]+");
			List<Integer> n = new ArrayList<>();
			for (String x : parts) if (!x.isEmpty()) n.add(Integer.parseInt(x));
			if (n.size() >= 2) { from = n.get(0); to = n.get(1); }
		}
		from = (int) num(p, "age_from", from); to = (int) num(p, "age_to", to);
		if (from > 0) put(s, "age_from", from);
		if (to > 0) put(s, "age_to", to);
		String sex = str(p, "sex_type").toUpperCase();
		if (!sex.isEmpty()) put(s, "sex_type", sex);
		for (String k : new String[]{"hheight_from", "hheight_to", "party_about_list", "car", "place_for_meet", "online", "max_distance"})
			if (p.has(k)) put(s, k, (int) num(p, k, 0));
		return ok(userData(me, me, true));
	}

	private JSONObject upload(Req r) {
		Acc me = me(r);
		String ct = r.ex.getRequestHeaders().getFirst("Content-Type");
		byte[] file = ct == null ? null : multipartFile(r.body, ct);
		if (file == null || file.length == 0) throw new ApiErr(8, "no file part", null);
		boolean chat = num(r.p, "album_id", 0) == 1;
		Photo ph = storePhoto(me, file, chat, num(r.p, "hidden", 0) == 1);
		JSONObject data = userData(me, me, true);
		put(data, "photo", jo("id", ph.id, "url", photoUrl(ph.id), "is_main", ph.id == me.mainPhoto, "is_hidden", ph.hidden));
		return ok(data);
	}

	// ------------------------------------------------------------------ helpers: accounts
	private Acc newAccount() {
		Acc a = new Acc();
		a.uid = nextUid++;
		a.lastSeen = System.currentTimeMillis();
		accounts.put(a.uid, a);
		return a;
	}

	private Acc acc(long uid) {
		Acc a = accounts.get(uid);
		if (a == null) throw new IllegalArgumentException("no account " + uid);
		return a;
	}

	private String token(Req r) {
		List<String> hs = r.ex.getRequestHeaders().get("Cookie");
		if (hs == null) return null;
		String any = null;
		for (String h : hs)
			for (String c : h.split(";")) {
				String t = c.trim();
				if (!t.startsWith(COOKIE + "=")) continue;
				String v = t.substring(COOKIE.length() + 1).replace("\"", "");
				if (sessions.containsKey(v)) return v;
				any = v;
			}
		return any;
	}

	/** The session's account; 7 without a valid session, 15 deleted, 11 banned. */
	private Acc me(Req r) {
		String tok = token(r);
		Long uid = tok == null ? null : sessions.get(tok);
		Acc a = uid == null ? null : accounts.get(uid);
		if (a == null) throw new ApiErr(7, "Authorization required", null);
		if (a.deleted) throw new ApiErr(15, "Account is deleted", null);
		if (a.banned) throw new ApiErr(11, "Account is banned", null);
		a.lastSeen = System.currentTimeMillis();
		return a;
	}

	private Acc target(JSONObject p, String key) {
		Acc o = accounts.get(num(p, key, 0));
		if (o == null) throw new ApiErr(9, "User not found", jo("error", "User not found"));
		return o;
	}

	private void chatAllowed(Acc me, Acc o) {
		if (me.chatNeedsVip && !me.vip) throw new ApiErr(12, "VIP status required", null);
		if (o.deleted) throw new ApiErr(9, "User is deleted", jo("error", "User is deleted"));
	}

	private void unbindDevices(long uid) { devices.values().removeIf(u -> u == uid); }

	private JSONObject defaultSearch(Acc a) {
		return jo("sex_type", "F".equals(a.gender) ? "M" : "F", "age_from", 18, "age_to", 85, "hheight_from", 0, "hheight_to", 0,
				"party_about_list", 0, "car", 0, "place_for_meet", 0);
	}

	private JSONObject searchOf(Acc a) { if (a.search == null) a.search = defaultSearch(a); return a.search; }

	private JSONObject settingsOf(Acc a) {
		if (a.settings == null) a.settings = jo("notifications", jo("mobile_push", jo("messages", true, "meet", true), "email", jo("messages", true, "meet", true)),
				"greeting", jo("received", true, "send", true), "use_videocalls", false);
		return a.settings;
	}

	private boolean matches(Acc me, Acc o) {
		if (o == me || o.deleted || o.banned || !o.registered()) return false;
		JSONObject s = searchOf(me);
		String sex = s.optString("sex_type");
		if ((sex.equals("M") || sex.equals("F")) && !sex.equals(o.gender)) return false;
		int age = o.age(), from = s.optInt("age_from", 0), to = s.optInt("age_to", 0);
		if ((from > 0 && age < from) || (to > 0 && age > to)) return false;
		int hf = s.optInt("hheight_from", 0), ht = s.optInt("hheight_to", 0);
		return (hf <= 0 || o.hheight >= hf) && (ht <= 0 || (o.hheight > 0 && o.hheight <= ht));
	}

	private JSONObject page(List<Acc> list, Acc me, JSONObject p, String key) {
		int off = (int) Math.max(0, num(p, "offset", 0)), lim = (int) Math.max(1, num(p, "limit", 20));
		JSONArray arr = new JSONArray();
		for (int i = off; i < Math.min(list.size(), off + lim); i++) arr.put(userJson(list.get(i), me, false));
		return jo(key, arr, "has_more", off + lim < list.size());
	}

	// ------------------------------------------------------------------ helpers: photos, messages, meetings
	private Photo storePhoto(Acc a, byte[] bytes, boolean chat, boolean hidden) {
		Photo ph = new Photo();
		ph.id = nextPhoto++; ph.uid = a.uid; ph.bytes = bytes; ph.hidden = hidden;
		photos.put(ph.id, ph);
		if (!chat) { a.photos.add(ph.id); if (a.mainPhoto == 0) a.mainPhoto = ph.id; }
		return ph;
	}

	static String photoUrl(int id) { return BASE_URL + "img/" + id + "/@.jpg"; }

	private Msg storeMsg(long from, long to, String text) {
		Msg m = new Msg();
		m.id = nextMsg++; m.from = from; m.to = to; m.text = text; m.created = System.currentTimeMillis();
		msgs.add(m);
		accounts.get(from).contacts.putIfAbsent(to, m.created);
		return m;
	}

	private boolean visible(Acc me, long peer, Msg m) { return m.id > me.cleared.getOrDefault(peer, 0L); }

	private int unread(Acc me, long peer) {
		int n = 0;
		for (Msg m : msgs) if (m.to == me.uid && m.from == peer && !m.read && visible(me, peer, m)) n++;
		return n;
	}

	private JSONObject msgJson(Msg m, long viewer) {
		return jo("id", m.id, "message", m.text, "created", ISO.format(java.time.Instant.ofEpochMilli(m.created)),
				"type", m.from == viewer ? "out" : "in", "read", m.read, "user_id_from", m.from, "user_id_to", m.to);
	}

	private List<Meet> meetsOf(long uid) {
		List<Meet> out = new ArrayList<>();
		long now = System.currentTimeMillis();
		for (Meet m : meets.values()) if (m.uid == uid && m.expires >= now) out.add(m);
		return out;
	}

	private static JSONObject meetJson(Meet m) {
		return jo("id", m.id, "user_id", m.uid, "created_ts", m.created, "expiration_ts", m.expires, "lat", m.lat, "lng", m.lng,
				"look_for", m.lookFor, "age_from", m.ageFrom, "age_to", m.ageTo, "party_about_list", m.wants, "party_about", m.text);
	}

	static double distKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ------------------------------------------------------------------ user serializer
	/** get-user / update-profile / upload data: U's keys flat plus a copy under "user" (own user also gets "counters"). */
	private JSONObject userData(Acc a, Acc viewer, boolean withSpotlight) {
		JSONObject u = userJson(a, viewer, withSpotlight || a == viewer);
		if (a == viewer) {
			int likes = 0;
			for (Acc o : accounts.values()) { Vote v = o.votes.get(a.uid); if (o != a && !o.deleted && v != null && v.like && !a.votes.containsKey(o.uid)) likes++; }
			int unread = 0;
			for (Msg m : msgs) if (m.to == a.uid && !m.read && visible(a, m.from, m)) unread++;
			put(u, "counters", jo("new_message_counter", unread, "new_sympathy_counter", likes));
		}
		return u;
	}

	/** The user object U of the contract (flat keys + "user" copy), relation fields relative to viewer. */
	private JSONObject userJson(Acc a, Acc viewer, boolean withSpotlight) {
		JSONObject u = jo("uid", a.uid, "user_id", a.uid, "id", a.uid, "name", a.name, "gender", a.gender, "birth", a.birth, "age", a.age(),
				"hheight", a.hheight, "about", a.about, "new_interests", a.interests,
				"country_id", a.countryId, "region_id", a.regionId, "city_id", a.cityId,
				"country_name", a.countryName, "region_name", a.regionName, "city_name", a.cityName,
				"lat", a.lat, "lng", a.lng, "geo", jo("lat", a.lat, "lng", a.lng),
				"online", a.lastSeen > System.currentTimeMillis() - 15 * 60 * 1000, "is_star", a.vip, "vip", a.vip,
				"elite_expire", a.vip ? System.currentTimeMillis() + 30 * DAY : 0L, "deleted", a.deleted,
				"smile_rating", 0, "daily_gift_counter", 0, "daily_gift_available", false, "blur", false);
		for (String k : PROFILE_INTS) put(u, k, a.ints.getOrDefault(k, 0));
		JSONArray ph = new JSONArray();
		for (int id : a.photos) ph.put(jo("id", id, "url", photoUrl(id), "is_main", id == a.mainPhoto, "is_hidden", false));
		put(u, "photos", ph);
		put(u, "avatar", a.mainPhoto == 0 ? "" : photoUrl(a.mainPhoto));
		if (withSpotlight) {
			JSONArray ms = new JSONArray();
			for (Meet m : meetsOf(a.uid)) ms.put(meetJson(m));
			put(u, "spotlight", ms);
		}
		if (a == viewer) put(u, "search", copy(searchOf(a)));
		else if (viewer != null) {
			Vote v = viewer.votes.get(a.uid), back = a.votes.get(viewer.uid);
			int in = 0, out = 0; Msg last = null;
			for (Msg m : msgs) {
				boolean o = m.from == viewer.uid && m.to == a.uid, i = m.from == a.uid && m.to == viewer.uid;
				if ((o || i) && visible(viewer, a.uid, m)) { if (o) out++; else in++; last = m; }
			}
			put(u, "voted", v == null ? "false" : v.like ? "like" : "dislike");
			put(u, "liked_me", back != null && back.like);
			put(u, "is_favorite", viewer.favorites.contains(a.uid));
			put(u, "is_blocked", viewer.blocked.contains(a.uid));
			put(u, "has_contact", viewer.contacts.containsKey(a.uid) || last != null);
			put(u, "new_messages", unread(viewer, a.uid));
			put(u, "last_message", last == null ? "" : last.text);
			put(u, "last_message_ts", last == null ? 0L : last.created);
			put(u, "in_message_count", in);
			put(u, "out_message_count", out);
		}
		put(u, "user", copy(u));
		return u;
	}

	// ------------------------------------------------------------------ geo
	private JSONArray countries() { return geo.optJSONArray("countries"); }

	private List<JSONObject[]> allCities() {
		List<JSONObject[]> out = new ArrayList<>();
		for (int i = 0; i < countries().length(); i++) {
			JSONObject c = countries().optJSONObject(i);
			JSONArray rs = c.optJSONArray("regions");
			for (int j = 0; j < rs.length(); j++) {
				JSONObject rg = rs.optJSONObject(j);
				JSONArray cs = rg.optJSONArray("cities");
				for (int k = 0; k < cs.length(); k++) out.add(new JSONObject[]{c, rg, cs.optJSONObject(k)});
			}
		}
		return out;
	}

	private JSONObject findCity(int cityId) {
		for (JSONObject[] t : allCities()) if (t[2].optInt("id") == cityId) return t[2];
		return null;
	}

	private void setCity(Acc a, int cityId) {
		for (JSONObject[] t : allCities())
			if (t[2].optInt("id") == cityId) {
				a.countryId = t[0].optInt("id"); a.countryName = t[0].optString("name");
				a.regionId = t[1].optInt("id"); a.regionName = t[1].optString("name");
				a.cityId = cityId; a.cityName = t[2].optString("name");
			}
	}

	private static boolean named(JSONObject o, String name) {
		String n = name.trim().toLowerCase();
		if (n.isEmpty()) return false;
		if (o.optString("name").toLowerCase().equals(n)) return true;
		JSONArray al = o.optJSONArray("aliases");
		for (int i = 0; al != null && i < al.length(); i++) if (al.optString(i).toLowerCase().equals(n)) return true;
		return false;
	}

	/** City id for reverse-geocoded names (country optional), 0 if unknown. */
	private int resolveCity(String country, String city) {
		for (JSONObject[] t : allCities())
			if (named(t[2], city) && (country.isEmpty() || named(t[0], country))) return t[2].optInt("id");
		return 0;
	}

	private JSONArray geoList(String what, JSONObject p) {
		JSONArray out = new JSONArray();
		int countryId = (int) num(p, "country_id", 0), regionId = (int) num(p, "region_id", 0);
		String type = str(p, "type").toLowerCase(), name = str(p, "name").toLowerCase();
		Set<Integer> seen = new HashSet<>();
		for (JSONObject[] t : allCities()) {
			JSONObject item;
			if (what.equals("get-geo-countries") || (what.equals("find-geo") && type.equals("country"))) {
				item = jo("id", t[0].optInt("id"), "name", t[0].optString("name"), "type", "country");
			} else if (what.equals("get-geo-regions") || (what.equals("find-geo") && type.equals("region"))) {
				if (what.equals("get-geo-regions") && t[0].optInt("id") != countryId) continue;
				item = jo("id", t[1].optInt("id"), "name", t[1].optString("name"), "type", "region",
						"region_id", t[1].optInt("id"), "region_name", t[1].optString("name"));
			} else {
				if (what.equals("get-geo-cities") && ((countryId != 0 && t[0].optInt("id") != countryId) || t[1].optInt("id") != regionId)) continue;
				item = jo("id", t[2].optInt("id"), "name", t[2].optString("name"), "type", "city",
						"region_id", t[1].optInt("id"), "region_name", t[1].optString("name"),
						"city_id", t[2].optInt("id"), "city_name", t[2].optString("name"), "lat", t[2].optDouble("lat"), "lng", t[2].optDouble("lng"));
			}
			put(item, "country_id", t[0].optInt("id"));
			put(item, "country_name", t[0].optString("name"));
			if (what.equals("find-geo") && !item.optString("name").toLowerCase().startsWith(name)) continue;
			if (seen.add(item.optInt("id"))) out.put(item);
		}
		return out;
	}

	// ------------------------------------------------------------------ helpers: JSON
	static JSONObject env(int code, String msg, Object data, JSONObject actions) {
		JSONObject e = jo("err_code", code, "msg", msg == null ? "" : msg);
		if (data != null) put(e, "data", data);
		else if (code == 0) put(e, "data", new JSONObject());
		if (actions != null) put(e, "actions", actions);
		return e;
	}

	static JSONObject ok(Object data) { return env(0, "", data, null); }

	static JSONObject jo(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static void put(JSONObject o, String k, Object v) {
		try {
			if (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite())) v = 0.0;
			o.put(k, v);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static JSONObject copy(JSONObject o) {
		try { return new JSONObject(o.toString()); } catch (JSONException e) { throw new IllegalArgumentException(e); }
	}

	/** Deep-merges the listed keys of src into dst (objects merged, scalars replaced). */
	static void merge(JSONObject dst, JSONObject src, String... keys) {
		for (String k : keys) {
			Object v = src.opt(k);
			if (v instanceof String) try { v = new JSONObject((String) v); } catch (JSONException e) { /* keep scalar */ }
			if (v == null) continue;
			Object cur = dst.opt(k);
			if (v instanceof JSONObject && cur instanceof JSONObject) {
				List<String> sub = new ArrayList<>();
				for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) sub.add(it.next());
				merge((JSONObject) cur, (JSONObject) v, sub.toArray(new String[0]));
			} else if (cur instanceof Boolean) put(dst, k, "true".equals(String.valueOf(v)) || "1".equals(String.valueOf(v)));
			else put(dst, k, v);
		}
	}

	static String str(JSONObject p, String k) {
		Object v = p.opt(k);
		return v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim();
	}

	static long num(JSONObject p, String k, long def) {
		String s = str(p, k);
		if (s.isEmpty()) return def;
		if (s.equals("true")) return 1;
		if (s.equals("false")) return 0;
		try { return (long) Double.parseDouble(s); } catch (NumberFormatException e) { return def; }
	}

	static double dbl(JSONObject p, String k) {
		try { double d = Double.parseDouble(str(p, k)); return Double.isNaN(d) || Double.isInfinite(d) ? 0 : d; } catch (NumberFormatException e) { return 0; }
	}

	static JSONObject obj(JSONObject p, String k) {
		Object v = p.opt(k);
		if (v instanceof JSONObject) return (JSONObject) v;
		if (v instanceof String && ((String) v).trim().startsWith("{")) try { return new JSONObject((String) v); } catch (JSONException e) { return null; }
		return null;
	}

	/** Bytes of the multipart part named "file" (falls back to the first part with a filename). */
	static byte[] multipartFile(byte[] body, String contentType) {
		int bi = contentType.indexOf("boundary=");
		if (bi < 0) return null;
		String boundary = contentType.substring(bi + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] fallback = null;
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int hs = pos + delim.length;
			if (hs + 2 <= body.length && body[hs] == '-' && body[hs + 1] == '-') break;
			int he = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), hs);
			if (he < 0) break;
			String headers = new String(body, hs, he - hs, StandardCharsets.ISO_8859_1).toLowerCase();
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), he + 4);
			if (next < 0) next = body.length;
			byte[] part = java.util.Arrays.copyOfRange(body, he + 4, next);
			if (headers.contains("name=\"file\"")) return part;
			if (fallback == null && headers.contains("filename=")) fallback = part;
			pos = indexOf(body, delim, next);
		}
		return fallback;
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}
}
