// Part of the stub server that stands in for the photo-sharing service: the HTTP and HTTPS proxy ports, the routing and the endpoints.
package photostub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import photostub.Store.Album;
import photostub.Store.Comment;
import photostub.Store.Photo;
import photostub.Store.User;

/**
 * Answers the app's requests, which reach it as proxy requests (absolute URLs, or CONNECT
 * tunnels for HTTPS), from a store loaded fresh from seed.txt; see stubs/README.md.
 */
public final class PhotoServer {

	private static final String API_HOST = "api.photoshare.example";
	private static final char[] KEYSTORE_PASSWORD = "stubstub".toCharArray();
	private static final String APP_ID = "YOUR_APP_ID", APP_SECRET = "YOUR_APP_SECRET";
	private static final String[] PROFILE_KEYS = { "blog", "currentCity", "email", "facebook", "flickr", "homeTown",
			"stereocamera", "website", "phone", "system3d", "twitter", "googleplus" };
	private static final Pattern ONE_PHOTO = Pattern.compile("/api/open/image/(\\d+)");

	/** A failure that the answer reports as status ERR with this message. */
	private static final class Err extends RuntimeException {
		Err(String message) {
			super(message);
		}
	}

	private final Store store;
	private final HttpServer http;
	/** Takes HTTPS proxy requests: CONNECT, then TLS, whose requests go on to http. */
	private final ServerSocket tunnel;
	/** The open tunnels, closed by stop() so that no client keeps one to a stopped server. */
	private final Set<Socket> tunnels = ConcurrentHashMap.newKeySet();
	private final SSLContext tls = tls();
	private final ExecutorService pool = Executors.newCachedThreadPool();

	private PhotoServer(int port, int tunnelPort) throws IOException {
		store = Store.load();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
		tunnel = new ServerSocket(tunnelPort, 50, InetAddress.getLoopbackAddress());
		pool.execute(this::tunnel);
	}

	/** TLS with the key and certificate for api.photoshare.example in stub.p12, beside this class. */
	private static SSLContext tls() throws IOException {
		try (InputStream in = Store.open("stub.p12")) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, KEYSTORE_PASSWORD);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, KEYSTORE_PASSWORD);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			return tls;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Takes CONNECT requests (an HTTPS proxy's part) and serves each tunnel. */
	private void tunnel() {
		while (!tunnel.isClosed()) {
			try {
				Socket client = tunnel.accept();
				tunnels.add(client);
				try {
					pool.execute(() -> join(client));
				} catch (RejectedExecutionException e) {
					client.close(); // stop() came first
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/** Ends the tunnel's TLS as api.photoshare.example and passes the requests in it to http. */
	private void join(Socket client) {
		try (Socket in = client; Socket out = new Socket(InetAddress.getLoopbackAddress(), port())) {
			InputStream head = in.getInputStream();
			// The CONNECT request's head ends at its empty line.
			for (int ends = 0, b; ends < 4 && (b = head.read()) >= 0;)
				ends = b == '\r' || b == '\n' ? ends + 1 : 0;
			in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
			SSLSocket plain = (SSLSocket) tls.getSocketFactory().createSocket(in, null, in.getPort(), true);
			plain.setUseClientMode(false);
			pool.execute(() -> pipe(out, plain));
			pipe(plain, out);
		} catch (IOException e) {
			// the client or the server went away
		} finally {
			tunnels.remove(client);
		}
	}

	/** Copies one side of a tunnel to the other until either side ends, then closes both. */
	private static void pipe(Socket from, Socket to) {
		try (from; to) {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// one side went away
		}
	}

	/**
	 * Starts a server on 127.0.0.1 with a fresh store from the seed: the HTTP proxy at port, the
	 * HTTPS proxy (CONNECT) at port + 1, or both at free ports for 0.
	 */
	public static PhotoServer start(int port) throws IOException {
		return new PhotoServer(port, port == 0 ? 0 : port + 1);
	}

	/** The port for plain HTTP proxy requests. */
	public int port() {
		return http.getAddress().getPort();
	}

	/** The port for HTTPS proxy (CONNECT) requests. */
	public int tunnelPort() {
		return tunnel.getLocalPort();
	}

	public void stop() {
		http.stop(0);
		try {
			tunnel.close();
			for (Socket s : tunnels)
				s.close();
		} catch (IOException e) {
			// already closed
		}
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		PhotoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stub photo server on 127.0.0.1: HTTP proxy at " + server.port() + ", HTTPS proxy at "
				+ server.tunnelPort());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost()
					: String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":.*", "");
			String path = uri.getPath().replaceAll("/+$", "");
			Map<String, String> q = form(uri.getRawQuery());
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			byte[] body = ex.getRequestBody().readAllBytes(), file = null;
			if (type.startsWith("multipart/form-data"))
				file = multipart(body, type.replaceAll(".*boundary=\"?([^\";]*).*", "$1"), q);
			else if (body.length > 0)
				q.putAll(form(new String(body, UTF_8)));
			if (!host.equalsIgnoreCase(API_HOST)) {
				send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
			} else if (path.startsWith("/imagestore/") || path.startsWith("/avatar/")) {
				byte[] img = image(path.split("/"));
				if (img == null)
					send(ex, 404, "text/plain", "No such image".getBytes(UTF_8));
				else
					send(ex, 200, "image/jpeg", img);
			} else {
				Map<String, Object> answer;
				try {
					synchronized (store) {
						answer = api(path, q, file);
					}
				} catch (Err e) {
					answer = Json.obj("status", "ERR", "message", e.getMessage(), "asset", null);
				}
				send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&"))
				if (!kv.isEmpty()) {
					int eq = kv.indexOf('=');
					q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8),
							eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
				}
		return q;
	}

	/** Puts a multipart body's text parts into q and returns the file part's bytes, or null without one. */
	private static byte[] multipart(byte[] body, String boundary, Map<String, String> q) {
		byte[] sep = ("\r\n--" + boundary).getBytes(ISO_8859_1), file = null;
		int at = indexOf(body, Arrays.copyOfRange(sep, 2, sep.length), 0);
		while (at >= 0) {
			int head = at + sep.length, next = indexOf(body, sep, head);
			int data = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), head) + 4;
			if (next < 0 || data < 4 || data > next)
				break;
			String headers = new String(body, head, data - head, UTF_8);
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
			if (headers.contains("filename="))
				file = Arrays.copyOfRange(body, data, next);
			else if (name.find())
				q.put(name.group(1), new String(body, data, next - data, UTF_8));
			at = next + 2;
		}
		return file;
	}

	private static int indexOf(byte[] in, byte[] what, int from) {
		outer: for (int i = Math.max(from, 0); i <= in.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (in[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/** The JPEG at an imagestore or avatar path, split at '/', or null when there is none. */
	private byte[] image(String[] s) throws IOException {
		BufferedImage pair;
		synchronized (store) {
			if (s[1].equals("avatar")) {
				User u = s.length > 2 ? store.users.get(s[2]) : null;
				return u == null ? null : Images.jpeg(Images.avatar(u.name));
			}
			Photo p = s.length > 4 ? store.photos.get(s[2]) : null;
			if (p == null)
				return null;
			if (s[3].equals("sidebyside"))
				p.views++;
			pair = p.pair;
		}
		switch (s[3]) {
		case "thumb.square":
			return Images.jpeg(Images.thumb(pair, Math.min(2000, Integer.parseInt(s[4]))));
		case "sidebyside":
			if (s[4].equals("l"))
				return Images.jpeg(pair);
			return Images.jpeg(s[4].equals("m") ? Images.fit(pair, 2048, 768) : Images.fit(pair, 1600, 600));
		case "parallel":
			String[] wh = s[4].split("\\.");
			return Images.jpeg(Images.parallel(pair, Math.min(4000, Integer.parseInt(wh[0])),
					Math.min(3000, Integer.parseInt(wh[1])), "photoshare.example"));
		default:
			return null;
		}
	}

	private static Map<String, Object> ok(String message, Object asset) {
		return Json.obj("status", "OK", "message", message, "asset", asset);
	}

	private static String need(Map<String, String> q, String name) {
		String v = q.get(name);
		if (v == null || v.trim().isEmpty())
			throw new Err("Please fill in the " + name + ".");
		return v.trim();
	}

	private static long num(Map<String, String> q, String name, long otherwise) {
		try {
			return Long.parseLong(q.get(name));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** The signed-in caller, null when anonymous (ERR when needed); a wrong key is ERR. */
	private User caller(Map<String, String> q, boolean needed) {
		String uid = q.getOrDefault("userId", "");
		if (uid.isEmpty()) {
			if (needed)
				throw new Err("Please sign in first.");
			return null;
		}
		User u = store.auth(uid, q.get("userApi"));
		if (u == null)
			throw new Err("Your sign-in is not valid any more. Please sign in again.");
		return u;
	}

	private User user(String id) {
		User u = store.users.get(id);
		if (u == null)
			throw new Err("There is no such user.");
		return u;
	}

	/** The photo with this id if the caller may see it by itself: not private, or the caller's own. */
	private Photo visible(String id, User me) {
		Photo p = store.photos.get(id);
		if (p == null)
			throw new Err("There is no such photo.");
		if (p.privacy == Store.PRIVATE && (me == null || !me.id.equals(p.owner)))
			throw new Err("This photo is private.");
		return p;
	}

	/** The page the request asks for: by time=, else by offset= and count=. */
	private static <T> List<T> page(List<T> all, Map<String, String> q, Function<T, Integer> created) {
		int count = (int) Math.min(Integer.MAX_VALUE, num(q, "count", Integer.MAX_VALUE));
		if (!q.containsKey("time"))
			return Store.page(all, (int) num(q, "offset", 0), count);
		long time = num(q, "time", 0);
		return Store.page(all.stream().filter(t -> time <= 0 || created.apply(t) < time).collect(Collectors.toList()), 0,
				count);
	}

	private Map<String, Object> photos(Map<String, String> q, User me, Predicate<Photo> which, Comparator<Photo> order) {
		return ok("OK", page(store.photos(which, order), q, p -> p.created).stream().map(p -> photo(p, me))
				.collect(Collectors.toList()));
	}

	private <T> Map<String, Object> list(Map<String, String> q, List<T> all, Function<T, Object> json) {
		return ok("OK", page(all, q, t -> 0).stream().map(json).collect(Collectors.toList()));
	}

	private Map<String, Object> photo(Photo p, User me) {
		List<String> awards = new ArrayList<String>();
		if (p.award)
			awards.add("Featured photo");
		if (p.staffPick)
			awards.add("Staff pick");
		return Json.obj("id", p.id, "title", p.title, "description", p.description, "tags", p.tags, "categories",
				p.categories.stream().map(store.categories::get).filter(Objects::nonNull).map(c -> c.name)
						.collect(Collectors.joining(", ")),
				"awards", String.join(", ", awards), "views", p.views, "likes", p.likes.size(), "is_liked",
				me != null && p.likes.containsKey(me.id), "commentsCount", store.commentsCount(p.id), "privacy", p.privacy,
				"created", p.created, "user", user(store.users.get(p.owner)));
	}

	private static Map<String, Object> user(User u) {
		return Json.obj("id", u.id, "name", u.name);
	}

	private Map<String, Object> fullUser(User u) {
		Map<String, Object> profile = Json.obj();
		for (String k : PROFILE_KEYS)
			profile.put(k, k.equals("email") ? u.mail : u.profile.getOrDefault(k, ""));
		return Json.obj("id", u.id, "name", u.name, "fullName", u.fullName, "firstName",
				u.profile.getOrDefault("firstName", ""), "lastName", u.profile.getOrDefault("lastName", ""), "about", u.about,
				"followersCount", store.follows(u.id, 1).size(), "followeesCount", store.follows(u.id, 0).size(),
				"favoritesCount", store.photos.values().stream().filter(p -> p.likes.containsKey(u.id)).count(),
				"albumsCount", store.albums.values().stream().filter(a -> a.owner.equals(u.id)).count(), "photosCount",
				store.photos.values().stream().filter(p -> Store.listed(p) && p.owner.equals(u.id)).count(), "accountType",
				u.accountType, "profile", profile);
	}

	/** The owner's albums, newest first, each with the photos seen through visible; empty ones only when wanted. */
	private Map<String, Object> albums(Map<String, String> q, User owner, Predicate<Photo> visible, boolean empty) {
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		for (Album a : store.albums.values()) {
			List<Photo> in = store.photos(p -> a.id.equals(p.album) && visible.test(p), Store.NEWEST);
			if (a.owner.equals(owner.id) && (empty || !in.isEmpty()))
				all.add(Json.obj("id", a.id, "title", a.title, "cover", in.isEmpty() ? null : in.get(0).id, "count",
						in.size(), "user", user(owner)));
		}
		all.sort(Comparator.comparingInt(a -> -Integer.parseInt((String) a.get("id"))));
		return list(q, all, a -> a);
	}

	private static void checkToken(Map<String, String> q) {
		try {
			String expires = need(q, "expires");
			Mac mac = Mac.getInstance("HmacSHA512");
			mac.init(new SecretKeySpec(APP_SECRET.getBytes(UTF_8), "HmacSHA512"));
			String token = Base64.getEncoder().encodeToString(mac.doFinal((APP_ID + expires).getBytes(UTF_8)));
			if (APP_ID.equals(q.get("app_id")) && token.equals(q.get("token"))
					&& Long.parseLong(expires) >= System.currentTimeMillis() / 1000)
				return;
		} catch (GeneralSecurityException | NumberFormatException e) {
			// answered below
		}
		throw new Err("The paid stream's token is not valid.");
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private Map<String, Object> api(String path, Map<String, String> q, byte[] file) throws IOException {
		User me = caller(q, !path.startsWith("/api/open/"));
		Matcher one = ONE_PHOTO.matcher(path);
		if (one.matches()) {
			Photo p = visible(one.group(1), me);
			return photos(q, me, x -> x == p, Store.NEWEST);
		}
		switch (path) {
		case "/api/open/awards":
			return photos(q, me, p -> Store.listed(p) && p.award, Store.NEWEST);
		case "/api/open/popular":
			return photos(q, me, Store::listed, Store.POPULAR);
		case "/api/open/staffpicks":
			return photos(q, me, p -> Store.listed(p) && p.staffPick, Store.NEWEST);
		case "/api/open/latestuploads": {
			String cat = q.get("category");
			if (cat != null && !store.categories.containsKey(cat))
				throw new Err("There is no such category.");
			return photos(q, me, p -> Store.listed(p) && (cat == null || p.categories.contains(cat)), Store.NEWEST);
		}
		case "/api/open/search": {
			String ss = q.getOrDefault("ss", "").trim().toLowerCase();
			return photos(q, me, p -> Store.listed(p)
					&& (p.title.toLowerCase().contains(ss) || p.description.toLowerCase().contains(ss)), Store.NEWEST);
		}
		case "/api/open/search_tags": {
			String ss = q.getOrDefault("ss", "").trim();
			return photos(q, me, p -> Store.listed(p)
					&& Arrays.stream(p.tags.split(",")).anyMatch(t -> t.equalsIgnoreCase(ss)), Store.NEWEST);
		}
		case "/api/open/search_users": {
			String ss = q.getOrDefault("ss", "").trim().toLowerCase();
			List<User> found = store.users.values().stream()
					.filter(u -> u.name.toLowerCase().contains(ss) || u.fullName.toLowerCase().contains(ss))
					.sorted(Comparator.comparing(u -> u.name.toLowerCase())).collect(Collectors.toList());
			return list(q, found, PhotoServer::user);
		}
		case "/api/open/favorites": {
			String uid = user(need(q, "id")).id;
			return photos(q, me, p -> Store.listed(p) && p.likes.containsKey(uid),
					Comparator.comparingInt(p -> -p.likes.get(uid)));
		}
		case "/api/open/images":
			if (q.containsKey("albumId")) {
				String album = need(q, "albumId");
				if (!store.albums.containsKey(album))
					throw new Err("There is no such album.");
				return photos(q, me, p -> Store.listed(p) && album.equals(p.album), Store.NEWEST);
			} else {
				String uid = user(need(q, "user")).id;
				return photos(q, me, p -> Store.listed(p) && p.owner.equals(uid), Store.NEWEST);
			}
		case "/api/open/userfollows":
			return list(q, store.follows(user(need(q, "id")).id, 0), PhotoServer::user);
		case "/api/open/userfollowers":
			return list(q, store.follows(user(need(q, "id")).id, 1), PhotoServer::user);
		case "/api/open/albums":
			return albums(q, user(need(q, "user")), Store::listed, false);
		case "/api/open/adult":
			checkToken(q);
			return photos(q, me, p -> p.adult && p.privacy == Store.PUBLIC, Store.NEWEST);
		case "/api/open/user": {
			User u = q.containsKey("name") ? store.users.values().stream()
					.filter(x -> x.name.equalsIgnoreCase(q.get("name"))).findFirst().orElse(null) : user(need(q, "id"));
			if (u == null)
				throw new Err("There is no such user.");
			return ok("OK", fullUser(u));
		}
		case "/api/open/categories":
			return list(q, store.categories.values().stream().sorted(Comparator.comparing(c -> c.name))
					.collect(Collectors.toList()), c -> Json.obj("id", c.id, "name", c.name));
		case "/api/open/comments": {
			String id = visible(need(q, "id"), me).id;
			List<Comment> l = store.comments.stream().filter(c -> c.photo.equals(id))
					.sorted(Comparator.comparingInt(c -> c.created)).collect(Collectors.toList());
			return list(q, l, c -> Json.obj("user", user(store.users.get(c.user)), "created", c.created, "body", c.body));
		}
		case "/api/open/image/status":
		case "/api/image/status": {
			Photo p = visible(need(q, "id"), me);
			return ok("OK", Json.obj("likes", p.likes.size(), "views", p.views, "like", me != null && p.likes.containsKey(me.id),
					"commentsCount", store.commentsCount(p.id)));
		}
		case "/api/open/signup": {
			String name = need(q, "name"), mail = need(q, "mail"), fullName = need(q, "fullName");
			String password = need(q, "password");
			if (!mail.contains("@"))
				throw new Err("Please give a valid mail address.");
			for (User u : store.users.values())
				if (u.name.equalsIgnoreCase(name) || u.mail.equalsIgnoreCase(mail))
					throw new Err(u.name.equalsIgnoreCase(name) ? "This name is taken." : "This mail is taken.");
			User u = new User();
			u.id = store.newId();
			u.name = name;
			u.mail = mail;
			u.fullName = fullName;
			u.password = password;
			u.about = "";
			u.accountType = 1;
			u.verified = false;
			u.expire = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
			u.profile.put("firstName", fullName.replaceAll(" .*", ""));
			u.profile.put("lastName", fullName.contains(" ") ? fullName.substring(fullName.indexOf(' ') + 1) : "");
			store.users.put(u.id, u);
			return ok("Your account is made. Please check your mail for the activation letter.", u.id);
		}
		case "/api/open/signin": {
			User u = store.byLogin(need(q, "login"));
			if (u == null || !u.password.equals(q.get("password")))
				throw new Err("Wrong name, mail or password.");
			String key = store.newKey();
			u.keys.add(key);
			return ok("OK", Json.obj("uid", u.id, "key", key));
		}
		case "/api/images": {
			String album = q.get("albumId");
			if (album != null && (!store.albums.containsKey(album) || !store.albums.get(album).owner.equals(me.id)))
				throw new Err("This album is not yours.");
			return photos(q, me, p -> p.owner.equals(me.id) && (album == null || album.equals(p.album)), Store.NEWEST);
		}
		case "/api/favorites":
			return photos(q, me, p -> (Store.listed(p) || p.owner.equals(me.id)) && p.likes.containsKey(me.id),
					Comparator.comparingInt(p -> -p.likes.get(me.id)));
		case "/api/albums":
			return albums(q, me, p -> true, true);
		case "/images/feed": {
			Set<String> followed = store.follows(me.id, 0).stream().map(u -> u.id).collect(Collectors.toSet());
			return photos(q, me, p -> Store.listed(p) && followed.contains(p.owner), Store.NEWEST);
		}
		case "/api/follow/status":
			return ok("OK", store.isFollowing(me.id, user(need(q, "id")).id));
		case "/api/verify/status":
			return ok("OK", Json.obj("verified", me.verified, "expire", me.expire, "mail", me.mail));
		case "/api/follow": {
			User u = user(need(q, "id"));
			if (u == me)
				throw new Err("You cannot follow yourself.");
			store.follows.removeIf(f -> f[0].equals(me.id) && f[1].equals(u.id));
			if (need(q, "follow").equals("1"))
				store.follows.add(new String[] { me.id, u.id });
			return ok("OK", null);
		}
		case "/api/like":
			store.like(visible(need(q, "id"), me), me.id, need(q, "like").equals("1"));
			return ok("OK", null);
		case "/api/comment": {
			Comment c = new Comment();
			c.photo = visible(need(q, "id"), me).id;
			c.user = me.id;
			c.body = need(q, "body");
			c.created = now();
			store.comments.add(c);
			return ok("Your comment is posted.", null);
		}
		case "/api/abuse": {
			Store.Report r = new Store.Report();
			r.photo = visible(need(q, "id"), me).id;
			r.user = me.id;
			r.type = (int) num(q, "type", 5);
			r.body = q.getOrDefault("body", "");
			store.reports.add(r);
			return ok("Thank you, your report is sent.", null);
		}
		case "/api/album": {
			Album a = new Album();
			a.id = store.newId();
			a.owner = me.id;
			a.title = need(q, "title");
			store.albums.put(a.id, a);
			return ok("The album is made.", a.id);
		}
		case "/api/upload": {
			if (file == null || file.length == 0)
				throw new Err("No file was sent.");
			String album = q.getOrDefault("albumId", "").trim().replaceAll("^0$", "");
			if (!album.isEmpty() && (!store.albums.containsKey(album) || !store.albums.get(album).owner.equals(me.id)))
				throw new Err("This album is not yours.");
			Photo p = new Photo();
			try {
				p.pair = Images.readUpload(file);
			} catch (IOException e) {
				throw new Err("The file is not a stereo image that can be read.");
			}
			p.id = store.newId();
			p.owner = me.id;
			p.album = album.isEmpty() ? "0" : album;
			p.privacy = (int) num(q, "privacy", Store.PUBLIC);
			p.created = now();
			p.categories = q.getOrDefault("category", "").isEmpty() ? Collections.<String>emptyList()
					: Arrays.asList(q.get("category").trim());
			p.title = q.getOrDefault("title", "");
			p.description = q.getOrDefault("description", "");
			p.tags = Arrays.stream(q.getOrDefault("tags", "").split(",")).map(String::trim).filter(t -> !t.isEmpty())
					.collect(Collectors.joining(","));
			store.photos.put(p.id, p);
			return ok("Your photo " + (p.title.isEmpty() ? "" : "\"" + p.title + "\" ") + "is uploaded.", p.id);
		}
		default:
			throw new Err("Unknown request.");
		}
	}
}
