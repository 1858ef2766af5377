/*
 * Builds the settings screen: it inflates the layout, caches each setting row and its status
 * label, then, once the activity exists, shows the stored values from GlobalSettings and wires a
 * click handler to each row. Toggle rows flip a boolean, and picker rows open a list dialog whose
 * item index maps to a stored value; each path that stores a change persists it through
 * GlobalSettings, rewrites the status label and sends an analytics event. onCreateView must run
 * before onActivityCreated, because the handlers use the cached view fields and the tracker. A
 * language change restarts MainActivity, and the privacy and logout actions also update the side
 * menu fragment.
 */
package com.dorvinor.gui.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dorvinor.R;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.about.AboutActivity;
import com.dorvinor.gui.fullscreen.FullScreenSurfaceView;
import com.dorvinor.gui.main.BaseFragment;
import com.dorvinor.gui.main.MainActivity;
import com.dorvinor.gui.menu.MenuFragment;
import com.dorvinor.utils.Utils;

import java.util.Locale;
import java.util.Map;

/**
 * Holds no setting values of its own: GlobalSettings is the store, and these fields only keep
 * views and the tracker alive between lifecycle calls and click handlers.
 */
public class SettingsFragment extends BaseFragment {
	/**
	 * Status labels, one per setting row, rewritten whenever the matching setting changes so the
	 * screen always shows the stored value.
	 */
	private TextView mPrivacyStat;
	private TextView mAnaglyphStat;
	private TextView mFlippedStat;
	private TextView mParallaxStat;
	private TextView mLanguageStat;
	private TextView mModeStat;
	private TextView mCacheStat;
	
	/**
	 * Clickable rows; each gets one listener in onActivityCreated, and two of them (logout and
	 * anaglyph type) may be hidden by visibility changes.
	 */
	private RelativeLayout mPrivacyButton;
	private RelativeLayout mAnaglyphButton;
	private RelativeLayout mFlippedMode;
	private RelativeLayout mParallaxBt;
	private RelativeLayout mLanguageBt;
	private RelativeLayout mCacheButton;
	private RelativeLayout mModeButton;
	private RelativeLayout mClearButton;
	private RelativeLayout mAboutButton;
	private RelativeLayout mLogoutButton;
	
	/**
	 * Dividers that are hidden or shown together with the logout row and the anaglyph-type row, so
	 * no stray separator remains when a row is gone.
	 */
	private View mLogoutDivider;
	private View mAnaglyphDivider;
	
	/**
	 * Set in onActivityCreated before any listener is attached, so every handler can send events
	 * through it; it is null until then.
	 */
	private EasyTracker mTracker;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout's root is not attached here; the framework
		// attaches the returned view to the container.
		View v = inflater.inflate(R.layout.settings_lay, null);
				
        // Every id looked up here must exist in settings_lay, since later code calls methods on
        // these fields without null checks.
        mPrivacyButton = (RelativeLayout) v.findViewById(R.id.setting_privacy_lay);
        mAnaglyphButton = (RelativeLayout) v.findViewById(R.id.setting_anaglyph_mode_lay);
        mFlippedMode = (RelativeLayout) v.findViewById(R.id.setting_flipped_mode_lay);
        mParallaxBt = (RelativeLayout) v.findViewById(R.id.setting_parallax_ctrl_lay);
        mLanguageBt = (RelativeLayout) v.findViewById(R.id.settings_language_lay);
        mCacheButton = (RelativeLayout) v.findViewById(R.id.setting_disk_cache_lay);
        mModeButton = (RelativeLayout) v.findViewById(R.id.setting_3d_mode_lay);
        mClearButton = (RelativeLayout) v.findViewById(R.id.setting_clear_lay);
        mAboutButton = (RelativeLayout) v.findViewById(R.id.setting_about_lay);
        mLogoutButton = (RelativeLayout) v.findViewById(R.id.setting_logout_lay);        
        
        mPrivacyStat = (TextView) v.findViewById(R.id.setting_privacy_stat);
        mAnaglyphStat = (TextView) v.findViewById(R.id.setting_anaglyph_mode_stat);
        mFlippedStat = (TextView) v.findViewById(R.id.setting_flipped_mode_stat);
        mParallaxStat = (TextView) v.findViewById(R.id.setting_parallax_ctrl_stat);
        mLanguageStat = (TextView) v.findViewById(R.id.setting_language_stat);
        mModeStat = (TextView) v.findViewById(R.id.setting_3d_mode_stat);
        mCacheStat = (TextView) v.findViewById(R.id.setting_disk_cache_stat);        
        
        mLogoutDivider = v.findViewById(R.id.setting_logout_divider);
        mAnaglyphDivider = v.findViewById(R.id.setting_anaglyph_mode_div);
        
        return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so all view fields below are already filled in.
		super.onActivityCreated(savedInstanceState);
   
        // Obtained first so the tracker is ready before any click handler can be triggered.
        mTracker = EasyTracker.getInstance(getActivity());
		// Declared final so the anonymous listeners below can capture it; every read and write of
		// a setting in this fragment goes through this one object.
		final GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(getActivity());
		
		// The logout row and its divider are removed only when no user is logged in; otherwise
		// they keep their layout visibility.
		if(!gs.isLogin()){
			mLogoutButton.setVisibility(View.GONE);
			mLogoutDivider.setVisibility(View.GONE);
		}
		
		// True privacy mode means all content is shown, false means safe content only; the label
		// is picked from that flag.
		mPrivacyStat.setText((gs.getPrivacyMode() ? getResources().getString(R.string.adult_content_all) :  getResources().getString(R.string.adult_content_safe)));
        mPrivacyButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {

            	// Reads the current flag and writes its opposite, so each tap alternates between
            	// the two states; the label and event always match the newly stored value.
            	if(gs.getPrivacyMode()){
            		gs.setPrivacyMode(false);
            		mPrivacyStat.setText(getResources().getString(R.string.adult_content_safe));

            		Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set \"Safe only\" content", null).build();
        			mTracker.send(hitParameters);
            	} else {
            		gs.setPrivacyMode(true);
            		mPrivacyStat.setText(getResources().getString(R.string.adult_content_all));

            		Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set \"All\" content", null).build();
        			mTracker.send(hitParameters);
            	}

            	// The side menu is looked up on each tap rather than cached; when it is not
            	// present, only the stored setting and label change. Otherwise its adult item
            	// follows the new privacy value and its selection is set back to the settings
            	// entry.
            	MenuFragment mf = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.menu_frame_id);
            	if(mf != null){
            		mf.showAdultItem(gs.getPrivacyMode());
            		mf.setMenuSelection(MenuFragment.LEFT_MENU_ITEM_SETTINGS);
            	}
            	
            }
        });
        
        // Flipped mode
        mFlippedStat.setText((gs.flippedTypeIsClick() ? getResources().getString(R.string.flipped_mode_side_tap) : getResources().getString(R.string.flipped_mode_swipe)));
        // Same toggle pattern as privacy: a true flag means side-tap flipping, a false flag means
        // swipe, and each tap stores the opposite.
        mFlippedMode.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	if (gs.flippedTypeIsClick()) {
                	gs.setFlippedTypeAsClick(false);
                	mFlippedStat.setText(getResources().getString(R.string.flipped_mode_swipe));

                	Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Swipe", null).build();
        			mTracker.send(hitParameters);
            	} else {
            		gs.setFlippedTypeAsClick(true);
            		mFlippedStat.setText(getResources().getString(R.string.flipped_mode_side_tap));

            		Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Side tap", null).build();
        			mTracker.send(hitParameters);
            	}
            	
            }
        });
        
        // Parallax control
        mParallaxStat.setText((gs.parallaxIsControl() ? getResources().getString(R.string.parallax_mode_volume_button) : getResources().getString(R.string.parallax_mode_none)));
        // Toggles volume-button parallax control on or off with the same read, invert and store
        // pattern as the rows above.
        mParallaxBt.setOnClickListener(new OnClickListener() {        	
        	@Override
            public void onClick(final View v) {
            	if (gs.parallaxIsControl()) {
                	gs.setParallaxControl(false);
                	mParallaxStat.setText(getResources().getString(R.string.parallax_mode_none));

                	Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set parallax control NO", null).build();
        			mTracker.send(hitParameters);
            	} else {
            		gs.setParallaxControl(true);
            		mParallaxStat.setText(getResources().getString(R.string.parallax_mode_volume_button));
            		
            		Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set parallax control YES", null).build();
        			mTracker.send(hitParameters);
            	}
            }
        });
        
        
        // Language setting
        mLanguageStat.setText(getAppLanguageName(gs));
        // The label above comes from getAppLanguageName, which also writes the detected language
        // code back into GlobalSettings before this dialog can be opened.
        mLanguageBt.setOnClickListener(new OnClickListener() 
        {
            
            @Override
            public void onClick(View v) {
            	// The order here fixes the dialog indices: 0 English, 1 German, 2 Spanish,
            	// 3French, 4 Russian, 5 Polish, and the switch below must follow that order.
            	CharSequence[] items = {getResources().getString(R.string.language_eng), getResources().getString(R.string.language_deu),
								getResources().getString(R.string.language_esp),getResources().getString(R.string.language_fra),
								getResources().getString(R.string.language_rus),getResources().getString(R.string.language_pol)} ;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getActivity().getResources().getString(R.string.language));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Uses the activity resources so the locale change applies to the
						// resources the whole screen reads from.
						Resources res = getActivity().getResources();
						DisplayMetrics dm = res.getDisplayMetrics();
						// The old code is kept to decide whether a restart is needed; newLanguage
						// starts equal to it, so an index outside 0..5 changes nothing and
						// restarts nothing.
						String oldLanguage = gs.getLanguageSelection();
						String newLanguage = oldLanguage;
						
						// Each case builds a Locale from a two-letter code, writes it into the
						// current Configuration and pushes it back with updateConfiguration and
						// the current display metrics. Then it stores the code, sets the label and
						// sends an event.
						switch(item) {
						case 0:
							newLanguage = "en";
							// The Configuration returned by getConfiguration is changed in place
							// and then handed back, so later string lookups through these
							// resources use the new locale.
							Configuration conf = res.getConfiguration();
							conf.locale = new Locale(newLanguage);
							res.updateConfiguration(conf, dm);
							gs.setLanguageSelection(newLanguage);
							mLanguageStat.setText(getResources().getString(R.string.language_eng));
							
							Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set language ENG", null).build();
				        	mTracker.send(hitParameters);
							
							break;
						case 1:
							newLanguage = "de";
							Configuration conf1 = res.getConfiguration();
							conf1.locale = new Locale(newLanguage);
							res.updateConfiguration(conf1, dm);
							gs.setLanguageSelection(newLanguage);
							mLanguageStat.setText(getResources().getString(R.string.language_deu));
							
							Map<String, String> hitParameters1 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set language DEU", null).build();
				        	mTracker.send(hitParameters1);
							
							break;
						case 2:
							newLanguage = "es";
							Configuration conf2 = res.getConfiguration();
							conf2.locale = new Locale(newLanguage);
							res.updateConfiguration(conf2, dm);
							gs.setLanguageSelection(newLanguage);
							mLanguageStat.setText(getResources().getString(R.string.language_esp));
							
							Map<String, String> hitParameters2 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set language ESP", null).build();
				        	mTracker.send(hitParameters2);
							
							break;
						case 3:
							newLanguage = "fr";
							Configuration conf3 = res.getConfiguration();
							conf3.locale = new Locale(newLanguage);
							res.updateConfiguration(conf3, dm);
							gs.setLanguageSelection(newLanguage);
							mLanguageStat.setText(getResources().getString(R.string.language_fra));
							
							Map<String, String> hitParameters3 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set language FRA", null).build();
				        	mTracker.send(hitParameters3);
							
							break;
						case 4:
							newLanguage = "ru";
							Configuration conf4 = res.getConfiguration();
							conf4.locale = new Locale(newLanguage);
							res.updateConfiguration(conf4, dm);
							gs.setLanguageSelection(newLanguage);
							mLanguageStat.setText(getResources().getString(R.string.language_rus));
							
							Map<String, String> hitParameters4 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set language RUS", null).build();
				        	mTracker.send(hitParameters4);

							break;
						case 5:
							newLanguage = "pl";
							Configuration conf5 = res.getConfiguration();
							conf5.locale = new Locale(newLanguage);
							res.updateConfiguration(conf5, dm);
							gs.setLanguageSelection(newLanguage);
							mLanguageStat.setText(getResources().getString(R.string.language_pol));
							
							Map<String, String> hitParameters5 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set language POL", null).build();
				        	mTracker.send(hitParameters5);
							
							break;
						}
						
						// Restarts only on a real change: with "en" stored, picking index 2 gives
						// "es", which differs, so the activity is finished and MainActivity is
						// started again to rebuild every view in Spanish. Picking English again
						// leaves the activity running.
						if (!newLanguage.equals(oldLanguage)) {							
							getActivity().finish();
							Intent screenToBeShown = new Intent(getActivity(), MainActivity.class);
							startActivity(screenToBeShown);
						}
					}
				});
				// The dialog is created and shown on each tap; nothing keeps a reference to it
				// after this.
				AlertDialog alert = builder.create();
				alert.show();
            }
        });
        
        
        // A stored size of exactly 1024*1024*1024 (1073741824 bytes) means unlimited. Any other
        // size is divided by 1024 twice and shown in megabytes, so 26214400 bytes shows as 25
        // followed by the MB suffix string.
        mCacheStat.setText((gs.getDiscCacheSizeByte() == 1024*1024*1024 ? getResources().getString(R.string.size_cache_unlimited) : gs.getDiscCacheSizeByte()/1024/1024 + getResources().getString(R.string.size_cache_mb)));
        mCacheButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// Dialog indices: 0 is 10 MB, 1 is 25 MB, 2 is 50 MB, 3 is 250 MB, 4 is unlimited,
            	// matching the switch cases below.
            	CharSequence[] items = { getResources().getString(R.string.size_cache_10mb), getResources().getString(R.string.size_cache_25mb), 
        								getResources().getString(R.string.size_cache_50mb), getResources().getString(R.string.size_cache_250mb), 
        								getResources().getString(R.string.size_cache_unlimited) } ;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getActivity().getResources().getString(R.string.size_cache_title));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch(item) {
						case 0:
							// Sizes are stored in bytes as MB times 1024*1024, so 10 MB is
							// 10485760 bytes.
							gs.setDiscCacheSizeByte(1024*1024*10);
							mCacheStat.setText(getResources().getString(R.string.size_cache_10mb));
							
							Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set 10 Mb cache", null).build();
				        	mTracker.send(hitParameters);
							
							break;
						case 1:
							gs.setDiscCacheSizeByte(1024*1024*25);
			            	mCacheStat.setText(getResources().getString(R.string.size_cache_25mb));
			            	
							Map<String, String> hitParameters1 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set 25 Mb cache", null).build();
				        	mTracker.send(hitParameters1);
							
							break;
						case 2:
							gs.setDiscCacheSizeByte(1024*1024*50);
			            	mCacheStat.setText(getResources().getString(R.string.size_cache_50mb));
			            	
							Map<String, String> hitParameters2 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set 50 Mb cache", null).build();
				        	mTracker.send(hitParameters2);
							
							break;
						case 3:
							gs.setDiscCacheSizeByte(1024*1024*250);
			            	mCacheStat.setText(getResources().getString(R.string.size_cache_250mb));
			            	
							Map<String, String> hitParameters3 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set 250 Mb cache", null).build();
				        	mTracker.send(hitParameters3);
							
							break;
						case 4:
							// Unlimited is stored as the same 1073741824-byte value that the label
							// check on opening compares against, so the screen reads it back as
							// unlimited.
							gs.setDiscCacheSizeByte(1024*1024*1024);
			            	mCacheStat.setText(getResources().getString(R.string.size_cache_unlimited));
			            	
							Map<String, String> hitParameters4 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Unlimited cache", null).build();
				        	mTracker.send(hitParameters4);
							
							break;
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
            }
        });
        
        // 3D mode: 1 anaglyph, 2 parallel, 3 crossed, 4 wiggle, 5 sensor wiggle, 6 native, 8 Google Cardboard
        int defaultValue = FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_ANAGLYPH;
    	if (Utils.checkAvailableNative3D(getActivity())) {
    		defaultValue = FullScreenSurfaceView.SURFACE_IMAGE_MODE_NATIVE_3D;
    	}
    	
        int mode = gs.get3DMode(defaultValue);
        String modeName = "";
        // Maps the stored mode to its label. Only anaglyph also makes the anaglyph-type row and
        // divider visible; any other mode leaves them as the layout sets them, and a value no case
        // matches leaves the label empty.
        switch (mode) {
		case FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_ANAGLYPH:
			modeName = getResources().getString(R.string.three_d_mode_anaglyph);
			mAnaglyphButton.setVisibility(View.VISIBLE);
			mAnaglyphDivider.setVisibility(View.VISIBLE);
			break;
		case FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_PARALLEL:
			modeName = getResources().getString(R.string.three_d_mode_parallel);
			break;
		case FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_CROSSED:
			modeName = getResources().getString(R.string.three_d_mode_crossed);
			break;
		case FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_WIGGLE:
			modeName = getResources().getString(R.string.three_d_mode_wiggle);
			break;
		case FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_SENSOR_WIGGLE:
			modeName = getResources().getString(R.string.three_d_mode_sensor_wiggle);
			break;
		case FullScreenSurfaceView.SURFACE_IMAGE_MODE_NATIVE_3D:
			modeName = getResources().getString(R.string.three_d_mode_native);
			break;
		case FullScreenSurfaceView.SURFACE_IMAGE_MODE_3D_GOOGLE_CARDBOARD:
			modeName = getResources().getString(R.string.three_d_mode_google_cardboard);
			break;
		}
        mModeStat.setText(modeName);
        mModeButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// The dialog order differs from the numeric mode constants: 0 native, 1 Cardboard,
            	// 2 anaglyph, 3 crossed, 4 parallel, 5 wiggle, 6 sensor wiggle. The switch indices
            	// follow this list, not the constants.
            	CharSequence[] items = {getResources().getString(R.string.three_d_mode_native), getResources().getString(R.string.three_d_mode_google_cardboard), 
            								getResources().getString(R.string.three_d_mode_anaglyph), getResources().getString(R.string.three_d_mode_crossed),
            								getResources().getString(R.string.three_d_mode_parallel), getResources().getString(R.string.three_d_mode_wiggle), 
            								getResources().getString(R.string.three_d_mode_sensor_wiggle)} ;
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getActivity().getResources().getString(R.string.three_d_mode_title));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The anaglyph-type row is hidden first, and only the branches that end in
						// anaglyph mode show it again, so it is visible exactly when anaglyph is
						// the stored mode.
						mAnaglyphButton.setVisibility(View.GONE);
						mAnaglyphDivider.setVisibility(View.GONE);
						switch(item) {
						case 0:
							// Native 3D is checked again at selection time; on an unsupported
							// device the choice becomes anaglyph, a toast explains why, and the
							// anaglyph event is sent instead of the native one.
							if (Utils.checkAvailableNative3D(getActivity())) {
								gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_NATIVE_3D);
								mModeStat.setText(getResources().getString(R.string.three_d_mode_native));
								
								Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Native 3D mode", null).build();
					        	mTracker.send(hitParameters);
							} else {
								gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_ANAGLYPH);
								mModeStat.setText(getResources().getString(R.string.three_d_mode_anaglyph));
								
								Toast.makeText(getActivity(), getResources().getString(R.string.not_support_view_mode), Toast.LENGTH_LONG).show();
								
								Map<String, String> hitParameters1 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Anaglyph mode", null).build();
					        	mTracker.send(hitParameters1);
					        	
					        	// Shown again because this fallback path stores anaglyph mode,
					        	// which uses the anaglyph-type row.
					        	mAnaglyphButton.setVisibility(View.VISIBLE);
					        	mAnaglyphDivider.setVisibility(View.VISIBLE);
							}
							break;
							
						case 1:
							// Cardboard and the other non-anaglyph modes below only store the
							// mode, set the label and send an event, leaving the anaglyph row
							// hidden from the reset at the top.
							gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_3D_GOOGLE_CARDBOARD);
							mModeStat.setText(getResources().getString(R.string.three_d_mode_google_cardboard));
							
							Map<String, String> hitParameters1 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Google Cardboard mode", null).build();
				        	mTracker.send(hitParameters1);
				        	
				        	break;
				        	
						case 2:
							// Picking anaglyph directly stores it and brings back the
							// anaglyph-type row that was hidden at the start of this handler.
							gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_ANAGLYPH);
							mModeStat.setText(getResources().getString(R.string.three_d_mode_anaglyph));
							
							Map<String, String> hitParameters2 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Anaglyph mode", null).build();
				        	mTracker.send(hitParameters2);
				        	
				        	mAnaglyphButton.setVisibility(View.VISIBLE);
				        	mAnaglyphDivider.setVisibility(View.VISIBLE);
							
				        	break;
				        	
						case 3:
							gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_CROSSED);
							mModeStat.setText(getResources().getString(R.string.three_d_mode_crossed));
							
							Map<String, String> hitParameters3 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Crossed mode", null).build();
				        	mTracker.send(hitParameters3);
				        	
				        	break;
				        	
						case 4:
							gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_PARALLEL);
							mModeStat.setText(getResources().getString(R.string.three_d_mode_parallel));
							
							Map<String, String> hitParameters4 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Parallel mode", null).build();
				        	mTracker.send(hitParameters4);
				        	
				        	break;
				        	
						case 5:
							gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_WIGGLE);
							mModeStat.setText(getResources().getString(R.string.three_d_mode_wiggle));
							
							Map<String, String> hitParameters5 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Wiggle mode", null).build();
				        	mTracker.send(hitParameters5);
				        	
				        	break;
				        	
						case 6:
							gs.set3DMode(FullScreenSurfaceView.SURFACE_IMAGE_MODE_2D_SENSOR_WIGGLE);
							mModeStat.setText(getResources().getString(R.string.three_d_mode_sensor_wiggle));
							
							Map<String, String> hitParameters6 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Sensor wiggle mode", null).build();
				        	mTracker.send(hitParameters6);
				        	
				        	break;
				        		
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
            }
        });
        
        // Anaglyph type: 0 Dubois, 1 red-blue, 2 monochrome, 3 color, 4 half color, 5 optimized
        String anaglyphName = "";
        // Maps the stored anaglyph type to its label; a value matching no constant leaves the
        // label empty.
        switch (gs.getAnaglyphType()) {
        case GlobalSettings.ANAGLYPH_TYPE_RED_BLUE:
        	anaglyphName = getResources().getString(R.string.anaglyph_mode_redblue);
        	break;
        case GlobalSettings.ANAGLYPH_TYPE_MONOCHROME:
        	anaglyphName = getResources().getString(R.string.anaglyph_mode_monochrome);
        	break;
        case GlobalSettings.ANAGLYPH_TYPE_COLOR:
        	anaglyphName = getResources().getString(R.string.anaglyph_mode_color);
        	break;
        case GlobalSettings.ANAGLYPH_TYPE_HALF_COLOR:
        	anaglyphName = getResources().getString(R.string.anaglyph_mode_halfcolor);
        	break;
        case GlobalSettings.ANAGLYPH_TYPE_OPTIMIZED:
        	anaglyphName = getResources().getString(R.string.anaglyph_mode_optimized);
        	break;
        case GlobalSettings.ANAGLYPH_TYPE_DUBOIS:
        	anaglyphName = getResources().getString(R.string.anaglyph_mode_dubois);
        	break;
        }
        mAnaglyphStat.setText(anaglyphName);
        mAnaglyphButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {

            	// The dialog indices are 0 Dubois, 1 color, 2 half color, 3 optimized, 4
            	// monochrome, 5 red-blue. This order differs from the constant order in the
            	// comment above, and the switch below follows the dialog order.
            	CharSequence[] items = {getResources().getString(R.string.anaglyph_mode_dubois), getResources().getString(R.string.anaglyph_mode_color), 
											getResources().getString(R.string.anaglyph_mode_halfcolor), getResources().getString(R.string.anaglyph_mode_optimized), 
											getResources().getString(R.string.anaglyph_mode_monochrome), getResources().getString(R.string.anaglyph_mode_redblue)} ;
									
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getActivity().getResources().getString(R.string.anaglyph_mode_title));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch(item) {
						case 0:
							// Each case stores the GlobalSettings constant for its item, not the
							// dialog index, so reordering this list needs only the switch cases to
							// be changed with it.
							gs.setAnaglyphType(GlobalSettings.ANAGLYPH_TYPE_DUBOIS);
							mAnaglyphStat.setText(getResources().getString(R.string.anaglyph_mode_dubois));
							
							Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Anaglyph Dubois", null).build();
				        	mTracker.send(hitParameters);
				        	
							break;
							
						case 1:
							gs.setAnaglyphType(GlobalSettings.ANAGLYPH_TYPE_COLOR);
							mAnaglyphStat.setText(getResources().getString(R.string.anaglyph_mode_color));
							
							Map<String, String> hitParameters1 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Anaglyph Color", null).build();
				        	mTracker.send(hitParameters1);
				        	
				        	break;
				        	
						case 2:
							gs.setAnaglyphType(GlobalSettings.ANAGLYPH_TYPE_HALF_COLOR);
							mAnaglyphStat.setText(getResources().getString(R.string.anaglyph_mode_halfcolor));
							
							Map<String, String> hitParameters2 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Anaglyph Half color", null).build();
				        	mTracker.send(hitParameters2);
				        	
				        	break;
				        	
						case 3:
							gs.setAnaglyphType(GlobalSettings.ANAGLYPH_TYPE_OPTIMIZED);
							mAnaglyphStat.setText(getResources().getString(R.string.anaglyph_mode_optimized));
							
							Map<String, String> hitParameters3 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Anaglyph Optimized", null).build();
				        	mTracker.send(hitParameters3);
				        	
				        	break;
				        	
						case 4:
							gs.setAnaglyphType(GlobalSettings.ANAGLYPH_TYPE_MONOCHROME);
							mAnaglyphStat.setText(getResources().getString(R.string.anaglyph_mode_monochrome));
							
							Map<String, String> hitParameters4 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Anaglyph Monochrome", null).build();
				        	mTracker.send(hitParameters4);
				        	
				        	break;
				        	
						case 5:
							gs.setAnaglyphType(GlobalSettings.ANAGLYPH_TYPE_RED_BLUE);
							mAnaglyphStat.setText(getResources().getString(R.string.anaglyph_mode_redblue));
							
							Map<String, String> hitParameters5 = MapBuilder.createEvent("Clicks", "Settings clicks", "St: set Anaglyph Red-Blue", null).build();
				        	mTracker.send(hitParameters5);
				        	
				        	break;
				        	
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

            }
        });
        
        
        // Clear
        mClearButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {

            	// One listener serves both dialog buttons, and which tells them apart; only the
            	// positive button clears the cache, toasts and sends an event.
            	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            	    @Override
            	    public void onClick(DialogInterface dialog, int which) {
            	        switch (which){
            	        case DialogInterface.BUTTON_POSITIVE:
            	            // The clearing is done by Utils, which is passed the activity; the
            	            // confirmation toast follows only after that call returns.
            	            Utils.clearDiscCache(getActivity());
            	            
            	            Toast.makeText(getActivity(), getResources().getString(R.string.clear_cache_done), Toast.LENGTH_LONG).show();
            	            
            	            Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Settings clicks", "St: Cache was cleared!", null).build();
            	        	mTracker.send(hitParameters);
            	        	
            	            break;

            	        case DialogInterface.BUTTON_NEGATIVE:
            	            //No button clicked
            	            break;
            	        }
            	    }
            	};

            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            	// The builder chain creates and shows the confirmation in one expression, with the
            	// same listener attached to Yes and No.
            	builder.setMessage(getActivity().getResources().getString(R.string.clear_cache_title)).setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
            	    .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
            	
            }
        });
        
        // About
        mAboutButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	    // The event is sent before the About screen starts, so it is recorded even
            	    // though this activity then goes to the background.
            	    Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Settings clicks", "St: Open About page", null).build();
        			mTracker.send(hitParameters);
            	    // An explicit intent is aimed at AboutActivity through setClass with the
            	    // current activity as its context.
            	    Intent i = new Intent();
            	    i.setClass(getActivity(), AboutActivity.class);
            	    getActivity().startActivity(i);
            }
        });
        
        // Logout
        mLogoutButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {

            	// Same two-button confirmation as clearing the cache; only Yes logs out.
            	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            	    @Override
            	    public void onClick(DialogInterface dialog, int which){
            	        switch (which){
            	        case DialogInterface.BUTTON_POSITIVE:
            	            // On confirmation the event is sent first, then the host logs out and
            	            // switches to the profile screen. The casts need the host activity to
            	            // be a MainActivity.
            	            Map<String, String> hitParameters = MapBuilder.createEvent("Clicks", "Settings clicks", "St: Logout", null).build();
            	        	mTracker.send(hitParameters);
            	            
            	        	((MainActivity)getActivity()).logout();
            	            ((MainActivity)getActivity()).switchContent(MenuFragment.LEFT_MENU_ITEM_PROFILE);
            	            
                        	// After the content switch, the side menu, if present, is moved to the
                        	// profile item so its selection matches the screen now shown.
                        	MenuFragment mf = (MenuFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.menu_frame_id);
                        	if(mf != null){
                        		mf.setMenuSelection(MenuFragment.LEFT_MENU_ITEM_PROFILE);
                        	}
            	            break;

            	        case DialogInterface.BUTTON_NEGATIVE:
            	            //No button clicked
            	            break;
            	        }
            	    }
            	};

            	// The logout confirmation is built and shown the same way as the cache
            	// confirmation, using its own listener and title string.
            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            	builder.setMessage(getActivity().getResources().getString(R.string.logout_title)).setPositiveButton(getResources().getString(R.string.button_yes), dialogClickListener)
            	    .setNegativeButton(getResources().getString(R.string.button_no), dialogClickListener).show();
            }
        });

	}
	
	/**
	 * Derives the display name from the language of the current resource configuration, not from
	 * the stored choice. As a side effect it writes the matching code into GlobalSettings, so the
	 * stored selection is brought in line with the active locale each time the screen opens.
	 */
	private String getAppLanguageName(GlobalSettings gs){
		String lang = "";
		// getLanguage gives the locale's language code, such as "de" for a German configuration;
		// that code drives the chain of checks below.
		String locale = getActivity().getResources().getConfiguration().locale.getLanguage();
		
		// The checks use contains and run in this order: a code of "de" gives the German name and
		// stores "de". Any code matching none of them, such as "it", falls through to English and
		// stores "en".
		if(locale.contains("en")) {
			lang = getResources().getString(R.string.language_eng);
			gs.setLanguageSelection("en");
		} else if(locale.contains("de")){
			lang = getResources().getString(R.string.language_deu);
			gs.setLanguageSelection("de");
		} else if(locale.contains("es")){
			lang = getResources().getString(R.string.language_esp);
			gs.setLanguageSelection("es");
		} else if(locale.contains("fr")){
			lang = getResources().getString(R.string.language_fra);
			gs.setLanguageSelection("fr");
		} else if(locale.contains("ru")){
			lang = getResources().getString(R.string.language_rus);
			gs.setLanguageSelection("ru");
		} else if(locale.contains("pl")){
			lang = getResources().getString(R.string.language_pol);
			gs.setLanguageSelection("pl");
		} else {
			lang = getResources().getString(R.string.language_eng);
			gs.setLanguageSelection("en");
		}
		
		// The returned name is only used for the label; the stored code has already been written
		// in the branch taken above.
		return lang;
	}
}
