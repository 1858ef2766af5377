/*
 * Reads and writes the app's user settings in one private SharedPreferences file. Each getter
 * reads its key with a fallback value, and each setter writes through commit(), which saves
 * synchronously before returning. Instances hold only a Context, so any number of them see the
 * same stored values. The login getters and getUserVerifyStatus check isLogin first and return
 * fixed fallbacks while it is false.
 */
package com.dorvinor.global;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalSettings {
	
	/**
	 * File name of the preferences. Renaming it or any key below makes existing installs fall back
	 * to defaults, because old values stay under the old names.
	 */
	private static final String PREFERENCES_NAME                       = "com.dorvinor.settings.global";
	private static final String PREFERENCES_LABEL_SHOW_MODE            = "show_mode";
	private static final String PREFERENCES_LABEL_3D_MODE              = "3d_mode";
	private static final String PREFERENCES_LABEL_CACHE_SIZE           = "cache_size";
	private static final String PREFERENCES_LABEL_PRIVACY_MODE         = "privacy_mode";
	private static final String PREFERENCES_LABEL_PARALLAX_CTRL        = "parlx_ctrl";
	private static final String PREFERENCES_LABEL_LANGUAGE             = "lang";
	private static final String PREFERENCES_LABEL_LOGIN                = "login_yes_no";
	private static final String PREFERENCES_LABEL_LOGIN_UID            = "login_uid";
	private static final String PREFERENCES_LABEL_LOGIN_KEY            = "login_key";
	private static final String PREFERENCES_LABEL_LOGIN_USER_NAME      = "login_uswer_name";
	private static final String PREFERENCES_LABEL_USER_VERIFY_STATUS   = "user_ver_st";
	private static final String PREFERENCES_LABEL_BILLING_STATUS       = "sec_st";
	private static final String PREFERENCES_LABEL_FLIPPED_TYPE         ="flipped_type";
	private static final String PREFERENCES_LABEL_BITMAP_CFG           = "btmp_cfg";
	private static final String PREFERENCES_LABEL_ANAGLYPH_TYPE        = "anag_type";
	/**
	 * Max cache size (on disc) is 1 Gb
	 */
	public static final int MAX_CACHE_SIZE_B        = 1024*1024*1024;
	
	/**
	 * Default cache size (on disc) is 50 Mb
	 */
	public static final int DEFAULT_CACHE_SIZE_B    = 50*1024*1024;
	
	/**
	 * Size of thumbnail picture in search/favorites/... is 125 Dp
	 */
	public static final int THUMB_SIZE_DP           = 125;
	
	/**
	 * Default page size for list items
	 */
	public static final int LIST_PAGE_SIZE          = 20; 
	
	/**
	 * Default page size for grid items
	 */
	public static final int GRID_PAGE_SIZE          = 70;
	
	//source of the application.
	public static final String APP_SOURCE           = "google_market";
	
	/**
	 * implement languages of the app
	 */
	public static final String LANGUAGE_DEFAULT     = "default";
	/**
	 * Language values are stored exactly as passed to setLanguageSelection; LANGUAGE_DEFAULT is
	 * returned when nothing is stored.
	 */
	public static final String LANGUAGE_RUS         = "ru";
	public static final String LANGUAGE_ENG         = "en";
	public static final String LANGUAGE_ESP         = "es";
	public static final String LANGUAGE_DEU         = "de";
	public static final String LANGUAGE_FRA         = "fr";
	public static final String LANGUAGE_POL         = "pl";
	
	/**
	 * Default mode of anaglyph
	 */
	public static final int ANAGLYPH_TYPE_DUBOIS          = 0;

	/**
	 * Anaglyph red-blue
	 */
	public static final int ANAGLYPH_TYPE_RED_BLUE        = 1;

	/**
	 * Monochrome anaglyph
	 */
	public static final int ANAGLYPH_TYPE_MONOCHROME    = 2;

	/**
	 * Color anaglyph
	 */
	public static final int ANAGLYPH_TYPE_COLOR          = 3;

	/**
	 * Half-color anaglyph
	 */
	public static final int ANAGLYPH_TYPE_HALF_COLOR     = 4;

	/**
	 * Optimized anaglyph
	 */
	public static final int ANAGLYPH_TYPE_OPTIMIZED      = 5;
	
	/**
	 * The only state. Every read and write goes back to the preferences file through it.
	 */
	private Context mContext;
	
	private GlobalSettings(Context context) {
		mContext = context;
	}
	
	/**
	 * Returns a new object on every call instead of a shared one, which costs little because
	 * nothing is cached.
	 */
	public static GlobalSettings getInstanceGlobalSettings(Context context) {
		return new GlobalSettings(context);
	}
	
	/**
	 * Looked up on every access instead of being kept, so each call sees the current file;
	 * MODE_PRIVATE limits the file to this app.
	 */
	private SharedPreferences getSharedPreferences() {
		return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Return show 3D image mode
	 */
	public int getShowMode(int defVal) {
		// The caller supplies defVal, so each call site decides the default show mode.
		return getSharedPreferences().getInt(PREFERENCES_LABEL_SHOW_MODE, defVal);
	}
	
	/**
	 * set show 3D image mode
	 */
	public void setShowMode(int value) {
		// commit() blocks until the value is written, and its boolean result is ignored here, as
		// in every setter.
		getSharedPreferences().edit().putInt(PREFERENCES_LABEL_SHOW_MODE, value).commit();
	}
	
	/**
	 * Return 3D image mode
	 */
	public int get3DMode(int defVal) {
		return getSharedPreferences().getInt(PREFERENCES_LABEL_3D_MODE, defVal);
	}
	
	/**
	 * Set 3D image mode
	 */
	public void set3DMode(int value) {
		getSharedPreferences().edit().putInt(PREFERENCES_LABEL_3D_MODE, value).commit();
	}
	
	/**
	 * 
	 * @return size of disc cache in bytes, see preference 
	 */
	public int getDiscCacheSizeByte() {
		// Falls back to DEFAULT_CACHE_SIZE_B, which is 52,428,800 bytes. Sizes are ints, and
		// MAX_CACHE_SIZE_B of 1,073,741,824 still fits below Integer.MAX_VALUE.
		return getSharedPreferences().getInt(PREFERENCES_LABEL_CACHE_SIZE, DEFAULT_CACHE_SIZE_B);
	}
	
	public void setDiscCacheSizeByte(int byteSize) {
		getSharedPreferences().edit().putInt(PREFERENCES_LABEL_CACHE_SIZE, byteSize).commit();
	}
	
	/**
	 * 
	 * @return true if photo is private, see preference  
	 */
	public Boolean getPrivacyMode() {
		return getSharedPreferences().getBoolean(PREFERENCES_LABEL_PRIVACY_MODE, false);
	}
	
	public void setPrivacyMode(Boolean priv) {
		getSharedPreferences().edit().putBoolean(PREFERENCES_LABEL_PRIVACY_MODE, priv).commit();
	}
	
	/**
	 * 
	 * @return true if parallax control is enabled
	 */
	public Boolean parallaxIsControl() {
		// Defaults to true when never set.
		return getSharedPreferences().getBoolean(PREFERENCES_LABEL_PARALLAX_CTRL, true);
	}
	
	public void setParallaxControl(Boolean p) {
		getSharedPreferences().edit().putBoolean(PREFERENCES_LABEL_PARALLAX_CTRL, p).commit();
	}
	
	
	/**
	 * 
	 * @return language selection, see const
	 */
	public String getLanguageSelection(){
		return getSharedPreferences().getString(PREFERENCES_LABEL_LANGUAGE, LANGUAGE_DEFAULT);
	}
	
	public void setLanguageSelection(String lang) {
		getSharedPreferences().edit().putString(PREFERENCES_LABEL_LANGUAGE, lang).commit();
	}
	
	/**
	 * Checked by the three login getters and by getUserVerifyStatus before they read their own
	 * keys.
	 */
	public Boolean isLogin() {
		return getSharedPreferences().getBoolean(PREFERENCES_LABEL_LOGIN, false);
	}
	
	/**
	 * The flag and all three strings go into one editor and one commit, so they are saved
	 * together.
	 */
	public void setLoginOK(String uid, String key, String userName) {
		SharedPreferences.Editor e = getSharedPreferences().edit(); 
		e.putBoolean(PREFERENCES_LABEL_LOGIN, true);
		e.putString(PREFERENCES_LABEL_LOGIN_UID, uid);
		e.putString(PREFERENCES_LABEL_LOGIN_KEY, key);
		e.putString(PREFERENCES_LABEL_LOGIN_USER_NAME, userName);
		e.commit();
	}
	
	/**
	 * Clears the strings to empty text as well as the flag, although the getters would return
	 * empty text while logged out anyway.
	 */
	public void setLoginNOT() {
		SharedPreferences.Editor e = getSharedPreferences().edit(); 
		e.putBoolean(PREFERENCES_LABEL_LOGIN, false);
		e.putString(PREFERENCES_LABEL_LOGIN_UID, "");
		e.putString(PREFERENCES_LABEL_LOGIN_KEY, "");
		e.putString(PREFERENCES_LABEL_LOGIN_USER_NAME, "");
		e.commit();
	}
	
	public String getUserUid() {
		// Returns empty text while logged out, even if a uid is still stored.
		return isLogin() ? getSharedPreferences().getString(PREFERENCES_LABEL_LOGIN_UID, "") : "";
	}
	
	public String getUserKey() {
		return isLogin() ? getSharedPreferences().getString(PREFERENCES_LABEL_LOGIN_KEY, "") : "";
	}
	
	public String getUserName() {
		return isLogin() ? getSharedPreferences().getString(PREFERENCES_LABEL_LOGIN_USER_NAME, "") : "";
	}
	
	public void setUserVerifyStatus(Boolean bool) {
		getSharedPreferences().edit().putBoolean(PREFERENCES_LABEL_USER_VERIFY_STATUS, bool).commit();
	}
	
	public Boolean getUserVerifyStatus() {
		// True both when logged out and when the status was never set; only a stored false while
		// logged in gives false.
		return isLogin() ? getSharedPreferences().getBoolean(PREFERENCES_LABEL_USER_VERIFY_STATUS, true) : true;
	}
	
	public Boolean getBillingStatus() {
		// Defaults to false when never stored.
		return  getSharedPreferences().getBoolean(PREFERENCES_LABEL_BILLING_STATUS, false);
	}
	
	public void setBillingStatus(Boolean status) {
		getSharedPreferences().edit().putBoolean(PREFERENCES_LABEL_BILLING_STATUS, status).commit();
	}
	
	
	public Boolean flippedTypeIsClick() {
		return  getSharedPreferences().getBoolean(PREFERENCES_LABEL_FLIPPED_TYPE, false);
	}
	
	public void setFlippedTypeAsClick(Boolean status) {
		getSharedPreferences().edit().putBoolean(PREFERENCES_LABEL_FLIPPED_TYPE, status).commit();
	}
	
	public Boolean bitmapCfgIs8888() {
		return  getSharedPreferences().getBoolean(PREFERENCES_LABEL_BITMAP_CFG, false);
	}
	
	public void setbitmapCfgAs8888(Boolean status) {
		getSharedPreferences().edit().putBoolean(PREFERENCES_LABEL_BITMAP_CFG, status).commit();
	}

	public int getAnaglyphType() {
		// Stored as one of the ANAGLYPH_TYPE_* ints, 0 to 5, with ANAGLYPH_TYPE_DUBOIS (0) as the
		// fallback. The setter stores any int it is given without checking that range.
		return  getSharedPreferences().getInt(PREFERENCES_LABEL_ANAGLYPH_TYPE, ANAGLYPH_TYPE_DUBOIS);
	}
	
	public void setAnaglyphType(int type) {
		getSharedPreferences().edit().putInt(PREFERENCES_LABEL_ANAGLYPH_TYPE, type).commit();
	}

	
}
