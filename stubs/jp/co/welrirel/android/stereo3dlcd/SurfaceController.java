/*
 * Stand-in for the stereo phone's 3D LCD controller, a device that can't be had here. It keeps
 * the display mode it was set to and prints one line when switched.
 */
package jp.co.welrirel.android.stereo3dlcd;

import android.view.SurfaceView;

public class SurfaceController {

	private boolean mStereo;

	public SurfaceController(SurfaceView surfaceView) {
	}

	public void setStereoView(boolean stereo) {
		mStereo = stereo;
		System.out.println("3D LCD: stereo " + (mStereo ? "on" : "off"));
	}
}
