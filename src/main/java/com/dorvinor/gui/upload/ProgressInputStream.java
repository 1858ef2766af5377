/*
 * Wraps an input stream and counts each byte read. It reports the running count and percent to a
 * listener at a set byte interval and again when the data ends.
 */
package com.dorvinor.gui.upload;

import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends InputStream {
	private InputStream mInputStream;
	private long mTotalDataLength = 0;
	private long mCurrentCount = 0;
	private long mLastReportedCount = 0;
	private long mThreshold;
	private ProgressInputStreamListener mListener;
	
	public ProgressInputStream(InputStream is, long totalDataLength,
			ProgressInputStreamListener listener) {
		mInputStream = is;
		mTotalDataLength = totalDataLength;
		mListener = listener;
	}
	
	/**
	 * Set the threshold on which the {@link ProgressInputStreamListener} will be called to update the amount
	 * read from the data.
	 * 
	 * @param amountInBytes Amount in bytes
	 */
	public void setThreshold(long amountInBytes){
		mThreshold = amountInBytes;
	}
	
	/**
	 * Only the single-byte read is overridden, so bulk reads go through InputStream's default loop
	 * of read() calls and every byte is counted.
	 */
	public int read() throws IOException {
		int result = mInputStream.read();
		if (result != -1) addProgress();
		return result;
	}
	
	public void close() throws IOException {
		mInputStream.close();
	}
	
	private void addProgress(){
		mCurrentCount ++;
		// Reports once the count passes the last report by more than the threshold, or exactly
		// reaches the total. With a threshold of 1000, reports fire at 1001, 2002 and so on; the
		// default threshold of 0 reports every byte.
		if (mCurrentCount > mLastReportedCount + mThreshold || mCurrentCount == mTotalDataLength){
			mLastReportedCount = mCurrentCount;
			onProgressUpdate(mLastReportedCount);
		}
	}
	
	private void onProgressUpdate(long currentCount){
		if (mListener != null){
			// Calculate the % progress
			float percentProgress = 0;
			if (mTotalDataLength > 0){
				// Long division truncates before the float conversion, so 333 of 1000 bytes gives
				// 33, not 33.3. A total of zero or less leaves the percent at 0.
				percentProgress= (100l * currentCount) / mTotalDataLength;
			}
			mListener.onProgressInputStreamProgress(this, currentCount, percentProgress);
		}
	}
	
	public interface ProgressInputStreamListener{
		void onProgressInputStreamProgress(ProgressInputStream pis,
				long currentCount, float percentProgress);
	}
}
