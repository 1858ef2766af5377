/*
 * Keeps one bitmap for the image at the current position and swaps it as the adapter reports
 * progress. getBitmap asks FullScreenAdapter for a new image only when the position changes or the
 * bitmap is gone, and returns a 2x2 placeholder in the meantime. Each adapter callback (onStart,
 * onDone, onError) recycles the held bitmap, stores the one it receives and tells the listener to
 * redraw. A bitmap obtained earlier from getBitmap must therefore not be drawn once a later one
 * replaces it.
 */
package com.dorvinor.gui.fullscreen;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvinor.debug.Logger;

public class DoneImage implements FullScreenAdapter.FullScreenAdapterDownloadListener {

	public interface DoneImageListener {
		void onNewState();

		void onError(final String errorMessage); // only called with a non-empty message
	}

	private final DoneImageListener mListener;
	private Bitmap		mBitmap;
	private final FullScreenAdapter	mAdapter;
	private final int				mWidth;
	private final int				mHeight;
	/**
	 * -1 matches no list position, so the first getBitmap call always starts a load.
	 */
	private int						mPosition	= -1;

	public DoneImage(final Context ctx, final int width, final int height, final int imageSizeType,
			final FullScreenAdapter adapter, final DoneImageListener listener) {
		mWidth = width;
		mHeight = height;
		mAdapter = adapter;
		mListener = listener;

		mBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565);
		if (Logger.LOGGER_CLASS_TYPE_DONE_IMAGE) {
			Logger.v("DoneImage", "New DoneImage W = " + mWidth + ", H = " + mHeight);
		}
	}

	public Bitmap getBitmap(final int position) {
		if ((mPosition != position) || (mBitmap == null)) {
			if (Logger.LOGGER_CLASS_TYPE_DONE_IMAGE) {
				Logger.v("DoneImage",
						"get NEW image = " + position + " free memory = " + ((Runtime.getRuntime().freeMemory() / 1024) / 1024) + " MB");
			}
			clearBitmap();
			mBitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.RGB_565);

			// Passes the old position as the previous one, which is why mPosition is updated only
			// after this call.
			mAdapter.getNewImage(this, position, mPosition, mWidth, mHeight);
			mPosition = position;
		}

		return mBitmap;
	}

	@Override
	public void onStart(final Bitmap bm) {
		if (Logger.LOGGER_CLASS_TYPE_DONE_IMAGE) {
			Logger.v("DoneImage", "onStart " + mPosition);
		}
		clearBitmap();
		mBitmap = bm;
		mListener.onNewState();
	}

	@Override
	public void onDone(final Bitmap bm) {
		if (Logger.LOGGER_CLASS_TYPE_DONE_IMAGE) {
			Logger.v("DoneImage", "onDone " + mPosition);
		}
		clearBitmap();
		mBitmap = bm;
		mListener.onNewState();
	}

	@Override
	public void onError(final String error, final Bitmap bm) {
		if (Logger.LOGGER_CLASS_TYPE_DONE_IMAGE) {
			Logger.v("DoneImage", "onError = " + error + " " + mPosition);
		}
		clearBitmap();
		mBitmap = bm;
		mListener.onNewState();
		// With an empty message the bitmap is still swapped, but no error reaches the listener.
		if (error.length() != 0) {
			mListener.onError(error);
		}
	}

	public void clearBitmap() {
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
