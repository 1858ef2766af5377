// Part of the stub server that stands in for the photo-sharing service: the data in memory, loaded from seed.txt.
package photostub;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Store {

	static final int PUBLIC = 1, PRIVATE = 2, HIDDEN = 3;

	static final class User {
		String id, name, fullName, mail, password, about;
		final Set<String> keys = new HashSet<String>();
		int accountType;
		boolean verified = true;
		long expire;
		final Map<String, String> profile = new LinkedHashMap<String, String>();
	}

	static final class Category {
		String id, name;
	}

	static final class Album {
		String id, owner, title;
	}

	static final class Photo {
		String id, owner, album, title, description, tags;
		int privacy, created, views;
		boolean award, staffPick, adult;
		List<String> categories = new ArrayList<String>();
		/** Who likes it, each with the number of the like (a later like has a higher one). */
		final Map<String, Integer> likes = new HashMap<String, Integer>();
		BufferedImage pair;
	}

	static final class Comment {
		String photo, user, body;
		int created;
	}

	static final class Report {
		String photo, user, body;
		int type;
	}

	/** Newest first; the id breaks a tie so the order is stable. */
	static final Comparator<Photo> NEWEST = Comparator.comparingInt((Photo p) -> p.created)
			.thenComparing(p -> Integer.parseInt(p.id)).reversed();
	static final Comparator<Photo> POPULAR = Comparator.comparingInt((Photo p) -> -p.likes.size()).thenComparing(NEWEST);

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Category> categories = new LinkedHashMap<String, Category>();
	final Map<String, Album> albums = new LinkedHashMap<String, Album>();
	final Map<String, Photo> photos = new LinkedHashMap<String, Photo>();
	/** Each follow as {follower id, followed id}, in the order made. */
	final List<String[]> follows = new ArrayList<String[]>();
	final List<Comment> comments = new ArrayList<Comment>();
	final List<Report> reports = new ArrayList<Report>();
	private int lastId = 1000, lastLike;
	private final SecureRandom random = new SecureRandom();

	/** The class-path resource /photostub/name, or else the file stubs/server/photostub/name. */
	static InputStream open(String name) throws IOException {
		InputStream in = Store.class.getResourceAsStream("/photostub/" + name);
		return in != null ? in : new FileInputStream("stubs/server/photostub/" + name);
	}

	/** A fresh store from seed.txt, found as open finds it. */
	static Store load() throws IOException {
		InputStream in = open("seed.txt");
		Store s = new Store();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				s.add(line.split("\\|", -1));
			}
		}
		return s;
	}

	private void add(String[] f) {
		switch (f[0]) {
		case "category":
			Category c = new Category();
			c.id = f[1];
			c.name = f[2];
			categories.put(c.id, c);
			break;
		case "user":
			User u = new User();
			u.id = f[1];
			u.name = f[2];
			u.fullName = f[3];
			u.mail = f[4];
			u.password = f[5];
			u.accountType = Integer.parseInt(f[6]);
			u.about = f[7];
			for (String kv : f[8].split(";"))
				if (kv.contains("="))
					u.profile.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
			users.put(u.id, u);
			break;
		case "follow":
			follows.add(new String[] { f[1], f[2] });
			break;
		case "album":
			Album a = new Album();
			a.id = f[1];
			a.owner = f[2];
			a.title = f[3];
			albums.put(a.id, a);
			break;
		case "photo":
			Photo p = new Photo();
			p.id = f[1];
			p.owner = f[2];
			p.album = f[3];
			p.privacy = Integer.parseInt(f[4]);
			p.created = Integer.parseInt(f[5]);
			p.views = Integer.parseInt(f[6]);
			p.award = f[7].contains("a");
			p.staffPick = f[7].contains("s");
			p.adult = f[7].contains("x");
			p.categories = Arrays.asList(f[8].split(","));
			p.tags = f[9];
			p.title = f[10];
			p.description = f[11];
			p.pair = Images.drawScene(f[12]);
			photos.put(p.id, p);
			break;
		case "like":
			for (String uid : f[2].split(","))
				like(photos.get(f[1]), uid, true);
			break;
		case "comment":
			Comment m = new Comment();
			m.photo = f[1];
			m.user = f[2];
			m.created = Integer.parseInt(f[3]);
			m.body = f[4];
			comments.add(m);
			break;
		default:
			throw new IllegalArgumentException("Unknown seed record " + f[0]);
		}
	}

	/** A new id, above every id in the seed. */
	synchronized String newId() {
		return String.valueOf(++lastId);
	}

	/** A new random key for a sign-in. */
	String newKey() {
		return new java.math.BigInteger(130, random).toString(32);
	}

	/** The user whose id and key these are, or null. */
	User auth(String uid, String key) {
		User u = users.get(uid);
		return u != null && u.keys.contains(key) ? u : null;
	}

	void like(Photo p, String uid, boolean like) {
		if (!like)
			p.likes.remove(uid);
		else if (!p.likes.containsKey(uid))
			p.likes.put(uid, ++lastLike);
	}

	/** The user with this name or mail (either ignoring case), or null. */
	User byLogin(String login) {
		for (User u : users.values())
			if (u.name.equalsIgnoreCase(login) || u.mail.equalsIgnoreCase(login))
				return u;
		return null;
	}

	/** Photos anyone may see in a list: public and not adult. */
	static boolean listed(Photo p) {
		return p.privacy == PUBLIC && !p.adult;
	}

	List<Photo> photos(Predicate<Photo> which, Comparator<Photo> order) {
		return photos.values().stream().filter(which).sorted(order).collect(Collectors.toList());
	}

	/** Who follows uid (side 1) or whom uid follows (side 0), newest follow first. */
	List<User> follows(String uid, int side) {
		List<User> l = follows.stream().filter(f -> f[side].equals(uid)).map(f -> users.get(f[1 - side]))
				.collect(Collectors.toList());
		Collections.reverse(l);
		return l;
	}

	boolean isFollowing(String follower, String followed) {
		return follows.stream().anyMatch(f -> f[0].equals(follower) && f[1].equals(followed));
	}

	int commentsCount(String photoId) {
		return (int) comments.stream().filter(c -> c.photo.equals(photoId)).count();
	}

	/** From offset on, at most count items. */
	static <T> List<T> page(List<T> all, int offset, int count) {
		int from = Math.min(Math.max(offset, 0), all.size());
		return all.subList(from, Math.min(all.size(), from + Math.max(count, 0)));
	}
}
