/*
 * Shows one user's full profile in a fragment. onCreateView inflates the layout, creates a
 * UserInfoLoader for the "profile_id" argument and keeps every TextView. onActivityCreated then
 * restores the string map from the saved bundle or asks the loader to download it. The loader's
 * callbacks show and hide the progress overlay and pass a new map to showUserInfo, which copies
 * each value into its view. The map in mUserInfo is the shared state: it is written to the
 * instance-state bundle, and refresh downloads it again.
 */
package com.dorvinor.gui.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvinor.R;
import com.dorvinor.gui.main.BaseFragment;

import java.io.Serializable;
import java.util.Map;

public class ProfileFullInfoFragment extends BaseFragment implements UserInfoLoader.UserInfoLoaderListener {

	/**
	 * Bundle key under which mUserInfo is saved and read back across fragment recreation.
	 */
	private static final String BUNDLE_USER_INFO = "bdl_f_user_info";
	
	/**
	 * Created in onCreateView, so onActivityCreated, refresh and the download callbacks can use it
	 * without a null check.
	 */
	private UserInfoLoader mLoader;
	
	private TextView mUserNameTv;
	private TextView mFullNameTv;
	private TextView mDescrTv;
	private TextView mPhotosCountTv;
	private TextView mAlbumsCount;
	private TextView mFolloweesCount;
	private TextView mFollowersCount;
	private TextView mAccountTypeTv;
	private TextView mFirstNameTv;
	private TextView mLastNameTv;
	private TextView mPrBlogTv;
	private TextView mPrCurrentCityTv;
	private TextView mPrEmailTv;
	private TextView mPrFbTv;
	private TextView mPrFlickrTv;
	private TextView mPrHomeTownTv;
	private TextView mPrPhoneTv;
	private TextView mPrCameraTv;
	private TextView mPr3dSysTv;
	private TextView mPrTwitterTv;
	private TextView mPrWebTv;
	private TextView mPrGooglePlusTv;
	
	private RelativeLayout mProgressBar;
	
	/**
	 * Last profile received, keyed by UserInfoLoader's MAP_KEY constants; null until a download
	 * succeeds or a saved state is restored.
	 */
	private Map<String, String> mUserInfo;
	
	/**
	 * The fragment must be created with a "profile_id" string argument; getArguments() returns
	 * null when no arguments were set.
	 */
	private String getUserId() {
		return getArguments().getString("profile_id");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View v = inflater.inflate(R.layout.user_info_lay, null);
		// getActivity() gives the context the loader needs for its server and settings calls; this
		// fragment receives the loader callbacks.
		mLoader = new UserInfoLoader(getActivity(), getUserId(), this);
		
		// full descr
		mUserNameTv = (TextView) v.findViewById(R.id.user_full_info_username);
		mFullNameTv = (TextView) v.findViewById(R.id.user_full_info_fullname);
		mDescrTv = (TextView) v.findViewById(R.id.user_full_info_descr);
		// counters
		mPhotosCountTv = (TextView) v.findViewById(R.id.user_full_info_photos_counter);
		mAlbumsCount = (TextView) v.findViewById(R.id.user_full_info_albums_counter);
		mFolloweesCount = (TextView) v.findViewById(R.id.user_full_info_followees_counter);
		mFollowersCount = (TextView) v.findViewById(R.id.user_full_info_followers_counter);
		// user pr info
		mAccountTypeTv = (TextView) v.findViewById(R.id.user_full_info_account_type);
		mFirstNameTv = (TextView) v.findViewById(R.id.user_full_info_f_name);
		mLastNameTv = (TextView) v.findViewById(R.id.user_full_info_l_name);
		mPrBlogTv = (TextView) v.findViewById(R.id.user_full_info_p_blog);
		mPrCurrentCityTv = (TextView) v.findViewById(R.id.user_full_info_p_current_city);
		mPrEmailTv = (TextView) v.findViewById(R.id.user_full_info_p_email);
		mPrFbTv = (TextView) v.findViewById(R.id.user_full_info_p_fb);
		mPrFlickrTv = (TextView) v.findViewById(R.id.user_full_info_p_flickr);
		mPrHomeTownTv = (TextView) v.findViewById(R.id.user_full_info_p_home_town);
		mPrPhoneTv = (TextView) v.findViewById(R.id.user_full_info_p_phone);
		mPrCameraTv = (TextView) v.findViewById(R.id.user_full_info_p_camera);
		mPr3dSysTv = (TextView) v.findViewById(R.id.user_full_info_p_3ds);
		mPrTwitterTv = (TextView) v.findViewById(R.id.user_full_info_p_twitter);
		mPrWebTv = (TextView) v.findViewById(R.id.user_full_info_p_web);
		mPrGooglePlusTv = (TextView) v.findViewById(R.id.user_full_info_p_google_plus);
		// progress bar
		mProgressBar = (RelativeLayout) v.findViewById(R.id.user_full_info_ProgressBar);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// A restored non-null map is shown at once without a network call; a missing bundle or a
		// null saved map leads to a download.
		super.onActivityCreated(savedInstanceState);
		// loading from previous state
		if (savedInstanceState != null) 
			mUserInfo = (Map<String, String>) savedInstanceState.getSerializable(BUNDLE_USER_INFO);
		// first enter will take data from server
		if (mUserInfo == null)			
			mLoader.downloadInfo();
		else 
			showUserInfo();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null map is stored as null, so after recreation onActivityCreated downloads again; the
		// loader's HashMap is Serializable, so the cast holds for it.
		outState.putSerializable(BUNDLE_USER_INFO, (Serializable) mUserInfo);
	}

	@Override
	public void refresh() {
		// Starts a new download even if data is shown; the old views stay until onDownloadDone
		// replaces them.
		mLoader.downloadInfo(); // reload data
	}
	
	/**
	 * Values are looked up by the loader's key constants, and counters arrive already as text, so
	 * a followers count of 12 shows as "12". Any exception stops the copying and leaves the
	 * remaining views as they were.
	 */
	private void showUserInfo() {
		try {
			mUserNameTv.setText(mUserInfo.get(mLoader.MAP_KEY_NAME));
			mFullNameTv.setText(mUserInfo.get(mLoader.MAP_KEY_FULL_NAME));
			mDescrTv.setText(mUserInfo.get(mLoader.MAP_KEY_ABOUT));
			mPhotosCountTv.setText(mUserInfo.get(mLoader.MAP_KEY_PHOTOS_COUNT));
			mAlbumsCount.setText(mUserInfo.get(mLoader.MAP_KEY_ALBUMS_COUNT));
			mFolloweesCount.setText(mUserInfo.get(mLoader.MAP_KEY_FOLLOWING));
			mFollowersCount.setText(mUserInfo.get(mLoader.MAP_KEY_FOLLOWERS));
			mAccountTypeTv.setText(mUserInfo.get(mLoader.MAP_KEY_ACCOUNT_TYPE));
			mFirstNameTv.setText(mUserInfo.get(mLoader.MAP_KEY_F_NAME));
			mLastNameTv.setText(mUserInfo.get(mLoader.MAP_KEY_L_NAME));
			mPrBlogTv.setText(mUserInfo.get(mLoader.MAP_KEY_BLOG));
			mPrCurrentCityTv.setText(mUserInfo.get(mLoader.MAP_KEY_CURRENT_CITY));
			mPrEmailTv.setText(mUserInfo.get(mLoader.MAP_KEY_EMAIL));
			mPrFbTv.setText(mUserInfo.get(mLoader.MAP_KEY_FB));
			mPrFlickrTv.setText(mUserInfo.get(mLoader.MAP_KEY_FLICKR));
			mPrHomeTownTv.setText(mUserInfo.get(mLoader.MAP_KEY_HOME_TOWN));
			mPrPhoneTv.setText(mUserInfo.get(mLoader.MAP_KEY_PHONE));
			mPrCameraTv.setText(mUserInfo.get(mLoader.MAP_KEY_CAMERA));
			mPr3dSysTv.setText(mUserInfo.get(mLoader.MAP_KEY_3DS));
			mPrTwitterTv.setText(mUserInfo.get(mLoader.MAP_KEY_TWITTER));
			mPrWebTv.setText(mUserInfo.get(mLoader.MAP_KEY_WEB));
			mPrGooglePlusTv.setText(mUserInfo.get(mLoader.MAP_KEY_GOOGLE_PLUS));
		} catch (Exception e) { }
	}
	
	@Override
	public void onDownloadStart() { showProgressBar(); }
	
	@Override
	public void onDownloadDone(Map<String, String> list) {
		// A null map keeps the previous data on screen, but the overlay is still hidden below.
		if (list != null) {
			mUserInfo = list;
			showUserInfo();
		}
		hideProgressBar();
	}

	@Override
	public void onDownloadError(String errorMessage) {
		// The text comes from the server's error message, passed on by the loader.
		Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
		hideProgressBar();
	}
	
	
	/**
	 * GONE also frees the overlay's space in the layout, unlike INVISIBLE.
	 */
	private void hideProgressBar() { mProgressBar.setVisibility(View.GONE); }
	private void showProgressBar() { mProgressBar.setVisibility(View.VISIBLE); }

}
