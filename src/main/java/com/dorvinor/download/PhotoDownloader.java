/*
 * Downloads one photo in the background and writes it to a new numbered file under the public DCIM
 * folder. onPreExecute tells the listener the download has started. doInBackground checks storage,
 * picks a free name, streams the server response to disk and records either mPath or a localized
 * mError. onPostExecute then hands one of those to the listener. The background work and the
 * reporting share only these fields, and an AsyncTask runs once, so each instance serves a single
 * download.
 */
package com.dorvinor.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.dorvinor.R;
import com.dorvinor.server.ServerUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Saves a watermarked photo into DCIM/Dorvinor as imageNNNNN.jps and reports the result to the
 * listener on the UI thread.
 */
public class PhotoDownloader extends AsyncTask<Void, Void, Boolean> {

	public interface PhotoDownloaderListener {
		public void onPhotoDownloadStart();
		public void onPhotoDownloadError(String error);
		public void onPhotoDownloadDone(String path);
	}
	
	private Context mContext;
	private String mUrl;
	private String mPath;
	private String mError;
	private PhotoDownloaderListener mListener;
	/**
	 * Connect timeout and read timeout in milliseconds; hitting either throws an IOException
	 * subclass, which lands in the generic Exception branch.
	 */
	private final int TIMEOUT_CONNECTION = 5000; //5sec
	private final int TIMEOUT_SOCKET = 30000; //30sec
	
	/**
	 * Only builds the URL; nothing is fetched until execute() is called.
	 */
	public PhotoDownloader(PhotoDownloaderListener linstener,String photoId,int width,int height,Context ctx){
		mListener = linstener;
		mContext = ctx;
		mUrl = ServerUtils.getUrlForWaterMarkPhotoDownload(photoId, width, height);	
	}
	
	@Override
	protected void onPreExecute() {
		if(mListener != null){
			mListener.onPhotoDownloadStart();
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		boolean ok = false;
		String state = Environment.getExternalStorageState();
		// Without mounted external storage nothing is written and ok stays false; a removed card
		// gets its own message.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {	
			if (Environment.MEDIA_REMOVED.equals(state)) {
				mError = mContext.getString(R.string.dlg_save_failed)+ ": " + mContext.getString(R.string.toast_insert_sd_card);
			} else {// SD card in bad state, so display something like "not accessible" message
				mError = mContext.getString(R.string.dlg_save_failed)+ ": "+ mContext.getString(R.string.toast_sd_card_not_accessible);
			}
		} else { // SD card is accessible
			try {
				File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				File fullPath = new File(path, "Dorvinor");
				fullPath.mkdirs(); // create if needed
				File newFile = null;
				// find the next free "imageNNNNN.jps" name
				TaskFilenameFilter fileNameFilter = new TaskFilenameFilter("image");
				do {
					// The filter's accept always returns false, so list yields nothing; the call
					// is made only so the filter can record the highest index it sees in
					// mMaxValue.
					fullPath.list(fileNameFilter);
					// Example: existing image00003.jps and image00012.jps give mMaxValue 12, so
					// the index becomes "13", is left-padded with '0' to "00013", and the file is
					// image00013.jps; indexes above 99999 are simply longer.
					StringBuffer index = new StringBuffer(Integer.toString(fileNameFilter.mMaxValue+1));
					while (index.length() < 5) {
						index.insert(0, 0);
					}
					newFile = new File(fullPath, "image" + index.toString() + ".jps");			
				} while(newFile.exists());
				// mPath is set before any network access, so the cleanup below can find the file
				// if the transfer fails.
				mPath = newFile.getCanonicalPath();
				
				URL aURL = new URL(mUrl);
				URLConnection ucon = aURL.openConnection();
				ucon.setReadTimeout(TIMEOUT_SOCKET); 			
				ucon.setConnectTimeout(TIMEOUT_CONNECTION);	

				InputStream is = ucon.getInputStream();
				BufferedInputStream inStream = new BufferedInputStream(is,5120);
				FileOutputStream outStream = new FileOutputStream(newFile);
				byte[] buff = new byte[5120];
				
				int len;
				while ((len = inStream.read(buff)) != -1) {
					outStream.write(buff, 0, len);
				}
				outStream.flush();
				outStream.close();
				inStream.close();
				ok = true;
			} catch (OutOfMemoryError e) {
				mError = mContext.getString(R.string.dlg_save_failed)+ ": "+ mContext.getString(R.string.toast_out_of_memory);
			} catch (RuntimeException e) {
				mError = mContext.getString(R.string.dlg_save_failed)+ ": "+ mContext.getString(R.string.toast_connection_unexpected_error);
			} catch (Exception e) {
				mError = mContext.getString(R.string.toast_connection_save_photo_exception);
			} catch (Error e) {
				mError = mContext.getString(R.string.dlg_save_failed)+ ": "+ e.toString();
			}
			// A failed download leaves no partial file behind
			if(!ok && mPath != null) new File(mPath).delete();
		}
		return ok;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		if(mListener != null){
			if(result){
				mListener.onPhotoDownloadDone(mPath);
			}else{
				mListener.onPhotoDownloadError(mError);
			}
		}
	}

	private class TaskFilenameFilter implements FilenameFilter {
		private String mPrefix;
		public int mMaxValue = 0;

		public TaskFilenameFilter(String prefix) {
			mPrefix = prefix;
		}

		@Override
		public boolean accept(File dir, String name) {
			if (name.startsWith(mPrefix)) {
				String indexStr = name.substring(mPrefix.length(), name.length()
						- ".jps".length());
				if (indexStr.length() > 0) {
					int index;
					try {
						index = Integer.parseInt(indexStr);
						if (index > mMaxValue) {
							mMaxValue = index;
						}
					} catch (NumberFormatException e) {
						// no need to do anything upon the exception: just
						// move to the next filename
					}
				}
			}
			return false;
		}
	}
}
