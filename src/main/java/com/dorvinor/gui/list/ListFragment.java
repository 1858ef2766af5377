/*
 * Shows a paged photo list whose gallery loader fetches pages of 20 by page offset. Setup waits
 * for the first layout pass, which supplies the list width, then builds a ListPhotosAdapter and
 * either restores a saved list or requests the first page. The loader reports through the start,
 * done and error callbacks, which drive the progress bar, the info text and the pageIsDownloading
 * flag. The adapter's onLastElement asks for the next page only when no download is in flight.
 * Item taps and comment buttons open FullScreenActivity with the whole list and the chosen
 * position.
 */
package com.dorvinor.gui.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvinor.R;
import com.dorvinor.debug.Logger;
import com.dorvinor.global.GalleryLoaderCreator;
import com.dorvinor.gui.fullscreen.FullScreenActivity;
import com.dorvinor.gui.main.BaseFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListFragment extends BaseFragment implements ListPhotosAdapter.ListPhotosAdapterListener, GalleryLoaderCreator.GalleryLoader.GalleryLoaderListener{

	/**
	 * Created in setupListViewAndAdapter and released in onDestroy; refresh and onLastElement
	 * assume it already exists.
	 */
	private GalleryLoaderCreator.GalleryLoader mGalleryLoader;

	/**
	 * Also turns a restored item count into pages already loaded, for example 45 items gives
	 * ceil(45 / 20) = 3.
	 */
	public static final int LIST_PAGE_SIZE = 20;

	private int mScreenWidth;

	private ListPhotosAdapter mListAdapter;

	/**
	 * Set in onDownloadPageStart and cleared only by a non-empty page or an error, so an empty
	 * page leaves it set and paging stops there.
	 */
	private Boolean pageIsDownloading = false;
	/**
	 * Reset in onActivityCreated so the layout listener runs setup once per view; the listener
	 * stays registered and fires on every later layout.
	 */
	private Boolean setupIsDone;

	private ListView mListView;
	private RelativeLayout mProgressBar;
	private RelativeLayout mInfoLay;
	private TextView mInfoText;

	@Override
	public String getStreamUrl() {
		Bundle bdl = this.getArguments();
		// Requires arguments carrying "stream_url" to be set before any lifecycle call that reads
		// it.
		return bdl.getString("stream_url");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		View v = inflater.inflate(R.layout.list_gallery, null);
		
		mListView = (ListView) v.findViewById(R.id.listGalleryListView);
		mProgressBar = (RelativeLayout) v.findViewById(R.id.listGalleryProgressBar);
		mInfoLay = (RelativeLayout) v.findViewById(R.id.listGalleryInfoLay);
		mInfoText = (TextView) v.findViewById(R.id.listGalleryInfoText);
		
		// Starts hidden; it is shown only when a page comes back empty while the adapter holds
		// nothing.
		hideInfoLay();
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if(Logger.LOGGER_CLASS_TYPE_FRAGMENT){
			Logger.v("ListFragment", "onActivityCreated "
					+ "getStreamUrl = " + getStreamUrl()
					+ " savedInstanceState = " + (savedInstanceState == null?"null":"not null"));
		}

		setupIsDone = false;

		List<Map<String, String>> dataList = null;
		int selection = 0;
		if(savedInstanceState != null){
			// Both keys exist only if onSaveInstanceState saw a non-empty list; otherwise dataList
			// stays null and getInt gives 0, so a fresh download follows.
			dataList = (List<Map<String, String>>) savedInstanceState.getSerializable("data_list");
			selection = savedInstanceState.getInt("list_position");
		}

		// Copied to finals so the anonymous layout listener can capture them.
		final List<Map<String, String>> list = dataList;
		final int initialSelection = selection;

		// The adapter needs the list width, which is only known after the first layout pass
		mListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int screenWidth = mListView.getWidth();
				if(!setupIsDone){
					setupIsDone = true;            
					setupListViewAndAdapter(list, screenWidth, getStreamUrl(), initialSelection);
				}
			}

		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bdl = new Bundle();
				// Passes the adapter's current list and the tapped position so the viewer can open
				// at the same photo and keep paging by simple offset.
				FullScreenActivity.setParams(position, mListAdapter.getDataList(), getStreamUrl(), bdl, FullScreenActivity.GALLERY_LOADER_TYPE_SIMPLE_OFFSET);
				Intent i = new Intent(getActivity(), FullScreenActivity.class);
				i.putExtra("start_id_fs", bdl);
				getActivity().startActivity(i);
			}
		});

	}

	/**
	 * Any existing adapter hands its items to the new one before being destroyed, and restored
	 * data then replaces them. A new loader is made from restored data without downloading, or
	 * else is created and asked for a first page only when none exists yet.
	 */
	private void setupListViewAndAdapter(List<Map<String, String>> dataList, int screenWidth, String streamUrl, int selection){

		List<Map<String, String>> data = null;

		if(mListAdapter != null){
			data = mListAdapter.getDataList();
			mListAdapter.onDestroy();
			mListAdapter = null;
		}

		mListAdapter = new ListPhotosAdapter(getActivity(), new ArrayList<Map<String, String>>(), screenWidth, ListFragment.this);

		if(data != null){
			mListAdapter.setNewDataList(data);
		}

		mListView.setAdapter(mListAdapter);

		if(dataList != null){
			mListAdapter.setNewDataList(dataList);

			mGalleryLoader = GalleryLoaderCreator.getNewInstanceWithSimpleOffset(getStreamUrl(), LIST_PAGE_SIZE, (int) Math.ceil((double) dataList.size() / (double) LIST_PAGE_SIZE), ListFragment.this, getActivity());

			// Called after setAdapter, because the list needs its adapter before it can move to a
			// position.
			mListView.setSelection(selection);
		} else if(mGalleryLoader == null){

			mGalleryLoader = GalleryLoaderCreator.getNewInstanceWithSimpleOffset(getStreamUrl(), LIST_PAGE_SIZE, ListFragment.this, getActivity());
			mGalleryLoader.downloadNewPage();
		}
	}

	@Override
	public void onPause() {
		if(Logger.LOGGER_CLASS_TYPE_FRAGMENT){
			Logger.v("ListFragment", "onPause type = " + getStreamUrl());
		}

		if(mListAdapter != null){
			// Frees image memory held by the adapter while the fragment is off screen.
			mListAdapter.clearImageMemory();
		}

		super.onPause();
	}

	@Override
	public void onDestroy() {
		if(Logger.LOGGER_CLASS_TYPE_FRAGMENT){
			Logger.v("ListFragment", "onDestroy type = " + getStreamUrl());
		}

		if(mGalleryLoader != null){
			mGalleryLoader.onDestroy();
			mGalleryLoader = null;
		}

		if(mListAdapter != null){
			mListAdapter.onDestroy();
			mListAdapter = null;
		}

		mScreenWidth = -1;

		super.onDestroy();
	}

	@Override
	public void refresh() {
		// Clears the shown items first so the reloaded pages are not appended to stale ones.
		mListAdapter.setNewDataList(new ArrayList<Map<String,String>>());
		mGalleryLoader.refreshGallery();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// An empty list is not saved, which makes a recreated fragment start a fresh download
		// instead of restoring nothing.
		if(mListAdapter != null && mListAdapter.getDataList().size() != 0){
			outState.putSerializable("data_list", (Serializable) mListAdapter.getDataList());

			if(mListView != null){
				// Only the first visible position is kept, so restore scrolls to that row rather
				// than to the exact pixel offset.
				outState.putInt("list_position", mListView.getFirstVisiblePosition());
			}
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDownloadPageStart() {
		pageIsDownloading = true;
		showProgressBar();
	}

	@Override
	public void onDownloadPageDone(List<Map<String, String>> list) {
		hideProgressBar();

		// A non-empty page clears any info message and re-enables paging before its items are
		// appended.
		if(list.size() != 0){
			hideInfoLay();
			pageIsDownloading = false;

			if(mListAdapter != null){
				mListAdapter.addDataToList(list);
			}
		} else {
			// The "No images" message appears only when nothing at all is loaded; an empty page
			// after earlier content ends paging silently.
			if(mListAdapter != null && mListAdapter.getCount() == 0){
				showInfoLay("No images...");
			}
		}
	}

	@Override
	public void onDownloadPageError(String error) {
		pageIsDownloading = false;

		Context ctx = getActivity();
		// getActivity is null once the fragment is detached, so the toast is skipped in that case.
		if(ctx != null){
			Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
		}

		this.hideProgressBar();
	}

	private void showProgressBar(){
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgressBar(){
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	private void showInfoLay(String info){
		mInfoText.setText(info);
		mInfoLay.setVisibility(View.VISIBLE);
	}

	private void hideInfoLay(){
		mInfoText.setText("");
		mInfoLay.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onLastElement() {
		// Skips the request while a page is loading, so repeated end-of-list hits do not start
		// overlapping downloads.
		if(!pageIsDownloading){
			mGalleryLoader.downloadNewPage();
		}
	}

	@Override
	public void onCommentsButtonClick(int photoPosition) {
		Bundle bdl = new Bundle();
		// Opens the viewer at the photo whose comments button was pressed, passing an extra true
		// argument and the simple-offset loader type; the Bundle travels under the "start_id_fs"
		// extra.
		FullScreenActivity.setParams(photoPosition, mListAdapter.getDataList(), getStreamUrl(), bdl, true, FullScreenActivity.GALLERY_LOADER_TYPE_SIMPLE_OFFSET);
		Intent i = new Intent(getActivity(), FullScreenActivity.class);
		i.putExtra("start_id_fs", bdl);
		getActivity().startActivity(i);
	}

}
