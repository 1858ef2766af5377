/*
 * Shows one user's profile header: name, follower and following counts, avatar and a follow
 * toggle, plus a row of section buttons that hand navigation to an owning activity through
 * ActivityForProfileFragment. The user id comes from the "profile_id" argument, and UserInfoLoader
 * fetches that user's fields as a string map. The loader reports back through onDownloadStart,
 * onDownloadDone and onDownloadError, which show or hide a progress bar, lock or unlock rotation
 * and fill the views through updateUserInfo. The loaded map and the highlighted section are kept
 * in the saved-state bundle, so a recreated fragment skips the download. Follow changes run in the
 * SendFollowStatus background task, which on success asks the owner to refresh followers and
 * reloads the profile.
 */
package com.dorvinor.gui.profile;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvinor.R;
import com.dorvinor.global.CustomDialog;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.main.BaseFragment;
import com.dorvinor.server.ServerAPI;
import com.dorvinor.server.ServerUtils;
import com.dorvinor.utils.Utils;

import java.io.Serializable;
import java.util.Map;

public class ProfileFragment extends BaseFragment implements UserInfoLoader.UserInfoLoaderListener {
	
	private static final String BUNDLE_SELECTION 	= "bdl_selection";
	private static final String BUNDLE_USER_INFO 	= "bdl_user_info";
	
	/**
	 * Selection codes are stored in the saved-state bundle and only drive which button
	 * setSelection highlights; INFO_SELECTION highlights none.
	 */
	private static final int PHOTOS_SELECTION 		= 0;
	private static final int ALBUMS_SELECTION 		= 1;
	private static final int FAVORITES_SELECTION    = 4;
	private static final int FOLLOWERS_SELECTION 	= 2;
	private static final int FOLLOWING_SELECTION 	= 3;
	private static final int INFO_SELECTION 		= 5;
	
	private ActivityForProfileFragment mOwner;
	private UserInfoLoader mLoader;
		
	/**
	 * Reads the profile id from the fragment arguments on every call, so the arguments must be set
	 * before the view is created.
	 */
	private String getUserId() {
		Bundle bdl = getArguments();
		return bdl.getString("profile_id");
	}
	
	/**
	 * Last chosen section; saved in onSaveInstanceState and restored in onActivityCreated.
	 */
	private int mSelection;
	private View             mFavoritesDivider; // divider before Favorites button
	private RelativeLayout 	 mFollowingBt;
	private RelativeLayout 	 mFollowersBt;
	private RelativeLayout 	 mFollowBt;
	private RelativeLayout 	 mPhotosBt;
	private RelativeLayout 	 mAlbumsBt;
	private RelativeLayout   mFavoritesBt;
	private ImageView 		 mAvatar;
	private TextView 		 mFullName;
	private ProgressBar 	 mProgressBar;
	private LinearLayout	 mMainLay;
	private TextView 		 mFollowingNum;
	private TextView 		 mFollowersNum;
	private TextView 		 mFollStatus;
	
	/**
	 * Field map from the loader, read by key in updateUserInfo; null until a download finishes or
	 * a saved state is restored.
	 */
	private Map<String, String> mUserInfo;
	
	private ImageLoader imageLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.profile_lay, null);
		// The fragment is the loader's listener, so download callbacks land in onDownloadStart,
		// onDownloadDone and onDownloadError below.
		mLoader = new UserInfoLoader(getActivity(), getUserId(), this);
		
		mFollowingBt 	= (RelativeLayout) v.findViewById(R.id.profile_following_bt);
		mFollowersBt 	= (RelativeLayout) v.findViewById(R.id.profile_followers_bt);
		mFollowBt 		= (RelativeLayout) v.findViewById(R.id.profile_foll_bt);
		mPhotosBt 		= (RelativeLayout) v.findViewById(R.id.profile_photos_bt);
		mAlbumsBt 		= (RelativeLayout) v.findViewById(R.id.profile_albums_bt);
		mFavoritesBt = (RelativeLayout) v.findViewById(R.id.profile_favorites_bt);
		mFavoritesDivider = v.findViewById(R.id.profile_favorites_divider);
		mAvatar 		= (ImageView) v.findViewById(R.id.profile_avatar);
		mFullName 		= (TextView) v.findViewById(R.id.profile_name);
		mProgressBar 	= (ProgressBar) v.findViewById(R.id.profile_progress_bar);
		mMainLay 		= (LinearLayout) v.findViewById(R.id.profile_main_lay);
		mFollowingNum 	= (TextView) v.findViewById(R.id.profile_following_num);
		mFollowersNum	= (TextView) v.findViewById(R.id.profile_followers_num);
		mFollStatus 	= (TextView) v.findViewById(R.id.profile_foll_status);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The follow button is hidden when nobody is logged in or when the profile is the
		// logged-in user's own.
		if (GlobalSettings.getInstanceGlobalSettings(getActivity()).isLogin() == false || GlobalSettings.getInstanceGlobalSettings(getActivity()).getUserUid().equals(getUserId()) ) {
			mFollowBt.setVisibility(View.GONE);
		}
		// Favorites and its divider show only for a logged-in user viewing their own profile,
		// which is the reverse of the follow-button case for a logged-in user.
		if (GlobalSettings.getInstanceGlobalSettings(getActivity()).isLogin() == false || GlobalSettings.getInstanceGlobalSettings(getActivity()).getUserUid().equals(getUserId()) == false) {
		    mFavoritesBt.setVisibility(View.GONE);
		    mFavoritesDivider.setVisibility(View.GONE);
		}
		
		imageLoader = Utils.setupImageLoader(getActivity());
		
		// After recreation the saved map and selection are taken back; a first start highlights
		// Photos.
		if (savedInstanceState != null) {
			mUserInfo = (Map<String, String>)savedInstanceState.getSerializable(BUNDLE_USER_INFO);
			setSelection( savedInstanceState.getInt(BUNDLE_SELECTION) );
		} else {
			setSelection( PHOTOS_SELECTION );
		}
		// Example: after a rotation mUserInfo comes back from the bundle, so the views are filled
		// at once with no network call; a null map starts a download.
		if (mUserInfo == null) {
			mLoader.downloadInfo();
		} else {
			updateUserInfo();
		}
		
		// Each section listener sends its analytics event first, then, only if an owner is set,
		// asks the owner to show that section and moves the highlight.
		mFollowersBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Profile clicks", "PF: Followers", null).build();
				EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
				easyTracker.send(hitParameters);
				
				if (mOwner == null) 
					return;
				mOwner.showProfileFollowers( getUserId() );
				setSelection( FOLLOWERS_SELECTION );
			}
		});
		mFollowingBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Profile clicks", "PF: Following", null).build();
				EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
				easyTracker.send(hitParameters);
				
			    if (mOwner == null) 
			        return;
			    mOwner.showProfileFollow( getUserId() );
			    setSelection( FOLLOWING_SELECTION );
			}
		});
		mPhotosBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Profile clicks", "PF: Photos", null).build();
				EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
				easyTracker.send(hitParameters);
			    
			    if (mOwner == null) 
			        return;
			    mOwner.showProfilePhotos( getUserId() );
			    setSelection( PHOTOS_SELECTION );
			}
		});
		
		mAlbumsBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Profile clicks", "PF: Albums", null).build();
				EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
				easyTracker.send(hitParameters);
				
				if (mOwner == null) 
					return;
				mOwner.showProfileAlbums( getUserId() );
				setSelection( ALBUMS_SELECTION );
			}
		});
		
		mFavoritesBt.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Profile clicks", "PF: Favorites", null).build();
				EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
				easyTracker.send(hitParameters);
				
		        if (mOwner == null)
		            return;
		        mOwner.showProfileFavorites( getUserId() );
		        setSelection( FAVORITES_SELECTION );
		    }
		});
		
		// Tapping the avatar opens the info section, and INFO_SELECTION leaves every section
		// button unhighlighted.
		mAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Profile clicks", "PF: Info", null).build();
				EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
				easyTracker.send(hitParameters);
				
				if (mOwner == null) 
					return;
				mOwner.showProfileInfo( getUserId() );
				setSelection( INFO_SELECTION );
			}
		});
		
		super.onActivityCreated(savedInstanceState);
	}
	
	public void setOwner(ActivityForProfileFragment owner) {
		mOwner = owner;
	}

	@Override
	public void refresh() {
		mLoader.downloadInfo();
	}
	
	/**
	 * Contract the hosting activity fulfils; every section method receives the profile's user id.
	 */
	public static interface ActivityForProfileFragment {
	    public void refreshFollowers();
	    
		public void showProfileFollowers(String userId);
		public void showProfileFollow(String userId);
		public void showProfilePhotos(String userId);
		public void showProfileAlbums(String userId);
		public void showProfileFavorites(String userId);
		public void showProfileInfo(String userId);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The map is cast to Serializable, so the loader's map type must be serializable or this
		// throws ClassCastException; a null map is stored as null and brings a fresh download on
		// restore.
		outState.putSerializable(BUNDLE_USER_INFO, (Serializable)mUserInfo);
		outState.putInt(BUNDLE_SELECTION, mSelection);
	}
	
	private void updateUserInfo() {
		// Any exception, such as a missing key giving a NullPointerException, stops the remaining
		// updates silently, and views already set keep their new text.
		try {
			mFullName.setText( mUserInfo.get("list_f_name") );
			mFollowersNum.setText(mUserInfo.get("list_fers"));
	        mFollowingNum.setText(mUserInfo.get("list_fing"));
	        // A "list_fw" value of "0" gives the profile_unfollow_button text and grey background;
	        // any other value gives the follow text and red background.
	        mFollStatus.setText( mUserInfo.get("list_fw").equals("0") ? getResources().getString(R.string.profile_unfollow_button) : getResources().getString(R.string.profile_follow_button) );
	        mFollowBt.setBackgroundResource(mUserInfo.get("list_fw").equals("0") ? R.drawable.grey_square : R.drawable.red_square);
	        mFollowBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Add for google analytics
					Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Profile clicks", "PF: " + mFollStatus.getText(), null).build();
					EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
					easyTracker.send(hitParameters);
					
					// The status sent is true when "list_fw" is not "0"; the map is read at click
					// time, so the latest download decides it.
					SendFollowStatus sfs = new SendFollowStatus(getActivity(), getUserId(), !mUserInfo.get("list_fw").equals("0"));
					sfs.execute();
				}
			});
	        
	        // When the map holds "verify_s", its text is shown in a dialog that cannot be
	        // dismissed by cancelling; its OK listener does nothing itself.
	        if (mUserInfo.containsKey("verify_s") == true) {
				CustomDialog cDialog = new CustomDialog(getActivity(), "Attention!", mUserInfo.get("verify_s"), "OK", "", new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						//NOP
					}
				}, null);
				cDialog.setCancelable(false);
				cDialog.show();
	    	}
	        
	        // The avatar URL is built from the user id alone, not from any field in the map.
	        String url = ServerUtils.getAvatarUrlFromUserId(getUserId());
	        imageLoader.displayImage(url, mAvatar, Utils.getOptionsImageLoader());
	        
		} catch (Exception e) {
			// NOP
		}
	}
	
	/**
	 * Clears every highlight, then highlights the one button for the code; an unknown code falls
	 * back to Photos.
	 */
	private void setSelection(int selection) {
		mSelection = selection;
		unselectAll();
		switch (selection) {
		case PHOTOS_SELECTION:
			mPhotosBt.setSelected(true);
			break;
		case ALBUMS_SELECTION:
			mAlbumsBt.setSelected(true);
			break;
		case FAVORITES_SELECTION:
		    mFavoritesBt.setSelected(true);
		    break;
		case FOLLOWERS_SELECTION:
			mFollowersBt.setSelected(true);
			break;
		case FOLLOWING_SELECTION:
			mFollowingBt.setSelected(true);
			break;
		case INFO_SELECTION:
			break;
		default:
			mPhotosBt.setSelected(true);
			break;
		}
	}
	
	private void unselectAll() {
		mFollowingBt.setSelected(false);
		mFollowersBt.setSelected(false);
		mPhotosBt.setSelected(false);
		mAlbumsBt.setSelected(false);
		mFavoritesBt.setSelected(false);
	}
	
	/**
	 * While loading, the spinner replaces the main layout and rotation is pinned; the Favorites
	 * button and avatar are not made unclickable here.
	 */
	private void showProgressBar() {
		lockRotate();
		
		mProgressBar.setVisibility(View.VISIBLE);
		mMainLay.setVisibility(View.GONE);
		
		mFollowingBt.setClickable(false);
		mFollowersBt.setClickable(false);
		mFollowBt.setClickable(false);
		mPhotosBt.setClickable(false);
		mAlbumsBt.setClickable(false);
	}
	
	private void hideProgressBar() {
		unlockRotate();
		
		mProgressBar.setVisibility(View.GONE);
		mMainLay.setVisibility(View.VISIBLE);
		
		mFollowingBt.setClickable(true);
		mFollowersBt.setClickable(true);
		mFollowBt.setClickable(true);
		mPhotosBt.setClickable(true);
		mAlbumsBt.setClickable(true);
	}
	
	/**
	 * Pins the current orientation so a rotation cannot recreate the activity mid-download; an
	 * orientation that is neither portrait nor landscape leaves the request unchanged.
	 */
	private void lockRotate() {
		int screenOrientation = getResources().getConfiguration().orientation;

        switch (screenOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
            	break;
        }
	}
	
	/**
	 * The activity may already be gone when a late callback arrives, hence the null check.
	 */
	private void unlockRotate() {
		if (getActivity() != null)
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public void onDownloadStart() {
		showProgressBar();
	}
	
	@Override
	public void onDownloadDone(Map<String, String> list) {
		// A null result keeps whatever info was shown before, but the spinner is still removed.
		if (list != null) {
			mUserInfo = list;
			updateUserInfo();
		} 
		hideProgressBar();
	}
	
	@Override
	public void onDownloadError(String errorMessage) {
		// The toast needs an attached activity; the progress bar is hidden either way.
		if (getActivity() != null) Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
		hideProgressBar();
	}
	
	/**
	 * Sends a follow or unfollow request for mUserId with the logged-in user's uid and key;
	 * onPreExecute disables the follow button, and onPostExecute routes to the done or error
	 * handler.
	 */
	private class SendFollowStatus extends AsyncTask<Void, Void, Boolean> {

		private Context mContext;
		private String mUserId;
		private Boolean mStatus;
		private String mErrorMessage;
		
		public SendFollowStatus(Context ctx, String id, Boolean status) {
			mContext = ctx;
			mUserId = id;
			mStatus = status;
		}

		@Override
		protected void onPreExecute() {
			startSendFollowStatus();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(mContext);
			ServerAPI server = ServerAPI.getInstance(mContext);
			
			// Runs on a background thread; a reply whose status is "ERR" yields false and keeps
			// its message for the error toast.
			ServerAPI.ServerData data = server.setFollow(gs.getUserUid(), gs.getUserKey(), mUserId, mStatus);

			if (data.status.equals("ERR")) {
				mErrorMessage = data.message;
				return false;
			} else {
				return true;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result == true) {
				doneSendFollowStatus();
			} else {
				errorSendFollowStatus(mErrorMessage);
			}
		}
		
	}
	
	private void startSendFollowStatus() {
		mFollowBt.setClickable(false);
	}
	
	/**
	 * On success the button is re-enabled, the owner refreshes its followers list and the profile
	 * is downloaded again.
	 */
	private void doneSendFollowStatus() {
		mFollowBt.setClickable(true);
		mOwner.refreshFollowers();
		refresh();
	}
	
	/**
	 * Shows the server's error message and re-enables the button so the user can retry.
	 */
	private void errorSendFollowStatus(String errorMessage) {
		Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
		mFollowBt.setClickable(true);
	}
}
