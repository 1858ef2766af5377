/*
 * Switches a surface holder between side-by-side 3D and monoscopic output through a vendor 3D
 * class reached by reflection. The constructor reads four static constants and prebuilds one
 * stereoscopic and one monoscopic info object from them. It also caches the vendor constructor and
 * setter; any failure leaves mLibEnabled false. invoke then lazily creates a single vendor
 * instance and passes it the info object that matches the requested mode.
 */
package com.dorvinor.gui.fullscreen.stereo;

import android.view.SurfaceHolder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * LGStereoscope
 *
 */
public class LGStereoscope extends Stereoscope {
    private static final int IMAGE_TYPE = 6;
    private Method mMethod;
    private Constructor<?> mConstructor;
    /**
     * The two info objects are built once and reused on every switch. mInstance is the vendor
     * object bound to a holder and is created on first use.
     */
    private Object mStereoscopicInfo, mMonoscopicInfo, mInstance;
    private boolean mLibEnabled = false;
    private boolean mTestResult = true;

    /**
     * Constructor
     */
    public LGStereoscope() {
        try {
            Class<?> klass = Class.forName("com.lge.real3d.Real3D");
            int typeSideBySide = ((Integer) klass.getField("REAL3D_TYPE_SS").get(null)).intValue();
            int orderLeftRight = ((Integer) klass.getField("REAL3D_ORDER_LR").get(null)).intValue();
            int typeNone = ((Integer) klass.getField("REAL3D_TYPE_NONE").get(null)).intValue();
            int orderLeftOnly = ((Integer) klass.getField("REAL3D_ORDER_L_ONLY").get(null)).intValue();

            Class<?> infoKlass = Class.forName("com.lge.real3d.Real3DInfo");
            // The signature is (boolean, int, int). Both info objects pass true first and differ
            // only in type and order: side-by-side with left-right order, or none with left only.
            Constructor<?> infoConstructor = infoKlass.getConstructor(new Class[] { Boolean.TYPE, Integer.TYPE, Integer.TYPE });
            mStereoscopicInfo = infoConstructor.newInstance(new Object[] { Boolean.valueOf(true), Integer.valueOf(typeSideBySide), Integer.valueOf(orderLeftRight) });
            mMonoscopicInfo = infoConstructor.newInstance(new Object[] { Boolean.valueOf(true), Integer.valueOf(typeNone), Integer.valueOf(orderLeftOnly) });

            mConstructor = klass.getConstructor(new Class[] { SurfaceHolder.class });
            mMethod = klass.getMethod("setReal3DInfo", new Class[] { infoKlass });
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
     * @param on true for side-by-side info, false for monoscopic info
     * @param holder holder the Real3D instance is bound to
     * @return result of the platform call, false on failure
     */
    private boolean invoke(boolean on, SurfaceHolder holder) {
        boolean result = false;
        if (holder != null) {
            try {
                if (mLibEnabled) {
                    if (mInstance == null) {
                        // Built from the first non-null holder and then kept, so later calls with
                        // a different holder still act on that first instance.
                        mInstance = mConstructor.newInstance(new Object[] { holder });
                    }
                    // A false return, a null result or any exception leaves the result false. With
                    // a null holder or a failed lookup, nothing is called at all.
                    result = ((Boolean)mMethod.invoke(mInstance, new Object[] { on ? mStereoscopicInfo : mMonoscopicInfo })).booleanValue();
                }
            } catch (Exception e) {
                // do nothing
            }
        }
        return result;
    }

}
