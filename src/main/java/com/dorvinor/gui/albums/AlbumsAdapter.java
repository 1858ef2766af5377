/*
 * Feeds a grid of album cells from a list of string maps, each holding a cover id, title and
 * count. Cells are inflated as squares of a size given in dp and reused when the grid offers a
 * recycled view. Binding loads the cover thumbnail through the shared image loader. When the grid
 * asks for any of the last five positions the adapter notifies the listener so the owner can fetch
 * another page, and onDestroy drops the list, loader and listener.
 */
package com.dorvinor.gui.albums;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvinor.R;
import com.dorvinor.server.ServerUtils;
import com.dorvinor.utils.BitmapUtils;
import com.dorvinor.utils.Utils;

import java.util.List;
import java.util.Map;

/**
 * Adapter for album grid view
 *
 */
public class AlbumsAdapter extends BaseAdapter {

    // List of albums
    private List<Map<String, String>> mList;
    private Context mContext;
    private AlbumsAdapterListener mListener;
    private int mImageViewSize;
    private ImageLoader imageLoader;

    /**
     * Map keys read for each album when a cell is bound.
     */
    private static final String LIST_COVER_ID = "cov_id";
    private static final String LIST_TITLE = "title";
    private static final String LIST_COUNT = "count";

    public List <Map<String, String>> getDataList() {
        return mList;
    }

    /**
     * Called from getView for every bind near the end, possibly many times for the same page, so
     * the implementer must ignore repeats while a page is loading.
     */
    public interface AlbumsAdapterListener {
        void onLastElement();
    }

    public AlbumsAdapter(Context context, List<Map<String, String>> list, int  imageViewSizeDp,
            AlbumsAdapterListener listener) {

        this.mContext = context;
        this.mList = list;
        this.mImageViewSize = imageViewSizeDp;
        this.mListener = listener;

        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Appends a page to the current list in place; a null page is ignored.
     */
    public void addDataToList(List<Map<String, String>> list) {

        if (list != null) {
            mList.addAll(list);
            notifyDataSetChanged();
        }
    }

    /**
     * The previous list object is emptied in place before the adapter switches to the new one;
     * null is ignored.
     */
    public void setNewDataList(List<Map<String, String>> list) {

        if (list != null) {
            mList.clear();
            mList = list;
            notifyDataSetChanged();
        }
    }

    @Override
    public Map<String, String> getItem(int position) {
        // After onDestroy the list is null, so the count is zero and no cells are requested.
        return mList != null ? mList.get(position) : null;
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int count = getCount();

        // Check position if we near to end of list

        if (position >= (count - 5) && mListener != null) {
            // Inform to listener when we near end of list
            mListener.onLastElement();
        }

        View view;

        // A recycled cell already has its square size set, so only its data is bound again.
        if (convertView != null) {
            view = convertView;
        } else {
            view = newView(mContext, parent);
        }

        bindView(position, view);

        return view;
    }

    public void bindView(int position, View view) {
        final Map<String, String> map = getItem(position);

        final ImageView itemView = (ImageView) view.findViewById(R.id.album_cover);
        final String url = ServerUtils.getImageUrlFromId(map.get(LIST_COVER_ID), ServerUtils.IMAGE_TYPE_THUMB, 0, 0);
        imageLoader.displayImage(url, itemView, Utils.getOptionsImageLoader());

        final TextView title = (TextView) view.findViewById(R.id.album_title);
        title.setText(map.get(LIST_TITLE));

        final TextView count = (TextView) view.findViewById(R.id.album_count);
        count.setText(map.get(LIST_COUNT));
    }

    public View newView(Context context, ViewGroup parent) {
        final View resultView = LayoutInflater.from(context)
                .inflate(R.layout.item_albums_grid, parent, false);

        final RelativeLayout layout = (RelativeLayout) resultView.findViewById(R.id.album_lay);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        // Both sides come from the same dp size converted to pixels for this device, which makes
        // each cover area square.
        params.height = (int) BitmapUtils.convertDpToPixel(mImageViewSize, context);
        params.width = (int) BitmapUtils.convertDpToPixel(mImageViewSize, context);

        return resultView;
    }

    public void onDestroy() {
        mList = null;
        // Clears the memory cache of the shared loader instance, which drops every image it holds,
        // not just this grid's covers.
        imageLoader.clearMemoryCache();
        imageLoader = null;
        mListener = null;
    }

}
