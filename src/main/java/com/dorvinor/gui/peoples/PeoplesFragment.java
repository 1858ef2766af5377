package com.dorvinor.gui.peoples;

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
import com.dorvinor.gui.main.BaseFragment;
import com.dorvinor.gui.profile.ProfileActivity;
import com.dorvinor.utils.BitmapUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Grid of people from a stream URL given in the arguments. Pages of GRID_PAGE_SIZE are loaded as
 * the user scrolls near the end.
 */
public class PeoplesFragment extends BaseFragment implements PeoplesLoader.PeoplesLoaderListener,
		PeoplesAdapter.PeoplesAdapterListener {

	private static final int THUMB_SIZE_DP = 125;
	public static final int GRID_PAGE_SIZE = 70;

	private GridView mGridView;
	private RelativeLayout mProgressBar;
	private RelativeLayout mInfoLay;
	private TextView mInfoText;

	/**
	 * Width in dp the adapter was built for. It is 0 at first and -1 after onDestroy, so the next
	 * setup always builds a new adapter.
	 */
	private int mScreenWidth;
	private Boolean setupIsDone;
	private PeoplesAdapter mPeoplesAdapter;
	private PeoplesLoader mPeoplesLoader;
	/**
	 * Set when a page starts and cleared on error or on a non-empty page. After an empty page it
	 * stays true, so onLastElement stops asking for more.
	 */
	private Boolean pageIsDownloading = false;

	public String getPeoplesStreamUrl() {
		return this.getArguments().getString("peopl_stream_url");
	}

	// ///////////////// Smart activity methods //////////////////////////

	/**
	 * Creating the root view of the SherlockFragment and find inner controls.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.grid_gallery, null);
		mGridView = (GridView) v.findViewById(R.id.gridGalleryGridView);
		mProgressBar = (RelativeLayout) v.findViewById(R.id.gridGalleryProgressBar);
		mInfoLay = (RelativeLayout) v.findViewById(R.id.gridGalleryInfoLay);
		mInfoText = (TextView) v.findViewById(R.id.gridGalleryInfoText);

		hideInfoLay();

		return v;
	}

	/**
	 * Initializing the PeoplesFragment.
	 */
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		setupIsDone = false;

		// Getting previously saved data
		List<Map<String, String>> dataList;
		if (savedInstanceState != null) {
			dataList = (List<Map<String, String>>) savedInstanceState.getSerializable("data_list");
		} else {
			dataList = null;
		}

		// Bind the GridView to width changes witch is trigered in the method
		// onGlobalLayout()
		ViewTreeObserver vto = mGridView.getViewTreeObserver();
		final List<Map<String, String>> list = dataList;
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Width in pixels. It is converted to dp before setup.
				int width = mGridView.getWidth();
				// Remember that this method may be called several times, but
				// only for one time
				// we need to setup the mGridView controls. So setupIsDone
				// boolean is used.
				if (!setupIsDone) {
					// Set before setup so that later layout passes skip it.
					setupIsDone = true;
					setupGridViewAndAdapter(list,
							(int) BitmapUtils.convertPixelsToDp(width, getActivity()),
							getPeoplesStreamUrl());
					// After rotation list position restoring, once the adapter is set
					if (savedInstanceState != null) {
						mGridView.setSelection(savedInstanceState.getInt("list_position"));
					}
				}
			}
		});

		// Grid gallery items click listener
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, String> peopInfo = mPeoplesAdapter.getItem(position);

				String userId = peopInfo.get(PeoplesLoader.LIST_ID);

				Bundle bdl = new Bundle();
				ProfileActivity.setParams(userId, bdl);
				Intent intent = new Intent(getActivity(), ProfileActivity.class);

				intent.putExtra("start_id_profile", bdl);

				getActivity().startActivity(intent);

			}
		});

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Setup the mGrdaView width and adapter and Loader. When orientation changed, the items sizes
	 * should be changed too and the adapter should be replaced with a new one. The content of
	 * GridView must be untouched.
	 * 
	 * @param dataList
	 * @param galleryWidth
	 * @param streamNeedUrl
	 */
	private void setupGridViewAndAdapter(List<Map<String, String>> dataList, int galleryWidth,
			String streamNeedUrl) {

		// 360dp gives 2 full columns with 110dp left over (more than 31.25), so 3. Widths under 3
		// columns, including 0, are raised to 3.
		int balance = galleryWidth % THUMB_SIZE_DP;
		int colNum = (galleryWidth / THUMB_SIZE_DP);
		if (balance > THUMB_SIZE_DP * 0.25 || colNum < 1) {
			colNum++;
		}
		if (colNum < 3) {
			colNum = 3;
		}

		mGridView.setNumColumns(colNum);

		// The adapter is rebuilt only when the width changes. Its data is moved to the new
		// adapter.
		if (mScreenWidth != galleryWidth || mPeoplesAdapter == null) {
			mScreenWidth = galleryWidth;
			List<Map<String, String>> data = null;
			if (mPeoplesAdapter != null) {
				// Remember the current data list, cos it will be lost after
				// onDestroy method below
				data = mPeoplesAdapter.getDataList();
				// Destroy the old adapter for proper canceling all it's inner
				// works
				mPeoplesAdapter.onDestroy();
				mPeoplesAdapter = null;
			}
			mPeoplesAdapter = new PeoplesAdapter(getActivity(),
					new ArrayList<Map<String, String>>(), galleryWidth / colNum, this);
			if (data != null) {
				mPeoplesAdapter.setNewDataList(data);
			}
		} else {
			if (mPeoplesAdapter == null) {
				new RuntimeException("mGridAdapter = null");
			}
		}

		// setting the mGridAdapter if needed
		mGridView.setAdapter(mPeoplesAdapter);
		// A restored list starts no download here. The next request comes from onLastElement.
		if (dataList != null) {
			mPeoplesAdapter.setNewDataList(dataList);

			mPeoplesLoader = new PeoplesLoader(getPeoplesStreamUrl(), GRID_PAGE_SIZE, dataList
					.size() / GRID_PAGE_SIZE + 1, this, getActivity());
		} else {
			// Fresh start: the first page is fetched now. An existing loader is kept as it is.
			if (mPeoplesLoader == null) {
				mPeoplesLoader = new PeoplesLoader(getPeoplesStreamUrl(), GRID_PAGE_SIZE, this,
						getActivity());
				mPeoplesLoader.downloadNewPage();
			}
		}
	}

	/**
	 * Destroying the fragment and all related components.
	 */
	@Override
	public void onDestroy() {
		// The loader is cancelled first so that no page is delivered to a destroyed adapter.
		if (mPeoplesLoader != null) {
			mPeoplesLoader.onDestroy();
			mPeoplesLoader = null;
		}
		if (mPeoplesAdapter != null) {
			mPeoplesAdapter.onDestroy();
			mPeoplesAdapter = null;
		}
		mScreenWidth = -1;
		super.onDestroy();
	}

	/**
	 * Called when a user want to reload the gallery.
	 */
	@Override
	public void refresh() {
		// Clears the grid, then the loader starts again from page 0.
		mPeoplesAdapter.setNewDataList(new ArrayList<Map<String, String>>());
		mPeoplesLoader.refreshGallery();
	}

	/**
	 * Callback for the SaveInstanceState. Saves the current list position and the people list.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (mPeoplesAdapter != null) {
			// Saved only when non-empty. Without saved data, getInt for "list_position" returns 0.
			if (mPeoplesAdapter.getDataList().size() != 0) {
				// The cast relies on the adapter's list being an ArrayList.
				outState.putSerializable("data_list",
						(Serializable) mPeoplesAdapter.getDataList());
				if (mGridView != null) {
					outState.putInt("list_position", mGridView.getFirstVisiblePosition());
				}
			}
		}
		super.onSaveInstanceState(outState);
	}

	// ////////////////// Interface methods for the PeoplesLoader

	@Override
	public void onDownloadPageStart() {
		pageIsDownloading = true;
		showProgressBar();
	}

	@Override
	public void onDownloadPageDone(List<Map<String, String>> list) {
		hideProgressBar();
		// An empty page shows the info text only when nothing has been loaded at all.
		if (list.size() != 0) {
			hideInfoLay();
			pageIsDownloading = false;
			mPeoplesAdapter.addDataToList(list);
		} else {
			if (mPeoplesAdapter.getCount() == 0) {
				showInfoLay(getResources().getString(R.string.no_people));
			}
		}
	}

	@Override
	public void onDownloadPageError(String errorMessage) {
		pageIsDownloading = false;
		Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
		hideProgressBar();
	}

	// ////////////////////// Control the ProgressBar

	private void showProgressBar() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgressBar() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	private void showInfoLay(String info) {
		mInfoText.setText(info);
		mInfoLay.setVisibility(View.VISIBLE);
	}

	private void hideInfoLay() {
		mInfoText.setText("");
		mInfoLay.setVisibility(View.INVISIBLE);
	}

	// //////////////// Method invoked when grid adapter has reached the last 5 items
	// ////////////////////// of the list /////////////////////////////

	@Override
	public void onLastElement() {
		if (!pageIsDownloading) {
			mPeoplesLoader.downloadNewPage();
		}
	}

}
