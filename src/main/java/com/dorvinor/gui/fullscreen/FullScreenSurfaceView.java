/*
 * Shows a swipeable, full-screen gallery of images from a FullScreenAdapter on a SurfaceView, in
 * flat 2D or in one of several stereo layouts. Three DoneImage slots act as a ring holding the
 * current image and its two neighbours. Touch gestures and the public scroll methods feed
 * ScrollRunnable, which animates a Scroller and shifts mCurrentX. Every change posts one
 * DrawRunnable that paints the current image at that offset, plus whichever neighbour is revealed.
 * When an animation ends or is interrupted, the ring position and mCurrentIndex are advanced
 * together. Surface callbacks start and stop the stereoscope, the orientation sensor or the wiggle
 * timer.
 */
package com.dorvinor.gui.fullscreen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;
import android.widget.Toast;

import com.dorvinor.debug.Logger;
import com.dorvinor.global.GlobalSettings;
import com.dorvinor.gui.fullscreen.stereo.Stereoscope;

import java.util.List;
import java.util.Map;

/**
 * Acts as its own surface, adapter, image and sensor listener, so every callback lands on the
 * UI-thread state kept in the fields below.
 */
public class FullScreenSurfaceView extends SurfaceView implements SurfaceHolder.Callback, FullScreenAdapter.FullScreenAdapterDataListener, DoneImage.DoneImageListener, SensorEventListener {

	/**
	 * The constructor only tells SURFACE_IMAGE_MODE_3D apart from the rest; any other type value
	 * draws the left image. The remaining codes are matched against the 3D mode stored in
	 * GlobalSettings.
	 */
	public static final int SURFACE_IMAGE_MODE_2D_LEFT = 0;
	public static final int SURFACE_IMAGE_MODE_2D_ANAGLYPH = 1;
	public static final int SURFACE_IMAGE_MODE_2D_PARALLEL = 2;
	public static final int SURFACE_IMAGE_MODE_2D_CROSSED = 3;
	public static final int SURFACE_IMAGE_MODE_2D_WIGGLE = 4;
	public static final int SURFACE_IMAGE_MODE_2D_SENSOR_WIGGLE = 5;
	public static final int SURFACE_IMAGE_MODE_NATIVE_3D = 6;
	public static final int SURFACE_IMAGE_MODE_3D = 7;
	public static final int SURFACE_IMAGE_MODE_3D_GOOGLE_CARDBOARD = 8;

	private final static String CURRENT_CLASS_TAG = "FullScreenSurfaceView";

	private final int imageType;

	private static final int NUMBER_PLACES = 3;

	/**
	 * Used as a ring: the main image sits at mPositionMainInArray, the next one at (pos + 1) mod 3
	 * and the previous one at (pos + 2) mod 3. For example, pos 2 puts next at 0 and previous at
	 * 1.
	 */
	private DoneImage[] mDoneImageArray = new DoneImage[NUMBER_PLACES]; // three image slots

	/**
	 * Single animator shared by touch tracking, flings, snaps and the public scrollTo methods;
	 * starting any new scroll first force-stops the running one.
	 */
	private ScrollRunnable mScrollRunnable = new ScrollRunnable();

	private FullScreenAdapter mAdapter; //also has my data (inside the adapter)

	// mCurrentX - position on X axis from which place begin draw
	private int mCurrentX = 0;

	/**
	 * parallaxUp and parallaxDown keep mDeltaParallax within [-50, 50].
	 */
	private static final int MAX_PARALLAX = 50;

	/**
	 * Pixel shift applied to the source rectangles in squeezed and wiggle drawing; a black bar of
	 * the same width hides the exposed edge.
	 */
	private int mDeltaParallax = 0;

	// position in my triple list
	private int mPositionMainInArray = 0; //0,1,2

	// position in the collection of data
	private int mCurrentIndex; //0,1,2,3...

	private Boolean mDownloadingNewPage = false;

	/**
	 * True only when a native stereoscope was obtained; surfaceDestroyed uses it to switch that
	 * stereoscope off again.
	 */
	private Boolean m3Dmode;

	/**
	 * Selects the squeezed side-by-side drawing branch, for a native stereoscope reporting that
	 * type and for the cardboard mode.
	 */
	private Boolean m3Dsqueezed = false;

	// is wiggle stereoscope mode on? automatically or by the orientation sensor
	private Boolean mWiggle = false;
	// is wiggle mode switching automatically?
	private Boolean mWiggleAuto = false;
	// display image from left camera?
	private Boolean mWiggleLeft = true; //true = left (start from left camera)

	/**
	 * Both thresholds are zero, so onSensorChanged decides by the sign of the orientation sensor's
	 * pitch (values[1]) and roll (values[2]).
	 */
	private static final int ORIENTATION_Y_LEFT = 0;
	private static final int ORIENTATION_Y_RIGHT = 0;

	public List<Map<String,String>> getDataList() {
        return mAdapter.getDataList();
    }

    public int getCurrentIndex(){
        return mCurrentIndex; //current Image index
    }

	/**
	 * In click mode, taps on the outer tenth of either edge page through the images; otherwise
	 * horizontal drags and flings move them, and other taps go to the listener.
	 */
	private class ViewGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (GlobalSettings.getInstanceGlobalSettings(getContext()).flippedTypeIsClick()) {
                int cx = (int) event.getX();
				// With a width of 1080, taps right of x 972 go forward, taps left of x 108 go
				// back, and the middle counts as a click.
				if (cx > (mWidth - mWidth*0.1)) {
					setNextImage();
				} else if (cx < (mWidth*0.1)) {
					setPrevImage();
				} else {
					mListener.onClick();
				}
			} else {
                mListener.onClick();
            }
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (!GlobalSettings.getInstanceGlobalSettings(getContext()).flippedTypeIsClick()) {
                int dx;
                // A fling counts only above 1000 px/s when it is more horizontal than vertical and
                // a neighbour exists. Positive velocity drives mCurrentX to +mWidth (previous
                // image); for example mCurrentX 200 at width 1080 gives dx 880. A weak fling snaps
                // back to 0.
                if ((velocityX > 1000) && (Math.abs(velocityX) > Math.abs(velocityY)) && mCurrentIndex > 0) {
                    dx = mWidth - mCurrentX;
                } else if ((velocityX < -1000) && (Math.abs(velocityX) > Math.abs(velocityY)) && mCurrentIndex < mAdapter.getCount() - 1) {
                    dx = -mWidth - mCurrentX;
                } else {
                    dx = -mCurrentX;
                }
                // The touch listener has already started a snap scroll for this ACTION_UP before
                // passing the event on; this call stops and replaces it.
                mScrollRunnable.scroll(dx);
            }
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			if (!GlobalSettings.getInstanceGlobalSettings(getContext()).flippedTypeIsClick()) {
				// distanceX is the previous position minus the current one, so its negation is the
				// finger's movement; mostly vertical drags are ignored.
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					// move
					mScrollRunnable.trackScrolling((int) -distanceX);
				}
			}
			return true;
		}

	}

	/**
	 * Toggles the displayed camera every WIGGLE_AUTO_DELAY ms by reposting itself until
	 * surfaceDestroyed removes it.
	 */
	private class WiggleAutoRunnable implements Runnable {
		@Override
		public void run() {
			wiggleSwitch();
			postDelayed(this, WIGGLE_AUTO_DELAY);
		}
	}

	/**
	 * Runs on the UI thread by posting itself once per frame, turning Scroller positions into
	 * incremental move() calls on mCurrentX.
	 */
	private class ScrollRunnable implements Runnable {

		private Scroller mScroller;
		/**
		 * Last Scroller x already applied, so run() forwards only the difference since the
		 * previous frame.
		 */
		private int mLastX;
		private boolean mActive;
		/**
		 * True while finger drags extend a running animation instead of starting new ones.
		 */
		private boolean mTracking;
		private int mTrackingOffset;
		private int mViewWidth;
		private int mScrollWholePagePxl;
		/**
		 * Counts odd pixel deltas that interlaceOffset trimmed, so the dropped pixels are paid
		 * back later.
		 */
		private int mOffsetBalance;

		public ScrollRunnable() {
			mScroller = new Scroller(getContext(), new DecelerateInterpolator(2.0f));
			final float density = getContext().getResources().getDisplayMetrics().density;
			// 1200 dp converted to pixels and rounded; at density 2.0 this is 2400 px.
			mScrollWholePagePxl = (int) (1200 * density + 0.5f);
		}

		/**
		 * Clamps a finger step to ±mScrollWholePagePxl and scales it so a whole-page drag equals
		 * the view width. At density 2 and width 1080, a 40 px step becomes 40/2400*1080 = 18 px.
		 * The first step starts an animation; later steps move its end point.
		 */
		public void trackScrolling(int incrementalOffset) {
			if (mViewWidth == 0) {
				mViewWidth = mWidth;
			}
			if (incrementalOffset > mScrollWholePagePxl || incrementalOffset < -mScrollWholePagePxl) {
				incrementalOffset = Integer.signum(incrementalOffset) * mScrollWholePagePxl;
			}
			incrementalOffset = (int) (((float) incrementalOffset / mScrollWholePagePxl) * mViewWidth);
			if (mTracking) {
				mTrackingOffset += incrementalOffset;
				mScroller.setFinalX(mTrackingOffset);
			} else {
				scroll(incrementalOffset);
				// Must follow scroll(), because scroll() calls stop(), whose onStop resets
				// mTracking to false.
				mTracking = true;
				mTrackingOffset = incrementalOffset;
			}
		}

		public void scroll(int dx) {
			mLastX = 0;
			stop();
			// Duration grows with distance: a full width takes 1000 ms, and half of 1080 px (540)
			// takes 500 ms. A dx of 0 divides by zero in float, giving Infinity and so a duration
			// of 0.
			int duration = (int) (1000.0f / ((float) mWidth / Math.abs(dx)));
			mScroller.startScroll(0, 0, dx, 0, duration);
			mActive = true;
			FullScreenSurfaceView.this.post(this);
		}

		/**
		 * Forced stop: cancels the pending frame, and onStop(true) may re-index through
		 * detectSelectedView if the image is past half a page.
		 */
		public void stop() {
			FullScreenSurfaceView.this.removeCallbacks(this);
			onStop(true);
		}

		@Override
		public void run() {
			boolean more = mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			int delta = x - mLastX;
			delta = interlaceOffset(delta);
			if (delta != 0) {
				move(delta);
			}
			if (!more) {
				// Natural end of the animation; onStop decides whether to snap further or change
				// the image.
				onStop(false);
			} else {
				mLastX = x;
				FullScreenSurfaceView.this.post(this);
			}
		}

		/**
		 * Keeps each applied delta even. Odd magnitudes drop one pixel, and every second odd delta
		 * gets two back. For example, 5 then 3 return 4 then 4, so the total of 8 is preserved. A
		 * zero delta stays 0.
		 */
		private int interlaceOffset(final int delta) {
			int offset = Math.abs(delta);
			if (offset % 2 == 1) {
				mOffsetBalance++;
				offset--;
				if (mOffsetBalance % 2 == 0) {
					offset += mOffsetBalance;
					mOffsetBalance = 0;
				}
			}
			if (delta <= 0) {
				offset = -offset;
			}
			return offset;
		}

		private void onStop(boolean forced) {
			// A natural end after finger tracking only resets the state; the touch listener's
			// ACTION_UP scroll settles the image afterwards.
			if (!forced && !mTracking) {
				moveImageToEnd();
			} else
			if (forced) {
                detectSelectedView();
			}
			mActive = false;
			mTracking = false;
			mLastX = 0;
		}

		public boolean isActive() {
			return mActive;
		}

	}

	private class DrawRunnable implements Runnable {

		@Override
		public void run() {
			doDraw();
		}

	}

	private DrawRunnable mDrawRunnable = new DrawRunnable();

	/**
	 * Null if the platform returns no sensor service; the orientation sensor is then left null and
	 * sensor wiggle never registers.
	 */
	private final SensorManager mSensorManager;
	private Sensor mOrientationSensor = null;
	private static final int WIGGLE_AUTO_DELAY = 150; // milliseconds

	private FullScreenSurfaceViewListener mListener;

	private Stereoscope mStereoscope;
	private WiggleAutoRunnable mWiggleRunnable;

	private final GestureDetector mGestureDetector;
	/**
	 * Taken from display metrics, not from the surface size; all paging and drawing maths use
	 * these.
	 */
	private final int mWidth;
	private final int mHeight;
	/**
	 * The fraction of the width a drag must pass to page on release; 108 px at width 1080.
	 */
	private static final double SCREEN_SCROLL_THRESHOLD = 0.1;

	/**
	 * Sets the image type from the requested mode and the stored 3D setting, creates the adapter
	 * and the three slots with that type, and installs touch handling. Drawing starts only in
	 * surfaceCreated.
	 */
	public FullScreenSurfaceView(Context context, int type, List<Map<String, String>> dataList, int index, FullScreenSurfaceViewListener listener) {
		super(context);
		mListener = listener;
		mWidth = getResources().getDisplayMetrics().widthPixels;
		mHeight = getResources().getDisplayMetrics().heightPixels;
		mCurrentIndex = index;

		if (Logger.LOGGER_CLASS_TYPE_FULLSCREEN_VIEW) {
			Logger.v(CURRENT_CLASS_TAG,"New FullScreenSurfaceView dataList size = " + dataList.size());
		}

		m3Dmode = false;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {
			// The deprecated orientation sensor type; getDefaultSensor returns null when the
			// device has none.
			mOrientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		}

		// imageType is the adapter's image-type code (FullScreenAdapter.IMAGE_TYPE_), handed to
		// the adapter and DoneImage.
		switch(type) {
			case SURFACE_IMAGE_MODE_2D_LEFT: //regular 2d surface
				imageType = FullScreenAdapter.IMAGE_TYPE_LEFT;
				break;

			case SURFACE_IMAGE_MODE_3D:
				// read the chosen 3D mode from settings
				int mode = GlobalSettings.getInstanceGlobalSettings(context).get3DMode(SURFACE_IMAGE_MODE_NATIVE_3D);
				switch (mode) {
					case SURFACE_IMAGE_MODE_NATIVE_3D:
					{
						mStereoscope = Stereoscope.getStereoscope(context, this);
						if (mStereoscope != null) {
							m3Dmode = true;
							int stereoImage = mStereoscope.getTypeImage();
							// Only a stereoscope that reports the squeezed type draws as squeezed
							// side-by-side.
							if (stereoImage == FullScreenAdapter.IMAGE_TYPE_SQUEEZED) {
								m3Dsqueezed = true;
							}
							imageType = stereoImage;
						} else {
							// Without a stereoscope, the native choice shows parallel side-by-side
							// images in plain 2D drawing.
							m3Dmode = false;
							imageType = FullScreenAdapter.IMAGE_TYPE_PARALLEL; // fallback mode: parallel
						}
						break;
					}
					case SURFACE_IMAGE_MODE_2D_LEFT: // 2D regular
					{
						imageType = FullScreenAdapter.IMAGE_TYPE_LEFT;
						break;
					}
					case SURFACE_IMAGE_MODE_2D_ANAGLYPH: // 2D anaglyph
					{
						imageType = FullScreenAdapter.IMAGE_TYPE_ANAGLYPH;
						break;
					}
					case SURFACE_IMAGE_MODE_2D_PARALLEL:
					{
						imageType = FullScreenAdapter.IMAGE_TYPE_PARALLEL;
						break;
					}
					case SURFACE_IMAGE_MODE_2D_CROSSED:
					{
						imageType = FullScreenAdapter.IMAGE_TYPE_CROSSED;
						break;
					}
					case SURFACE_IMAGE_MODE_2D_WIGGLE:
					{
						imageType = FullScreenAdapter.IMAGE_TYPE_WIGGLE;
						mWiggle = true;
						mWiggleAuto = true;
						break;
					}
					// Same image type as auto wiggle, but mWiggleAuto stays false, so
					// surfaceCreated registers the orientation sensor instead of the timer.
					case SURFACE_IMAGE_MODE_2D_SENSOR_WIGGLE:
					{
						imageType = FullScreenAdapter.IMAGE_TYPE_WIGGLE;
						mWiggle = true;
						break;
					}
					case SURFACE_IMAGE_MODE_3D_GOOGLE_CARDBOARD:
					{
						// Squeezed drawing without m3Dmode, so no stereoscope is enabled or
						// disabled for this mode.
						imageType = FullScreenAdapter.IMAGE_TYPE_SQUEEZED_GOOGLE_CARDBOARD;
						m3Dsqueezed = true; // squeezed, 3D images
						break;
					}
					default:
					{
						imageType = FullScreenAdapter.IMAGE_TYPE_LEFT;
						break;
					}
				}
				break;

			default: //regular 2d surface
				imageType = FullScreenAdapter.IMAGE_TYPE_LEFT;
				break;
		}

		mAdapter = new FullScreenAdapter(dataList, imageType, this, NUMBER_PLACES, context );
		for (int i = 0; i < NUMBER_PLACES; i++) {
			// All slots share one adapter and report back to this view, which redraws on
			// onNewState.
			mDoneImageArray[i] = new DoneImage(getContext(), mWidth, mHeight, imageType, mAdapter, this);
		}

		getHolder().addCallback(this);
		mGestureDetector = new GestureDetector(new ViewGestureListener());
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					// A finger landing mid-animation freezes the image where it is, re-indexing if
					// it was past half a page.
					if (mScrollRunnable.isActive()) {
						mScrollRunnable.stop();
					}
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					int dx;
					// Release snaps to a neighbour once past 10% of the width, if one exists. For
					// example, at width 1080 with mCurrentX -150 and not on the last image, dx is
					// -930. The animation ends at -1080, where moveImageToEnd calls setNextImage.
					if (mCurrentX >= mWidth*SCREEN_SCROLL_THRESHOLD && mCurrentIndex > 0) {
						dx = mWidth - mCurrentX;
					} else if (mCurrentX <= -mWidth*SCREEN_SCROLL_THRESHOLD && mCurrentIndex < mAdapter.getCount() - 1) {
						dx = -mWidth - mCurrentX;
					} else {
						dx = -mCurrentX;
					}
					mScrollRunnable.scroll(dx);
				}
				return mGestureDetector.onTouchEvent(event);
			}

		});
	}


	/**
	 *
	 * @param canvas
	 * @param curr_x - horizontal offset of the current image; positive while moving towards the previous image, negative towards the next
	 * @param parallax
	 * @param mainID - index of the picture from Adapter
	 * @param mainInArray - position in my triple list
	 */
	private void drawImageOnCanvas(Canvas canvas, int curr_x, int parallax, int mainID, int mainInArray) {

		// Dithering and bitmap filtering smooth the scaled bitmaps; the same paint later fills the
		// black bars.
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setFlags(Paint.DITHER_FLAG);
		paint.setFilterBitmap(true);
		int space = 10; // space between images in pixels

		Rect dst = new Rect();
		Rect src = new Rect();
		int tempPos; // temporary position in the array for handling swipes operations

		// side-by-side squeezed stereo images
		if (m3Dsqueezed) {

			// Each bitmap carries a squeezed left view in its left half and a right view in its
			// right half. Each half is shifted by curr_x/2 within its own screen half, and
			// parallax moves the two source windows in opposite directions.
			if ( curr_x / 2 >= 0 ) { // moving towards the previous image
				tempPos = mainInArray;
				src.set(0 + parallax, 0, mWidth/2 - curr_x/2 + parallax, mHeight);
				dst.set((curr_x/2), 0, mWidth/2, mHeight);
				canvas.drawBitmap(mDoneImageArray[tempPos].getBitmap(mainID), src, dst, paint);
				src.set(mWidth/2 - parallax, 0, mWidth - curr_x/2 - parallax, mHeight);
				dst.set((mWidth/2)+(curr_x/2), 0, mWidth, mHeight);
				canvas.drawBitmap(mDoneImageArray[tempPos].getBitmap(mainID), src, dst, paint);

				// Black bars |parallax| wide cover the outer edges and the centre seam, where
				// parallax shifting would otherwise show misaligned pixels.
				int absPar = Math.abs(parallax);
				paint.setColor(Color.BLACK);
				dst.set((curr_x/2), 0, (curr_x/2) + absPar, mHeight);
				canvas.drawRect(dst, paint);
				dst.set((curr_x/2) + mWidth - absPar, 0, (curr_x/2) + mWidth, mHeight);
				canvas.drawRect(dst, paint);
				dst.set((curr_x/2) + mWidth/2 - absPar, 0, (curr_x/2) + mWidth/2 + absPar, mHeight);
				canvas.drawRect(dst, paint);

				tempPos = mainInArray - 1;
				if (tempPos < 0) {
					tempPos = NUMBER_PLACES - 1;
				}

				// The previous image's halves fill the strips the current one vacated. At width
				// 1080 and curr_x 200, they land at 0..100 and 540..640.
				src.set(mWidth - Math.abs(curr_x)/2, 0, mWidth, mHeight);
				dst.set(mWidth/2, 0, mWidth/2 + Math.abs(curr_x)/2, mHeight);
				if (mainID-1 >= 0) {
					canvas.drawBitmap(mDoneImageArray[tempPos].getBitmap(mainID-1), src, dst, paint);
				}
				src.set(mWidth/2 - Math.abs(curr_x)/2, 0, mWidth/2, mHeight);
				dst.set(0, 0, Math.abs(curr_x)/2 , mHeight);

				if (mainID-1 >= 0) {
					canvas.drawBitmap(mDoneImageArray[tempPos].getBitmap(mainID -1), src, dst, paint);

				}
			}

			if ( curr_x / 2 < 0 ) { // moving towards the next image
				tempPos = mainInArray;
				src.set(-(curr_x/2) + parallax, 0, (mWidth/2) + parallax, mHeight);
				dst.set(0, 0, (mWidth/2)+(curr_x/2), mHeight);
				canvas.drawBitmap(mDoneImageArray[tempPos].getBitmap(mainID), src, dst, paint);
				src.set(mWidth/2 - (curr_x/2) - parallax, 0, mWidth - parallax, mHeight);
				dst.set(mWidth/2, 0, mWidth + (curr_x/2), mHeight);
				canvas.drawBitmap(mDoneImageArray[tempPos].getBitmap(mainID), src, dst, paint);
				int absPar = Math.abs(parallax);
				paint.setColor(Color.BLACK);
				dst.set((curr_x/2), 0, (curr_x/2) + absPar, mHeight);
				canvas.drawRect(dst, paint);
				dst.set((curr_x/2) + mWidth - absPar, 0, (curr_x/2) + mWidth, mHeight);
				canvas.drawRect(dst, paint);
				dst.set((curr_x/2) + mWidth/2 - absPar, 0, (curr_x/2) + mWidth/2 + absPar, mHeight);
				canvas.drawRect(dst, paint);

				tempPos = mainInArray + 1;
				if (tempPos > NUMBER_PLACES - 1) {
					tempPos = 0;
				}

				src.set(0, 0, Math.abs(curr_x)/2 , mHeight);
				dst.set(mWidth/2 + curr_x/2, 0, mWidth/2 + curr_x/2 + Math.abs(curr_x)/2, mHeight);

				// The next image is drawn only when it exists in the adapter.
				if (mainID+1 <= mAdapter.getCount()-1) {
					canvas.drawBitmap(mDoneImageArray[tempPos].getBitmap(mainID+1), src, dst, paint);
				}

				src.set(mWidth/2, 0, mWidth/2 + Math.abs(curr_x)/2, mHeight);
				dst.set(mWidth + curr_x/2, 0, mWidth + curr_x/2 + Math.abs(curr_x)/2, mHeight);
				if (mainID+1 <= mAdapter.getCount()-1) {
					canvas.drawBitmap(mDoneImageArray[tempPos].getBitmap(mainID+1), src, dst, paint);
				}
			}

			// At rest, the next slot is preloaded only when mainInArray + 1 does not pass the last
			// slot.
			if ( (curr_x / 2) == 0  ) { // holding


				tempPos = mainInArray + 1;
				if (tempPos <= 2) {
					mDoneImageArray[tempPos].getBitmap(mainID+1);
				}

			}

		}  else {
			// Wiggle bitmaps hold the left view in [0, mWidth) and the right view in [mWidth,
			// 2*mWidth); mWiggleLeft chooses which window is shown.
			if (mWiggle) { // wiggle (stereoscopic) mode
				int magnitude;
				if (mWiggleLeft) {
					src.set(parallax, 0, mWidth + parallax, mHeight);
				} else {
					src.set(mWidth - parallax, 0, (mWidth*2) - parallax, mHeight);
				}
				int x = curr_x;
				tempPos = mainInArray;
				dst.set(x, 0, mWidth + x, mHeight);
				canvas.drawBitmap(mDoneImageArray[tempPos].getBitmap(mainID), src, dst, paint);
				magnitude = Math.abs(parallax);
				paint.setColor(Color.BLACK);
				dst.set((curr_x), 0, (curr_x) + magnitude, mHeight);
				canvas.drawRect(dst, paint);
				dst.set((curr_x) + mWidth - magnitude, 0, (curr_x) + mWidth, mHeight);
				canvas.drawRect(dst, paint);

				// next image, on the right
				if (mWiggleLeft) {
					src.set(0, 0, mWidth, mHeight);
				} else {
					src.set(mWidth, 0, mWidth*2, mHeight);
				}
				x = mWidth + curr_x + space;

				tempPos = mainInArray + 1;
				if (tempPos > NUMBER_PLACES - 1) {
					tempPos = 0;
				}

				dst.set(x , 0, mWidth+x, mHeight);

				// Only the neighbour being revealed is drawn; the other side still calls
				// getBitmap, which loads its slot ahead of time.
				if (curr_x < 0) {
					if (mainID+1 <= mAdapter.getCount()-1) {
						canvas.drawBitmap(mDoneImageArray[tempPos].getBitmap(mainID+1), src, dst, paint);
					}
				} else { // preload
					mDoneImageArray[tempPos].getBitmap(mainID+1);
				}

				x = curr_x - mWidth - space;
				tempPos = mainInArray - 1;
				if (tempPos < 0) {
					tempPos = NUMBER_PLACES - 1;
				}
				dst.set(x, 0, mWidth + x, mHeight);

				if (curr_x > 0) {
					if (mainID-1 >= 0) {
						canvas.drawBitmap(mDoneImageArray[tempPos].getBitmap(mainID-1), src, dst, paint);
					}
				} else { // preload
					mDoneImageArray[tempPos].getBitmap(mainID-1);
				}

			} else { // 2d left
			    // center

				src.set(0, 0, mWidth, mHeight);
				int x = curr_x;
				tempPos = mainInArray;
				dst.set(x, 0, mWidth + x, mHeight);

				canvas.drawBitmap(mDoneImageArray[tempPos].getBitmap(mainID), src, dst, paint);

				// next image, on the right
				x = mWidth + curr_x + space;
				tempPos = mainInArray + 1;
				if (tempPos > NUMBER_PLACES - 1) {
					tempPos = 0;
				}
				dst.set(x, 0, mWidth+x, mHeight);
				if (curr_x < 0) {
					if (mainID+1 <= mAdapter.getCount()-1) {
						canvas.drawBitmap(mDoneImageArray[tempPos].getBitmap(mainID+1), src, dst, paint);
					}
				} else { // preload
				        mDoneImageArray[tempPos].getBitmap(mainID+1);
				}

				x = curr_x - mWidth - space;
				tempPos = mainInArray - 1;
				if (tempPos < 0) {
					tempPos = NUMBER_PLACES - 1;
				}
				dst.set(x, 0, mWidth + x, mHeight);
				if (curr_x > 0) {
					if (mainID-1 >= 0) {
						canvas.drawBitmap(mDoneImageArray[tempPos].getBitmap(mainID-1), src, dst, paint);
					}
				} else { // preload
						mDoneImageArray[tempPos].getBitmap(mainID-1);
             	 }
			}
		}
	}



	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (Logger.LOGGER_CLASS_TYPE_FULLSCREEN_VIEW) {
			Logger.v(CURRENT_CLASS_TAG,"surfaceCreated");
		}

		// The stereoscope is enabled before the first frame, so it applies to what gets drawn.
		if (mStereoscope != null) {
			mStereoscope.enable3Dmode(holder);
		}
		// Sensor wiggle and timer wiggle are mutually exclusive here; plain modes start neither.
		if (mWiggle && !mWiggleAuto) { // use orientation sensor
			if (mOrientationSensor != null) {
				mSensorManager.registerListener(this, mOrientationSensor, SensorManager.SENSOR_DELAY_UI);
			}
		} else
		if (mWiggleAuto) {
			mWiggleRunnable = new WiggleAutoRunnable();
			postDelayed(mWiggleRunnable, WIGGLE_AUTO_DELAY);
		}
		refreshImagesOnCanvas();
		// Reports the starting image on every surface creation, not only the first.
		mListener.onShowNewImage(mAdapter.getItem(mCurrentIndex));
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (Logger.LOGGER_CLASS_TYPE_FULLSCREEN_VIEW) {
			Logger.v(CURRENT_CLASS_TAG,"surfaceDestroyed");
		}

		// Pausing the adapter before clearing the slots; surfaceCreated refills them when the
		// first draw requests bitmaps again.
		mAdapter.pause();
		for (int i = 0; i < mDoneImageArray.length; i++) {
			mDoneImageArray[i].clearBitmap();
		}

		if (m3Dmode) {
			mStereoscope.disable3Dmode(getHolder());
		}

		// Mirrors surfaceCreated's branches, so only what was started is stopped.
		if (mWiggle && !mWiggleAuto) { // disable orientation sensor
			if (mOrientationSensor != null) {
				mSensorManager.unregisterListener(this);
			}
		} else
		if (mWiggleAuto && mWiggleRunnable != null) {
			removeCallbacks(mWiggleRunnable);
			mWiggleRunnable = null;
		}
	}

	/**
	 * Gestures are handled by the OnTouchListener installed in the constructor; this override only
	 * keeps the view consuming events.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	/**
	 * Null or empty pages are ignored; any other page is appended through the adapter and clears
	 * the loading flag.
	 */
	public void addDataToList(List<Map<String, String>> dataList) {
		if (dataList == null || dataList.size() == 0) {
			return;
		}
		mDownloadingNewPage = false;
		mAdapter.addData(dataList);
	}

	public void upgradeElement(Map<String, String> element) {
		if (element != null) {
			mAdapter.upgradeElement(element);
		}
	}

	/**
	 * Called by the adapter when the end of its data is reached; the flag marks a page as pending
	 * until addDataToList arrives.
	 */
	@Override
	public void onLastElement() {
		mDownloadingNewPage = true;
		mListener.onLastElement();
	}

	/**
	 * Removing the pending draw before posting keeps at most one draw queued, so many moves within
	 * one frame cause a single paint.
	 */
	private void refreshImagesOnCanvas() {

		if (Logger.LOGGER_CLASS_TYPE_FULLSCREEN_VIEW) {
			Logger.v(CURRENT_CLASS_TAG, "refresh");
		}

        // clear draw code first
        removeCallbacks(mDrawRunnable);
        // draw new code
        post(mDrawRunnable);
	}

	/**
	 * Draws the current state onto the surface.
	 *
	 * */
	private void doDraw() {
		if (Logger.LOGGER_CLASS_TYPE_FULLSCREEN_VIEW) {
			Logger.v(CURRENT_CLASS_TAG, "doDraw");
		}
		SurfaceHolder holder = getHolder();
		// lockCanvas returns null while the surface is unavailable, and that frame is skipped.
		Canvas canvas = holder.lockCanvas();
		if (canvas != null) {
			canvas.drawColor(Color.BLACK);

			drawImageOnCanvas(canvas, mCurrentX, mDeltaParallax, mCurrentIndex, mPositionMainInArray);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	public void scrollToNextImage() {
		if (mCurrentIndex < mAdapter.getCount() - 1) {
			// Animates to -mWidth; when it ends, moveImageToEnd calls setNextImage.
			mScrollRunnable.scroll(-mWidth - mCurrentX);
		}
	}

	public void scrollToPrevImage () {
        if (mCurrentIndex > 0) {
            mScrollRunnable.scroll(mWidth - mCurrentX);
        }
    }

	/**
	 * Advances the ring and the data index together and resets the offset, so the new main image
	 * is drawn centred. For example, position 2 wraps to 0. Returns false on the last image.
	 */
	private Boolean setNextImage() {
		if (mCurrentIndex >= mAdapter.getCount() - 1) {
			return false;
		}
        if (mPositionMainInArray == NUMBER_PLACES - 1) {
			mPositionMainInArray = 0;
		} else {
			mPositionMainInArray++;
		}
        mCurrentIndex++;
		mCurrentX = 0;
		refreshImagesOnCanvas();
        mListener.onShowNewImage(mAdapter.getItem(mCurrentIndex));

		return true;
	}

	/**
	 * Mirror of setNextImage: position 0 wraps to 2, and the first image returns false.
	 */
	private Boolean setPrevImage() {
		if (mCurrentIndex <= 0) {
			return false;
		}
        if (mPositionMainInArray == 0) {
			mPositionMainInArray = NUMBER_PLACES - 1;
		} else {
			mPositionMainInArray--;
		}

        mCurrentIndex--;
		mCurrentX = 0;
		refreshImagesOnCanvas();
        mListener.onShowNewImage(mAdapter.getItem(mCurrentIndex));

		return true;
	}

	@Override
	public void onNewState() {
		refreshImagesOnCanvas();
	}

	/**
	 * Every scroll frame lands here; the redraw is coalesced by refreshImagesOnCanvas.
	 */
	private void move(int deltaX) {
		mCurrentX += deltaX;
		refreshImagesOnCanvas();
		if (Logger.LOGGER_CLASS_SCROLLING_LOG) {
			Logger.v("Scrolling", "mCurrentX = " + mCurrentX);
		}
	}


	@Override
	public void onError(String errorMessage) {
		 Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs after a natural animation end. A 2 to 4 px offset snaps back to 0, and 2 to 9 px short
	 * of a full page is finished. For example, -1074 at width 1080 scrolls -6 more, and the next
	 * end at -1080 triggers setNextImage.
	 */
	private void moveImageToEnd() {
		if (Logger.LOGGER_CLASS_SCROLLING_LOG) {
			Logger.v("Scrolling", "end scroll mCurrentX = " + mCurrentX);
		}
		if ((Math.abs(mCurrentX) > 1) && (Math.abs(mCurrentX) < 5)) { // for moving to start position
			mScrollRunnable.scroll(-mCurrentX);
		} else
		if ( (mWidth-Math.abs(mCurrentX) > 1) && (mWidth-Math.abs(mCurrentX) < 10) ) { // for changing to next position
			mScrollRunnable.scroll((int) (Math.signum(mCurrentX) * (mWidth-Math.abs(mCurrentX))) );
		} else
		if (mCurrentX >= mWidth/2) {
			setPrevImage();
		} else
		if (mCurrentX <= -(mWidth/2)) {
			setNextImage();
		}
	}

    /**
     * After a forced stop, an image past half a page becomes the new main, and its offset is
     * re-expressed relative to it. For example, mCurrentX 700 at width 1080 becomes -380 with the
     * previous image as main. The listener is notified even when nothing changes.
     */
    private void detectSelectedView() {
        if (mCurrentX >= mWidth/2 && mCurrentIndex > 0) {
            mCurrentX = -(mWidth - mCurrentX);
            if (mPositionMainInArray == 0) {
                mPositionMainInArray = NUMBER_PLACES - 1;
            } else {
                mPositionMainInArray--;
            }
            mCurrentIndex--;

        } else if (mCurrentX <= -(mWidth/2) && mCurrentIndex < mAdapter.getCount() - 1) {

            mCurrentX = mWidth + mCurrentX;
            if (mPositionMainInArray == NUMBER_PLACES - 1) {
                mPositionMainInArray = 0;
            } else {
                mPositionMainInArray++;
            }
            mCurrentIndex++;
        }
        mListener.onShowNewImage(mAdapter.getItem(mCurrentIndex));
    }

	/**
	 * Flips between the two camera windows of wiggle bitmaps and redraws.
	 */
	private void wiggleSwitch() {
		mWiggleLeft = !mWiggleLeft;
		refreshImagesOnCanvas();
	}

	/**
	 * Decrements mDeltaParallax down to -MAX_PARALLAX and redraws, even when the limit is already
	 * reached.
	 */
	public void parallaxUp() {
		if (mDeltaParallax > -MAX_PARALLAX) {
			this.mDeltaParallax--;
		}
		refreshImagesOnCanvas();
	}

	/**
	 * Increments mDeltaParallax up to MAX_PARALLAX and redraws in every case.
	 */
	public void parallaxDown() {
		if (mDeltaParallax < MAX_PARALLAX) {
			this.mDeltaParallax++;
		}
		refreshImagesOnCanvas();
	}

	public void parallaxDefault() {
		this.mDeltaParallax = 0;
		refreshImagesOnCanvas();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) { // wiggle based on the orientation sensor
		if (mWiggle && !mWiggleAuto) {
			// Positive pitch or negative roll shows the left camera; otherwise negative pitch or
			// positive roll shows the right. For example, pitch -3 and roll -2 gives left through
			// the roll test. When both are exactly 0, the current camera is kept.
			if ((event.values[1] > ORIENTATION_Y_LEFT) || (event.values[2] < ORIENTATION_Y_RIGHT)) {
				mWiggleLeft = true;
				refreshImagesOnCanvas();
			} else
			if ((event.values[1] < ORIENTATION_Y_LEFT) || (event.values[2] > ORIENTATION_Y_RIGHT)) {
				mWiggleLeft = false;
				refreshImagesOnCanvas();
			}
		}
	}

	/**
	 * onShowNewImage fires on each index change and on surface creation; onClick fires for centre
	 * taps, or for every tap when not in click mode.
	 */
	public interface FullScreenSurfaceViewListener {
        void onShowNewImage(Map<String, String> item);
        void onClick();
        void onLastElement();
	}

}
