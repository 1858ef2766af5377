package com.dorvinor.gui.fullscreen.stereo;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvinor.debug.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * This class add Stereoscopic for Sharp 3D devices	
 *
 */
public class SharpStereoscope extends Stereoscope {
    private static final int IMAGE_TYPE = 6;
    private Constructor<?> mConstructor;
    private Method mMethod;
    private Object mStereoscopic;
    private boolean mLibEnabled = false;
    private boolean mTestResult = true;
    private SurfaceView mView;

    /**
     * Constructor
     * 
     * @param view
     */
    public SharpStereoscope(SurfaceView view) {
        // The Sharp controller is found by reflection. setView builds the first controller here,
        // so a failing controller constructor also marks the device unsupported.
        try {
            Class<?> klass = Class.forName("jp.co.sharp.android.stereo3dlcd.SurfaceController");
            mConstructor = klass.getConstructor(SurfaceView.class);
            mMethod = klass.getMethod("setStereoView",Boolean.TYPE);
            setView(view);
            mLibEnabled = true;
            if(Logger.LOGGER_CLASS_TYPE_STEREO){
                Logger.i("SharpStereoscope","Stereoscope enable");
            }
        } catch (Exception ex){
            if(Logger.LOGGER_CLASS_TYPE_STEREO){
                Logger.i("SharpStereoscope","Stereoscope NOT enable "+ex);
            }
            mLibEnabled = false;
        }
    }

    /* (non-Javadoc)
     * @see com.dorvinor.gui.fullscreen.stereo.Stereoscope#enable3Dmode(SurfaceHolder)
     */
    @Override
    public boolean enable3Dmode(SurfaceHolder holder) {
        // The holder is ignored; the controller acts on the SurfaceView bound through setView.
        return invoke(true);    
    }

    /* (non-Javadoc)
     * @see com.dorvinor.gui.fullscreen.stereo.Stereoscope#disable3Dmode(SurfaceHolder)
     */
    @Override
    public void disable3Dmode(SurfaceHolder holder) {
        invoke(false);
    }

    /* (non-Javadoc)
     * @see com.dorvinor.gui.fullscreen.stereo.Stereoscope#getTypeImage()
     */
    @Override
    public int getTypeImage() {
        return IMAGE_TYPE;
    }

    /* (non-Javadoc)
     * @see com.dorvinor.gui.fullscreen.stereo.Stereoscope#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        return (mLibEnabled && mTestResult);    
    }
    
    /**
     * @param stereoscopicMode true to switch stereo view on, false to switch it off
     * @return true if the call went through, false if the method is missing or failed
     */
    private boolean invoke(boolean stereoscopicMode){
        boolean result = false;
        // mMethod is null only when the lookup failed, and then this returns false.
        if (mMethod != null) {
            try {
                if (mStereoscopic != null) {
                    mMethod.invoke(mStereoscopic,new Object[] {Boolean.valueOf(stereoscopicMode)});
                }
                result = true;
            } catch (Exception ex){}
        }
        return result;
    }

    /**
     * Method that set surfaceview for view stereo.
     * 
     * @param surfaceView input surfaceView.
     * @throws Exception
     */
    public void setView(SurfaceView surfaceView) throws Exception {
        // Views are compared by reference. Passing the same view again keeps the existing
        // controller, while a new view builds a new one. mView changes only after construction
        // succeeds, so a failed call keeps the old binding.
        if (this.mView != surfaceView) {
            mStereoscopic = mConstructor.newInstance(surfaceView);
            mView = surfaceView;
        }
    }
}
