package fddb.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the FDDB v8 XML API, used by the app's runs and tests. It is not the real service.
 * It keeps its state (items, diary, markers, lists, weights, profile, activities, account) in
 * memory, seeded from the classpath resource /fddb/standin/standin-data.txt, and computes every
 * answer from that state and the request. Answers are XML in ISO-8859-1.
 */
public class FddbApiStandIn {

	/** One diary entry: type 0 is a serving (itemId, grams, kj of the grams), type 10 an activity. */
	public static class Entry {
		public final int uid;
		public final long timestamp;
		public final int type;
		public final int itemId;
		public final int grams;
		public final int activityId;
		public final String activityName;
		public final int duration;
		public final double kj;

		Entry(int uid, long timestamp, int type, int itemId, int grams, int activityId, String activityName, int duration, double kj) {
			this.uid = uid; this.timestamp = timestamp; this.type = type; this.itemId = itemId; this.grams = grams;
			this.activityId = activityId; this.activityName = activityName; this.duration = duration; this.kj = kj;
		}

		@Override
		public String toString() {
			return "Entry[uid=" + uid + ", ts=" + timestamp + ", type=" + type + ", item=" + itemId + ", grams=" + grams
					+ ", activity=" + activityId + " " + activityName + ", duration=" + duration + ", kj=" + kj + "]";
		}
	}

	private static final String RESOURCE = "/fddb/standin/standin-data.txt";
	private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
	private static final String PROLOG = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
	// method, needs credentials, path below /api/v8; the index is the case in answer()
	private static final String[][] ROUTES = {
		{"GET", "", "/item/ean_(\\d+)\\.xml"},
		{"GET", "", "/search/item\\.xml"},
		{"GET", "", "/item/id_(\\d+)\\.xml"},
		{"GET", "a", "/user/auth\\.xml"},
		{"POST", "a", "/diary/add_item\\.xml"},
		{"POST", "a", "/diary/add_activity\\.xml"},
		{"GET", "a", "/diary/get_day_(\\d+)_(\\d+)_(\\d+)\\.xml"},
		{"GET", "a", "/diary/delete_(\\d+)\\.xml"},
		{"POST", "a", "/marker/add\\.xml"},
		{"POST", "a", "/marker/delete\\.xml"},
		{"GET", "a", "/marker/list_complete\\.xml"},
		{"GET", "a", "/list/list\\.xml"},
		{"GET", "a", "/list/id_(\\d+)\\.xml"},
		{"GET", "a", "/user/currentweight\\.xml"},
		{"POST", "a", "/user/add_weight\\.xml"},
		{"GET", "a", "/user/profile\\.xml"},
		{"POST", "a", "/item/changedata_(\\d+)\\.xml"},
	};
	private static final Pattern[] PATTERNS = new Pattern[ROUTES.length];
	static {
		for (int i = 0; i < ROUTES.length; i++)
			PATTERNS[i] = Pattern.compile(ROUTES[i][2]);
	}

	private static final class Item {
		int id, amount;
		String name, producer, option, group, system;
		double kj, kcal, fat, kh, protein;
		final List<String> eans = new ArrayList<String>();
		final List<Serving> servings = new ArrayList<Serving>();
	}

	private static final class Serving {
		int id; String name; double weight;
	}

	private static final class FoodList {
		int id, lastmodified, servings;
		String name;
		final List<String[]> elements = new ArrayList<String[]>(); // listelementid, itemid, serving, nicename
	}

	/** An answer that ends the request with this code and message. */
	private static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String message) { super(message); this.code = code; }
	}

	private final HttpServer server;
	private final ExecutorService pool;
	private String email, password;
	private String[] profile;
	private final List<String[]> separators = new ArrayList<String[]>();
	private final Map<Integer, Item> items = new LinkedHashMap<Integer, Item>();
	private final Map<Integer, FoodList> lists = new LinkedHashMap<Integer, FoodList>();
	private final Map<Integer, String> activities = new LinkedHashMap<Integer, String>();
	private final List<Entry> diary = new ArrayList<Entry>();
	private final List<long[]> markers = new ArrayList<long[]>(); // objecttype, objectid, created
	private final List<double[]> weights = new ArrayList<double[]>(); // date, weight
	private int nextUid;

	public FddbApiStandIn(int port) throws IOException {
		reset();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "fddb-standin");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getApiUrl() {
		return "http://127.0.0.1:" + getPort() + "/api/v8";
	}

	public synchronized String getAccountEmail() {
		return email;
	}

	public synchronized String getAccountPassword() {
		return password;
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Drops all state and loads the seed data again. */
	public synchronized void reset() {
		items.clear(); lists.clear(); activities.clear(); separators.clear();
		diary.clear(); markers.clear(); weights.clear();
		nextUid = 1001;
		try (InputStream in = FddbApiStandIn.class.getResourceAsStream(RESOURCE)) {
			if (in == null)
				throw new IllegalStateException("Ressource fehlt: " + RESOURCE);
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line; (line = r.readLine()) != null;) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				String[] f = line.split("\\|", -1);
				switch (f[0]) {
				case "account": email = f[1]; password = f[2]; break;
				case "profile": profile = f; break;
				case "separator": separators.add(f); break;
				case "weight": weights.add(new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2])}); break;
				case "activity": activities.put(Integer.valueOf(f[1]), f[2]); break;
				case "item":
					Item it = new Item();
					it.id = Integer.parseInt(f[1]); it.name = f[2]; it.producer = f[3]; it.option = f[4]; it.group = f[5];
					it.system = f[6]; it.amount = Integer.parseInt(f[7]); it.kj = Double.parseDouble(f[8]);
					it.kcal = Double.parseDouble(f[9]); it.fat = Double.parseDouble(f[10]);
					it.kh = Double.parseDouble(f[11]); it.protein = Double.parseDouble(f[12]);
					for (String ean : f[13].split(","))
						if (!ean.isEmpty())
							it.eans.add(ean);
					items.put(it.id, it);
					break;
				case "serving":
					Serving s = new Serving();
					s.id = Integer.parseInt(f[2]); s.name = f[3]; s.weight = Double.parseDouble(f[4]);
					items.get(Integer.valueOf(f[1])).servings.add(s);
					break;
				case "list":
					FoodList l = new FoodList();
					l.id = Integer.parseInt(f[1]); l.name = f[2]; l.lastmodified = Integer.parseInt(f[3]); l.servings = Integer.parseInt(f[4]);
					lists.put(l.id, l);
					break;
				case "listitem": lists.get(Integer.valueOf(f[1])).elements.add(new String[] {f[2], f[3], f[4], f[5]}); break;
				default: throw new IllegalStateException("Unbekannte Zeile: " + line);
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized List<Entry> diary() {
		return new ArrayList<Entry>(diary);
	}

	public synchronized List<Integer> markedItems() {
		List<Integer> ids = new ArrayList<Integer>();
		for (long[] m : markers)
			if (m[0] == 1)
				ids.add((int) m[1]);
		return ids;
	}

	public synchronized double currentWeight() {
		return newestWeight()[1];
	}

	public synchronized List<String> eans(int itemId) {
		Item it = items.get(itemId);
		return it == null ? new ArrayList<String>() : new ArrayList<String>(it.eans);
	}

	public static void main(String[] args) throws IOException {
		FddbApiStandIn s = new FddbApiStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("FDDB-API-Stand-in: " + s.getApiUrl());
		System.out.println("Konto: " + s.getAccountEmail() + " / " + s.getAccountPassword());
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String body;
		try {
			Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
			Map<String, String> params = new HashMap<String, String>(query);
			if ("POST".equals(ex.getRequestMethod()))
				params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			synchronized (this) {
				body = answer(ex.getRequestMethod(), ex.getRequestURI().getPath(), query.get("apikey"), params,
						ex.getRequestHeaders().getFirst("Authorization"));
			}
		} catch (RuntimeException e) {
			Fail f = e instanceof Fail ? (Fail) e : new Fail(500, "Interner Fehler: " + e);
			code = f.code;
			body = "<result><error><code>" + f.code + "</code><message>" + esc(f.getMessage()) + "</message></error></result>";
		}
		byte[] bytes = (PROLOG + body).getBytes(StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=ISO-8859-1");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseForm(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s == null || s.isEmpty())
			return m;
		try {
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
				m.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			throw new Fail(400, "Ungültige Parameter");
		}
		return m;
	}

	private boolean authorized(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
			return false;
		try {
			String creds = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			return creds.equals(email + ":" + password);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private String answer(String method, String path, String apikey, Map<String, String> p, String auth) {
		if (apikey == null || apikey.isEmpty())
			throw new Fail(403, "API-Key fehlt");
		if (!path.startsWith("/api/v8/"))
			throw new Fail(404, "Unbekannte Adresse");
		path = path.substring(7);
		for (int r = 0; r < ROUTES.length; r++) {
			Matcher m = PATTERNS[r].matcher(path);
			if (!m.matches())
				continue;
			if (!ROUTES[r][0].equals(method))
				throw new Fail(405, "Methode nicht erlaubt");
			if (!ROUTES[r][1].isEmpty() && !authorized(auth))
				throw new Fail(403, "Zugangsdaten ungültig");
			switch (r) {
			case 0: return itemResult(search(null, m.group(1)));
			case 1: return itemResult(search(p.get("q"), p.get("q")));
			case 2: return itemResult(search(null, null, pathInt(m.group(1))));
			case 3: return ok("Zugangsdaten gültig");
			case 4: return addItem(p);
			case 5: return addActivity(p);
			case 6: return day(pathInt(m.group(1)), pathInt(m.group(2)), pathInt(m.group(3)));
			case 7: return deleteEntry(pathInt(m.group(1)));
			case 8: return addMarker(p);
			case 9: return deleteMarker(p);
			case 10: return markerList();
			case 11: return listList();
			case 12: return listXml(pathInt(m.group(1)));
			case 13: return "<result><history>" + el("date", (long) newestWeight()[0]) + el("weight", newestWeight()[1]) + "</history></result>";
			case 14: return addWeight(p);
			case 15: return profileXml();
			default: return addEan(pathInt(m.group(1)), p);
			}
		}
		throw new Fail(404, "Unbekannte Adresse");
	}

	private List<Item> search(String text, String ean, int... id) {
		List<Item> hits = new ArrayList<Item>();
		String q = text == null ? null : text.trim().toLowerCase(Locale.ROOT);
		for (Item it : items.values()) {
			if (id.length > 0 ? it.id == id[0]
					: ean != null && it.eans.contains(ean.trim())
						|| q != null && !q.isEmpty() && (it.name.toLowerCase(Locale.ROOT).contains(q) || it.producer.toLowerCase(Locale.ROOT).contains(q)))
				hits.add(it);
		}
		if (hits.isEmpty())
			throw new Fail(404, "Kein Produkt gefunden");
		return hits;
	}

	private String addItem(Map<String, String> p) {
		Item it = item(num(p, "item_id"));
		long ts = num(p, "timestamp");
		int grams;
		if (p.containsKey("serving_id")) {
			int sid = num(p, "serving_id");
			Serving s = null;
			for (Serving c : it.servings)
				if (c.id == sid)
					s = c;
			if (s == null)
				throw new Fail(400, "Unbekannte Portion: " + sid);
			grams = (int) Math.round(s.weight);
		} else {
			grams = num(p, "custom_serving");
			if (grams < 0)
				throw new Fail(400, "Ungültige Menge: " + grams);
		}
		int uid = nextUid++;
		diary.add(new Entry(uid, ts, 0, it.id, grams, 0, null, 0, it.kj * grams / it.amount));
		return ok("Eintrag gespeichert (" + uid + ")");
	}

	private String addActivity(Map<String, String> p) {
		int id = num(p, "activity_id"), duration = num(p, "activity_duration");
		double kj = dbl(p, "activity_kj");
		String name = activities.get(id);
		if (name == null)
			throw new Fail(400, "Unbekannte Aktivität: " + id);
		int uid = nextUid++;
		diary.add(new Entry(uid, System.currentTimeMillis() / 1000, 10, 0, 0, id, name, duration, kj));
		return ok("Aktivität gespeichert (" + uid + ")");
	}

	private String day(int d, int mo, int y) {
		long from, to;
		try {
			LocalDate date = LocalDate.of(y, mo, d);
			from = date.atStartOfDay(BERLIN).toEpochSecond();
			to = date.plusDays(1).atStartOfDay(BERLIN).toEpochSecond();
		} catch (java.time.DateTimeException e) {
			throw new Fail(400, "Ungültiges Datum");
		}
		List<Entry> day = new ArrayList<Entry>();
		for (Entry e : diary)
			if (e.timestamp >= from && e.timestamp < to)
				day.add(e);
		day.sort((a, b) -> a.timestamp != b.timestamp ? Long.compare(b.timestamp, a.timestamp) : Integer.compare(b.uid, a.uid));
		StringBuilder sb = new StringBuilder("<result>");
		for (Entry e : day) {
			sb.append("<diaryelement>").append(el("diary_uid", e.uid)).append(el("diary_date", e.timestamp)).append(el("diary_type", e.type));
			if (e.type == 0) {
				Item it = items.get(e.itemId);
				sb.append("<diaryshortitem>").append(el("itemid", it.id)).append(dataXml(it, e.grams))
						.append("<description>").append(el("name", it.name)).append("</description></diaryshortitem>");
			} else {
				sb.append("<diaryactivity>").append(el("activityid", e.activityId)).append(el("activityname", e.activityName))
						.append(el("activityduration", e.duration)).append(el("activitykj", e.kj)).append("</diaryactivity>");
			}
			sb.append("</diaryelement>");
		}
		return result(sb);
	}

	private String deleteEntry(int uid) {
		if (!diary.removeIf(e -> e.uid == uid))
			throw new Fail(404, "Eintrag nicht gefunden: " + uid);
		return ok("Eintrag gelöscht");
	}

	private String addMarker(Map<String, String> p) {
		int type = num(p, "objecttype"), id = num(p, "objectid");
		num(p, "mode");
		if (type == 1)
			item(id);
		if (findMarker(type, id) == null)
			markers.add(new long[] {type, id, System.currentTimeMillis() / 1000});
		return ok("Markierung gespeichert");
	}

	private String deleteMarker(Map<String, String> p) {
		long[] m = findMarker(num(p, "objecttype"), num(p, "objectid"));
		if (m == null)
			throw new Fail(404, "Markierung nicht gefunden");
		markers.remove(m);
		return ok("Markierung gelöscht");
	}

	private long[] findMarker(int type, int id) {
		for (long[] m : markers)
			if (m[0] == type && m[1] == id)
				return m;
		return null;
	}

	private String markerList() {
		StringBuilder sb = new StringBuilder("<result>");
		for (long[] m : markers) {
			sb.append("<marker>").append(el("objectid", m[1])).append(el("objecttype", m[0])).append(el("created", m[2]));
			Item it = m[0] == 1 ? items.get((int) m[1]) : null;
			if (it != null)
				sb.append("<objectdetails><shortitem>").append(el("id", it.id)).append(dataXml(it, null)).append(descXml(it))
						.append("</shortitem></objectdetails>");
			sb.append("</marker>");
		}
		return result(sb);
	}

	private String listList() {
		StringBuilder sb = new StringBuilder("<result>");
		for (FoodList l : lists.values())
			sb.append("<list>").append(el("name", l.name)).append(el("listid", l.id)).append(el("lastmodified", l.lastmodified)).append("</list>");
		return result(sb);
	}

	private String listXml(int id) {
		FoodList l = lists.get(id);
		if (l == null)
			throw new Fail(404, "Liste nicht gefunden: " + id);
		StringBuilder sb = new StringBuilder("<result><list>").append(el("name", l.name)).append(el("listid", l.id))
				.append(el("lastmodified", l.lastmodified)).append(el("numberofservings", l.servings));
		if (!l.elements.isEmpty()) {
			sb.append("<listelements>");
			for (String[] e : l.elements)
				sb.append("<item>").append(el("listelementid", e[0])).append(el("itemid", e[1]))
						.append(el("serving", Double.parseDouble(e[2]))).append(el("nicename", e[3])).append("</item>");
			sb.append("</listelements>");
		}
		return sb.append("</list></result>").toString();
	}

	private double[] newestWeight() {
		double[] newest = weights.get(0);
		for (double[] w : weights)
			if (w[0] >= newest[0])
				newest = w;
		return newest;
	}

	private String addWeight(Map<String, String> p) {
		double kg = dbl(p, "weightkg");
		if (kg <= 0)
			throw new Fail(400, "Ungültiges Gewicht");
		weights.add(new double[] {System.currentTimeMillis() / 1000, kg});
		return ok("Gewicht gespeichert");
	}

	private String profileXml() {
		StringBuilder sb = new StringBuilder("<profile>").append(el("gender", profile[1])).append(el("yearofbirth", profile[2]))
				.append(el("monthofbirth", profile[3])).append(el("dayofbirth", profile[4])).append(el("heightcm", profile[5]))
				.append(el("dvkj", profile[6])).append("<settings><dayseparatorlist>");
		for (String[] s : separators)
			sb.append("<dayseparator>").append(el("name", s[1])).append(el("starthod", s[2])).append(el("centerhod", s[3]))
					.append(el("endhod", s[4])).append("</dayseparator>");
		return sb.append("</dayseparatorlist></settings></profile>").toString();
	}

	private String addEan(int id, Map<String, String> p) {
		Item it = item(id);
		String ean = p.get("ean");
		if (ean == null || !ean.matches("\\d{1,18}"))
			throw new Fail(400, "Ungültige EAN");
		if (!it.eans.contains(ean))
			it.eans.add(ean);
		return ok("EAN gespeichert");
	}

	private Item item(int id) {
		Item it = items.get(id);
		if (it == null)
			throw new Fail(400, "Unbekanntes Produkt: " + id);
		return it;
	}

	private static int num(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(p.get(key).trim());
		} catch (RuntimeException e) {
			throw new Fail(400, "Fehlender oder ungültiger Wert: " + key);
		}
	}

	private static double dbl(Map<String, String> p, String key) {
		try {
			double d = Double.parseDouble(p.get(key).trim());
			if (Double.isNaN(d) || Double.isInfinite(d))
				throw new NumberFormatException();
			return d;
		} catch (RuntimeException e) {
			throw new Fail(400, "Fehlender oder ungültiger Wert: " + key);
		}
	}

	private static int pathInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new Fail(404, "Unbekannte Adresse");
		}
	}

	private static String itemResult(List<Item> hits) {
		StringBuilder sb = new StringBuilder("<result>");
		for (Item it : hits) {
			sb.append("<item>").append(el("id", it.id)).append(dataXml(it, null)).append(descXml(it)).append("<servings>");
			for (Serving s : it.servings)
				sb.append("<serving>").append(el("serving_id", s.id)).append(el("name", s.name)).append(el("weight_gram", s.weight)).append("</serving>");
			sb.append("</servings></item>");
		}
		return sb.append("</result>").toString();
	}

	private static String dataXml(Item it, Integer grams) {
		return "<data>" + el("amount_measuring_system", it.system) + el("amount", it.amount)
				+ (grams == null ? "" : el("diary_serving_amount", grams)) + el("kj", it.kj) + el("kcal", it.kcal)
				+ el("fat_gram", it.fat) + el("kh_gram", it.kh) + el("protein_gram", it.protein) + "</data>";
	}

	private static String descXml(Item it) {
		return "<description>" + el("name", it.name) + el("producer", it.producer) + el("option", it.option) + el("group", it.group) + "</description>";
	}

	private static String result(StringBuilder sb) {
		return sb.length() == 8 ? "<result/>" : sb.append("</result>").toString();
	}

	private static String ok(String message) {
		return "<result><success><code>200</code><message>" + esc(message) + "</message></success></result>";
	}

	private static String el(String tag, Object v) {
		String s = v instanceof Double ? new BigDecimal(v.toString()).stripTrailingZeros().toPlainString() : String.valueOf(v);
		return "<" + tag + ">" + esc(s) + "</" + tag + ">";
	}

	private static String esc(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"') sb.append("&quot;");
			else if (c > 0xff || c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
				int cp = s.codePointAt(i);
				if (Character.isSupplementaryCodePoint(cp)) i++;
				if (cp >= 0x20 || cp == '\t') sb.append("&#").append(cp).append(';');
			}
			else sb.append(c);
		}
		return sb.toString();
	}
}
