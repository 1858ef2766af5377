/*
 * Each public request method builds a URL or a list of form fields and goes through get, post or,
 * for uploads, a multipart head, and all three end in send. send makes the request, reads the
 * whole answer, parses it as a JSON object and fills a fresh ServerData. toAsset then turns the
 * asset into the class the caller names, by reflection through a constructor that takes a
 * JSONObject. The data classes read required keys with get methods, which throw on a missing key
 * so the whole answer becomes ERR, and the rest with opt methods, which give empty strings, zeros
 * or false. Calls made for a signed-in user send the uid and key as userId and userApi, in the
 * query or in the form.
 */
package com.dorvinor.server;

import android.content.Context;

import com.dorvinor.debug.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Blocking client of the photo server: each call makes one HTTP request and hands back the
 * answer's status, message and asset, the asset turned into the data class the caller casts it
 * to. A network failure or an answer that does not parse gives status "ERR". Call it off the UI
 * thread.
 */
public class ServerAPI {

	private static final String API_URL = "https://api.photoshare.example/api/";
	/**
	 * Separates the multipart parts in uploadPhoto, and send closes the body with the same string,
	 * so both must keep using this one constant.
	 */
	private static final String BOUNDARY = "----dorvinorUploadBoundary";
	/**
	 * Both timeouts are in milliseconds: 10 s to connect and 60 s between reads, which also bounds
	 * each read of a slow upload's answer.
	 */
	private static final int TIMEOUT_CONNECTION = 10000;
	private static final int TIMEOUT_READ = 60000;

	private static ServerAPI mInstance;

	/**
	 * status is the server's own string, or "ERR" when send failed. message and asset come from
	 * the same answer.
	 */
	public static class ServerData {
		public String status;
		public String message;
		/**
		 * null whenever the answer's asset is absent or JSON null, since isNull is true in both
		 * cases.
		 */
		public Object asset;
	}

	public static class ServerDataFollowerInfo {
		public String id;
		public String name;

		/**
		 * getString throws JSONException on a missing id, while optString gives "" for a missing
		 * name.
		 */
		public ServerDataFollowerInfo(JSONObject o) throws JSONException {
			id = o.getString("id");
			name = o.optString("name");
		}
	}

	public static class ServerDataImageInfo {
		public String id;
		public String title;
		public String description;
		public String tags;
		public String categories;
		public String awards;
		public int views;
		public int likes;
		public boolean is_liked;
		public int commentsCount;
		public int privacy;
		public int created;
		public ServerDataFollowerInfo user;

		public ServerDataImageInfo(JSONObject o) throws JSONException {
			id = o.getString("id");
			title = o.optString("title");
			description = o.optString("description");
			tags = o.optString("tags");
			categories = o.optString("categories");
			awards = o.optString("awards");
			views = o.optInt("views");
			likes = o.optInt("likes");
			is_liked = o.optBoolean("is_liked");
			commentsCount = o.optInt("commentsCount");
			privacy = o.optInt("privacy");
			created = o.optInt("created");
			// user is required, so one element without it fails the whole array in toAsset and the
			// page comes back as ERR.
			user = new ServerDataFollowerInfo(o.getJSONObject("user"));
		}
	}

	public static class ServerDataUserProfile {
		public String blog;
		public String currentCity;
		public String email;
		public String facebook;
		public String flickr;
		public String homeTown;
		public String stereocamera;
		public String website;
		public String phone;
		public String system3d;
		public String twitter;
		public String googleplus;

		public ServerDataUserProfile(JSONObject o) {
			blog = o.optString("blog");
			currentCity = o.optString("currentCity");
			email = o.optString("email");
			facebook = o.optString("facebook");
			flickr = o.optString("flickr");
			homeTown = o.optString("homeTown");
			stereocamera = o.optString("stereocamera");
			website = o.optString("website");
			phone = o.optString("phone");
			system3d = o.optString("system3d");
			twitter = o.optString("twitter");
			googleplus = o.optString("googleplus");
		}
	}

	public static class ServerDataFullUserInfo {
		public String id;
		public String name;
		public String fullName;
		public String firstName;
		public String lastName;
		public String about;
		public int followersCount;
		public int followeesCount;
		public int favoritesCount;
		public int albumsCount;
		public int photosCount;
		public String accountType;
		public ServerDataUserProfile profile;

		public ServerDataFullUserInfo(JSONObject o) throws JSONException {
			id = o.getString("id");
			name = o.optString("name");
			fullName = o.optString("fullName");
			firstName = o.optString("firstName");
			lastName = o.optString("lastName");
			about = o.optString("about");
			followersCount = o.optInt("followersCount");
			followeesCount = o.optInt("followeesCount");
			favoritesCount = o.optInt("favoritesCount");
			albumsCount = o.optInt("albumsCount");
			photosCount = o.optInt("photosCount");
			// A missing accountType reads as code 0 before ServerUtils maps it.
			accountType = ServerUtils.getAccountTypeByCode(o.optInt("accountType"));
			profile = new ServerDataUserProfile(o.getJSONObject("profile"));
		}
	}

	public static class ServerDataFullAlbumInfo {
		public String id;
		public String title;
		/**
		 * A JSON null cover reads as "null", which ServerUtils.getImageUrlFromId turns into no URL.
		 */
		public String cover;
		public int count;
		public ServerDataFollowerInfo user;

		public ServerDataFullAlbumInfo(JSONObject o) throws JSONException {
			id = o.getString("id");
			title = o.optString("title");
			cover = o.optString("cover");
			count = o.optInt("count");
			user = new ServerDataFollowerInfo(o.getJSONObject("user"));
		}
	}

	public static class ServerDataCommentInfo {
		public ServerDataFollowerInfo user;
		public int created;
		public String body;

		public ServerDataCommentInfo(JSONObject o) throws JSONException {
			user = new ServerDataFollowerInfo(o.getJSONObject("user"));
			created = o.optInt("created");
			body = o.optString("body");
		}
	}

	public static class ServerDataCategoryInfo {
		public String id;
		public String name;

		public ServerDataCategoryInfo(JSONObject o) throws JSONException {
			id = o.getString("id");
			name = o.optString("name");
		}
	}

	public static class ServerDataPhotoStatusInfo {
		public int likes;
		public int views;
		public boolean like;
		public int commentsCount;

		public ServerDataPhotoStatusInfo(JSONObject o) {
			likes = o.optInt("likes");
			views = o.optInt("views");
			like = o.optBoolean("like");
			commentsCount = o.optInt("commentsCount");
		}
	}

	public static class ServerSignInInfo {
		public String uid;
		public String key;

		public ServerSignInInfo(JSONObject o) throws JSONException {
			uid = o.getString("uid");
			key = o.getString("key");
		}
	}

	public static class VerifyInfo {
		public Boolean verified;
		/**
		 * Milliseconds since the epoch.
		 */
		public long expire;
		public String mail;

		public VerifyInfo(JSONObject o) throws JSONException {
			// getBoolean makes verified required, even though the field is a Boolean.
			verified = o.getBoolean("verified");
			expire = o.optLong("expire");
			mail = o.optString("mail");
		}
	}

	private ServerAPI() {
	}

	/**
	 * synchronized so that two threads asking first still share one instance. The context is not
	 * kept.
	 */
	public static synchronized ServerAPI getInstance(Context context) {
		if (mInstance == null)
			mInstance = new ServerAPI();
		return mInstance;
	}

	public ServerData signUp(String name, String mail, String fullName, String password) {
		return post(API_URL + "open/signup/", null,
				"name", name, "mail", mail, "fullName", fullName, "password", password);
	}

	public ServerData signIn(String login, String password) {
		return post(API_URL + "open/signin/", ServerSignInInfo.class, "login", login, "password", password);
	}

	public ServerData downloadUserInfoById(String userId) {
		return get(API_URL + "open/user/?id=" + encode(userId), ServerDataFullUserInfo.class);
	}

	public ServerData downloadUserInfoByNick(String nick) {
		return get(API_URL + "open/user/?name=" + encode(nick), ServerDataFullUserInfo.class);
	}

	public ServerData getFollowStatus(String uid, String key, String userId) {
		// auth begins with "&", which fits here because the URL already carries "?id=".
		return get(API_URL + "follow/status/?id=" + encode(userId) + auth(uid, key), Boolean.class);
	}

	public ServerData checkVerifyUser(String uid, String key) {
		// This URL has no other parameter, so the leading "&" is cut:
		// ".../verify/status/?userId=...&userApi=...".
		return get(API_URL + "verify/status/?" + auth(uid, key).substring(1), VerifyInfo.class);
	}

	public ServerData setFollow(String uid, String key, String userId, boolean follow) {
		return post(API_URL + "follow/", null,
				"userId", uid, "userApi", key, "id", userId, "follow", follow ? "1" : "0");
	}

	/**
	 * A private photo's status comes from the owner's own address, a public one's from the open one.
	 */
	public ServerData getPhotoStatusInfo(String uid, String key, String imageId, boolean isPrivate) {
		// Auth is appended in both cases. isPrivate true gives ".../api/image/status/?id=...", and
		// false gives ".../api/open/image/status/?id=...".
		return get(API_URL + (isPrivate ? "" : "open/") + "image/status/?id=" + encode(imageId) + auth(uid, key),
				ServerDataPhotoStatusInfo.class);
	}

	public ServerData setLike(String uid, String key, String imageId, boolean like) {
		return post(API_URL + "like/", null,
				"userId", uid, "userApi", key, "id", imageId, "like", like ? "1" : "0");
	}

	public ServerData downloadPicCommentsById(String imageId, int offset, int count) {
		return get(API_URL + "open/comments/?id=" + encode(imageId) + "&offset=" + offset + "&count=" + count,
				ServerDataCommentInfo[].class);
	}

	public ServerData sendComment(String uid, String key, String imageId, String body) {
		return post(API_URL + "comment/", null, "userId", uid, "userApi", key, "id", imageId, "body", body);
	}

	public ServerData sendAbuseReport(String uid, String key, int type, String imageId, String body) {
		return post(API_URL + "abuse/", null,
				"userId", uid, "userApi", key, "id", imageId, "type", "" + type, "body", body);
	}

	public ServerData createNewAlbum(String uid, String key, String title) {
		return post(API_URL + "album/", null, "userId", uid, "userApi", key, "title", title);
	}

	/**
	 * Streams the file from in as the last part of a multipart/form-data body of known length, so
	 * a ProgressInputStream sees it read. On success the asset is the new photo's id.
	 */
	public ServerData uploadPhoto(String uid, String key, InputStream in, long length, String category,
			int type, int privacy, String albumId, String title, String description, String tags) {
		// Names and values alternate; their order is the order of the parts in the body.
		String[] fields = { "userId", uid, "userApi", key, "category", category,
				"type", ServerUtils.getEyeTypeByCode(type), "privacy", "" + privacy, "albumId", albumId,
				"title", title, "description", description, "tags", tags };
		StringBuilder head = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			head.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n");
			// A null value still sends its part, with an empty value, so every field name reaches
			// the server.
			head.append((fields[i + 1] == null ? "" : fields[i + 1]) + "\r\n");
		}
		// type 1 names the file .mpo and any other type .jps. The head ends where the file's bytes
		// begin, and send appends them and the closing boundary.
		head.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload."
				+ (type == 1 ? "mpo" : "jps") + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		return send(API_URL + "upload/", "multipart/form-data; boundary=" + BOUNDARY, head.toString(), in, length, null);
	}

	public ServerData downloadCategoryArray() {
		return get(API_URL + "open/categories/", ServerDataCategoryInfo[].class);
	}

	/**
	 * streamUrl ends in "?" or "&", as ServerUtils builds it.
	 */
	public ServerData downloadPicsStream(String streamUrl, int offset, int count) {
		// With streamUrl ".../photos/?", offset 0 and count 70, this requests
		// ".../photos/?offset=0&count=70".
		return get(streamUrl + "offset=" + offset + "&count=" + count, ServerDataImageInfo[].class);
	}

	/**
	 * Pages by time: the photos created before time (seconds), newest first.
	 */
	public ServerData downloadPicsStream(String streamUrl, long time, int count) {
		// Chosen over the offset form only for a long argument; an int literal selects the offset
		// overload.
		return get(streamUrl + "time=" + time + "&count=" + count, ServerDataImageInfo[].class);
	}

	public ServerData downloadUserFollowsStream(String streamUrl, int offset, int count) {
		return get(streamUrl + "offset=" + offset + "&count=" + count, ServerDataFollowerInfo[].class);
	}

	public ServerData downloadUserAlbumStream(String streamUrl, int offset, int count) {
		return get(streamUrl + "offset=" + offset + "&count=" + count, ServerDataFullAlbumInfo[].class);
	}

	private static String encode(String value) {
		try {
			// A null value becomes an empty parameter rather than the text "null".
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static String auth(String uid, String key) {
		return "&userId=" + encode(uid) + "&userApi=" + encode(key);
	}

	private ServerData get(String url, Class<?> assetType) {
		// With no body, send never enables output, so the connection stays a GET.
		return send(url, null, null, null, 0, assetType);
	}

	/**
	 * fields holds names and values in turn, sent as a form.
	 */
	private ServerData post(String url, Class<?> assetType, String... fields) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			// Only values are encoded, so names must already be URL-safe: login "ann" with
			// password "a&b" gives "login=ann&password=a%26b".
			form.append((i == 0 ? "" : "&") + fields[i] + "=" + encode(fields[i + 1]));
		}
		return send(url, "application/x-www-form-urlencoded", form.toString(), null, 0, assetType);
	}

	/**
	 * A null body makes a GET. With in, the body is the head of a multipart request that the
	 * stream's length bytes and the closing boundary follow. assetType null leaves the asset as
	 * the JSON gives it.
	 */
	private ServerData send(String url, String contentType, String body, InputStream in, long length,
			Class<?> assetType) {
		if (Logger.LOGGER_CLASS_TYPE_SERVER)
			Logger.v("ServerAPI", "send " + url);
		ServerData data = new ServerData();
		// Preset so that any exception before the status is read leaves the result as ERR.
		data.status = "ERR";
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT_CONNECTION);
			con.setReadTimeout(TIMEOUT_READ);
			if (body != null) {
				byte[] head = body.getBytes("UTF-8");
				byte[] end = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", contentType);
				// Must be set before getOutputStream. For an upload with a 900-byte head and a
				// 50000-byte file, the length is 900 + 50000 + 34, where 34 is the closing
				// delimiter: 4 + 26 boundary characters + 4. If the stream gives a different byte
				// count than length, the connection throws an IOException and the call ends as a
				// connection error.
				con.setFixedLengthStreamingMode(head.length + (in != null ? length + end.length : 0));
				OutputStream out = con.getOutputStream();
				out.write(head);
				if (in != null) {
					byte[] buf = new byte[16 * 1024];
					int n;
					// Copies in 16 KB chunks until the stream ends, so a progress-counting stream
					// sees each read.
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
					in.close();
					out.write(end);
				}
				out.close();
			}
			// HttpURLConnection throws an IOException here for 4xx and 5xx statuses, so those
			// answers also end as connection errors.
			InputStream is = con.getInputStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buf = new byte[8 * 1024];
			int n;
			while ((n = is.read(buf)) != -1) {
				text.write(buf, 0, n);
			}
			is.close();
			JSONObject json = new JSONObject(text.toString("UTF-8"));
			data.message = json.optString("message");
			// The asset is converted before the status is read, so a conversion failure leaves the
			// status ERR.
			data.asset = json.isNull("asset") ? null : toAsset(json.get("asset"), assetType);
			data.status = json.getString("status");
		} catch (Exception e) {
			// Clears an asset that may already be set when only the later status read failed.
			data.asset = null;
			// IOException covers network and HTTP failures. Anything else, such as JSON, cast or
			// reflection errors, means the answer could not be turned into the asked type.
			data.message = e instanceof IOException ? "Connection error: " + e.getMessage()
					: "The server's answer could not be read.";
		} finally {
			// Runs on success and on failure, releasing the connection either way.
			if (con != null)
				con.disconnect();
		}
		return data;
	}

	/**
	 * An array type makes an array of its element type; a data class is built from its JSON object.
	 */
	private static Object toAsset(Object value, Class<?> type) throws Exception {
		if (type == null)
			return value;
		if (type == Boolean.class)
			return (Boolean) value;
		if (type.isArray()) {
			JSONArray arr = (JSONArray) value;
			// Builds an array of the element type, so callers can cast the asset to, for example,
			// ServerDataImageInfo[].
			Object[] res = (Object[]) Array.newInstance(type.getComponentType(), arr.length());
			for (int i = 0; i < res.length; i++) {
				res[i] = toAsset(arr.get(i), type.getComponentType());
			}
			return res;
		}
		// Needs a public constructor taking a JSONObject. A JSONException inside it arrives
		// wrapped in InvocationTargetException, which send's catch still handles.
		return type.getConstructor(JSONObject.class).newInstance((JSONObject) value);
	}
}
