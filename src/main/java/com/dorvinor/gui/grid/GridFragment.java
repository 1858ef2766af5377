/*
 * Shows a paged thumbnail grid for the stream URL held in the fragment arguments, loading pages
 * through a GalleryLoader and handing them to a GridAdapter. Column count and thumbnail width are
 * computed only after the GridView has been laid out, because its width is unknown before then.
 * When the adapter reports its last element, the next page is requested unless one is already in
 * flight, as tracked by pageIsDownloading, which the loader callbacks set and clear. The loaded
 * list and scroll position are saved in the instance state and reused after recreation, so the
 * loader is rebuilt with those pages already counted.
 */
package com.dorvinor.gui.grid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvinor.R;
import com.dorvinor.debug.Logger;
import com.dorvinor.global.GalleryLoaderCreator;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.fullscreen.FullScreenActivity;
import com.dorvinor.gui.main.BaseFragment;
import com.dorvinor.gui.main.MainActivity;
import com.dorvinor.utils.BitmapUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GridFragment extends BaseFragment
		implements GalleryLoaderCreator.GalleryLoader.GalleryLoaderListener, GridAdapter.GridAdapterListener{

	// Number of items requested per page
	public final static int GRID_PAGE_SIZE = 70;

	public final static int GRID_CLICK_ACTION_SHOW_PHOTO = 0;
	public final static int GRID_CLICK_ACTION_SHOW_BUY_WINDOW = 1;
	
	private final static int THUMB_SIZE_DP = 125;
	
	private GridView mGridView;
	private GridAdapter mGridAdapter;
	private GalleryLoaderCreator.GalleryLoader mGalleryLoader;
	/**
	 * Set by onDownloadPageStart and cleared on a non-empty page or an error. While it is true,
	 * onLastElement requests nothing, so an empty page leaves it set and stops further paging.
	 */
	private Boolean pageIsDownloading = false;
	
	private RelativeLayout mProgressBar;
	private RelativeLayout mInfoLay;
	private TextView mInfoText;
	
	/**
	 * Holds the width in dp, not pixels. onDestroy resets it to -1 so the next setup always builds
	 * a new adapter.
	 */
	private int mScreenWidth; // Gallery width the adapter was built for
	/**
	 * Guards the layout listener, which fires on every layout pass, so that the grid and adapter
	 * are set up only once per onActivityCreated.
	 */
	private Boolean setupIsDone;
	
	public String getStreamUrl(){
		return getArguments().getString("stream_url");
	}

	public int getClickAction(){
		return getArguments().getInt("grid_click_act");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.grid_gallery, null);
		mGridView = (GridView)v.findViewById(R.id.gridGalleryGridView);
		mProgressBar = (RelativeLayout)v.findViewById(R.id.gridGalleryProgressBar);
		mInfoLay = (RelativeLayout)v.findViewById(R.id.gridGalleryInfoLay);
		mInfoText = (TextView)v.findViewById(R.id.gridGalleryInfoText);
		hideInfoLay();
		return v;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(Logger.LOGGER_CLASS_TYPE_FRAGMENT){
			Logger.v("GridFragment", "onActivityCreated getStreamUrl = " + getStreamUrl() + " savedInstanceState = " + (savedInstanceState == null ? "null" : "not null") );
		}
		
		setupIsDone = false;
		
		final List<Map<String, String>> list;
		if(savedInstanceState != null){
			// Present only when onSaveInstanceState found a non-empty list; otherwise setup
			// creates a fresh loader that downloads the first page.
			list = (List<Map<String, String>>) savedInstanceState.getSerializable("data_list");
		}else{
			list = null;
		}
				
		// To set number of columns by device screen resolution
		ViewTreeObserver vto = mGridView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
		{
		    @Override
		    public void onGlobalLayout() 
		    {
		    	// The width is read here and not in onActivityCreated because the view has no
		    	// measured size before its first layout; it is converted from pixels to dp before
		    	// being passed on.
		    	int galleryWidth = mGridView.getWidth(); // width of imagegrid in pixels
		    	if(!setupIsDone){ 
		    		setupIsDone = true;
			    	setupGridViewAndAdapter(list, 
							(int)BitmapUtils.convertPixelsToDp(galleryWidth, getActivity()),
							getStreamUrl());
			    	// Move list at the position where it was before rotation, once the adapter is set
			    	if(savedInstanceState != null){
			    		// Runs after setupGridViewAndAdapter has attached the adapter, so the
			    		// saved position indexes into the restored list.
			    		mGridView.setSelection(savedInstanceState.getInt("list_position"));
			    	}
		    	}
		    }
		});
				
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The buy window appears only when the click action argument asks for it and
				// billing status is false; if the host is then not a MainActivity, the click does
				// nothing.
				if(getClickAction() == GRID_CLICK_ACTION_SHOW_BUY_WINDOW && 
						!GlobalSettings.getInstanceGlobalSettings(getActivity()).getBillingStatus()){
					// Show buy window if the app has not been purchased
					if(getActivity() instanceof MainActivity){
						((MainActivity)getActivity()).openBuyWindow();
					}
				}else{
					// Open FullScreen activity directly on clicked image
					Bundle bdl = new Bundle();
					// setParams fills bdl with the clicked position, the adapter's current list
					// and the stream URL, and the bundle is sent under the key start_id_fs.
					FullScreenActivity.setParams(position, mGridAdapter.getDataList(), getStreamUrl(), bdl);
					Intent i = new Intent(getActivity() , FullScreenActivity.class);
					i.putExtra("start_id_fs",  bdl);
					getActivity().startActivity(i);
				}
			}			
		});
	}

	private void setupGridViewAndAdapter(final List<Map<String, String>> list, int galleryWidth, String streamUrl){
		int coeff;
		int cols;
    	// For example, 360 dp gives 2 columns with remainder 110, which exceeds 125/4 = 31, so a
    	// third column is added and each thumbnail is 120 dp wide. 600 dp gives 4 columns with
    	// remainder 100, which becomes 5 columns of 120 dp.
    	coeff = galleryWidth % THUMB_SIZE_DP; // Trying resize thumbnails to make full filled gallery
		cols = galleryWidth / THUMB_SIZE_DP;
		if(coeff > THUMB_SIZE_DP/4 || cols < 1){
			cols++;
		}
		// A width of 270 dp gives 2 columns with remainder 20, which is not above 31, so this
		// floor raises it to 3 columns of 90 dp.
		if(cols < 3){ // Minimum filled screen by 3 columns of grid
			cols = 3;
		}
		// Set the number of columns depending on screen orientation
		mGridView.setNumColumns(cols);
		
		// A new adapter is built only on first setup or when the width has changed. The old
		// adapter's list is carried over before that adapter is destroyed, so loaded items survive
		// the rebuild.
		if(mScreenWidth != galleryWidth || mGridAdapter == null){ // Create new Adapter
			mScreenWidth = galleryWidth;
			List<Map<String, String>> data = null;
			
			if(mGridAdapter != null){
				data = mGridAdapter.getDataList();
				mGridAdapter.onDestroy();
				mGridAdapter = null;
			}
			mGridAdapter = new GridAdapter(getActivity(), new ArrayList<Map<String, String>>(),
	    			galleryWidth / cols, this);
			
			if(data != null){ // after rotation using old list to keep old data
				mGridAdapter.setNewDataList(data);
			}
		}else{ // Same width, keep the existing adapter
			if(Logger.LOGGER_CLASS_TYPE_FRAGMENT){
				Logger.v("GridFragment", "resume " + streamUrl + " mGridAdapter = " + (mGridAdapter == null ? "null" : "not null") );
			}	
			if(mGridAdapter == null){
				new RuntimeException("mGridAdapter = null");
			}
		}
		mGridView.setAdapter(mGridAdapter);
				
		// Put data to fill the grid with thumbnails
		if(list != null){ // If it is gallery rotation for example from paused application
			// A saved list replaces any carried-over data. The loader is created with the pages
			// already held: 150 items give ceil(150 / 70) = 3. No download starts here; further
			// pages come through onLastElement.
			mGridAdapter.setNewDataList(list);
			mGalleryLoader = GalleryLoaderCreator.getNewInstanceWithSimpleOffset(getStreamUrl(),
					GRID_PAGE_SIZE,
					(int)Math.ceil((double)list.size()/(double)GRID_PAGE_SIZE), // number of loaded pages
					this, getActivity());
		}else if(mGalleryLoader == null){ 
			mGalleryLoader = GalleryLoaderCreator.getNewInstanceWithSimpleOffset(getStreamUrl(),
					GRID_PAGE_SIZE, this, getActivity());
			mGalleryLoader.downloadNewPage();
		}
	}
	
	@Override
	public void onPause() {
		if(Logger.LOGGER_CLASS_TYPE_FRAGMENT){
			Logger.v("GridFragment", "onPause type = " + getStreamUrl() );
		}
		if(mGridAdapter != null){
			// Thumbnail memory is released on every pause, while the adapter and its list stay in
			// place.
			mGridAdapter.clearImageMemory();
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if(Logger.LOGGER_CLASS_TYPE_FRAGMENT){
			Logger.v("GridFragment", "onDestroy type = " + getStreamUrl() );
		}
		if(mGalleryLoader != null){
			mGalleryLoader.onDestroy();
			mGalleryLoader = null;
		}
		if(mGridAdapter != null){
			mGridAdapter.onDestroy();
			mGridAdapter = null;
		}
		mScreenWidth = -1;
		super.onDestroy();
	}
	
	@Override
	public void refresh(){
		// Clear list and reload the gallery
		mGridAdapter.setNewDataList(new ArrayList<Map<String, String>>());
		// Requires setup to have run, because both the adapter and the loader are used without a
		// null check.
		mGalleryLoader.refreshGallery();	
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(mGridAdapter != null && mGridAdapter.getDataList().size() != 0){ // If gallery is empty saving makes no sense
			outState.putSerializable("data_list",
					(Serializable)mGridAdapter.getDataList());
			if(mGridView != null){
				// Only the first visible position is saved, so after restore that item is scrolled
				// back into view.
				outState.putInt("list_position", mGridView.getFirstVisiblePosition());
			}
		}
		super.onSaveInstanceState(outState);
	}

	// GalleryLoaderListener
	@Override
	public void onDownloadPageStart() {
		pageIsDownloading = true;
		showProgressBar();			
	}

	@Override
	public void onDownloadPageDone(List<Map<String, String>> list) {
		hideProgressBar();
		// An empty page shows the no-photos message only when the grid holds no items at all;
		// otherwise it changes nothing beyond hiding the progress bar.
		if(list.size() != 0){
			hideInfoLay();
			pageIsDownloading = false;
			if(mGridAdapter != null){
				mGridAdapter.addDataToList(list);
			}
		}else{
			if(mGridAdapter != null && mGridAdapter.getCount() == 0){
				showInfoLay(this.getResources().getString(R.string.no_photos));
			}
		}
	}
	
	@Override
	public void onDownloadPageError(String error) {
		pageIsDownloading = false;
		Context ctx = getActivity();
		// getActivity() returns null once the fragment is detached, so the toast is skipped when
		// the callback arrives late.
		if(ctx != null){
			Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
		}
		hideProgressBar();
	}

	//Progress bar functions
	private void showProgressBar(){
		this.mProgressBar.setVisibility(View.VISIBLE);
	}
	
	private void hideProgressBar(){
		this.mProgressBar.setVisibility(View.INVISIBLE);
	}
	
	//Info layout functions
	private void showInfoLay(String info){
		this.mInfoText.setText(info);
		this.mInfoLay.setVisibility(View.VISIBLE);		
	}
	
	private void hideInfoLay(){
		this.mInfoText.setText("");
		this.mInfoLay.setVisibility(View.INVISIBLE);
	}
		
	// GridAdapterListener
	@Override
	public void onLastElement() {
		// Called by the adapter when its last item is reached. mGalleryLoader exists by then,
		// because every path through setupGridViewAndAdapter leaves one in place.
		if(!pageIsDownloading){ 
			mGalleryLoader.downloadNewPage();
		}
	}
}
