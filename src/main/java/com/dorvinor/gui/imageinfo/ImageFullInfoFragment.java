/*
 * Shows the details of one image passed in as fragment arguments, with buttons to download the
 * image and to report abuse. newInstance stores six strings in the arguments bundle, and the
 * getters read them back by the same keys. onCreateView wires both buttons, sending an analytics
 * event before each action, and fills five text views, showing a placeholder in the label colour
 * when a value is empty. The download button hands the image ID and the screen size in pixels to a
 * PhotoDownloader, with the host activity as listener when that host is a FullScreenActivity.
 */
package com.dorvinor.gui.imageinfo;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.dorvinor.R;
import com.dorvinor.download.PhotoDownloader;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.abuse.AbuseActivity;
import com.dorvinor.gui.fullscreen.FullScreenActivity;

import java.util.Map;

public class ImageFullInfoFragment extends SherlockFragment{
	/**
	 * These keys are shared by newInstance and the getters; changing one side alone makes the
	 * getter return null.
	 */
	private static final String EXTRA_IMAGE_ID = "info_id";
	private static final String EXTRA_IMAGE_ABOUT = "info_about";
	private static final String EXTRA_IMAGE_TAGS = "info_tags";
	private static final String EXTRA_IMAGE_CATEGORIES = "info_categ";
	private static final String EXTRA_IMAGE_AWARDS = "info_awards";
	private static final String EXTRA_IMAGE_VIEWS = "info_views";
	
	private RelativeLayout mDownloadImageBt;
	private RelativeLayout mAbuseBt;
	private TextView mAbuseText;
	private TextView mAboutTv;
	private TextView mTagsTv;
	private TextView mCategoriesTv;
	private TextView mAwardsTv;
	private TextView mViewsTv;
			
	public String getImageID(){
		return getArguments().getString(EXTRA_IMAGE_ID);
	}
	
	public String getImageAbout(){
		return getArguments().getString(EXTRA_IMAGE_ABOUT);
	}
	
	public String getImageTags(){
		// Separate tags with ', ' instead of ','
		String tags = getArguments().getString(EXTRA_IMAGE_TAGS);
		// For example, "sea,sun" becomes "sea, sun", while a value already written as "sea, sun"
		// becomes "sea,  sun" with two spaces.
		tags = tags.replace(",", ", ");		
		return tags;
	}

	public String getImageCategories(){
		return getArguments().getString(EXTRA_IMAGE_CATEGORIES);
	}

	public String getImageAwards(){
		return getArguments().getString(EXTRA_IMAGE_AWARDS);
	}

	public String getImageViews(){
		return getArguments().getString(EXTRA_IMAGE_VIEWS);
	}
	
	/**
	 * Every value must be non-null, because onCreateView calls length() on each and getImageTags
	 * calls replace, so a null would throw. Empty strings are allowed and are shown as the
	 * none-info text.
	 */
	public static final ImageFullInfoFragment newInstance(
			String ID, 
			String about,
			String tags,
			String categories,
			String awards,
			String views){
		ImageFullInfoFragment f = new ImageFullInfoFragment();
		Bundle bdl = new Bundle();
		bdl.putString(EXTRA_IMAGE_ID, ID);
		bdl.putString(EXTRA_IMAGE_ABOUT, about);
		bdl.putString(EXTRA_IMAGE_TAGS, tags);
		bdl.putString(EXTRA_IMAGE_CATEGORIES, categories);
		bdl.putString(EXTRA_IMAGE_AWARDS, awards);
		bdl.putString(EXTRA_IMAGE_VIEWS, views);
		f.setArguments(bdl);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.image_info_lay, null);
		PhotoDownloader.PhotoDownloaderListener l = null;
		// The cast assumes FullScreenActivity implements PhotoDownloaderListener. Under any other
		// host the listener stays null and is passed to PhotoDownloader as it is.
		if(getActivity() instanceof FullScreenActivity){
			l = (PhotoDownloader.PhotoDownloaderListener)this.getActivity();
		}		
		// Copied into a final local so that the anonymous click listener can capture it.
		final PhotoDownloader.PhotoDownloaderListener downloadListener = l;
		
		//Download image button configuration
		mDownloadImageBt = (RelativeLayout)v.findViewById(R.id.im_info_download);
		mDownloadImageBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> hitParameters = MapBuilder
					    .createEvent("Clicks",     // Event category (required)
					                 "Fullscreen clicks",  // Event action (required)
					                 "FS: Download photo",   // Event label
					                 null)            // Event value
					      .build();
				EasyTracker.getInstance(getActivity()).send(hitParameters);				
				
				// Pass the screen size to the downloader
				DisplayMetrics displaymetrics = new DisplayMetrics();
				// The metrics come from the default display, so width and height are the current
				// screen size in pixels for the present orientation.
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int height = displaymetrics.heightPixels;
				int width = displaymetrics.widthPixels;
								
				// Each click creates and executes a new PhotoDownloader; nothing here stops
				// repeated clicks from starting several downloads at once.
				PhotoDownloader pd = new PhotoDownloader(downloadListener, getImageID(), width, height, getActivity());
				pd.execute();
			}
		});
		
		//Abuse report button configuration
		mAbuseBt = (RelativeLayout)v.findViewById(R.id.im_info_abuse);
		mAbuseText = (TextView)v.findViewById(R.id.im_info_text_abuse);
		// Login state is read only once, when the view is created, so logging in or out takes
		// effect only when the view is rebuilt.
		if(!GlobalSettings.getInstanceGlobalSettings(getActivity()).isLogin()){
			// Grey out the abuse text when not logged in
			mAbuseText.setTextColor(getResources().getColor(R.color.settings_label));
			mAbuseBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast t = Toast.makeText(getActivity(), 
							getResources().getString(R.string.image_must_logged_to_report), 
							Toast.LENGTH_SHORT);
					t.show();					
				}
			});
		}else{
			mAbuseBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, String> hitParameters = MapBuilder
						    .createEvent("Clicks",     // Event category (required)
						                 "Fullscreen clicks",  // Event action (required)
						                 "FS: Report abuse",   // Event label
						                 null)            // Event value
						      .build();
					EasyTracker.getInstance(getActivity()).send(hitParameters);				
					
					Bundle bdl = new Bundle();
					// setParams fills bdl with the image ID, and the bundle is sent under the key
					// par_abuse.
					AbuseActivity.setParams(getImageID(), bdl);
					Intent i = new Intent(getActivity(), AbuseActivity.class);
					i.putExtra("par_abuse",  bdl);
					getActivity().startActivity(i);					
				}
			});
		}
		
		//About text view configuration
		mAboutTv = (TextView)v.findViewById(R.id.im_info_about);
		String about = getImageAbout();
		// An empty value shows the none-info string in the label colour, while a non-empty one
		// sets the text colour explicitly. Tags, categories, awards and views below follow the
		// same pattern.
		if(about.length() == 0){
			mAboutTv.setTextColor(getResources().getColor(R.color.settings_label));
			mAboutTv.setText(getResources().getString(R.string.image_none_info));
		}else{
			mAboutTv.setTextColor(getResources().getColor(R.color.settings_text));
			mAboutTv.setText(about);
		}

		//Tags text view configuration
		mTagsTv = (TextView)v.findViewById(R.id.im_info_tags);
		String tags = getImageTags();
		// The check runs after the comma spacing, which cannot change emptiness, since an empty
		// string stays empty.
		if(tags.length() == 0){
			mTagsTv.setTextColor(getResources().getColor(R.color.settings_label));
			mTagsTv.setText(getResources().getString(R.string.image_none_info));
		}else{
			mTagsTv.setTextColor(getResources().getColor(R.color.settings_text));
			mTagsTv.setText(tags);
		}
		
		//Categories text view configuration
		mCategoriesTv = (TextView)v.findViewById(R.id.im_info_category);
		String categories = getImageCategories();
		if(categories.length() == 0){
			mCategoriesTv.setTextColor(getResources().getColor(R.color.settings_label));
			mCategoriesTv.setText(getResources().getString(R.string.image_none_info));
		}else{
			mCategoriesTv.setTextColor(getResources().getColor(R.color.settings_text));
			mCategoriesTv.setText(categories);
		}

		//Awards text view configuration
		mAwardsTv = (TextView)v.findViewById(R.id.im_info_awards);
		String awards = getImageAwards();
		if(awards.length() == 0){
			mAwardsTv.setTextColor(getResources().getColor(R.color.settings_label));
			mAwardsTv.setText(getResources().getString(R.string.image_none_info));
		}else{
			mAwardsTv.setTextColor(getResources().getColor(R.color.settings_text));
			mAwardsTv.setText(awards);
		}

		//Views text view configuration
		mViewsTv = (TextView)v.findViewById(R.id.im_info_views);
		String views = getImageViews();
		if(views.length() == 0){
			mViewsTv.setTextColor(getResources().getColor(R.color.settings_label));
			mViewsTv.setText(getResources().getString(R.string.image_none_info));
		}else{
			mViewsTv.setTextColor(getResources().getColor(R.color.settings_text));
			mViewsTv.setText(views);
		}
		return v;
	}
}
