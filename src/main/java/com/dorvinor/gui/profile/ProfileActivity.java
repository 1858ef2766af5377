/*
 * Hosts a user's profile page: a ProfileFragment in the profile frame plus one content fragment
 * (photos, albums, followers, follows, favorites or full info) in the content frame. The profile
 * id is read from the bundle extra that setParams fills. onCreate restores the last mode from
 * saved state, or uses photos, and showProfileFragment first adds or reattaches the profile
 * fragment, then calls the matching show method. Each show method does nothing if its mode is
 * already current; otherwise it records the mode and reattaches the fragment found under a tag
 * built from the mode number, or creates one and swaps it into the content frame. refresh reaches
 * both fragments through those same tags.
 */
package com.dorvinor.gui.profile;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvinor.R;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.albums.AlbumsFragment;
import com.dorvinor.gui.main.BaseFragment;
import com.dorvinor.server.ServerUtils;
import com.dorvinor.utils.Utils;

/**
 * Activity that contains ProfileFragment (profile page layout) and one of the BaseFragment kind.  
 * 
 */
public class ProfileActivity extends SherlockFragmentActivity implements
		ProfileFragment.ActivityForProfileFragment {
	
	public static final String EXTRA_PROFILE_ID = "profile_id";
	public static final String PARAMS_BUNDLE_NAME = "start_id_profile";
	public static final String PROFILE_ACTIVITY_FRAGMENT_TAG = "_profile_tag";
	/**
	 * Mode numbers are part of the content fragment tags, so mode 1 (albums) is stored under
	 * "1_profa_mode__profile_tag"; changing a value changes which saved fragment a tag finds.
	 */
	private static final int PROFILE_MODE_PHOTOS = 0;
	private static final int PROFILE_MODE_ALBUMS = 1;
	private static final int PROFILE_MODE_FOLLOWERS = 2;
	private static final int PROFILE_MODE_FOLLOWS = 3;
	private static final int PROFILE_MODE_FAVORITES = 4;
	private static final int PROFILE_MODE_INFO = 5;

	/**
	 * Bundle key under which onSaveInstanceState stores mProfileMode and onCreate reads it back.
	 */
	private static final String SELECTED_PROFILE_MODE = "prof_act_mode";
	
	/**
	 * Set up in onResume and cleared in onPause, so onPause depends on onResume having run first.
	 */
	private ImageLoader imageLoader;
	// Currently shown profile mode; -1 until a mode has been shown, so the first show call always runs.
	private int mProfileMode = -1;

	/**
	 * Writes the profile id into outBundle. getProfileUserId() expects that bundle to arrive as the
	 * intent's PARAMS_BUNDLE_NAME bundle extra.
	 */
	public static void setParams(String profileId, Bundle outBundle) {
		outBundle.putString(EXTRA_PROFILE_ID, profileId);
	}

	/**
	 * Reads the intent on each call, so every mode is built for the same profile id.
	 */
	private String getProfileUserId() {
		Bundle params = getIntent().getBundleExtra(PARAMS_BUNDLE_NAME);
		return params.getString(EXTRA_PROFILE_ID);
	}

	/**
	 * Refreshes the profile header fragment and the fragment of the current mode, each only if it
	 * is found by tag.
	 */
	public void refresh() {
		FragmentManager fm = getSupportFragmentManager();
		BaseFragment profileFragment = (BaseFragment) fm.findFragmentByTag(
			"profile_" + PROFILE_ACTIVITY_FRAGMENT_TAG);

		if (profileFragment != null) {
			((ProfileFragment)profileFragment).refresh();
		} 		
		
		// Tag of the current mode's fragment; while mProfileMode is still -1 the tag matches no
		// fragment and nothing more is refreshed.
		profileFragment = (BaseFragment) fm.findFragmentByTag(mProfileMode + "_profa_mode_" + PROFILE_ACTIVITY_FRAGMENT_TAG);
		if (profileFragment != null) {
			profileFragment.refresh();
		} 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The shared content_frame layout holds both a profile frame and a search frame; this
		// screen shows the first and hides the second.
		setContentView(R.layout.content_frame);
		View profile = findViewById(R.id.profile_frame);
		profile.setVisibility(View.VISIBLE);
		View search = findViewById(R.id.search_frame);
		search.setVisibility(View.GONE);
		
		setTitle(getResources().getString(R.string.profile_title));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);  
		Drawable myDrawable = getResources().getDrawable(R.drawable.action_bar_bg);
		getSupportActionBar().setBackgroundDrawable(myDrawable);
		
        // Photos is the mode on first launch; after recreation the saved mode is used, and because
        // mProfileMode starts again at -1 the show method runs and reattaches the restored
        // fragment.
        int selectedProfileMode = PROFILE_MODE_PHOTOS;
        
        if (savedInstanceState != null) {
        	selectedProfileMode = savedInstanceState.getInt(SELECTED_PROFILE_MODE, PROFILE_MODE_PHOTOS);
        }
        
        showProfileFragment(selectedProfileMode);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves whichever mode was last shown, so a rotation reopens the same tab.
		outState.putInt(SELECTED_PROFILE_MODE, mProfileMode);
	}

	@Override
	protected void onResume() {
		imageLoader = Utils.setupImageLoader(this);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics session start, paired with activityStop in onStop.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onPause() {
		// Frees decoded images held in memory while the screen is not in the foreground.
		imageLoader.clearMemoryCache();
		super.onPause();
	}

	/** Prepare option menu for profileActivity
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.main, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = true;
		// Refresh reloads both fragments; the action bar home button finishes the activity instead
		// of navigating to a parent; any other item goes to the superclass.
		if (item.getItemId() == R.id.refresh_button) {
			refresh();
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			rv = super.onOptionsItemSelected(item);
		}

		return rv;
	}
	
	private void showProfileFragment(int profileMode) {
		
		FragmentManager fm = getSupportFragmentManager();
		BaseFragment profileFragment = (BaseFragment) fm.findFragmentByTag(
				"profile_" + PROFILE_ACTIVITY_FRAGMENT_TAG);

		// The profile fragment is created only once; a later call, or one after recreation, finds
		// it by tag.
		if (profileFragment == null) {
			// The owner is set in both branches so that a fragment found by tag, such as one the
			// FragmentManager restored, is bound to this activity too.
			profileFragment = BaseFragment.newProfileInstance(getProfileUserId());
			((ProfileFragment)profileFragment).setOwner(this);
			fm.beginTransaction().replace(
					R.id.profile_frame,
					profileFragment,
					"profile_" + PROFILE_ACTIVITY_FRAGMENT_TAG)
					.commit();
		} else {
			((ProfileFragment)profileFragment).setOwner(this);
			fm.beginTransaction().attach(profileFragment).commit();
		}
		
		// Unknown mode values fall into the default branch and show photos.
		switch (profileMode) {
			case PROFILE_MODE_ALBUMS:
				showProfileAlbums(getProfileUserId());
				break;
			case PROFILE_MODE_INFO:
				showProfileInfo(getProfileUserId());
				break;
			case PROFILE_MODE_FAVORITES:
				showProfileFavorites(getProfileUserId());
				break;
			case PROFILE_MODE_FOLLOWS:
				showProfileFollow(getProfileUserId());
				break;
			case PROFILE_MODE_FOLLOWERS:
				showProfileFollowers(getProfileUserId());
				break;
			case PROFILE_MODE_PHOTOS:
			default:
				showProfilePhotos(getProfileUserId());
				break;
		}
	}
	
	private Boolean isMyId(String userId) {
		GlobalSettings prefs = GlobalSettings
				.getInstanceGlobalSettings(this);
		Boolean login = prefs.isLogin();
		// True only when a user is logged in and the stored uid equals userId; a null userId gives
		// false.
		if (login && prefs.getUserUid().equals(userId)) {
			return true;
		} else {
			return false;
		}		
	}
	
	@Override
	public void showProfilePhotos(String userId) {
		// Calling this while photos is already the mode does nothing, so repeated taps do not
		// rebuild the fragment.
		if (mProfileMode != PROFILE_MODE_PHOTOS) {
			mProfileMode = PROFILE_MODE_PHOTOS;
			
			FragmentManager fm = getSupportFragmentManager();
			BaseFragment profilePhotoFragment = (BaseFragment) fm.findFragmentByTag(
					mProfileMode + "_profa_mode_" + PROFILE_ACTIVITY_FRAGMENT_TAG);
			
			if (profilePhotoFragment == null) {
	
				// The signed-in user's own photos come from the "my" stream URL; other users'
				// photos come from a per-user URL.
				if (!isMyId(userId)) {		
					profilePhotoFragment = BaseFragment.newGridFragmentInstance(ServerUtils.getStreamUrlForUserPhotos(userId, getBaseContext()));
				} else {
					profilePhotoFragment = BaseFragment.newGridFragmentInstance(ServerUtils.getStreamUrlMyPhotos(this));
				}
				
				// replace removes whatever fragment held the content frame, so returning to an
				// earlier mode usually builds a new fragment; the attach branch covers a fragment
				// still registered under its tag.
				fm.beginTransaction()
				.replace(R.id.content_fragment, profilePhotoFragment, mProfileMode + "_profa_mode_" + PROFILE_ACTIVITY_FRAGMENT_TAG)
				.commit();
			} else {
				fm.beginTransaction()
				.attach(profilePhotoFragment)
				.commit();
			}

		}
	}

	@Override
	public void showProfileAlbums(String userId) {
		if (mProfileMode != PROFILE_MODE_ALBUMS) {
			mProfileMode = PROFILE_MODE_ALBUMS;
			
			FragmentManager fm = getSupportFragmentManager();
			BaseFragment profileAlbumFragment = (BaseFragment) fm.findFragmentByTag(
					mProfileMode + "_profa_mode_" + PROFILE_ACTIVITY_FRAGMENT_TAG);
			if (profileAlbumFragment == null) {
	
				// Same own-versus-other choice as for photos; albums open with the show click
				// action in both cases.
				if (!isMyId(userId)) {		
					profileAlbumFragment = BaseFragment.newAlbumsFragmentInstance(ServerUtils.getAlbumsStreamUrlForUser(userId), AlbumsFragment.ALBUM_CLICK_ACTION_SHOW);
				} else {
					profileAlbumFragment = BaseFragment.newAlbumsFragmentInstance(ServerUtils.getAlbumsStreamUrlMy(this), AlbumsFragment.ALBUM_CLICK_ACTION_SHOW);
				}
				
				fm.beginTransaction()
				.replace(R.id.content_fragment, profileAlbumFragment, mProfileMode + "_profa_mode_" + PROFILE_ACTIVITY_FRAGMENT_TAG)
				.commit();
	
			} else {
				fm.beginTransaction()
				.attach(profileAlbumFragment)
				.commit();
			}
		}
	}

	@Override
	public void showProfileFollowers(String userId) {
		if (mProfileMode != PROFILE_MODE_FOLLOWERS) {
			mProfileMode = PROFILE_MODE_FOLLOWERS;
			
			FragmentManager fm = getSupportFragmentManager();
			BaseFragment profileFollowersFragment = (BaseFragment) fm.findFragmentByTag(
					mProfileMode + "_profa_mode_" + PROFILE_ACTIVITY_FRAGMENT_TAG);
			if (profileFollowersFragment == null) {
		
				// Followers use the same per-user URL whether or not userId is the signed-in user.
				profileFollowersFragment = BaseFragment.newPeoplesFragmentInstance(ServerUtils.getStreamUrlForUserFollowers(userId));
			
				fm.beginTransaction()
				.replace(R.id.content_fragment,	profileFollowersFragment, mProfileMode + "_profa_mode_" + PROFILE_ACTIVITY_FRAGMENT_TAG)
				.commit();
			} else {
				fm.beginTransaction()
				.attach(profileFollowersFragment)
				.commit();
			}
		}
	}

	
	@Override
	public void refreshFollowers() {
		// Only refreshes when the followers list is the mode on screen; in any other mode the call
		// is ignored.
		if (mProfileMode == PROFILE_MODE_FOLLOWERS) {
			FragmentManager fm = getSupportFragmentManager();
			BaseFragment profileFollowersFragment = (BaseFragment) fm.findFragmentByTag(
					mProfileMode + "_profa_mode_" + PROFILE_ACTIVITY_FRAGMENT_TAG);
	
			if (profileFollowersFragment != null) {
				profileFollowersFragment.refresh();
			}
		}
	}

	@Override
	public void showProfileFollow(String userId) {
		if (mProfileMode != PROFILE_MODE_FOLLOWS) {
			mProfileMode = PROFILE_MODE_FOLLOWS;
			
			FragmentManager fm = getSupportFragmentManager();
			BaseFragment profileFollowsFragment = (BaseFragment) fm.findFragmentByTag(
					mProfileMode + "_profa_mode_" + PROFILE_ACTIVITY_FRAGMENT_TAG);
			if (profileFollowsFragment == null) {
				// Follows, like followers, always use the per-user URL.
				profileFollowsFragment = BaseFragment.newPeoplesFragmentInstance(ServerUtils.getStreamUrlForUserFollows(userId));
				
				fm.beginTransaction().replace(R.id.content_fragment, profileFollowsFragment, mProfileMode + "_profa_mode_" + PROFILE_ACTIVITY_FRAGMENT_TAG)
				.commit();
			} else {
				fm.beginTransaction()
				.attach(profileFollowsFragment)
				.commit();
			}
		}

	}

	@Override
	public void showProfileFavorites(String userId) {
		if (mProfileMode != PROFILE_MODE_FAVORITES) {
			mProfileMode = PROFILE_MODE_FAVORITES;
			
			FragmentManager fm = getSupportFragmentManager();
			BaseFragment profileFavoritesFragment = (BaseFragment) fm.findFragmentByTag(
					mProfileMode + "_profa_mode_" + PROFILE_ACTIVITY_FRAGMENT_TAG);
			
			if (profileFavoritesFragment == null) {
	
				// Favorites pick the "my" stream URL for the signed-in user's own profile and a
				// per-user URL otherwise.
				if (!isMyId(userId)) {
					profileFavoritesFragment = BaseFragment.newGridFragmentInstance(ServerUtils.getStreamUrlForUserFavorites(userId, getBaseContext()));
				} else {
					profileFavoritesFragment = BaseFragment.newGridFragmentInstance(ServerUtils.getStreamUrlMyFavourites(this));
				}

				fm.beginTransaction().
				replace(R.id.content_fragment, profileFavoritesFragment, mProfileMode + "_profa_mode_" + PROFILE_ACTIVITY_FRAGMENT_TAG)
				.commit();
			} else {
				fm.beginTransaction()
				.attach(profileFavoritesFragment)
				.commit();
			}
		}
	}

	@Override
	public void showProfileInfo(String userId) {
		if (mProfileMode != PROFILE_MODE_INFO) {
			mProfileMode = PROFILE_MODE_INFO;

			FragmentManager fm = getSupportFragmentManager();
			BaseFragment profileInfoFragment = (BaseFragment) fm.findFragmentByTag(
					mProfileMode + "_profa_mode_" + PROFILE_ACTIVITY_FRAGMENT_TAG);
			if (profileInfoFragment == null) {

				// The full info fragment takes the user id directly, not a stream URL.
				profileInfoFragment = BaseFragment.newProfileFullInfoFragmentInstance(userId);
	
				fm.beginTransaction()
				.replace(R.id.content_fragment,	profileInfoFragment, mProfileMode + "_profa_mode_" + PROFILE_ACTIVITY_FRAGMENT_TAG)
				.commit();			
			} else {
				fm.beginTransaction()
				.attach(profileInfoFragment)
				.commit();					
			}
		}
	}
}
