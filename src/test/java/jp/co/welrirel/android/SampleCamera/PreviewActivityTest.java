/*
 * Tests PreviewActivity under Robolectric against the cameras that PreviewActivityExample
 * registers before each test: back camera 0, which CameraEx shoots as a two-image stereo pair, and
 * front camera 1, which shoots a single image. Helpers start the activity, bring up its surface,
 * reach the host Camera through two reflected mCamera fields, press the shutter by touch, and
 * check a capture end to end, from the intent sent to the bytes read back through the content
 * resolver. The tests cover opening and orientation, JPEG against MPO output, pause and
 * recreation, preview sizing, where pictures are stored, and the paths where no picture is taken.
 */
package jp.co.welrirel.android.SampleCamera;

import static jp.co.welrirel.android.SampleCamera.PreviewActivityExample.registerCameras;
import static jp.co.welrirel.android.SampleCamera.PreviewActivityExample.showSurface;
import static jp.co.welrirel.android.SampleCamera.PreviewActivityExample.startIntent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

	@Before
	public void setUp() {
		registerCameras();
	}

	private static ActivityController<PreviewActivity> start(int cameraId) {
		// setup() runs create, start, post-create, resume and visible, so the activity is resumed
		// but has no surface yet.
		return Robolectric.buildActivity(PreviewActivity.class, startIntent(cameraId, "camera " + cameraId)).setup();
	}

	private static PreviewActivity previewing(int cameraId) {
		PreviewActivity activity = start(cameraId).get();
		showSurface(activity, 480, 800);
		return activity;
	}

	/** The host camera behind the activity's CameraEx. */
	private static Camera hostCamera(PreviewActivity activity) {
		// The outer field is the activity's CameraEx and the inner one is the Camera it wraps.
		// Both are read by name, so renaming either field breaks these tests.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCamera"), "mCamera");
	}

	private static Intent touch(PreviewActivity activity) {
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Returns null when the touch started nothing, which the tests use to detect a capture
		// that was skipped.
		return shadowOf(activity).getNextStartedActivity();
	}

	private static File capture(int cameraId, String extension, String type) throws IOException {
		PreviewActivity activity = previewing(cameraId);
		Intent sent = touch(activity);
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("jp.co.welrirel.android.picturemanager.media.PictureManager",
				sent.getComponent().getClassName());
		assertEquals(type, sent.getType());
		// A picture in the private files goes out as a content URI that only the viewer is granted.
		String name = sent.getData().getLastPathSegment();
		File saved = new File(activity.getFilesDir(), name);
		if (saved.isFile()) {
			assertEquals("content", sent.getData().getScheme());
			assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		} else {
			assertEquals("file", sent.getData().getScheme());
			saved = new File(sent.getData().getPath());
		}
		// Names take the form picture<cameraId>-<digits>.<extension>, for example
		// picture0-1234.mpo.
		assertTrue(name, name.matches("picture" + cameraId + "-\\d+\\." + extension));
		// Whatever the scheme, reading through the resolver must give the saved file's exact
		// bytes; for content URIs, that read goes through PictureProvider.openFile.
		try (InputStream viewed = activity.getContentResolver().openInputStream(sent.getData())) {
			assertArrayEquals(Files.readAllBytes(saved.toPath()), viewed.readAllBytes());
		}
		return saved;
	}

	@Test
	public void previewOpensTheCameraAndShowsItsName() {
		PreviewActivity activity = previewing(0);
		Camera camera = hostCamera(activity);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// Back camera, sensor 90, display rotation 0: the display orientation is 90 - 0 = 90.
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertTrue(shadowOf(camera).isPreviewing());
		// The toast carries the camera_name extra, which start() sets to "camera 0".
		assertEquals("camera 0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneImageIsSavedAsJpegAndOpened() throws Exception {
		byte[] data = Files.readAllBytes(capture(1, "jpg", "image/jpeg").toPath());
		// Front camera 1 gives one image, saved as a plain JPEG; byte 1 is the second byte of its
		// SOI marker.
		assertEquals((byte)0xd8, data[1]);
	}

	@Test
	public void twoImagesAreSavedAsMpoAndOpened() throws Exception {
		byte[] data = Files.readAllBytes(capture(0, "mpo", "image/mpo").toPath());
		// Back camera 0 gives two images, and each carries one "MPF\0" identifier. ISO-8859-1 maps
		// each byte to one char, and the limit -1 keeps trailing empty pieces, so the count is the
		// number of pieces minus 1.
		assertEquals(2, new String(data, "ISO-8859-1").split("MPF\0", -1).length - 1);
	}

	@Test
	public void pauseReleasesTheCameraAndResumeReopensIt() {
		ActivityController<PreviewActivity> controller = start(0);
		showSurface(controller.get(), 480, 800);
		Camera first = hostCamera(controller.get());
		controller.pause();
		assertTrue(shadowOf(first).isReleased());

		controller.resume();
		// After resume, the surface has to be shown again, as the window system would, before the
		// new camera previews.
		showSurface(controller.get(), 480, 800);
		Camera second = hostCamera(controller.get());
		// A different Camera object shows that the camera was reopened, not reused.
		assertNotSame(first, second);
		assertTrue(shadowOf(second).isPreviewing());
	}

	@Test
	public void cameraIdIsKeptThroughRecreation() {
		Bundle state = new Bundle();
		// The saved bundle comes from a camera-1 activity. The new activity is started with id 0
		// but is handed that bundle, and it opens camera 1, so the saved id wins over the intent.
		start(1).saveInstanceState(state);
		PreviewActivity recreated = Robolectric.buildActivity(PreviewActivity.class, startIntent(0, "camera 0"))
				.setup(state).get();
		showSurface(recreated, 480, 800);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void displayOrientationFollowsFacingSensorAndRotation() {
		Context app = RuntimeEnvironment.getApplication();
		// The rotation is set before the activities are created, so both see 180 when they set
		// their display orientation.
		shadowOf(app.getSystemService(android.view.WindowManager.class).getDefaultDisplay())
				.setRotation(Surface.ROTATION_180);
		// Back, sensor 90: 90-180 = 270; front, sensor 270, mirrored: 360-(270+180)%360 = 270.
		assertEquals(270, shadowOf(hostCamera(previewing(0))).getDisplayOrientation());
		assertEquals(270, shadowOf(hostCamera(previewing(1))).getDisplayOrientation());
	}

	@Test
	public void pictureRotationFollowsDeviceOrientationAndFacing() throws Exception {
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor is added before the activities start, so that a listener they register
		// receives the event sent below.
		shadowOf(sensors).addSensor(accelerometer);
		// On its side, the device orientation is 90: back 90+90 = 180, front 270-90 = 180.
		for (int cameraId = 0; cameraId < 2; cameraId++) {
			PreviewActivity activity = previewing(cameraId);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { -9.8f, 0, 0 }).build());
			Intent sent = touch(activity);
			try (InputStream picture = activity.getContentResolver().openInputStream(sent.getData())) {
				// CameraEx writes the rotation parameter into the Exif Orientation tag, and 180
				// maps to ORIENTATION_ROTATE_180.
				assertEquals(ExifInterface.ORIENTATION_ROTATE_180, new ExifInterface(picture)
						.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
			}
		}
	}

	@Test
	public void lcdIsStereoForModeOneAnd2dOtherwise() {
		// System.out is captured because SurfaceController reports its mode only by printing a
		// line; the finally block restores it even when an assertion fails.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			previewing(0);
			// Back camera 0 is mode 1 and turns the 3D LCD to stereo; front camera 1 is mode 0 and
			// turns it off.
			assertTrue(printed.toString().contains("stereo on"));
			printed.reset();
			previewing(1);
			assertTrue(printed.toString().contains("stereo off"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void previewIsCappedAtTheFirstSupportedSize() {
		PreviewActivity activity = start(0).get();
		// A 320x240 surface gets exactly that preview size, and the view's width stays
		// WRAP_CONTENT.
		SurfaceView preview = showSurface(activity, 320, 240);
		Camera.Parameters params = hostCamera(activity).getParameters();
		assertEquals(320, params.getPreviewSize().width);
		assertEquals(240, params.getPreviewSize().height);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, preview.getLayoutParams().width);

		// A surface within the cap that isn't a supported size takes the largest supported one that fits.
		params.set("preview-size-values", "320x240,640x480,160x120,176x144");
		hostCamera(activity).setParameters(params);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 200, 150);
		params = hostCamera(activity).getParameters();
		assertEquals(176, params.getPreviewSize().width);
		assertEquals(144, params.getPreviewSize().height);
		// The view is resized to the chosen preview size.
		assertEquals(176, preview.getLayoutParams().width);

		// A width of 480 exceeds the first entry's 320, so the first entry, 320x240, is taken even
		// though its height of 240 is more than the surface's 200, where 176x144 would have fit.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 200);
		Camera.Size first = params.getSupportedPreviewSizes().get(0);
		params = hostCamera(activity).getParameters();
		assertEquals(first.width, params.getPreviewSize().width);
		assertEquals(first.height, params.getPreviewSize().height);
		assertEquals(first.width, preview.getLayoutParams().width);
		assertEquals(first.height, preview.getLayoutParams().height);
		// The picture size is set to the first supported picture size.
		assertEquals(params.getSupportedPictureSizes().get(0), params.getPictureSize());
	}

	@Test
	public void picturesGoToMountedExternalStorageElseToFilesWithOlderOnesDeleted() throws Exception {
		// A leftover camera-1 picture in the files directory, which the private capture below must
		// remove.
		File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture1-1.jpg");
		assertTrue(old.createNewFile());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		File saved = capture(1, "jpg", "image/jpeg");
		assertFalse(old.exists());
		assertEquals(RuntimeEnvironment.getApplication().getFilesDir(), saved.getParentFile());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		saved = capture(1, "jpg", "image/jpeg");
		assertEquals(Environment.getExternalStorageDirectory(), saved.getParentFile());

		// A picture that can't be written opens nothing.
		File external = Environment.getExternalStorageDirectory();
		// listFiles() is not null here because the directory holds the picture just saved.
		for (File f : external.listFiles()) {
			assertTrue(f.delete());
		}
		// Replacing the directory with a plain file of the same name makes the write fail while
		// the storage state still reads mounted.
		assertTrue(external.delete() && external.createNewFile());
		assertNull(touch(previewing(1)));
	}

	/** A camera that can't show on the surface, as when the surface is already gone. */
	@Implements(Camera.class)
	public static class ShadowCameraWithoutDisplay extends ShadowCamera {
		@Implementation
		@Override
		protected void setPreviewDisplay(SurfaceHolder holder) {
			// sneakyThrow raises the checked IOException, as the real setPreviewDisplay may, from
			// an override that can't declare it.
			PreviewActivityTest.<RuntimeException>sneakyThrow(new IOException("surface gone"));
		}
	}

	/**
	 * The cast to E is unchecked and erased, so the Throwable is thrown as it is; choosing
	 * RuntimeException for E spares callers any throws clause.
	 */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void sneakyThrow(Throwable e) throws E {
		throw (E) e;
	}

	@Test
	@Config(shadows = ShadowCameraWithoutDisplay.class)
	public void aCameraThatCannotShowIsReleasedAndTheSurfaceChangeSkipsIt() {
		PreviewActivity activity = previewing(0);
		// showSurface went on to surfaceChanged without an exception, so the change copes with
		// mCamera being null.
		assertNull(ReflectionHelpers.getField(activity, "mCamera"));
		assertNull(touch(activity));
	}

	@Test
	public void touchesWhileNoPreviewRunsDoNothing() {
		PreviewActivity activity = start(1).get();
		// Before the surface exists, no preview runs and the touch starts nothing.
		assertNull(touch(activity));
		showSurface(activity, 480, 800);
		assertNotNull(touch(activity));
		// A second touch also gets null, since CameraEx.takePicture stops the preview after a
		// shot.
		assertNull(touch(activity));
	}
}
