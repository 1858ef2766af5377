/*
 * Feeds a grid view with thumbnail cells for a list of string maps, each holding an image id under
 * LIST_ID. getView reuses or inflates a cell sized from a dp value, builds a thumbnail URL from
 * the id and hands it to the shared image loader. When a cell near the end of the list is
 * requested, it notifies the listener, which can append rows through addDataToList. setNewDataList
 * swaps the whole list, and onDestroy releases the list, the loader and the listener.
 */
package com.dorvinor.gui.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvinor.R;
import com.dorvinor.debug.Logger;
import com.dorvinor.server.ServerUtils;
import com.dorvinor.utils.BitmapUtils;
import com.dorvinor.utils.Utils;

import java.util.List;
import java.util.Map;

/**
 * Adapter for grid view
 * 
 */
public class GridAdapter extends BaseAdapter {
    /** Define constants for code */
    public static final String LIST_ID = "id";

    interface GridAdapterListener {
        /** 
         * Notifies that the grid is showing one of its last elements
         */
        public void onLastElement();
    }
    
    /** List of data, be shown into grid view */
    private List<Map<String, String>> mList;
    private GridAdapterListener mListener;
    private ImageLoader imageLoader;
    private Context mContext;
    /** Define size of one image */
    private int mImageViewSize; 
    
    public List<Map<String, String>> getDataList() {
        return mList;    
    }
    
    public GridAdapter(Context context, List<Map<String, String>> list, int size, final GridAdapterListener listener){
        mContext = context;
        mList = list;
        // The size is in dp. newView converts it to pixels for both height and width, so each cell
        // is square.
        mImageViewSize = size;
        mListener = listener;
        imageLoader = ImageLoader.getInstance();
    }
    
    /**
     * Clear image memory cache 
     */
    public void clearImageMemory() {
        imageLoader.clearMemoryCache();
    }
    
    /**
     * Method that appends data to DataList
     * 
     * @param list 
     */
    public void addDataToList(List<Map<String, String>> list) {
        if (list != null) {
            if(Logger.LOGGER_CLASS_TYPE_GRID_ADAPTER){
                Logger.i("GridAdapter", "addDataToList = "+list.size());
            }
            // Appends in place, so the list object passed to the constructor grows as well.
            mList.addAll(list);
            notifyDataSetChanged();
        }
    }
    
    public void setNewDataList(List<Map<String, String>> list) {
        if (list != null) {
            if(Logger.LOGGER_CLASS_TYPE_GRID_ADAPTER){
                Logger.i("GridAdapter", "setNewDataList = "+list.size());
            }
             // Empties the previous list object before dropping it, so any other holder of that
             // list sees it emptied. The new list is then used directly, not copied.
             mList.clear();
            
            mList = list;
            notifyDataSetChanged();
        }
    }
    
    @Override
    public Map<String, String> getItem(int position) {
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
        int count = getCount();
        // Fires for each of the last five positions on every bind, so it can run several times per
        // page. For example, with 40 rows, positions 35 to 39 trigger it, and with fewer than five
        // rows every position does.
        if(position >= count - 5 && mListener != null) {             
            mListener.onLastElement();
        }
        View view = convertView != null? convertView : newView(mContext, parent);
        bindView(position, view);
        return view;
    }

    public void bindView(int position, View view) {
        ImageView itemView = (ImageView) view.findViewById(R.id.itemGridImageView);
        // The row map must contain LIST_ID; the thumbnail URL is derived from that id.
        String url = ServerUtils.getImageUrlFromId(getItem(position).get(LIST_ID), ServerUtils.IMAGE_TYPE_THUMB, 0, 0);
        imageLoader.displayImage(url, itemView, Utils.getOptionsImageLoader());
    }
    
    /**
     * Fabric method: generate row view to represent data from model.
     * @param context
     * @param parent
     * @return
     */
    public View newView(Context context, ViewGroup parent) {
        View resultView = LayoutInflater.from(context).inflate(R.layout.item_gallery_grid, parent, false);
        /** Resize image item */
        LinearLayout layout = (LinearLayout)resultView.findViewById(R.id.itemGalleryLinearLayout);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.height = (int) BitmapUtils.convertDpToPixel(mImageViewSize, context);
        params.width = (int) BitmapUtils.convertDpToPixel(mImageViewSize, context);
        return resultView;
    }
    
    /**
     * Free resource
     */
    public void onDestroy() {
        // After this call, getCount reports 0 and getItem returns null.
        mList = null;
        imageLoader.clearMemoryCache();
        imageLoader = null;
        mListener = null;
    }
}
