/*
 * Shows a list of photo records, each a map of string fields, and picks a wide or narrow item
 * layout by comparing the item width with 500dp converted to pixels. getView asks the listener for
 * more data near the end of the list, then reuses or inflates a row and binds it. Taps on the
 * photo open the full-screen view, taps on the avatar open the profile, and taps on the comment
 * button go to the listener. A like tap runs SendLikeStatus and then PhotoStatusLoader, which
 * writes fresh counts into the item map. The sendingLikeStatus flag blocks new like taps until
 * that chain ends.
 */
package com.dorvinor.gui.list;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvinor.R;
import com.dorvinor.debug.Logger;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.fullscreen.FullScreenActivity;
import com.dorvinor.gui.profile.ProfileActivity;
import com.dorvinor.server.ServerAPI;
import com.dorvinor.server.ServerUtils;
import com.dorvinor.utils.Utils;

import java.util.List;
import java.util.Map;

public class ListPhotosAdapter extends BaseAdapter {

	/**
	 * Keys into each item map; every value is a string, and bindView expects the title,
	 * description and like entries to be present.
	 */
	static public final String LIST_ID = "id";
	static public final String LIST_TITLE = "title";
	static public final String LIST_DESCRIPTION = "descript";
	/**
	 * Holds "1" when the current user has liked the photo; any other value is treated as not
	 * liked.
	 */
	static public final String LIST_LIKE = "like";
	static public final String LIST_USER_ID = "u_id";
	static public final String LIST_USER_NAME = "u_name";
	static public final String LIST_LIKES = "likes";
	static public final String LIST_COMMENTS = "comments";
	static public final String LIST_CREATED = "created";

	// 500dp 
	private final static int MIN_WIDTH_DP = 500;

	// data
	private List<Map<String, String>> mList;
	private Context mContext;
	/**
	 * Item width in pixels, compared with dpToPx(MIN_WIDTH_DP) both to choose the layout and to
	 * size the photo.
	 */
	private int mItemWidth;
	
	private ListPhotosAdapterListener mListener;
	
	private ImageLoader imageLoader;
	
	/**
	 * Set on the UI thread when a like request starts and cleared once the follow-up status reload
	 * ends, so taps in between are ignored.
	 */
	private Boolean sendingLikeStatus = false;

	public ListPhotosAdapter(Context ctx, List<Map<String, String>> list, int itemWidth, ListPhotosAdapterListener listener) {
		mContext = ctx;
		// The adapter keeps the given list itself, so later adds and replacements change the
		// caller's list object too.
		mList = list;
		mItemWidth = itemWidth;
		mListener = listener;
		
		imageLoader = ImageLoader.getInstance();
	}

	public List<Map<String, String>> getDataList() {
		return mList;
	}

	public void clearImageMemory() {
		imageLoader.clearMemoryCache();
	}
	
	/**
	 * Appends to the held list and refreshes the views; a null argument is ignored.
	 */
	public void addDataToList(List<Map<String, String>> list) {
		if(list!=null) {
			if(Logger.LOGGER_CLASS_TYPE_PHOTOS_LIST_ADAPTER) {
				Logger.i("ListPhotosAdapter", "addDataToList = " + list.size());
			}
			mList.addAll(list);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * The old list is emptied before the reference is swapped, so any other holder of that old
	 * list sees it become empty.
	 */
	public void setNewDataList(List<Map<String, String>> list) {
		if(list!=null) {
			if(Logger.LOGGER_CLASS_TYPE_PHOTOS_LIST_ADAPTER) {
				Logger.i("ListPhotosAdapter", "setNewDataList = " + list.size());
			}
			mList.clear();
			mList = list;
			notifyDataSetChanged();
		}
	} 

	@Override
	public Map<String, String> getItem(int position) {
		// Returns null once onDestroy has dropped the list.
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

	public View getView(int position, View convertView, ViewGroup parent) {
		final int count = getCount();
		// With 20 items, positions 15 to 19 call onLastElement, and they do so on every bind, so
		// the listener may be called many times for one page.
		if(position >= count - 5 && mListener!=null) {
			// near the last element
			mListener.onLastElement();
		}
		
		// A recycled row already has the right layout type, because mItemWidth does not change
		// after construction, so only the data is rebound.
		if (convertView != null) {
			// we have recycled view, now we need to change the values only
			bindView(position, convertView);
			return convertView;
		}

		// Casing newly created view
		View view = newView(mContext, parent);
		bindView(position, view);

		return view;
	}

	/**
	 * Binds data to particular views.
	 * 
	 * @param position
	 *            the position of current item in adapter data.
	 * @param view
	 *            the view to which data should be bound.
	 */
	public void bindView(final int position, final View view) {
		ImageView photo = (ImageView)view.findViewById(R.id.feed_horis_main_image);
		
		final Map<String, String> item = getItem(position);
		
		// Only the narrow layout is resized, into a square 20 pixels smaller than the item; for
		// example, an item width of 400 gives a 380 by 380 photo.
		if(mItemWidth < dpToPx(MIN_WIDTH_DP)) {
			// VERTICAL
			android.view.ViewGroup.LayoutParams params = photo.getLayoutParams();
			params.height = mItemWidth - 20;
			params.width = mItemWidth - 20;
		}
		
		// photo
		String url = ServerUtils.getImageUrlFromId(item.get(ListPhotosAdapter.LIST_ID),ServerUtils.IMAGE_TYPE_BIG_THUMB,0,0);
		imageLoader.displayImage(url,photo, Utils.getOptionsImageLoader());
		
		// Passes the position, the whole current list and the listener's stream URL through a
		// bundle under "start_id_fs"; mListener must not be null at tap time.
		photo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				Bundle bdl = new Bundle();
				FullScreenActivity.setParams(position, getDataList(), mListener.getStreamUrl(),bdl,FullScreenActivity.GALLERY_LOADER_TYPE_TIME_OFFSET);
				
				Intent i = new Intent(mContext,FullScreenActivity.class);
				
				i.putExtra("start_id_fs", bdl);
				
				mContext.startActivity(i);
			}
		});
		
		// author name
		TextView authorName = (TextView)view.findViewById(R.id.feed_horis_author_name);
		authorName.setText(item.get(ListPhotosAdapter.LIST_USER_NAME));
		
		// date upload
		TextView date = (TextView)view.findViewById(R.id.feed_horis_date_upload);
		date.setText(item.get(ListPhotosAdapter.LIST_CREATED));
		
		// image title
		TextView title = (TextView)view.findViewById(R.id.feed_horis_image_title);
		// An empty title hides the view entirely, so it takes no space in the row.
		if(item.get(ListPhotosAdapter.LIST_TITLE).length()>0) {
			title.setText(item.get(ListPhotosAdapter.LIST_TITLE));
			title.setVisibility(View.VISIBLE);
		} else {
			title.setVisibility(View.GONE);
		}
		
		// image decription
		TextView descr = (TextView)view.findViewById(R.id.feed_horis_image_descr);
		if(item.get(ListPhotosAdapter.LIST_DESCRIPTION).length()>0) {
			descr.setText(item.get(ListPhotosAdapter.LIST_DESCRIPTION));
			descr.setVisibility(View.VISIBLE);
		} else {
			descr.setVisibility(View.GONE);
		}
		
		// likes
		TextView likes = (TextView)view.findViewById(R.id.feed_horis_info_likes);
		likes.setText(item.get(ListPhotosAdapter.LIST_LIKES));
		
		// comments
		TextView comm = (TextView)view.findViewById(R.id.feed_horis_info_comms);
		comm.setText(item.get(ListPhotosAdapter.LIST_COMMENTS));
		
		// avatar
		ImageView avatar = (ImageView)view.findViewById(R.id.feed_horis_avatar);
		url = ServerUtils.getAvatarUrlFromUserId(item.get(ListPhotosAdapter.LIST_USER_ID));
		imageLoader.displayImage(url,avatar, Utils.getOptionsImageLoader());
		
		// like_button
		ImageView likeIcon = (ImageView)view.findViewById(R.id.feed_horis_like_icon);
		RelativeLayout likeBt = (RelativeLayout)view.findViewById(R.id.feed_horis_like_button);
		
		// An already liked photo gets a button that sends false (unlike); the else branch sends
		// true (like).
		if(item.get(ListPhotosAdapter.LIST_LIKE).equals("1")) {
			likeIcon.setImageResource(R.drawable.like_hover);
			likeBt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String imageId = item.get(ListPhotosAdapter.LIST_ID);
					
					// Drops the tap while an earlier like round trip is still running.
					if(!sendingLikeStatus) {
						Map<String, String> hitParameters = MapBuilder
							    .createEvent("Clicks",     // Event category (required)
							                 "Follow feed clicks",  // Event action (required)
							                 "FF: like click",   // Event label
							                 null)            // Event value
							     .build();
						EasyTracker.getInstance(mContext).send(hitParameters);
						
						SendLikeStatus sl = new SendLikeStatus(mContext, imageId, false); 
						// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the
						// thread pool executor is chosen to avoid waiting behind other tasks.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							sl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				        } else {
				        	sl.execute();
				        }
					}
				}
			});
		} else {
			likeIcon.setImageResource(R.drawable.like_normal);
			likeBt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String imageId = item.get(ListPhotosAdapter.LIST_ID);
					
					if(!sendingLikeStatus) {
						Map<String, String> hitParameters = MapBuilder
							    .createEvent("Clicks",     // Event category (required)
							                 "Follow feed clicks",  // Event action (required)
							                 "FF: like click",   // Event label
							                 null)            // Event value
							     .build();
						EasyTracker.getInstance(mContext).send(hitParameters);
						
						SendLikeStatus sl = new SendLikeStatus(mContext, imageId, true); 
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							sl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				        } else {
				        	sl.execute();
				        }
					}
				}
			});
		}
		
		avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> hitParameters = MapBuilder
					    .createEvent("Clicks",     // Event category (required)
					                 "Follow feed clicks",  // Event action (required)
					                 "FF: avatar click",   // Event label
					                 null)            // Event value
					     .build();
				EasyTracker.getInstance(mContext).send(hitParameters);
				
				// Reads the item at this position when tapped, not the map that was bound, so it
				// follows any list change made since binding.
				String userId = getItem(position).get(ListPhotosAdapter.LIST_USER_ID);
				
				Bundle bdl = new Bundle();
				ProfileActivity.setParams(userId, bdl);
				
				Intent i = new Intent(mContext,ProfileActivity.class);
				
				i.putExtra("start_id_profile", bdl);
				
				mContext.startActivity(i);
				
			}
		});
		
		// comm_button
		RelativeLayout commBt = (RelativeLayout)view.findViewById(R.id.feed_horis_comm_button);
		commBt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> hitParameters = MapBuilder
					    .createEvent("Clicks",     // Event category (required)
					                 "Follow feed clicks",  // Event action (required)
					                 "FF: comments click",   // Event label
					                 null)            // Event value
					     .build();
				EasyTracker.getInstance(mContext).send(hitParameters);
				
				// The position is the adapter index captured when the row was bound.
				mListener.onCommentsButtonClick(position);
			}
		});
	}

	/**
	 * Creates a new view for an item in the list. Does not bind the data to
	 * views.
	 * 
	 * @param context
	 *            The context information about the list.
	 * @param parent
	 *            The parent the new view will be attached to.
	 * @return Returns a new horizontal or vertical item view, depending on
	 *         the item width.
	 */
	public View newView(Context context, ViewGroup parent) {
		View resultView;
		
		LayoutInflater inflater = LayoutInflater.from(context);

		// Uses the same threshold as bindView, so a wide item gets the horizontal layout and is
		// never square-resized.
		if (mItemWidth >= dpToPx(MIN_WIDTH_DP)) {
			// HORISONTAL
			resultView = inflater.inflate(R.layout.list_photos_item_horis, parent, false);
		} else {
			// VERTICAL
			resultView = inflater.inflate(R.layout.list_photos_item_vert, parent, false);
		}

		return resultView;
	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device
	 * density.
	 * 
	 * @param dp
	 *            A value in dp (device independent pixels) unit. Which we need
	 *            to convert into pixels
	 * 
	 * @return A int value to represent px equivalent to dp depending on device
	 *         density
	 */
	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = mContext.getResources().getDisplayMetrics();
		// Scales by the screen's physical horizontal dpi over 160 and rounds; for example, an xdpi
		// of 320 turns 500dp into 1000 pixels.
		return Math.round((displayMetrics.xdpi / 160) * (float) dp);
	}
	
	/**
	 * Afterwards getCount returns 0 and getItem returns null; pending tasks check mList for null
	 * before touching it.
	 */
	public void onDestroy() {
		mList = null;
		
		imageLoader.clearMemoryCache();
		imageLoader = null;
		
		mListener = null;
	}
	
	// *******************
	// *** Send Like status
	// *******************
	private class SendLikeStatus extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Shadows the adapter's mContext; both hold the context given to the adapter.
		 */
		private Context mContext;

		private String mErrorMessage, mImageId;
		private Boolean mStatus;
		
		public SendLikeStatus(Context ctx, String id, Boolean status) {
			super();
			mContext = ctx;
			
			mImageId = id;
			mStatus = status;
		}
		
		/**
		 * Runs on the UI thread before the request, so the flag is raised before any later tap can
		 * check it.
		 */
		@Override
		protected void onPreExecute() {
			startSendLikeStatus(mImageId);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(mContext);
			ServerAPI server = ServerAPI.getInstance(mContext);
		
			// Sends the like (true) or unlike (false) for the image with the stored user uid and
			// key.
			ServerAPI.ServerData data = server.setLike(gs.getUserUid(),gs.getUserKey(), mImageId, mStatus);
			
			Boolean b = true;
			
			// A server status of "ERR" marks failure, and its message is kept for the toast.
			if(data.status.equals("ERR")) {
				b = false;
				mErrorMessage = data.message;
			} 
			
			return b;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// Runs on the UI thread, so the list lookups in the handlers do not race with binding.
			if(result) {
				doneSendLikeStatus(mImageId);
			} else {
				errorSendLikeStatus(mErrorMessage, mImageId);
			}
		}
	}
	
	private void startSendLikeStatus(String imageId) {
		sendingLikeStatus = true;
	}
	
	/**
	 * Finds the image by id with a linear search; when it is found, the flag stays raised until
	 * the status reload finishes, and when it is missing, the flag is cleared here.
	 */
	private void doneSendLikeStatus(String imageId) {
		int i = 0;
		for(;mList != null && i<mList.size();i++) {
			if(mList.get(i).get(ListPhotosAdapter.LIST_ID).equals(imageId)) {
				break;
			}
		}
		if(mList != null && i<mList.size()) {
			// image is exist
			// reload image info
			PhotoStatusLoader ld = new PhotoStatusLoader(mContext, getItem(i));
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ld.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        } else {
	        	ld.execute();
	        }
		} else {
			sendingLikeStatus = false;
		}
	}
	
	/**
	 * Even after a failed like, the photo's status is reloaded so the row shows what the server
	 * now holds.
	 */
	private void errorSendLikeStatus(String mErrorMessage, String imageId) {
		Toast.makeText(mContext, mErrorMessage, Toast.LENGTH_LONG).show();
		
		int i = 0;
		for(;mList != null && i<mList.size();i++) {
			if(mList.get(i).get(ListPhotosAdapter.LIST_ID).equals(imageId)) {
				break;
			}
		}
		if(mList != null && i<mList.size()) {
			// image is exist
			// reload image info
			PhotoStatusLoader ld = new PhotoStatusLoader(mContext, getItem(i));
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ld.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        } else {
	        	ld.execute();
	        }
		} else {
			sendingLikeStatus = false;
		}
	}
	
	// ********************
	// *** Photo status
	// ********************
	private class PhotoStatusLoader extends AsyncTask<Void, Void, Boolean> {

		private Context mContext;

		private ServerAPI.ServerDataPhotoStatusInfo newInfo;
		private Map<String, String> mInfo;
		
		private String mErrorMessage;
		
		/**
		 * Holds the same map object that sits in the list, so the puts in onPostExecute change the
		 * list entry directly.
		 */
		public PhotoStatusLoader(Context ctx, Map<String, String> imageInfo) {
			super();
			mContext = ctx;
			
			mInfo = imageInfo;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			GlobalSettings gs = GlobalSettings.getInstanceGlobalSettings(mContext);
			ServerAPI server = ServerAPI.getInstance(mContext);
			
			// The map needs a numeric "privacy" entry, otherwise parseInt throws. IMAGE_PRIVACY_PRIVATE (2)
			// is passed on as true.
			ServerAPI.ServerData data = server.getPhotoStatusInfo(gs.getUserUid(),gs.getUserKey(), mInfo.get(ListPhotosAdapter.LIST_ID), Integer.parseInt(mInfo.get("privacy"))==ServerUtils.IMAGE_PRIVACY_PRIVATE);
			
			Boolean b = true;
			if(data.status.equals("ERR")) {
				b = false;
				mErrorMessage = data.message;
			} else {
				// On success the asset is the photo status info, which carries the likes, views,
				// like flag and comment count.
				newInfo  = (ServerAPI.ServerDataPhotoStatusInfo)data.asset;
			}
			
			return b;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if(result) {
				// Numbers are stored as strings and the like flag as "1" or "0", matching what
				// bindView reads.
				mInfo.put(ListPhotosAdapter.LIST_LIKES, ""+newInfo.likes);
				mInfo.put("views", ""+newInfo.views);
				mInfo.put(ListPhotosAdapter.LIST_LIKE, newInfo.like?"1":"0");
				mInfo.put(ListPhotosAdapter.LIST_COMMENTS, ""+newInfo.commentsCount);
				setNewPhotoStatus(mInfo);
			} else {
				errorDownloadPhotoStatus(mErrorMessage,mInfo);
			}
		}
	}
	
	/**
	 * Finds the entry with the same id and puts the map in its place, then refreshes the views so
	 * the rows rebind with the new counts and like icon.
	 */
	private void setNewPhotoStatus(Map<String, String> mInfo) {
		if(mInfo != null && mList != null) {
			int i = 0;
			for(;i<mList.size();i++) {
				if(mList.get(i).get(ListPhotosAdapter.LIST_ID).equals(mInfo.get(ListPhotosAdapter.LIST_ID))) {
					break;
				}
			}
			if(i<mList.size()) {
				// image is exist
				mList.set(i, mInfo);
				notifyDataSetChanged();
			}
			// The flag is cleared only when both the map and the list exist, which means it stays
			// set after onDestroy.
			sendingLikeStatus = false;
		}
	}
	
	/**
	 * The item map stays as it was, and the flag is cleared so the user can try again.
	 */
	private void errorDownloadPhotoStatus(String mErrorMessage, Map<String, String> mInfo) {
		Toast.makeText(mContext, mErrorMessage, Toast.LENGTH_LONG).show();
		sendingLikeStatus = false;
	}

	// ******************************
	// Listener
	// ******************************
	interface ListPhotosAdapterListener {
		
		/**
		 * Receives the adapter position of the row whose comment button was tapped.
		 */
		public void onCommentsButtonClick(int position);
		
		/**
		 * Called on every bind within five items of the end, so it can repeat for the same page.
		 */
		public void onLastElement();
		
		/**
		 * Read when a photo is tapped and handed to the full-screen view together with the list.
		 */
		public String getStreamUrl();
	}
}
