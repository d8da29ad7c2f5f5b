/*
 * Stand-in for the stereo phone's camera extension, a device that can't be had here. It holds
 * only the members that the app calls and hands on to android.hardware.Camera, which the host
 * serves. Device rule: a back-facing camera is the stereo pair (mode 1, two images a shot), a
 * front-facing one is 2D (mode 0, one image and null). A shot is a plain frame of the current
 * picture size, one shade per lens, encoded as JPEG that begins, as a phone camera writes it,
 * with SOI and an APP1 Exif segment whose Orientation tag carries the rotation parameter.
 */
package jp.co.welrirel.android.hardware;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraEx {

	public static class CameraInfo {
		public int facing;
		public int orientation;
		public int mode;
	}

	public interface DoublePictureCallback {
		void onPictureTaken(byte[] data, byte[] data2, CameraEx camera);
	}

	private static final int[] LENS_SHADES = { 0xff4080c0, 0xff6090b0 };

	private final Camera mCamera;
	private final int mMode;

	private CameraEx(Camera camera, int mode) {
		mCamera = camera;
		mMode = mode;
	}

	public static CameraEx open(int cameraId) {
		CameraInfo info = new CameraInfo();
		getCameraInfo(cameraId, info);
		return new CameraEx(Camera.open(cameraId), info.mode);
	}

	public static void getCameraInfo(int cameraId, CameraInfo cameraInfo) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		cameraInfo.facing = info.facing;
		cameraInfo.orientation = info.orientation;
		cameraInfo.mode = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 1 : 0;
	}

	public void setDisplayOrientation(int degrees) {
		mCamera.setDisplayOrientation(degrees);
	}

	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		mCamera.setPreviewDisplay(holder);
	}

	public Camera.Parameters getParameters() {
		return mCamera.getParameters();
	}

	public void setParameters(Camera.Parameters params) {
		mCamera.setParameters(params);
	}

	public void startPreview() {
		mCamera.startPreview();
	}

	public void stopPreview() {
		mCamera.stopPreview();
	}

	public void release() {
		mCamera.release();
	}

	/** The shutter and raw callbacks go to the host camera; this device gives no postview frame. */
	public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback postview, DoublePictureCallback jpeg) {
		mCamera.takePicture(shutter, raw, null);
		mCamera.stopPreview();
		Camera.Parameters params = mCamera.getParameters();
		Camera.Size size = params.getPictureSize();
		int rotation = params.getInt("rotation");
		byte[] left = shoot(size, rotation, LENS_SHADES[0]);
		byte[] right = mMode == 1 ? shoot(size, rotation, LENS_SHADES[1]) : null;
		if (jpeg != null) {
			jpeg.onPictureTaken(left, right, this);
		}
	}

	private static byte[] shoot(Camera.Size size, int rotation, int shade) {
		Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		frame.eraseColor(shade);
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, encoded);
		byte[] jpeg = encoded.toByteArray();
		// Skips the encoder's APP0 segments after SOI; the APP1 Exif segment takes their place.
		int rest = 2;
		while ((jpeg[rest] & 0xff) == 0xff && (jpeg[rest + 1] & 0xff) == 0xe0) {
			rest += 2 + ((jpeg[rest + 2] & 0xff) << 8 | (jpeg[rest + 3] & 0xff));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(jpeg, 0, 2);
		out.writeBytes(exifSegment(rotation));
		out.write(jpeg, rest, jpeg.length - rest);
		return out.toByteArray();
	}

	/** APP1 "Exif": a big-endian TIFF header and IFD0 with the one Orientation (0x0112) tag. */
	private static byte[] exifSegment(int rotation) {
		int orientation;
		switch (rotation) {
		case 90: orientation = 6; break;
		case 180: orientation = 3; break;
		case 270: orientation = 8; break;
		default: orientation = 1; break;
		}
		return new byte[] {
				(byte)0xff, (byte)0xe1, 0x00, 0x22,
				'E', 'x', 'i', 'f', 0x00, 0x00,
				'M', 'M', 0x00, 0x2a, 0x00, 0x00, 0x00, 0x08,
				0x00, 0x01,
				0x01, 0x12, 0x00, 0x03, 0x00, 0x00, 0x00, 0x01, 0x00, (byte)orientation, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
		};
	}
}
