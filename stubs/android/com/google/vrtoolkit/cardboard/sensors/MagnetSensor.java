/*
 * Stand-in for Google Cardboard's MagnetSensor, written for this project (no registry serves
 * that library). Between start() and stop() it listens to the magnetic-field sensor; when the
 * field's strength jumps above its recent minimum, as the Cardboard's magnet ring does when it
 * is pulled, and falls back soon after, it calls the listener on the main thread.
 */
package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

public class MagnetSensor {
	/** A pull raises the field by more than this many microtesla over the window's minimum. */
	private static final float THRESHOLD_UT = 30f;
	/** How many recent readings the minimum is taken from. */
	private static final int WINDOW_SIZE = 20;
	/** A pull must fall back within this time to count, in nanoseconds. */
	private static final long MAX_PULL_NS = 1000000000L;

	public interface OnCardboardTriggerListener {
		void onCardboardTrigger();
	}

	private final SensorManager mSensorManager;
	private final Sensor mMagnetometer;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final float[] mWindow = new float[WINDOW_SIZE];
	private int mIndex;
	private boolean mPulled;
	private float mPullBase;
	private long mPullTime;
	private OnCardboardTriggerListener mListener;

	private final SensorEventListener mSensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] v = event.values;
			float magnitude = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
			if (mPulled) {
				if (magnitude < mPullBase + THRESHOLD_UT / 2) {
					mPulled = false;
					if (event.timestamp - mPullTime <= MAX_PULL_NS) {
						mHandler.post(mTrigger);
					}
				}
			} else {
				float min = magnitude;
				for (float m : mWindow) {
					min = Math.min(min, m);
				}
				if (magnitude - min > THRESHOLD_UT) {
					mPulled = true;
					mPullBase = min;
					mPullTime = event.timestamp;
				}
			}
			mWindow[mIndex] = magnitude;
			mIndex = (mIndex + 1) % WINDOW_SIZE;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private final Runnable mTrigger = new Runnable() {
		@Override
		public void run() {
			if (mListener != null) {
				mListener.onCardboardTrigger();
			}
		}
	};

	public MagnetSensor(Context context) {
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	public void setOnCardboardTriggerListener(OnCardboardTriggerListener listener) {
		mListener = listener;
	}

	public void start() {
		Arrays.fill(mWindow, Float.MAX_VALUE);
		mPulled = false;
		mSensorManager.registerListener(mSensorListener, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		mSensorManager.unregisterListener(mSensorListener);
		mHandler.removeCallbacks(mTrigger);
	}
}
