/*
 * Part of the stand-in for the app's backend (stubs/server): the side services the app reaches at
 * fixed *.example hosts (mapped to 127.0.0.1 by stubs/server/hosts). Notification history and
 * subscriptions (get_all, get_subscriptions_for_subscriber, publish, subscribe_post, send_push,
 * delete, usersend), SMS verification (get_token, is_verified, set_verified), user properties
 * (get, save with its eight f= functions), e-mail verification roles, paradise points and reviews
 * (save, list, average). They always answer HTTP 200 and carry errors in the body, in the
 * [{"code": ..., "message": ...}] envelopes the app's parser tasks read.
 */
package stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class SideServices {

	private static final String[] PROPERTY_FIELDS = { "uid", "app_id", "user_id", "vat_number", "user_tax_code",
			"mobile_phone_number", "address", "type", "city", "province" };

	private final Store st;
	private final Random random = new Random();

	SideServices(Store st) {
		this.st = st;
	}

	boolean handle(Req r) throws IOException {
		String p = r.path;
		synchronized (st) {
			if (p.equals("/gootta/notifications/history/get_all.php")) {
				history(r);
			} else if (p.startsWith("/gootta/notifications/subscriptions/")) {
				return subscriptions(r, p.substring("/gootta/notifications/subscriptions/".length()));
			} else if (p.equals("/service/v1/notifications/usersend")) {
				userSend(r);
			} else if (p.startsWith("/ext/sms_verification/")) {
				return sms(r, p.substring("/ext/sms_verification/".length()));
			} else if (p.equals("/app/user_properties/get.php")) {
				propertiesGet(r);
			} else if (p.equals("/app/user_properties/save.php")) {
				propertiesSave(r);
			} else if (p.equals("/service/v1/users/getroles")) {
				roles(r);
			} else if (p.equals("/gootta/paradise_point/get.php")) {
				paradisePoints(r);
			} else if (p.startsWith("/ext/reviews/")) {
				return reviews(r, p.substring("/ext/reviews/".length()));
			} else {
				return false;
			}
		}
		return true;
	}

	private static List<Object> envelope(String code, Object message) {
		List<Object> l = new ArrayList<Object>();
		l.add(Json.obj("code", code, "message", message));
		return l;
	}

	private static String username(String subscriber) {
		int k = subscriber.lastIndexOf('/');
		return k < 0 ? subscriber : subscriber.substring(k + 1);
	}

	// ------------------------------------------------------------------ notifications

	private void history(Req r) throws IOException {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(st.notifications);
		Collections.sort(all, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Long.compare(((Number) b.get("_t")).longValue(), ((Number) a.get("_t")).longValue());
			}
		});
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> m : all) {
			Map<String, Object> copy = new LinkedHashMap<String, Object>(m);
			copy.remove("_t");
			out.add(copy);
		}
		r.json(200, envelope("200", out));
	}

	private boolean subscriptions(Req r, String op) throws IOException {
		if (op.equals("get_subscriptions_for_subscriber.php")) {
			String subscriber = r.p("subscriber");
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> s : st.subscriptions) {
				if (Json.str(s.get("subscriber")).equals(subscriber)) {
					out.add(s);
				}
			}
			r.json(200, envelope("200", out));
		} else if (op.equals("publish.php")) {
			publish(r);
		} else if (op.equals("subscribe_post.php")) {
			subscribe(r);
		} else if (op.equals("send_push.php")) {
			sendPush(r);
		} else if (op.equals("delete.php")) {
			String subscriber = r.p("subscriber");
			String channel = r.p("channel");
			int removed = 0;
			for (int k = st.subscriptions.size() - 1; k >= 0; k--) {
				Map<String, Object> s = st.subscriptions.get(k);
				if (Json.str(s.get("subscriber")).equals(subscriber) && Json.str(s.get("channel")).equals(channel)) {
					st.subscriptions.remove(k);
					removed++;
				}
			}
			if (removed == 0) {
				r.json(200, envelope("404", "subscription not found"));
			} else {
				r.json(200, envelope("200", "deleted"));
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * A content was created: subscribes the publisher to its channel "<category>/<content>", adds it
	 * to the notification history and answers the other subscribers whose channel covers the
	 * category and whose area holds the position.
	 */
	private void publish(Req r) throws IOException {
		String subscriber = r.p("subscriber");
		String channel = r.p("channel");
		String appId = r.p("app_id");
		double lat = parse(r.p("lat"));
		double lon = parse(r.p("lon"));
		double radius = parse(r.p("radius"));
		int slash = channel.lastIndexOf('/');
		String category = slash > 0 ? channel.substring(0, slash) : channel;
		String contentId = slash > 0 ? channel.substring(slash + 1) : "";
		if (subscriber.isEmpty() || channel.isEmpty()) {
			r.json(200, new ArrayList<Object>());
			return;
		}
		boolean known = false;
		for (Map<String, Object> s : st.subscriptions) {
			if (Json.str(s.get("subscriber")).equals(subscriber) && Json.str(s.get("channel")).equals(channel)) {
				known = true;
			}
		}
		if (!known) {
			st.subscriptions.add(Json.obj("app_id", appId, "subscriber", subscriber, "lat", lat, "lon", lon,
					"radius", radius, "channel", channel, "enabled", Boolean.TRUE));
		}
		String publisher = username(subscriber);
		Store.Content c = st.contents.get(contentId);
		if (c != null) {
			Store.Shop sh = st.shops.get(c.shop);
			long now = System.currentTimeMillis();
			st.notifications.add(Json.obj("uid", c.id, "app_id", appId, "title", c.title,
					"description", (st.isRequest(c) ? "Nuova richiesta da " : "Nuova donazione da ") + publisher,
					"created_by", publisher, "place_id", c.shop, "place_lat", lat != 0 ? lat : parse(sh == null ? c.lat : sh.lat),
					"place_lon", lon != 0 ? lon : parse(sh == null ? c.lon : sh.lon),
					"created_on", Store.historyDate(now), "_t", Long.valueOf(now)));
		}
		Set<String> seen = new LinkedHashSet<String>();
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> s : st.subscriptions) {
			String who = Json.str(s.get("subscriber"));
			String ch = Json.str(s.get("channel"));
			if (who.equals(subscriber) || seen.contains(who) || !Boolean.TRUE.equals(s.get("enabled"))) {
				continue;
			}
			if (!(category.equals(ch) || category.startsWith(ch + "/"))) {
				continue;
			}
			double sLat = parse(Json.str(s.get("lat")));
			double sLon = parse(Json.str(s.get("lon")));
			double sRadius = parse(Json.str(s.get("radius")));
			if (lat != 0 && lon != 0 && (sLat != 0 || sLon != 0)) {
				double d = MainApi.meters(lat, lon, sLat, sLon);
				double reach = Math.max(radius, sRadius);
				if (reach > 0 && d > reach) {
					continue;
				}
			}
			seen.add(who);
			out.add(Json.obj("subscriber", who, "channel", ch, "app_id", Json.str(s.get("app_id"))));
		}
		System.out.println("[stub-server] publish " + channel + " by " + publisher + ": " + seen.size() + " subscriber(s)");
		r.json(200, out);
	}

	private static double parse(String v) {
		try {
			return Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> jsonArrayBody(Req r) {
		try {
			Object v = Json.parse(r.bodyText());
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			if (v instanceof Map) {
				out.add((Map<String, Object>) v);
			} else if (v instanceof List) {
				for (Object o : (List<Object>) v) {
					if (o instanceof Map) {
						out.add((Map<String, Object>) o);
					}
				}
			}
			return out;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void subscribe(Req r) throws IOException {
		List<Map<String, Object>> body = jsonArrayBody(r);
		if (body == null || body.isEmpty()) {
			List<Object> l = new ArrayList<Object>();
			l.add(Json.obj("code", "400", "success", "false", "message", "the body must be a JSON array of subscriptions"));
			r.json(200, l);
			return;
		}
		for (Map<String, Object> in : body) {
			String who = Json.str(in.get("subscriber"));
			String ch = Json.str(in.get("channel"));
			Map<String, Object> found = null;
			for (Map<String, Object> s : st.subscriptions) {
				if (Json.str(s.get("subscriber")).equals(who) && Json.str(s.get("channel")).equals(ch)) {
					found = s;
				}
			}
			boolean enabled = Boolean.parseBoolean(Json.str(in.get("enabled")));
			if (found == null) {
				st.subscriptions.add(Json.obj("app_id", Json.str(in.get("app_id")), "subscriber", who,
						"lat", in.get("lat"), "lon", in.get("lon"), "radius", in.get("radius"), "channel", ch,
						"enabled", Boolean.valueOf(enabled)));
			} else {
				found.put("enabled", Boolean.valueOf(enabled));
				for (String k : new String[] { "lat", "lon", "radius" }) {
					if (in.get(k) != null) {
						found.put(k, in.get(k));
					}
				}
			}
		}
		List<Object> l = new ArrayList<Object>();
		l.add(Json.obj("code", "200", "success", "true"));
		r.json(200, l);
	}

	private void sendPush(Req r) throws IOException {
		List<Map<String, Object>> body = jsonArrayBody(r);
		if (body == null || body.isEmpty()) {
			r.json(200, envelope("400", "the body must be a JSON array of pushes"));
			return;
		}
		int sent = 0;
		List<Object> to = new ArrayList<Object>();
		for (Map<String, Object> in : body) {
			Store.User sender = senderOf(Json.str(in.get("auth")));
			if (sender == null) {
				r.json(200, envelope("401", "auth is not a valid Basic credential"));
				return;
			}
			for (String u : Json.str(in.get("to")).split(",")) {
				u = u.trim();
				if (u.isEmpty()) {
					continue;
				}
				List<Object> regIds = new ArrayList<Object>();
				for (Map.Entry<String, String> d : st.devices.entrySet()) {
					if (d.getValue().equals(u)) {
						regIds.add(d.getKey());
					}
				}
				st.pushes.add(Json.obj("from", sender.username, "to", u, "registrationIds", regIds,
						"Type", Json.str(in.get("type")), "Message", Json.str(in.get("message")),
						"contentId", Json.str(in.get("contentId"))));
				System.out.println("[stub-server] push to " + u + " (" + regIds.size() + " device(s)): "
						+ Json.str(in.get("message")));
				to.add(u);
				sent++;
			}
			if (Boolean.parseBoolean(Json.str(in.get("historyvisible")))) {
				long now = System.currentTimeMillis();
				st.notifications.add(Json.obj("uid", Json.str(in.get("contentId")), "app_id", "",
						"title", Json.str(in.get("message")), "description", Json.str(in.get("message")),
						"created_by", sender.username, "place_id", "", "place_lat", 0.0, "place_lon", 0.0,
						"created_on", Store.historyDate(now), "_t", Long.valueOf(now)));
			}
		}
		r.json(200, envelope("200", Json.obj("sent", Integer.valueOf(sent), "to", to)));
	}

	private Store.User senderOf(String auth) {
		if (!auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		try {
			String plain = new String(java.util.Base64.getDecoder().decode(auth.substring(6).trim()), Req.UTF8);
			int c = plain.indexOf(':');
			Store.User u = c < 0 ? null : st.users.get(plain.substring(0, c));
			return u != null && u.password.equals(plain.substring(c + 1)) ? u : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private void userSend(Req r) throws IOException {
		Store.User sender = st.authUser(r);
		if (sender == null) {
			r.json(200, Json.obj("status", "error", "message", "authentication required"));
			return;
		}
		for (String u : r.p("to").split(",")) {
			if (!u.trim().isEmpty()) {
				st.pushes.add(Json.obj("from", sender.username, "to", u.trim(), "Type", r.p("type"),
						"Message", r.p("message"), "json", r.p("json")));
			}
		}
		r.json(200, Json.obj("status", "success"));
	}

	// ------------------------------------------------------------------ SMS verification

	private boolean sms(Req r, String op) throws IOException {
		String user = r.p("user_id");
		if (user.isEmpty()) {
			r.json(200, envelope("400", "user_id is required"));
			return true;
		}
		if (op.equals("get_token.php")) {
			String number = r.p("recipient_number").trim();
			if (number.length() < 6) {
				// a refusal without token: SMSVerificationJSONParserTask reads the message of a "200" entry only
				r.json(200, envelope("200", "recipient_number is not a phone number"));
				return true;
			}
			String token;
			do {
				token = String.format("%05d", random.nextInt(100000));
			} while (token.contains("403") || token.contains("404"));
			st.smsTokens.put(user, new String[] { token, number });
			System.out.println("[stub-server] SMS to " + number + " for " + user + ": codice " + token);
			List<Object> l = new ArrayList<Object>();
			l.add(Json.obj("code", "200", "token", token, "recipient_number", number,
					"message", "Codice inviato al numero " + number));
			r.json(200, l);
		} else if (op.equals("is_verified.php")) {
			r.json(200, envelope("200", Json.obj("user_id", user, "verified", Boolean.valueOf(st.smsVerified.contains(user)))));
		} else if (op.equals("set_verified.php")) {
			boolean v = Boolean.parseBoolean(r.p("verified"));
			if (v) {
				st.smsVerified.add(user);
			} else {
				st.smsVerified.remove(user);
			}
			r.json(200, envelope("200", Json.obj("user_id", user, "verified", Boolean.valueOf(v))));
		} else {
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------ user properties

	private void propertiesGet(Req r) throws IOException {
		Map<String, Object> p = st.userProperties.get(r.p("user_id"));
		if (p == null) {
			r.json(200, envelope("404", "no properties for this user"));
		} else {
			r.json(200, envelope("200", p));
		}
	}

	private void propertiesSave(Req r) throws IOException {
		String f = r.p("f");
		String user = r.p("user_id");
		String field = fieldOf(f);
		if (user.isEmpty()) {
			r.json(200, envelope("400", "user_id is required"));
			return;
		}
		if (field == null) {
			r.json(200, envelope("400", "unknown function f=" + f));
			return;
		}
		String phone = r.p("mobile_phone_number");
		if (!phone.isEmpty() && (f.equals("addProperty") || f.equals("updateMobilePhoneNumber"))) {
			for (Map<String, Object> other : st.userProperties.values()) {
				if (phone.equals(Json.str(other.get("mobile_phone_number")))
						&& !user.equals(Json.str(other.get("user_id")))) {
					r.json(200, envelope("403", "mobile phone number already in use"));
					return;
				}
			}
		}
		Map<String, Object> p = st.userProperties.get(user);
		if (p == null) {
			p = new LinkedHashMap<String, Object>();
			p.put("uid", st.newId("p"));
			p.put("user_id", user);
			st.userProperties.put(user, p);
		}
		String oldPhone = Json.str(p.get("mobile_phone_number"));
		if (field.isEmpty()) {
			for (String k : PROPERTY_FIELDS) {
				if (!k.equals("uid") && r.has(k)) {
					p.put(k, r.p(k));
				}
			}
		} else {
			p.put(field, r.p(field));
			if (r.has("app_id")) {
				p.put("app_id", r.p("app_id"));
			}
		}
		if (!oldPhone.equals(Json.str(p.get("mobile_phone_number")))) {
			st.smsVerified.remove(user);
		}
		r.json(200, envelope("200", "saved"));
	}

	/** The field an f= function changes; "" for addProperty (all fields); null when unknown. */
	private static String fieldOf(String f) {
		if (f.equals("addProperty")) {
			return "";
		}
		String[][] map = { { "updateMobilePhoneNumber", "mobile_phone_number" }, { "updateType", "type" },
				{ "updateUserTaxCode", "user_tax_code" }, { "updateVatNumber", "vat_number" },
				{ "updateAddress", "address" }, { "updateCity", "city" }, { "updateProvince", "province" } };
		for (String[] m : map) {
			if (m[0].equals(f)) {
				return m[1];
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ roles, points, reviews

	private void roles(Req r) throws IOException {
		Store.User u = st.users.get(r.p("username"));
		List<Object> roles = new ArrayList<Object>();
		if (u == null) {
			roles.add("ROLE_ANONYMOUS");
		} else {
			roles.add("ROLE_USER");
			if (u.emailVerified) {
				roles.add("ROLE_VALIDUSER");
			}
		}
		r.json(200, Json.obj("username", r.p("username"), "roles", roles));
	}

	/** One point for each content a user gave (every content of theirs that is not a request). */
	private void paradisePoints(Req r) throws IOException {
		String user = r.p("for_resource_id");
		if (!st.users.containsKey(user)) {
			r.json(200, envelope("404", "user not found"));
			return;
		}
		int points = 0;
		for (Store.Content c : st.contents.values()) {
			if (c.createdBy.equals(user) && !st.isRequest(c)) {
				points++;
			}
		}
		r.json(200, envelope("200", Json.obj("uid", user, "paradise_point", Integer.toString(points))));
	}

	private boolean reviews(Req r, String op) throws IOException {
		if (op.equals("save_review.php")) {
			saveReview(r);
		} else if (op.equals("get_reviews.php")) {
			String target = r.p("for_resource_id");
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> v : st.reviews) {
				if (target.isEmpty() || Json.str(v.get("for_resource_id")).equals(target)) {
					found.add(v);
				}
			}
			Collections.sort(found, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> a, Map<String, Object> b) {
					return Long.compare(parseLong(b.get("created_on")), parseLong(a.get("created_on")));
				}
			});
			if (found.isEmpty()) {
				r.json(200, envelope("404", "no reviews"));
			} else {
				r.json(200, envelope("200", new ArrayList<Object>(found)));
			}
		} else if (op.equals("get_review_average.php")) {
			String target = r.p("for_resource_id");
			double sum = 0;
			int n = 0;
			for (Map<String, Object> v : st.reviews) {
				if (Json.str(v.get("for_resource_id")).equals(target) && !"0".equals(Json.str(v.get("approved")))) {
					sum += parse(Json.str(v.get("rating")));
					n++;
				}
			}
			if (n == 0) {
				r.json(200, envelope("404", "no reviews"));
			} else {
				r.json(200, envelope("200", Json.obj("uid", target, "avg_rating", String.format(Locale.US, "%.1f", sum / n),
						"count_rating", Integer.toString(n))));
			}
		} else {
			return false;
		}
		return true;
	}

	private static long parseLong(Object v) {
		try {
			return Long.parseLong(Json.str(v));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void saveReview(Req r) throws IOException {
		String by = r.p("created_by");
		String target = r.p("for_resource_id");
		double rating;
		try {
			rating = Double.parseDouble(r.p("rating"));
		} catch (NumberFormatException e) {
			rating = -1;
		}
		String refusal = null;
		if (by.isEmpty() || target.isEmpty()) {
			refusal = "Recensione incompleta";
		} else if (!st.users.containsKey(target)) {
			refusal = "Utente non trovato";
		} else if (rating <= 0 || rating > 5) {
			refusal = "Voto non valido";
		} else if (r.p("text").trim().isEmpty()) {
			refusal = "Scrivi il testo della recensione";
		} else if (by.equals(target)) {
			refusal = "Non puoi recensire te stesso";
		} else {
			for (Map<String, Object> v : st.reviews) {
				if (Json.str(v.get("created_by")).equals(by) && Json.str(v.get("for_resource_id")).equals(target)) {
					refusal = "Hai già recensito questo utente";
				}
			}
		}
		if (refusal != null) {
			List<Object> l = new ArrayList<Object>();
			l.add(Json.obj("code", "403", "message", "review refused", "message_it", refusal));
			r.json(200, l);
			return;
		}
		String createdOn = r.p("created_on");
		if (!createdOn.matches("\\d+")) {
			createdOn = Long.toString(System.currentTimeMillis());
		}
		Map<String, Object> v = Json.obj("uid", st.newId("r"), "created_on", createdOn, "text", r.p("text"),
				"rating", String.format(Locale.US, "%.1f", rating), "created_by", by,
				"email_created_by", r.p("email_created_by"), "for_resource_id", target,
				"resource_type", r.p("resource_type").isEmpty() ? "User" : r.p("resource_type"),
				"app_id", r.p("app_id"), "approved", r.p("approved").matches("-?\\d+") ? r.p("approved") : "1");
		st.reviews.add(v);
		List<Object> l = new ArrayList<Object>();
		l.add(Json.obj("code", "200", "message", "ok", "message_it", "Recensione salvata", "uid", v.get("uid")));
		r.json(200, l);
	}
}
