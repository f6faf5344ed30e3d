/*
 * Part of the stand-in for the app's backend (stubs/server): the URLs that are not JSON. Images the
 * app builds URLs for (content images and shop covers through the image repository, user photos,
 * category icons, the static map, Facebook pictures) answer the uploaded image or a small
 * placeholder PNG drawn here; the web pages the app opens (cart, add to cart, orders, forgot
 * password, terms, privacy, conditions, notifications list, the web-url tab, the developer page,
 * the shared content link, the e-mail verification link) answer plain HTML built from the Store.
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class Pages {

	private final Store st;
	private final Map<String, byte[]> pngCache = new LinkedHashMap<String, byte[]>();

	Pages(Store st) {
		this.st = st;
	}

	boolean handle(Req r) throws IOException {
		String p = r.path;
		String[] seg = p.length() > 1 ? p.substring(1).split("/") : new String[0];
		synchronized (st) {
			if (r.host.equals("graph.facebook.com") || p.startsWith("/maps/api/staticmap")) {
				png(r, p + "?" + r.rawQuery, null);
			} else if (p.equals("/imagerepo/service/images/search")) {
				imageRepo(r);
			} else if (seg.length == 3 && seg[0].equals("users") && seg[2].equals("photo")) {
				Store.User u = st.users.get(seg[1]);
				png(r, "user/" + seg[1], u == null ? null : u.photo);
			} else if (seg.length == 3 && seg[0].equals("products") && seg[2].equals("image")) {
				Store.Content c = st.contents.get(seg[1]);
				if (c == null) {
					r.text(404, "content not found");
				} else {
					png(r, "product/" + c.id, c.image);
				}
			} else if (seg.length == 2 && seg[0].equals("products")) {
				contentPage(r, seg[1]);
			} else if (seg.length >= 2 && seg[0].equals("blog")) {
				r.html("Condizioni d'uso", "<p>Condizioni del servizio per " + Req.esc(seg[1]) + " (lingua "
						+ Req.esc(seg.length > 2 ? seg[2] : "") + ").</p><p>Usando l'app accetti di pubblicare solo "
						+ "contenuti di cui hai i diritti e di rispettare gli altri utenti.</p>");
			} else if (seg.length >= 2 && seg[0].equals("web")) {
				return web(r, seg);
			} else if (p.equals("/") || p.isEmpty()) {
				r.html("Stand-in backend", "<p>Stand-in backend server of the app: main API under /api.</p>");
			} else {
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ images

	private void imageRepo(Req r) throws IOException {
		String url = r.p("url");
		if (url.isEmpty()) {
			r.text(404, "no image");
			return;
		}
		String[] seg = url.substring(url.startsWith("/") ? 1 : 0).split("/");
		byte[] data = null;
		if (seg.length == 4 && seg[1].equals("products") && seg[3].equals("image")) {
			Store.Content c = st.contents.get(seg[2]);
			if (c == null) {
				r.text(404, "content not found");
				return;
			}
			data = c.image;
		}
		png(r, url, data);
	}

	/** Writes the stored image, or a placeholder PNG sized by the w and h parameters. */
	private void png(Req r, String key, byte[] stored) throws IOException {
		if (stored != null) {
			boolean isPng = stored.length > 4 && stored[1] == 'P' && stored[2] == 'N' && stored[3] == 'G';
			r.send(200, isPng ? "image/png" : "image/jpeg", stored);
			return;
		}
		int w = clamp(MainApi.intParam(r, "w", 0));
		int h = clamp(MainApi.intParam(r, "h", 0));
		if (r.p("size").matches("\\d+x\\d+")) {
			// the static map's size=WIDTHxHEIGHT, scaled down to fit 640 px
			double sw = Double.parseDouble(r.p("size").split("x")[0]);
			double sh = Double.parseDouble(r.p("size").split("x")[1]);
			double k = Math.min(1.0, 640.0 / Math.max(sw, sh));
			w = Math.max(1, (int) (sw * k));
			h = Math.max(1, (int) (sh * k));
		}
		if (w == 0 && h == 0) {
			w = 320;
			h = 240;
		} else if (w == 0) {
			w = h;
		} else if (h == 0) {
			h = w * 3 / 4;
		}
		String cacheKey = key.hashCode() + ":" + w + "x" + h;
		byte[] data = pngCache.get(cacheKey);
		if (data == null) {
			data = placeholder(key, w, h);
			if (pngCache.size() > 200) {
				pngCache.clear();
			}
			pngCache.put(cacheKey, data);
		}
		r.send(200, "image/png", data);
	}

	private static int clamp(int v) {
		return v <= 0 ? 0 : Math.min(v, 640);
	}

	static byte[] placeholder(String key, int w, int h) throws IOException {
		int hash = key.hashCode();
		Color base = Color.getHSBColor((hash & 0xff) / 255f, 0.45f, 0.85f);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(base);
		g.fillRect(0, 0, w, h);
		g.setColor(base.darker());
		g.fillRect(w / 4, h / 4, w / 2, h / 2);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ pages

	private void contentPage(Req r, String id) throws IOException {
		Store.Content c = st.contents.get(id);
		if (c == null) {
			r.text(404, "content not found");
			return;
		}
		Store.Shop sh = st.shops.get(c.shop);
		r.html(c.title, "<p><img src=\"/products/" + Req.esc(c.id) + "/image\" alt=\"\"></p>\n<p>"
				+ Req.esc(c.description) + "</p>\n" + (sh == null ? "" : "<p>" + Req.esc(sh.name) + ", "
				+ Req.esc(sh.formattedAddress) + "</p>\n") + "<p>Pubblicato da " + Req.esc(c.createdBy) + " - "
				+ c.likes.size() + " mi piace</p>");
	}

	private Store.User userOf(Req r) {
		String token = r.p("basicAuth");
		for (Store.User u : st.users.values()) {
			if (!token.isEmpty() && u.basicAuth().equals(token)) {
				return u;
			}
		}
		return st.authUser(r);
	}

	private boolean web(Req r, String[] seg) throws IOException {
		String page = seg[1];
		if (page.equals("terms")) {
			r.html("Termini d'uso", "<p>I contenuti pubblicati restano dei loro autori. Non pubblicare contenuti "
					+ "offensivi o falsi: possono essere segnalati e rimossi.</p>");
		} else if (page.equals("privacy")) {
			r.html("Privacy", "<p>Conserviamo nome utente, e-mail e i contenuti che pubblichi solo per far "
					+ "funzionare il servizio.</p>");
		} else if (page.equals("developer")) {
			r.html("Sviluppatore", "<p>App sviluppata per la comunità di quartiere.</p>");
		} else if (page.equals("forgot_password")) {
			forgotPassword(r);
		} else if (page.equals("verify_email")) {
			Store.User u = st.users.get(r.p("username"));
			if (u != null && u.emailToken != null && u.emailToken.equals(r.p("token"))) {
				u.emailVerified = true;
				u.emailToken = null;
				r.html("E-mail verificata", "<p>Grazie " + Req.esc(u.fullName) + ", il tuo indirizzo è verificato.</p>");
			} else {
				r.html("Link non valido", "<p>Il link di verifica non è valido o è già stato usato.</p>");
			}
		} else if (page.equals("notifications")) {
			notificationsPage(r);
		} else if (page.equals("cart") || page.equals("profile") || page.equals("add_to_cart") || page.equals("order") || page.equals("orders")) {
			shopPages(r, page);
		} else if (page.equals("report_problem")) {
			reportProblem(r);
		} else if (page.equals("tab")) {
			tabPage(r);
		} else if (page.equals("shop") && seg.length == 3) {
			Store.Shop sh = st.shops.get(seg[2]);
			if (sh == null) {
				r.text(404, "shop not found");
			} else {
				r.html(sh.name, "<p>" + Req.esc(sh.description) + "</p><p>" + Req.esc(sh.formattedAddress) + "</p><p>"
						+ Req.esc(sh.phone) + "</p>");
			}
		} else {
			return false;
		}
		return true;
	}

	private void forgotPassword(Req r) throws IOException {
		String who = r.p("email").trim();
		String form = "<form method=\"get\" action=\"/web/forgot_password\">\n<input type=\"hidden\" name=\"tenant\" value=\""
				+ Req.esc(r.p("tenant")) + "\">\n<input type=\"hidden\" name=\"domain\" value=\"" + Req.esc(r.p("domain"))
				+ "\">\n<label>E-mail o nome utente <input name=\"email\"></label>\n<button type=\"submit\">Invia</button>\n</form>";
		if (who.isEmpty()) {
			r.html("Password dimenticata", "<p>Scrivi l'indirizzo e-mail del tuo account.</p>\n" + form);
			return;
		}
		Store.User u = st.userByNameOrEmail(who);
		if (u == null) {
			r.html("Password dimenticata", "<p>Nessun account con questo indirizzo.</p>\n" + form);
			return;
		}
		st.mails.add(Json.obj("to", u.email, "subject", "Reimposta la password", "link",
				MainApi.hostUrl(r) + "/web/forgot_password?email=" + u.email));
		System.out.println("[stub-server] password reset e-mail to " + u.email);
		r.html("Password dimenticata", "<p>Ti abbiamo inviato le istruzioni all'indirizzo " + Req.esc(u.email) + ".</p>");
	}

	private void notificationsPage(Req r) throws IOException {
		Store.User u = userOf(r);
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>(st.notifications);
		Collections.sort(all, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Long.compare(((Number) b.get("_t")).longValue(), ((Number) a.get("_t")).longValue());
			}
		});
		StringBuilder b = new StringBuilder("<ul>\n");
		for (Map<String, Object> m : all) {
			b.append("<li><a href=\"/products/").append(Req.esc(Json.str(m.get("uid")))).append("\">")
					.append(Req.esc(Json.str(m.get("title")))).append("</a> - ")
					.append(Req.esc(Json.str(m.get("description")))).append("</li>\n");
		}
		b.append("</ul>");
		if (u != null) {
			u.lastSeenNotifications = System.currentTimeMillis();
		}
		r.html("Notifiche", all.isEmpty() ? "<p>Nessuna notifica.</p>" : b.toString());
	}

	private void shopPages(Req r, String page) throws IOException {
		Store.User u = userOf(r);
		if (u == null) {
			r.html("Accesso richiesto", "<p>Accedi per vedere il carrello e gli ordini.</p>");
			return;
		}
		List<String> cart = st.carts.get(u.username);
		if (cart == null) {
			cart = new ArrayList<String>();
			st.carts.put(u.username, cart);
		}
		List<List<String>> orders = st.orders.get(u.username);
		if (orders == null) {
			orders = new ArrayList<List<String>>();
			st.orders.put(u.username, orders);
		}
		String auth = "basicAuth=" + URLEncoder.encode(u.basicAuth(), "UTF-8");
		if (page.equals("add_to_cart")) {
			Store.Content c = st.contents.get(r.p("productId"));
			if (c == null) {
				r.html("Prodotto non trovato", "<p>Il prodotto non esiste più.</p>");
				return;
			}
			if ("false".equals(r.p("orderable"))) {
				r.html("Non ordinabile", "<p>" + Req.esc(c.title) + " non si può ordinare.</p>");
				return;
			}
			cart.add(c.id);
		} else if (page.equals("order")) {
			if (!cart.isEmpty()) {
				orders.add(new ArrayList<String>(cart));
				cart.clear();
			}
			page = "orders";
		}
		if (page.equals("orders")) {
			StringBuilder b = new StringBuilder();
			for (int k = 0; k < orders.size(); k++) {
				b.append("<h2>Ordine ").append(k + 1).append("</h2>\n").append(itemList(orders.get(k)));
			}
			r.html("I tuoi ordini", orders.isEmpty() ? "<p>Nessun ordine.</p>" : b.toString());
			return;
		}
		if (page.equals("profile")) {
			profilePage(r, u, auth);
			return;
		}
		Map<String, Object> props = st.userProperties.get(u.username);
		if (props == null || Json.str(props.get("address")).isEmpty()) {
			// An order needs the address: the page asks the app to open the profile page.
			String link = MainApi.hostUrl(r) + "/web/profile?" + auth;
			r.html("Profilo incompleto", "<p>Completa il profilo con il tuo indirizzo per usare il carrello.</p>\n"
					+ "<script>Android.openUrl(\"" + link + "\");</script>");
			return;
		}
		String body = cart.isEmpty() ? "<p>Il carrello è vuoto.</p>"
				: itemList(cart) + "\n<p><a href=\"/web/order?" + auth + "\">Conferma l'ordine</a></p>";
		r.html("Carrello di " + u.fullName, body);
	}

	/** The address an order needs; a filled form is kept in the user's properties. */
	private void profilePage(Req r, Store.User u, String auth) throws IOException {
		String address = r.p("address").trim();
		if (!address.isEmpty()) {
			Map<String, Object> p = st.userProperties.get(u.username);
			if (p == null) {
				p = new LinkedHashMap<String, Object>();
				p.put("uid", st.newId("p"));
				p.put("user_id", u.username);
				st.userProperties.put(u.username, p);
			}
			p.put("address", address);
			p.put("city", r.p("city").trim());
			r.html("Profilo", "<p>Indirizzo salvato.</p>");
			return;
		}
		r.html("Profilo", "<form method=\"get\" action=\"/web/profile\">\n<input type=\"hidden\" name=\"basicAuth\" value=\""
				+ Req.esc(u.basicAuth()) + "\">\n<label>Indirizzo <input name=\"address\"></label>\n"
				+ "<label>Città <input name=\"city\"></label>\n<button type=\"submit\">Salva</button>\n</form>");
	}

	private String itemList(List<String> ids) {
		StringBuilder b = new StringBuilder("<ul>\n");
		double total = 0;
		for (String id : ids) {
			Store.Content c = st.contents.get(id);
			String title = c == null ? id : c.title;
			String price = c == null || c.price == null ? "" : c.price;
			try {
				total += Double.parseDouble(price);
			} catch (NumberFormatException e) {
				// no price
			}
			b.append("<li>").append(Req.esc(title)).append(price.isEmpty() ? "" : " - " + Req.esc(price) + " EUR")
					.append("</li>\n");
		}
		b.append("</ul>\n<p>Totale: ").append(String.format(java.util.Locale.US, "%.2f", total)).append(" EUR</p>");
		return b.toString();
	}

	/** The "report a problem" form; a filled one is kept as a Feedback report. */
	private void reportProblem(Req r) throws IOException {
		Store.User u = userOf(r);
		String text = r.p("text").trim();
		if (!text.isEmpty()) {
			st.abuses.add(Json.obj("objectType", "Feedback", "objectId", "", "abuseType", "problem", "text", text,
					"by", u == null ? "" : u.username, "on", Long.valueOf(System.currentTimeMillis())));
			System.out.println("[stub-server] problem reported" + (u == null ? "" : " by " + u.username) + ": " + text);
			r.html("Segnala un problema", "<p>Grazie, la segnalazione è stata inviata.</p>");
			return;
		}
		r.html("Segnala un problema", "<form method=\"get\" action=\"/web/report_problem\">\n"
				+ "<input type=\"hidden\" name=\"basicAuth\" value=\"" + Req.esc(u == null ? "" : u.basicAuth()) + "\">\n"
				+ "<label>Descrivi il problema <textarea name=\"text\"></textarea></label>\n"
				+ "<button type=\"submit\">Invia</button>\n</form>");
	}

	/** The web-url tab: the newest contents, each linked with nativeObjectId so the app opens it natively. */
	private void tabPage(Req r) throws IOException {
		if (r.has("nativeObjectId")) {
			contentPage(r, r.p("nativeObjectId"));
			return;
		}
		List<Store.Content> list = new ArrayList<Store.Content>();
		for (Store.Content c : st.contents.values()) {
			Store.Category cat = st.categories.get(c.category);
			// the contents the timeline shows, where the app looks for the linked id
			if ("10".equals(c.status) && (cat == null || cat.visibility >= 30)) {
				list.add(c);
			}
		}
		Collections.sort(list, new Comparator<Store.Content>() {
			public int compare(Store.Content a, Store.Content b) {
				return Long.compare(b.createdOn, a.createdOn);
			}
		});
		StringBuilder b = new StringBuilder("<ul>\n");
		for (Store.Content c : list.subList(0, Math.min(10, list.size()))) {
			b.append("<li><a href=\"").append(MainApi.hostUrl(r)).append("/web/tab?nativeObjectId=")
					.append(Req.esc(c.id)).append("\">").append(Req.esc(c.title)).append("</a></li>\n");
		}
		b.append("</ul>");
		r.html("In evidenza", b.toString());
	}
}
