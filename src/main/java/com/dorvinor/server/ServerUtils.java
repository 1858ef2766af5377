/*
 * Builds request URLs for the photo service's image store and API, and maps numeric codes from it
 * to display names. Each URL method concatenates a fixed base address with the given ids. Many
 * also append the signed-in user's uid and key, read from GlobalSettings through the supplied
 * Context. The paid stream also carries an expiry value and a token from getToken, which signs the
 * app id plus that value with HMAC-SHA512 through generateHMAC. The only fields are constants; no
 * other state is kept.
 */
package com.dorvinor.server;

import android.content.Context;
import android.util.Base64;

import com.dorvinor.R;
import com.dorvinor.debug.Logger;
import com.dorvinor.global.GlobalSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every public method is static synchronized, so calls from different threads run one at a time on
 * the class lock.
 */
public class ServerUtils {

	
	/**
	 * Sent as app_id in the paid stream URL and also prefixed to the text that is signed, so both
	 * must stay the same value.
	 */
	private static final String mAppID = "YOUR_APP_ID";
	/**
	 * Used as the HMAC-SHA512 key in generateHMAC; it is never placed in a URL.
	 */
	private static final String mAppSecret = "YOUR_APP_SECRET";
	
	static final public int IMAGE_PRIVACY_PUBLIC = 1;
	static final public int IMAGE_PRIVACY_PRIVATE = 2;  
	static final public int IMAGE_PRIVACY_HIDDEN = 3;  
	
	/**
	 * The iType codes accepted by getImageUrlFromId; any other code falls through to the square
	 * thumbnail sized by the smaller dimension.
	 */
	static final public short IMAGE_TYPE_THUMB = 0;
	static final public short IMAGE_TYPE_FULL = 1;
	static final public short IMAGE_TYPE_BIG_THUMB = 2;
	
	
	static public synchronized String getImageUrlFromId(String iId, int iType, int imageWidth, int imageHeight) {
		// The default URL survives only when iType matches no case; for example, iType 7 with
		// 640x480 gives .../thumb.square/480/.
		int sizeSquare = Math.min(imageWidth, imageHeight);
		String res = "http://api.photoshare.example/imagestore/" + iId + "/thumb.square/" + sizeSquare + "/";
		// The size letter is used only for IMAGE_TYPE_FULL: 800x600 gives "s", 1024x768 gives "m",
		// and 1280x720 gives "l" because the width exceeds 1024.
		String size = "l";
		if((imageWidth<=800) && (imageHeight<=600)) {
			size = "s";
		}
		else if((imageWidth<=1024) && (imageHeight<=768)) {
			size = "m";
		}
		// The literal text "null", not a null reference, makes the method return null.
		if(iId.equals("null"))
			res = null;
		else switch(iType) {
		case IMAGE_TYPE_THUMB : res = "http://api.photoshare.example/imagestore/" + iId + "/thumb.square/267/";break;
		case IMAGE_TYPE_FULL : 
			res = "http://api.photoshare.example/imagestore/" + iId + "/sidebyside/" + size + "/";
			break;
		case IMAGE_TYPE_BIG_THUMB : res = "http://api.photoshare.example/imagestore/" + iId + "/thumb.square/500/";break;
		}
		return res;
	}
	
	static public synchronized String getOnePhotoStreamById(String photoId, Context context) {
		String res = "https://api.photoshare.example/api/open/image/" + photoId +"?";
		GlobalSettings set = GlobalSettings.getInstanceGlobalSettings(context);
		// The uid and key act as the user's credentials on the https endpoints; the trailing "&"
		// leaves the query open for more parameters.
		res += "userId="+set.getUserUid()+"&userApi="+set.getUserKey() + "&";
		return res;
	}
	
	static public synchronized String getUrlForImageSharing(String iId) {
		String res = "http://photoshare.example/image/" + iId;
		return res;
	}
	
	static public synchronized String getAvatarUrlFromUserId(String userId) {
		String res = "http://api.photoshare.example/avatar/"+userId+"/100.100";
		return res;
	}


	static public synchronized String getSearchPhotosStreamUrl(String search, Context context) {
		// The search text is URL-encoded so spaces and symbols do not break the query string.
		String res = "https://api.photoshare.example/api/open/search/?ss=" + URLEncoder.encode(search) + "&";
		
		GlobalSettings set = GlobalSettings.getInstanceGlobalSettings(context);
		res += "userId="+set.getUserUid()+"&userApi="+set.getUserKey() + "&";
		return res;
	}
	
	/**
	 * Unlike the photo and tag searches, this plain-http URL carries no user credentials.
	 */
	static public synchronized String getSearchPeoplesStreamUrl(String search) {
		String res = "http://api.photoshare.example/api/open/search_users/?ss=" + URLEncoder.encode(search) + "&";
		return res;
	}
	
	static public synchronized String getSearchTagsStreamUrl(String search, Context context) {
		String res = "https://api.photoshare.example/api/open/search_tags/?ss=" + URLEncoder.encode(search) + "&";
		
		GlobalSettings set = GlobalSettings.getInstanceGlobalSettings(context);
		res += "userId="+set.getUserUid()+"&userApi="+set.getUserKey() + "&";
		return res;
	}
	
	static public synchronized String getNameStreamFromType(int streamType) {
		if (Logger.LOGGER_CLASS_TYPE_SERVER)
			Logger.v("Server Utils", "getNameStreamFromType type = " + streamType);

		// Codes 0 to 3 line up with the streams picked in getStreamUrlForExplore, for example 0
		// "Featured" with "awards"; other codes keep this fallback text.
		String type = "Unknown stream type";
		switch (streamType) {
		case 0:
			type = "Featured";
			break;
		case 1:
			type = "Popular";
			break;
		case 2:
			type = "Staff picks";
			break;
		case 3:
			type = "Latest uploads";
			break;
		default:
			break;
		}
		return type;
	}
	
	static public synchronized String getStreamUrlForExplore(int stream, Context context) {
		String res = "https://api.photoshare.example/api/open/";
		switch(stream) {
		case 0 : res += "awards"; break;
		case 1 : res += "popular"; break;
		case 2 : res += "staffpicks"; break;
		case 3 : res += "latestuploads"; break;
		// Unknown codes fall back to the awards stream, while getNameStreamFromType reports them
		// as unknown.
		default: res += "awards"; break;
		}
		
		GlobalSettings set = GlobalSettings.getInstanceGlobalSettings(context);
		// "?" opens the query here because the path has none yet; the favorites and category URLs
		// already start one and so continue with "&".
		res += "?userId="+set.getUserUid()+"&userApi="+set.getUserKey() + "&";
		return res;
	}
	
	static public synchronized String getStreamUrlForUserFavorites(String userId, Context context) {
		String res = "https://api.photoshare.example/api/open/";
		res += "favorites/?id=" + userId;
		GlobalSettings set = GlobalSettings.getInstanceGlobalSettings(context);
		res += "&userId="+set.getUserUid()+"&userApi="+set.getUserKey() + "&";
		return res;
	}
	
	static public synchronized String getPaidStreamUrl(Context context) {
		String res = "https://api.photoshare.example/api/open/";
		Long tsLong = System.currentTimeMillis()/1000;
		tsLong += 5*60*1000;
		// The same number is both signed and sent as expires, so the token and the parameter
		// always match.
		String ts = "" + tsLong;  
		String token = getToken(ts);
		try {
			// Base64 output can contain '+', '/' and '=', which must be escaped inside a query
			// value.
			token = URLEncoder.encode(token,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The app id, token and expiry come first, followed by the user credentials like the other
		// authenticated streams.
		res += "adult/?app_id=" + mAppID + "&token=" + token + "&expires=" + tsLong + "&";
		GlobalSettings set = GlobalSettings.getInstanceGlobalSettings(context);
		res += "userId="+set.getUserUid()+"&userApi="+set.getUserKey() + "&";
		return res;
	}
	
	/**
	 * The follows, followers, album and user-albums URLs use plain http and add no credentials,
	 * only the target id.
	 */
	static public synchronized String getStreamUrlForUserFollows(String userId) {
		String res = "http://api.photoshare.example/api/open/";
		res += "userfollows/?id=" + userId;
		res += "&";
		return res;
	}
	
	static public synchronized String getStreamUrlForUserFollowers(String userId) {
		String res = "http://api.photoshare.example/api/open/";
		res += "userfollowers/?id=" + userId;
		res += "&";
		return res;
	}
	
	static public synchronized String getStreamUrlForCategory(String catId, Context context) {
		String res = "https://api.photoshare.example/api/open/latestuploads/?category=" + catId + "&";
		
		GlobalSettings set = GlobalSettings.getInstanceGlobalSettings(context);
		res += "userId="+set.getUserUid()+"&userApi="+set.getUserKey() + "&";
		return res;
	}
	
	static public synchronized String getStreamUrlForUserPhotos(String userId, Context context) {
		String res = "https://api.photoshare.example/api/open/";
		res += "images/?user=" + userId + "&";
		GlobalSettings set = GlobalSettings.getInstanceGlobalSettings(context);
		res += "userId="+set.getUserUid()+"&userApi="+set.getUserKey() + "&";
		return res;
	}
	
	static public synchronized String getStreamUrlForUserAlbum(String albumId) {
		String res = "http://api.photoshare.example/api/open/";
		res += "images/?albumId=" + albumId + "&";
		return res;
	}
	
	/**
	 * Uses the private /api/ path instead of /api/open/, filtering the signed-in user's images by
	 * albumId.
	 */
	static public synchronized String getStreamUrlMyAlbum(Context context, String albumId) {
		String res = "https://api.photoshare.example/api/";
		GlobalSettings set = GlobalSettings.getInstanceGlobalSettings(context);
		res += "images/?userId="+set.getUserUid()+"&userApi="+set.getUserKey() + "&albumId="+albumId+"&";
		return res;
	}
	
	static public synchronized String getStreamUrlMyPhotos(Context context) {
		String res = "https://api.photoshare.example/api/";
		GlobalSettings set = GlobalSettings.getInstanceGlobalSettings(context);
		res += "images/?userId="+set.getUserUid()+"&userApi="+set.getUserKey() + "&";
		return res;
	}
	
	static public synchronized String getStreamUrlMyFavourites(Context context) {
		String res = "https://api.photoshare.example/api/";
		GlobalSettings set = GlobalSettings.getInstanceGlobalSettings(context);
		res += "favorites/?userId="+set.getUserUid()+"&userApi="+set.getUserKey() + "&";
		return res;
	}
	
	static public synchronized String getStreamUrlMyFollowFeed(Context context) {
		String res = "https://api.photoshare.example/";
		GlobalSettings set = GlobalSettings.getInstanceGlobalSettings(context);
		res += "images/feed?userId="+set.getUserUid()+"&userApi="+set.getUserKey() + "&";
		
		return res;
	}
	
	static public synchronized String getAlbumsStreamUrlForUser(String userId) {
		String res = "http://api.photoshare.example/api/open/";
		res += "albums/?user=" + userId + "&";
		return res;
	}
	
	static public synchronized String getAlbumsStreamUrlMy(Context context) {
		String res = "https://api.photoshare.example/api/";
		GlobalSettings set = GlobalSettings.getInstanceGlobalSettings(context);
		res += "albums/?userId="+set.getUserUid()+"&userApi="+set.getUserKey() + "&";
		return res;
	}
	
	
	
	/**
	 * Codes 1 to 5 map to localized reasons from the app resources; every other code reads the
	 * nudity string, so the initial literal is always overwritten.
	 */
	static public synchronized String getNameResonByCode(int abuseCode, Context context) {
		String type = "nudity";
		switch (abuseCode) {
		case 1:
			type = context.getResources().getString(R.string.abuse_reason_nudity);
			break;
		case 2:
			type = context.getResources().getString(R.string.abuse_reason_hate);
			break;
		case 3:
			type = context.getResources().getString(R.string.abuse_reason_violent);
			break;
		case 4:
			type = context.getResources().getString(R.string.abuse_reason_copyright);
			break;
		case 5:
			type = context.getResources().getString(R.string.abuse_reason_another);
			break;
		default:
			type = context.getResources().getString(R.string.abuse_reason_nudity);
			break;
		}
		return type;
	}
	
	/**
	 * Only code 1 yields "mpo"; 2 and every other value yield "parallel".
	 */
	static public synchronized String getEyeTypeByCode(int eyeCode) {
		String type = "parallel";
		switch (eyeCode) {
		case 1:
			type = "mpo";
			break;
		case 2:
			type = "parallel";
			break;
		default:
			type = "parallel";
			break;
		}
		return type;
	}
	
	/**
	 * The requested width is doubled, so 800x600 becomes "/parallel/1600.600/"; the query asks for
	 * watermarks and fixes squeezed and halfWidth to false.
	 */
	static public synchronized String getUrlForWaterMarkPhotoDownload(String imageId, int width, int height) {
		String res = "http://api.photoshare.example/imagestore/" + imageId + "/parallel/"+ (width*2) +"." + height + "/?squeezed=false&watermarks=1&app=android&halfWidth=false";
		return res;
	}
	
	// Base64 of the HMAC-SHA512 over the app id followed by the expiry time
	private static String getToken(String expTime) {
		// The two strings are joined without a separator.
		byte[] mac = generateHMAC(mAppID+expTime);
		// NO_WRAP keeps the encoded token on one line with no trailing newline, so it can go into
		// a URL.
		String res = Base64.encodeToString(mac, Base64.NO_WRAP);
		return res;
	}
	
	/**
	 * Returns the raw HMAC-SHA512 bytes of fullStr keyed by mAppSecret; any exception from key
	 * setup or hashing leaves the result null.
	 */
	private static byte[] generateHMAC(String fullStr){
		byte[] result = null;
		try {
			// Both the key and the message are turned into bytes with the platform default
			// charset.
			SecretKeySpec secretKey = new SecretKeySpec(mAppSecret.getBytes(), "HmacSHA512");
			Mac mac = Mac.getInstance("HmacSHA512");
			mac.init(secretKey);
			result = mac.doFinal(fullStr.getBytes());
			
		} catch (Exception e) {
			
		}
		return result;
	}
	
	/**
	 * Codes 1, 2, 4 and 5 have names; 3 and all other values are reported as "Free".
	 */
	static public synchronized String getAccountTypeByCode(int typeAccCod) {
		String typeAcc = "Free";
		switch (typeAccCod) {
		case 1:
			typeAcc = "Free";
			break;
		case 2:
			typeAcc = "Trial";
			break;
		case 4:
			typeAcc = "Unlimited";
			break;
		case 5:
			typeAcc = "PRO";
			break;
		default:
			typeAcc = "Free";
			break;
		}
		
		return typeAcc;
	}
}
