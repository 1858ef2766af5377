/*
 * Supplies full-screen stereo images for a list of entries that each carry an "id" value.
 * getNewImage picks the entry, may cancel the download started for lastPositionInList, and runs an
 * AsyncImageDownloader in the next slot of a fixed ring of tasks. Each task first hands its
 * listener a loading image through onStart. In the background it fetches the image scaled to the
 * screen, converts it to the display type held in mType, and caches it under a key built from id
 * and type. It ends with onDone, or with onError and an error image. The loading and error images
 * are built lazily and shared by all tasks; pause cancels every slot and recycles them.
 */
package com.dorvinor.gui.fullscreen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvinor.R;
import com.dorvinor.debug.Logger;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.server.ServerUtils;
import com.dorvinor.utils.BitmapUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class FullScreenAdapter  {
	
	/**
	 * Display types; mType picks one, and it drives the conversion in doInBackground, the
	 * placeholder layout and the cache key.
	 */
	public static final short IMAGE_TYPE_LEFT = 0;
	public static final short IMAGE_TYPE_RIGHT = 1;
	public static final short IMAGE_TYPE_ANAGLYPH = 2;
	public static final short IMAGE_TYPE_INTERLACE= 3;
	public static final short IMAGE_TYPE_PARALLEL = 4;
	public static final short IMAGE_TYPE_CROSSED =  5;
	public static final short IMAGE_TYPE_SQUEEZED = 6;
	public static final short IMAGE_TYPE_WIGGLE = 7;	
	public static final short IMAGE_TYPE_SQUEEZED_GOOGLE_CARDBOARD = 8;	
	
		
	/**
	 * Key in each list map that holds the image id; it is used for the download, the cache key and
	 * matching in upgradeElement.
	 */
	private static final String LIST_ID = "id";
	
	/**
	 * Round-robin slot index; it starts at -1 so the first getNewImage call uses slot 0.
	 */
	private int mNumerThread = -1;
	
	private final int NUM_THREADS;
	
	private FullScreenAdapterDataListener mDataListener;
	private int mType;
	private AsyncImageDownloader[] mAsyncArray;
	private Context mContext;
	private List<Map<String, String>> mList;
	private FullScreenImageCache mCache;
	private Bitmap mLoadingBitmapSrc;
	private Bitmap mErrorBitmapSrc;
	private int mVerticalCardboardOffset = 0;
	
	public FullScreenAdapter(List<Map<String, String>> list, int type, FullScreenAdapterDataListener dataListener, int numThread, Context context) {
		mList = list;
		mType = type;
		mDataListener = dataListener;
		NUM_THREADS = numThread;
		// Every slot is filled with an idle task with no listener and index -1, so the cancel loop
		// and pause can call into all slots before any download starts.
		mAsyncArray = new AsyncImageDownloader[NUM_THREADS];
		for(int i=0; i<NUM_THREADS; i++) {
			mAsyncArray[i] = new AsyncImageDownloader(null, 0, 0, -1);
		}
		mContext = context;
		
		// One disc cache shared by all tasks of this adapter; doInBackground locks on it.
		mCache = new FullScreenImageCache(context, "imageCache", GlobalSettings.getInstanceGlobalSettings(context).getDiscCacheSizeByte());
		
		Resources r = context.getResources();
		// Vertical offset, used only by the cardboard conversion.
		mVerticalCardboardOffset = r.getDimensionPixelOffset(R.dimen.google_cardboard_vertical_offset);
	}
	
	/**
	 * A null list counts as empty.
	 */
	public int getCount() {
		int n = 0;
		if(mList != null) {
			n = mList.size();
		}
		return n;
	}
	
	public Map<String, String> getItem(int position) {
		Map<String, String> item = null;
		// A position out of range, e.g. -1 or getCount(), falls back to the first entry.
		if ((position >= 0) && (position < getCount()) ) {			
			item = mList.get(position);
		} else {
			item = mList.get(0);
		}
		return item;
	}
	
	/**
	 * Appends in place, so a list obtained earlier from getDataList sees the new entries; if there
	 * is no list yet, the given list itself is adopted.
	 */
	public void addData(List<Map<String, String>> listNew ) {
		if(Logger.LOGGER_CLASS_TYPE_FULLSCREEN_VIEW) Logger.i("FullScreenAdapter", "addData num = "+listNew.size());
		if(mList != null) {
			mList.addAll(listNew);
		} else {
			mList = listNew;
		}
	}
	
	public List<Map<String, String>> getDataList() {
		return mList;
	}
	/**
	 * Replaces the first entry whose id equals the element's id; with no match the list is left
	 * unchanged.
	 */
	public void upgradeElement(Map<String, String> element) {
		if(element != null) {
			int i;
			for(i=0; i<mList.size(); i++) {
				if(mList.get(i).get(LIST_ID).equals(element.get(LIST_ID))) {
					mList.set(i, element);
					break;
				}
			}
		}
	}
	
	
	public void getNewImage(FullScreenAdapterDownloadListener listener, int positionInList, int lastPositionInList, int screenWidth, int screenHeight) {
		// Within five entries of the end, e.g. count 20 and position 15 or more, more data is
		// requested; this fires on every such call, not once.
		if((positionInList) >= (getCount()-5)) {
			mDataListener.onLastElement();
		}
		mNumerThread++;
		// With 3 slots the sequence is 0, 1, 2, 0. A task already in the chosen slot is not
		// cancelled here; only a task whose index equals lastPositionInList is.
		if(mNumerThread >= NUM_THREADS) mNumerThread=0;
		if(Logger.LOGGER_CLASS_TYPE_FULLSCREEN_VIEW) Logger.i("FullScreenAdapter", "getNewImage thread = "+mNumerThread
				+", taskForPlaceIsRun = "+mAsyncArray[mNumerThread].isCancelled());
		int i;
		// Stops at the first slot whose task was started for lastPositionInList.
		for(i=0; i<NUM_THREADS; i++) {
			if(mAsyncArray[i].cancel(lastPositionInList) == true) {
				break;
			}
		}
		
		mAsyncArray[mNumerThread] = new AsyncImageDownloader(listener, screenWidth, screenHeight, positionInList);
		mAsyncArray[mNumerThread].execute(getItem(positionInList).get(LIST_ID));
	}
	
	
	
	/**
	 * One download per instance. mBitmap holds what the listener is given, first the loading image
	 * and later the result, and mTempBitmap holds the raw decode before conversion.
	 */
	private class AsyncImageDownloader extends AsyncTask<String, Void, Boolean> {
		private FullScreenAdapterDownloadListener mListener;
		private Bitmap mBitmap = null;
		private Bitmap mTempBitmap = null;
		/**
		 * Stays empty on success; on failure it holds a message resource that is passed to
		 * onError.
		 */
		private String mError = "";
		final int screenWidth;
		final int screenHeight;
		private int mIndex;
		
		public AsyncImageDownloader(FullScreenAdapterDownloadListener listener, int w, int h, int positionInList ) {
			super();
			
			mListener = listener;
			
			screenHeight = h;
			screenWidth = w;
			
			mIndex = positionInList;
			
			if(Logger.LOGGER_CLASS_TYPE_ASYNC_IMAGE) Logger.i("AsyncImageDownloader", "NEW index = "+mIndex);
		}
	    @Override
	    protected void onPreExecute() {
	    	// The shared loading image is built by the first task that needs it, at that task's
	    	// screen size, and rebuilt after pause has recycled it.
	    	if(mLoadingBitmapSrc == null || mLoadingBitmapSrc.isRecycled()) {
	    		initLoadingBitmap(screenWidth, screenHeight);
	    	}
	    	
	    	// This runs on the main thread and polls every 100 ms, at most 5 times. It waits until a
	    	// 2*screenWidth x screenHeight bitmap at 4 bytes per pixel fits. For 1280x720 that is
	    	// 2560*720*4 = 7,372,800 bytes.
	    	int waits = 0;
	    	while (BitmapUtils.checkBitmapFitsInMemory(screenWidth*2, screenHeight, 4) == false && waits++ < 5) {
	    		if(Logger.LOGGER_CLASS_MEMORY_LOG) Logger.e("MEM", "wait LoadingBitmap");
	    		
	    	    ImageLoader.getInstance().clearMemoryCache();
	    		System.gc();
	    		try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
	    	
	    	// The listener gets the loading image through mBitmap; doInBackground clears mBitmap
	    	// before replacing it.
	    	mBitmap = Bitmap.createBitmap(mLoadingBitmapSrc);
	    	
	    	mListener.onStart(mBitmap);	    	
	    }
	    
	    @Override
	    protected Boolean doInBackground(String... params) {

	    	String imageID = params[0];
	    	// For id "42" and type 2 the key is "42_m2" plus "_" and the anaglyph setting. A
	    	// change of that setting therefore misses earlier entries.
	    	String imageKEY = imageID+"_m"+mType;
	    	if(mType == IMAGE_TYPE_ANAGLYPH) {
	    		imageKEY = imageKEY+"_"+GlobalSettings.getInstanceGlobalSettings(mContext).getAnaglyphType();
	    	}
	    	URL imageURL; InputStream in;
	    	
	    	mTempBitmap = null;
	    	mBitmap = null;
	    	// Lookup, download and conversion all run under the cache lock, so the tasks of this
	    	// adapter do this section one at a time.
	    	synchronized (mCache) {
		    	if (mCache.containsKey(imageKEY) && !isCancelled()) {
		    		mBitmap = mCache.getBitmap(imageKEY);
		    		
		    		// cached bitmap made for another screen height is dropped
		    		if(mBitmap != null && mBitmap.getHeight()!= screenHeight) {
		    			mBitmap.recycle();
		    			mBitmap = null;
		    		}
		    	}
				
				if(mBitmap == null && !isCancelled()) {
					try {
						Long time = System.currentTimeMillis();
						
						imageURL = new URL(ServerUtils.getImageUrlFromId(imageID, ServerUtils.IMAGE_TYPE_FULL, screenWidth, screenHeight));
						
						HttpURLConnection connection = (HttpURLConnection) imageURL.openConnection();
						connection.setDoInput(true);
						connection.connect();
						in = connection.getInputStream();
	
						BitmapFactory.Options options = new BitmapFactory.Options();
						// The first request decodes only the dimensions; the stream is closed and
						// a second connection fetches the image again for the real decode.
						options.inJustDecodeBounds = true;
						//get Information about image
						BitmapFactory.decodeStream(in, null, options);
						//close input connection
						in.close();
						Long time2 = System.currentTimeMillis();
						if(Logger.LOGGER_CLASS_DOWNLOAD_SPEED_LOG) Logger.e("SPEED", "Stop pre download: image id = "+imageID+" Result = "+(time2-time)/1000+" sec");
						// The initial sample size comes from the screen size; see
						// calculateInSampleSize for a worked case.
						int size = calculateInSampleSize(options, screenWidth, screenHeight);
						
						if(Logger.LOGGER_CLASS_MEMORY_LOG) Logger.e("MEM", "checkBitmapFitsInMemory = "+BitmapUtils.checkBitmapFitsInMemory(options.outWidth / size, options.outHeight / size, 4));
	
		    			// Each pass raises the sample size by 1 and sleeps 500 ms until the
		    			// decoded size fits, at most 10 times. Cancelling with interrupt ends the
		    			// sleep through the outer catch.
		    			int waits = 0;
		    			while (BitmapUtils.checkBitmapFitsInMemory(options.outWidth / size, options.outHeight / size, 4) == false && waits++ < 10) {
		    				if(Logger.LOGGER_CLASS_MEMORY_LOG) Logger.e("MEM", "wait");
		    				
		    	    	    ImageLoader.getInstance().clearMemoryCache();
		    	    		System.gc();
		    				Thread.sleep(500 );
		    				// For a 3000x1000 source this tries decode sizes 3000x1000, 1500x500,
		    				// then 1000x333.
		    				size++;
						}	
		    			if(Logger.LOGGER_CLASS_MEMORY_LOG) Logger.e("MEM", "checkBitmapFitsInMemory = "+BitmapUtils.checkBitmapFitsInMemory(options.outWidth / size, options.outHeight / size, 4));
		    			 
		    			BitmapFactory.Options options1 = new BitmapFactory.Options();
		    			options1.inSampleSize = size;
		    			options1.inJustDecodeBounds = false;
		    			// RGB_565 uses 2 bytes per pixel, while the fit checks above always assume
		    			// 4.
		    			options1.inPreferredConfig = (GlobalSettings.getInstanceGlobalSettings(mContext).bitmapCfgIs8888() ?  Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

	    		    	time = System.currentTimeMillis();
	    		    	HttpURLConnection connection1 = (HttpURLConnection) imageURL.openConnection();
	    		    	connection1.setDoInput(true);
	    		    	connection1.connect();
	    				in = connection1.getInputStream();
					
						//get bitmap itself
						try {
							// An out-of-memory error here only sets its message; any other
							// exception in this block, including the interrupt from cancel(true),
							// sets the network message.
							mTempBitmap = BitmapFactory.decodeStream(in, null, options1);
						} catch(OutOfMemoryError e) {
							mTempBitmap = null;
							mError = mContext.getResources().getString(R.string.toast_out_of_memory);
						}
						//close input stream
						in.close();
						time2 = System.currentTimeMillis();
						if(Logger.LOGGER_CLASS_DOWNLOAD_SPEED_LOG) Logger.e("SPEED", "Stop download: image id = "+imageID+" Result = "+(time2-time)/1000+" sec");
					} catch (Exception e) {
						mError = mContext.getResources().getString(R.string.network_error);
					}
					// Each branch below recycles the raw decode once the converted bitmap has been
					// made from it.
					if(mTempBitmap != null && !isCancelled()) {
						switch (mType) {
						case IMAGE_TYPE_LEFT:
						{
					    	// For a 2560-wide side-by-side source, the left view is x 0 to 1279;
					    	// the right view below starts at 1280.
					    	Bitmap tbl = Bitmap.createBitmap(mTempBitmap, 0, 0, mTempBitmap.getWidth()/2, mTempBitmap.getHeight());
							mTempBitmap.recycle();
					    	mBitmap = BitmapUtils.getCenteredBitmap(tbl, screenWidth, screenHeight);
					    	tbl.recycle();
						} 
						break;
						case IMAGE_TYPE_RIGHT:
						{
					    	Bitmap tbr = Bitmap.createBitmap(mTempBitmap, mTempBitmap.getWidth()/2, 0, mTempBitmap.getWidth()/2, mTempBitmap.getHeight());
							mTempBitmap.recycle();
							mBitmap = BitmapUtils.getCenteredBitmap(tbr, screenWidth, screenHeight);
					    	tbr.recycle();
						}
						break;
						case IMAGE_TYPE_ANAGLYPH:
						{
							mBitmap = BitmapUtils.getAnaglyphBitmap(mTempBitmap, screenWidth, screenHeight, GlobalSettings.getInstanceGlobalSettings(mContext).getAnaglyphType());
							mTempBitmap.recycle();
						}
						break;
						case IMAGE_TYPE_INTERLACE:
						{
							mBitmap = BitmapUtils.getInterlaceBitmap(mTempBitmap, screenWidth, screenHeight);
							mTempBitmap.recycle();
						}break;
						case IMAGE_TYPE_PARALLEL:
						{
							mBitmap = BitmapUtils.getCenteredBitmap(mTempBitmap, screenWidth, screenHeight);
							mTempBitmap.recycle();
						}
						break;
						case IMAGE_TYPE_CROSSED:
						{
							// The crossed type swaps the two halves before centring.
							Bitmap tbc = BitmapUtils.swapBitmap(mTempBitmap);
							mTempBitmap.recycle();
							mBitmap = BitmapUtils.getCenteredBitmap(tbc, screenWidth, screenHeight);
					    	tbc.recycle();
						}
						break;
						case IMAGE_TYPE_SQUEEZED:
						{
							mBitmap = BitmapUtils.getSqueezedBitmap(mTempBitmap, screenWidth, screenHeight);
							mTempBitmap.recycle();
						}
						break;
						case IMAGE_TYPE_WIGGLE:
						{
							mBitmap = BitmapUtils.getBitmapForWiggle(mTempBitmap, screenWidth, screenHeight);
							mTempBitmap.recycle();
						}
						break;
						case IMAGE_TYPE_SQUEEZED_GOOGLE_CARDBOARD:
						{
							// Only the cardboard type uses the vertical offset read in the
							// constructor.
							mBitmap = BitmapUtils.getSqueezedBitmapForCardboard(mTempBitmap, screenWidth, screenHeight, 0, mVerticalCardboardOffset);
							mTempBitmap.recycle();
						}
						break;
						}
						// Only results from tasks that were not cancelled are cached. An mType
						// with no matching case leaves mBitmap null and is reported with the
						// out-of-memory message.
						if(mBitmap != null && !isCancelled()) {
							mCache.put(imageKEY, mBitmap);
						}
						if(mBitmap == null) {
							mError = mContext.getResources().getString(R.string.toast_out_of_memory);
						}
					}			
				}
	    	}
	    	// The task succeeds only if it has a bitmap and was not cancelled.
	    	return (mBitmap != null && !isCancelled() ) ? true : false;
	    }

	    @Override
	    protected void onPostExecute(final Boolean success) {
	    	if(!isCancelled()) {
	    		if(mListener != null) {
			    	if (success) {
			    		mListener.onDone(mBitmap);
			        } else {
			        	// The error image is built lazily like the loading image, at this task's
			        	// screen size.
			        	if(mErrorBitmapSrc == null || mErrorBitmapSrc.isRecycled()) {
				    		initErrorBitmap(screenWidth, screenHeight);
				    	}
			        	mBitmap = Bitmap.createBitmap(mErrorBitmapSrc);
			        	mListener.onError(mError, mBitmap);
			        }
	    		}
	    	}
	    	// Releases the raw decode after results are delivered.
	    	if(mTempBitmap != null) mTempBitmap.recycle();	    	
	    }
	    
	    
	    /**
	     * Matches a task by the list position it was started for. Returning true ends the search
	     * loop in getNewImage.
	     */
	    protected Boolean cancel(int index) {
	    	if(Logger.LOGGER_CLASS_TYPE_ASYNC_IMAGE) Logger.i("AsyncImageDownloader", "search index = "+index+" my index = "+mIndex);
	    	if(index == mIndex) {
	    		if(Logger.LOGGER_CLASS_TYPE_ASYNC_IMAGE) Logger.i("AsyncImageDownloader", "CANCELED index = "+index);
	    		super.cancel(true);
		    	mListener = null;
		    	// A running task still uses its bitmaps; onCancelled recycles them when it ends.
		    	if(getStatus() != Status.RUNNING) {
		    		if(mBitmap != null) mBitmap.recycle();
		    		if(mTempBitmap != null) mTempBitmap.recycle();
		    	}
		    	return true;
	    	}
	    	return false;
	    }
	    /**
	     * Unconditional form of cancel, used by pause for every slot.
	     */
	    protected void cancelEx() {
	    	super.cancel(true);
	    	mListener = null;
	    	if(getStatus() != Status.RUNNING) {
	    		if(mBitmap != null) mBitmap.recycle();
	    		if(mTempBitmap != null) mTempBitmap.recycle();
	    	}
	    }
	    
	    @Override
	    protected void onCancelled() {
	    	mListener = null;
	    	if(mBitmap != null) mBitmap.recycle();
	    	if(mTempBitmap != null) mTempBitmap.recycle();
	    	super.onCancelled();
	    }
	    
	    /**
	     * Width is compared with twice the screen width because the source holds two views side by
	     * side. For a 1280x720 screen, 5120x1440 gives ratios 2 and 2, so the sample size is 2.
	     * 3000x800 gives 800/720 = 1 and 3000/2560 = 1, so it is 1. Integer division rounds down,
	     * so a decode may still exceed the request.
	     */
	    private int calculateInSampleSize(
                BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    	
		    // Raw height and width of image
		    final int height = options.outHeight;
		    final int width = options.outWidth;
		    int inSampleSize = 1;

		    if (height > reqHeight || width > 2*reqWidth) {

		        final int heightRatio = height / reqHeight;
		        final int widthRatio = width / (2*reqWidth);
		        
		        // Use the larger of the height ratio and the 2*width ratio as inSampleSize value
		        inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
		    }
		    return inSampleSize;
		}
	}
	
	/**
	 * onStart gets the loading image on the main thread; afterwards exactly one of onDone or
	 * onError follows, unless the task is cancelled.
	 */
	public interface FullScreenAdapterDownloadListener {
		void onStart(Bitmap b);
		void onDone(Bitmap b);
		void onError(String error, Bitmap b);
	}
	
	/**
	 * Called by getNewImage when the requested position is near the end of the list.
	 */
	public interface FullScreenAdapterDataListener {
		void onLastElement();
	}
	
	
	/**
	 * After this, the next onPreExecute or onPostExecute sees recycled placeholders and rebuilds
	 * them.
	 */
	public void pause() {
		for(int i=0; i<NUM_THREADS; i++) {
			mAsyncArray[i].cancelEx();
		}
		if(mErrorBitmapSrc != null)  mErrorBitmapSrc.recycle();
		if(mLoadingBitmapSrc != null) mLoadingBitmapSrc.recycle();
	}
	
	
	
	
	/**
	 * Side-by-side types crop the left half of the drawable and centre it. The cardboard type uses
	 * the plain squeezed form without the offset, and wiggle decodes its own drawable.
	 */
	private void initLoadingBitmap(int screenWidth, int screenHeight) {
		if(mLoadingBitmapSrc != null) {
			mLoadingBitmapSrc.recycle();
		}
		Resources r = mContext.getResources();
		Bitmap temp = BitmapFactory.decodeResource(r, R.drawable.stereo_loading);
		switch (mType) {
		case IMAGE_TYPE_LEFT:
		case IMAGE_TYPE_RIGHT:
		case IMAGE_TYPE_ANAGLYPH:
		case IMAGE_TYPE_PARALLEL:
		case IMAGE_TYPE_CROSSED:
		{
			Bitmap tbl = Bitmap.createBitmap(temp, 0, 0, temp.getWidth()/2, temp.getHeight());
			temp.recycle();
			mLoadingBitmapSrc = BitmapUtils.getCenteredBitmap(tbl, screenWidth, screenHeight);;
			tbl.recycle();
		}break;
		case IMAGE_TYPE_INTERLACE:
		{
			mLoadingBitmapSrc = BitmapUtils.getInterlaceBitmap(temp, screenWidth, screenHeight);
			temp.recycle();
		}break;
		case IMAGE_TYPE_SQUEEZED:
		case IMAGE_TYPE_SQUEEZED_GOOGLE_CARDBOARD:
		{
			mLoadingBitmapSrc = BitmapUtils.getSqueezedBitmap(temp, screenWidth, screenHeight);
			temp.recycle();
		}break;
		case IMAGE_TYPE_WIGGLE:
		{
			temp.recycle();
			temp = BitmapFactory.decodeResource(r, R.drawable.wiggle_loading);
			mLoadingBitmapSrc = BitmapUtils.getBitmapForWiggle(temp, screenWidth, screenHeight);
			temp.recycle();
		}break;
		}
	}
	
	/**
	 * Builds the error image with the same layout rules as initLoadingBitmap, from the error
	 * drawables.
	 */
	private void initErrorBitmap(int screenWidth, int screenHeight) {
		if(mErrorBitmapSrc != null) {
			mErrorBitmapSrc.recycle();
		}
		Resources r = mContext.getResources();
		Bitmap temp = BitmapFactory.decodeResource(r, R.drawable.stereo_error);
		switch (mType) {
		case IMAGE_TYPE_LEFT:
		case IMAGE_TYPE_RIGHT:
		case IMAGE_TYPE_ANAGLYPH:
		case IMAGE_TYPE_PARALLEL:
		case IMAGE_TYPE_CROSSED:
		{
			Bitmap tbl = Bitmap.createBitmap(temp, 0, 0, temp.getWidth()/2, temp.getHeight());
			temp.recycle();
	    	mErrorBitmapSrc = BitmapUtils.getCenteredBitmap(tbl, screenWidth, screenHeight);
			tbl.recycle();
		}break;
		case IMAGE_TYPE_INTERLACE:
		{
			mErrorBitmapSrc = BitmapUtils.getInterlaceBitmap(temp, screenWidth, screenHeight);
			temp.recycle();
		}break;
		case IMAGE_TYPE_SQUEEZED:
		case IMAGE_TYPE_SQUEEZED_GOOGLE_CARDBOARD:
		{
			mErrorBitmapSrc = BitmapUtils.getSqueezedBitmap(temp, screenWidth, screenHeight);
			temp.recycle();
		}break;
		case IMAGE_TYPE_WIGGLE:
		{
			temp.recycle();
			temp = BitmapFactory.decodeResource(r, R.drawable.wiggle_error);
			mErrorBitmapSrc = BitmapUtils.getBitmapForWiggle(temp, screenWidth, screenHeight);
			temp.recycle();
		}break;
		}
	}
	
}
