/*
 * Hosts the app's main screen: one content pane plus optional profile and search panes, switched
 * between explore, categories, profile, settings, search, specials and follow-feed modes picked
 * from a sliding left menu. mMode records the current mode, and the show methods for explore,
 * categories, settings, search, specials and follow feed do nothing when that mode is already
 * active; each hides the other panes, sets up the action bar, then re-attaches a fragment found by
 * its tag or replaces the content pane with a new one. onSaveInstanceState writes the mode and its
 * sub-selections, and onCreate reads them back to rebuild the same screen, while onResume picks a
 * first screen when mMode is still -1. In-app billing is set up in onCreate and queried for the
 * paid stream SKU, and purchase results set a billing flag in GlobalSettings; screen rotation is
 * locked while the purchase flow runs. Categories are downloaded by a background task before their
 * list navigation is built.
 */
package com.dorvinor.gui.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dorvinor.R;
import com.dorvinor.billing.util.IabHelper;
import com.dorvinor.billing.util.IabResult;
import com.dorvinor.billing.util.Inventory;
import com.dorvinor.billing.util.Purchase;
import com.dorvinor.debug.Logger;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.albums.AlbumsFragment;
import com.dorvinor.gui.commercial.AdWindow;
import com.dorvinor.gui.menu.MenuFragment;
import com.dorvinor.gui.profile.ProfileFragment;
import com.dorvinor.gui.search.SearchFragment;
import com.dorvinor.server.ServerAPI;
import com.dorvinor.server.ServerUtils;
import com.dorvinor.utils.ExternalLinkHandler;

import java.util.ArrayList;
import java.util.Map;

public class MainActivity extends BaseActivity 
							implements ProfileFragment.ActivityForProfileFragment, 
									SearchFragment.ActivityForSearchFragment {
	
	//for main activity
	public final static String MAIN_ACTIVITY_FRAGMENT_TAG = "_main_tag";	
	/**
	 * Each prefix is joined with MAIN_ACTIVITY_FRAGMENT_TAG to form the tag used to find a
	 * screen's fragment again, e.g. "settings_" + "_main_tag" gives "settings__main_tag".
	 */
	public final static String MAIN_ACTIVITY_FRAGMENT_PROFILE_TAG = "profile_";
	public final static String MAIN_ACTIVITY_FRAGMENT_CATEGORY_TAG = "category_";
	public final static String MAIN_ACTIVITY_FRAGMENT_SETTINGS_TAG = "settings_";
	public final static String MAIN_ACTIVITY_FRAGMENT_PROFILE_REG_TAG = "profile_reg_";
	public final static String MAIN_ACTIVITY_FRAGMENT_SPECIALS_TAG = "special_";
	public final static String MAIN_ACTIVITY_FRAGMENT_FOLLOW_FEED_TAG = "ffeed_";
	
	/**
	 * These two are prefixed by a numeric sub-mode when tagging result fragments, e.g. search
	 * photos (0) gives "0_search_mode__main_tag"; the search pane itself uses the search tag with
	 * no number in front.
	 */
	public final static String MAIN_ACTIVITY_FRAGMENT_SEARCH_MODE_TAG = "_search_mode_";
	public final static String MAIN_ACTIVITY_FRAGMENT_PROFILE_MODE_TAG = "_prof_mode_";
	
	/**
	 * Values stored in mMode and saved under MAIN_ACTIVITY_MODE; mMode is -1 when no screen has
	 * been chosen yet or a rebuild is being forced.
	 */
	private static final int MAIN_ACTIVITY_MODE_EXPLORE 		= 1; 
	private static final int MAIN_ACTIVITY_MODE_CATEGORIES 		= 2;
	private static final int MAIN_ACTIVITY_MODE_PROFILE 		= 3;
	private static final int MAIN_ACTIVITY_MODE_SETTINGS 		= 4;
	private static final int MAIN_ACTIVITY_MODE_SEARCH 			= 5;
	private static final int MAIN_ACTIVITY_MODE_SPECIALS 		= 6;
	private static final int MAIN_ACTIVITY_MODE_FOLLOW_FEED 	= 7;
	
	/**
	 * Set by the first back press on the explore screen and cleared by a delayed handler, so exit
	 * needs a second press within that window.
	 */
	private Boolean doubleBackToExitPressedOnce = false;
	
	/**
	 * Most show methods compare against this and return early when it already equals their mode,
	 * so code that wants a rebuild sets it to -1 first.
	 */
	private int mMode;
	
	//for search mode
	private static final int SEARCH_MODE_PHOTOS = 0;
	/**
	 * Search sub-modes, also used as the numeric prefix of search result fragment tags and saved
	 * under SELECTED_SEARCH_MODE.
	 */
	private static final int SEARCH_MODE_PEOPLES = 1;
	private static final int SEARCH_MODE_TAGS = 2;
	
	//for profile mode
	private static final int PROFILE_MODE_PHOTOS		= 0;
	/**
	 * Profile sub-modes, also used as the numeric prefix of profile content fragment tags and
	 * saved under SELECTED_PROFILE_MODE.
	 */
	private static final int PROFILE_MODE_ALBUMS		= 1;
	private static final int PROFILE_MODE_FOLLOWERS		= 2;
	private static final int PROFILE_MODE_FOLLOWS		= 3;
	private static final int PROFILE_MODE_FAVORITES		= 4;
	private static final int PROFILE_MODE_INFO			= 5;
	
	
	//for main settings
	private int 	mProfileMode				= -1;
	/**
	 * -1 means no sub-screen is shown, so the next showProfile* or showSearch* call passes its
	 * "mode changed" test and builds its fragment.
	 */
	private int 	mSearchMode					= -1;
	/**
	 * List-navigation positions for the explore and category spinners, updated on every selection
	 * and restored after recreation.
	 */
	private int 	mCategoriesIndexMode		= 0;
	private int 	mExploreIndexMode			= 0;
	/**
	 * Kept to compare with each new query, so repeating the same query in the same search mode
	 * does not rebuild the result fragment.
	 */
	private String 	mSearchString				= "";
	
	//for categories
	private ArrayList<String>	mCatNameArray;
	/**
	 * Filled together from the same download, so index i of the name list and of the id list
	 * describe the same category.
	 */
	private ArrayList<String>	mCatIdArray;

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	private static final String SELECTED_TAB_INDEX = "tabIndex";
	private static final String SELECTED_CATEGORY_INDEX = "catIndex";
	private static final String SELECTED_CATEGORY_NAME_ARRAY = "cat_name_arr";
	private static final String SELECTED_CATEGORY_ID_ARRAY = "cat_id_arr";
	private static final String SELECTED_PROFILE_MODE = "cont_tag";
	private static final String SELECTED_SEARCH_MODE = "search_m";
	private static final String SELECTED_SEARCH_STR = "search_s";
	private static final String MAIN_ACTIVITY_MODE = "mainMode";
	
	
	/********************/	
	/** BILLING CONSTS **/
	private IabHelper mIabHelper;
	/**
	 * Product id checked both when the owned inventory is queried and when a purchase completes.
	 */
	private static final String SKU_PAID_STREAM = "dorvinor.special.stream";
	
	/**
	 * Request code passed to the purchase flow; onActivityResult hands every result to IabHelper
	 * first so it can recognise this code.
	 */
	private static final int RC_REQUEST = 1000777;
	/**
	 * Sent as the developer payload with the purchase and compared on return; a purchase carrying
	 * any other payload does not set the billing flag.
	 */
	private static final String VERIFY_STRING = "jksdm8sfwehmk82ased8";
	/** BILLING CONSTS **/
	/********************/
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Billing setup is started here; when it reports success the listener queries the
		// inventory, and that result later sets the stored billing flag.
		super.onCreate(savedInstanceState);

		/**********************/
		/** BILLING ADDED **/
		String base64EncodedPublicKey = getAppKey();
		
		mIabHelper = new IabHelper(this, base64EncodedPublicKey);
		
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			
			@Override
			public void onIabSetupFinished(IabResult result) {
				
				 // A null or failed setup is only logged, so the billing flag keeps whatever value
				 // GlobalSettings already holds.
				 if (result == null || !result.isSuccess()) {
					if (Logger.LOGGER_CLASS_BILLING) Logger.i("Billing", "Problem setting up In-app Billing: " + result);
				 }
				 else { 		
					mIabHelper.queryInventoryAsync(mGotInventoryListener);
				}
				 
			}
		});
		/** BILLING ADDED **/
		/**********************/
						
		setContentView(R.layout.content_frame);
		
		// On a fresh start mMode stays -1, which makes onResume choose the first screen.
		if(savedInstanceState == null) {	
    		if (Logger.LOGGER_CLASS_TYPE_MAIN) Logger.v(this.getLocalClassName(), "Start activity");
			mMode = -1;
		}
		else {
    		if (Logger.LOGGER_CLASS_TYPE_MAIN) Logger.v(this.getLocalClassName(), "Resume activity");
			
			int tab = 0;
			// mMode is forced to -1 so the show method for the saved mode is not skipped by its
			// guard; e.g. saved mode 1 with explore index 2 rebuilds explore and selects item 2.
			mMode = -1;
			
			mExploreIndexMode = savedInstanceState.getInt(SELECTED_TAB_INDEX, 0);
			mCategoriesIndexMode = savedInstanceState.getInt(SELECTED_CATEGORY_INDEX, 0);
			// These lists are only saved when non-empty, so they may come back null;
			// showNewCategory then does nothing.
			mCatIdArray = (ArrayList<String>) savedInstanceState.getSerializable(SELECTED_CATEGORY_ID_ARRAY);
			mCatNameArray = (ArrayList<String>) savedInstanceState.getSerializable(SELECTED_CATEGORY_NAME_ARRAY);
			
			// A missing mode key falls back to explore.
			tab = savedInstanceState.getInt(MAIN_ACTIVITY_MODE, MAIN_ACTIVITY_MODE_EXPLORE);
			
			switch (tab) {
			case MAIN_ACTIVITY_MODE_EXPLORE:
				showMainExplore(mExploreIndexMode);
				break;
			case MAIN_ACTIVITY_MODE_FOLLOW_FEED:
				showMainFollowFeed();
				break;
			case MAIN_ACTIVITY_MODE_SETTINGS:
				showMainSettings();
				break;
			case MAIN_ACTIVITY_MODE_SPECIALS:
				showMainGirls();
				break;
			case MAIN_ACTIVITY_MODE_CATEGORIES:
				// Rebuilds categories from the restored lists instead of downloading them again.
				showNewCategory(mCategoriesIndexMode);
				break;
			case MAIN_ACTIVITY_MODE_PROFILE:
				showMainProfile(savedInstanceState.getInt(SELECTED_PROFILE_MODE,PROFILE_MODE_PHOTOS));
				break;
			case MAIN_ACTIVITY_MODE_SEARCH:
				// The query is restored before showMainSearch runs, because with mMode at -1 that
				// method re-attaches the result fragment tagged by the saved search mode.
				mSearchString = savedInstanceState.getString(SELECTED_SEARCH_STR);
				showMainSearch(savedInstanceState.getInt(SELECTED_SEARCH_MODE, SEARCH_MODE_PHOTOS));
				break;
			default:
				break;
			}
		}
		
		setSlidingActionBarEnabled(true);
	}
	
	@Override
	protected void onResume() {
		// Only runs while no screen has been chosen: users whose verify status is false are sent
		// to the profile screen, others to explore, and the left menu highlight is set to match.
		if (mMode == -1) {
			if (GlobalSettings.getInstanceGlobalSettings(this).getUserVerifyStatus() == false) {
				showMainProfile(PROFILE_MODE_PHOTOS);
				
				FragmentManager fm = getSupportFragmentManager();
				MenuFragment mf = (MenuFragment)fm.findFragmentById(R.id.menu_frame_id);
				if (mf != null) {
					mf.setMenuSelection(MenuFragment.LEFT_MENU_ITEM_PROFILE); // profile
				}
			}
			else {
				showMainExplore(0);
				
				FragmentManager fm = getSupportFragmentManager();
				MenuFragment mf = (MenuFragment)fm.findFragmentById(R.id.menu_frame_id);
				if (mf != null) {
					mf.setMenuSelection(MenuFragment.LEFT_MENU_ITEM_EXPLORE); // explore
				}
			}
		}
		
        // A VIEW intent's data URL is opened by ExternalLinkHandler, then the action is cleared so
        // the same link is not reopened on the next resume.
        if(Intent.ACTION_VIEW.equals(getIntent().getAction())){
        	String url = getIntent().getDataString();
        	ExternalLinkHandler linkHandler = new ExternalLinkHandler(this, url);
        	linkHandler.openUrlPage();
        	getIntent().setAction(null);
        }
        
        super.onResume();
	}
	
	
	/******************************/
	/** BILLING CLASS FUNCTIONS **/

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // IabHelper returns false for results that are not its own, and only then does the normal
	    // activity handling run.
	    if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) { 
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	@Override
 	protected void onDestroy() {
 		super.onDestroy();
 		
		// The helper is disposed after the activity is destroyed and the field is nulled so no
		// later call reaches a disposed helper.
		if (mIabHelper != null) mIabHelper.dispose();
		mIabHelper = null;
 	}
	
	/**
	 * Receives the owned-items query: a failure is only logged, owning SKU_PAID_STREAM stores true
	 * and any other successful result stores false.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		   public void onQueryInventoryFinished(IabResult result,
		      Inventory inventory) {
		 
		      if (result.isFailure()) {
		    	  
					if (Logger.LOGGER_CLASS_BILLING) Logger.e("BILLING", "onQueryInventoryFinished ERROR: " + result);
					
		      } else if (inventory.hasPurchase(SKU_PAID_STREAM)) {
		    	  
					if (Logger.LOGGER_CLASS_BILLING) Logger.e("BILLING", "onQueryInventoryFinished ITEM WAS PURCHASED: " + result);
		    	  	GlobalSettings.getInstanceGlobalSettings(getBaseContext()).setBillingStatus(true);
		      }
		      else {
		    	  
					if (Logger.LOGGER_CLASS_BILLING) Logger.e("BILLING", "onQueryInventoryFinished ITEM WASN'T PURCHASED: " + result);
		    	  	GlobalSettings.getInstanceGlobalSettings(getBaseContext()).setBillingStatus(false);
		      }
		   }	      
		
	};
	
	/**
	 * A failed purchase stores false; a success stores true only when both the SKU and the payload
	 * match; startRotate then runs in every case to undo the lock set by openMarketWindow.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		
			if (result.isFailure()) {
	
				if (Logger.LOGGER_CLASS_BILLING) Logger.e("BILLING", "onIabPurchaseFinished ERROR: " + result);
				GlobalSettings.getInstanceGlobalSettings(getBaseContext()).setBillingStatus(false);
				
			} else if (purchase.getSku().equals(SKU_PAID_STREAM) && purchase.getDeveloperPayload().equals(VERIFY_STRING)) {
				
				//открываем платны контент
				GlobalSettings.getInstanceGlobalSettings(getBaseContext()).setBillingStatus(true);
			}
			startRotate();
		}
	};
	
	/**
	 * Supplies the base64 public key string handed to IabHelper in onCreate.
	 */
	private String getAppKey() {
		return "YOUR_BASE64_ENCODED_PUBLIC_KEY";
	}
	/** BILLING CLASS FUNCTIONS **/
	/******************************/
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        // Mode and both spinner indices are always saved; category lists only when non-empty; the
        // profile sub-mode or the search mode and query only while that mode is active.
        super.onSaveInstanceState(outState);
        
        outState.putInt(MAIN_ACTIVITY_MODE, mMode);
        outState.putInt(SELECTED_TAB_INDEX,mExploreIndexMode);
        outState.putInt(SELECTED_CATEGORY_INDEX, mCategoriesIndexMode);
        if(mCatNameArray != null && mCatNameArray.size() != 0) {
        	outState.putSerializable(SELECTED_CATEGORY_NAME_ARRAY,mCatNameArray);
        	outState.putSerializable(SELECTED_CATEGORY_ID_ARRAY,mCatIdArray);
        }
        if (mMode == MAIN_ACTIVITY_MODE_PROFILE) {
        	outState.putInt(SELECTED_PROFILE_MODE, mProfileMode);
        }
        else if (mMode == MAIN_ACTIVITY_MODE_SEARCH) {
        	outState.putInt(SELECTED_SEARCH_MODE, mSearchMode);
        	outState.putString(SELECTED_SEARCH_STR, mSearchString);
        }
    }	
	
	/**
	 * Called with a left-menu item; search always starts in photo mode, and profile passes
	 * mProfileMode, which is -1 after any hide and so falls to the photos default.
	 */
	public void switchContent(int leftMenuItem) {
		
	 	switch (leftMenuItem) {
		case MenuFragment.LEFT_MENU_ITEM_EXPLORE: // explore
			showMainExplore(mExploreIndexMode);
			break;
		case MenuFragment.LEFT_MENU_ITEM_CATEGORIES: // categories
			showMainCategories(mCategoriesIndexMode);
			break;
		case MenuFragment.LEFT_MENU_ITEM_PROFILE: // profile
			showMainProfile(mProfileMode);
			break;
		case MenuFragment.LEFT_MENU_ITEM_SETTINGS: // settings
			showMainSettings();
			break;
		case MenuFragment.LEFT_MENU_ITEM_SEARCH: // search
			showMainSearch(SEARCH_MODE_PHOTOS);
			break;
		case MenuFragment.LEFT_MENU_ITEM_SPECIALS: // specials
			showMainGirls();
			break;
		case MenuFragment.LEFT_MENU_ITEM_FOLLOW_FEED: // follow feed
			showMainFollowFeed();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Clears the login, tells the user, resets the menu button and, if the profile screen is
	 * shown, re-runs showMainProfile so it re-checks the login state.
	 */
	public void logout() {
		
		GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(this);
		gs.setLoginNOT();
		
		Toast.makeText(this, getResources().getString(R.string.logout_done), Toast.LENGTH_LONG).show();
		
		MenuFragment fr = (MenuFragment)getSupportFragmentManager().findFragmentById(R.id.menu_frame_id);
		if (fr != null) {
			fr.setUnloginingAddButton();
		}
		
		if (mMode == MAIN_ACTIVITY_MODE_PROFILE) {
			showMainProfile(PROFILE_MODE_PHOTOS);
		}
	}
	
	/**
	 * Unlike the other screens this has no same-mode guard, so it always re-evaluates the login
	 * state: logged in shows the profile pane, otherwise a sign-in fragment fills the content
	 * pane.
	 */
	private void showMainProfile(int profileMode) {
		
		mMode = MAIN_ACTIVITY_MODE_PROFILE;		
		
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setTitle(getResources().getString(R.string.profile_title));
		
		if (GlobalSettings.getInstanceGlobalSettings(this).isLogin()) {
			showMyProfileFragment(profileMode);			
		}
		else {
			//profile not accessable
			hideProfileFragment();
			hideSearchFragment();
			FragmentManager fm = getSupportFragmentManager();
			// The sign-in fragment is reused by tag so returning to it re-attaches the existing
			// instance instead of creating another.
			BaseFragment signin_fr = (BaseFragment) fm.findFragmentByTag(
					MAIN_ACTIVITY_FRAGMENT_PROFILE_REG_TAG+MAIN_ACTIVITY_FRAGMENT_TAG);
			if (signin_fr == null) {
				signin_fr = BaseFragment.newSigninInstance();
				fm.beginTransaction()
					.replace(R.id.content_fragment, signin_fr, MAIN_ACTIVITY_FRAGMENT_PROFILE_REG_TAG+MAIN_ACTIVITY_FRAGMENT_TAG)
					.commit();
			}
			else {
				fm.beginTransaction().attach(signin_fr).commit();
			}
		}
	}

	/**
	 * Shows the settings fragment in the content pane, reusing the tagged instance when one
	 * exists.
	 */
	private void showMainSettings() {
	
		if (mMode != MAIN_ACTIVITY_MODE_SETTINGS) {
			
			mMode = MAIN_ACTIVITY_MODE_SETTINGS;
			
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setTitle(getResources().getString(R.string.settings_title));
			
			hideProfileFragment();
			hideSearchFragment();
			FragmentManager fm = getSupportFragmentManager();
			BaseFragment set_fr = (BaseFragment) fm.findFragmentByTag(
					MAIN_ACTIVITY_FRAGMENT_SETTINGS_TAG+MAIN_ACTIVITY_FRAGMENT_TAG);
			if (set_fr == null) {
				set_fr = BaseFragment.newSettingsInstance();
				fm.beginTransaction()
					.replace(R.id.content_fragment, set_fr, MAIN_ACTIVITY_FRAGMENT_SETTINGS_TAG+MAIN_ACTIVITY_FRAGMENT_TAG)
					.commit();
			}
			else {
				fm.beginTransaction().attach(set_fr).commit();
			}
		}
	}
	
	/**
	 * Two paths: from another screen the old content fragment is removed and photos for an empty
	 * query are loaded; after recreation (mMode -1) the result fragment tagged with the saved mode
	 * is re-attached.
	 */
	private void showMainSearch(int searchMode) {
		
		if (mMode != MAIN_ACTIVITY_MODE_SEARCH) {
		
			if (mMode != -1) {
				FragmentManager fm = getSupportFragmentManager();
				BaseFragment fr = (BaseFragment) fm.findFragmentById(R.id.content_fragment);
				if (fr != null)
					fm.beginTransaction().remove(fr).commit();
				// mSearchMode is reset and mMode set before showSearchPhotos, because that method
				// only acts in search mode and when the sub-mode differs.
				mSearchMode = -1;
				mMode = MAIN_ACTIVITY_MODE_SEARCH;
				showSearchPhotos("");
			}
			else {
				
				FragmentManager fm = getSupportFragmentManager();
				String tag = searchMode + MAIN_ACTIVITY_FRAGMENT_SEARCH_MODE_TAG+MAIN_ACTIVITY_FRAGMENT_TAG;
				BaseFragment fr = (BaseFragment) fm.findFragmentByTag(tag);
				if (fr != null)
					fm.beginTransaction().attach(fr).commit();

			}
			mMode = MAIN_ACTIVITY_MODE_SEARCH;
			
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setTitle(getResources().getString(R.string.search_title));
			
			hideProfileFragment();
			FragmentManager fm = getSupportFragmentManager();
			String tag = MAIN_ACTIVITY_FRAGMENT_SEARCH_MODE_TAG+MAIN_ACTIVITY_FRAGMENT_TAG;
			
			// The search pane is made visible before its SearchFragment is placed; the owner is
			// set on both new and reused instances so its callbacks reach this activity.
			findViewById(R.id.search_frame).setVisibility(View.VISIBLE);
			
			BaseFragment search_fr = (BaseFragment) fm.findFragmentByTag(tag);
			if (search_fr == null) {
				search_fr = BaseFragment.newSearchInstance();
				((SearchFragment)search_fr).setOwner(this);
				fm.beginTransaction()
					.replace(R.id.search_frame, search_fr, tag)
					.commit();
			}
			else {
				((SearchFragment)search_fr).setOwner(this);
				fm.beginTransaction().attach(search_fr).commit();
			}
		}
	}
	
	/**
	 * Builds a list-navigation spinner of four streams; selecting a position re-attaches or
	 * creates the grid fragment for that stream and stores the position in mExploreIndexMode.
	 */
	private void showMainExplore(int index) {
		
		if (mMode != MAIN_ACTIVITY_MODE_EXPLORE) {
			
			mMode = MAIN_ACTIVITY_MODE_EXPLORE;
			
			hideProfileFragment();
			hideSearchFragment();
			
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);			
			getSupportActionBar().setTitle("");
			
			// Parallel lists filled in stream type order 1, 0, 2, 3, so spinner position 0 shows
			// type 1 and position 1 shows type 0.
			final ArrayList<String> streamNameArray = new ArrayList<String>();
			final ArrayList<String> streamUrlArray = new ArrayList<String>();
			
			streamNameArray.add(ServerUtils.getNameStreamFromType(1));
			streamUrlArray.add(ServerUtils.getStreamUrlForExplore(1, getBaseContext()));
			
			streamNameArray.add(ServerUtils.getNameStreamFromType(0));
			streamUrlArray.add(ServerUtils.getStreamUrlForExplore(0, getBaseContext()));
			
			streamNameArray.add(ServerUtils.getNameStreamFromType(2));
			streamUrlArray.add(ServerUtils.getStreamUrlForExplore(2, getBaseContext()));
			
			streamNameArray.add(ServerUtils.getNameStreamFromType(3));
			streamUrlArray.add(ServerUtils.getStreamUrlForExplore(3, getBaseContext()));
			
			CategoriesAdapter spinnerArrayAdapter = new CategoriesAdapter(this);
			for(int i=0; i<streamNameArray.size(); i++)
				spinnerArrayAdapter.add(streamNameArray.get(i));
			
			final FragmentManager fm = getSupportFragmentManager();
			getSupportActionBar().setListNavigationCallbacks(spinnerArrayAdapter, new ActionBar.OnNavigationListener() {
				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					
					// Each selection sends an analytics click event named after the chosen stream.
					Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", 
							"Main activity clicks", "Explore: " + streamNameArray.get(itemPosition), null).build();
					EasyTracker.getInstance(getBaseContext()).send(hitParameters);					
					
					// Explore fragments are tagged by stream name plus MAIN_ACTIVITY_FRAGMENT_TAG,
					// so each stream keeps its own instance.
					BaseFragment explore_fr = (BaseFragment) fm.findFragmentByTag(
							streamNameArray.get(itemPosition)+MAIN_ACTIVITY_FRAGMENT_TAG);
					
					if(explore_fr == null) {
						explore_fr = BaseFragment.newGridFragmentInstance(streamUrlArray.get(itemPosition));
						fm.beginTransaction().replace(R.id.content_fragment, explore_fr, streamNameArray.get(itemPosition)+MAIN_ACTIVITY_FRAGMENT_TAG).commit();
					}
					else
						fm.beginTransaction().attach(explore_fr).commit();
					
					mExploreIndexMode = itemPosition;
					
					return true;
				}
			});
			// Selecting the starting index fires the listener above, which places that stream's
			// fragment.
			getSupportActionBar().setSelectedNavigationItem(index);
		}
	}

	/**
	 * Clears the content pane and starts CategoryLoader; the spinner is built only after the
	 * download succeeds, in setNewCategory.
	 */
	private void showMainCategories(int index) {
		
		if (mMode != MAIN_ACTIVITY_MODE_CATEGORIES) {
			
			mMode = MAIN_ACTIVITY_MODE_CATEGORIES;
			
			hideProfileFragment();
			hideSearchFragment();
			
			getSupportActionBar().setTitle("");
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			
			BaseFragment fr = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.content_fragment);
			if (fr != null) {
				getSupportFragmentManager().beginTransaction().remove(fr).commit();
			} 
			CategoryLoader cl = new CategoryLoader();
			cl.execute();
		}
	}

	/**
	 * Shows the specials stream; when the stored billing flag is false a non-cancelable AdWindow
	 * is opened, and the stream fragment is still placed behind it.
	 */
	private void showMainGirls() {

		if (mMode != MAIN_ACTIVITY_MODE_SPECIALS) {
			
			mMode = MAIN_ACTIVITY_MODE_SPECIALS;
			
			hideProfileFragment();
			hideSearchFragment();
			
			getSupportActionBar().setTitle(getResources().getString(R.string.specials_title));
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			
			final boolean paid = GlobalSettings.getInstanceGlobalSettings(this).getBillingStatus();
			
			if (!paid) {
				openBuyWindow();
			}
			
			final FragmentManager fm = getSupportFragmentManager();
			BaseFragment girls_fr = (BaseFragment) fm.findFragmentByTag(
					MAIN_ACTIVITY_FRAGMENT_SPECIALS_TAG+MAIN_ACTIVITY_FRAGMENT_TAG);
			
			if(girls_fr == null) {
				girls_fr = BaseFragment.newGridFragmentInstance(ServerUtils.getPaidStreamUrl(getBaseContext()), 1);
				fm.beginTransaction().replace(R.id.content_fragment, girls_fr, MAIN_ACTIVITY_FRAGMENT_SPECIALS_TAG+MAIN_ACTIVITY_FRAGMENT_TAG).commit();
			}
			else
				fm.beginTransaction().attach(girls_fr).commit();
		}
	}

	/**
	 * Shows the list of the follow feed, reusing the tagged fragment when it already exists.
	 */
	private void showMainFollowFeed() {

		if (mMode != MAIN_ACTIVITY_MODE_FOLLOW_FEED) {
			
			mMode = MAIN_ACTIVITY_MODE_FOLLOW_FEED;
			
			hideProfileFragment();
			hideSearchFragment();
			
			getSupportActionBar().setTitle(getResources().getString(R.string.follow_feed_title));
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			
			final FragmentManager fm = getSupportFragmentManager();
			BaseFragment feed_fr = (BaseFragment) fm.findFragmentByTag(
					MAIN_ACTIVITY_FRAGMENT_FOLLOW_FEED_TAG+MAIN_ACTIVITY_FRAGMENT_TAG);
			
			if(feed_fr == null) {
				feed_fr = BaseFragment.newListFragmentInstance(ServerUtils.getStreamUrlMyFollowFeed(this));
				fm.beginTransaction()
					.replace(R.id.content_fragment, feed_fr, MAIN_ACTIVITY_FRAGMENT_FOLLOW_FEED_TAG+MAIN_ACTIVITY_FRAGMENT_TAG)
					.commit();
			}
			else
				fm.beginTransaction().attach(feed_fr).commit();
		}
	}
	
	@Override
	public void refresh() {
		// In categories mode mMode is set to -1 so showMainCategories passes its guard and
		// downloads the list again; otherwise the fragments in the content and profile panes
		// refresh themselves.
		super.refresh();
		
		if (mMode == MAIN_ACTIVITY_MODE_CATEGORIES) {
			mMode = -1;
			showMainCategories(mCategoriesIndexMode);
		}
		else {
			if (getSupportFragmentManager().findFragmentById(R.id.content_fragment) != null) {
				((BaseFragment)getSupportFragmentManager().findFragmentById(R.id.content_fragment)).refresh();
			}
			
			if (getSupportFragmentManager().findFragmentById(R.id.profile_frame) != null) {
				((BaseFragment)getSupportFragmentManager().findFragmentById(R.id.profile_frame)).refresh();
			}		
		}
	}
	
	/**************************/
	/** FOR PROFILE FRAGMENT **/
	
	private void showMyProfileFragment(int profileMode) {
		
		// Makes the profile pane visible, places the current user's profile fragment there, then
		// loads the requested sub-screen into the content pane; unknown values, including -1, load
		// photos.
		findViewById(R.id.profile_frame).setVisibility(View.VISIBLE);
		
		mMode = MAIN_ACTIVITY_MODE_PROFILE;
		
		hideSearchFragment();
		
		FragmentManager fm = getSupportFragmentManager();
		BaseFragment profile_fr = (BaseFragment) fm.findFragmentByTag(
				MAIN_ACTIVITY_FRAGMENT_PROFILE_TAG+MAIN_ACTIVITY_FRAGMENT_TAG);
		if (profile_fr == null) {
			profile_fr = BaseFragment.newProfileInstance(
					GlobalSettings.getInstanceGlobalSettings(this).getUserUid());
			((ProfileFragment)profile_fr).setOwner(this);
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.profile_frame, profile_fr, MAIN_ACTIVITY_FRAGMENT_PROFILE_TAG+MAIN_ACTIVITY_FRAGMENT_TAG)
				.commit();
		}
		else {
			((ProfileFragment)profile_fr).setOwner(this);
			fm.beginTransaction().attach(profile_fr).commit();
		}
		
		switch (profileMode) {
		case PROFILE_MODE_PHOTOS:
			showProfilePhotos("");
			break;
		case PROFILE_MODE_ALBUMS:
			showProfileAlbums("");
			break;
		case PROFILE_MODE_FOLLOWERS:
			showProfileFollowers(GlobalSettings.getInstanceGlobalSettings(this).getUserUid());
			break;
		case PROFILE_MODE_FOLLOWS:
			showProfileFollow(GlobalSettings.getInstanceGlobalSettings(this).getUserUid());
			break;
	 	case PROFILE_MODE_FAVORITES:
			showProfileFavorites(GlobalSettings.getInstanceGlobalSettings(this).getUserUid());
			break;
		case PROFILE_MODE_INFO:
			showProfileInfo(GlobalSettings.getInstanceGlobalSettings(this).getUserUid());
			break;
		default:
			showProfilePhotos("");
			break;
		}
	}
	
	
	/**
	 * Hides and empties the profile pane and resets mProfileMode to -1 so the next profile
	 * sub-screen call is not skipped.
	 */
	private void hideProfileFragment() {				

		findViewById(R.id.profile_frame).setVisibility(View.GONE);
		
		mProfileMode = -1;
		
		FragmentManager fm = getSupportFragmentManager();
		BaseFragment bf = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.profile_frame);
		if (bf != null) {
			fm.beginTransaction().remove(bf).commit();
		}
	}
	
	/**
	 * Hides the search pane and removes its fragment; the search mode and query fields are left as
	 * they are.
	 */
	private void hideSearchFragment() {				

		findViewById(R.id.search_frame).setVisibility(View.GONE);
		
		FragmentManager fm = getSupportFragmentManager();
		BaseFragment bf = (BaseFragment)getSupportFragmentManager().findFragmentById(R.id.search_frame);
		if (bf != null) {
			fm.beginTransaction().remove(bf).commit();
		}
	}
	

	/**
	 * Acts only on the profile screen and only when the sub-mode changes; the fragment is tagged
	 * by sub-mode, e.g. photos gives "0_prof_mode__main_tag", and reused when found.
	 */
	public void showProfilePhotos(String userId) {
		if (mMode == MAIN_ACTIVITY_MODE_PROFILE && mProfileMode != PROFILE_MODE_PHOTOS) {
			
			mProfileMode = PROFILE_MODE_PHOTOS;
			
			FragmentManager fm = getSupportFragmentManager();
			
			BaseFragment fr = (BaseFragment) fm.findFragmentByTag(mProfileMode + MAIN_ACTIVITY_FRAGMENT_PROFILE_MODE_TAG + MAIN_ACTIVITY_FRAGMENT_TAG);
			if (fr == null) {
				fr = BaseFragment.newGridFragmentInstance(ServerUtils.getStreamUrlMyPhotos(this));
				fm.beginTransaction()
					.replace(R.id.content_fragment, fr, mProfileMode + MAIN_ACTIVITY_FRAGMENT_PROFILE_MODE_TAG + MAIN_ACTIVITY_FRAGMENT_TAG)
					.commit();
			}
			else
				fm.beginTransaction().attach(fr).commit();
		}
	}
	
	/**
	 * Same pattern as showProfilePhotos, loading the user's albums with the show-on-click action;
	 * tag prefix 1.
	 */
	public void showProfileAlbums(String userId) {
		if (mMode == MAIN_ACTIVITY_MODE_PROFILE && mProfileMode != PROFILE_MODE_ALBUMS) {
			
			mProfileMode = PROFILE_MODE_ALBUMS;
			
			FragmentManager fm = getSupportFragmentManager();
			
			BaseFragment fr = (BaseFragment) fm.findFragmentByTag(mProfileMode + MAIN_ACTIVITY_FRAGMENT_PROFILE_MODE_TAG + MAIN_ACTIVITY_FRAGMENT_TAG);
			if (fr == null) {
				fr = BaseFragment.newAlbumsFragmentInstance(ServerUtils.getAlbumsStreamUrlMy(this), AlbumsFragment.ALBUM_CLICK_ACTION_SHOW);
				fm.beginTransaction()
					.replace(R.id.content_fragment, fr, mProfileMode + MAIN_ACTIVITY_FRAGMENT_PROFILE_MODE_TAG + MAIN_ACTIVITY_FRAGMENT_TAG)
					.commit();
			}
			else
				fm.beginTransaction().attach(fr).commit();
		}
	}
	
	/**
	 * Same pattern, listing followers of the given user id; tag prefix 2.
	 */
	public void showProfileFollowers(String userId) {
		if (mMode == MAIN_ACTIVITY_MODE_PROFILE && mProfileMode != PROFILE_MODE_FOLLOWERS) {
			
			mProfileMode = PROFILE_MODE_FOLLOWERS;
			
			FragmentManager fm = getSupportFragmentManager();

			BaseFragment fr = (BaseFragment) fm.findFragmentByTag(mProfileMode + MAIN_ACTIVITY_FRAGMENT_PROFILE_MODE_TAG + MAIN_ACTIVITY_FRAGMENT_TAG);
			if (fr == null) {
				fr = BaseFragment.newPeoplesFragmentInstance(ServerUtils.getStreamUrlForUserFollowers(userId));
				fm.beginTransaction()
					.replace(R.id.content_fragment, fr, mProfileMode + MAIN_ACTIVITY_FRAGMENT_PROFILE_MODE_TAG + MAIN_ACTIVITY_FRAGMENT_TAG)
					.commit();
			}
			else
				fm.beginTransaction().attach(fr).commit();
		}
	}
	
	/**
	 * Same pattern, showing the full info fragment for the given user id; tag prefix 5.
	 */
	public void showProfileInfo(String userId) {
		if (mMode == MAIN_ACTIVITY_MODE_PROFILE && mProfileMode != PROFILE_MODE_INFO) {
			
			mProfileMode = PROFILE_MODE_INFO;
			
			FragmentManager fm = getSupportFragmentManager();

			BaseFragment fr = (BaseFragment) fm.findFragmentByTag(mProfileMode + MAIN_ACTIVITY_FRAGMENT_PROFILE_MODE_TAG + MAIN_ACTIVITY_FRAGMENT_TAG);
			if (fr == null) {
				fr = BaseFragment.newProfileFullInfoFragmentInstance(userId);
				fm.beginTransaction()
					.replace(R.id.content_fragment, fr, mProfileMode + MAIN_ACTIVITY_FRAGMENT_PROFILE_MODE_TAG + MAIN_ACTIVITY_FRAGMENT_TAG)
					.commit();
			}
			else
				fm.beginTransaction().attach(fr).commit();
		}
	}
	
	@Override
	public void refreshFollowers() {
		// Refreshes the content pane only while the profile followers list is the one showing.
		if (mMode == MAIN_ACTIVITY_MODE_PROFILE && mProfileMode == PROFILE_MODE_FOLLOWERS
				&& getSupportFragmentManager().findFragmentById(R.id.content_fragment) != null) {
			((BaseFragment)getSupportFragmentManager().findFragmentById(R.id.content_fragment)).refresh();
		}
	}
	
	/**
	 * Same pattern, listing who the given user follows; tag prefix 3.
	 */
	public void showProfileFollow(String userId) {
		if (mMode == MAIN_ACTIVITY_MODE_PROFILE && mProfileMode != PROFILE_MODE_FOLLOWS) {

			mProfileMode = PROFILE_MODE_FOLLOWS;
			
			FragmentManager fm = getSupportFragmentManager();
			
			BaseFragment fr = (BaseFragment) fm.findFragmentByTag(mProfileMode + MAIN_ACTIVITY_FRAGMENT_PROFILE_MODE_TAG + MAIN_ACTIVITY_FRAGMENT_TAG);
			if (fr == null) {
				fr = BaseFragment.newPeoplesFragmentInstance(ServerUtils.getStreamUrlForUserFollows(userId));
				fm.beginTransaction()
					.replace(R.id.content_fragment, fr, mProfileMode + MAIN_ACTIVITY_FRAGMENT_PROFILE_MODE_TAG + MAIN_ACTIVITY_FRAGMENT_TAG)
					.commit();
			}
			else
				fm.beginTransaction().attach(fr).commit();
		}
	}
	
	/**
	 * Same pattern, loading the user's favourites grid; tag prefix 4.
	 */
	public void showProfileFavorites(String userId) {
		if (mMode == MAIN_ACTIVITY_MODE_PROFILE && mProfileMode != PROFILE_MODE_FAVORITES) {
			
			mProfileMode = PROFILE_MODE_FAVORITES;
			
			FragmentManager fm = getSupportFragmentManager();
			
			BaseFragment fr = (BaseFragment) fm.findFragmentByTag(mProfileMode + MAIN_ACTIVITY_FRAGMENT_PROFILE_MODE_TAG + MAIN_ACTIVITY_FRAGMENT_TAG);
			if (fr == null) {
				fr = BaseFragment.newGridFragmentInstance(ServerUtils.getStreamUrlMyFavourites(this));
				fm.beginTransaction()
					.replace(R.id.content_fragment, fr, mProfileMode + MAIN_ACTIVITY_FRAGMENT_PROFILE_MODE_TAG + MAIN_ACTIVITY_FRAGMENT_TAG)
					.commit();
			}
			else
				fm.beginTransaction().attach(fr).commit();
		}
	}
	/** FOR PROFILE FRAGMENT **/
	/**************************/
	
	private void startDownloadCategory() {
	}
	
	/**
	 * Called after a successful download; stores the new lists and rebuilds the category spinner
	 * at the saved index.
	 */
	private void setNewCategory(ArrayList<String> nameArray, ArrayList<String> idArray) {
		
		mCatIdArray = idArray;
		mCatNameArray = nameArray;
		mMode = -1;
		
		showNewCategory(mCategoriesIndexMode);
	}
	
	private void showNewCategory(int index) {

		// With null or empty lists nothing is changed, so mMode keeps its previous value.
		if (mCatNameArray != null && mCatNameArray.size() != 0) {
			mMode = MAIN_ACTIVITY_MODE_CATEGORIES;
			
			hideProfileFragment();
			hideSearchFragment();
			
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			
	        CategoriesAdapter spinnerArrayAdapter = new CategoriesAdapter(this);
	        for(int i=0; i<mCatNameArray.size(); i++)
	        	spinnerArrayAdapter.add(mCatNameArray.get(i));
			
			final FragmentManager fm = getSupportFragmentManager();
			getSupportActionBar().setListNavigationCallbacks(spinnerArrayAdapter, new ActionBar.OnNavigationListener() {
				@Override
				public boolean onNavigationItemSelected(int itemPosition, long itemId) {
					
					Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", 
							"Main activity clicks", "Category: " + mCatNameArray.get(itemPosition), null).build();
					EasyTracker.getInstance(getBaseContext()).send(hitParameters);					
					
					// The URL and tag are built from the category id at the selected position,
					// e.g. id "12" gives the tag "category_12_main_tag".
					String categoryUrl = ServerUtils.getStreamUrlForCategory(mCatIdArray.get(itemPosition), getBaseContext());
									
					BaseFragment categ_fr = (BaseFragment) fm.findFragmentByTag(
											MAIN_ACTIVITY_FRAGMENT_CATEGORY_TAG+mCatIdArray.get(itemPosition)+MAIN_ACTIVITY_FRAGMENT_TAG);
					if(categ_fr == null) {
						categ_fr = BaseFragment.newGridFragmentInstance(categoryUrl);
						fm.beginTransaction().replace(R.id.content_fragment, categ_fr, MAIN_ACTIVITY_FRAGMENT_CATEGORY_TAG+mCatIdArray.get(itemPosition)+MAIN_ACTIVITY_FRAGMENT_TAG).commit();
					}
					else {
						fm.beginTransaction().attach(categ_fr).commit();
					}
					
					mCategoriesIndexMode = itemPosition;
					
					return true;
				}
			});
			
			// The saved index is applied only if it fits the new list, e.g. index 5 with three
			// categories leaves the default selection.
			if (index <= mCatNameArray.size()-1)
				getSupportActionBar().setSelectedNavigationItem(index);
		}
	};
	
	/**
	 * Downloads the category list off the UI thread; onPostExecute runs on the UI thread and
	 * either builds the spinner or shows the error message.
	 */
	private class CategoryLoader extends AsyncTask<Void, Void, Boolean> {

		private ArrayList<String> mNameArray;
		private ArrayList<String> mIdArray;
		private String mErrorMessage;
		
		@Override
		protected void onPreExecute() {
			startDownloadCategory();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			ServerAPI server = ServerAPI.getInstance(getBaseContext());
			ServerAPI.ServerData data = server.downloadCategoryArray();
			// A status of "ERR" stops here and keeps the server message for the toast; any other
			// status is read as a category array.
			if (data.status.equals("ERR")) {
				mErrorMessage = data.message;
				return false;
			}
			ServerAPI.ServerDataCategoryInfo[] catInfoArr = (ServerAPI.ServerDataCategoryInfo[])data.asset;
			
			mNameArray = new ArrayList<String>();
			mIdArray = new ArrayList<String>();
			// Names and ids are copied in server order so the two lists stay index-aligned.
			for(int i = 0; i<catInfoArr.length;i++){
			    mNameArray.add(catInfoArr[i].name);
			    mIdArray.add(catInfoArr[i].id);
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				setNewCategory(mNameArray, mIdArray);
			}
			else {
				errorDownloadCategory(mErrorMessage);
			}	
		}
		
	}
	
	/**
	 * Shows the server error text as a short toast.
	 */
	private void errorDownloadCategory(String error) {
		Toast.makeText(getBaseContext(), error, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Categories spinner adapter
	 */
	private class CategoriesAdapter extends ArrayAdapter<String> implements SpinnerAdapter {
		public CategoriesAdapter(Context context) {
			// Resource id 0 because both view methods below inflate item_category themselves.
			super(context, 0);
		}
		/**
		 * The closed spinner and its drop-down use the same layout, reusing convertView when given
		 * and setting the item text each time.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_category, null);
			}
			TextView title = (TextView) convertView.findViewById(R.id.item_cat_text);
			title.setText(getItem(position));
			return convertView;
		}
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_category, null);
			}
			TextView title = (TextView) convertView.findViewById(R.id.item_cat_text);
			title.setText(getItem(position));
			return convertView;
		}
	}
	
	
	@Override
	public boolean onSearchRequested() {
		// The search key opens the search screen in photo mode and highlights search in the left
		// menu; already in search mode it does nothing but still reports the request handled.
		if (mMode != MAIN_ACTIVITY_MODE_SEARCH) {
			showMainSearch(SEARCH_MODE_PHOTOS);
			MenuFragment mf = (MenuFragment)getSupportFragmentManager().findFragmentById(R.id.menu_frame_id);
			if (mf != null) {
				mf.setMenuSelection(MenuFragment.LEFT_MENU_ITEM_SEARCH); // search
			}
		}
		
		return true;
	}

	// outside explore: back returns to explore; in explore: press back twice to exit
	@Override
	 public void onBackPressed() {

		if (mMode != MAIN_ACTIVITY_MODE_EXPLORE) {
			showMainExplore(mExploreIndexMode);
			MenuFragment mf = (MenuFragment)getSupportFragmentManager().findFragmentById(R.id.menu_frame_id);
			if (mf != null) {
				mf.setMenuSelection(MenuFragment.LEFT_MENU_ITEM_EXPLORE); // explore
			}
			return;
		} else if (doubleBackToExitPressedOnce) {
	        super.onBackPressed();
	        return;
	    }

	    // First back press on explore only arms the exit and shows a hint.
	    this.doubleBackToExitPressedOnce = true;
	    Toast.makeText(this, getResources().getString(R.string.click_back_to_exit), Toast.LENGTH_SHORT).show();

	    // After 2000 ms the flag is cleared, so the second press must come within two seconds to
	    // exit.
	    new Handler().postDelayed(new Runnable() {

	        @Override
	        public void run() {
	            doubleBackToExitPressedOnce=false;                       
	        }
	    }, 2000);
	    
	}
	
	/***********************************/
	/** ACTIVITY INTERFACE FOR SEARCH **/
	
	@Override
	public void showSearchPhotos(String search) {
		
		// Acts only in search mode, when the sub-mode differs or the query changed; e.g. in photo
		// mode with "cat", calling with "cat" does nothing but "dog" replaces the results with a
		// new fragment.
		if ((mMode == MAIN_ACTIVITY_MODE_SEARCH && mSearchMode != SEARCH_MODE_PHOTOS) ||
				(mMode == MAIN_ACTIVITY_MODE_SEARCH && !mSearchString.equals(search))) {
			
			mSearchMode = SEARCH_MODE_PHOTOS;
			mSearchString = search;
            
			FragmentManager fm = getSupportFragmentManager();
			BaseFragment fr = BaseFragment.newGridFragmentInstance(ServerUtils.getSearchPhotosStreamUrl(search, getBaseContext()));
			fm.beginTransaction()
				.replace(R.id.content_fragment, fr, mSearchMode + MAIN_ACTIVITY_FRAGMENT_SEARCH_MODE_TAG + MAIN_ACTIVITY_FRAGMENT_TAG)
				.commit();
		}
	}
    
	@Override
	public void showSearchPeoples(String search) {
		// Same rule as showSearchPhotos, loading people results for the query.
		if ((mMode == MAIN_ACTIVITY_MODE_SEARCH && mSearchMode != SEARCH_MODE_PEOPLES) ||
				(mMode == MAIN_ACTIVITY_MODE_SEARCH && !mSearchString.equals(search))) {
			
			mSearchMode = SEARCH_MODE_PEOPLES;
			mSearchString = search;
			
			FragmentManager fm = getSupportFragmentManager();
			BaseFragment fr = BaseFragment.newPeoplesFragmentInstance(ServerUtils.getSearchPeoplesStreamUrl(search));
			fm.beginTransaction()
				.replace(R.id.content_fragment, fr, mSearchMode + MAIN_ACTIVITY_FRAGMENT_SEARCH_MODE_TAG + MAIN_ACTIVITY_FRAGMENT_TAG)
				.commit();
		}
	}

	@Override
	public void showSearchTags(String search) {
		// Same rule as showSearchPhotos, loading tag results for the query.
		if ((mMode == MAIN_ACTIVITY_MODE_SEARCH && mSearchMode != SEARCH_MODE_TAGS) ||
				(mMode == MAIN_ACTIVITY_MODE_SEARCH && !mSearchString.equals(search))) {
			
			mSearchMode = SEARCH_MODE_TAGS;
			mSearchString = search;
            
			FragmentManager fm = getSupportFragmentManager();
			BaseFragment fr = BaseFragment.newGridFragmentInstance(ServerUtils.getSearchTagsStreamUrl(search, getBaseContext()));
			fm.beginTransaction()
				.replace(R.id.content_fragment, fr, mSearchMode + MAIN_ACTIVITY_FRAGMENT_SEARCH_MODE_TAG + MAIN_ACTIVITY_FRAGMENT_TAG)
				.commit();
		}
	}
	/** ACTIVITY INTERFACE FOR SEARCH **/
	/***********************************/
	
	
	/*****************************************/
	/** BILLING CLASS FUNCTIONS (PAID MODE) **/
	public void openBuyWindow() {
		// The ad window cannot be dismissed with back, so the user must act on it.
		AdWindow adWindow = new AdWindow(this);
		adWindow.setCancelable(false);
		adWindow.show();

	}
	
	public void openMarketWindow() {
		try 
		{
			// Orientation is locked before the purchase flow starts, and unlocked in the purchase
			// listener or below if launching throws.
			stopRotate();
			
			mIabHelper.launchSubscriptionPurchaseFlow(
				this,
			   	SKU_PAID_STREAM,
			   	RC_REQUEST,
			   	mPurchaseFinishedListener, 
			   	VERIFY_STRING);
			
			
		} 
		catch (Exception e)
		{
			startRotate();
		}		
	}
	
	private void stopRotate() {
		// Locks to the current portrait or landscape orientation; any other configuration value
		// leaves the requested orientation as is.
		switch (getResources().getConfiguration().orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
		}
	}
	
	/**
	 * Returns orientation control to the system by requesting the unspecified orientation.
	 */
	private void startRotate() {
		if (this != null)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}	
	/** BILLING CLASS FUNCTIONS (PAID MODE) **/
	/*****************************************/
}
