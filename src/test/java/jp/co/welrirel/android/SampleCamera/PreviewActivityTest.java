package jp.co.welrirel.android.SampleCamera;

import static jp.co.welrirel.android.SampleCamera.PreviewActivityExample.registerCameras;
import static jp.co.welrirel.android.SampleCamera.PreviewActivityExample.showSurface;
import static jp.co.welrirel.android.SampleCamera.PreviewActivityExample.startIntent;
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
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
		return Robolectric.buildActivity(PreviewActivity.class, startIntent(cameraId, "camera " + cameraId)).setup();
	}

	private static PreviewActivity previewing(int cameraId) {
		PreviewActivity activity = start(cameraId).get();
		showSurface(activity, 480, 800);
		return activity;
	}

	/** The host camera behind the activity's CameraEx. */
	private static Camera hostCamera(PreviewActivity activity) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCamera"), "mCamera");
	}

	private static Intent touch(PreviewActivity activity) {
		activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		return shadowOf(activity).getNextStartedActivity();
	}

	private static File capture(int cameraId, String extension, String type) {
		PreviewActivity activity = previewing(cameraId);
		Intent sent = touch(activity);
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals("jp.co.welrirel.android.picturemanager.media.PictureManager",
				sent.getComponent().getClassName());
		assertEquals(type, sent.getType());
		File saved = new File(sent.getData().getPath());
		assertEquals("file", sent.getData().getScheme());
		assertTrue(saved.getName(), saved.getName().matches("picture" + cameraId + "-\\d+\\." + extension));
		assertTrue(saved.isFile());
		return saved;
	}

	@Test
	public void previewOpensTheCameraAndShowsItsName() {
		PreviewActivity activity = previewing(0);
		Camera camera = hostCamera(activity);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals("camera 0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneImageIsSavedAsJpegAndOpened() throws Exception {
		byte[] data = Files.readAllBytes(capture(1, "jpg", "image/jpeg").toPath());
		assertEquals((byte)0xd8, data[1]);
	}

	@Test
	public void twoImagesAreSavedAsMpoAndOpened() throws Exception {
		byte[] data = Files.readAllBytes(capture(0, "mpo", "image/mpo").toPath());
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
		showSurface(controller.get(), 480, 800);
		Camera second = hostCamera(controller.get());
		assertNotSame(first, second);
		assertTrue(shadowOf(second).isPreviewing());
	}

	@Test
	public void cameraIdIsKeptThroughRecreation() {
		Bundle state = new Bundle();
		start(1).saveInstanceState(state);
		PreviewActivity recreated = Robolectric.buildActivity(PreviewActivity.class, startIntent(0, "camera 0"))
				.setup(state).get();
		showSurface(recreated, 480, 800);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void displayOrientationFollowsFacingSensorAndRotation() {
		Context app = RuntimeEnvironment.getApplication();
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
		shadowOf(sensors).addSensor(accelerometer);
		// On its side, the device orientation is 90: back 90+90 = 180, front 270-90 = 180.
		for (int cameraId = 0; cameraId < 2; cameraId++) {
			PreviewActivity activity = previewing(cameraId);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { -9.8f, 0, 0 }).build());
			Intent sent = touch(activity);
			assertEquals(ExifInterface.ORIENTATION_ROTATE_180, new ExifInterface(sent.getData().getPath())
					.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
		}
	}

	@Test
	public void lcdIsStereoForModeOneAnd2dOtherwise() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			previewing(0);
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
		SurfaceView preview = showSurface(activity, 200, 100);
		Camera.Parameters params = hostCamera(activity).getParameters();
		assertEquals(200, params.getPreviewSize().width);
		assertEquals(100, params.getPreviewSize().height);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, preview.getLayoutParams().width);

		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 200);
		Camera.Size first = params.getSupportedPreviewSizes().get(0);
		params = hostCamera(activity).getParameters();
		assertEquals(first.width, params.getPreviewSize().width);
		assertEquals(first.height, params.getPreviewSize().height);
		assertEquals(first.width, preview.getLayoutParams().width);
		assertEquals(first.height, preview.getLayoutParams().height);
		assertEquals(params.getSupportedPictureSizes().get(0), params.getPictureSize());
	}

	@Test
	public void picturesGoToMountedExternalStorageElseToFilesWithOlderOnesDeleted() throws Exception {
		File old = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture1-1.jpg");
		assertTrue(old.createNewFile());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		File saved = capture(1, "jpg", "image/jpeg");
		assertFalse(old.exists());
		assertEquals(RuntimeEnvironment.getApplication().getFilesDir(), saved.getParentFile());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		saved = capture(1, "jpg", "image/jpeg");
		assertEquals(Environment.getExternalStorageDirectory(), saved.getParentFile());
	}

	@Test
	public void touchesWhileNoPreviewRunsDoNothing() {
		PreviewActivity activity = start(1).get();
		assertNull(touch(activity));
		showSurface(activity, 480, 800);
		assertNotNull(touch(activity));
		assertNull(touch(activity));
	}
}
