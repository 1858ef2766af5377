/*
 * Switches a surface between side-by-side 3D and normal output through a vendor display class
 * found by reflection when the object is built. The constructor looks up that class's static
 * setter and its two format constants. If any lookup fails, mLibEnabled stays false and every
 * later call returns false without touching the surface. enable3Dmode and disable3Dmode both go
 * through invoke and differ only in which format constant they pass.
 */
package com.dorvinor.gui.fullscreen.stereo;

import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Method;

/**
 * HtcStereoscope
 *
 */
public class HtcStereoscope extends Stereoscope {
    /**
     * Image type reported by getTypeImage; the other reflective variants report the same value 6.
     */
    private static final int IMAGE_TYPE = 6;
    private Method mMethod;
    private int mFormatSideBySide,mFormatOff;
    private boolean mLibEnabled = false;
    /**
     * Stays true in this class, so isEnabled depends on mLibEnabled alone.
     */
    private boolean mTestResult = true;

    /**
     * Constructor
     */
    public HtcStereoscope() {
        try {
            Class<?> klass = Class.forName("com.htc.view.DisplaySetting");
            mMethod = klass.getMethod("setStereoscopic3DFormat", Surface.class, int.class);
            // Constants are read with a null receiver, which works only for static fields; a
            // missing field or a non-Integer value throws and is caught below, leaving the library
            // disabled.
            mFormatSideBySide = ((Integer) klass.getField("STEREOSCOPIC_3D_FORMAT_SIDE_BY_SIDE").get(null)).intValue();
            mFormatOff = ((Integer) klass.getField("STEREOSCOPIC_3D_FORMAT_OFF").get(null)).intValue();
            mLibEnabled = true;
        } catch (Exception e) {
            mLibEnabled = false;
        }
    }

    /* (non-Javadoc)
     * @see com.dorvinor.gui.fullscreen.stereo.Stereoscope#enable3Dmode(SurfaceHolder)
     */
    @Override
    public boolean enable3Dmode(SurfaceHolder holder) {
        return invoke(true, holder);
    }

    /* (non-Javadoc)
     * @see com.dorvinor.gui.fullscreen.stereo.Stereoscope#disable3Dmode(SurfaceHolder)
     */
    @Override
    public void disable3Dmode(SurfaceHolder holder) {
        invoke(false, holder);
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
     * @param stereoscopicMode true for side-by-side format, false to turn 3D off
     * @param holder holder whose surface is switched
     * @return result of the platform call, false on failure
     */
    private boolean invoke(boolean stereoscopicMode, SurfaceHolder holder) {
        boolean isInvokedMethodSuccess = false;
        if (holder != null && mLibEnabled) {
            try {
                // The setter is static, so the receiver is null. A false return, a null result
                // (which fails when unboxed) or any thrown exception all leave the result false.
                isInvokedMethodSuccess = ((Boolean)mMethod.invoke(null, holder.getSurface(), stereoscopicMode?mFormatSideBySide:mFormatOff)).booleanValue();
            } catch (Exception ex) {}
        }
        return isInvokedMethodSuccess;
    }
}
