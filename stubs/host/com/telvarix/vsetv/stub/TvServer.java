// Stand-in for the TV guide's REST server (the real one cannot be had): answers from tvdata.txt on 127.0.0.1:18089.
package com.telvarix.vsetv.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class TvServer {
	public static final int PORT = 18089;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	public static volatile boolean failing;
	public static volatile int requests;

	private static TvServer instance;
	private static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm").withZone(ZoneOffset.UTC);
	private static final Pattern SIZE = Pattern.compile("(\\d{1,5})x(\\d{1,5})");

	private final HttpServer server;
	private final ExecutorService executor;
	private final Map<String, String> groups = new HashMap<>();
	private final List<String[]> packages = new ArrayList<>();
	private final List<String[]> channels = new ArrayList<>();
	private final List<String[]> slots = new ArrayList<>();

	public static synchronized TvServer start() throws IOException {
		if (instance == null) {
			instance = new TvServer();
		}
		return instance;
	}

	private TvServer() throws IOException {
		load();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "TvServer");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		synchronized (TvServer.class) {
			server.stop(0);
			executor.shutdownNow();
			if (instance == this) {
				instance = null;
			}
		}
	}

	private void load() throws IOException {
		InputStream in = TvServer.class.getResourceAsStream("/tvdata.txt");
		if (in == null) {
			throw new IOException("tvdata.txt not on the classpath");
		}
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null; ) {
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] f = line.split("\\|", -1);
				if (f[0].equals("group")) {
					groups.put(f[1], f[2]);
				} else if (f[0].equals("package")) {
					packages.add(f);
				} else if (f[0].equals("channel")) {
					channels.add(f);
				} else if (f[0].equals("slot")) {
					slots.add(f);
				}
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		requests++;
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			Matcher m;
			if (failing) {
				send(ex, 500, "text/plain", bytes("server error"));
			} else if (!"GET".equals(ex.getRequestMethod())) {
				send(ex, 405, "text/plain", bytes("method not allowed"));
			} else if (path.equals("/tv/packages")) {
				json(ex, packagesJson());
			} else if (path.equals("/tv/channels")) {
				StringBuilder sb = new StringBuilder("[");
				for (String[] c : channels) {
					sb.append(sb.length() > 1 ? "," : "").append("{\"id\":").append(str(c[1])).append(",\"name\":").append(str(c[2]))
							.append(",\"icon\":").append(str(BASE + "/tv/image/channel/" + c[1] + ".png")).append('}');
				}
				json(ex, sb.append(']').toString());
			} else if ((m = Pattern.compile("/tv/package/([^/]+)").matcher(path)).matches()) {
				String favs = q.containsKey("favorites") ? q.get("favorites") : "";
				if (!m.group(1).matches("\\d+") || !favs.matches("[\\d,]*")) {
					send(ex, 400, "text/plain", bytes("bad request"));
				} else {
					json(ex, programmesJson(m.group(1), favs));
				}
			} else if (path.equals("/tv/admeta")) {
				String pref = q.get("prefImg");
				if (pref == null || !(m = Pattern.compile("(\\d{1,5}x\\d{1,5})@\\d+").matcher(pref)).matches()) {
					send(ex, 400, "text/plain", bytes("bad prefImg"));
				} else {
					json(ex, "{\"tts\":3600,\"imgUid\":" + str(m.group(1)) + "}");
				}
			} else if (path.equals("/tv/adimage")) {
				String uid = q.get("imgUid");
				if (uid == null || !(m = SIZE.matcher(uid)).matches() || Integer.parseInt(m.group(1)) == 0 || Integer.parseInt(m.group(2)) == 0) {
					send(ex, 400, "text/plain", bytes("bad imgUid"));
				} else {
					send(ex, 200, "image/png", png(Math.min(2000, Integer.parseInt(m.group(1))), Math.min(2000, Integer.parseInt(m.group(2))), 0x3366cc));
				}
			} else if ((m = Pattern.compile("/tv/image/(package|channel|program)/(\\d+)\\.png").matcher(path)).matches()) {
				int color = (m.group(2) + m.group(1)).hashCode() * 0x9E3779B1;
				boolean program = m.group(1).equals("program");
				send(ex, 200, "image/png", png(program ? 120 : 48, program ? 90 : 48, color & 0xffffff));
			} else {
				send(ex, 404, "text/plain", bytes("not found"));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", bytes(String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private String packagesJson() {
		StringBuilder sb = new StringBuilder("[");
		for (String[] p : packages) {
			sb.append(sb.length() > 1 ? "," : "").append("{\"id\":").append(str(p[1])).append(",\"name\":").append(str(p[2]))
					.append(",\"region\":").append(str(p[3])).append(",\"group_id\":").append(str(p[4]))
					.append(",\"group\":").append(str(groups.get(p[4])))
					.append(",\"image\":").append(str(BASE + "/tv/image/package/" + p[1] + ".png")).append(",\"channel\":[");
			String[] cs = p[5].split(",");
			for (int i = 0; i < cs.length; i++) {
				String[] c = cs[i].split(":");
				sb.append(i > 0 ? "," : "").append("{\"channel@id\":").append(str(c[0])).append(",\"channel@favorite\":").append(str(c[1]))
						.append(",\"channel@auto\":").append(str(c[2])).append('}');
			}
			sb.append("]}");
		}
		return sb.append(']').toString();
	}

	private String programmesJson(String packageId, String favorites) {
		Set<String> ids = new LinkedHashSet<>();
		for (String[] p : packages) {
			if (p[1].equals(packageId)) {
				for (String c : p[5].split(",")) {
					ids.add(c.split(":")[0]);
				}
			}
		}
		for (String f : favorites.split(",")) {
			if (!f.isEmpty()) {
				ids.add(f);
			}
		}
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = LocalDate.now(zone);
		StringBuilder sb = new StringBuilder("[");
		for (String channel : ids) {
			List<String[]> own = new ArrayList<>();
			for (String[] s : slots) {
				if (s[1].equals(channel)) {
					own.add(s);
				}
			}
			// Broadcast days (05:00 to 05:00) from yesterday to the day after tomorrow.
			ZonedDateTime first = today.minusDays(1).atTime(5, 0).atZone(zone), end = first.plusDays(4);
			for (int day = -1; day <= 3; day++) {
				for (int i = 0; i < own.size(); i++) {
					String[] s = own.get(i);
					ZonedDateTime start = today.plusDays(day).atTime(LocalTime.parse(s[2])).atZone(zone);
					if (start.isBefore(first) || !start.isBefore(end)) {
						continue;
					}
					ZonedDateTime stop = i + 1 < own.size()
							? today.plusDays(day).atTime(LocalTime.parse(own.get(i + 1)[2])).atZone(zone)
							: today.plusDays(day + 1).atTime(LocalTime.parse(own.get(0)[2])).atZone(zone);
					long id = start.toEpochSecond() / 60 * 1000 + Long.parseLong(channel);
					sb.append(sb.length() > 1 ? "," : "").append("{\"id\":").append(str(String.valueOf(id)))
							.append(",\"name\":").append(str(s[3])).append(",\"channel\":").append(str(channel))
							.append(",\"category\":").append(str(s[4])).append(",\"description\":").append(str(s[5]))
							.append(",\"start\":").append(str(UTC.format(start))).append(",\"stop\":").append(str(UTC.format(stop)))
							.append(",\"genre\":[");
					String[] genres = s[6].isEmpty() ? new String[0] : s[6].split(",");
					for (int g = 0; g < genres.length; g++) {
						sb.append(g > 0 ? "," : "").append(str(genres[g]));
					}
					sb.append("],\"image\":").append(str(BASE + "/tv/image/program/" + id + ".png"))
							.append(",\"year\":").append(str(s[7])).append(",\"country\":").append(str(s[8]));
					if (!s[9].isEmpty()) {
						sb.append(",\"catalog_id\":").append(str(s[9]));
					}
					sb.append('}');
				}
			}
		}
		return sb.append(']').toString();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<>();
		if (raw != null) {
			for (String part : raw.split("&")) {
				int eq = part.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8");
				map.put(key, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static String str(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", bytes(body));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}
}
