/*
 * Fetches a user's album stream from the server one page at a time on a background task and hands
 * each page to a listener as a list of string maps keyed by the LIST_ constants. The loader keeps
 * the next page number, and each task turns that number into a server offset. The task converts
 * the returned album records into maps and, on the UI thread, reports either the page or the
 * server's error message. The page number advances only after a successful page, so a failed
 * request is retried at the same offset on the next call. onDestroy cancels the running task so
 * its result is not delivered.
 */
package com.dorvinor.gui.albums;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvinor.debug.Logger;
import com.dorvinor.server.ServerAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumsLoader {
	/**
	 * Keys of the string map built for each album; every value, including the count, is stored as
	 * text.
	 */
	public static final String	LIST_ID			= "id";
	public static final String	LIST_COVER_ID	= "cov_id";
	public static final String	LIST_TITLE		= "title";
	public static final String	LIST_AUTHOR_ID	= "au_id";
	public static final String	LIST_AUTHOR_NAME= "au_name";
	public static final String	LIST_COUNT		= "count";
	
	private int						mPageNum;
	private int						mPageSize;
	private String					mStreamUrl;
	private AlbumsLoaderListener	mListener;
	private AsyncDownloadNewPage	mAsyncDownloader;
	private Context					mContext;
	/**
	 * When true, which is the default, pages leave out albums with a count of zero and the album
	 * whose id is "0". The task reads this field while it runs, so a change made before a page
	 * finishes downloading still affects that page.
	 */
	private Boolean			 skipNullAlbums = true;

	public interface AlbumsLoaderListener {

		public void onDownloadPageStart();

		public void onDownloadPageDone(List<Map<String, String>> pageItems, Boolean lastPage);

		public void onDownloadPageError(String errorMessage);
	}

	public AlbumsLoader(String streamUrl, int pageSize, AlbumsLoaderListener listener, Context c) {
		mStreamUrl = streamUrl;
		mPageNum = 0;
		mPageSize = pageSize;
		mContext = c;
		mListener = listener;
	}
	
	public AlbumsLoader(String streamUrl, int pageSize, int page_num, AlbumsLoaderListener listener, Context c) {
		this (streamUrl, pageSize, listener, c);
		mPageNum = page_num;
	}
	
	public void setSkipNullAlbums(Boolean value){
		skipNullAlbums = value;
	}
	
	public void downloadNewPage() {
		if (Logger.LOGGER_CLASS_TYPE_GALLERY_LOADER)Logger.v("GalleryLoader", "New downloadNewPage");
		// A new request starts only when no task exists or the previous one has finished. A call
		// made while a task is still pending or running is ignored, which keeps the same offset
		// from being fetched twice.
		if (mAsyncDownloader == null || mAsyncDownloader.getStatus() == AsyncTask.Status.FINISHED) {
			// The offset counts items, not pages: with a page size of 20 and mPageNum 3, the
			// request asks for items starting at 60.
			mAsyncDownloader = new AsyncDownloadNewPage(mStreamUrl, mPageSize, mPageSize * mPageNum, mListener, mContext);
			mAsyncDownloader.execute();
		}
	}
	
	public void refreshGallery() {
		// Resetting to page zero before building the task makes this request start at offset 0.
		// The old task is cancelled without interrupting its thread, and a cancelled AsyncTask
		// calls onCancelled instead of onPostExecute, so its stale page never reaches the listener
		// or bumps the page number.
		mPageNum = 0;
		if (mAsyncDownloader != null) {
			mAsyncDownloader.cancel(false);
		}
		mAsyncDownloader = new AsyncDownloadNewPage(mStreamUrl, mPageSize, mPageSize * mPageNum, mListener, mContext);
		mAsyncDownloader.execute();
	}

	/**
	 * One page request. It copies the URL, offset, size and listener when built, so later changes
	 * to the loader's fields do not affect a task already created.
	 */
	private class AsyncDownloadNewPage extends AsyncTask<Void, Void, List<Map<String, String>>> {

		private Context					mContext;
		private int						mOffset;
		private int						mPageSize;
		private String					mErrorMessage	= "";
		private Boolean					mLast			= false;
		private String					mStreamUrl;
		private AlbumsLoaderListener	mListener;

		public AsyncDownloadNewPage(String albumsStreamUrl, int pageSize, int offset, AlbumsLoaderListener listener, Context c) {
			mStreamUrl = albumsStreamUrl;
			mOffset = offset;
			mPageSize = pageSize;
			mListener = listener;
			mContext = c;
		}

		// ---------------------------------------------------------------------------
		protected void onPreExecute() {
			mListener.onDownloadPageStart();
		}

		// ---------------------------------------------------------------------------
		protected List<Map<String, String>> doInBackground(Void... params) {
			// Runs off the UI thread; the server call blocks until the page or an error comes
			// back.
			ServerAPI server = ServerAPI.getInstance(mContext);
			ServerAPI.ServerData data = server.downloadUserAlbumStream(
					mStreamUrl, 
					mOffset, 
					mPageSize);

			// An "ERR" status yields a null result, which onPostExecute reads as failure and
			// reports with the saved message.
			if (data.status.equals("ERR")) {
				mErrorMessage = data.message;
				return null;
			} else {
				ServerAPI.ServerDataFullAlbumInfo[] albumInfoArr = (ServerAPI.ServerDataFullAlbumInfo[]) data.asset;
				// Only an empty server response marks the last page. A page whose albums are all
				// filtered out returns an empty list but is not flagged as last.
				if (albumInfoArr.length == 0)
					mLast = true;
				List<Map<String, String>> list;
				list = new ArrayList<Map<String, String>>();
				for (int i = 0; i < albumInfoArr.length; i++) {
					Map<String, String> map = new HashMap<String, String>();
					// Empty albums and the album with id "0" are left out when skipping is on
					if((albumInfoArr[i].count == 0 && skipNullAlbums == true) || 
							(albumInfoArr[i].id.equals("0") && skipNullAlbums == true)){
						
					}else{
						map.put(LIST_ID, albumInfoArr[i].id);
						map.put(LIST_TITLE, albumInfoArr[i].title);
						map.put(LIST_COVER_ID, albumInfoArr[i].cover);
						map.put(LIST_AUTHOR_ID, albumInfoArr[i].user.id);
						map.put(LIST_AUTHOR_NAME, albumInfoArr[i].user.name);
						// For example, a count of 12 is stored as "12".
						map.put(LIST_COUNT, "" + albumInfoArr[i].count );
						list.add(map);
					}
					
				}
				return list;
			}
		}

		// ---------------------------------------------------------------------------
		protected void onPostExecute(List<Map<String, String>> list) {
			// Runs on the UI thread. On success the page and last-page flag go to the listener
			// first, and then the page number advances so the next downloadNewPage asks for the
			// following offset; on failure the page number stays put.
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
		// Cancelling stops a pending page from being delivered, and the listener reference is
		// dropped from the loader.
		if (mAsyncDownloader != null) {
			mAsyncDownloader.cancel(false);
			mAsyncDownloader = null;
		};
		mListener = null;
	}
}
