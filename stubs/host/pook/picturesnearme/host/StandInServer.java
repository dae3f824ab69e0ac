// Stand-in for the Flickr REST API (photos.search, getInfo, getSizes and the photo files) and the
// GeoNames search web service, for tests and the local start. Every answer is computed from the
// data files photos.tsv and places.tsv; only the JDK is used.
package pook.picturesnearme.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StandInServer {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	// photos.tsv columns
	private static final int ID = 0, OWNER = 1, OWNERNAME = 2, SECRET = 3, SERVER = 4, FARM = 5, TITLE = 6, DESC = 7,
			LAT = 8, LON = 9, UPLOADED = 10, TAKEN = 11, VIEWS = 12, WIDTH = 13, HEIGHT = 14;
	// places.tsv columns, also read by ShadowGeocoder
	static final int GID = 0, NAME = 1, ADMIN1 = 2, ADMIN2 = 3, CC = 4, COUNTRY = 5, PLAT = 6, PLNG = 7;
	// label, file suffix, longest side ("75" for Square means 75x75, "0" means the original), sizes page code
	private static final String[][] SIZES = {
			{"Square", "_s", "75", "sq"}, {"Thumbnail", "_t", "100", "t"}, {"Small", "_m", "240", "s"},
			{"Medium", "", "500", "m"}, {"Medium 640", "_z", "640", "z"}, {"Large", "_b", "1024", "l"},
			{"Original", "_o", "0", "o"}};
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Pattern PHOTO_FILE = Pattern.compile("/photos/([^/]+)/(\\d+)_([0-9a-fA-F]+)(_[a-z])?\\.jpg");

	private final List<String[]> photos;
	private final List<String[]> places;
	private final Map<String, Integer> calls = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> lastParams = new ConcurrentHashMap<>();
	private HttpServer server;
	private ExecutorService pool;

	public StandInServer(File dataDir) {
		try {
			photos = readTsv(new File(dataDir, "photos.tsv"));
			places = readTsv(new File(dataDir, "places.tsv"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int start() throws IOException {
		calls.clear();
		lastParams.clear();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/services/rest/", ex -> handle(ex, this::rest));
		server.createContext("/photos/", ex -> handle(ex, this::photoFile));
		server.createContext("/search", ex -> handle(ex, this::geoSearch));
		pool = Executors.newFixedThreadPool(4);
		server.setExecutor(pool);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** How many times a Flickr REST method was called since start. */
	public int calls(String method) {
		return calls.getOrDefault(method, 0);
	}

	/** The decoded params (query string and body) of the last call of a Flickr REST method, or null. */
	public Map<String, String> lastParams(String method) {
		return lastParams.get(method);
	}

	private interface Handler {
		void serve(HttpExchange ex) throws Exception;
	}

	private void handle(HttpExchange ex, Handler h) {
		try {
			h.serve(ex);
		} catch (Exception e) {
			try {
				send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) { }
		} finally {
			ex.close();
		}
	}

	// ---- Flickr REST

	private void rest(HttpExchange ex) throws IOException {
		// No api_key or signature is read, so a call that Flickr would refuse as having an invalid
		// key still gets an answer here.
		Map<String, String> p = params(ex);
		String method = p.getOrDefault("method", "");
		calls.merge(method, 1, Integer::sum);
		lastParams.put(method, Collections.unmodifiableMap(p));
		String[] ph = photo(p.get("photo_id"));
		String body = method.equals("flickr.photos.search") ? search(p)
				: !method.equals("flickr.photos.getInfo") && !method.equals("flickr.photos.getSizes") ? fail(112, "Method \"" + method + "\" not found")
				: ph == null ? fail(1, "Photo not found") : method.endsWith("getInfo") ? info(ph) : sizes(ph);
		send(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" + body).getBytes(StandardCharsets.UTF_8));
	}

	private String search(Map<String, String> p) {
		boolean geo = p.containsKey("lat") && p.containsKey("lon");
		double lat = geo ? Double.parseDouble(p.get("lat")) : 0, lon = geo ? Double.parseDouble(p.get("lon")) : 0;
		// The radius is always in kilometres: radius_units is not read, unlike Flickr, where "mi"
		// gives miles.
		double radius = p.containsKey("radius") ? Double.parseDouble(p.get("radius")) : 5;
		long minUpload = p.containsKey("min_upload_date") ? parseMinDate(p.get("min_upload_date")) : Long.MIN_VALUE;
		// text: terms each led by '-' ("-a-b"); a photo whose title or description has one is left out
		List<String> excluded = Arrays.stream(p.getOrDefault("text", "").split("-"))
				.filter(t -> !t.isBlank()).map(t -> t.toLowerCase(Locale.ROOT)).collect(Collectors.toList());
		List<String[]> hits = photos.stream().filter(ph -> (!geo || distanceKm(lat, lon, ph) <= radius)
				&& uploaded(ph) >= minUpload && excluded.stream().noneMatch(t -> (ph[TITLE] + " " + ph[DESC]).toLowerCase(Locale.ROOT).contains(t)))
				.collect(Collectors.toList());
		String sort = p.getOrDefault("sort", "");
		Comparator<String[]> order;
		if (sort.startsWith("date-posted")) {
			order = Comparator.comparingLong(StandInServer::uploaded);
		} else if (sort.startsWith("date-taken")) {
			order = Comparator.comparing(ph -> ph[TAKEN]);
		} else if (sort.startsWith("interestingness")) {
			// Flickr ranks interestingness its own way; this stub uses the view count instead.
			order = Comparator.comparingLong(ph -> Long.parseLong(ph[VIEWS]));
		} else {
			// When the sort is unknown or missing, a geo search comes out nearest first and any
			// other search keeps file order; Flickr defaults to date-posted-desc.
			order = Comparator.comparingDouble(ph -> geo ? distanceKm(lat, lon, ph) : 0);
		}
		hits.sort(sort.endsWith("-desc") ? order.reversed() : order);
		// page and per_page are not read. Every hit goes on one page, and perpage stays 250
		// whatever the total.
		StringBuilder sb = new StringBuilder("<rsp stat=\"ok\">\n<photos page=\"1\" pages=\"1\" perpage=\"250\" total=\"" + hits.size() + "\">\n");
		for (String[] ph : hits) {
			sb.append("<photo id=\"").append(ph[ID]).append("\" owner=\"").append(esc(ph[OWNER]))
					.append("\" secret=\"").append(ph[SECRET]).append("\" server=\"").append(ph[SERVER])
					.append("\" farm=\"").append(ph[FARM]).append("\" title=\"").append(esc(ph[TITLE]))
					.append("\" ispublic=\"1\" isfriend=\"0\" isfamily=\"0\" />\n");
		}
		return sb.append("</photos>\n</rsp>\n").toString();
	}

	private String info(String[] ph) {
		String[] near = nearestPlace(Double.parseDouble(ph[LAT]), Double.parseDouble(ph[LON]));
		// Unlike Flickr, the answer has no tags, notes, comments or visibility elements. The
		// locality is the nearest place in places.tsv, however far away it is.
		return "<rsp stat=\"ok\">\n<photo id=\"" + ph[ID] + "\" secret=\"" + ph[SECRET] + "\" server=\"" + ph[SERVER]
				+ "\" farm=\"" + ph[FARM] + "\" dateuploaded=\"" + uploaded(ph) + "\" isfavorite=\"0\" license=\"0\""
				+ " safety_level=\"0\" rotation=\"0\" views=\"" + ph[VIEWS] + "\" media=\"photo\">\n"
				+ "<owner nsid=\"" + esc(ph[OWNER]) + "\" username=\"" + esc(ph[OWNERNAME]) + "\" realname=\"\" location=\"\""
				+ " iconserver=\"" + ph[SERVER] + "\" iconfarm=\"" + ph[FARM] + "\" />\n"
				+ "<title>" + esc(ph[TITLE]) + "</title>\n"
				+ "<description>" + esc(ph[DESC]) + "</description>\n"
				+ "<dates posted=\"" + uploaded(ph) + "\" taken=\"" + ph[TAKEN] + "\" takengranularity=\"0\" />\n"
				+ "<urls>\n<url type=\"photopage\">https://www.flickr.com/photos/" + esc(ph[OWNER]) + "/" + ph[ID] + "/</url>\n</urls>\n"
				+ "<location latitude=\"" + ph[LAT] + "\" longitude=\"" + ph[LON] + "\" accuracy=\"16\">\n"
				+ "<locality>" + esc(near == null ? "" : near[NAME]) + "</locality>\n"
				+ "<country>" + esc(near == null ? "" : near[COUNTRY]) + "</country>\n"
				+ "</location>\n</photo>\n</rsp>\n";
	}

	private String sizes(String[] ph) {
		StringBuilder sb = new StringBuilder("<rsp stat=\"ok\">\n<sizes canblog=\"0\" canprint=\"0\" candownload=\"1\">\n");
		int longest = Math.max(Integer.parseInt(ph[WIDTH]), Integer.parseInt(ph[HEIGHT]));
		for (String[] s : SIZES) {
			int side = Integer.parseInt(s[2]);
			if (side > longest) {
				continue;
			}
			int[] d = dims(ph, s[1]);
			// Sources point at this server, not at Flickr's image hosts.
			sb.append("<size label=\"").append(s[0]).append("\" width=\"").append(d[0]).append("\" height=\"").append(d[1])
					.append("\" source=\"").append(baseUrl()).append("/photos/").append(ph[SERVER]).append('/')
					.append(ph[ID]).append('_').append(ph[SECRET]).append(s[1]).append(".jpg\" url=\"https://www.flickr.com/photos/")
					.append(esc(ph[OWNER])).append('/').append(ph[ID]).append("/sizes/").append(s[3]).append("/\" media=\"photo\" />\n");
		}
		return sb.append("</sizes>\n</rsp>\n").toString();
	}

	private static String fail(int code, String msg) {
		return "<rsp stat=\"fail\">\n<err code=\"" + code + "\" msg=\"" + esc(msg) + "\" />\n</rsp>\n";
	}

	// ---- photo files

	private void photoFile(HttpExchange ex) throws IOException {
		Matcher m = PHOTO_FILE.matcher(ex.getRequestURI().getPath());
		String[] ph = m.matches() ? photo(m.group(2)) : null;
		// Every size, the original included, is checked against the photo's single secret, whereas
		// Flickr gives originals a separate secret.
		if (ph == null || !ph[SECRET].equalsIgnoreCase(m.group(3))) {
			send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int[] d = dims(ph, m.group(4) == null ? "" : m.group(4));
		// The picture is one flat colour taken from the id's hash.
		BufferedImage img = new BufferedImage(d[0], d[1], BufferedImage.TYPE_INT_RGB);
		int hash = ph[ID].hashCode();
		Color c = Color.getHSBColor(Math.floorMod(hash, 360) / 360f, 0.45f + Math.floorMod(hash >> 9, 40) / 100f, 0.8f);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, d[0], d[1]);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		send(ex, 200, "image/jpeg", out.toByteArray());
	}

	/** Width and height of a photo at the size a file suffix names; unknown suffixes give the original. */
	private static int[] dims(String[] ph, String suffix) {
		int w = Integer.parseInt(ph[WIDTH]), h = Integer.parseInt(ph[HEIGHT]);
		for (String[] s : SIZES) {
			if (s[1].equals(suffix) && !s[2].equals("0")) {
				int side = Integer.parseInt(s[2]);
				if (suffix.equals("_s")) {
					return new int[] {side, side};
				}
				return w >= h ? new int[] {side, Math.max(1, Math.round(side * (float) h / w))}
						: new int[] {Math.max(1, Math.round(side * (float) w / h)), side};
			}
		}
		return new int[] {w, h};
	}

	// ---- GeoNames

	private void geoSearch(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/search")) {
			send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> p = params(ex);
		String q = p.getOrDefault("q", p.getOrDefault("name", "")).trim().toLowerCase(Locale.ROOT);
		int max = p.containsKey("maxRows") ? Integer.parseInt(p.get("maxRows")) : 100;
		// A place matches only when its name contains the query, ignoring case. No username is
		// needed, unlike GeoNames. Exact names come first, then file order.
		List<String[]> hits = places.stream().filter(pl -> !q.isEmpty() && pl[NAME].toLowerCase(Locale.ROOT).contains(q))
				.collect(Collectors.toList());
		hits.sort(Comparator.comparing(pl -> !pl[NAME].equalsIgnoreCase(q)));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<geonames style=\"MEDIUM\">\n");
		sb.append("<totalResultsCount>").append(hits.size()).append("</totalResultsCount>\n");
		for (String[] pl : hits.subList(0, Math.min(max, hits.size()))) {
			// fcl and fcode are fixed at P and PPL for every place.
			sb.append("<geoname>\n<toponymName>").append(esc(pl[NAME])).append("</toponymName>\n<name>").append(esc(pl[NAME]))
					.append("</name>\n<lat>").append(pl[PLAT]).append("</lat>\n<lng>").append(pl[PLNG]).append("</lng>\n<geonameId>")
					.append(pl[GID]).append("</geonameId>\n<countryCode>").append(pl[CC]).append("</countryCode>\n<countryName>")
					.append(esc(pl[COUNTRY])).append("</countryName>\n<fcl>P</fcl>\n<fcode>PPL</fcode>\n<adminName1>")
					.append(esc(pl[ADMIN1])).append("</adminName1>\n<adminName2>").append(esc(pl[ADMIN2])).append("</adminName2>\n</geoname>\n");
		}
		sb.append("</geonames>\n");
		send(ex, 200, "text/xml; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	// ---- helpers

	private String[] photo(String id) {
		return photos.stream().filter(ph -> ph[ID].equals(id)).findFirst().orElse(null);
	}

	private String[] nearestPlace(double lat, double lon) {
		return places.stream().min(Comparator.comparingDouble(pl -> placeDistanceKm(lat, lon, pl))).orElse(null);
	}

	static double placeDistanceKm(double lat, double lon, String[] pl) {
		return haversine(lat, lon, Double.parseDouble(pl[PLAT]), Double.parseDouble(pl[PLNG]));
	}

	private static double distanceKm(double lat, double lon, String[] ph) {
		return haversine(lat, lon, Double.parseDouble(ph[LAT]), Double.parseDouble(ph[LON]));
	}

	private static double haversine(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}

	/** Upload dates in photos.tsv are UTC; returns Unix seconds. */
	private static long uploaded(String[] ph) {
		return LocalDateTime.parse(ph[UPLOADED], DATE).toEpochSecond(ZoneOffset.UTC);
	}

	/** Unix seconds, or "yyyy-MM-dd[ HH:mm:ss]" in this JVM's time zone (the device's, for the app). */
	private static long parseMinDate(String s) {
		s = s.trim();
		if (s.matches("-?\\d+")) {
			return Long.parseLong(s);
		}
		return LocalDateTime.parse(s.length() == 10 ? s + " 00:00:00" : s, DATE).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	/** Query string plus, for a form-encoded body, the body params (body wins). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		decode(ex.getRequestURI().getRawQuery(), p);
		decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		return p;
	}

	private static void decode(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			if (!k.isEmpty()) {
				into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static List<String[]> readTsv(File f) throws IOException {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8).stream().skip(1)
				.filter(line -> !line.isBlank()).map(line -> line.split("\t", -1)).collect(Collectors.toList());
	}
}
