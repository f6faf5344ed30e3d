/*
 * Part of the stand-in for the app's backend (stubs/server): the main API under service_base "/api"
 * (see services.xml). Categories, contents (lists, search, upload, update, delete, status), comments,
 * likes, users (sign in/up, people, me, search, Facebook lookup, photo, full name, verification
 * e-mail, can-add-content), shops, calendar events, the notifications counter, abuse reports and
 * push device registration. Every answer is computed from the Store and the call's parameters.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class MainApi {

	private final Store st;

	MainApi(Store st) {
		this.st = st;
	}

	/** Handles a path under /api; false when no endpoint matches. */
	boolean handle(Req r, String p) throws IOException {
		String[] seg = p.substring(1).split("/");
		String first = seg[0];
		synchronized (st) {
			if (first.equals("categories")) {
				categories(r);
			} else if (first.equals("products")) {
				return products(r, seg);
			} else if (first.equals("comments")) {
				return comments(r, seg);
			} else if (first.equals("likes")) {
				return likes(r, seg);
			} else if (first.equals("users")) {
				return users(r, seg);
			} else if (first.equals("people") && seg.length == 2) {
				Store.User u = st.users.get(seg[1]);
				if (u == null) {
					r.text(404, "user not found");
				} else {
					r.json(200, items(userJson(r, u, false)));
				}
			} else if (first.equals("connections") && seg.length == 2 && seg[1].equals("find")) {
				facebookFind(r);
			} else if (first.equals("shops")) {
				return shops(r, seg);
			} else if (first.equals("events")) {
				events(r, seg.length > 1 ? seg[1] : "");
			} else if (first.equals("notifications")) {
				return notifications(r, seg.length > 1 ? seg[1] : "");
			} else if (first.equals("report")) {
				report(r);
			} else {
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ categories

	private void categories(Req r) throws IOException {
		boolean italian = !r.has("locale") || r.p("locale").equalsIgnoreCase("IT");
		List<Store.Category> list = new ArrayList<Store.Category>();
		if (r.has("parentid")) {
			String parent = r.p("parentid");
			for (Store.Category c : st.categories.values()) {
				if (c.parent().equals(parent)) {
					list.add(c);
				}
			}
			final boolean it = italian;
			final String sort = r.p("sortby");
			if (!sort.isEmpty()) {
				Collections.sort(list, new Comparator<Store.Category>() {
					public int compare(Store.Category a, Store.Category b) {
						if (sort.equals("name")) {
							return a.name.compareToIgnoreCase(b.name);
						}
						return label(a, it).compareToIgnoreCase(label(b, it));
					}
				});
			}
		} else {
			list.addAll(st.categories.values());
		}
		List<Object> items = new ArrayList<Object>();
		for (Store.Category c : list) {
			items.add(Json.obj("id", c.id, "name", c.name, "label", label(c, italian), "parent", c.parent(),
					"path", c.id, "otype", c.otype, "allowUserContentCreation", c.allowUserContentCreation,
					"visibility", c.visibility));
		}
		r.json(200, Json.obj("items", items));
	}

	private static String label(Store.Category c, boolean italian) {
		return italian ? c.labelIt : c.labelEn;
	}

	// ------------------------------------------------------------------ contents

	private boolean products(Req r, String[] seg) throws IOException {
		Store.User me = st.authUser(r);
		if (seg.length == 1) {
			if (r.has("category")) {
				final String cat = r.p("category");
				list(r, me, filter(new Filter() {
					public boolean keep(Store.Content c) {
						return inCategory(c, cat) && visible(c);
					}
				}), true);
			} else if (r.has("shop")) {
				final String shop = r.p("shop");
				list(r, me, filter(new Filter() {
					public boolean keep(Store.Content c) {
						return c.shop.equals(shop) && visible(c);
					}
				}), true);
			} else if (r.has("createdby")) {
				final String by = r.p("createdby");
				list(r, me, filter(new Filter() {
					public boolean keep(Store.Content c) {
						return c.createdBy.equals(by);
					}
				}), true);
			} else if (r.has("likedby")) {
				final String by = r.p("likedby");
				list(r, me, filter(new Filter() {
					public boolean keep(Store.Content c) {
						return c.likes.contains(by) && visible(c);
					}
				}), true);
			} else {
				list(r, me, filter(new Filter() {
					public boolean keep(Store.Content c) {
						return visible(c) && inTimeline(c);
					}
				}), true);
			}
			return true;
		}
		String name = seg[1];
		if (seg.length == 2 && name.equals("timeline")) {
			list(r, me, filter(new Filter() {
				public boolean keep(Store.Content c) {
					return visible(c) && inTimeline(c);
				}
			}), true);
		} else if (seg.length == 2 && name.equals("search")) {
			search(r, me);
		} else if (seg.length == 2 && name.equals("upload") && r.method.equals("POST")) {
			upload(r, me);
		} else if (seg.length == 2 && name.equals("update") && r.method.equals("POST")) {
			update(r, me);
		} else if (seg.length == 2 && name.equals("setstatus") && r.method.equals("POST")) {
			setStatus(r, me);
		} else if (seg.length == 2 && name.equals("canadd")) {
			if (me == null) {
				r.text(401, "authentication required");
			} else if (!me.canAddContent) {
				r.text(403, "this user can not add contents");
			} else {
				r.json(200, Json.obj("status", "success"));
			}
		} else if (seg.length == 3 && seg[2].equals("delete")) {
			Store.Content c = st.contents.get(name);
			if (me == null) {
				r.text(401, "authentication required");
			} else if (c == null) {
				r.text(404, "content not found");
			} else if (!c.createdBy.equals(me.username)) {
				r.text(403, "only the creator can delete a content");
			} else {
				st.contents.remove(name);
				List<String> gone = new ArrayList<String>();
				for (Store.Comment k : st.comments.values()) {
					if (k.discussionId.equals(name)) {
						gone.add(k.id);
					}
				}
				for (String k : gone) {
					st.comments.remove(k);
				}
				r.json(200, Json.obj("status", "success"));
			}
		} else if (seg.length == 2) {
			Store.Content c = st.contents.get(name);
			if (c == null) {
				r.text(404, "content not found");
			} else {
				double[] loc = location(r);
				r.json(200, items(contentJson(r, c, me, loc)));
			}
		} else {
			return false;
		}
		return true;
	}

	interface Filter {
		boolean keep(Store.Content c);
	}

	private List<Store.Content> filter(Filter f) {
		List<Store.Content> out = new ArrayList<Store.Content>();
		for (Store.Content c : st.contents.values()) {
			if (f.keep(c)) {
				out.add(c);
			}
		}
		return out;
	}

	/** Open (status "10") contents of a category that is not disabled or deleted. */
	private boolean visible(Store.Content c) {
		if (!"10".equals(c.status)) {
			return false;
		}
		Store.Category cat = st.categories.get(c.category);
		return cat == null || cat.visibility >= 0;
	}

	/** The feeds show categories with visibility 30 (or unknown) only. */
	private boolean inTimeline(Store.Content c) {
		Store.Category cat = st.categories.get(c.category);
		return cat == null || cat.visibility >= 30;
	}

	private static boolean inCategory(Store.Content c, String cat) {
		return c.category.equals(cat) || c.category.startsWith(cat.endsWith("/") ? cat : cat + "/");
	}

	private void search(Req r, Store.User me) throws IOException {
		if (r.has("fquery")) {
			// fq=endDate:[<iso> TO *]&q=* OR **&fq=categories:<cat>*&sort=startDate asc, endDate asc
			Long from = null;
			String catPrefix = null;
			String text = "";
			boolean sortByDates = false;
			for (String part : r.p("fquery").split("&")) {
				int eq = part.indexOf('=');
				if (eq < 0) {
					continue;
				}
				String k = part.substring(0, eq).trim();
				String v = part.substring(eq + 1).trim();
				if (k.equals("fq") && v.startsWith("endDate:[")) {
					String iso = v.substring(9, v.indexOf(' ') > 0 ? v.indexOf(' ') : v.length());
					from = Store.parseClientDate(iso);
				} else if (k.equals("fq") && v.startsWith("categories:")) {
					catPrefix = v.substring(11);
					if (catPrefix.endsWith("*")) {
						catPrefix = catPrefix.substring(0, catPrefix.length() - 1);
					}
				} else if (k.equals("q")) {
					text = v.replace("*", "").replace(" OR ", " ").trim();
				} else if (k.equals("sort")) {
					sortByDates = v.startsWith("startDate");
				}
			}
			List<Store.Content> out = new ArrayList<Store.Content>();
			for (Store.Content c : st.contents.values()) {
				if (!visible(c)) {
					continue;
				}
				if (from != null && (c.endDate == null || c.endDate < from)) {
					continue;
				}
				if (catPrefix != null && !c.category.startsWith(catPrefix)) {
					continue;
				}
				if (!text.isEmpty() && !matches(c, text)) {
					continue;
				}
				out.add(c);
			}
			if (sortByDates) {
				Collections.sort(out, new Comparator<Store.Content>() {
					public int compare(Store.Content a, Store.Content b) {
						int k = cmp(a.startDate, b.startDate);
						return k != 0 ? k : cmp(a.endDate, b.endDate);
					}
				});
			}
			list(r, me, out, false);
		} else {
			final String q = r.p("q");
			list(r, me, filter(new Filter() {
				public boolean keep(Store.Content c) {
					return visible(c) && matches(c, q);
				}
			}), true);
		}
	}

	private static int cmp(Long a, Long b) {
		long x = a == null ? Long.MAX_VALUE : a;
		long y = b == null ? Long.MAX_VALUE : b;
		return x < y ? -1 : x > y ? 1 : 0;
	}

	private boolean matches(Store.Content c, String q) {
		String needle = q.trim().toLowerCase(Locale.ITALY);
		if (needle.isEmpty()) {
			return true;
		}
		Store.Shop sh = st.shops.get(c.shop);
		String hay = (c.title + " " + c.description + " " + c.brand + " " + (sh == null ? "" : sh.name + " " + sh.city))
				.toLowerCase(Locale.ITALY);
		for (String w : needle.split("\\s+")) {
			if (!hay.contains(w)) {
				return false;
			}
		}
		return true;
	}

	/** Writes one page of contents, newest first unless already sorted. */
	private void list(Req r, Store.User me, List<Store.Content> all, boolean newestFirst) throws IOException {
		if (newestFirst) {
			Collections.sort(all, new Comparator<Store.Content>() {
				public int compare(Store.Content a, Store.Content b) {
					return Long.compare(b.createdOn, a.createdOn);
				}
			});
		}
		double[] loc = location(r);
		List<Object> items = new ArrayList<Object>();
		for (Store.Content c : page(r, all)) {
			items.add(contentJson(r, c, me, loc));
		}
		r.json(200, Json.obj("items", items));
	}

	static <T> List<T> page(Req r, List<T> all) {
		int page = intParam(r, "page", 0);
		int size = intParam(r, "pageSize", 20);
		if (size <= 0) {
			size = 20;
		}
		int from = Math.max(0, page) * size;
		if (from >= all.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	static int intParam(Req r, String k, int def) {
		try {
			return Integer.parseInt(r.p(k).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** lat/lon of the call, or null when absent or 0,0 ("no location known"). */
	static double[] location(Req r) {
		try {
			double lat = Double.parseDouble(r.p("lat"));
			double lon = Double.parseDouble(r.p("lon"));
			if (lat == 0.0 && lon == 0.0) {
				return null;
			}
			return new double[] { lat, lon };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static double meters(double lat1, double lon1, double lat2, double lon2) {
		double r = 6371000.0;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * r * Math.asin(Math.sqrt(a));
	}

	static String distanceText(double m) {
		if (m < 1000) {
			return Math.round(m) + " m";
		}
		return String.format(Locale.US, "%.1f km", m / 1000.0);
	}

	static String hostUrl(Req r) {
		String h = r.header("Host");
		return "http://" + (h == null || h.isEmpty() ? "localhost" : h);
	}

	private Map<String, Object> contentJson(Req r, Store.Content c, Store.User me, double[] loc) {
		Store.Shop sh = st.shops.get(c.shop);
		String lat = sh != null ? sh.lat : c.lat;
		String lon = sh != null ? sh.lon : c.lon;
		Map<String, Object> m = Json.obj("id", c.id, "title", c.title, "description", c.description, "shop", c.shop,
				"shopName", sh == null ? "" : sh.name, "shopCity", sh == null ? "" : sh.city, "status", c.status,
				"properties", c.properties);
		String repo = hostUrl(r) + "/imagerepo/service/images/search?url=";
		m.put("imageURL", c.hasImage || c.image != null ? repo + "/" + st.tenant + "/products/" + c.id + "/image" : repo);
		m.put("imageSize", c.imageSize);
		m.put("startPrice", c.startPrice);
		m.put("price", c.price);
		m.put("discount", c.discount);
		m.put("currency", c.currency);
		if (!lat.isEmpty() && !lon.isEmpty()) {
			m.put("shopLat", lat);
			m.put("shopLon", lon);
			if (loc != null) {
				try {
					m.put("distance", distanceText(meters(loc[0], loc[1], Double.parseDouble(lat), Double.parseDouble(lon))));
				} catch (NumberFormatException e) {
					m.put("distance", "");
				}
			}
		}
		m.put("brand", c.brand);
		m.put("likesCount", Integer.toString(c.likes.size()));
		m.put("likes", new ArrayList<Object>(c.likes));
		m.put("userLiked", me != null && c.likes.contains(me.username) ? "YES" : "NO");
		m.put("startDate", Store.apiDate(c.startDate));
		m.put("endDate", Store.apiDate(c.endDate));
		m.put("sponsored", c.sponsored ? "true" : "false");
		m.put("category", c.category);
		m.put("createdBy", c.createdBy);
		m.put("createdOn", Store.apiDate(c.createdOn));
		return m;
	}

	static Map<String, Object> items(Object one) {
		List<Object> l = new ArrayList<Object>();
		l.add(one);
		return Json.obj("items", l);
	}

	private void upload(Req r, Store.User me) throws IOException {
		if (me == null) {
			r.text(401, "authentication required");
			return;
		}
		if (!me.canAddContent) {
			r.text(403, "this user can not add contents");
			return;
		}
		String category = r.p("category");
		if (!st.categories.containsKey(category)) {
			r.text(400, "unknown category: " + category);
			return;
		}
		Store.Content c = new Store.Content();
		c.id = st.newId("c");
		c.title = r.p("title");
		c.description = r.p("description");
		c.category = category;
		c.shop = st.shops.containsKey(r.p("shop")) ? r.p("shop") : "";
		c.lat = r.p("lat");
		c.lon = r.p("lon");
		if (c.lat.isEmpty()) {
			c.lat = r.p("shopLat");
			c.lon = r.p("shopLon");
		}
		c.startPrice = emptyToNull(r.p("startPrice"));
		c.price = emptyToNull(r.has("price") ? r.p("price") : r.p("endPrice"));
		c.discount = emptyToNull(r.p("discount"));
		c.currency = r.p("currency").isEmpty() && c.price != null ? "EUR" : r.p("currency");
		c.brand = r.p("brand");
		c.startDate = Store.parseClientDate(r.p("startDate"));
		c.endDate = Store.parseClientDate(r.p("endDate"));
		c.createdBy = me.username;
		c.createdOn = System.currentTimeMillis();
		c.status = "10";
		if (!r.p("properties").isEmpty()) {
			try {
				c.properties = Store.properties(Json.parse(r.p("properties")));
			} catch (IllegalArgumentException e) {
				r.text(400, "properties is not JSON");
				return;
			}
		}
		byte[] image = r.files.get("image");
		if (image == null && !r.files.isEmpty()) {
			image = r.files.values().iterator().next();
		}
		if (image != null && image.length > 0) {
			// An image ImageIO can't read is not kept: the content then shows the placeholder.
			String size = imageSize(image, null);
			c.hasImage = true;
			if (size != null) {
				c.image = image;
				c.imageSize = size;
			}
		}
		st.contents.put(c.id, c);
		System.out.println("[stub-server] content " + c.id + " uploaded by " + me.username + " in " + category
				+ (image == null ? " (no image)" : " (image " + image.length + " bytes)"));
		r.json(200, Json.obj("id", c.id));
	}

	private static String emptyToNull(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	static String imageSize(byte[] data, String def) {
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img != null) {
				return img.getWidth() + "," + img.getHeight();
			}
		} catch (IOException e) {
			// not an image ImageIO reads
		}
		return def;
	}

	private void update(Req r, Store.User me) throws IOException {
		Store.Content c = st.contents.get(r.p("id"));
		if (me == null) {
			r.text(401, "authentication required");
			return;
		}
		if (c == null) {
			r.text(404, "content not found");
			return;
		}
		Map<String, Object> props = null;
		if (!r.p("properties").isEmpty()) {
			try {
				props = Store.properties(Json.parse(r.p("properties")));
			} catch (IllegalArgumentException e) {
				r.text(400, "properties is not JSON");
				return;
			}
		}
		if (c.createdBy.equals(me.username)) {
			if (!r.p("title").isEmpty()) {
				c.title = r.p("title");
			}
			if (!r.p("description").isEmpty()) {
				c.description = r.p("description");
			}
			if (st.categories.containsKey(r.p("category"))) {
				c.category = r.p("category");
			}
			if (st.shops.containsKey(r.p("shop"))) {
				c.shop = r.p("shop");
			}
		}
		// Anyone signed in may update the properties (e.g. parking availability); the rest is the creator's.
		if (props != null) {
			Map<String, Object> merged = new LinkedHashMap<String, Object>(c.properties);
			merged.putAll(props);
			c.properties = merged;
		}
		r.json(200, Json.obj("status", "success"));
	}

	private void setStatus(Req r, Store.User me) throws IOException {
		Store.Content c = st.contents.get(r.p("id"));
		String status = r.p("status");
		if (me == null) {
			r.text(401, "authentication required");
		} else if (c == null) {
			r.text(404, "content not found");
		} else if (!c.createdBy.equals(me.username)) {
			r.text(403, "only the creator can change the status");
		} else if (!status.equals("10") && !status.equals("1")) {
			r.text(400, "status must be 10 or 1");
		} else {
			c.status = status;
			r.json(200, Json.obj("status", "success"));
		}
	}

	// ------------------------------------------------------------------ comments and likes

	private boolean comments(Req r, String[] seg) throws IOException {
		Store.User me = st.authUser(r);
		if (seg.length == 2 && seg[1].equals("add") && r.method.equals("POST")) {
			String discussion = r.p("discussionId");
			String text = r.p("text");
			if (me == null) {
				r.text(401, "authentication required");
			} else if (!st.contents.containsKey(discussion)) {
				r.text(404, "content not found");
			} else if (text.trim().isEmpty()) {
				r.text(400, "empty comment");
			} else {
				Store.Comment k = new Store.Comment();
				k.id = st.newId("k");
				k.discussionId = discussion;
				k.createdBy = me.username;
				k.text = text;
				k.createdOn = System.currentTimeMillis();
				st.comments.put(k.id, k);
				r.json(200, Json.obj("status", "success", "id", k.id));
			}
		} else if (seg.length == 3 && seg[2].equals("delete")) {
			Store.Comment k = st.comments.get(seg[1]);
			if (me == null) {
				r.text(401, "authentication required");
			} else if (k == null) {
				r.text(404, "comment not found");
			} else {
				Store.Content c = st.contents.get(k.discussionId);
				if (!k.createdBy.equals(me.username) && (c == null || !c.createdBy.equals(me.username))) {
					r.text(403, "not your comment");
				} else {
					st.comments.remove(k.id);
					r.json(200, Json.obj("status", "success"));
				}
			}
		} else if (seg.length == 2) {
			List<Store.Comment> list = new ArrayList<Store.Comment>();
			for (Store.Comment k : st.comments.values()) {
				if (k.discussionId.equals(seg[1])) {
					list.add(k);
				}
			}
			Collections.sort(list, new Comparator<Store.Comment>() {
				public int compare(Store.Comment a, Store.Comment b) {
					return Long.compare(a.createdOn, b.createdOn);
				}
			});
			List<Object> items = new ArrayList<Object>();
			for (Store.Comment k : list) {
				items.add(Json.obj("id", k.id, "discussionId", k.discussionId, "createdBy", k.createdBy,
						"createdOn", Store.apiDate(k.createdOn), "text", k.text));
			}
			r.json(200, Json.obj("items", items));
		} else {
			return false;
		}
		return true;
	}

	private boolean likes(Req r, String[] seg) throws IOException {
		if (seg.length != 2) {
			return false;
		}
		if (r.method.equals("POST") && (seg[1].equals("like") || seg[1].equals("unlike"))) {
			Store.User me = st.authUser(r);
			Store.Content c = st.contents.get(r.p("id"));
			if (me == null) {
				r.text(401, "authentication required");
			} else if (c == null) {
				r.text(404, "content not found");
			} else {
				if (seg[1].equals("like")) {
					if (!c.likes.contains(me.username)) {
						c.likes.add(me.username);
					}
				} else {
					c.likes.remove(me.username);
				}
				r.json(200, Json.obj("status", "success", "likesCount", Integer.toString(c.likes.size())));
			}
			return true;
		}
		Store.Content c = st.contents.get(seg[1]);
		if (c == null) {
			r.text(404, "content not found");
			return true;
		}
		List<Object> items = new ArrayList<Object>();
		for (String u : c.likes) {
			Store.User x = st.users.get(u);
			if (x != null) {
				items.add(userJson(r, x, false));
			}
		}
		r.json(200, Json.obj("items", items));
		return true;
	}

	// ------------------------------------------------------------------ users

	private Map<String, Object> userJson(Req r, Store.User u, boolean withAuth) {
		Map<String, Object> props = new LinkedHashMap<String, Object>();
		List<Object> v = new ArrayList<Object>();
		v.add(u.certified ? "true" : "false");
		props.put("gootta_iscertificato", Json.obj("id", "gootta_iscertificato", "displayName", "Utente certificato",
				"values", v));
		Map<String, Object> m = Json.obj("username", u.username, "fullName", u.fullName, "email", u.email,
				"photo", hostUrl(r) + "/users/" + u.username + "/photo");
		if (withAuth) {
			m.put("basicAuth", u.basicAuth());
		}
		m.put("properties", props);
		return m;
	}

	private boolean users(Req r, String[] seg) throws IOException {
		String name = seg.length > 1 ? seg[1] : "";
		Store.User me = st.authUser(r);
		if (seg.length == 2 && name.equals("signin")) {
			Store.User u = st.userByNameOrEmail(r.p("username"));
			if (u == null || !u.password.equals(r.p("password"))) {
				r.text(401, "wrong username or password");
			} else {
				r.json(200, Json.obj("username", u.username, "basicAuth", u.basicAuth()));
			}
		} else if (seg.length == 2 && (name.equals("signup") || name.equals("signupwithphoto"))
				&& r.method.equals("POST")) {
			signUp(r);
		} else if (seg.length == 2 && name.equals("me")) {
			if (me == null) {
				r.text(401, "authentication required");
			} else {
				r.json(200, items(userJson(r, me, true)));
			}
		} else if (seg.length == 2 && name.equals("search")) {
			String q = r.p("q").trim().toLowerCase(Locale.ITALY);
			List<Store.User> found = new ArrayList<Store.User>();
			for (Store.User u : st.users.values()) {
				if ((u.username + " " + u.fullName).toLowerCase(Locale.ITALY).contains(q)) {
					found.add(u);
				}
			}
			List<Object> items = new ArrayList<Object>();
			for (Store.User u : page(r, found)) {
				items.add(userJson(r, u, false));
			}
			r.json(200, Json.obj("items", items));
		} else if (seg.length == 3 && name.equals("me") && seg[2].equals("photo") && r.method.equals("POST")) {
			byte[] photo = r.files.get("photo");
			if (photo == null && !r.files.isEmpty()) {
				photo = r.files.values().iterator().next();
			}
			if (me == null) {
				r.text(401, "authentication required");
			} else if (photo == null || photo.length == 0) {
				// no photo part: the user deleted the photo, the default image is shown again
				me.photo = null;
				r.json(200, Json.obj("status", "success", "photo", hostUrl(r) + "/users/" + me.username + "/photo"));
			} else {
				me.photo = photo;
				r.json(200, Json.obj("status", "success", "photo", hostUrl(r) + "/users/" + me.username + "/photo"));
			}
		} else if (seg.length == 3 && name.equals("me") && seg[2].equals("fullname") && r.method.equals("POST")) {
			if (me == null) {
				r.text(401, "authentication required");
			} else if (r.p("fullName").trim().isEmpty()) {
				r.text(400, "empty fullName");
			} else {
				me.fullName = r.p("fullName").trim();
				r.json(200, Json.obj("status", "success", "fullName", me.fullName));
			}
		} else if (seg.length == 2 && name.equals("sendverificationemail")) {
			Store.User u = st.users.get(r.p("username"));
			if (u == null) {
				r.text(404, "user not found");
			} else {
				u.emailToken = Long.toString(Math.abs(new java.util.Random().nextLong()), 36);
				String link = hostUrl(r) + "/web/verify_email?username=" + u.username + "&token=" + u.emailToken;
				st.mails.add(Json.obj("to", u.email, "subject", "Verifica il tuo indirizzo e-mail", "link", link));
				System.out.println("[stub-server] verification e-mail to " + u.email + ": " + link);
				r.json(200, Json.obj("status", "success"));
			}
		} else {
			return false;
		}
		return true;
	}

	private void signUp(Req r) throws IOException {
		String username = r.p("username").trim();
		String email = r.p("email").trim();
		String password = r.p("password");
		if (!username.matches("[A-Za-z0-9._-]{3,30}")) {
			r.text(406, "username not valid");
			return;
		}
		if ((password.isEmpty() && r.p("facebookToken").isEmpty()) || !email.contains("@")) {
			// a sign-up through Facebook carries its token instead of a password
			r.text(400, "password (or facebookToken) and a valid e-mail are required");
			return;
		}
		if (st.users.containsKey(username)) {
			r.text(409, "user already exists");
			return;
		}
		for (Store.User x : st.users.values()) {
			if (x.email.equalsIgnoreCase(email)) {
				r.text(410, "e-mail already used");
				return;
			}
		}
		Store.User u = new Store.User();
		u.username = username;
		u.password = password;
		u.email = email;
		u.fullName = r.p("fullName").trim();
		u.facebookToken = r.p("facebookToken");
		u.createdOn = System.currentTimeMillis();
		byte[] photo = r.files.get("photo");
		if (photo == null && !r.files.isEmpty()) {
			photo = r.files.values().iterator().next();
		}
		if (photo != null && photo.length > 0) {
			u.photo = photo;
		}
		st.users.put(username, u);
		System.out.println("[stub-server] signed up " + username + (u.photo == null ? "" : " with photo"));
		r.json(200, Json.obj("username", username, "basicAuth", u.basicAuth()));
	}

	private void facebookFind(Req r) throws IOException {
		String token = r.p("accessToken");
		if (!r.p("providerId").equals("facebook") || token.isEmpty()) {
			r.text(400, "providerId=facebook and accessToken are required");
			return;
		}
		for (Store.User u : st.users.values()) {
			if (token.equals(u.facebookToken)) {
				r.json(200, items(userJson(r, u, true)));
				return;
			}
		}
		r.text(401, "no user is connected to this Facebook account");
	}

	// ------------------------------------------------------------------ shops

	private Map<String, Object> shopJson(Req r, Store.Shop s) {
		String repo = hostUrl(r) + "/imagerepo/service/images/search?url=";
		return Json.obj("id", s.id, "name", s.name, "description", s.description, "lat", s.lat, "lon", s.lon,
				"country", s.country, "city", s.city, "address", s.address, "formatted_address", s.formattedAddress,
				"phone", s.phone, "website", s.website, "email", s.email,
				"cover", s.cover ? repo + "/" + st.tenant + "/shops/" + s.id + "/cover" : repo,
				"source", s.source, "reference", s.reference, "createdBy", s.createdBy,
				"createdOn", Store.apiDate(s.createdOn), "properties", s.properties);
	}

	private boolean shops(Req r, String[] seg) throws IOException {
		final double[] loc = location(r);
		if (seg.length == 1 || (seg.length == 2 && (seg[1].equals("search") || seg[1].equals("byname")))) {
			String mode = seg.length == 1 ? "nearest" : seg[1];
			String q = (mode.equals("search") ? r.p("q") : r.p("name")).trim().toLowerCase(Locale.ITALY);
			List<Store.Shop> found = new ArrayList<Store.Shop>();
			for (Store.Shop s : st.shops.values()) {
				String hay = mode.equals("search")
						? (s.name + " " + s.description + " " + s.city + " " + s.address).toLowerCase(Locale.ITALY)
						: s.name.toLowerCase(Locale.ITALY);
				if (mode.equals("nearest") || hay.contains(q)) {
					found.add(s);
				}
			}
			if (loc != null) {
				Collections.sort(found, new Comparator<Store.Shop>() {
					public int compare(Store.Shop a, Store.Shop b) {
						return Double.compare(dist(a, loc), dist(b, loc));
					}
				});
				if (mode.equals("nearest")) {
					// nearest: the shops within 50 km, closest first
					List<Store.Shop> near = new ArrayList<Store.Shop>();
					for (Store.Shop s : found) {
						if (dist(s, loc) <= 50000) {
							near.add(s);
						}
					}
					found = near;
				}
			}
			if (mode.equals("search")) {
				found = page(r, found);
			}
			List<Object> items = new ArrayList<Object>();
			for (Store.Shop s : found) {
				items.add(shopJson(r, s));
			}
			r.json(200, Json.obj("items", items));
		} else if (seg.length == 2 && seg[1].equals("add") && r.method.equals("POST")) {
			Store.User me = st.authUser(r);
			String name = r.p("name").trim();
			double lat;
			double lon;
			try {
				lat = Double.parseDouble(r.p("lat"));
				lon = Double.parseDouble(r.p("lon"));
			} catch (NumberFormatException e) {
				r.text(400, "lat and lon must be numbers");
				return true;
			}
			if (me == null) {
				r.text(401, "authentication required");
			} else if (name.isEmpty()) {
				r.text(400, "name is required");
			} else {
				Store.Shop s = new Store.Shop();
				s.id = st.newId("shop_");
				s.name = name;
				s.lat = Double.toString(lat);
				s.lon = Double.toString(lon);
				s.source = "user";
				s.createdBy = me.username;
				s.createdOn = System.currentTimeMillis();
				st.shops.put(s.id, s);
				r.json(200, items(shopJson(r, s)));
			}
		} else if (seg.length == 2) {
			Store.Shop s = st.shops.get(seg[1]);
			if (s == null) {
				r.text(404, "shop not found");
			} else {
				r.json(200, items(shopJson(r, s)));
			}
		} else {
			return false;
		}
		return true;
	}

	private static double dist(Store.Shop s, double[] loc) {
		try {
			return meters(loc[0], loc[1], Double.parseDouble(s.lat), Double.parseDouble(s.lon));
		} catch (NumberFormatException e) {
			return Double.MAX_VALUE;
		}
	}

	// ------------------------------------------------------------------ events

	private void events(Req r, String op) throws IOException {
		Store.User me = st.authUser(r);
		String owner = me == null ? "" : me.username;
		if (op.equals("create")) {
			Store.Event e = new Store.Event();
			e.id = st.newId("e");
			e.owner = owner;
			e.title = r.p("title");
			e.description = r.p("description");
			e.date = parseMillis(r.p("date"));
			st.events.add(e);
		} else if (op.equals("update") || op.equals("delete")) {
			Store.Event found = null;
			for (Store.Event e : st.events) {
				if (e.id.equals(r.p("id"))) {
					found = e;
				}
			}
			if (found == null) {
				r.text(404, "event not found");
				return;
			}
			if (!found.owner.equals(owner)) {
				r.text(403, "not your event");
				return;
			}
			if (op.equals("delete")) {
				st.events.remove(found);
			} else {
				found.title = r.p("title");
				found.description = r.p("description");
				if (!r.p("date").isEmpty()) {
					found.date = parseMillis(r.p("date"));
				}
			}
		} else if (!op.isEmpty()) {
			r.text(404, "unknown events call");
			return;
		}
		List<Store.Event> mine = new ArrayList<Store.Event>();
		for (Store.Event e : st.events) {
			if (e.owner.equals(owner) || e.owner.isEmpty()) {
				mine.add(e);
			}
		}
		Collections.sort(mine, new Comparator<Store.Event>() {
			public int compare(Store.Event a, Store.Event b) {
				return Long.compare(a.date, b.date);
			}
		});
		List<Object> out = new ArrayList<Object>();
		for (Store.Event e : mine) {
			out.add(Json.obj("id", e.id, "title", e.title, "description", e.description, "date", Long.valueOf(e.date)));
		}
		r.json(200, Json.obj("events", out));
	}

	private static long parseMillis(String v) {
		try {
			return (long) Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return System.currentTimeMillis();
		}
	}

	// ------------------------------------------------------------------ notifications, devices, report

	private boolean notifications(Req r, String op) throws IOException {
		Store.User me = st.authUser(r);
		if (op.equals("hasnew")) {
			int n = 0;
			if (me != null) {
				for (Map<String, Object> m : st.notifications) {
					Object t = m.get("_t");
					long when = t instanceof Number ? ((Number) t).longValue() : st.startedAt;
					if (when > me.lastSeenNotifications && !me.username.equals(Json.str(m.get("created_by")))) {
						n++;
					}
				}
			}
			r.json(200, Json.obj("newNotifications", n));
			return true;
		}
		if (!r.method.equals("POST") || !(op.equals("registerdevice") || op.equals("registeruser")
				|| op.equals("unregisteruser") || op.equals("unregisterdevice"))) {
			return false;
		}
		String regId = r.p("regId");
		if (regId.isEmpty()) {
			r.text(400, "regId is required");
			return true;
		}
		if (op.equals("registeruser") || op.equals("unregisteruser")) {
			if (me == null) {
				r.text(401, "authentication required");
				return true;
			}
		}
		if (op.equals("registerdevice")) {
			st.devices.put(regId, "");
		} else if (op.equals("registeruser")) {
			st.devices.put(regId, me.username);
		} else if (op.equals("unregisteruser")) {
			st.devices.put(regId, "");
		} else {
			st.devices.remove(regId);
		}
		r.json(200, Json.obj("status", "success", "regId", regId));
		return true;
	}

	private void report(Req r) throws IOException {
		if (!r.method.equals("POST")) {
			r.text(405, "POST only");
			return;
		}
		Store.User me = st.authUser(r);
		String type = r.p("objectType");
		if (type.equals("Product")) {
			if (!st.contents.containsKey(r.p("objectId"))) {
				r.text(404, "content not found");
				return;
			}
		} else if (!type.equals("Feedback")) {
			r.text(400, "objectType must be Product or Feedback");
			return;
		}
		st.abuses.add(Json.obj("objectType", type, "objectId", r.p("objectId"), "abuseType", r.p("abuseType"),
				"text", r.p("text"), "by", me == null ? "" : me.username, "on", Long.valueOf(System.currentTimeMillis())));
		System.out.println("[stub-server] abuse report on " + type + " " + r.p("objectId") + ": " + r.p("abuseType"));
		r.json(200, Json.obj("status", "success"));
	}
}
