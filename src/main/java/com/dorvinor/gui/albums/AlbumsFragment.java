package com.dorvinor.gui.albums;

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

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dorvinor.R;
import com.dorvinor.gui.main.BaseFragment;
import com.dorvinor.gui.upload.ShowAlbumsActivity;
import com.dorvinor.utils.BitmapUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fragment for to contain AlbumGridView and perform loading albums
 * 
 */
public class AlbumsFragment extends BaseFragment implements
        AlbumsAdapter.AlbumsAdapterListener, AlbumsLoader.AlbumsLoaderListener {

    // Set numbers of loaded images from server for every page
    public static final int GRID_PAGE_SIZE = 70;

    /**
     * Target cell width in dp, used to derive the column count.
     */
    private static final int THUMB_SIZE_DP = 125;

    private GridView mGridView;
    private AlbumsAdapter mAlbumsAdapter;
    private RelativeLayout mProgressBar;
    private RelativeLayout mInfoLay;
    private TextView mInfoText;

    private Boolean setupIsDone;

    private Boolean pageIsDownloading = false;

    private int mScreenWidth;

    private AlbumsLoader mAlbumsLoader;

    // Constants for determine what will be done by click
    public static final int ALBUM_CLICK_ACTION_SHOW = 0;
    public static final int ALBUM_CLICK_ACTION_RETURN_INFO = 1;

    // Get start url from bundle params
    public String getAlbumsStreamUrl() {
        return getArguments().getString(
                "alb_stream_url");
    }

    // Get click action as int from bundle params
    public int getClickAction() {
        return getArguments()
                .getInt("alb_click_act");
    }

    // Create View
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.grid_gallery, null);
        mGridView = (GridView) v.findViewById(R.id.gridGalleryGridView);
        mProgressBar = (RelativeLayout) v
                .findViewById(R.id.gridGalleryProgressBar);
        mInfoLay = (RelativeLayout) v.findViewById(R.id.gridGalleryInfoLay);
        mInfoText = (TextView) v.findViewById(R.id.gridGalleryInfoText);

        hideInfoLay();

        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        // Reset on every activity creation so the grid is set up once after the first layout pass.
        setupIsDone = false;

        List<Map<String, String>> dataList = null;

        if (savedInstanceState != null) {
            dataList = (List<Map<String, String>>) savedInstanceState
                    .getSerializable("data_list");
        }

        // Get width of grid view (this will be made strictly after creation of
        // view hierarchy)
        // Than setup grid view and adapter and make first loading
        final List<Map<String, String>> list = dataList;
        ViewTreeObserver vto = mGridView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                final int galleryWidth = mGridView.getWidth();
                // onGlobalLayout fires on every layout pass and the listener is never removed, so
                // this flag keeps setup to the first pass. Width is converted from pixels to dp
                // before the column math.
                if (!setupIsDone) {
                    setupIsDone = true;
                    setupGridViewAndAdapter(
                            list,
                            (int) BitmapUtils.convertPixelsToDp(galleryWidth,
                                    getActivity()), getAlbumsStreamUrl());
                    // The saved position is set once the adapter is in place
                    if (savedInstanceState != null) {
                        mGridView.setSelection(savedInstanceState.getInt("list_position"));
                    }
                }
            }
        });

        // Any other click action leaves the grid without an item click listener.
        if (getClickAction() == ALBUM_CLICK_ACTION_SHOW) {
            // If click action is show than start new activity for view album
            // information
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {

                    // Get which album was click
                    Map<String, String> albumInfo = mAlbumsAdapter
                            .getItem(position);

                    // Store information about album as params that require
                    // activity intent
                    Bundle bdl = new Bundle();
                    // Album map values for id, title, au_name and au_id are passed as they are,
                    // and absent keys become null.
                    ShowAlbumActivity.setParams(albumInfo.get("id"),
                            albumInfo.get("title"), albumInfo.get("au_name"),
                            albumInfo.get("au_id"), bdl);

                    // Start activity for open new Intent
                    Intent i = new Intent(getActivity(),
                            ShowAlbumActivity.class);
                    i.putExtra("start_id_album", bdl);

                    // Start activity
                    getActivity().startActivity(i);
                }
            });

        } else if (getClickAction() == ALBUM_CLICK_ACTION_RETURN_INFO) {
            // If click action is return info finish activity
            // with album info as result
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    Map<String, String> albumInfo = mAlbumsAdapter
                            .getItem(position);

                    SherlockFragmentActivity act = (SherlockFragmentActivity) getActivity();
                    // Only ShowAlbumsActivity gets the album id and title back. Any other host
                    // just closes without a result.
                    if (act instanceof ShowAlbumsActivity) {
                        // Send intent to calling activity
                        ((ShowAlbumsActivity) act).finishWithResult(albumInfo
                                .get("id"), albumInfo.get("title"));
                    } else {
                        // Otherwise just finish activity
                        act.finish();
                    }

                }
            });
        }

        super.onActivityCreated(savedInstanceState);
    }

    // This method make setup grid view and adapter
    // If grid view width change just replace and notify data changes of adapter
    private void setupGridViewAndAdapter(List<Map<String, String>> dataList,
            int galleryWidth, String streamUrl) {

        // Calculate number of columns
        int remainWidth = galleryWidth % THUMB_SIZE_DP;
        // A partial column counts once the leftover exceeds a quarter cell (31 dp). For example,
        // 360 dp gives 2 full columns with 110 dp left, so 3. 400 dp gives 3 columns with 25 dp
        // left, so it stays 3. Fewer than 3 is raised to 3.
        int colNum = galleryWidth / THUMB_SIZE_DP;
        if (remainWidth > (THUMB_SIZE_DP / 4) || colNum < 1) {
            colNum = colNum + 1;
        }

        if (colNum < 3) {
            // Set minimal cols count to 3
            colNum = 3;
        }

        mGridView.setNumColumns(colNum);

        // The adapter's cell size depends on width. A changed width rebuilds it with size
        // galleryWidth / colNum (360 / 3 = 120 dp) and carries the loaded items over.
        if (mScreenWidth != galleryWidth || mAlbumsAdapter == null) {
            mScreenWidth = galleryWidth;
            List<Map<String, String>> data = null;
            if (mAlbumsAdapter != null) {
                // Return adapter data and free adapter
                data = mAlbumsAdapter.getDataList();
                mAlbumsAdapter.onDestroy();
                mAlbumsAdapter = null;
            }
            mAlbumsAdapter = new AlbumsAdapter(getActivity(),
                    new ArrayList<Map<String, String>>(),
                    (galleryWidth / colNum), this);

            if (data != null) {
                mAlbumsAdapter.setNewDataList(data);
            }

        } else {
            if (mAlbumsAdapter == null) {
                RuntimeException e = new RuntimeException(
                        "mGridAdapter = null");
            }
        }

        mGridView.setAdapter(mAlbumsAdapter);

        // Data restored from saved state replaces the adapter's items, and the loader is built to
        // resume, so no page is requested here.
        if (dataList != null) {
            // Set new data and create loader with already downloaded data
            mAlbumsAdapter.setNewDataList(dataList);
            // With 140 saved albums the value passed is 140 / 70 + 1 = 3, and with 100 it is 2.
            mAlbumsLoader = new AlbumsLoader(getAlbumsStreamUrl(), GRID_PAGE_SIZE, 
                    dataList.size() / GRID_PAGE_SIZE + 1, this, getActivity());
            
            if (getClickAction() == ALBUM_CLICK_ACTION_RETURN_INFO) {
                // Don't skip null albums when returning album info
                mAlbumsLoader.setSkipNullAlbums(false);
            }

        } else {
            // Call new loader and download new page if needed
            if (mAlbumsLoader == null) {
                // A fresh start creates the loader once and requests the first page. A width
                // change with an existing loader keeps that loader.
                mAlbumsLoader = new AlbumsLoader(getAlbumsStreamUrl(),
                        GRID_PAGE_SIZE, this, getActivity());
                
                if (getClickAction() == ALBUM_CLICK_ACTION_RETURN_INFO) {
                    // Don't skip null albums when returning album info
                    mAlbumsLoader.setSkipNullAlbums(false);
                }
                
                mAlbumsLoader.downloadNewPage();
            }
        }
    }

    @Override
    public void onDestroy() {

        // Destroy loader and adapter
        if (mAlbumsLoader != null) {
            mAlbumsLoader.onDestroy();
            mAlbumsLoader = null;
        }

        if (mAlbumsAdapter != null) {
            mAlbumsAdapter.onDestroy();
            mAlbumsAdapter = null;
        }

        // -1 matches no real width, so the next setup always builds a new adapter.
        mScreenWidth = -1;

        super.onDestroy();
    }

    /**
     * Requires setup to have run, because the adapter and loader are both null before the first
     * layout and after onDestroy.
     */
    @Override
    public void refresh() {
        // Delete data from adapter and reload gallery
        mAlbumsAdapter.setNewDataList(new ArrayList<Map<String, String>>());
        mAlbumsLoader.refreshGallery();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Save all data to bundle
        if (mAlbumsAdapter != null
                && mAlbumsAdapter.getDataList().size() != 0) {

            // Saved only when items exist, and the cast requires the adapter's list to be
            // Serializable.
            outState.putSerializable("data_list",
                    (Serializable) mAlbumsAdapter.getDataList());

            if (mGridView != null) {
                outState.putInt("list_position",
                        mGridView.getFirstVisiblePosition());
            }
        }

        super.onSaveInstanceState(outState);
    }

    // AlbumsAdapterListener method for determine is necessary load new page
    @Override
    public void onLastElement() {
        // Skips requests while a page is in flight, since the adapter calls this on every bind
        // near the end.
        if (!pageIsDownloading)
            mAlbumsLoader.downloadNewPage();
    }

    // AlbumsLoaderListener methods
    @Override
    public void onDownloadPageStart() {
        pageIsDownloading = true;
        showProgressBar();
    }

    @Override
    public void onDownloadPageDone(List<Map<String, String>> list,
            Boolean lastPage) {

        hideProgressBar();

        // On the last page pageIsDownloading stays true, so scrolling requests no further page.
        if (!lastPage) {
            hideInfoLay();
            pageIsDownloading = false;
            mAlbumsAdapter.addDataToList(list);
        }

        if (mAlbumsAdapter != null) {
            // The empty message appears only when nothing has been loaded at all.
            if (mAlbumsAdapter.getCount() == 0) {
                showInfoLay("No albums...");
            }
        }
    }

    @Override
    public void onDownloadPageError(String errorMessage) {
        // Clearing the flag lets the next scroll near the end retry the page.
        pageIsDownloading = false;
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        hideProgressBar();
    }

    // Display/hide progress bar
    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    // Display/hide info
    private void showInfoLay(String info) {
        mInfoText.setText(info);
        mInfoLay.setVisibility(View.VISIBLE);
    }

    private void hideInfoLay() {
        mInfoText.setText("");
        mInfoLay.setVisibility(View.INVISIBLE);
    }
}
