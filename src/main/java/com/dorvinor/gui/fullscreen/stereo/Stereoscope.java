/*
 * Defines the common switch interface for the 3D display back ends and picks the first usable one
 * for a given view.
 */
package com.dorvinor.gui.fullscreen.stereo;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvinor.debug.Logger;

public abstract class Stereoscope {
	
	public abstract boolean enable3Dmode(SurfaceHolder holder);
	
	public abstract void disable3Dmode(SurfaceHolder holder);
	
	public abstract int getTypeImage();
	
	public abstract boolean isEnabled();
	
	/** Known stereoscope implementations, probed in order */
	private static Stereoscope 			mStereoscopes[];
	
	/**
	 * Rebuilds every back end on each call, then returns the first one that reports itself enabled
	 * in array order. It returns null when none does, so callers must handle a device without 3D
	 * support.
	 */
	public static Stereoscope getStereoscope(Context context, SurfaceView view) {
		Stereoscope stereoscope = null;
		int i = 0;
		init(view);
		while (i < mStereoscopes.length) 
		{
			if (mStereoscopes[i].isEnabled()){
				stereoscope = mStereoscopes[i];
				if(Logger.LOGGER_CLASS_TYPE_STEREO){
					Logger.i("Stereoscope", "Stereoscope = "+i);
				}
				break;
			}
			i++;
		}
		return stereoscope;
	}
	
	private static void init(SurfaceView view) {
		synchronized (Stereoscope.class) 
		{
		    // Array order sets priority: if two back ends were both available, the one with the
		    // lower index wins.
		    mStereoscopes = new Stereoscope[5];
		    mStereoscopes[0] = new NEO3DOStereoscope();
			mStereoscopes[1] = new HtcStereoscope();
			mStereoscopes[2] = new LGStereoscope();
			mStereoscopes[3] = new SharpStereoscope(view);
			mStereoscopes[4] = new MasterImageStereoscope();
			SharpStereoscope sharp = (SharpStereoscope)mStereoscopes[3];
			if(sharp.isEnabled()){
			    try{
				    sharp.setView(view);
			    }catch(Exception ex){
			        
			    }
			}
		}
	}

}
