/*
 * Stand-in for the SDK's servers (api.rec.mob.com, api.rec.vendor.example, avatar.mob.com and the upload service):
 * a small in-process HTTP server over the JDK's com.sun.net.httpserver. It makes itself the JVM's HTTP proxy so
 * the clients' plain http:// requests reach it, speaks their request protocol (CRC32 hash header, AES-128 bodies
 * keyed by the duid or a token key) and keeps users, videos, comments, likes, events, avatars and uploaded bytes
 * in memory. Fixed data (the one app, the slides, the share and upload addresses) comes from the classpath
 * resource /standin/server-data.json.
 */
package standin;

import com.mob.tools.utils.Data;
import com.mob.tools.utils.Hashon;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	/** The app key of the data file's one app (keep in sync with server-data.json). */
	public static final String APP_KEY = "evvanixshow2026";

	/** Keys the clients encrypt /token requests with (MilaLiaApi, VideoUploadApi). */
	private static final String[] TOKEN_KEYS = {"sdk.sharesdk.sdk", "<TOKEN_REQUEST_KEY>"};
	private static final String AVATAR_HOST = "avatar.mob.com";
	private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
	private static final Pattern PART_FILE = Pattern.compile("filename=\"([^\"]*)\"");

	private final Hashon hashon = new Hashon();
	private HttpServer server;
	private ExecutorService executor;

	// fixed data from server-data.json
	private HashMap<String, Object> app;
	private ArrayList<HashMap<String, Object>> slides;
	private String shareUrl;
	private String uploadUrl;
	private String uploadHost;
	private String uploadPath;
	private String writeToken;

	// state, guarded by this
	private int counter;
	private final HashMap<String, String> tokens = new HashMap<String, String>(); // token -> duid
	private final HashMap<String, String> authTokens = new HashMap<String, String>(); // authtoken -> user id
	private final HashMap<String, HashMap<String, Object>> users = new LinkedHashMap<String, HashMap<String, Object>>();
	private final HashMap<String, HashMap<String, Object>> videos = new LinkedHashMap<String, HashMap<String, Object>>();
	private final ArrayList<HashMap<String, Object>> comments = new ArrayList<HashMap<String, Object>>();
	private final HashMap<String, LinkedHashSet<String>> likes = new HashMap<String, LinkedHashSet<String>>();
	private final ArrayList<HashMap<String, Object>> warnings = new ArrayList<HashMap<String, Object>>();
	private final ArrayList<HashMap<String, Object>> events = new ArrayList<HashMap<String, Object>>();
	private final HashMap<String, String> mainVids = new HashMap<String, String>(); // videoid -> mainvid
	private final HashMap<String, byte[]> avatars = new HashMap<String, byte[]>();
	private final HashMap<String, ByteArrayOutputStream> uploads = new HashMap<String, ByteArrayOutputStream>();

	private StandInServer() {
	}

	/** Starts on a free port of 127.0.0.1 and makes it the JVM's HTTP proxy. */
	public static StandInServer start() throws IOException {
		final StandInServer s = new StandInServer();
		s.load();
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				s.handle(ex);
			}
		});
		s.executor = Executors.newCachedThreadPool();
		s.server.setExecutor(s.executor);
		s.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
		return s;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	public static void main(String[] args) throws IOException {
		System.out.println("StandInServer on 127.0.0.1:" + start().server.getAddress().getPort());
	}

	/** The bytes the upload service holds for a vid, or null. */
	public synchronized byte[] upload(String vid) {
		ByteArrayOutputStream held = uploads.get(vid);
		return held == null ? null : held.toByteArray();
	}

	/** The recorded event requests, each with its "path". */
	public synchronized ArrayList<HashMap<String, Object>> events() {
		return new ArrayList<HashMap<String, Object>>(events);
	}

	@SuppressWarnings("unchecked")
	private void load() throws IOException {
		HashMap<String, Object> data;
		try (InputStream in = StandInServer.class.getResourceAsStream("/standin/server-data.json")) {
			data = in == null ? new HashMap<String, Object>() : hashon.fromJson(new String(in.readAllBytes(), "utf-8"));
		}
		app = (HashMap<String, Object>) data.get("app");
		if (app == null || !APP_KEY.equals(app.get("appkey"))) {
			throw new IOException("/standin/server-data.json is missing or its app key is not " + APP_KEY);
		}
		slides = (ArrayList<HashMap<String, Object>>) data.get("slides");
		shareUrl = (String) data.get("shareUrl");
		HashMap<String, Object> upload = (HashMap<String, Object>) data.get("upload");
		uploadUrl = (String) upload.get("url");
		writeToken = (String) upload.get("writetoken");
		uploadHost = URI.create(uploadUrl).getHost();
		uploadPath = URI.create(uploadUrl).getPath();
	}

	private void handle(HttpExchange ex) {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? ex.getRequestURI().getHost() : host.replaceFirst(":\\d*$", "");
			String path = ex.getRequestURI().getPath();
			if (AVATAR_HOST.equals(host)) {
				avatarService(ex, path);
			} else if (uploadHost.equals(host) && path.startsWith(uploadPath)) {
				uploadService(ex, path.substring(uploadPath.length()));
			} else {
				apiService(ex, path);
			}
		} catch (IOException e) {
			// the client went away
		} catch (Throwable t) {
			// a fault of the stand-in itself
			t.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException e) {
				// headers already sent
			}
		} finally {
			ex.close();
		}
	}

	// ---- API hosts ----

	private void apiService(HttpExchange ex, String path) throws Throwable {
		byte[] body = ex.getRequestBody().readAllBytes();
		Headers h = ex.getRequestHeaders();
		if (!"POST".equals(ex.getRequestMethod()) || !Data.CRC32(body).equals(h.getFirst("hash"))) {
			reply(ex, 400, null);
			return;
		}
		// /token bodies use one of the token keys, all others the duid the token was issued for
		String[] keys = TOKEN_KEYS;
		if (!"/token".equals(path)) {
			String token = h.getFirst("token");
			synchronized (this) {
				keys = new String[] {token == null ? null : tokens.get(token)};
			}
			if (keys[0] == null) {
				reply(ex, 402, null);
				return;
			}
		}
		for (String k : keys) {
			byte[] key = Data.rawMD5(k);
			HashMap<String, Object> req = decode(key, body);
			if (req == null) {
				continue;
			}
			HashMap<String, Object> answer;
			try {
				synchronized (this) {
					answer = ok(api(path, req, h.getFirst("authtoken")));
				}
			} catch (Refusal r) {
				answer = refused(r.status, r.getMessage());
			} catch (ClassCastException e) {
				answer = refused(400, "bad field");
			}
			reply(ex, 200, Data.AES128Encode(key, hashon.fromHashMap(answer))); // same key as the request
			return;
		}
		reply(ex, 400, null); // no key fits the body
	}

	/** The decrypted JSON body, or null when the key does not fit. */
	private HashMap<String, Object> decode(byte[] key, byte[] body) {
		try {
			HashMap<String, Object> req = hashon.fromJson(new String(Data.AES128Decode(key, body), "utf-8"));
			return req.isEmpty() ? null : req;
		} catch (Throwable t) {
			return null;
		}
	}

	private Object api(String path, HashMap<String, Object> req, String authToken) throws Refusal {
		HashMap<String, Object> res;
		HashMap<String, Object> user;
		HashMap<String, Object> other;
		HashMap<String, Object> video;
		switch (path) {
			case "/token": {
				check(app.get("appkey").equals(str(req, "appkey")), 403, "unknown app key");
				String token = newId();
				tokens.put(token, need(req, "duid"));
				return map("token", token);
			}
			case "/user/login/v2": {
				String name = need(req, "nickname");
				user = userBy("nickname", name) != null ? userBy("nickname", name) : userBy("phone", name);
				check(user != null, 404, "unknown user");
				check(need(req, "password").equals(user.get("password")), 401, "wrong password");
				String authtoken = newId();
				authTokens.put(authtoken, (String) user.get("id"));
				return map("authtoken", authtoken, "user", userMap(user));
			}
			case "/signup":
				check(userBy("nickname", need(req, "nickname")) == null, 409, "nickname taken");
				user = map("id", "u" + (++counter), "nickname", need(req, "nickname"), "password", need(req, "password"),
						"phone", "", "country", "", "avatar", "");
				users.put((String) user.get("id"), user);
				return map("user", userMap(user));
			case "/user/baseinfo":
				res = userMap(find(users, need(req, "userid"), 404, "unknown user"));
				res.put("followingnum", 0);
				res.put("followernum", 0);
				res.put("videonum", videosWhere("userid", res.get("id")).size());
				return res;
			case "/user/nickname":
				user = signedIn(req, authToken);
				other = userBy("nickname", need(req, "nickname"));
				check(other == null || other == user, 409, "nickname taken");
				user.put("nickname", need(req, "nickname"));
				return null;
			case "/user/avatar":
				signedIn(req, authToken).put("avatar", need(req, "avatar"));
				return null;
			case "/user/changepassword":
				user = signedIn(req, authToken);
				check(need(req, "password").equals(user.get("password")), 401, "wrong password");
				user.put("password", need(req, "newpassword"));
				return null;
			case "/user/bindphone":
				user = signedIn(req, authToken);
				other = userBy("phone", need(req, "phone"));
				check(other == null || other == user, 422, "phone registered");
				user.put("phone", need(req, "phone"));
				user.put("country", str(req, "country") == null ? "" : str(req, "country"));
				return null;
			case "/user/checkphone":
				check(userBy("phone", need(req, "phone")) == null, 422, "phone registered");
				return null;
			case "/app/info":
				check(app.get("appkey").equals(str(req, "appkey")), 404, "unknown app");
				return app;
			case "/app/banner": {
				ArrayList<Object> list = new ArrayList<Object>();
				for (HashMap<String, Object> slide : slides) {
					if (num(slide, "position") == num(req, "position")) {
						list.add(slide);
					}
				}
				return list;
			}
			case "/app/videos": {
				ArrayList<HashMap<String, Object>> list = videosWhere("appkey", need(req, "appkey"));
				long orderBy = num(req, "orderby");
				if (orderBy == 1 || orderBy == 2) {
					sortBy(list, orderBy == 1 ? "plays" : "likes");
				}
				return page(list, req);
			}
			case "/user/videos":
				return page(videosWhere("userid", need(req, "userid")), req);
			case "/videos/tophot": {
				ArrayList<HashMap<String, Object>> list = videosWhere(null, null);
				sortBy(list, "plays", "likes");
				return page(list, req);
			}
			case "/video/submit": {
				String id = "v" + (++counter);
				user = str(req, "userid") == null ? null : users.get(str(req, "userid")); // null: anonymous
				video = map("id", id, "appkey", need(req, "appkey"), "userid", str(req, "userid"),
						"nickname", user == null ? "" : user.get("nickname"),
						"title", str(req, "title") == null ? "" : str(req, "title"),
						"length", req.get("length") == null ? Integer.valueOf(0) : req.get("length"),
						"screentype", req.get("screenType"), "mainvid", str(req, "mainvid"), "shareurl", shareUrl + id,
						"time", System.currentTimeMillis(), "plays", 0, "likes", 0, "comments", 0,
						"attdata", req.get("attdata") == null ? new ArrayList<Object>() : req.get("attdata"));
				videos.put(id, video);
				if (str(req, "mainvid") != null) {
					mainVids.put(id, str(req, "mainvid"));
				}
				return video;
			}
			case "/video/detail":
				return find(videos, need(req, "videoid"), 404, "unknown video");
			case "/video/delete": {
				user = signedIn(req, authToken);
				video = find(videos, need(req, "videoid"), 404, "unknown video");
				check(user.get("id").equals(video.get("userid")), 403, "not the owner");
				videos.remove(video.get("id"));
				likes.remove(video.get("id"));
				mainVids.remove(video.get("id"));
				return null;
			}
			case "/video/polyvinfo/update":
				mainVids.put(need(req, "videoid"), need(req, "mainvid"));
				return null;
			case "/video/comment":
				user = find(users, str(req, "userid"), 401, "unknown user");
				video = find(videos, need(req, "videoid"), 404, "unknown video");
				res = map("id", "c" + (++counter), "videoid", video.get("id"), "userid", user.get("id"),
						"nickname", user.get("nickname"), "content", need(req, "content"), "time", System.currentTimeMillis());
				comments.add(res);
				video.put("comments", ((Number) video.get("comments")).intValue() + 1);
				return res;
			case "/video/comments": {
				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				for (HashMap<String, Object> c : comments) {
					if (need(req, "videoid").equals(c.get("videoid"))) {
						list.add(0, c);
					}
				}
				return page(list, req);
			}
			case "/video/like": {
				user = find(users, str(req, "userid"), 401, "unknown user");
				video = find(videos, need(req, "videoid"), 404, "unknown video");
				LinkedHashSet<String> set = likes.get(video.get("id"));
				if (set == null) {
					set = new LinkedHashSet<String>();
					likes.put((String) video.get("id"), set);
				}
				set.add((String) user.get("id"));
				video.put("likes", set.size());
				return null;
			}
			case "/video/like/user": {
				ArrayList<Object> list = new ArrayList<Object>();
				LinkedHashSet<String> set = likes.get(need(req, "videoid"));
				if (set != null) {
					for (String id : set) {
						if (list.size() < num(req, "size")) {
							list.add(userMap(users.get(id)));
						}
					}
				}
				return list;
			}
			case "/video/warning":
				find(videos, need(req, "videoid"), 404, "unknown video");
				warnings.add(req);
				return null;
			case "/event/play":
				video = videos.get(str(req, "videoid"));
				if (video != null) {
					video.put("plays", ((Number) video.get("plays")).intValue() + 1);
				}
				// fall through: recorded like the others
			case "/event/downloadapp":
			case "/event/install":
			case "/event/snsshare":
			case "/event/slide/view":
			case "/event/slide/click":
				req.put("path", path);
				events.add(req);
				return null;
			case "/polyv/getPolyv":
				return map("polyvApi_files", uploadUrl, "writetoken", writeToken);
			default:
				throw new Refusal(404, "unknown path");
		}
	}

	private HashMap<String, Object> userBy(String key, String value) {
		for (HashMap<String, Object> u : users.values()) {
			if (value.equals(u.get(key))) {
				return u;
			}
		}
		return null;
	}

	/** The user of the request's userid, when the authtoken header was issued to that user (else 401). */
	private HashMap<String, Object> signedIn(HashMap<String, Object> req, String authToken) throws Refusal {
		String userId = str(req, "userid");
		check(userId != null && authToken != null && userId.equals(authTokens.get(authToken)), 401, "not signed in");
		return users.get(userId);
	}

	private static HashMap<String, Object> find(HashMap<String, HashMap<String, Object>> map, String id,
			int status, String reason) throws Refusal {
		HashMap<String, Object> found = id == null ? null : map.get(id);
		check(found != null, status, reason);
		return found;
	}

	/** The public fields of a user (never the password). */
	private static HashMap<String, Object> userMap(HashMap<String, Object> user) {
		return map("id", user.get("id"), "nickname", user.get("nickname"), "avatar", user.get("avatar"),
				"phone", user.get("phone"));
	}

	/** Videos whose key equals value (all when key is null), newest first. */
	private ArrayList<HashMap<String, Object>> videosWhere(String key, Object value) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (HashMap<String, Object> v : videos.values()) {
			if (key == null || value.equals(v.get(key))) {
				list.add(0, v);
			}
		}
		return list;
	}

	/** Sorts by the sum of the counts, most first (stable: ties stay newest first). */
	private static void sortBy(ArrayList<HashMap<String, Object>> list, final String... keys) {
		Collections.sort(list, new Comparator<HashMap<String, Object>>() {
			public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
				return Long.compare(sum(b), sum(a));
			}

			private long sum(HashMap<String, Object> v) {
				long sum = 0;
				for (String k : keys) {
					sum += ((Number) v.get(k)).longValue();
				}
				return sum;
			}
		});
	}

	/** One page of the list; pageindex 1 is the first pagesize items. */
	private static ArrayList<Object> page(ArrayList<? extends Object> list, HashMap<String, Object> req) throws Refusal {
		long size = num(req, "pagesize");
		long from = Math.max(0, (num(req, "pageindex") - 1) * size);
		ArrayList<Object> page = new ArrayList<Object>();
		for (long i = from; i < list.size() && i < from + size; i++) {
			page.add(list.get((int) i));
		}
		return page;
	}

	// ---- avatar.mob.com ----

	private void avatarService(HttpExchange ex, String path) throws Throwable {
		if ("POST".equals(ex.getRequestMethod()) && "/upload".equals(path)) {
			HashMap<String, Object> answer = avatarUpload(ex);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			reply(ex, 200, hashon.fromHashMap(answer).getBytes("utf-8"));
			return;
		}
		byte[] image = null;
		if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/avatar/")) {
			synchronized (this) {
				image = avatars.get(path.substring("/avatar/".length()));
			}
		}
		if (image != null) {
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "application/octet-stream");
		}
		reply(ex, image == null ? 404 : 200, image);
	}

	/** Reads the multipart form (checksum, appkey, duid, file), checks and stores the image. */
	private HashMap<String, Object> avatarUpload(HttpExchange ex) throws Throwable {
		// ISO-8859-1 maps bytes to chars one to one, so the file bytes survive the string round trip
		String body = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0) {
			return refused(400, "not multipart");
		}
		String delimiter = "\r\n--" + type.substring(b + "boundary=".length()).split(";")[0].trim().replace("\"", "");
		HashMap<String, String> fields = new HashMap<String, String>();
		String file = null;
		String fileName = null;
		// each part: delimiter, CRLF, headers, blank line, content, then the next delimiter
		for (String part : ("\r\n" + body).split(Pattern.quote(delimiter))) {
			int blank = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(blank < 0 ? "" : part.substring(0, blank));
			if (!name.find()) {
				continue;
			}
			String content = part.substring(blank + 4);
			if ("file".equals(name.group(1))) {
				Matcher fn = PART_FILE.matcher(part.substring(0, blank));
				fileName = fn.find() ? fn.group(1) : null;
				file = content;
			} else {
				fields.put(name.group(1), new String(content.getBytes("ISO-8859-1"), "utf-8"));
			}
		}
		byte[] image = file == null ? null : file.getBytes("ISO-8859-1");
		if (image == null || !md5Hex(image).equalsIgnoreCase(fields.get("checksum"))) {
			return refused(400, "bad checksum");
		}
		String name;
		synchronized (this) {
			name = "a" + (++counter) + (fileName != null && fileName.lastIndexOf('.') >= 0
					? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".png");
			avatars.put(name, image);
		}
		return ok("http://" + AVATAR_HOST + "/avatar/" + name);
	}

	private static String md5Hex(byte[] data) throws Throwable {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
	}

	// ---- upload service ----

	private void uploadService(HttpExchange ex, String vid) throws IOException {
		Headers h = ex.getRequestHeaders();
		String method = ex.getRequestMethod();
		if ("POST".equals(method) && "PATCH".equalsIgnoreCase(h.getFirst("X-HTTP-Method-Override"))) {
			method = "PATCH"; // HttpURLConnection cannot send PATCH
		}
		ByteArrayOutputStream held;
		synchronized (this) {
			held = uploads.get(vid);
		}
		if ("POST".equals(method) && vid.length() == 0) {
			ex.getRequestBody().readAllBytes(); // the form (title, ext) is not kept
			if (!writeToken.equals(h.getFirst("writeToken"))) {
				reply(ex, 403, null);
				return;
			}
			String id = newId();
			synchronized (this) {
				uploads.put(id, new ByteArrayOutputStream());
			}
			ex.getResponseHeaders().set("Location", uploadUrl + id);
			reply(ex, 201, null);
		} else if (held == null || !("HEAD".equals(method) || "PATCH".equals(method))) {
			reply(ex, 404, null);
		} else if ("HEAD".equals(method)) {
			ex.getResponseHeaders().set("Offset", String.valueOf(held.size()));
			reply(ex, 200, null);
		} else if (!String.valueOf(held.size()).equals(String.valueOf(h.getFirst("Offset")).trim())) {
			// PATCH must start where the held bytes end
			reply(ex, 409, ("offset is " + held.size()).getBytes("utf-8"));
		} else {
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[8192];
			int len;
			try {
				while ((len = in.read(buf)) > 0) {
					held.write(buf, 0, len);
				}
			} catch (IOException e) {
				return; // aborted mid-body: keep what came, nobody to answer
			}
			reply(ex, 200, null);
		}
	}

	// ---- helpers ----

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** A map of the key/value pairs. */
	private static HashMap<String, Object> map(Object... keysAndValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static HashMap<String, Object> ok(Object result) {
		return map("status", 200, "result", result);
	}

	private static HashMap<String, Object> refused(int status, String reason) {
		return map("status", status, "error", reason);
	}

	private static void check(boolean condition, int status, String reason) throws Refusal {
		if (!condition) {
			throw new Refusal(status, reason);
		}
	}

	private static String str(HashMap<String, Object> req, String key) {
		Object value = req.get(key);
		return value == null ? null : String.valueOf(value);
	}

	/** A field that must be present and not empty (else 400). */
	private static String need(HashMap<String, Object> req, String key) throws Refusal {
		String value = str(req, key);
		check(value != null && value.length() > 0, 400, "missing " + key);
		return value;
	}

	/** A number field; arrives as Integer or Long. */
	private static long num(HashMap<String, Object> req, String key) throws Refusal {
		check(req.get(key) instanceof Number, 400, "bad " + key);
		return ((Number) req.get(key)).longValue();
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** A refused request: its status and a short reason. */
	private static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final int status;

		Refusal(int status, String reason) {
			super(reason);
			this.status = status;
		}
	}
}
