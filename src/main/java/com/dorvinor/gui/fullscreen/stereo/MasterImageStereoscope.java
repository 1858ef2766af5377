/*
 * Turns a 3D panel on or off by writing a one-character command to a device control file. It
 * reports itself enabled only when that file existed at construction.
 */
package com.dorvinor.gui.fullscreen.stereo;

import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileWriter;

public class MasterImageStereoscope extends Stereoscope{

	private static final int IMAGE_TYPE = 3;
	
	private final String screen3DFile = "/dev/mi3d_tn_ctrl";
	
	private boolean mLibEnabled = false;
	
	private final int MI3D_TN_CMD_OFF = 0x10;
	
	private final int MI3D_TN_CMD_VERTICAL = 0x20;
	private final int MI3D_TN_CMD_HORIZONTAL = 0x40;
	
	public MasterImageStereoscope(){
		mLibEnabled  = isMasterImageDevice();
	}
	
	private boolean isMasterImageDevice(){
		boolean res = new File(screen3DFile).exists();
		if(!res){
			res = new File(screen3DFile).exists();
		}
		return res;
	}

	@Override
	public boolean enable3Dmode(SurfaceHolder holder) {
		return enable3DMode(true);
	}
	
	
	@Override
	public void disable3Dmode(SurfaceHolder holder) {
		enable3DMode(false);
	}
	

	@Override
	public int getTypeImage() {
		return IMAGE_TYPE;
	}

	@Override
	public boolean isEnabled() {
		return mLibEnabled;
	}
	
	private boolean enable3DMode(boolean enableState){
		boolean res = false;
		try {
			FileWriter fstream = new FileWriter(screen3DFile);
			// FileWriter.write(int) writes a single character with this code, 0x20 to enable and
			// 0x10 to disable, not its decimal text. The method returns true only when open, write
			// and close all finish.
			fstream.write(enableState ? MI3D_TN_CMD_VERTICAL : MI3D_TN_CMD_OFF);
			fstream.close();
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
	

}
