/*
 * Builds paged loaders for an image stream and fetches each page off the UI thread. A caller gets
 * a loader from one of the static factories, gives it a listener, then calls downloadNewPage for
 * each further page or refreshGallery to start over. Each call starts an AsyncTask: its
 * doInBackground asks ServerAPI.downloadPicsStream for one page and turns every image record into
 * a Map<String,String> keyed by the GalleryLoader constants. The two loaders differ only in the
 * paging cursor: one sends an item offset taken from a page counter, the other sends a time value
 * taken from the last item of the previous page. The cursor moves only in onPostExecute, after
 * onDownloadPageDone, so a page that came back as an error never advances it.
 */
package com.dorvinor.global;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinor.debug.Logger;
import com.dorvinor.server.ServerAPI;
import com.dorvinor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The factories choose the paging style, and the overloads that take numPages or time let a caller
 * resume from an earlier position instead of the start.
 */
public class GalleryLoaderCreator {
	
	/**
	 * Created new instance of GalleryLoaderWithSimpleOffset
	 * 
	 */
	public static GalleryLoader getNewInstanceWithSimpleOffset(String stream, int pageSize, GalleryLoader.GalleryLoaderListener listener, Context context) {
		// The loaders are non-static inner classes, so each factory needs an outer instance to
		// build one with m.new.
		GalleryLoaderCreator m = new GalleryLoaderCreator();
		return m.new GalleryLoaderWithSimpleOffset(stream, pageSize, listener, context);
	}
	
	/**
	 * Created new instance of GalleryLoaderWithSimpleOffset with already downloaded pages
	 * 
	 */
	public static GalleryLoader getNewInstanceWithSimpleOffset(String stream, int pageSize, int numPages, GalleryLoader.GalleryLoaderListener listener, Context context) {
		GalleryLoaderCreator m = new GalleryLoaderCreator();
		// Starting at numPages makes the first request use offset numPages*pageSize; for example,
		// 2 pages of 20 start at item 40.
		return m.new GalleryLoaderWithSimpleOffset(stream, pageSize, numPages, listener, context);
	}
	
	/**
	 * Created new instance of GalleryLoaderWithTimeOffset
	 * 
	 */
	public static GalleryLoader getNewInstanceWithTimeOffset(String stream, int pageSize, GalleryLoader.GalleryLoaderListener listener, Context context) {
		GalleryLoaderCreator m = new GalleryLoaderCreator();
		return m.new GalleryLoaderWithTimeOffset(stream, pageSize, listener, context);
	}
	
	/**
	 * Created new instance of GalleryLoaderWithTimeOffset with already downloaded time 
	 * 
	 */
	public static GalleryLoader getNewInstanceWithTimeOffset(String stream, int pageSize, long time, GalleryLoader.GalleryLoaderListener listener, Context context) {
		GalleryLoaderCreator m = new GalleryLoaderCreator();
		// The given time is sent unchanged as the cursor of the first request.
		return m.new GalleryLoaderWithTimeOffset(stream, pageSize, time, listener, context);
	}
	
	
	/**
	 * Loader for download images data
	 *
	 */	
	public interface GalleryLoader {
		//keys of the data list type of Map<String,String>
		final static String LIST_ID = "id";
		final static String LIST_TITLE = "title";
		final static String LIST_VIEWS = "views";
		final static String LIST_LIKES = "likes";
		final static String LIST_LIKE = "like";
		final static String LIST_PRIVACY = "privacy";
		final static String LIST_USER_NAME = "u_name";
		final static String LIST_CREATED = "created";
		final static String LIST_CREATED_SRC = "created_src";
		final static String LIST_TAGS = "tags";
		final static String LIST_CATEGORIES = "categor";
		final static String LIST_AWARDS = "awards";
		final static String LIST_DESCRIPTION = "descript";
		final static String LIST_USER_ID = "u_id";
		final static String LIST_COMMENTS = "comments";
		/**
		 * Values stored under LIST_LIKE: the boolean is_liked becomes "1" or "0", because every
		 * map value is a String.
		 */
		final static String LIKE_STATUS_TRUE = "1";
		final static String LIKE_STATUS_FALSE = "0";
		
		/**
		 * In both loaders, a call made while an earlier page download is still pending or running
		 * starts nothing.
		 */
		void downloadNewPage();
		void refreshGallery();
		void onDestroy();
		
		/**
		 * interface of callback. 
		 *
		 */
		public interface GalleryLoaderListener {
			/**
			 * You can update yr UI in this in method
			 * 
			 */
			void onDownloadPageDone(List<Map<String,String>> newData); //type of Map<String,String>
			
			/**
			 * You can update yr UI in this in method
			 * 
			 */
			void onDownloadPageStart();
			
			/**
			 * You can update yr UI in this in method
			 * 
			 */
			void onDownloadPageError(String message);
		}
	}
	
	
	/**
	 * For Load list of images
	 * 
	 */
	private class GalleryLoaderWithSimpleOffset implements GalleryLoader {
		private String mStreamUrl;
		/**
		 * Number of pages delivered so far. The request offset is mPageNum*mPageSize, and the
		 * counter grows by one after each successful page, even an empty one.
		 */
		private int mPageNum;
		private int mPageSize;
		private GalleryLoaderListener mListener;
		/**
		 * The page task in flight, if any. downloadNewPage starts a new one only when this is null
		 * or FINISHED, so repeated calls don't overlap.
		 */
		private AsyncDownloadNewPage mAsyncDownloader;
		private Context mContext;
		
		public GalleryLoaderWithSimpleOffset(String streamUrl,
				int pageSize, 
				GalleryLoaderListener listener,
				Context context) {
			mStreamUrl = streamUrl;
			mPageNum = 0;
			mPageSize = pageSize;
			mContext = context;
			mListener = listener;
			
			if (Logger.LOGGER_CLASS_TYPE_GALLERY_LOADER) {
				Logger.v("GalleryLoader", "New GalleryLoader");
			}
		}
		
		/**
		 * Chains to the base constructor first, then replaces the page counter that it set to 0.
		 */
		public GalleryLoaderWithSimpleOffset(String streamUrl,
				int pageSize,
				int pageNum,
				GalleryLoaderListener listener,
				Context context) {
			this(streamUrl, pageSize, listener, context);
			mPageNum = pageNum;
		}
		
		@Override
		public void downloadNewPage() {
			if (Logger.LOGGER_CLASS_TYPE_GALLERY_LOADER) {
				Logger.v("GalleryLoader", "New downloadNewPage");
			}
			// A call that arrives while the previous task is unfinished is dropped, not queued,
			// and a null stream URL also starts nothing. Example: pageSize 20 after 3 successful
			// pages gives offset 60.
			if (mStreamUrl != null && (mAsyncDownloader == null || mAsyncDownloader.getStatus() == AsyncTask.Status.FINISHED) ) {
				mAsyncDownloader = new AsyncDownloadNewPage( mStreamUrl,	mPageSize, (mPageNum*mPageSize), mListener,	mContext);
				mAsyncDownloader.execute();
			}
		} 
		
		@Override
		public void refreshGallery() {
			// Resets to offset 0 and starts a request even if one is running, unlike
			// downloadNewPage. The old task is cancelled first because a cancelled AsyncTask gets
			// onCancelled instead of onPostExecute, so its late result can't be delivered or bump
			// the counter after the reset.
			mPageNum = 0;
			if (mAsyncDownloader != null) mAsyncDownloader.cancel(false);
			mAsyncDownloader = new AsyncDownloadNewPage( mStreamUrl, mPageSize, (mPageNum*mPageSize),	mListener, mContext);
			mAsyncDownloader.execute();
		}
		
		/**
		 * Called only from the task's onPostExecute, which runs on the UI thread, so the counter
		 * is never changed from the background thread.
		 */
		private void addPageNum() {
			mPageNum++;
		}
		
		@Override
		public void onDestroy() {
			// Cancelling keeps the in-flight task's onPostExecute from running, so no page reaches
			// the caller after destruction.
			if (mAsyncDownloader != null) {
				mAsyncDownloader.cancel(false);
				mAsyncDownloader = null;
			}
			mListener = null;
		}
		
		/**
		 * Fetches one page at a fixed offset. It copies the loader's settings when constructed, so
		 * later changes to the loader don't affect a task that has already started.
		 */
		private class AsyncDownloadNewPage extends AsyncTask<Void, Void, List<Map<String,String>>> {
			private int mPageSize;
			private int mOffset;
			private String mStreamUrl;
			private GalleryLoaderListener mListener;
			private String mErrorMessage = ""; //message for view
			private Context mContext;
			
			public AsyncDownloadNewPage(String streamUrl,
					int pageSize,
					int pageOffset, 
					GalleryLoaderListener listener,
					Context context) {
				
				mStreamUrl = streamUrl;
				mOffset = pageOffset;
				mPageSize = pageSize;
				mListener = listener;
				mContext = context;
			}
			
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the background work, so the listener can show
				// progress before the request goes out.
				mListener.onDownloadPageStart();
			}
			
			@Override
			protected List<Map<String, String>> doInBackground(Void... arg0) {
				List<Map<String,String>> arrList = null;
				ServerAPI server = ServerAPI.getInstance(mContext);
				// Runs on the background thread. An "ERR" status returns null, which is how
				// onPostExecute knows to report mErrorMessage instead of a page.
				ServerAPI.ServerData data = server.downloadPicsStream(mStreamUrl, mOffset, mPageSize);
				if (data.status.equals("ERR")) {
					mErrorMessage = data.message;
					return null;
				} else {
					// Any other status counts as success, and asset is cast to an image array. An
					// empty array yields an empty list, which still counts as a page.
					ServerAPI.ServerDataImageInfo[] arr = (ServerAPI.ServerDataImageInfo[])data.asset;
					arrList = new ArrayList<Map<String,String>>();
					for (int i = 0; i<arr.length; i++ ) {
						Map<String,String> map = new HashMap<String,String>();
						map.put(LIST_ID, arr[i].id);
						map.put(LIST_TITLE, arr[i].title);
						map.put(LIST_VIEWS, arr[i].views + "");
						map.put(LIST_LIKES, arr[i].likes+"");
						map.put(LIST_LIKE, arr[i].is_liked == true ? LIKE_STATUS_TRUE : LIKE_STATUS_FALSE);
						map.put(LIST_PRIVACY, arr[i].privacy + "");
						map.put(LIST_USER_NAME, arr[i].user.name);
						// The cast makes the multiplication by 1000 run in long arithmetic, so a
						// created value such as 2,000,000,000 doesn't wrap as it would in int.
						map.put(LIST_CREATED, Utils.getDate(((long)arr[i].created)*1000, mContext));
						map.put(LIST_CREATED_SRC, arr[i].created+"");
						map.put(LIST_TAGS, arr[i].tags);
						map.put(LIST_CATEGORIES, arr[i].categories);
						map.put(LIST_AWARDS, arr[i].awards);
						map.put(LIST_DESCRIPTION, arr[i].description);
						map.put(LIST_USER_ID, arr[i].user.id);
						map.put(LIST_COMMENTS, arr[i].commentsCount+"");
						arrList.add(map);
					}
				}
				return arrList;
			}
			
			@Override
			protected void onPostExecute(List<Map<String,String>> result) {
				// A null listener skips both callbacks and leaves the page counter unchanged.
				if (mListener != null) {
					if (result != null) {
						mListener.onDownloadPageDone(result);
						// Advanced after the listener has the page, so the next downloadNewPage
						// asks for the following offset. A failed page leaves the counter as it
						// is, and that page is requested again.
						addPageNum();
					} else {
						mListener.onDownloadPageError(mErrorMessage);
					}
				}
			}
			
			public void cancel(Boolean bool) {
				mListener = null;
				super.cancel(bool);
			}
		}
		
	}
	
	
	/**
	 * For Load list of images
	 * 
	 */
	private class GalleryLoaderWithTimeOffset implements GalleryLoader {
		private String mStreamUrl;
		/**
		 * Paging cursor sent to the server. It starts at 0 or at the resume time and is replaced
		 * after each successful page by the created value of that page's last item.
		 */
		private long mLastTime;
		private int mPageSize;
		private GalleryLoaderListener mListener;
		private AsyncDownloadNewPage mAsyncDownloader;
		private Context mContext;
		
		public GalleryLoaderWithTimeOffset(String streamUrl,
				int pageSize, 
				GalleryLoaderListener listener,
				Context context) {
			mStreamUrl = streamUrl;
			mLastTime = 0;
			mPageSize = pageSize;
			mContext = context;
			mListener = listener;
			
			if (Logger.LOGGER_CLASS_TYPE_GALLERY_LOADER) {
				Logger.v("GalleryLoader", "New GalleryLoader");
			}
		}
		
		public GalleryLoaderWithTimeOffset(String streamUrl,
				int pageSize,
				long lastTime,
				GalleryLoaderListener listener,
				Context context) {
			this(streamUrl, pageSize, listener, context);
			mLastTime = lastTime;
		}
		
		@Override
		public void downloadNewPage() {
			if (Logger.LOGGER_CLASS_TYPE_GALLERY_LOADER) {
				Logger.v("GalleryLoader", "New downloadNewPage");
			}
			// Same single-task guard as the offset loader: calls made during a running download
			// are dropped.
			if (mStreamUrl != null && (mAsyncDownloader == null || mAsyncDownloader.getStatus() == AsyncTask.Status.FINISHED)) {
				mAsyncDownloader = new AsyncDownloadNewPage(mStreamUrl, mPageSize, mLastTime, mListener, mContext);
				mAsyncDownloader.execute();
			}
		} 
		
		@Override
		public void refreshGallery() {
			// Restarts with twice the current millisecond clock as the cursor, so a refresh
			// doesn't reuse the cursor left by earlier pages. The running task is cancelled for
			// the same reason as in the offset loader.
			mLastTime = System.currentTimeMillis()*2;
			if (mAsyncDownloader != null) mAsyncDownloader.cancel(false);
			mAsyncDownloader = new AsyncDownloadNewPage( mStreamUrl, mPageSize, mLastTime, mListener, mContext);
			mAsyncDownloader.execute();
		}
		
		/**
		 * Called only from onPostExecute on the UI thread.
		 */
		private void newLastTime(long time) {
			mLastTime = time;
		}
		
		@Override
		public void onDestroy() {
			if (mAsyncDownloader != null) {
				mAsyncDownloader.cancel(false);
				mAsyncDownloader = null;
			}
			mListener = null;
		}
		
		/**
		 * Fetches one page from a time cursor and works out, in newTime, the cursor for the page
		 * after it.
		 */
		private class AsyncDownloadNewPage extends AsyncTask<Void, Void, List<Map<String,String>>> {
			private int mPageSize;
			private long mTime;
			private String mStreamUrl;
			private GalleryLoaderListener mListener;
			private String mErrorMessage = ""; //message for view
			/**
			 * Starts equal to mTime and is moved in doInBackground; onPostExecute hands it to the
			 * loader only when the page succeeded.
			 */
			private long newTime;
			private Context mContext;
			
			public AsyncDownloadNewPage(String streamUrl,
					int pageSize,
					long pageTime, 
					GalleryLoaderListener listener,
					Context context) {
				
				mStreamUrl = streamUrl;
				mTime = pageTime;
				newTime = pageTime;
				mPageSize = pageSize;
				mListener = listener;
				mContext = context;
			}
			
			@Override
			protected void onPreExecute() {
				mListener.onDownloadPageStart();
			}
			
			@Override
			protected List<Map<String, String>> doInBackground(Void... arg0) {
				List<Map<String,String>> arrList = null;
				ServerAPI server = ServerAPI.getInstance(mContext);
				// The cursor goes to the server as a long time value instead of an int offset.
				ServerAPI.ServerData data = server.downloadPicsStream(mStreamUrl, mTime, mPageSize);
				if (data.status.equals("ERR")) {
					mErrorMessage = data.message;
					return null;
				} else {
					ServerAPI.ServerDataImageInfo[] arr = (ServerAPI.ServerDataImageInfo[])data.asset;
					arrList = new ArrayList<Map<String,String>>();
					for (int i = 0; i<arr.length; i++ ) {
						Map<String,String> map = new HashMap<String,String>();
						map.put(LIST_ID, arr[i].id);
						map.put(LIST_TITLE, arr[i].title);
						map.put(LIST_VIEWS, arr[i].views+"");
						map.put(LIST_LIKES, arr[i].likes+"");
						map.put(LIST_LIKE, arr[i].is_liked == true ? LIKE_STATUS_TRUE : LIKE_STATUS_FALSE);
						map.put(LIST_PRIVACY, arr[i].privacy + "");
						map.put(LIST_USER_NAME, arr[i].user.name);
						map.put(LIST_CREATED, Utils.getDate(((long)arr[i].created)*1000, mContext));
						map.put(LIST_CREATED_SRC, arr[i].created+"");
						map.put(LIST_TAGS, arr[i].tags);
						map.put(LIST_CATEGORIES, arr[i].categories);
						map.put(LIST_AWARDS, arr[i].awards);
						map.put(LIST_DESCRIPTION, arr[i].description);
						map.put(LIST_USER_ID, arr[i].user.id);
						map.put(LIST_COMMENTS, arr[i].commentsCount+"");
						arrList.add(map);
						// Ends as the created value of the last item and becomes the next cursor.
						// On an empty page it keeps the page's own cursor.
						newTime = arr[i].created;
					}
				}
				return arrList;
			}
			
			@Override
			protected void onPostExecute(List<Map<String,String>> result) {
				if (mListener != null) {
					if (result != null) {
						mListener.onDownloadPageDone(result);
						// Example: if a page's last item has created 1000, then 1000 is the cursor
						// of the next downloadNewPage. An error leaves mLastTime unchanged.
						newLastTime(newTime);
					} else {
						mListener.onDownloadPageError(mErrorMessage);
					}
				}
			}
			
			public void cancel(Boolean bool) {
				mListener = null;
				super.cancel(bool);
			}
		}
	}

	
	
}
