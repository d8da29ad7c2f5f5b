/*
 * A full-screen screen that previews one camera and, on a touch, saves a picture and passes it to
 * a viewer activity. The camera id comes from the launching intent. Each onResume builds a new
 * Preview, whose surface callbacks open the camera, set display rotation and stereo or 2D mode,
 * choose sizes and start the preview. onPause releases the camera and sets isPause, which those
 * callbacks check first. A shot that arrives as two JPEGs becomes an .mpo file through MpfUtility,
 * and a single one is saved as .jpg; the file goes to external storage when it is mounted,
 * otherwise to private storage.
 */
package jp.co.welrirel.android.SampleCamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import jp.co.welrirel.android.hardware.CameraEx;
import jp.co.welrirel.android.stereo3dlcd.SurfaceController;

public class PreviewActivity extends Activity {

	private Preview mPreview = null;
	private CameraEx mCamera;
	/**
	 * Rounded to 0, 90, 180 or 270 by the listener. It stays UNKNOWN until a reading arrives, and
	 * until then takePicture uses rotation 0.
	 */
	private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;
	private MyOrientationEventListener mOrientationListener = null;
	private int mCameraId;
	/**
	 * While this is true, surface callbacks leave the camera alone.
	 */
	private boolean isPause = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The launching intent must carry extras holding camera_id.
		mCameraId = getIntent().getExtras().getInt("camera_id");
		
		mOrientationListener = new MyOrientationEventListener(this);
		mOrientationListener.enable();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("camera_id", mCameraId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mCameraId = savedInstanceState.getInt("camera_id");
	}

	@Override
	protected void onPause() {
		// The camera is released only here; surfaceDestroyed only stops the preview, and
		// surfaceCreated opens the camera again while mCamera is null.
		isPause = true;
		mOrientationListener.disable();
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mOrientationListener.canDetectOrientation()) {
			mOrientationListener.enable();
		}
		
		isPause = false;
		// A new Preview on every resume brings a new surface, whose callbacks open again the
		// camera released in onPause.
		LinearLayout liLayout = new LinearLayout(this);
		mPreview = new Preview(this, mCameraId);
		liLayout.setOrientation(LinearLayout.HORIZONTAL);
		liLayout.setGravity(Gravity.CENTER);
		liLayout.addView(mPreview);
		setContentView(liLayout);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean isProcess;
		switch (event.getAction()) {
		// A press takes the shot and consumes the event; other actions get the default handling.
		case MotionEvent.ACTION_DOWN:
			mPreview.takePicture();
			isProcess = true;
			break;
		default:
			isProcess = super.onTouchEvent(event);
			break;
		}
		return isProcess;
	}

	private class MyOrientationEventListener extends OrientationEventListener {
		public MyOrientationEventListener(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation != ORIENTATION_UNKNOWN) {
				// Rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, and 350 gives 360 %
				// 360 = 0.
				mOrientation = (orientation + 45) / 90 * 90 % 360;
			}
		}
	}
	
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		private CameraEx.CameraInfo mCameraInfo = null;
		private Camera.Parameters mParameters = null;
		private boolean mIsPreview = false;

		Preview(Context context, int cameraId) {
			super(context);
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// Sets the activity's field; Preview keeps no id of its own.
			mCameraId = cameraId;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if (!isPause) {
				if (mCamera == null) {
					// The camera is null here after onPause or after a failed setPreviewDisplay.
					mCamera = CameraEx.open(mCameraId);
				}

				CameraEx.CameraInfo info = new CameraEx.CameraInfo();
				mCameraInfo = info;
				CameraEx.getCameraInfo(mCameraId, info);

				int degrees = 0;
				int rotation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();
				switch (rotation) {
				case Surface.ROTATION_0:
					degrees = 0;
					break;
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
				default:
					degrees = 0;
					break;
				}
				// A front camera mirrors: sensor 270 at rotation 0 gives 90. Otherwise sensor 90 at
				// rotation 0 gives 90.
				switch (info.facing) {
				case Camera.CameraInfo.CAMERA_FACING_FRONT:
					degrees = (info.orientation + degrees) % 360;
					degrees = (360 - degrees) % 360;
					break;
				default:
					degrees = (info.orientation - degrees + 360) % 360;
					break;
				}

				mCamera.setDisplayOrientation(degrees);

				// 立体画像の場合
				switch (info.mode) {
				// Mode 1 selects the stereo display for this surface; any other value selects 2D.
				case 1: {
					SurfaceController controller = new SurfaceController(this);
					controller.setStereoView(true);
					break;
				}
				// 2D画像の場合
				default: {
					SurfaceController controller = new SurfaceController(this);
					controller.setStereoView(false);
					break;
				}
				}

				try {
					mCamera.setPreviewDisplay(holder);
					showToast();
				} catch (IOException e) {
					mCamera.release();
					mCamera = null;
				}
				System.out.println("surfaceCreated() end");
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// カメラがnullで無ければ
			if (mCamera != null) {
				// プレビュー停止
				mCamera.stopPreview();
			}
		}

		// プレビューサイズなどの設定
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			// No camera when handing it the surface failed; it was released then.
			if (!isPause && mCamera != null) {
				// パラメータの設定
				mParameters = mCamera.getParameters();
				// プレビューサイズを設定
				List<Camera.Size> list = mParameters.getSupportedPreviewSizes();
				// The first supported size caps the preview; exceeding it in either dimension sets
				// both sides to it and resizes the view. Within it, an unsupported size takes the
				// largest supported size that fits, or the first when none fits, and resizes the view.
				Camera.Size size = list.get(0);
				// Sizes 1280x720, 640x480 and 800x480 with an 800x600 surface: 640x480 replaces
				// 1280x720, which is too wide, then 800x480 wins on area, so the view becomes
				// 800x480.
				if (w <= size.width && h <= size.height) {
					for (Camera.Size supported : list) {
						if (supported.width <= w && supported.height <= h && (size.width > w || size.height > h
								|| supported.width * supported.height > size.width * size.height)) {
							size = supported;
						}
					}
				}
				if (w != size.width || h != size.height) {
					w = size.width;
					h = size.height;
					ViewGroup.LayoutParams params = getLayoutParams();
					params.width = w;
					params.height = h;
					setLayoutParams(params);
				}
				mParameters.setPreviewSize(w, h);
				
				// 撮影サイズを設定
				List<Camera.Size> pictureList = mParameters.getSupportedPictureSizes();
				// The first listed picture size is used in every case.
				Camera.Size pictureSize = pictureList.get(0);
				mParameters.setPictureSize(pictureSize.width, pictureSize.height);

				// カメラのパラメータ設定
				mCamera.setParameters(mParameters);
				// プレビュー開始
				mCamera.startPreview();
				mIsPreview = true;
			}
		}

		private void showToast() {
			try {
				String cameraPosition = getIntent().getExtras().getString("camera_name");
				Toast.makeText(getContext(), cameraPosition, Toast.LENGTH_LONG).show();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}

		// 画像の取得
		public void takePicture() {
			// プレビュー中なら
			if (mIsPreview) {
				int orientation = 0;
				// Unknown orientation leaves 0. Sensor 90, device 270: 0 normally, 180 for a front
				// camera.
				if( mOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
					switch (mCameraInfo.facing) {
		            case Camera.CameraInfo.CAMERA_FACING_FRONT:
		                    orientation = (mCameraInfo.orientation - mOrientation + 360) % 360;
		                    break;
		            default:
		                    orientation = (mCameraInfo.orientation + mOrientation) % 360;
		                    break;
					}
				}
				// mParameters is the object filled in surfaceChanged, so the preview and picture
				// sizes chosen there go out with the rotation.
				mParameters.setRotation(orientation);
				mCamera.setParameters(mParameters);

				// 画像を取得
				JpegPictureCallback jpeg = new JpegPictureCallback();
				mCamera.takePicture(null, null, null, jpeg);
				// Further touches take no picture until surfaceChanged sets mIsPreview again.
				mIsPreview = false;
			}
		}

		private class JpegPictureCallback implements CameraEx.DoublePictureCallback {

			public void onPictureTaken(byte[] data, byte[] data2, CameraEx camera) {
				// data2 is non-null when a second image arrives; both images are then saved as one
				// MPO file.
				if (data != null) {
					String imagePath = createImageFile(data, data2);
					// A picture that could not be written opens nothing.
					if (imagePath == null) {
						return;
					}

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setClassName("jp.co.welrirel.android.picturemanager",
							"jp.co.welrirel.android.picturemanager.media.PictureManager");
					// A private picture goes out as a content URI that only the picture manager may read.
					File picture = new File(imagePath);
					// The parent matches getFilesDir() only for the private-storage branch of
					// createImageFile. The MIME type follows the extension chosen there.
					intent.setDataAndType(picture.getParentFile().equals(getFilesDir())
							? PictureProvider.uriFor(picture) : Uri.fromFile(picture),
							imagePath.endsWith(".mpo") ? "image/mpo" : "image/jpeg");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
				}
			}
		}

		private String createImageFile(byte[] data1, byte[] data2) {
			String targetFileName = null;
			byte[] targetBuff;
			if (data2 == null) {
				// Names hold the camera id and the current time in milliseconds, so the name
				// changes on each save.
				targetFileName = "picture" + mCameraId + "-" + System.currentTimeMillis() + ".jpg";
				targetBuff = data1;
			} else {
				byte[][] jpeg = {
						data1, data2,
				};
				MpfUtility mpf = new MpfUtility();
				targetBuff = mpf.createMpfData( jpeg );
				targetFileName = "picture" + mCameraId + "-" + System.currentTimeMillis() + ".mpo";
			}

			// Every private file is deleted before each save, whichever storage the new picture
			// goes to, so private storage keeps at most the newest picture.
			for( File f : getFilesDir().listFiles() ) {
				deleteFile( f.getName() );
			}

			String outFileName;
			if( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ){
				// 外部ストレージ（SDカード）
				File file = new File(Environment.getExternalStorageDirectory() + File.separator + targetFileName );
				try {
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(targetBuff);
					} finally {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				outFileName = file.getPath();
			}else{
				// 本体内ストレージ
				try {
					// Private; the viewer reads it through PictureProvider.
					FileOutputStream fos = openFileOutput(targetFileName, Context.MODE_PRIVATE );
					try {
						fos.write(targetBuff);
					} finally {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				// Built as a full path so the callback can compare its parent directory with
				// getFilesDir().
				outFileName = getFilesDir().getPath() + File.separator + targetFileName;
			}
			return outFileName;

		}
	}
}
