/*
 * Loads the comments of one image page by page on a background task and delivers each page to a
 * listener as a list of string maps keyed by the LIST_ constants. The loader tracks the next page
 * number. Each task converts that number to an offset, fetches the comments from the server,
 * formats each creation time as a date string, and reports the page or the server's error message
 * on the UI thread. The page number advances only after a page is delivered, so an error leaves
 * the next request at the same offset. downloadNewPage always starts a fresh task, cancelling any
 * unfinished one first, so only the newest request is delivered.
 */
package com.dorvinor.gui.comments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.dorvinor.debug.Logger;
import com.dorvinor.server.ServerAPI;
import com.dorvinor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentsLoader {
	/**
	 * These key strings are the same as ImageCommentsAdapter's LIST_ keys, so that adapter can
	 * show the maps this loader produces.
	 */
	public static final String			LIST_USER_ID	= "u_id";
	public static final String			LIST_USER_NAME	= "u_name";
	public static final String			LIST_CREATED	= "created";
	public static final String			LIST_COMM		= "comm_body";
	
	private int							mPageNum;
	private int							mPageSize;
	private String						mImageId;
	private CommentsLoaderListener		mListener;
	private AsyncDownloadNewPage		mAsyncDownloader;
	private Context						mContext;
	
	public interface CommentsLoaderListener {

		public void onDownloadPageStart();

		public void onDownloadPageDone(List<Map<String, String>> pageItems, Boolean lastPage);

		public void onDownloadPageError(String errorMessage);
	}
	
	public CommentsLoader(String imageId, int pageSize, CommentsLoaderListener listener, Context c) {
		mImageId = imageId;
		mPageNum = 0;
		mPageSize = pageSize;
		mContext = c;
		mListener = listener;
		if (Logger.LOGGER_CLASS_TYPE_COMMENTS_LOADER)Logger.v("CommentsLoader", "New CommentsLoader");
	}
	
    // ---------------------------------------------------------------------------
	@SuppressLint("NewApi")
	public void downloadNewPage(){
		if (Logger.LOGGER_CLASS_TYPE_COMMENTS_LOADER)Logger.v("CommentsLoader", "New downloadNewPage");
		// With no task, or the last one finished, a new task starts at offset mPageSize *
		// mPageNum; for example, 10 * 2 gives 20.
		if(mAsyncDownloader == null || (mAsyncDownloader.getStatus() == AsyncTask.Status.FINISHED)){
			mAsyncDownloader = new AsyncDownloadNewPage(mImageId, mPageSize, mPageSize*mPageNum, mListener, mContext);
			if (Logger.LOGGER_CLASS_TYPE_COMMENTS_LOADER)Logger.v("CommentsLoader", "mAsyncDownloader start");
			// From Honeycomb on, the thread-pool executor lets this task run alongside other
			// AsyncTasks instead of waiting behind them; older platforms fall back to execute. The
			// runtime check is why the NewApi lint warning is suppressed.
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
				mAsyncDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
			else
				mAsyncDownloader.execute();
		}else{
			// A task still pending or running is cancelled with interruption and replaced by one
			// for the same offset. The cancelled task never reaches onPostExecute, so the listener
			// sees only the new page.
			mAsyncDownloader.cancel(true);
			mAsyncDownloader = new AsyncDownloadNewPage(mImageId, mPageSize, mPageSize*mPageNum, mListener, mContext);
			if (Logger.LOGGER_CLASS_TYPE_COMMENTS_LOADER)Logger.v("CommentsLoader", "mAsyncDownloader start");
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
				mAsyncDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
			else
				mAsyncDownloader.execute();
		}
		
	}
	
	public void refresh() {
		// Restarts from offset 0, and the old task is cancelled without interruption so its result
		// is dropped. This path always uses execute, not the thread-pool executor chosen in
		// downloadNewPage.
		mPageNum = 0;
		if (mAsyncDownloader != null) {
			mAsyncDownloader.cancel(false);
		}
		mAsyncDownloader = new AsyncDownloadNewPage(mImageId, mPageSize, mPageSize * mPageNum, mListener, mContext);
		mAsyncDownloader.execute();
	}
	
    // ---------------------------------------------------------------------------
    private class AsyncDownloadNewPage extends AsyncTask<Void, Void, List<Map<String, String>>> {

		/**
		 * Each task keeps its own copies of the request values from construction, so later changes
		 * to the loader's page number do not alter a task already queued.
		 */
		private Context					mContext;
		private int						mOffset;
		private int						mPageSize;
		private String					mErrorMessage = "";
		private Boolean					mLast		  = false;
		private String					mImageId;
		private CommentsLoaderListener	mListener;
		
    	public AsyncDownloadNewPage( 
    			String imageId, 
    			int pageSize, 
    			int offset,
    			CommentsLoaderListener listener,
    			Context c){
    		if (Logger.LOGGER_CLASS_TYPE_COMMENTS_LOADER)Logger.v("CommentsLoader", "AsyncDownloadNewPage NEW");
    		mImageId = imageId;
    		mOffset = offset;
    		mPageSize = pageSize;
    		mListener = listener;
    		mContext = c;
    	}
    	//-----------------------------------------------------------------------------------------------------
    	protected void onPreExecute(){
    		mListener.onDownloadPageStart();
    	}
        // ---------------------------------------------------------------------------
    	protected List<Map<String, String>> doInBackground(Void... params) {
    		if (Logger.LOGGER_CLASS_TYPE_COMMENTS_LOADER)Logger.v("CommentsLoader", "Download start");
    		ServerAPI server = ServerAPI.getInstance(mContext);
        	// Blocking server call on the worker thread that asks for mPageSize comments starting
        	// at mOffset.
        	ServerAPI.ServerData data = server.downloadPicCommentsById(mImageId, mOffset, mPageSize);

        	if (Logger.LOGGER_CLASS_TYPE_COMMENTS_LOADER)Logger.v("CommentsLoader", "Download stop");

    		// An "ERR" status returns null, which onPostExecute turns into an error callback
    		// carrying the saved server message.
    		if (data.status.equals("ERR")){

    			mErrorMessage = data.message;
    			return null;

    		} else {
    			
    			ServerAPI.ServerDataCommentInfo[] commentInfoArr = (ServerAPI.ServerDataCommentInfo[]) data.asset;
    			// Only an empty response marks the last page, so the listener learns there is
    			// nothing more only after one extra request returns no comments.
    			if (commentInfoArr.length == 0)
    				mLast = true;
    			List<Map<String, String>> list;
    			list = new ArrayList<Map<String, String>>();
    			for (int i = 0; i < commentInfoArr.length; i++) {
    				Map<String, String> map = new HashMap<String, String>();
    				
    				map.put(LIST_USER_ID, commentInfoArr[i].user.id);
    				map.put(LIST_USER_NAME, commentInfoArr[i].user.name);
    				// The created value is scaled from seconds to milliseconds, and the cast to
    				// long comes before the multiplication so the product is computed in 64 bits.
    				// For example, 1,500,000,000 s becomes 1,500,000,000,000 ms, far beyond the
    				// int range.
    				String date = Utils.getDate((long)commentInfoArr[i].created*1000, mContext);
    				map.put(LIST_CREATED, date);
    				map.put(LIST_COMM, commentInfoArr[i].body);
    				list.add(map);
    			}
    			return list;
    		}
    	}
        // ---------------------------------------------------------------------------
    	protected void onPostExecute(List<Map<String, String>> list) {
    		
    		// On success the page is delivered before the page number moves on, so the next
    		// downloadNewPage asks for the following offset.
    		if (list != null) {
    			mListener.onDownloadPageDone(list, mLast);
    			addPageNum();
    		} else {
    			mListener.onDownloadPageError(mErrorMessage);
    		}

    	}
    }

    // ---------------------------------------------------------------------------
	private void addPageNum() {
		mPageNum++;
	}	

    // ---------------------------------------------------------------------------
	public void onDestroy() {
		// Cancelling keeps a pending page from being delivered after the owner is gone.
		if (mAsyncDownloader != null) {
			mAsyncDownloader.cancel(false);
			mAsyncDownloader = null;
		};
		mListener = null;
	}
}
