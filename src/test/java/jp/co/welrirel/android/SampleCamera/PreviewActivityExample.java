/*
 * Drives PreviewActivity under Robolectric through one capture and prints what it does. It also
 * supplies the helpers that PreviewActivityTest reuses: registerCameras fills the shadow camera
 * list, startIntent builds the launch intent, and showSurface plays the window system's part for
 * the preview surface. Cameras must be registered before the activity opens one, and the surface
 * must be created and sized before a touch can take a picture.
 */
package jp.co.welrirel.android.SampleCamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part for PreviewActivity and no more. Run as
 * mvn test -Dtest=PreviewActivityExample -Dcamera_id=0 -Dcamera_name="Back camera"
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityExample {

	@Test
	public void run() throws IOException {
		registerCameras();
		Intent start = startIntent(Integer.getInteger("camera_id", 0), System.getProperty("camera_name", "camera"));
		// setup() brings the activity to resumed, but the preview only starts once showSurface
		// below supplies a surface.
		PreviewActivity activity = Robolectric.buildActivity(PreviewActivity.class, start).setup().get();

		// The window system brings the preview's surface up with a screen size.
		showSurface(activity, 480, 800);
		// The activity shows the camera name as a toast, so this prints the name it was started
		// with.
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		// A single ACTION_DOWN acts as the shutter. The activity then starts the picture manager,
		// which Robolectric records instead of launching.
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		// Read as the picture manager reads it, through the URI that it is granted.
		try (InputStream saved = activity.getContentResolver().openInputStream(sent.getData())) {
			// For a content URI, the resolver reaches PictureProvider.openFile.
			System.out.println("saved: " + sent.getData().getLastPathSegment() + " (" + saved.readAllBytes().length + " bytes)");
		}
		System.out.println("picture manager: " + sent.getComponent().flattenToShortString()
				+ " data=" + sent.getData() + " type=" + sent.getType());
	}

	/** The phone's two cameras: id 0 back-facing with sensor 90, id 1 front-facing with sensor 270. */
	static void registerCameras() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
	}

	static Intent startIntent(int cameraId, String cameraName) {
		return new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
				.putExtra("camera_id", cameraId).putExtra("camera_name", cameraName);
	}

	/**
	 * The info goes to ShadowCamera, so Camera.getCameraInfo and Camera.open under Robolectric see
	 * these ids.
	 */
	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	static SurfaceView showSurface(PreviewActivity activity, int width, int height) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The preview is taken as the first child of the content view's first child, so a change
		// in the layout's order breaks this lookup.
		SurfaceView preview = (SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// surfaceCreated reaches every registered callback before any size change, the order a
		// real surface follows.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// Sends surfaceChanged with the given size, from which the activity picks its preview
		// size, as previewIsCappedAtTheFirstSupportedSize shows.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
		return preview;
	}
}
