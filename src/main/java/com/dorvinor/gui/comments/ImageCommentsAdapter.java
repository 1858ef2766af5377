/*
 * Backs a list view of image comments, where each row shows the commenter's avatar, loaded by URL
 * through the shared image loader, plus the user name, date text and comment body read from a
 * string map. Rows come from a list of maps keyed by the LIST_ constants. Callers append pages
 * with addDataToList or swap the whole list with setNewDataList. Drawing any of the last five rows
 * calls the listener, which gives the owner a hook to fetch more as the user scrolls.
 */
package com.dorvinor.gui.comments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvinor.R;
import com.dorvinor.server.ServerUtils;
import com.dorvinor.utils.Utils;

import java.util.List;
import java.util.Map;

public class ImageCommentsAdapter extends BaseAdapter{
	/**
	 * These key strings equal those of CommentsLoader, so its page maps can be added here
	 * unchanged.
	 */
	public static final String LIST_USER_ID		= "u_id";
	public static final String LIST_USER_NAME	= "u_name";
	public static final String LIST_CREATED		= "created";
	public static final String LIST_COMM		= "comm_body";
	
	private List<Map<String, String>> mList;
	private Context mContext;
	private ImageLoader imageLoader;
	private ImageCommentsAdapterListener mListener;

	// ---------------------------------------------------------------------------
	public List<Map<String, String>> getDataList(){
		return mList;
	}
	
	// ---------------------------------------------------------------------------
	public ImageCommentsAdapter( Context context, List<Map<String, String>> list, ImageCommentsAdapterListener listener ){
		mContext = context;
		mList = list;
		mListener = listener;
		imageLoader = ImageLoader.getInstance();
	}
	
    // ---------------------------------------------------------------------------
	public void addDataToList( List<Map<String, String>> list	){
		// A null page is ignored; otherwise rows are appended in order and the view is told to
		// redraw.
		if ( list != null ) {
			mList.addAll( list );	
			notifyDataSetChanged();
		}
	}
	
    // ---------------------------------------------------------------------------
	public void setNewDataList( List<Map<String, String>> list	){
		if ( list != null ) {
			// The old list object is emptied before the reference is swapped, so any other holder
			// of it also sees it empty. The new list is used directly, not copied.
			mList.clear();
			mList = list;
			notifyDataSetChanged();
		}
	}
	
    // ---------------------------------------------------------------------------
	@Override
	public Map<String, String> getItem(int position) {
		// Returns null when there is no list, as after onDestroy.
		if ( mList != null) 
			return  mList.get( position );
		else
			return null;
	}

    // ---------------------------------------------------------------------------
	@Override
	public int getCount() {

		return ( mList != null ) ?		mList.size() : 0;
	}

    // ---------------------------------------------------------------------------
	@Override
	public long getItemId(int position) {

		return position;
	}
	
    // ---------------------------------------------------------------------------
    @Override
    public View getView( int position, View convertView, ViewGroup parent) {
    	// Ask for more comments when one of the last five rows is shown
    	int count = getCount();
		// With 20 rows, positions 15 to 19 each fire the callback, and it fires every time such a
		// row is drawn, so the listener may be called many times for one page. With five or fewer
		// rows, every row fires it.
		if (position >= count - 5){
			mListener.onLastElement();
		}
		
    	View view;
    	// A recycled row view is only rebound, which saves inflating a new layout for each row.
    	if ( convertView != null ) 
    	{
    		view = convertView;
    	} 
    	else{
    		view = newView( mContext, parent );
    	}
    	bindView(position, view);
    	return view;
    }
    
    // ---------------------------------------------------------------------------
    public void bindView(int position, View view) {
    	
		ImageView avatar = (ImageView) view.findViewById(R.id.comm_avatar);
		// The avatar URL is built from the commenter's user id, and the display options come from
		// the shared helper.
		String url = ServerUtils.getAvatarUrlFromUserId(getItem(position).get(LIST_USER_ID));
		imageLoader.displayImage(url, avatar, Utils.getOptionsImageLoader());
		
		TextView userName = (TextView) view.findViewById(R.id.comm_user_name);
		userName.setText(getItem(position).get(LIST_USER_NAME));
		
		TextView created = (TextView) view.findViewById(R.id.comm_date);		
		created.setText(getItem(position).get(LIST_CREATED));
		TextView body = (TextView) view.findViewById(R.id.comm_text);
		body.setText(getItem(position).get(LIST_COMM));
    }
    
    // ---------------------------------------------------------------------------
    public View newView(Context context, ViewGroup parent) {
    	
		// Passing false for attachToRoot lets the list add the row itself while the parent's
		// layout params still apply.
		return LayoutInflater.from( context ).inflate( R.layout.item_comment, parent, false );
    }

    // ---------------------------------------------------------------------------
	public void onDestroy() {

		// Afterwards getCount returns 0 and the shared loader's memory cache is emptied. Rows must
		// not be bound after this, because the loader reference is gone.
		mList = null;
		imageLoader.clearMemoryCache();
		imageLoader = null;
		
		mListener = null;
	}

	// ---------------------------------------------------------------------------
	interface ImageCommentsAdapterListener {
		/**
		 * Called from getView on the UI thread, possibly several times for the same page.
		 */
		public void onLastElement();
	}
}
