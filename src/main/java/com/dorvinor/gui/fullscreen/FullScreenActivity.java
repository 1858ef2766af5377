/*
 * Shows a swipeable full-screen viewer for a list of photo records, each a string map, held by
 * FullScreenSurfaceView. A sliding drawer on top shows the current photo's title, counters and
 * author, the like, share and mode buttons, and a two-tab pager of comments and details. Callers
 * fill a Bundle with setParams and attach it under PARAMS_BUNDLE_NAME; onCreate builds the loader,
 * surface view, progress bar and drawer, and onResume wires the buttons. The view reports each
 * shown image to onShowNewImage, which sets mCurrentId and mCurrentInfo; asynchronous like and
 * status results compare their image id with mCurrentId before touching the drawer. When the view
 * reaches its last element, the gallery loader fetches another page and onDownloadPageDone appends
 * it.
 */
package com.dorvinor.gui.fullscreen;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.vrtoolkit.cardboard.sensors.MagnetSensor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvinor.R;
import com.dorvinor.debug.Logger;
import com.dorvinor.download.PhotoDownloader;
import com.dorvinor.global.GalleryLoaderCreator;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.comments.ImageCommentsFragment;
import com.dorvinor.gui.imageinfo.ImageFullInfoFragment;
import com.dorvinor.gui.profile.ProfileActivity;
import com.dorvinor.server.ServerAPI;
import com.dorvinor.server.ServerUtils;
import com.dorvinor.utils.Utils;
import com.viewpagerindicator.TabPageIndicator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FullScreenActivity extends SherlockFragmentActivity
implements
		FullScreenSurfaceView.FullScreenSurfaceViewListener,
		GalleryLoaderCreator.GalleryLoader.GalleryLoaderListener,
		PhotoDownloader.PhotoDownloaderListener,
		MagnetSensor.OnCardboardTriggerListener {

	/**
	 * Keys of the nested Bundle that setParams writes and onCreate reads back.
	 */
	public static final String PARAMS_BUNDLE_NAME 		= "start_id_fs";
	public static final String PARAMS_DATA_LIST  		= "start_data_fs";
	public static final String PARAMS_NUM 				= "start_id_fs";
	public static final String PARAMS_TYPE 				= "start_type_fs";
	public static final String PARAMS_STREAM_URL		= "steam_url_fs";
	public static final String PARAMS_SHOW_COMMENTS	= "show_comm";
	public static final String PARAMS_GALLERY_LOADER_TYPE = "loader_type";

	/**
	 * onCreate compares the stored value only with GALLERY_LOADER_TYPE_SIMPLE_OFFSET, so any other
	 * value picks the time-offset loader.
	 */
	public static final int    GALLERY_LOADER_TYPE_SIMPLE_OFFSET = 0;
	public static final int    GALLERY_LOADER_TYPE_TIME_OFFSET   = 1;
	
	/**
	 * Records per server page. With a starting list, the simple-offset loader is told how many
	 * pages are already covered: 71 records gives ceil(71/70) = 2.
	 */
	public static final int	  GALLERY_PAGE_SIZE          = 70;
	
	/**
	 * Current show mode, read from settings in onCreate; switchViewMode changes it and saves it
	 * back to settings.
	 */
	private int            mMode;

	private FullScreenSurfaceView 	mView;
	private MySlidingDrawer 		mSlidingMenu;
	private ViewPager              mViewPager;

	private RelativeLayout	mainLayout;
	private ProgressBar 	mProgressBar;

	/**
	 * Index in the starting list at which the surface view opens.
	 */
	private int          	mPosition;
	private String          mStreamUrl;
	/**
	 * Id of the photo last reported by onShowNewImage, null until the first one; async results for
	 * any other id leave the drawer alone.
	 */
	private String		 	mCurrentId;
	/**
	 * The map passed to onShowNewImage; PhotoStatusLoader writes fresh counters into this same map
	 * object.
	 */
	private Map<String, String> mCurrentInfo;

	private TextView      mMenuHandle_title;
	private TextView      mMenuHandle_comments_counter;
	private TextView      mMenuHandle_created;
	private TextView      mMenuHandle_likes;
	private TextView	  mMenuHandle_user_name;
	private ImageView	  mMenuHandle_avatar;
	private RelativeLayout mSwitchModeBt;
	private RelativeLayout mLikeBt;
	private RelativeLayout mShareBt;
	private TextView      mSwitchModeText;
	private ImageView     mLikeIcon;

	/**
	 * Null until setLikeButton first runs; the like click handler returns early while it is null.
	 */
	private Boolean 		mLikeStatus;
	/**
	 * Read once in onCreate; when true, volume keys move the parallax instead of reaching the
	 * system.
	 */
	private Boolean		mParallaxCtrl;

	private ImageLoader imageLoader;
	private TabPageIndicator indicator;

	private GalleryLoaderCreator.GalleryLoader mGalleryLoader;
	
	private Vibrator 			mVibrator;
	private MagnetSensor 		mMagnetSensor;
	/**
	 * Set by a first magnet trigger and cleared either by a second trigger or by the delayed
	 * runnable.
	 */
	private boolean 			isTriggerOncePressed = false;
	
	/**
	 * True from onDownloadPageStart until an error or a non-empty page arrives. An empty page
	 * leaves it set, so onLastElement stops asking for more pages.
	 */
	private Boolean pageIsDownloading = false;
	
	/**
	 * Writes no loader type, so onCreate's getInt returns the default 0 and the simple-offset
	 * loader is chosen. The comments drawer starts closed.
	 */
	public static void setParams(int num, List<Map<String, String>> data, String streamUrl, Bundle bundle) {
		bundle.putInt(PARAMS_NUM, num);
		bundle.putSerializable(PARAMS_DATA_LIST, (Serializable) data);
		bundle.putInt(PARAMS_TYPE, 3);
		bundle.putString(PARAMS_STREAM_URL, streamUrl);
		bundle.putBoolean(PARAMS_SHOW_COMMENTS, false);
	}

	/**
	 * When showComments is true, onCreate toggles the drawer open at start.
	 */
	public static void setParams(int num, List<Map<String, String>> data, String streamUrl, Bundle bundle, Boolean showComments, int loaderType) {
		bundle.putInt(PARAMS_NUM, num);
		bundle.putSerializable(PARAMS_DATA_LIST, (Serializable) data);
		bundle.putInt(PARAMS_TYPE, 3);
		bundle.putString(PARAMS_STREAM_URL, streamUrl);
		bundle.putBoolean(PARAMS_SHOW_COMMENTS, showComments);
		bundle.putInt(PARAMS_GALLERY_LOADER_TYPE, loaderType);
	}
	
	/**
	 * Same as the previous overload with the drawer starting closed.
	 */
	public static void setParams(int num, List<Map<String, String>> data, String streamUrl, Bundle bundle, int loaderType) {
		bundle.putInt(PARAMS_NUM, num);
		bundle.putSerializable(PARAMS_DATA_LIST, (Serializable) data);
		bundle.putInt(PARAMS_TYPE, 3);
		bundle.putString(PARAMS_STREAM_URL, streamUrl);
		bundle.putBoolean(PARAMS_SHOW_COMMENTS, false);
		bundle.putInt(PARAMS_GALLERY_LOADER_TYPE, loaderType);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the status bar.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		
		// Get system vibrotron
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); 
		// Setup magnet sensor
		mMagnetSensor  = new MagnetSensor(this);
		
		// 3D mode 8 means the magnet trigger is used
		if ( GlobalSettings.getInstanceGlobalSettings(this).get3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_NATIVE_3D) == FullScreenSurfaceView.SURFACE_IMAGE_MODE_3D_GOOGLE_CARDBOARD ) {
			// The listener is registered only in the cardboard mode, though onResume and onPause
			// start and stop the sensor in every mode.
			mMagnetSensor.setOnCardboardTriggerListener(this);
			// Keep screen on while the magnet trigger is used
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		// Get params.
		Bundle myBundle = getIntent().getBundleExtra(PARAMS_BUNDLE_NAME);

		// myBundle is dereferenced without a check, so callers must attach the bundle from
		// setParams under PARAMS_BUNDLE_NAME.
		mStreamUrl = myBundle.getString(PARAMS_STREAM_URL);
		mPosition = myBundle.getInt(PARAMS_NUM, 0);
		List<Map<String, String>> infoList = (List<Map<String, String>>) myBundle.getSerializable(PARAMS_DATA_LIST);

		if(Logger.LOGGER_CLASS_TYPE_FULLSCREEN)  {
			Logger.i("FullScreenActivity","Start FullScreenActivity! mStreamUrl = "+mStreamUrl+", position = " + mPosition);
		}

		// With a supplied list the loader continues after it. Simple offset gets the page count
		// already covered, while time offset gets the last record's created_src parsed as a long.
		// That requires a non-empty list whose last record has a numeric created_src.
		if ( infoList != null ) {
			mGalleryLoader = myBundle.getInt(PARAMS_GALLERY_LOADER_TYPE) == GALLERY_LOADER_TYPE_SIMPLE_OFFSET ? 
					GalleryLoaderCreator.getNewInstanceWithSimpleOffset(mStreamUrl, GALLERY_PAGE_SIZE, (int)Math.ceil(infoList.size()/(double)GALLERY_PAGE_SIZE), this, this) :
						GalleryLoaderCreator.getNewInstanceWithTimeOffset(mStreamUrl, GALLERY_PAGE_SIZE, Long.parseLong(infoList.get(infoList.size()-1).get("created_src")), this, this) ;
		} else {
			// Without a list the view starts empty and the first page is requested at once;
			// onDownloadPageDone later feeds it to the view.
			mGalleryLoader = myBundle.getInt(PARAMS_GALLERY_LOADER_TYPE) == GALLERY_LOADER_TYPE_SIMPLE_OFFSET ? 
					GalleryLoaderCreator.getNewInstanceWithSimpleOffset(mStreamUrl, GALLERY_PAGE_SIZE, this, this) :
						GalleryLoaderCreator.getNewInstanceWithTimeOffset(mStreamUrl, GALLERY_PAGE_SIZE, this, this) ;
			infoList = new ArrayList<Map<String, String>>();
			mGalleryLoader.downloadNewPage();
		}
			
		mainLayout = new RelativeLayout(this);

		mParallaxCtrl = GlobalSettings.getInstanceGlobalSettings(this).parallaxIsControl();
		mMode = GlobalSettings.getInstanceGlobalSettings(this).getShowMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_3D);

		// The view receives the mode, the records and the start index, and calls back into this
		// activity as its listener.
		mView = new FullScreenSurfaceView(this, mMode, infoList, mPosition, this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		mView.setLayoutParams(lp);
		mainLayout.addView(mView);

		mProgressBar = new ProgressBar(this);
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		mProgressBar.setLayoutParams(lp);
		mProgressBar.setVisibility(View.GONE);
		mainLayout.addView(mProgressBar);

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

		// Inflating with mainLayout as parent but without attaching lets the layout resolve its
		// parameters. The drawer is added after the surface view so it draws on top.
		mSlidingMenu = (MySlidingDrawer)inflater.inflate(R.layout.sliding_menu_lay, mainLayout, false);
		mSlidingMenu.setTrackHandle(mSlidingMenu.findViewById(R.id.fullscreen_track_handle));
		lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		mSlidingMenu.setLayoutParams(lp);

		mMenuHandle_title = (TextView)mSlidingMenu.findViewById(R.id.image_info_text);
		mMenuHandle_likes = (TextView)mSlidingMenu.findViewById(R.id.image_info_likes);
		mMenuHandle_comments_counter = (TextView)mSlidingMenu.findViewById(R.id.image_info_comm_num);
		mMenuHandle_created = (TextView)mSlidingMenu.findViewById(R.id.image_info_date);
		mMenuHandle_user_name = (TextView)mSlidingMenu.findViewById(R.id.image_info_user_name);
		mMenuHandle_avatar = (ImageView)mSlidingMenu.findViewById(R.id.image_info_avatar);

		mSwitchModeBt = (RelativeLayout)mSlidingMenu.findViewById(R.id.fullscreen_switch_mode_bt);
		mSwitchModeText = (TextView)mSlidingMenu.findViewById(R.id.fullscreen_switch_mode_text);
		mLikeBt = (RelativeLayout)mSlidingMenu.findViewById(R.id.fullscreen_like_bt);
		mLikeIcon = (ImageView)mSlidingMenu.findViewById(R.id.fullscreen_like_icon);
		mShareBt = (RelativeLayout)mSlidingMenu.findViewById(R.id.fullscreen_share_bt);

		mViewPager = (ViewPager)mSlidingMenu.findViewById(R.id.sliding_pager);
		indicator = (TabPageIndicator)mSlidingMenu.findViewById(R.id.sliding_pager_indicator);
		mainLayout.addView(mSlidingMenu);

		// Opens the drawer straight away when the caller asked for comments.
		if ( myBundle.getBoolean(PARAMS_SHOW_COMMENTS) ) {
			mSlidingMenu.toggle();
		}

		setContentView(mainLayout);
	}

	@Override
	protected void onResume() {
		// The sensor runs only between onResume and onPause.
		mMagnetSensor.start();
		
		// Runs on every resume, so all button listeners are reattached each time.
		setupMenuButton();
		// ImageLoader
		imageLoader = Utils.setupImageLoader(this);

		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
		StringBuilder eventLabel = new StringBuilder();
		// The label says 3D only when mMode equals SURFACE_IMAGE_MODE_3D; every other mode is
		// reported as 2D.
		eventLabel.append("FS: start fullscreen in ").append((mMode==FullScreenSurfaceView.SURFACE_IMAGE_MODE_3D) ? "3D" : "2D") ;
		Map<String, String> hitParameters = MapBuilder.createEvent("Start activity", "Start fullscreen activity", eventLabel.toString(), null).build();
		EasyTracker.getInstance(getBaseContext()).send(hitParameters);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onPause() {
		mMagnetSensor.stop();
		// imageLoader is created in onResume, so it is non-null here; its memory cache is dropped
		// whenever the activity leaves the foreground.
		imageLoader.clearMemoryCache();
		super.onPause();    
	}

	@Override
	protected void onDestroy() {
		// Undoes the fullscreen flag that onCreate added.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final int action = event.getAction();
		final int keyCode = event.getKeyCode();
		// Returning true consumes the key; each branch falls back to super only when this screen
		// does not handle it.
		boolean result = true;
		switch (keyCode) {
		// The drawer toggles on key-up only, yet the key-down is consumed too, so no default menu
		// handling runs.
		case KeyEvent.KEYCODE_MENU:
			if (action == KeyEvent.ACTION_UP) {
				switchMenu();
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			// Back closes an open drawer first; only with the drawer closed does it reach default
			// handling and leave the activity.
			if ( mSlidingMenu.isOpened() ) {
				mSlidingMenu.toggle();
			} else {
				result = super.dispatchKeyEvent(event);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_UP:
			// Key-down moves the parallax and key-up only logs an analytics click. With parallax
			// control off, both events go to super so the volume still works.
			if (action == KeyEvent.ACTION_DOWN) {
				if ( mParallaxCtrl ) {
					mView.parallaxUp();
				} else {
					result = super.dispatchKeyEvent(event);
				}
			} else {
				if ( mParallaxCtrl ) {
					Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Fullscreen clicks", "FS: Parallax", null).build();
					EasyTracker.getInstance(getBaseContext()).send(hitParameters);
				} else {
					result = super.dispatchKeyEvent(event);
				}
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_DOWN) {
				if ( GlobalSettings.getInstanceGlobalSettings(getBaseContext()).parallaxIsControl() ) {
					mView.parallaxDown();
				} else {
					result = super.dispatchKeyEvent(event);
				}
			} else {
				if ( mParallaxCtrl ) {
					Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Fullscreen clicks", "FS: Parallax", null).build();
					EasyTracker.getInstance(getBaseContext()).send(hitParameters);
				} else {
					result = super.dispatchKeyEvent(event);
				}
			}
			break;
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}

		return result;
	}

	// Listener FullScreenSurfaceViewListener
	public void onClick() {
		switchMenu();		
	}

	public void onLastElement() {
		// Prevents overlapping page requests while one is in flight or after an empty page.
		if ( !pageIsDownloading )
			mGalleryLoader.downloadNewPage();
	}
	
	public void onShowNewImage(final Map<String, String> info){
		// Runs only when the reported id differs from the last one, so repeated reports of the
		// same image do not rebuild the pager.
		if ( mCurrentId==null || !mCurrentId.equals(info.get("id")) ) {
			mCurrentId = info.get("id");
			mCurrentInfo = info;
			// An empty title shows a fallback string. A missing title, comments or like key throws
			// here or below.
			mMenuHandle_title.setText(info.get("title").length()==0?getResources().getString(R.string.upload_to_album):info.get("title"));
			int commCounter = Integer.parseInt(info.get("comments"));
			
			// Only a count of exactly 1 uses the singular string: "1" plus the singular suffix,
			// while 0 or 5 take the plural.
			if ( commCounter == 1)
				mMenuHandle_comments_counter.setText(commCounter+getResources().getString(R.string.image_comment));
			else
				mMenuHandle_comments_counter.setText(commCounter+getResources().getString(R.string.image_comments));
				
			mMenuHandle_created.setText(info.get("created"));
			mMenuHandle_likes.setText(""+info.get("likes"));
			mMenuHandle_user_name.setText(info.get("u_name"));
			setLikeButton(info.get("like").equals("1"));
			enableLikeButton();

			String url = ServerUtils.getAvatarUrlFromUserId(info.get("u_id"));
			imageLoader.displayImage(url, mMenuHandle_avatar, Utils.getOptionsImageLoader());		   

			// A fresh adapter per image binds both tabs to this photo's id and fields.
			MyFragmentPagerAdapter pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), info);     
			mViewPager.setAdapter(pagerAdapter);

			indicator.setViewPager(mViewPager);
			indicator.setCurrentItem(0);

			final Context activity = this;
			// The click opens ProfileActivity with a bundle under "start_id_profile" built from
			// this image's u_id.
			mMenuHandle_avatar.setOnClickListener(new View.OnClickListener(){
				public void onClick(View arg0) {     
					String userId = info.get("u_id");

					Bundle bdl = new Bundle();
					ProfileActivity.setParams(userId, bdl);
					Intent i = new Intent( activity, ProfileActivity.class);
					i.putExtra("start_id_profile", bdl);
					activity.startActivity(i);               
				}

			});

			// Resets the parallax for each newly shown image.
			mView.parallaxDefault();
		}
	}

	public void refreshInfoInHandle() {
		// Reloads counters for the current photo; the result reaches the drawer through
		// setNewPhotoStatus. On API 11 and above the task runs on the shared thread pool rather
		// than the serial executor.
		PhotoStatusLoader ld = new PhotoStatusLoader(this, mCurrentInfo);
		if (Build.VERSION.SDK_INT >= 11) {
			// May cause RejectedExecutionException
			ld.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			ld.execute();
		}
	}

	public void onDownloadPageStart() {
		pageIsDownloading = true;
		showProgressBar();
	}

	public void onDownloadPageDone(List<Map<String, String>> data) {
		hideProgressBar();
		// The bar is hidden either way, but only a non-empty page clears the in-flight flag and
		// extends the view's list.
		if ( data.size() != 0 ) {		
			pageIsDownloading = false;
			mView.addDataToList(data);
		}
	}
	
	/**
	 * Clears the flag so the next onLastElement can retry the page.
	 */
	public void onDownloadPageError(String errorMessage) {
		pageIsDownloading = false;
		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		hideProgressBar();
	}
	
	private void showProgressBar() {
		mProgressBar.setVisibility(View.VISIBLE);
	}
	
	private void hideProgressBar() {
		// Uses INVISIBLE rather than the initial GONE; the bar is a centered overlay, so the
		// layout does not shift either way.
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	// Menu  control functions
	private void switchMenu() {
		// Hides or shows the drawer view itself, which is separate from the open or closed state
		// that toggle and isOpened track.
		if ( mSlidingMenu.getVisibility() == View.VISIBLE) {
			hideMenu();
		} else {
			showMenu();
		}
	}

	private void showMenu() {
		mSlidingMenu.setVisibility(View.VISIBLE);
	}

	private void hideMenu() {
		mSlidingMenu.setVisibility(View.GONE);
	}

	private void disableLikeButton() {
		// A no-op listener plus a different background block repeated like taps while a like
		// request is in flight.
		mLikeBt.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
			}
		});
		mLikeBt.setBackgroundResource(R.drawable.red_square_n);
	}

	private void enableLikeButton(){
		// Logged-out users get a toast. Logged-in users send the opposite of mLikeStatus for
		// mCurrentId.
		if ( !GlobalSettings.getInstanceGlobalSettings(this).isLogin() ) {

			mLikeBt.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					Toast.makeText(getBaseContext(), getResources().getString(R.string.image_must_logged_to_like), Toast.LENGTH_SHORT).show();
				}
			});

		} else {

			mLikeBt.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// The analytics event is sent before the null check, so taps made before any
					// photo is shown are still counted.
					Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Fullscreen clicks", "FS: Like", null).build();
					EasyTracker.getInstance(getBaseContext()).send(hitParameters);

					if (mLikeStatus == null) return; // no photo shown yet
					SendLikeStatus sl = new SendLikeStatus(getBaseContext(), mCurrentId, !mLikeStatus);
					if (Build.VERSION.SDK_INT >= 11) {
						// May cause RejectedExecutionException
						sl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						sl.execute();
					}
				}
			});
		}
		// Both branches end with the normal background, undoing disableLikeButton.
		mLikeBt.setBackgroundResource(R.drawable.like_button_square);
	}

	private void setupMenuButton(){
		// Show mode 7 is the 3D view, 0 the 2D view
		if ( mMode == FullScreenSurfaceView.SURFACE_IMAGE_MODE_3D ) {
			// The label shows the mode a tap switches to, not the current mode.
			mSwitchModeText.setText("2D");
		} else {
			mSwitchModeText.setText("3D");
		}

		mSwitchModeBt.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				// From 3D the button goes to SURFACE_IMAGE_MODE_2D_LEFT; from any other mode it
				// goes to 3D.
				if ( mMode == FullScreenSurfaceView.SURFACE_IMAGE_MODE_3D ) {
					switchViewMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_LEFT);
					mSwitchModeText.setText("3D");
					Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Fullscreen clicks", "FS: view in 2D", null).build();
					EasyTracker.getInstance(getBaseContext()).send(hitParameters);
				} else {
					switchViewMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_3D);
					mSwitchModeText.setText("2D");
					Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Fullscreen clicks", "FS: view in 3D", null).build();
					EasyTracker.getInstance(getBaseContext()).send(hitParameters);
				}
			}
		});

		enableLikeButton();
		
		mShareBt.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Fullscreen clicks", "FS: share", null).build();
				EasyTracker.getInstance(getBaseContext()).send(hitParameters);

				// Shares plain text holding the sharing URL built from mCurrentId.
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Dorvinor 3D photo!");
				i.putExtra(android.content.Intent.EXTRA_TEXT, ServerUtils.getUrlForImageSharing(mCurrentId));
				startActivity(Intent.createChooser(i, getResources().getString(R.string.share_photo_title))); 
			}
		});
	}

	private void switchViewMode(int mode) {
		// Choosing the current mode does nothing.
		if ( mode != mMode ) {
			mMode = mode;
			GlobalSettings.getInstanceGlobalSettings(this).setShowMode(mMode);

			// The replacement view gets the old view's list and index, so the user stays on the
			// same photo.
			FullScreenSurfaceView newView = new FullScreenSurfaceView(this, mode, mView.getDataList(), mView.getCurrentIndex(), this);

			// removeViewInLayout skips a layout request; the later addView calls trigger one. The
			// drawer is removed and re-added after the new view so it stays on top.
			mainLayout.removeViewInLayout(mView);
			mView = newView;
			mainLayout.removeViewInLayout(mSlidingMenu);
			mainLayout.addView(mView);
			mainLayout.addView(mSlidingMenu);
		}
	}

	/**
	 * Two tabs per photo: position 0 holds the comments for its id, and every other position holds
	 * the details built from the same map.
	 */
	private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {
		private Map<String, String> mInfo;

		public MyFragmentPagerAdapter(FragmentManager fm, Map<String, String> info) {
			super(fm);
			mInfo = info;
		}

		@Override
		public SherlockFragment getItem(int position) {
			if ( position == 0 ) {
				return ImageCommentsFragment.newInstance(mInfo.get("id"));
			} else {
				return ImageFullInfoFragment.newInstance(mInfo.get("id"),mInfo.get("descript"),mInfo.get("tags"),mInfo.get("categor"),mInfo.get("awards"),mInfo.get("views"));
			}
		}

		@Override
		public int getCount() {
			return 2;
		}


		@Override
		public CharSequence getPageTitle(int position) {
			if ( position == 0 ) {
				return getResources().getString(R.string.image_comments_label);
			} else {
				return getResources().getString(R.string.image_photo_info_label);
			}
		}
	}

	private void setNewPhotoStatus(Map<String, String> info) {
		// The drawer is updated only for the photo still shown, but upgradeElement always runs, so
		// the view's record stays fresh after the user moves on.
		if ( info.get("id").equals(mCurrentId) ) {
			mMenuHandle_likes.setText(""+info.get("likes"));
			mMenuHandle_comments_counter.setText(info.get("comments"));
			int commCounter = Integer.parseInt(info.get("comments"));
			
			if ( commCounter == 1)
				mMenuHandle_comments_counter.setText(commCounter+getResources().getString(R.string.image_comment));
			else
				mMenuHandle_comments_counter.setText(commCounter+getResources().getString(R.string.image_comments));

			// enableLikeButton restores the button after a like request has disabled it.
			setLikeButton(info.get("like").equals("1"));
			enableLikeButton();
		}
		mView.upgradeElement(info);
	}

	private void errorDownloadPhotoStatus(String mErrorMessage, Map<String, String> info) {
		// Errors for photos no longer shown are dropped silently.
		if ( info.get("id").equals(mCurrentId) )
			Toast.makeText(this, mErrorMessage, Toast.LENGTH_LONG).show();
	}

	private void setLikeButton(Boolean value) {
		// The icon and mLikeStatus change together, so the next tap sends the opposite state.
		mLikeIcon.setImageResource(value? R.drawable.like_hover : R.drawable.like_normal);
		mLikeStatus = value;
	}

	private void startSendLikeStatus(String mImageId) {
		// Called from onPreExecute on the UI thread; the button is disabled only if the photo is
		// still shown.
		if ( mImageId.equals(mCurrentId) ) {
			disableLikeButton();
		}
	}

	private void doneSendLikeStatus(String mImageId) {
		if ( mImageId.equals(mCurrentId)) {
			// Re-reads the status from the server so the count and flag come from it;
			// setNewPhotoStatus then re-enables the button.
			PhotoStatusLoader ld = new PhotoStatusLoader(this, mCurrentInfo);
			if (Build.VERSION.SDK_INT >= 11) {
				// May cause RejectedExecutionException
				ld.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				ld.execute();
			}
		}
	}

	private void errorSendLikeStatus(String mErrorMessage, String mImageId) {
		if ( mImageId.equals(mCurrentId)) {
			// After the toast, a status reload restores the server's like state and re-enables the
			// button through setNewPhotoStatus.
			Toast.makeText(this, mErrorMessage, Toast.LENGTH_LONG).show();

			PhotoStatusLoader ld = new PhotoStatusLoader(this, mCurrentInfo);
			if (Build.VERSION.SDK_INT >= 11) {
				// May cause RejectedExecutionException
				ld.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				ld.execute();
			}
		}
	}

	/**
	 * The background call sends the user's uid and key, the photo id, and whether its privacy
	 * equals IMAGE_PRIVACY_PRIVATE. A status of "ERR" keeps the message and yields false.
	 */
	private class PhotoStatusLoader extends AsyncTask<Void, Void, Boolean> {
		private String mErrorMessage;
		private Context mContext;
		private Map<String, String> mInfo;
		private ServerAPI.ServerDataPhotoStatusInfo    newInfo;

		public PhotoStatusLoader(Context ctx, Map<String, String> imageInfo) {
			mContext = ctx;
			mInfo = imageInfo;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(mContext);
			
			ServerAPI server = ServerAPI.getInstance(mContext);

			ServerAPI.ServerData data = server.getPhotoStatusInfo(gs.getUserUid(),
					gs.getUserKey(),
					mInfo.get("id"),
					( Integer.parseInt(mInfo.get("privacy")) == ServerUtils.IMAGE_PRIVACY_PRIVATE) );

			if( data.status.equals("ERR") ) {
				mErrorMessage = data.message;
				return false;
			}

			newInfo = (ServerAPI.ServerDataPhotoStatusInfo)data.asset;
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if ( result ) {
				// Values are stored as strings in the shared map, for example like true becomes
				// "1", matching what onShowNewImage parses.
				mInfo.put("likes", ""+newInfo.likes);
				mInfo.put("views", ""+newInfo.views);
				mInfo.put("like", newInfo.like ? "1" : "0");
				mInfo.put("comments", ""+newInfo.commentsCount);
				setNewPhotoStatus(mInfo);
			} else {
				errorDownloadPhotoStatus(this.mErrorMessage, mInfo);
			}
		} 
	}

	private class SendLikeStatus extends AsyncTask<Void, Void, Boolean> {
		private String mErrorMessage;
		private Context mContext;
		private String mImageId;
		/**
		 * The like state to set on the server, already the opposite of the shown state.
		 */
		private Boolean mStatus;

		public SendLikeStatus(Context ctx, String id, Boolean status) {
			mContext = ctx;
			mImageId = id;
			mStatus = status;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request starts, so the button is disabled before
			// any result can arrive.
			startSendLikeStatus(mImageId);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(mContext);

			ServerAPI server = ServerAPI.getInstance(mContext);

			ServerAPI.ServerData data = server.setLike(gs.getUserUid(),
					gs.getUserKey(),
					mImageId,
					mStatus);

			if( data.status.equals("ERR") ) {
				mErrorMessage = data.message;
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if ( result ) {
				doneSendLikeStatus(mImageId);
			} else {
				errorSendLikeStatus(this.mErrorMessage, mImageId);
			}
		}

	}

	@Override
	public void onCardboardTrigger() {
		// Every trigger vibrates for 50 ms as feedback.
		mVibrator.vibrate(50); 
		// A second trigger within 700 ms goes back, a single one goes forward
		if ( isTriggerOncePressed  ) {
			mView.scrollToPrevImage();
			isTriggerOncePressed = false;
		} else {
			isTriggerOncePressed = true;
			// Trace of triggers at 0, 300 and 500 ms: the one at 300 goes back and clears the
			// flag, and the one at 500 sets it again. The runnable from 0 then fires at 700, sees
			// the flag and moves forward; the runnable from 500 finds the flag cleared.
			new Handler().postDelayed( new Runnable() {
				public void run() {
					if (isTriggerOncePressed) {
						mView.scrollToNextImage();
					}
					isTriggerOncePressed = false;
				}
			}, 700);
		}
	}
	
	@Override
	public void onPhotoDownloadStart() {
		Toast.makeText(this, getResources().getString(R.string.image_photo_download_start), Toast.LENGTH_SHORT).show();		
	}

	@Override
	public void onPhotoDownloadDone(String filePath) {
		// The saved file path is appended to the done message.
		Toast.makeText(this, getResources().getString(R.string.image_photo_download_done)+filePath, Toast.LENGTH_SHORT).show();		
	}

	@Override
	public void onPhotoDownloadError(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();		
	}

}
