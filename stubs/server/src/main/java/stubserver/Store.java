/*
 * Part of the stand-in for the app's backend (stubs/server): the data, kept in memory and seeded
 * from stubs/server/seed.json. Categories, users, shops, contents (with likes and uploaded images),
 * comments, reviews, subscriptions, notification history, calendar events, user properties, SMS
 * and e-mail verification state, devices, pushes, abuse reports and carts. Every call of the
 * server reads and writes this store while holding its lock.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds typed records or raw maps from the parsed seed, where load() reads the seed from the
 * stub.seed system property, else the first of three relative paths that exists, else the
 * classpath resource. Seed time strings go through date(), so "now" and relative offsets such as
 * "+3d" or "-2h" resolve against startedAt and shift with each start, while "yyyy-MM-dd HH:mm" is
 * read as UTC. newId counts up from 100 and skips any id that contains "403" or "404" or is
 * already a content, shop or comment key. For the same reason, review times are nudged until they
 * contain neither number.
 */
final class Store {

	static final class Category {
		String id, name, labelIt, labelEn, otype, allowUserContentCreation;
		int visibility;

		String parent() {
			int k = id.lastIndexOf('/');
			return k <= 0 ? "" : id.substring(0, k);
		}
	}

	static final class User {
		String username, password, fullName, email, facebookToken = "";
		boolean emailVerified, certified, canAddContent = true;
		long createdOn;
		byte[] photo;
		String emailToken;
		long lastSeenNotifications;

		String basicAuth() {
			return Base64.getEncoder().encodeToString((username + ":" + password).getBytes(Req.UTF8));
		}
	}

	static final class Shop {
		String id, name, description = "", lat, lon, country = "", city = "", address = "", formattedAddress = "",
				phone = "", website = "", email = "", source = "", reference = "", createdBy = "";
		boolean cover;
		long createdOn;
		Object properties = new LinkedHashMap<String, Object>();
	}

	static final class Content {
		String id, title = "", description = "", category = "", shop = "", status = "10", lat = "", lon = "",
				startPrice, price, discount, currency = "", brand = "", createdBy = "", imageSize = "640,480";
		Map<String, Object> properties = new LinkedHashMap<String, Object>();
		Long startDate, endDate;
		long createdOn;
		boolean sponsored, hasImage;
		byte[] image;
		List<String> likes = new ArrayList<String>();
	}

	static final class Comment {
		String id, discussionId, createdBy, text;
		long createdOn;
	}

	static final class Event {
		String id, owner, title, description;
		long date;
	}

	final String tenant;
	final long startedAt = System.currentTimeMillis();
	final Map<String, Category> categories = new LinkedHashMap<String, Category>();
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Shop> shops = new LinkedHashMap<String, Shop>();
	final Map<String, Content> contents = new LinkedHashMap<String, Content>();
	final Map<String, Comment> comments = new LinkedHashMap<String, Comment>();
	final List<Event> events = new ArrayList<Event>();
	/** Side-service records keep the field names of their envelopes. */
	final List<Map<String, Object>> reviews = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> subscriptions = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>>();
	final Map<String, Map<String, Object>> userProperties = new LinkedHashMap<String, Map<String, Object>>();
	final Set<String> smsVerified = new HashSet<String>();
	/** user_id to {token, number} of the last SMS sent. */
	final Map<String, String[]> smsTokens = new HashMap<String, String[]>();
	/** Registration id to username ("" when no user). */
	final Map<String, String> devices = new LinkedHashMap<String, String>();
	final List<Map<String, Object>> pushes = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> abuses = new ArrayList<Map<String, Object>>();
	final List<Map<String, Object>> mails = new ArrayList<Map<String, Object>>();
	final Map<String, List<String>> carts = new HashMap<String, List<String>>();
	final Map<String, List<List<String>>> orders = new HashMap<String, List<List<String>>>();
	private int nextId = 100;

	@SuppressWarnings("unchecked")
	Store(Map<String, Object> seed) {
		tenant = Json.str(seed.get("tenant"));
		for (Object o : list(seed, "categories")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Category c = new Category();
			c.id = s(m, "id");
			c.name = s(m, "name");
			c.labelIt = s(m, "label_it");
			c.labelEn = m.containsKey("label_en") ? s(m, "label_en") : c.labelIt;
			c.otype = s(m, "otype");
			c.allowUserContentCreation = s(m, "allowUserContentCreation");
			c.visibility = m.get("visibility") == null ? 30 : ((Number) m.get("visibility")).intValue();
			categories.put(c.id, c);
		}
		for (Object o : list(seed, "users")) {
			Map<String, Object> m = (Map<String, Object>) o;
			User u = new User();
			u.username = s(m, "username");
			u.password = s(m, "password");
			u.fullName = s(m, "fullName");
			u.email = s(m, "email");
			u.facebookToken = s(m, "facebookToken");
			u.emailVerified = Boolean.TRUE.equals(m.get("emailVerified"));
			u.certified = Boolean.TRUE.equals(m.get("certified"));
			u.canAddContent = !Boolean.FALSE.equals(m.get("canAddContent"));
			u.createdOn = date(s(m, "createdOn"));
			users.put(u.username, u);
		}
		for (Object o : list(seed, "shops")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Shop sh = new Shop();
			sh.id = s(m, "id");
			sh.name = s(m, "name");
			sh.description = s(m, "description");
			sh.lat = s(m, "lat");
			sh.lon = s(m, "lon");
			sh.country = s(m, "country");
			sh.city = s(m, "city");
			sh.address = s(m, "address");
			sh.formattedAddress = s(m, "formatted_address");
			sh.phone = s(m, "phone");
			sh.website = s(m, "website");
			sh.email = s(m, "email");
			sh.source = s(m, "source");
			sh.reference = s(m, "reference");
			sh.createdBy = s(m, "createdBy");
			sh.createdOn = date(s(m, "createdOn"));
			sh.cover = Boolean.TRUE.equals(m.get("cover"));
			if (m.get("properties") != null) {
				sh.properties = m.get("properties");
			}
			shops.put(sh.id, sh);
		}
		for (Object o : list(seed, "contents")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Content c = new Content();
			c.id = s(m, "id");
			c.title = s(m, "title");
			c.description = s(m, "description");
			c.category = s(m, "category");
			c.shop = s(m, "shop");
			c.status = m.containsKey("status") ? s(m, "status") : "10";
			c.lat = s(m, "lat");
			c.lon = s(m, "lon");
			c.startPrice = m.containsKey("startPrice") ? s(m, "startPrice") : null;
			c.price = m.containsKey("price") ? s(m, "price") : null;
			c.discount = m.containsKey("discount") ? s(m, "discount") : null;
			c.currency = s(m, "currency");
			c.brand = s(m, "brand");
			c.createdBy = s(m, "createdBy");
			c.createdOn = date(s(m, "createdOn"));
			c.startDate = m.containsKey("startDate") ? date(s(m, "startDate")) : null;
			c.endDate = m.containsKey("endDate") ? date(s(m, "endDate")) : null;
			c.sponsored = Boolean.TRUE.equals(m.get("sponsored"));
			c.hasImage = Boolean.TRUE.equals(m.get("image"));
			if (m.containsKey("imageSize")) {
				c.imageSize = s(m, "imageSize");
			}
			c.properties = properties(m.get("properties"));
			for (Object l : (List<Object>) m.get("likes")) {
				c.likes.add(Json.str(l));
			}
			contents.put(c.id, c);
		}
		for (Object o : list(seed, "comments")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Comment c = new Comment();
			c.id = s(m, "id");
			c.discussionId = s(m, "discussionId");
			c.createdBy = s(m, "createdBy");
			c.text = s(m, "text");
			c.createdOn = date(s(m, "createdOn"));
			comments.put(c.id, c);
		}
		for (Object o : list(seed, "reviews")) {
			Map<String, Object> m = (Map<String, Object>) o;
			// The app reads any "403"/"404" in a reviews body as a refusal: keep them out of the times.
			long t = date(s(m, "created_on"));
			while (Long.toString(t).contains("403") || Long.toString(t).contains("404")) {
				t++;
			}
			m.put("created_on", Long.toString(t));
			reviews.add(m);
		}
		for (Object o : list(seed, "subscriptions")) {
			subscriptions.add((Map<String, Object>) o);
		}
		for (Object o : list(seed, "notifications")) {
			Map<String, Object> m = (Map<String, Object>) o;
			long t = date(s(m, "created_on"));
			m.put("_t", Long.valueOf(t));
			m.put("created_on", historyDate(t));
			notifications.add(m);
		}
		for (Object o : list(seed, "events")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Event e = new Event();
			e.id = s(m, "id");
			e.owner = s(m, "owner");
			e.title = s(m, "title");
			e.description = s(m, "description");
			e.date = date(s(m, "date"));
			events.add(e);
		}
		for (Object o : list(seed, "userProperties")) {
			Map<String, Object> m = (Map<String, Object>) o;
			userProperties.put(s(m, "user_id"), m);
		}
		for (Object o : list(seed, "smsVerified")) {
			smsVerified.add(Json.str(o));
		}
	}

	static Store load() throws IOException {
		String path = System.getProperty("stub.seed");
		File f = null;
		if (path != null) {
			f = new File(path);
		} else {
			for (String p : new String[] { "stubs/server/seed.json", "seed.json", "../stubs/server/seed.json" }) {
				if (new File(p).isFile()) {
					f = new File(p);
					break;
				}
			}
		}
		String text;
		if (f != null) {
			text = new String(Files.readAllBytes(f.toPath()), Req.UTF8);
		} else {
			InputStream in = Store.class.getResourceAsStream("/seed.json");
			if (in == null) {
				throw new IOException("seed.json not found: set -Dstub.seed=<path of stubs/server/seed.json>");
			}
			text = new String(Req.readAll(in), Req.UTF8);
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> seed = (Map<String, Object>) Json.parse(text);
		return new Store(seed);
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v == null ? new ArrayList<Object>() : (List<Object>) v;
	}

	private static String s(Map<String, Object> m, String k) {
		return Json.str(m.get(k));
	}

	/** A properties object in the 2.3 shape; a missing "id" is the key. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> properties(Object v) {
		Map<String, Object> out = new LinkedHashMap<String, Object>();
		if (!(v instanceof Map)) {
			return out;
		}
		for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
			Map<String, Object> p = e.getValue() instanceof Map ? (Map<String, Object>) e.getValue()
					: new LinkedHashMap<String, Object>();
			List<Object> values = new ArrayList<Object>();
			if (p.get("values") instanceof List) {
				for (Object x : (List<Object>) p.get("values")) {
					values.add(Json.str(x));
				}
			}
			out.put(e.getKey(), Json.obj("id", p.containsKey("id") ? Json.str(p.get("id")) : e.getKey(),
					"displayName", Json.str(p.get("displayName")), "values", values));
		}
		return out;
	}

	private static final Pattern REL_PART = Pattern.compile("([+-])?(\\d+)([dhm])");

	/** Seed dates: "now", "+3d", "-2h", "+3d3h" relative to the start, or "yyyy-MM-dd HH:mm" (UTC). */
	long date(String v) {
		if (v == null || v.isEmpty() || v.equals("now")) {
			return startedAt;
		}
		if (v.startsWith("+") || v.startsWith("-")) {
			long t = startedAt;
			int sign = v.startsWith("-") ? -1 : 1;
			Matcher m = REL_PART.matcher(v);
			while (m.find()) {
				if (m.group(1) != null) {
					sign = m.group(1).equals("-") ? -1 : 1;
				}
				long n = Long.parseLong(m.group(2));
				long unit = m.group(3).equals("d") ? 86400000L : m.group(3).equals("h") ? 3600000L : 60000L;
				t += sign * n * unit;
			}
			return t;
		}
		if (v.matches("\\d{10,}")) {
			return Long.parseLong(v);
		}
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(v).getTime();
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException("seed date: " + v);
		}
	}

	/** "yyyy-MM-dd HH:mm:ss", the history's times. */
	static String historyDate(long t) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
		return f.format(new java.util.Date(t));
	}

	/** The content date format of the main API: "EEE, dd MMM yyyy HH:mm:ss Z" in Locale.US. */
	static String apiDate(Long t) {
		if (t == null) {
			return "";
		}
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new java.util.Date(t));
	}

	/** Dates the app uploads: "dd/MM/yyyy HH:mm Z", the API format, ISO, or epoch ms; null if none. */
	static Long parseClientDate(String v) {
		if (v == null || v.trim().isEmpty()) {
			return null;
		}
		v = v.trim();
		if (v.matches("\\d{10,}")) {
			return Long.parseLong(v);
		}
		String[] patterns = { "dd/MM/yyyy HH:mm Z", "dd/MM/yyyy HH:mm", "EEE, dd MMM yyyy HH:mm:ss Z",
				"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm", "dd/MM/yyyy" };
		for (String p : patterns) {
			try {
				SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
				if (p.endsWith("'Z'")) {
					f.setTimeZone(TimeZone.getTimeZone("UTC"));
				}
				return f.parse(v).getTime();
			} catch (java.text.ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	synchronized String newId(String prefix) {
		String id;
		do {
			id = prefix + (nextId++);
		} while (id.contains("403") || id.contains("404") || contents.containsKey(id) || shops.containsKey(id)
				|| comments.containsKey(id));
		return id;
	}

	/** The user of a Basic header whose password matches, or null. */
	User authUser(Req r) {
		String[] up = r.basic();
		if (up == null) {
			return null;
		}
		User u = users.get(up[0]);
		return u != null && u.password.equals(up[1]) ? u : null;
	}

	User userByNameOrEmail(String name) {
		User u = users.get(name);
		if (u != null) {
			return u;
		}
		for (User x : users.values()) {
			if (x.email.equalsIgnoreCase(name)) {
				return x;
			}
		}
		return null;
	}

	boolean isRequest(Content c) {
		return c.description.endsWith(" #Richiesta");
	}
}
