package com.dorvinor.gui.peoples;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinor.server.ServerAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class made for controlling the webService requests for the people stream. The loader requests
 * pages of the given page size. Multiple async task requests can`t be activated inside some
 * object, so if some request is running, calling downloadNewPage() will do nothing.
 * 
 */
public class PeoplesLoader {

	/**
	 * Same keys as PeoplesAdapter reads.
	 */
	public static final String LIST_ID = "id";
	public static final String LIST_AUTHOR_NAME = "fl_name";

	private String mStreamUrl;
	private int mPageSize;
	/**
	 * Zero-based number of the next page. The offset is mPageSize * mPageNum, e.g. 70 * 2 = 140.
	 */
	private int mPageNum;
	private AsyncDownloadNewPage mAsyncDownloader;
	private Context mContext;
	private PeoplesLoaderListener mListener;

	/**
	 * Constructor for the class.
	 * 
	 * @param streamUrl
	 * @param pageSize
	 * @param listener
	 * @param context
	 */
	public PeoplesLoader(String streamUrl, int pageSize, PeoplesLoaderListener listener,
			Context context) {
		mStreamUrl = streamUrl;
		mPageNum = 0;
		mPageSize = pageSize;
		mContext = context;
		mListener = listener;
	}

	/**
	 * Constructor for the class.
	 * 
	 * @param streamUrl
	 * @param pageSize
	 * @param pageNum
	 *            number of the next page numbering from 0.
	 * @param listener
	 * @param context
	 */
	public PeoplesLoader(String streamUrl, int pageSize, int pageNum,
			PeoplesLoaderListener listener, Context context) {

		this(streamUrl, pageSize, listener, context);
		mPageNum = pageNum;
	}

	/**
	 * Calling to have a next page.
	 */
	public void downloadNewPage() {
		// Only one request at a time. A call while one is running is ignored.
		if ((mAsyncDownloader == null) || (mAsyncDownloader.getStatus() == AsyncTask.Status.FINISHED)) {
			mAsyncDownloader = new AsyncDownloadNewPage(mStreamUrl, mPageSize, mPageSize * mPageNum,
					mListener, mContext);
			mAsyncDownloader.execute();
		}
	}

	/**
	 * Start to load from the very beginning.
	 */
	public void refreshGallery() {
		mPageNum = 0;
		if (mAsyncDownloader != null) {
			// cancel(false) lets the request finish, but AsyncTask then skips onPostExecute, so
			// the stale page is neither delivered nor counted.
			mAsyncDownloader.cancel(false);
		}
		mAsyncDownloader = new AsyncDownloadNewPage(mStreamUrl, mPageSize, mPageSize * mPageNum,
				mListener, mContext);
		mAsyncDownloader.execute();
	}

	private void addPageNum() {
		// Advanced only after a page is delivered, empty pages included.
		mPageNum += 1;
	}

	/**
	 * Destroy the object.
	 */
	public void onDestroy() {
		if (mAsyncDownloader != null) {
			// The task holds its own listener reference, so only cancelling keeps it from calling
			// back after destroy.
			mAsyncDownloader.cancel(false);
			mAsyncDownloader = null;
		}
		mListener = null;
	}


	// //////////////////// Private ASYNC CLASS //////////////////////////////

	private class AsyncDownloadNewPage extends AsyncTask<Void, Void, List<Map<String, String>>> {

		private String mStreamUrl;
		private int mOffset;
		private int mPageSize;
		private PeoplesLoaderListener mListener;
		private String mErrorMessage;
		private Context mContext;

		public AsyncDownloadNewPage(String streamUrl, int pageSize, int offset,
				PeoplesLoaderListener listener, Context context) {
			mErrorMessage = "";
			mStreamUrl = streamUrl;
			mOffset = offset;
			mPageSize = pageSize;
			mListener = listener;
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			mListener.onDownloadPageStart();
		}

		@Override
		protected List<Map<String, String>> doInBackground(Void... params) {
			ServerAPI server = ServerAPI.getInstance(mContext);
			ServerAPI.ServerData data = server.downloadUserFollowsStream(mStreamUrl, mOffset, mPageSize);

			List<Map<String, String>> result;
			// An "ERR" status becomes a null result, which onPostExecute reports as an error.
			if (data.status.equals("ERR")) {				
				mErrorMessage = data.message;
				result = null;
			} else {
				ServerAPI.ServerDataFollowerInfo[] follInfoArr = (ServerAPI.ServerDataFollowerInfo[]) data.asset;
				result = new ArrayList<Map<String, String>>();
				for (int i = 0; i < follInfoArr.length; i++) {
					Map<String, String> map = new HashMap<String, String>();
					map.put(LIST_ID, follInfoArr[i].id);
					map.put(LIST_AUTHOR_NAME, follInfoArr[i].name);
					result.add(map);
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(List<Map<String, String>> result) {
			if (result != null) {
				mListener.onDownloadPageDone(result);
				addPageNum();
			} else {
				mListener.onDownloadPageError(mErrorMessage);
			}
		}
	}

	interface PeoplesLoaderListener {
		void onDownloadPageStart();

		void onDownloadPageDone(List<Map<String, String>> list);

		void onDownloadPageError(String errorMessage);
	}
}
