/*
 * Turns stereoscopic display on or off by writing the text 1 or 0 to a sysfs file. Availability is
 * fixed at construction by whether that file exists. mTestResult stays true, so isEnabled depends
 * on the file check alone. The SurfaceHolder passed to enable3Dmode and disable3Dmode is ignored.
 */
package com.dorvinor.gui.fullscreen.stereo;

import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileWriter;

/**
 * NEO3DOStereoscope
 */
public class NEO3DOStereoscope extends Stereoscope {
    private static final int IMAGE_TYPE = 3;

    private final String screen3DFile = "/sys/class/enable3d/enable-3d";

    private boolean mLibEnabled = false;
    private boolean mTestResult = true;

    /**
     * Constructor
     */
    public NEO3DOStereoscope() {
        mLibEnabled  = isNEO3DODevice();
    }

    private boolean isNEO3DODevice(){
        boolean res = new File(screen3DFile).exists();
        if(!res){
            res = new File(screen3DFile).exists();
        }
        return res;
    }

    /* (non-Javadoc)
     * @see com.dorvinor.gui.fullscreen.stereo.Stereoscope#enable3Dmode(SurfaceHolder)
     */
    @Override
    public boolean enable3Dmode(SurfaceHolder holder) {
        return enable3DMode(true);
    }


    /* (non-Javadoc)
     * @see com.dorvinor.gui.fullscreen.stereo.Stereoscope#disable3Dmode(SurfaceHolder)
     */
    @Override
    public void disable3Dmode(SurfaceHolder holder) {
        enable3DMode(false);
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

    private boolean enable3DMode(boolean enableState){
        boolean res = false;
        try {
            FileWriter fstream = new FileWriter(screen3DFile);
            // Writes text, so the file receives 1 or 0 as a string. The result is true only if
            // opening, writing and closing all complete; any failure is printed and returns false.
            fstream.write(enableState ? "1" : "0");
            fstream.close();
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }
}
