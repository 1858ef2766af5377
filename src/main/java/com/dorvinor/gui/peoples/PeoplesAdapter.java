package com.dorvinor.gui.peoples;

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
 * Grid adapter over maps keyed by "id" and "fl_name". Those keys must match PeoplesLoader.LIST_ID
 * and LIST_AUTHOR_NAME.
 */
public class PeoplesAdapter extends BaseAdapter {

	private static final String LIST_ID = "id";
	private static final String LIST_AUTHOR_NAME = "fl_name";

	private ImageLoader imageLoader;
	private List<Map<String, String>> mList;
	private Context mContext;
	private int mImageViewSize;
	private PeoplesAdapterListener mListener;

	/**
	 * Getter for the dataList of the adapter.
	 */
	public List<Map<String, String>> getDataList() {
		return mList;
	}

	/**
	 * Constructor for the class. Takes the list of people maps (id and name), the child view size
	 * and the listener.
	 * 
	 * @param context
	 * @param imageViewSize
	 */
	public PeoplesAdapter(Context context, List<Map<String, String>> list, int imageViewSize,
			PeoplesAdapterListener listener) {
		mContext = context;
		// The list is kept by reference, so addDataToList changes the caller's list too.
		mList = list;
		mImageViewSize = imageViewSize;
		mListener = listener;

		imageLoader = ImageLoader.getInstance();
	}

	/**
	 * Appends a new list of people maps to the current dataList.
	 * 
	 * @param list
	 */
	public void addDataToList(List<Map<String, String>> list) {
		if (list != null) {

			mList.addAll(list);

			notifyDataSetChanged();
		}
	}

	/**
	 * Changes the current dataList with a new one.
	 * 
	 * @param list
	 */

	public void setNewDataList(List<Map<String, String>> list) {
		if (list != null) {

			// The old list object is emptied before it is dropped. Anyone still holding it sees it
			// empty.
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
		// Thresholding for webService requests
		int count = getCount();
		// With count 70, each getView for positions 65..69 calls onLastElement, again on every
		// bind. With fewer than 5 items every position triggers it, so the listener must ignore
		// repeats.
		if (position >= (count - 5)) {
			if (mListener != null) {
				mListener.onLastElement();
			}
		}

		View view;
		if (convertView != null) {
			view = convertView;
		} else {
			view = this.newView(mContext, parent);
		}
		bindView(position, view);
		return view;
	}

	/**
	 * Populates existing child view with data.
	 * 
	 * @param position
	 * @param view
	 */
	public void bindView(int position, View view) {
		Map<String, String> map = getItem(position);

		ImageView itemView = (ImageView) view.findViewById(R.id.people_avatar);
		String url = ServerUtils.getAvatarUrlFromUserId(map.get(LIST_ID));
		imageLoader.displayImage(url, itemView, Utils.getOptionsImageLoader());

		TextView title = (TextView) view.findViewById(R.id.people_name);
		title.setText(map.get(LIST_AUTHOR_NAME));
	}

	/**
	 * Creates a parent view for the GridView item with the needed size.
	 * 
	 * @param context
	 * @param parent
	 * @return
	 */
	public View newView(Context context, ViewGroup parent) {
		View resultView = LayoutInflater.from(context).inflate(R.layout.item_peoples_grid, parent,
				false);
		RelativeLayout layout = (RelativeLayout) resultView.findViewById(R.id.people_lay);

		ViewGroup.LayoutParams params = layout.getLayoutParams();
		// mImageViewSize is in dp and is turned into a square cell in pixels.
		params.height = (int) BitmapUtils.convertDpToPixel(mImageViewSize, context);
		params.width = (int) BitmapUtils.convertDpToPixel(mImageViewSize, context);

		return resultView;
	}

	/**
	 * Destroy the adapter. This method should be called or some memory cache will be leaked. Called
	 * in the PeoplesFragment.onDestroy();
	 */
	public void onDestroy() {
		// Afterwards getCount returns 0 and getItem returns null. The memory cache cleared belongs
		// to the shared ImageLoader instance.
		mList = null;

		imageLoader.clearMemoryCache();
		imageLoader = null;
		mListener = null;
	}

	/**
	 * Interface for communication with the owner of the adapter.
	 */
	interface PeoplesAdapterListener {

		/**
		 * Is called when the user is very close to the last visible element of the adapter. Needs
		 * for dorvinor serverApi requests.
		 */
		void onLastElement();
	}
}
