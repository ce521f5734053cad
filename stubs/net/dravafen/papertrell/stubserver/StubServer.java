/*
 * Stand-in for the publisher's web service and book host: the "mBlurb" REST calls the app builds on
 * MBConst.MBLURB_WEBSERVICE_URL and MBConst.MBLURB_REGISTER_URL (store, titles, library, purchase verification,
 * subscription, accounts, social layer), the "holder" login on PapyrusConst.WEBSERVICE_URL (GetByDeviceId), and the
 * hosts that serve book zips and images. Plain JDK HTTP server on 127.0.0.1; every reply is computed from the
 * request and the data in StubCatalogue / StubAccounts. A title is marked paid only by purchase/save with a store receipt.
 * The app reaches it through its SharedPreference keys (file "SharedPreference"):
 *   server = baseUrl() + "/Applications/", mblurbService = baseUrl() + "/mblurb/", mblurbRegister = baseUrl() + "/mblurb/".
 */
package net.dravafen.papertrell.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dravafen.papertrell.stubserver.StubAccounts.Entry;
import net.dravafen.papertrell.stubserver.StubAccounts.User;
import net.dravafen.papertrell.stubserver.StubCatalogue.Title;

public final class StubServer {
	/** TitlePurchaseStatus values, as purchase.PurchaseStates maps them. */
	static final int NOT_PURCHASED = 0, PURCHASED = 1;

	private final HttpServer http;
	private final StubCatalogue cat;
	private final StubAccounts acc = new StubAccounts();
	private final String base;

	private StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		cat = new StubCatalogue(base);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		}));
	}

	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer(port);
		s.http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return base;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println(s.baseUrl());
		System.out.println("SharedPreference: server=" + s.baseUrl() + "/Applications/ mblurbService=" + s.baseUrl()
				+ "/mblurb/ mblurbRegister=" + s.baseUrl() + "/mblurb/");
	}

	/** One parsed request: path segments, query (keys in lower case), body and Basic credentials split on ':'. */
	private static final class Req {
		final String method, body;
		final List<String> seg = new ArrayList<String>();
		final Map<String, String> query = new HashMap<String, String>();
		final String[] auth;

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod();
			for (String s : ex.getRequestURI().getRawPath().split("/")) {
				if (!s.isEmpty()) {
					seg.add(dec(s));
				}
			}
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null) {
				for (String p : raw.split("&")) {
					int i = p.indexOf('=');
					query.putIfAbsent(dec(i < 0 ? p : p.substring(0, i)).toLowerCase(), i < 0 ? "" : dec(p.substring(i + 1)));
				}
			}
			// HTTPHandler posts with DataOutputStream.writeBytes: one byte (the low 8 bits) per character.
			body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String a = ex.getRequestHeaders().getFirst("Authorization");
			auth = (a != null && a.startsWith("Basic "))
					? new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8).split(":", -1)
					: null;
		}

		String q(String key) {
			String v = query.get(key.toLowerCase());
			return v == null ? "" : v.trim();
		}

		String seg(int i) {
			return i < seg.size() ? seg.get(i) : "";
		}

		int num(String key, int dflt) {
			try {
				return Math.max(1, Integer.parseInt(q(key)));
			} catch (NumberFormatException e) {
				return dflt;
			}
		}

		private static String dec(String s) {
			try {
				return URLDecoder.decode(s, "UTF-8");
			} catch (Exception e) {
				return s;
			}
		}
	}

	private static final class Resp {
		final int status;
		final String type;
		final byte[] body;

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** Builds compact XML (no whitespace between elements: the app's parsers read child nodes by position). */
	private static final class Xml {
		private final StringBuilder sb;

		Xml(boolean declaration) {
			sb = new StringBuilder(declaration ? "<?xml version=\"1.0\" encoding=\"utf-8\"?>" : "");
		}

		Xml open(String name) {
			sb.append('<').append(name).append('>');
			return this;
		}

		Xml close(String name) {
			sb.append("</").append(name).append('>');
			return this;
		}

		Xml el(String name, Object value) {
			return open(name).text(String.valueOf(value)).close(name);
		}

		Xml raw(String xml) {
			sb.append(xml);
			return this;
		}

		Xml text(String s) {
			sb.append(s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"));
			return this;
		}

		@Override
		public String toString() {
			return sb.toString();
		}

		Resp ok() {
			return reply(200);
		}

		Resp reply(int status) {
			return new Resp(status, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Xml xml() {
		return new Xml(true);
	}

	/** The common result block: StatusCode, Status, Message (and Value, Title where the app reads them). */
	private static Xml result(String root, Object code, String status, String message) {
		return xml().open(root).el("StatusCode", code).el("Status", status).el("Message", message);
	}

	private static Resp error(int status, String message) {
		return result("Result", status, "Failed", message).close("Result").reply(status);
	}

	private void handle(HttpExchange ex) throws IOException {
		Resp resp;
		try {
			Req r = new Req(ex);
			synchronized (this) {
				resp = route(r);
			}
			if (Boolean.getBoolean("papertrell.stub.log")) {
				System.err.println("stubserver " + r.method + " " + ex.getRequestURI() + " -> " + resp.status);
			}
		} catch (RuntimeException e) {
			resp = error(400, "Bad request: " + e);
		}
		ex.getResponseHeaders().set("Content-Type", resp.type);
		ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(resp.body);
		}
	}

	/**
	 * mBlurb calls live under /mblurb/, the holder API under /Applications/, and books and images at the root.
	 * Paths are matched without case and with empty segments dropped (the app sends ".../mblurb//subscription/verify").
	 */
	private Resp route(Req r) {
		boolean api = r.seg(0).equalsIgnoreCase("mblurb");
		if (api) {
			r.seg.remove(0);
		} else if (!r.seg(0).toLowerCase().matches("applications|books|images")) {
			return error(404, "No such call");
		}
		String a = r.seg(0).toLowerCase(), b = r.seg(1).toLowerCase(), c = r.seg(2);
		boolean post = r.method.equalsIgnoreCase("POST");
		switch (a + "/" + b) {
		case "applications/getbydeviceid":
			return deviceLogin(r);
		case "store/getbyshelfid":
			return store(c, r);
		case "store/home":
			return store(shelf(r), r);
		case "store/titles":
			return titles(cat.search(shelf(r), r.q("categoryid"), r.q("tagid"), r.q("q")), r, c.equalsIgnoreCase("count"));
		case "store/categories":
			return categories(shelf(r), r.q("categoryid"));
		case "library/titles":
			return library(r, c.equalsIgnoreCase("count"));
		case "titledetails/getbytitleid":
			return titleDetails(c, r);
		case "downloadurl/getbytitleid":
			return downloadUrl(c, r);
		case "purchase/titlepurchaseverification":
			return purchaseVerification(c, r);
		case "purchase/save":
		case "subscription/save":
			return post ? receipt(r, a.equals("purchase")) : error(405, "POST only");
		case "subscription/verify":
			return subscription(r);
		case "globalsettings/getbyshelfid":
			return globalSettings(c);
		case "usershelfs/getallshelfsbyuserid":
			return userShelves(r);
		case "accesstoken/getbyshelfid":
			return shelfToken(c, r);
		case "redeem/apply":
			return post ? redeem(r) : error(405, "POST only");
		case "log/save":
			return post ? logSave(r) : error(405, "POST only");
		case "log/add":
			return post ? result("Result", 0, "Success", "Logged").close("Result").ok() : error(405, "POST only");
		case "user/signup":
			return signUp(r, r.q("deviceid"), r.q("skipsignup").equalsIgnoreCase("true"));
		case "user/register":
			return register(r);
		case "user/signin":
			return c.isEmpty() ? signIn(r) : socialSignIn(c, r.seg(3), r);
		case "user/connect":
			return connect(c, r.seg(3), r);
		case "user/disconnect":
			return disconnect(c, r);
		case "user/forgotpassword":
			return forgotPassword(r.q("email"));
		case "user/profile":
			return profile(r);
		case "user/update":
			return c.equalsIgnoreCase("displayname") ? displayName(r) : error(404, "No such call");
		case "user/login":
			return loginWithUserId(r);
		case "register/login":
			return loginUser(r);
		case "register/deviceexist":
			return deviceUsers(r.q("deviceid"), true);
		case "device/getuser":
			return deviceUsers(r.q("deviceid"), false);
		case "register/getprofiledetails":
			return profileDetails(r.q("emailid"));
		case "home/accesstoken":
			return homeToken(r);
		case "home/statsaccesstoken":
			return tokenResult(acc.newToken(null), null, "Stats token issued");
		case "device/update":
			return c.equalsIgnoreCase("pnstoken") ? pnsToken(r.seg(3), r) : error(404, "No such call");
		case "instance/update":
			if (!c.equalsIgnoreCase("rating")) {
				return error(404, "Only ratings are updated");
			}
		case "instance/create":
			return post ? createInstance(c.toLowerCase(), r) : error(405, "POST only");
		case "instance/delete":
			return deleteInstance(c.toLowerCase(), r);
		case "instance/get":
			return instances(c.toLowerCase(), r);
		case "search/get":
			return counts(c.toLowerCase(), r);
		default:
			if (a.equals("books") && b.equals("media")) {
				return media(c);
			}
			if (a.equals("books")) {
				return book(r.seg(1), r);
			}
			if (a.equals("images")) {
				return image(r.seg(1), r);
			}
		}
		return error(404, "No such call");
	}

	// ---- catalogue ------------------------------------------------------------------------------------------

	private User user(Req r) {
		return acc.byToken(r.q("accesstoken"));
	}

	/** The shelf the access token was issued for (AccessToken/GetByShelfId), else the first shelf. */
	private String shelf(Req r) {
		return acc.tokenShelves.getOrDefault(r.q("accesstoken"), StubCatalogue.SHELF_ID);
	}

	private boolean owns(User u, Title t) {
		return u != null && u.purchased.contains(t.id);
	}

	private String imageUrl(String key) {
		return base + "/images/" + key + ".png";
	}

	private static String imageChecksum(String key) {
		return StubCatalogue.md5(StubCatalogue.png(key, 160, 240));
	}

	private String zipUrl(Title t, User u) {
		return base + "/books/" + t.id + ".zip" + (t.isFree() ? "" : "?accesstoken=" + tokenOf(u));
	}

	private String tokenOf(User u) {
		for (Map.Entry<String, User> e : acc.tokens.entrySet()) {
			if (e.getValue() == u) {
				return e.getKey();
			}
		}
		return "";
	}

	/** The elements bookshelfparser.TitleXmlHandler reads for one title. */
	private void title(Xml x, Title t, User u) {
		x.open("Title").el("TitleId", t.id).el("TitleName", t.name).el("TitleSubHeading", t.author)
				.el("TitleImage", imageUrl("title-" + t.id)).el("TitleImageCDN", "")
				.el("TitleImageChecksum", imageChecksum("title-" + t.id)).el("ProductIdentifier", "book" + t.id)
				.el("Checksum", cat.bookMd5).el("TitlePrice", t.price)
				.el("TitlePurchaseStatus", owns(u, t) ? PURCHASED : NOT_PURCHASED).el("SampleTitleExists", t.hasSample)
				.el("TitleSubscribedPrice", t.subscribedPrice).el("PurchasedUnderSubscription", 0)
				.el("CategoryId", t.categoryId).open("Tags");
		for (String tag : t.tags) {
			x.el("name", tag);
		}
		x.close("Tags").close("Title");
	}

	private Resp store(String shelfId, Req r) {
		String[] shelf = cat.shelf(shelfId);
		if (shelf == null) {
			return error(404, "No such shelf");
		}
		User u = user(r);
		List<Title> list = cat.search(shelf[0], "", "", "");
		Xml x = xml().open("Store").el("ShelfId", shelf[0]).el("ShelfName", shelf[1]).open("Titles");
		LinkedHashSet<String> tags = new LinkedHashSet<String>();
		for (Title t : list) {
			title(x, t, u);
			tags.addAll(t.tags);
		}
		x.close("Titles").open("Groups");
		for (String[] g : cat.groups) {
			x.open("Group").el("GroupName", g[0]).el("GroupType", g[1]).el("DisplayText", g[2]).open("GroupItems");
			if (g[1].equals("banner")) {
				for (String[] b : cat.banners) {
					if (!b[0].isEmpty() && !list.contains(cat.title(b[0]))) {
						continue;
					}
					x.open("GroupItem").raw(b[0].isEmpty() ? "" : "<TitleId>" + b[0] + "</TitleId>")
							.el("BackgroundImage", imageUrl(b[1]))
							.el("ForegroundImage", imageUrl(b[1] + "-fg")).el("PromotionUrl", b[2]).close("GroupItem");
				}
			} else {
				for (Title t : cat.search(shelf[0], "", g[3], "")) {
					x.open("GroupItem").el("TitleId", t.id).close("GroupItem");
				}
			}
			x.close("GroupItems").close("Group");
		}
		x.close("Groups").open("FilterTags");
		for (String tag : tags) {
			x.el("FilterTag", tag);
		}
		return x.close("FilterTags").el("TotalCount", list.size()).close("Store").ok();
	}

	/** One page (page from 1, size titles) of a title list, or only its count. */
	private Resp titles(List<Title> list, Req r, boolean countOnly) {
		User u = user(r);
		Xml x = xml().open("Store").el("TotalCount", list.size());
		if (!countOnly) {
			int size = r.num("size", 50), from = (r.num("page", 1) - 1) * size;
			x.el("Page", r.num("page", 1)).open("Titles");
			for (int i = from; i < Math.min(list.size(), from + size); i++) {
				title(x, list.get(i), u);
			}
			x.close("Titles");
		}
		return x.close("Store").ok();
	}

	private Resp library(Req r, boolean countOnly) {
		User u = user(r);
		if (u == null) {
			return error(401, "Sign in to see your library");
		}
		List<Title> list = new ArrayList<Title>();
		for (Title t : cat.search(shelf(r), "", "", r.q("q"))) {
			if (u.library.contains(t.id)) {
				list.add(t);
			}
		}
		return titles(list, r, countOnly);
	}

	/** Top-level categories, or the children of categoryid (the catalogue's categories have none). */
	private Resp categories(String shelfId, String parentId) {
		Xml x = xml().open("Categories");
		if (parentId.isEmpty()) {
			for (Map.Entry<String, String> c : cat.categories.entrySet()) {
				x.open("Category").el("CategoryId", c.getKey()).el("CategoryName", c.getValue()).el("ChildCount", 0)
						.el("TotalTitleCount", cat.search(shelfId, c.getKey(), "", "").size()).close("Category");
			}
		}
		return x.close("Categories").ok();
	}

	private Resp titleDetails(String id, Req r) {
		Title t = cat.title(id);
		if (t == null) {
			return error(404, "No such title");
		}
		User u = user(r);
		int likes = 0, comments = 0, ratings = 0, sum = 0, mine = 0;
		for (Entry e : acc.entries) {
			if (cat.title(e.appId) == t) {
				likes += e.kind.equals("like") ? 1 : 0;
				comments += e.kind.equals("comment") ? 1 : 0;
				if (e.kind.equals("rating")) {
					ratings++;
					sum += Integer.parseInt(e.text);
					mine = (u != null && e.userId.equals(u.id)) ? Integer.parseInt(e.text) : mine;
				}
			}
		}
		return xml().open("TitleDetails").el("TitleId", t.id).el("TitleName", t.name).el("TitleSubHeading", t.author)
				.el("TitleImage", imageUrl("title-" + t.id)).el("CdnTitleImage", "")
				.el("TitleImageChecksum", imageChecksum("title-" + t.id)).el("ProductIdentifier", "book" + t.id)
				.el("Checksum", cat.bookMd5).el("TitlePrice", t.price)
				.el("TitlePurchaseStatus", owns(u, t) ? PURCHASED : NOT_PURCHASED).el("TitleVersion", "1.0")
				.el("ModifiedDate", cat.modifiedDate).el("ZipfileSize", cat.bookZip.length)
				.el("SampleTitleExists", t.hasSample) // no sample: no SampleTitleChecksum, as the app reads it
				.raw(t.hasSample ? "<SampleTitleChecksum>" + cat.sampleMd5 + "</SampleTitleChecksum>" : "")
				.el("TitleSubscribedPrice", t.subscribedPrice).el("PurchasedUnderSubscription", 0)
				.el("TitleDownloadCount", acc.downloads.getOrDefault(t.id, 0)).el("TitleDescription", t.description)
				.open("TitleActivities").raw(activity("Like", likes)).raw(activity("Comment", comments))
				.raw(activity("Rating", ratings == 0 ? 0 : Math.round((float) sum / ratings), ratings, mine))
				.close("TitleActivities").close("TitleDetails").ok();
	}

	/** One TitleActivity as bookshelfparser.DetailsXMLParser reads it (Rating: average, count, the caller's rating). */
	private static String activity(String name, int... values) {
		Xml x = new Xml(false).open("TitleActivity").el("ActivityName", name);
		for (int v : values) {
			x.el("ActivityValue", v);
		}
		return x.close("TitleActivity").toString();
	}

	private Resp downloadUrl(String id, Req r) {
		Title t = cat.title(id);
		User u = user(r);
		boolean sample = r.q("isSample").equalsIgnoreCase("true");
		String url = "", message = "";
		if (t == null) {
			message = "This title is not on the shelf.";
		} else if (sample) {
			url = t.hasSample ? base + "/books/" + t.id + "-sample.zip" : "";
			message = t.hasSample ? "" : "This title has no sample.";
		} else if (t.isFree() || owns(u, t)) {
			url = zipUrl(t, u);
		} else {
			message = "Buy this title to download it.";
		}
		return result("DownloadUrl", url.isEmpty() ? 1 : 0, url.isEmpty() ? "Failed" : "Success", message)
				.el("TitleZipfile", url).close("DownloadUrl").ok();
	}

	/** Book zips (full, sample) and the PapertrellApplication descriptor of a title; a priced full zip needs its owner. */
	private Resp book(String file, Req r) {
		String id = file.replaceAll("(-sample)?\\.(zip|xml)$", "");
		Title t = cat.title(id);
		if (t == null || !file.matches(".*\\.(zip|xml)$") || (file.contains("-sample") && !t.hasSample)) {
			return error(404, "No such book");
		}
		if (file.endsWith(".xml")) {
			return xml().raw(application(t, null)).ok();
		}
		if (file.contains("-sample")) {
			return new Resp(200, "application/zip", cat.sampleZip);
		}
		return (t.isFree() || owns(user(r), t)) ? new Resp(200, "application/zip", cat.bookZip)
				: error(403, "Not purchased");
	}

	private String application(Title t, User u) {
		return new Xml(false).open("PapertrellApplication").el("ApplicationId", t.id.substring(2)).el("ApplicationName", t.name)
				.el("ApplicationImage", imageUrl("title-" + t.id))
				.el("ApplicationImageChecksum", imageChecksum("title-" + t.id)).el("ApplicationZipfile", zipUrl(t, u))
				.el("Checksum", cat.bookMd5).close("PapertrellApplication").toString();
	}

	private Resp media(String file) {
		try {
			byte[] data = StubCatalogue.media(file);
			return data == null ? error(404, "No such file") : new Resp(200, "application/octet-stream", data);
		} catch (IOException e) {
			return error(500, e.toString());
		}
	}

	/** A PNG of the size the app asks for with ?newdimension=HEIGHTxWIDTH. */
	private Resp image(String file, Req r) {
		if (!file.endsWith(".png")) {
			return error(404, "No such image");
		}
		String key = file.substring(0, file.length() - 4);
		boolean wide = key.startsWith("banner") || key.startsWith("subscription");
		int w = wide ? 720 : 160, h = wide ? 300 : 240;
		String[] dim = r.q("newdimension").toLowerCase().split("x");
		if (dim.length == 2 && dim[0].matches("\\d{1,4}") && dim[1].matches("\\d{1,4}")) {
			h = Math.max(1, Math.min(1024, Integer.parseInt(dim[0])));
			w = Math.max(1, Math.min(1024, Integer.parseInt(dim[1])));
		}
		return new Resp(200, "image/png", StubCatalogue.png(key, w, h));
	}

	private Resp globalSettings(String shelfId) {
		if (!StubCatalogue.SHELF_ID.equalsIgnoreCase(shelfId)) {
			return error(404, "No such shelf");
		}
		return xml().open("GlobalSettings").el("ShelfId", StubCatalogue.SHELF_ID)
				.el("About", "<h2>" + StubCatalogue.SHELF_NAME + "</h2><p>" + cat.search(StubCatalogue.SHELF_ID, "", "", "").size()
						+ " interactive books from one publisher.</p>")
				.el("TermsOfService", "<h2>Terms of Service</h2><p>Titles are licensed for personal reading.</p>")
				.el("PrivacyPolicy", "<h2>Privacy Policy</h2><p>We keep your email, display name and reading activity.</p>")
				.el("BannerBgImage", imageUrl("subscription-banner"))
				.el("BannerBgChecksum", StubCatalogue.md5(StubCatalogue.png("subscription-banner", 720, 300)))
				.el("Heading", "Read the whole shelf").el("Subheading", "One subscription, every title")
				.close("GlobalSettings").ok();
	}

	// ---- purchases and library ------------------------------------------------------------------------------

	/** Answers for the user's current state; only purchase/save marks a priced title paid. */
	private Resp purchaseVerification(String id, Req r) {
		Title t = cat.title(id);
		User u = user(r);
		String value = t == null ? "error" : u == null ? "login" : "";
		String message = t == null ? "This title is not on the shelf." : u == null ? "Please sign in to buy this title." : "";
		return xml().open("PurchaseVerification").el("TitleId", t == null ? id : t.id).el("TitlePrice", t == null ? "" : t.price)
				.el("TitlePurchaseStatus", owns(u, t) ? PURCHASED : NOT_PURCHASED).el("Value", value).el("Message", message)
				.close("PurchaseVerification").ok();
	}

	/**
	 * purchase/save records the title that a store receipt (a non-empty StoreResponse, which the billing stand-ins
	 * never give) pays for; a subscription receipt is not verifiable here, so no subscription is recorded.
	 */
	private Resp receipt(Req r, boolean title) {
		User u = user(r);
		if (u == null) {
			return error(401, "Sign in first");
		}
		Title t = title && !tag(r.body, "StoreResponse").isEmpty() ? cat.title(tag(r.body, "TitleId")) : null;
		if (t == null) {
			return result("Result", 1, "Failed", "The store could not verify this receipt; nothing was purchased.")
					.close("Result").ok();
		}
		u.purchased.add(t.id);
		u.library.add(t.id);
		return result("Result", 0, "Success", t.name + " was purchased.").close("Result").ok();
	}

	private Resp subscription(Req r) {
		if (user(r) == null) {
			return error(401, "Sign in first");
		}
		return result("Subscription", 0, "INACTIVE", "You have no active subscription.").el("StartDate", "")
				.el("ExpiryDate", "").close("Subscription").ok();
	}

	private Resp logSave(Req r) {
		User u = user(r);
		Title t = cat.title(tag(r.body, "TitleId"));
		if (u == null) {
			return error(401, "Sign in first");
		}
		if (t == null) {
			return error(404, "No such title");
		}
		String event = tag(r.body, "EventType");
		if (!event.startsWith("Sample") && (t.isFree() || owns(u, t))) {
			u.library.add(t.id);
		}
		if (event.endsWith("Download")) {
			acc.downloads.merge(t.id, 1, Integer::sum);
		}
		return result("Result", 0, "Success", "Logged " + event + " of " + t.name).close("Result").ok();
	}

	private Resp redeem(Req r) {
		User u = user(r);
		StubCatalogue.Code code = cat.codes.get(tag(r.body, "Coupon").trim().toLowerCase());
		int status = 1;
		String message;
		if (u == null || !u.hasEmail()) {
			status = 2;
			message = "Please sign in with your email to redeem a code.";
		} else if (code == null) {
			message = "This code is not valid.";
		} else if (u.redeemed.contains(code.code)) {
			message = "You have already redeemed this code.";
		} else if (acc.codeUses.getOrDefault(code.code, 0) >= code.maxUses) {
			message = "This code has already been used.";
		} else {
			status = 0;
			u.redeemed.add(code.code);
			acc.codeUses.merge(code.code, 1, Integer::sum);
			u.library.addAll(code.titleIds);
			message = code.titleIds.size() + " title(s) were added to your library.";
		}
		Xml x = result("Result", status, status == 0 ? "Success" : "Failed", message);
		if (status == 0) {
			x.open("RedeemableTitles").el("RedeemableTitle", String.join(" ", code.titleIds)).close("RedeemableTitles");
		}
		return x.close("Result").ok();
	}

	private Resp userShelves(Req r) {
		User u = user(r);
		if (u == null) {
			return error(401, "Sign in first");
		}
		Xml x = xml().open("Shelves");
		for (String[] s : cat.shelves) {
			boolean main = s[0].equals(StubCatalogue.SHELF_ID);
			x.open("Shelf").el("ShelfId", s[0]).el("ShelfName", s[1]).el("AvailableTitles", cat.search(s[0], "", "", "").size())
					.el("PurchasedTitles", main ? u.library.size() : 0).el("LastUpdated", cat.modifiedDate)
					.el("ShelfImage", imageUrl("shelf-" + s[0]))
					.raw("<component templateId=\"BS01\" name=\"Store\" instanceId=\"1\"/><properties><property name=\"BookShelfId\" value=\""
							+ s[0] + "\"/><property name=\"BookShelfName\" value=\"" + s[1]
							+ "\"/><property name=\"HeaderBackground\" value=\"" + s[2] + "\"/></properties>")
					.close("Shelf");
		}
		return x.close("Shelves").ok();
	}

	private Resp shelfToken(String shelfId, Req r) {
		User u = user(r);
		if (u == null) {
			return error(401, "Sign in first");
		}
		String[] s = cat.shelf(shelfId);
		if (s == null) {
			return error(404, "No such shelf");
		}
		String token = acc.newToken(u);
		acc.tokenShelves.put(token, s[0]);
		return tokenResult(token, u, "Token issued for " + s[1]);
	}

	/** The legacy login: 401 unless Basic holds hash(lower-case email):hash(password):encrypted of a user. */
	private Resp deviceLogin(Req r) {
		User found = null;
		for (User u : acc.users.values()) {
			if (r.auth != null && r.auth.length >= 2 && u.hasEmail()
					&& StubAccounts.hash(u.email.toLowerCase()).equals(r.auth[0]) && StubAccounts.passwordMatches(u, r.auth[1], true)) {
				found = u;
			}
		}
		if (found == null) {
			return error(401, "Unauthorized");
		}
		Xml x = xml().open("PapertrellApplicationCollection").open("Items");
		for (String id : found.library) {
			x.raw(application(cat.title(id), found));
		}
		return x.close("Items").close("PapertrellApplicationCollection").ok();
	}

	// ---- accounts -------------------------------------------------------------------------------------------

	/** Token replies: StatusCode 0 with Token/Secret and the user, or StatusCode 1 and the reason in Message. */
	private Resp tokenResult(String token, User u, String message) {
		Xml x = result("TokenResult", token == null ? 1 : 0, token == null ? "Failed" : "Success", message);
		if (token != null) {
			x.el("Token", token).el("Secret", StubAccounts.hash(token)).el("Value", "");
			if (u != null) {
				x.el("UserID", u.id).el("UserName", u.email).el("DisplayName", u.displayName);
			}
		}
		return x.close("TokenResult").ok();
	}

	private Resp signIn(Req r) {
		String[] a = r.auth;
		User u = (a == null || a.length < 2) ? null : acc.byEmail(a[0]);
		boolean encrypted = a != null && a.length > 2 && a[a.length - 1].equalsIgnoreCase("encrypted");
		if (u == null || !StubAccounts.passwordMatches(u, a[1], encrypted)) {
			return tokenResult(null, null, "The email or password is incorrect.");
		}
		acc.merge(acc.byDevice(r.q("deviceid")), u);
		u.deviceId = r.q("deviceid");
		return tokenResult(acc.newToken(u), u, "Signed in");
	}

	/** Basic "email:password:display name" (password hashed here unless the value ends with ":encrypted"). */
	private Resp signUp(Req r, String deviceId, boolean skip) {
		String[] a = r.auth == null ? new String[0] : r.auth;
		if (skip) {
			User u = acc.byDevice(deviceId);
			u = u != null ? u : acc.newUser("", deviceId, a.length > 2 ? a[2] : "Reader");
			return tokenResult(acc.newToken(u), u, "Signed up without an email");
		}
		boolean encrypted = a.length > 3 && a[a.length - 1].equalsIgnoreCase("encrypted");
		String email = a.length > 0 ? a[0].trim() : "", pwd = a.length > 1 ? a[1] : "";
		String name = a.length > 2 ? String.join(":", Arrays.copyOfRange(a, 2, a.length - (encrypted ? 1 : 0))) : "";
		if (!email.matches("[^@\\s]+@[^@\\s]+")) {
			return tokenResult(null, null, "Please enter a valid email address.");
		}
		if (pwd.isEmpty()) {
			return tokenResult(null, null, "Please enter a password.");
		}
		if (acc.byEmail(email) != null) {
			return tokenResult(null, null, "This email address is already registered. Please sign in.");
		}
		User u = acc.newUser(email, deviceId, name.isEmpty() ? email.substring(0, email.indexOf('@')) : name);
		u.passwordHash = encrypted ? pwd : StubAccounts.hash(pwd);
		acc.merge(acc.byDevice(deviceId), u);
		return tokenResult(acc.newToken(u), u, "Your account was created.");
	}

	/** user/Register: a device registration ("deviceId:'':name") or an email sign-up, optionally with a social id. */
	private Resp register(Req r) {
		String deviceId = r.q("deviceid");
		boolean device = r.auth == null || r.auth[0].isEmpty() || r.auth[0].equals(deviceId);
		Resp resp = signUp(r, deviceId, device);
		User u = acc.byEmail(r.auth != null ? r.auth[0] : "");
		u = device ? acc.byDevice(deviceId) : u;
		String network = r.q("entityName").replaceFirst("(?i)id$", "");
		if (u != null && !network.isEmpty() && !r.q("value").isEmpty() && acc.bySocial(network, r.q("value")) == null) {
			u.social.put(network.toLowerCase(), new String[] { r.q("value"), "", "", network });
		}
		return resp;
	}

	/** Basic "email:display name" from the network; without an email the app is asked for one. */
	private Resp socialSignIn(String network, String socialId, Req r) {
		User u = acc.bySocial(network, socialId);
		String email = r.auth != null ? r.auth[0].trim() : "";
		if (u == null && email.contains("@")) {
			u = acc.byEmail(email);
			u = u != null ? u : acc.newUser(email, r.q("deviceid"), r.auth.length > 1 ? r.auth[1] : "");
			u.social.put(network.toLowerCase(), new String[] { socialId, r.auth.length > 1 ? r.auth[1] : "", email, network });
		}
		if (u == null) {
			return result("TokenResult", 1, "setemailaddress", "Please enter your email address to finish signing in.")
					.el("Value", "setemailaddress").close("TokenResult").ok();
		}
		acc.merge(acc.byDevice(r.q("deviceid")), u);
		return tokenResult(acc.newToken(u), u, "Signed in with " + network);
	}

	private Resp connect(String network, String socialId, Req r) {
		User u = user(r);
		if (u == null) {
			return error(401, "Sign in first");
		}
		User other = acc.bySocial(network, socialId);
		if (other != null && other != u) {
			return result("Result", 1, "Failed", "This " + network + " account is connected to another user.")
					.el("Title", "Account already connected").close("Result").ok();
		}
		String[] a = r.auth == null ? new String[] { "", "" } : r.auth;
		u.social.put(network.toLowerCase(), new String[] { socialId, a.length > 1 ? a[1] : "", a[0], network });
		return result("Result", 0, "Success", network + " connected").el("Title", "").close("Result").ok();
	}

	/** Without a password the user must set one first (Value "setpassword"); Basic "hash(password):email" sets it. */
	private Resp disconnect(String network, Req r) {
		User u = user(r);
		if (u == null) {
			return error(401, "Sign in first");
		}
		if (r.auth != null && r.auth.length >= 2) {
			if (!r.auth[1].equalsIgnoreCase(u.email)) {
				return result("Result", 1, "Failed", "The email does not match this account.").el("Value", "").close("Result").ok();
			}
			u.passwordHash = r.auth[0];
		} else if (u.passwordHash.isEmpty()) {
			return result("Result", 1, "Failed", "Set a password for " + u.email + " before you disconnect " + network
					+ ", so you can still sign in.").el("Value", "setpassword").el("Title", "Set a Password").close("Result").ok();
		}
		boolean removed = u.social.remove(network.toLowerCase()) != null;
		return result("Result", removed ? 0 : 1, removed ? "Success" : "Failed", removed ? network + " disconnected"
				: network + " was not connected").el("Value", "").el("Title", "").close("Result").ok();
	}

	private Resp forgotPassword(String email) {
		User u = acc.byEmail(email);
		return (u == null ? result("Result", 1, "Failed", "No account was found for " + email + ".")
				: result("Result", 0, "Success", "Instructions to reset your password were sent to " + u.email + "."))
				.el("Value", "").close("Result").ok();
	}

	private Resp profile(Req r) {
		User u = user(r);
		if (u == null) {
			return error(401, "Sign in first");
		}
		Xml x = xml().open("User").el("UserID", u.id).el("UserName", u.email).el("DisplayName", u.displayName)
				.open("Settings");
		for (String[] s : u.social.values()) {
			x.open("Connected").el("SocialNetwork", s[3]).el("SocialNetworkUserId", s[0]).el("ScreenName", s[1])
					.el("EmailId", s[2]).close("Connected");
		}
		return x.close("Settings").close("User").ok();
	}

	private Resp displayName(Req r) {
		User u = user(r);
		if (u == null) {
			return error(401, "Sign in first");
		}
		String name = r.q("displayName");
		if (name.isEmpty()) {
			return result("Result", "failed", "Failed", "Please enter a display name.").close("Result").ok();
		}
		u.displayName = name;
		return result("Result", 0, "Success", "Display name changed to " + name).close("Result").ok();
	}

	/** register/GetProfileDetails: UserValues pairs with no whitespace between them (MBComponent reads by position). */
	private Resp profileDetails(String email) {
		User u = acc.byEmail(email);
		if (u == null) {
			return error(404, "No such user");
		}
		return xml().open("User").el("UserID", u.id).open("UserValues").raw(userValues(u)).close("UserValues")
				.close("User").ok();
	}

	private String userValues(User u) {
		return new Xml(false).open("UserValue").el("Entityname", "DisplayName").el("Value", u.displayName)
				.close("UserValue").open("UserValue").el("Entityname", "ProfileImageUrl")
				.el("Value", imageUrl("profile-" + u.id)).close("UserValue").toString();
	}

	/** Register/Login (register/Login also merges the device user of accesstoken into the account). */
	private Resp loginUser(Req r) {
		User u = acc.byEmail(r.q("userName"));
		if (u == null || !StubAccounts.passwordMatches(u, r.q("password"), r.q("encrypted").equalsIgnoreCase("true"))) {
			return tokenResult(null, null, "The email or password is incorrect.");
		}
		acc.merge(user(r), u);
		return tokenResult(acc.newToken(u), u, "Signed in");
	}

	/** User/Login?userid: only accounts without an email (device users) sign in without a password. */
	private Resp loginWithUserId(Req r) {
		User u = acc.users.get(r.q("userid"));
		if (u == null || u.hasEmail()) {
			return tokenResult(null, null, "Please sign in with your email and password.");
		}
		return tokenResult(acc.newToken(u), u, "Signed in");
	}

	/** Home/AccessToken: a token for the device user named by user_name (created on first use). */
	private Resp homeToken(Req r) {
		String name = r.q("user_name");
		if (name.isEmpty()) {
			return tokenResult(null, null, "user_name is missing.");
		}
		User u = acc.byDevice(name);
		u = u != null ? u : acc.newUser("", name, name);
		return tokenResult(acc.newToken(u), u, "Token issued");
	}

	/** Register/DeviceExist (Value true/false) and Device/GetUser (the users seen on the device). */
	private Resp deviceUsers(String deviceId, boolean existsOnly) {
		Xml x = xml().open("Result");
		int n = 0;
		for (User u : acc.users.values()) {
			if (!deviceId.isEmpty() && u.deviceId.equals(deviceId)) {
				n++;
				if (!existsOnly) {
					x.open("User").el("UserID", u.id).el("UserName", u.email).el("DisplayName", u.displayName).close("User");
				}
			}
		}
		return x.el("Value", n > 0).close("Result").ok();
	}

	private Resp pnsToken(String token, Req r) {
		User u = user(r);
		if (u == null) {
			return error(401, "Sign in first");
		}
		u.pnsToken = token;
		return result("Result", 0, "Success", "Push token saved").close("Result").ok();
	}

	// ---- social layer ---------------------------------------------------------------------------------------

	/** SET context keys are "app»instance" (or "app|instance"); GET sends only the part after the separator. */
	private static String key(String contextKey) {
		int i = contextKey.indexOf('\u00bb');
		i = i < 0 ? contextKey.indexOf('|') : i;
		return i < 0 ? contextKey : contextKey.substring(i + 1);
	}

	private Resp createInstance(String kind, Req r) {
		User u = user(r);
		if (u == null) {
			return error(401, "Sign in first");
		}
		String key = key(r.q("contextkey")), value = tag(r.body, "Value").trim();
		Entry e = null;
		if (kind.equals("user")) {
			String network = tag(r.body, "Entityname").replaceFirst("(?i)id$", "");
			if (network.isEmpty() || value.isEmpty()) {
				return error(400, "Entityname and Value are needed");
			}
			u.social.put(network.toLowerCase(), new String[] { value, "", "", network });
			return xml().open("Instance").el("UserID", u.id).el("Entityname", network + "Id").el("Value", value)
					.close("Instance").ok();
		} else if (kind.equals("like") || kind.equals("love") || kind.equals("rating")) {
			if (kind.equals("rating") && !value.matches("[1-5]")) {
				return error(400, "A rating is 1 to 5");
			}
			Title app = cat.title(r.q("appid"));
			for (Entry x : acc.entries) {
				boolean same = !kind.equals("rating") ? x.key.equals(key)
						: app != null ? cat.title(x.appId) == app : x.appId.equals(r.q("appid"));
				e = x.kind.equals(kind) && x.userId.equals(u.id) && same ? x : e;
			}
			if (e != null) {
				e.text = kind.equals("rating") ? value : e.text;
			}
		} else if (kind.equals("comment")) {
			if (value.isEmpty()) {
				return error(400, "The comment is empty");
			}
			String parent = StubAccounts.NO_PARENT;
			for (Entry x : acc.entries) {
				parent = x.kind.equals("comment") && x.id.equals(r.q("InstanceParentId")) ? x.id : parent;
			}
			acc.entries.add(e = new Entry(acc.randomId(), kind, key, r.q("appid"), r.q("contextName"), u.id, parent, value));
		} else {
			return error(404, "No such instance type");
		}
		if (e == null) {
			acc.entries.add(e = new Entry(acc.randomId(), kind, key, r.q("appid"), r.q("contextName"), u.id,
					StubAccounts.NO_PARENT, kind.equals("rating") ? value : ""));
		}
		return xml().open("Instance").el("InstanceID", e.id).el("ContextKey", e.key).el("DateModified", e.date)
				.el("UserID", u.id).close("Instance").ok();
	}

	private Resp deleteInstance(String kind, Req r) {
		User u = user(r);
		if (u == null) {
			return error(401, "Sign in first");
		}
		String key = key(r.q("contextkey"));
		if (!kind.matches("like|love")) {
			return error(404, "Only likes and loves are deleted");
		}
		boolean removed = acc.entries.removeIf(e -> e.kind.equals(kind) && e.key.equals(key) && e.userId.equals(u.id));
		return result("Result", removed ? 0 : 1, removed ? "Success" : "Failed", removed ? "Removed" : "Nothing to remove")
				.close("Result").ok();
	}

	/** instance/get/likes|loves|Comments: the entries on a key (own=true: only the caller's), newest first. */
	private Resp instances(String kinds, Req r) {
		User u = user(r);
		boolean own = r.q("own").equalsIgnoreCase("true");
		if (own && u == null) {
			return error(401, "Sign in first");
		}
		String kind = kinds.replaceFirst("s$", "");
		if (!kind.matches("like|love|comment")) {
			return error(404, "No such list");
		}
		String key = key(r.q(kind.equals("comment") ? "searchexpression" : "contextkey"));
		Xml x = xml().open("EntityInstances").el("CurrentGMT", StubAccounts.now());
		for (int i = acc.entries.size() - 1; i >= 0; i--) {
			Entry e = acc.entries.get(i);
			User by = acc.users.get(e.userId);
			if (e.kind.equals(kind) && e.key.equals(key) && by != null && (!own || by == u)) {
				x.open("EntityInstanceDTO").el("InstanceID", e.id).el("InstanceParentId", e.parentId)
						.el("ContextKey", e.key).el("ContextName", e.contextName).el("DateModified", e.date)
						.el("DateCreated", e.date).el("UserID", e.userId).el("IsAuthor", by == u)
						.open("UserValues").raw(userValues(by)).close("UserValues");
				if (kind.equals("comment")) {
					x.open("InstanceValues").open("InstanceValue").el("Entityname", "Text").el("Value", e.text)
							.close("InstanceValue").close("InstanceValues");
				}
				x.close("EntityInstanceDTO");
			}
		}
		return x.close("EntityInstances").ok();
	}

	/**
	 * search/get/All|Comments|likes|loves: the counts on a key (own=true: only the caller's) and whether the caller
	 * has liked, loved or commented, as sociallayer.MBlurbUtils reads them.
	 */
	private Resp counts(String what, Req r) {
		if (!what.matches("all|comments|likes|loves")) {
			return error(404, "No such count");
		}
		User u = user(r);
		boolean own = r.q("own").equalsIgnoreCase("true");
		String key = key(r.q("searchexpression"));
		int[] n = new int[3], mine = new int[3];
		String[] kinds = { "like", "love", "comment" };
		for (Entry e : acc.entries) {
			for (int k = 0; k < 3; k++) {
				if (e.kind.equals(kinds[k]) && e.key.equals(key)) {
					boolean isMine = u != null && e.userId.equals(u.id);
					n[k] += (!own || isMine) ? 1 : 0;
					mine[k] += isMine ? 1 : 0;
				}
			}
		}
		return xml().open("SearchResult").el("ContextKey", key).el("Likes", n[0]).el("Loves", n[1]).el("Comments", n[2])
				.el("IsLiked", mine[0] > 0).el("IsLoved", mine[1] > 0).el("IsCommented", mine[2] > 0).close("SearchResult")
				.ok();
	}

	// ---- helpers --------------------------------------------------------------------------------------------

	/** Text of the first <name> element of a posted XML body ("" if absent). */
	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? unescape(m.group(1)) : "";
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
