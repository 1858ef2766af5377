/*
 * Fetches a user's full profile in the background and flattens it into a string map. Each
 * downloadInfo call runs a new AsyncTask. onPreExecute tells the listener a download started.
 * doInBackground asks the server for the profile, then the follow status, and for the logged-in
 * user's own id also the verify status, which it saves in GlobalSettings. onPostExecute passes the
 * map or the error text to the listener unless onDestroy has cleared it. Callers read the map
 * through the public key constants.
 */
package com.dorvinor.gui.profile;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinor.global.GlobalSettings;
import com.dorvinor.server.ServerAPI;
import com.dorvinor.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Also update verify status of current user
 */

public class UserInfoLoader {
	
	/**
	 * Keys of the map passed to onDownloadDone; readers must use these constants, since the stored
	 * strings differ from the field names.
	 */
	public static final String MAP_KEY_FULL_NAME	= "list_f_name";
	public static final String MAP_KEY_ABOUT		= "list_about";
	public static final String MAP_KEY_BLOG			= "lp_blog";
	public static final String MAP_KEY_CURRENT_CITY = "lp_current_city";
	public static final String MAP_KEY_EMAIL		= "lp_email";
	public static final String MAP_KEY_FB			= "lp_fb";
	public static final String MAP_KEY_FLICKR		= "lp_flickr";
	public static final String MAP_KEY_HOME_TOWN	= "lp_home_town";
	public static final String MAP_KEY_CAMERA		= "lp_camera";
	public static final String MAP_KEY_WEB			= "lp_web";
	public static final String MAP_KEY_PHONE		= "lp_phone";
	public static final String MAP_KEY_3DS			= "lp_3ds";
	public static final String MAP_KEY_TWITTER		= "lp_twitter";
	public static final String MAP_KEY_FOLLOWERS	= "list_fers";
	public static final String MAP_KEY_FOLLOWING	= "list_fing";
	public static final String MAP_KEY_NAME			= "lp_name";
	public static final String MAP_KEY_F_NAME		= "lp_first_name";
	public static final String MAP_KEY_L_NAME		= "lp_last_name";
	public static final String MAP_KEY_GOOGLE_PLUS	= "lp_google_plus";
	public static final String MAP_KEY_ALBUMS_COUNT	= "lp_albums_C";
	public static final String MAP_KEY_PHOTOS_COUNT	= "lp_photos_c";
	public static final String MAP_KEY_ACCOUNT_TYPE	= "lp_acc_type";
	/**
	 * Holds USER_FOLLOW_YES or USER_FOLLOW_NO for the logged-in user's relation to the profile.
	 */
	public static final String MAP_KEY_FOLLOW		= "list_fw";
	/**
	 * Present only for the user's own profile when the server reports it unverified; the value is
	 * the warning text.
	 */
	public static final String MAP_KEY_VERIFY_STATUS= "verify_s";
	
	/**
	 * Following is encoded as "0" and not following as "1", so compare with these constants rather
	 * than parsing a number or boolean.
	 */
	public static final String USER_FOLLOW_YES = "0";
	public static final String USER_FOLLOW_NO = "1";
	
	private UserInfoLoaderListener mListener;
	private Context mContext;
	private String mUserId;

	/**
	 * All three callbacks run on the main thread: onDownloadStart from onPreExecute, and exactly
	 * one of the other two from onPostExecute.
	 */
	public interface UserInfoLoaderListener {
		public void onDownloadStart();
		public void onDownloadDone(Map<String, String> list);
		public void onDownloadError(String errorMessage);
	}
	
	public UserInfoLoader(Context ctx, String userId, UserInfoLoaderListener listener) {
		mContext = ctx;
		mUserId = userId;
		mListener = listener;
	}
	
	/**
	 * A new task is needed each time, because an AsyncTask instance may be executed only once.
	 */
	public void downloadInfo() {
		AsyncLoader asyncLoader = new AsyncLoader();
		asyncLoader.execute();
	}
	
	/**
	 * Drops the listener reference, so a running task's result is dropped.
	 */
	public void onDestroy() {
		mListener = null;
	}
	
	private class AsyncLoader extends AsyncTask<Void, Void, Boolean> {
		
		private Map<String, String> mList;
		private String mErrorMessage = "";
		
		@Override
		protected void onPreExecute() {
			// Dereferences the listener, so downloadInfo must not be called after onDestroy.
			mListener.onDownloadStart();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// The logged-in user's id and key are only used for the follow and verify requests,
			// not the profile download.
			String myId = GlobalSettings.getInstanceGlobalSettings(mContext).getUserUid();
			String myKey = GlobalSettings.getInstanceGlobalSettings(mContext).getUserKey();
			ServerAPI server = ServerAPI.getInstance(mContext);
			ServerAPI.ServerData userData = server.downloadUserInfoById(mUserId); 
			// Only status "ERR" counts as failure; any other status is taken as success, and the
			// asset is cast to ServerDataFullUserInfo.
			if (userData.status.equals("ERR")) {
				mErrorMessage = userData.message;
				return false;
			} else {
				mList = new HashMap<String, String>();
				ServerAPI.ServerDataFullUserInfo info = (ServerAPI.ServerDataFullUserInfo) userData.asset;
				mList.put(MAP_KEY_FULL_NAME, info.fullName);
				mList.put(MAP_KEY_ABOUT, info.about);
				mList.put(MAP_KEY_BLOG, info.profile.blog);
				mList.put(MAP_KEY_CURRENT_CITY, info.profile.currentCity);
				mList.put(MAP_KEY_EMAIL, info.profile.email);
				mList.put(MAP_KEY_FB, info.profile.facebook);
				mList.put(MAP_KEY_FLICKR, info.profile.flickr);
				mList.put(MAP_KEY_HOME_TOWN, info.profile.homeTown);
				mList.put(MAP_KEY_CAMERA, info.profile.stereocamera);
				mList.put(MAP_KEY_WEB, info.profile.website);
				mList.put(MAP_KEY_PHONE, info.profile.phone);
				mList.put(MAP_KEY_3DS, info.profile.system3d);
				mList.put(MAP_KEY_TWITTER, info.profile.twitter);
				// Numeric fields become strings by concatenation, so 12 followers is stored as
				// "12".
				mList.put(MAP_KEY_FOLLOWERS, info.followersCount + "");
				mList.put(MAP_KEY_FOLLOWING, info.followeesCount + "");
				mList.put(MAP_KEY_NAME, info.name);
				mList.put(MAP_KEY_F_NAME, info.firstName);
				mList.put(MAP_KEY_L_NAME, info.lastName);
				mList.put(MAP_KEY_GOOGLE_PLUS, info.profile.googleplus);
				mList.put(MAP_KEY_ALBUMS_COUNT, info.albumsCount + "");
				mList.put(MAP_KEY_PHOTOS_COUNT, info.photosCount + "");
				mList.put(MAP_KEY_ACCOUNT_TYPE, info.accountType +"");
				
				ServerAPI.ServerData serData = server.getFollowStatus(myId, myKey, mUserId);
				// A null asset is treated as not following, giving USER_FOLLOW_NO.
				Boolean followStatus = serData.asset != null ? (Boolean) serData.asset : false;
				mList.put(MAP_KEY_FOLLOW, followStatus ? USER_FOLLOW_YES : USER_FOLLOW_NO);
				// Verify status is checked only when the viewed profile is the logged-in user's
				// own.
				if (myId.equals(mUserId)) {
					serData = server.checkVerifyUser(myId, myKey);
					// A missing asset counts as verified, so no warning is added and true is
					// saved.
					Boolean verifyStatus = (serData.asset != null ?
							(((ServerAPI.VerifyInfo) serData.asset).verified.booleanValue() ) 
					            : true);
					// The warning names the expiry date formatted by Utils.getDate and the
					// account's email, both read from the same VerifyInfo asset.
					if (!verifyStatus)
						mList.put(MAP_KEY_VERIFY_STATUS, "To keep using Dorvinor services please activate your account before " + 
								Utils.getDate(((ServerAPI.VerifyInfo)serData.asset).expire, mContext) + ". " +
								"Check your associated email " + ((ServerAPI.VerifyInfo) serData.asset).mail + " for activation letter.");
					// Save in settings
					GlobalSettings.getInstanceGlobalSettings(mContext).setUserVerifyStatus(verifyStatus);
				}
				// Success is reported once the profile map is built, whatever the follow and
				// verify calls returned.
				return true;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (mListener == null) return; // onDestroy ran meanwhile
			if (result)
				mListener.onDownloadDone(mList);
			else mListener.onDownloadError(mErrorMessage);
		}
		
	}

}
