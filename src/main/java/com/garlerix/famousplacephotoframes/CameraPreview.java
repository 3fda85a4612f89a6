/*
 * Runs a full-screen camera preview with a selectable suit image laid over it, and saves each
 * photo with that image composited on top. onCreate stacks the preview surface under three
 * inflated layers, finds the back camera and loads the first suit from an archive in the external
 * cache. When the surface listener reports state 0, initControls reads the camera's supported
 * modes and wires the buttons. onResume opens the back camera, onPause releases it, and
 * switchCamera steps through camera ids. The shutter goes through takePicture, with autofocus when
 * the focus mode is auto, to savePicture, which writes a JPEG, opens PicPreview and finishes this
 * activity.
 */
package com.garlerix.famousplacephotoframes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.UnzipUtil;

public class CameraPreview extends Activity {
	private CameraSurface cameraSurface;
	/**
	 * Set only by the surface listener's onPreviewSizeChanged; savePicture reads its width and
	 * height to log a size mismatch, so it must be set before a capture completes.
	 */
	Camera.Size previewSize = null;

	// class members for camera modes
	private List<String> flashModes = null;
	private List<String> focusModes = null;
	/**
	 * Filled by initControls from the flattened parameter string; the null checks there make each
	 * list parse only once per activity instance.
	 */
	private List<String> meterModes = null;
	private List<String> wbModes = null;
	private List<String> effectModes = null;
	private List<String> isoModes = null;
	/**
	 * The camera this activity opened and must release. The surface keeps its own reference, read
	 * as cameraSurface.camera, and takePicture and the apply methods use that one.
	 */
	Camera camera;
	/**
	 * Id of the open camera: switchCamera advances it modulo cameraCount, and onResume resets it
	 * to backCameraId.
	 */
	int currentCameraId;
	/**
	 * Ends as the highest id whose facing is back; stays 0 if no camera reports back-facing.
	 */
	int backCameraId;
	/**
	 * Position in wbModes for the white-balance button; starting at 0 means the first click
	 * selects index 1, or wraps to 0 when the list has one entry.
	 */
	private int wbIndex = 0;

	private int flashIndex = 0;

	private boolean previewReady = false;
	/**
	 * focusing blocks a second touch autofocus until focusCallback clears it; focusLocked stays
	 * true from then until the next touch.
	 */
	private boolean focusing = false;
	private boolean focusLocked;
	/**
	 * Text for dialog id 2; the surface listener sets it before calling showDialog(2).
	 */
	public String dialogMessage;
	/**
	 * True when the current camera faces front; savePicture then mirrors the captured frame
	 * horizontally.
	 */
	private boolean frontCamera = false;
	int cameraCount;
	private LayoutInflater inflater = null;

	private ImageButton whiteBalanceButton = null;
	private ImageButton flashButton = null;
	private ImageButton switchCameraButton = null;
	private ImageButton shutterButton = null;
	private ImageView suitImage = null;
	private ImageButton suitLeftButton = null;
	private ImageButton suitRightButton = null;

	private ImageView shortImage = null;
	private ImageButton shortLeftButton = null;
	private ImageButton shortRightButton = null;
	private ImageButton toggleFrameButton = null;
	private ImageButton mirrorFrameButton = null;

	/**
	 * Toggled by toggleFrameButton; true draws the suit view at half alpha.
	 */
	private boolean overlayVisible = false;
	/**
	 * Flips the suit view on screen and also flips the overlay drawn into the saved photo.
	 */
	private boolean mirrored = false;
	/**
	 * The decoded suit image, shown in suitImage and drawn into the saved photo. It is recycled
	 * when loadOverlay replaces it, in onDestroy, and after every save attempt.
	 */
	private Bitmap overlayBitmap = null;
	AdManager adManager = null;
	private final String TAG = "SuitsCam";
	/**
	 * Entry names looked up in the archive by extractSuitImage; suitIndex picks one and wraps at
	 * both ends.
	 */
	private final String[] suitNames = new String[] { "s1.png", "s2.png",
			"s3.png", "s4.png", "s5.png", "s6.png", "s7.png", "s8.png",
			"s9.png", "s10.png", "s11.png", "s12.png", "s13.png", "s14.png",
			"s15.png", "s16.png", "s17.png", "s18.png", "s19.png", "s20.png" };

	/**
	 * With this array empty, both short-layer buttons return before touching shortIndex.
	 */
	private final int[] shortResIds = new int[] {};

	private int suitIndex = 0;
	private int shortIndex = 0;
	/**
	 * Counts suit-button clicks, not photos; the 31st click resets it to 0 and shows the rate
	 * dialog.
	 */
	private int photoCount = 0;
	/**
	 * Passed with rawCallback to every takePicture call; both are empty, so only pictureCallback
	 * acts on the capture.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
		}
	}; // end shutterCallback

	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	}; // end rawCallback

	/**
	 * Receives the JPEG bytes of the capture and hands them to savePicture, whose result is
	 * ignored here.
	 */
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			savePicture(data, camera);
		}
	}; // end pictureCallback

	/**
	 * Used when the focus mode is auto: the picture is taken once focusing ends, whether or not it
	 * succeeded. A RuntimeException also opens the camera error dialog; any other exception only
	 * shows a toast.
	 */
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			try {
				cameraSurface.camera.takePicture(shutterCallback, rawCallback,
						pictureCallback);
			} catch (RuntimeException re) {
				Toast.makeText(CameraPreview.this, re.getMessage(),
						Toast.LENGTH_SHORT).show();
				showCameraError();
			} catch (Exception e) {
				Toast.makeText(CameraPreview.this, e.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}; // end autoFocusCallback

	Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			focusing = false;
			focusLocked = true;
		}
	}; // end focusCallback

	{
		// touch-to-focus handler; it is not attached to any view
		new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Masking the action keeps only the primary down event, so moves and secondary
				// pointers never start a focus pass.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN
						&& previewReady && !focusing) {
					focusLocked = false;
					focusing = true;
					Camera.Parameters params = cameraSurface.camera.getParameters();
					cameraSurface.camera.setParameters(params);
					cameraSurface.camera.autoFocus(focusCallback);
				}
				// Returning true consumes every event, including those that start no focus.
				return true;
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which comes a few steps later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		cameraSurface = new CameraSurface(this,
				new CameraSurface.CameraSurfaceListener() {
					@Override
					public void surfaceChanged(SurfaceHolder holder,
							int format, int width, int height) {

					}

					@Override
					public void onStateChanged(int state, String text) {
						// State 0 means the camera is ready, so the buttons get wired; state 1
						// carries a message shown through dialog id 2.
						if (state == 0) {
							initControls();
						} else if (state == 1) {
							dialogMessage = text;
							showDialog(2);
						}
					}

					@Override
					public void onPreviewSizeChanged(Camera.Size size, int left,
							int right) {
						previewSize = size;
					}
				});
		// Create our Preview view and set it as the content of our activity.
		setContentView(cameraSurface);
		// Each addContentView stacks above the previous view, so the order is surface, suit layer,
		// short layer, then the controls on top.
		addContentView(LayoutInflater.from(this).inflate(R.layout.suit_layer,
				null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		addContentView(LayoutInflater.from(this).inflate(R.layout.short_layer,
				null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		inflater = LayoutInflater.from(getBaseContext());
		addContentView(
				inflater.inflate(R.layout.cam_control, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));

		whiteBalanceButton = (ImageButton) findViewById(R.id.wbButt);
		flashButton = (ImageButton) findViewById(R.id.flashButt);
		switchCameraButton = (ImageButton) findViewById(R.id.swtCamButt);
		shutterButton = (ImageButton) findViewById(R.id.shutterButt);
		suitImage = (ImageView) findViewById(R.id.suit_img);
		suitLeftButton = (ImageButton) findViewById(R.id.suitLeftButt);
		suitRightButton = (ImageButton) findViewById(R.id.suitRightButt);
		shortImage = (ImageView) findViewById(R.id.short_img);
		shortLeftButton = (ImageButton) findViewById(R.id.shortLeftButt);
		shortRightButton = (ImageButton) findViewById(R.id.shortRightButt);
		toggleFrameButton = (ImageButton) findViewById(R.id.toggleFrame);
		mirrorFrameButton = (ImageButton) findViewById(R.id.mirrorFrame);
		cameraCount = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// Each back-facing camera overwrites backCameraId, so the last one in id order wins.
		for (int cameraId = 0; cameraId < cameraCount; cameraId++) {
			Camera.getCameraInfo(cameraId, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				backCameraId = cameraId;
			}

		}

		Prefs.isSoundEffectEnabled(this);
		Prefs.isMaskShownByDefault(this);

		// Loads suit 0 so overlayBitmap is set before any photo, since savePicture reads its size.
		extractSuitImage(suitNames[suitIndex]);
		adManager = new AdManager(this, findViewById(R.id.adcontent));
		adManager.initAds();

	}// end onCreate

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (overlayBitmap != null && !overlayBitmap.isRecycled())
			overlayBitmap.recycle();
		overlayBitmap = null;
		if (adManager != null)
			adManager.destroy();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Because the Camera object is a shared resource, it's very
		// important to release it when the activity is paused.
		if (camera != null) {
			// Detaches the camera from the surface before releasing it, so the surface no longer
			// holds it once it is released.
			cameraSurface.setCamera(null);

			camera.release();
			camera = null;
		}
		if (adManager != null)
			adManager.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Drops any camera still held, so this activity never holds two open cameras.
			releaseCamera();
			// Camera.open throws on failure; the catch leaves camera null, and the error dialog
			// below follows.
			camera = Camera.open(backCameraId);
		} catch (Exception ex) {
			Log.e(getString(R.string.app_name), "failed to open Camera");
			ex.printStackTrace();
		}

		if (camera == null) {
			showCameraError();
		} else {
			// Every resume returns to the back camera, so a front camera chosen with switchCamera
			// is not kept across a pause.
			currentCameraId = backCameraId;
			frontCamera = false;
			cameraSurface.setCamera(camera);
			camera.startPreview();
		}

		if (adManager != null)
			adManager.resume();
	}

	private boolean switchCamera() {
		try {
			// With exactly one camera this only shows a message and leaves the current camera
			// running.
			if (cameraCount == 1) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage("You got only 1 camera!").setNeutralButton(
						"Close", null);
				AlertDialog alert = dialog.create();
				alert.show();
			}

			else {

				if (camera != null) {
					camera.stopPreview();
					cameraSurface.setCamera(null);
					camera.release();
					camera = null;
				}
				// The camera is opened before currentCameraId advances, so a failed open leaves
				// the id unchanged. With 2 cameras and id 0 this opens 1; the next click gives
				// (1+1)%2 = 0. With no cameras, the modulo by zero throws and lands in the catch.
				camera = Camera.open((currentCameraId + 1) % cameraCount);

				currentCameraId = (currentCameraId + 1) % cameraCount;
				cameraSurface.replaceCamera(camera);
				camera.startPreview();
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(currentCameraId, info);
				frontCamera = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

				// Reloads flashModes and wbModes from the new camera, since the button listeners
				// cycle through these lists.
				Camera.Parameters params = cameraSurface.camera.getParameters();

				flashModes = params.getSupportedFlashModes();

				wbModes = params.getSupportedWhiteBalance();
				// A null or empty mode list hides the button; otherwise the camera's current mode
				// is applied so the icon matches.
				if (flashModes == null)
					flashButton.setVisibility(View.GONE);
				else if (flashModes.size() > 0) {
					String flashMode = params.getFlashMode();
					applyFlashMode(flashMode);
					flashButton.setVisibility(View.VISIBLE);
				} else
					flashButton.setVisibility(View.GONE);

				if (wbModes == null)
					whiteBalanceButton.setVisibility(View.GONE);
				else if (wbModes.size() > 0) {
					String wb = params.getWhiteBalance();
					applyWhiteBalance(wb);
					whiteBalanceButton.setVisibility(View.VISIBLE);

				} else
					whiteBalanceButton.setVisibility(View.GONE);

			}
			return true;

		}

		catch (Exception ex) {
			// Any failure makes this return false, and the click handler ignores the result. A
			// camera that failed to open shows the error dialog, which closes the screen.
			if (camera == null)
				showCameraError();
			return false;
		}
	}

	/**
	 * Both guards return silently when no camera is attached. A failed parameter read, or a null
	 * focus mode, falls back to capturing at once without autofocus.
	 */
	private void takePicture() {
		if (cameraSurface == null)
			return;
		if (cameraSurface.camera == null)
			return;
		Camera.Parameters params = null;
		String focusMode = null;
		try {
			params = cameraSurface.camera.getParameters();
		} catch (Exception ec) {
			ec.printStackTrace();
		}
		if (params != null)
			focusMode = params.getFocusMode();
		if (params != null && focusMode != null) {
			if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
				cameraSurface.camera.autoFocus(autoFocusCallback);
			} else {
				try {
					cameraSurface.camera.takePicture(shutterCallback, rawCallback,
							pictureCallback);
				} catch (RuntimeException re) {
					Toast.makeText(CameraPreview.this, re.getMessage(),
							Toast.LENGTH_SHORT).show();
					showCameraError();
				} catch (Exception e) {
					showCameraError();
					Toast.makeText(CameraPreview.this, e.getMessage(),
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			try {
				cameraSurface.camera.takePicture(shutterCallback, rawCallback,
						pictureCallback);
			}

			catch (RuntimeException re) {
				Toast.makeText(CameraPreview.this, re.getMessage(),
						Toast.LENGTH_SHORT).show();
				showCameraError();
			} catch (Exception e) {
				Toast.makeText(CameraPreview.this, e.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 2 is built, using whatever dialogMessage holds at creation; every other id
		// yields null.
		if (id == 2)
			return new AlertDialog.Builder(this).setMessage(dialogMessage)
					.setNeutralButton("Close", null).create();
		return null;
	}

	/**
	 * Closing this dialog finishes the activity, so every camera failure ends the screen.
	 */
	private void showCameraError() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(
				"Camera has failed take a picture. Please restart the app and close all camera app to try again")
				.setNeutralButton("Close",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								Toast.makeText(CameraPreview.this,
										"Close camera", Toast.LENGTH_SHORT)
										.show();
								finish();
							}
						}).setTitle("Camera error!");
		AlertDialog alert = dialog.create();
		alert.show();
	}

	private void showRateDialog() {
		// rating mechanism
		SharedPreferences pref = getSharedPreferences(
				getApplicationContext().getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		long firstLaunchTime;
		// The user chose not to be asked again.
		if (pref.getBoolean("flag_dont_show", false)) {
			return;
		}

		// Get the epoch time of the first launch (in milliseconds)
		firstLaunchTime = pref.getLong("first_launch_time", 0);
		// 0 is the default for a missing key, so the first call stores the current time; the
		// editor goes to RateDialog.show uncommitted.
		if (firstLaunchTime == 0) {
			firstLaunchTime = System.currentTimeMillis(); // get current epoch
															// time in millisec
			editor.putLong("first_launch_time", firstLaunchTime);
		}

		RateDialog rt = new RateDialog(this);
		rt.setTexts("Rate Us!",
				"Thanks for using our app. Please rate this app to keep us making new free app!",
				"RATE NOW", "Later", "No");
		rt.setRateUrl("https://play.google.com/store/apps/details?id="
				+ getApplicationContext().getPackageName());
		rt.setPreferenceKeys(getApplicationContext().getPackageName(), "flag_dont_show",
				"launch_count", "first_launch_time");
		rt.show(this, editor, getPackageName(), firstLaunchTime);
	}

	// Sum of the characters, shifted left by 4, modulo 10000, as a decimal string.
	private String computeHash(String text) {
		char[] chars = text.toCharArray();
		int sum = 0;
		for (int i = 0; i < chars.length; i++) {
			sum = sum + chars[i];
		}
		sum = sum << 4;
		sum = sum % 10000;
		return Integer.toString(sum);
	}

	/**
	 * Safe to call with nothing open: the surface is detached first, and the camera is released
	 * only if one is held.
	 */
	private void releaseCamera() {
		if (cameraSurface != null)
			cameraSurface.setCamera(null);
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * Composites the captured frame with the overlay into a JPEG, then opens PicPreview. The
	 * finally block always runs, so bitmaps are recycled, overlayBitmap is nulled and the activity
	 * finishes, whether or not the save succeeded. The return value reports success.
	 */
	private boolean savePicture(byte[] bufferPicture, Camera camera) {
		File pictureFile = null;
		String pictureFileName = null;
		Bitmap back = null;
		Bitmap canvasBitmap = null;
		BitmapFactory.Options opts = null;

		FileOutputStream fos = null;
		try {
			Date now = new Date();
			// Date fields give years since 1900 and zero-based months, hence the +1900 and +1. The
			// other fields are zero-padded to two digits.
			pictureFileName = String.format("IMG_%d%02d%02d_%02d%02d%02d.jpg",
					(now.getYear() + 1900), (now.getMonth() + 1),
					now.getDate(), now.getHours(), now.getMinutes(),
					now.getSeconds());
			// With the preference on, the custom path is relative to external storage; otherwise
			// photos go to DCIM/Camera.
			if (Prefs.isSaveTargetEnabled(this)) {
				pictureFile = new File(Environment.getExternalStorageDirectory(),
						Prefs.getSaveFilePath(this) + "/"
								+ pictureFileName);
			} else {
				String directory = Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_DCIM).getPath()
						+ "/Camera";
				pictureFile = new File(directory, pictureFileName);
			}
			File parentDir = new File(pictureFile.getParent());
			if (!parentDir.exists())
				parentDir.mkdirs();
			fos = new FileOutputStream(pictureFile);
			opts = new BitmapFactory.Options();
			// Decoding fills opts.outWidth and outHeight, which size the canvas below.
			back = BitmapFactory.decodeByteArray(bufferPicture, 0,
					bufferPicture.length, opts);

			if (back.getHeight() != previewSize.height
					|| back.getWidth() != previewSize.width)
				Log.w(TAG, "picsize=" + opts.outWidth + ":" + opts.outHeight
						+ " previewSize=" + previewSize.width + ":"
						+ previewSize.height);

			Matrix matrix = new Matrix();

			// Scaling by -1 and then shifting by the width keeps the mirrored frame on the canvas:
			// with width 1000, x=200 maps to -200 and then to 800.
			if (frontCamera) {
				matrix.setScale(-1, 1);
				matrix.postTranslate(back.getWidth(), 0);
			}

			canvasBitmap = Bitmap.createBitmap(opts.outWidth,
					opts.outHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(canvasBitmap);
			// The fill color shows only where neither bitmap covers the canvas.
			c.drawColor(0xffebc2bb);
			c.drawBitmap(back, matrix, null);
			matrix.reset();
			int bitmapHeight = back.getHeight();
			int bitmapWidth = back.getWidth();
			int overlayHeight = overlayBitmap.getHeight();
			int overlayWidth = overlayBitmap.getWidth();
			// The overlay is stretched to fill the photo on each axis separately: a 1600x1200
			// photo with an 800x600 overlay gives scales of 2 and 2.
			float overlayScaleH = (float) bitmapHeight / overlayHeight;
			float overlayScaleW = (float) bitmapWidth / overlayWidth;
			if (mirrored) {
				overlayScaleW *= -1;
				// The shift comes before the negative scale: with overlay width 800 and scale -2,
				// x=0 goes to -800 and then to 1600, and x=800 goes to 0 and stays 0, so the
				// flipped overlay still spans the photo.
				matrix.postTranslate(-overlayBitmap.getWidth(), 0);
			}
			matrix.postScale(overlayScaleW, overlayScaleH);
			c.drawBitmap(overlayBitmap, matrix, null);
			// JPEG quality 80. The stream is closed here and again in finally, where the second
			// close's IOException is ignored.
			canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			fos.close();

			Intent i = new Intent(this, PicPreview.class);
			i.putExtra("img_path", pictureFile.getAbsolutePath());
			if (adManager != null) {
				// NO_AD_SHOWN tells PicPreview that no interstitial was ready at this point.
				if (!adManager.isInterstitialReady())
					i.putExtra("NO_AD_SHOWN", true);
			}

			startActivity(i);

		} catch (Exception ex) {
			Toast.makeText(this, "Error saving file: " + ex.getMessage(),
					Toast.LENGTH_SHORT).show();
			ex.printStackTrace();
			return false;
		} finally {
			if (back != null && !back.isRecycled())
				back.recycle();
			if (canvasBitmap != null && !canvasBitmap.isRecycled())
				canvasBitmap.recycle();
			if (overlayBitmap != null && !overlayBitmap.isRecycled())
				overlayBitmap.recycle();
			overlayBitmap = null;
			if (fos != null)
				try {
					fos.close();
				} catch (IOException e) {
				}
			if (adManager != null) {
				if (adManager.isInterstitialReady())
					adManager.showInterstitial(false);
			}
			finish();
		}

		return true;
	}

	private void readParameters() {
		if (cameraSurface == null)
			return;
		if (cameraSurface.camera == null)
			return;
		cameraSurface.camera.getParameters();
	}

	private void applyFlashMode(String flashMode) {
		if (cameraSurface == null)
			return;
		if (cameraSurface.camera == null)
			return;
		final Camera.Parameters params = cameraSurface.camera.getParameters();
		// Each known mode sets the parameter and its icon; an unknown mode only sets the auto icon
		// and writes the parameters back unchanged. A failed setParameters is logged and the icon
		// stays changed.
		if (flashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			flashButton.setImageResource(R.drawable.flash_auto);

		} else if (flashMode.equals(Camera.Parameters.FLASH_MODE_OFF)) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			flashButton.setImageResource(R.drawable.flash_off);
		} else if (flashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
			flashButton.setImageResource(R.drawable.flash_on);
		} else if (flashMode.equals(Camera.Parameters.FLASH_MODE_RED_EYE)) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_RED_EYE);
			flashButton.setImageResource(R.drawable.flash_redeye);
		} else if (flashMode.equals(Camera.Parameters.FLASH_MODE_TORCH)) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			flashButton.setImageResource(R.drawable.flash_torch);
		} 
		else flashButton.setImageResource(R.drawable.flash_auto);

		try {
			cameraSurface.camera.setParameters(params);

		} catch (Exception e) {
			Log.e("error", e.getMessage());
			e.printStackTrace();
		}
	}

	private void applyWhiteBalance(String whiteBalance) {
		if (cameraSurface == null)
			return;
		if (cameraSurface.camera == null)
			return;
		final Camera.Parameters params = cameraSurface.camera.getParameters();

		// Same pattern as applyFlashMode: a known mode sets parameter and icon, an unknown mode
		// only shows the auto icon. Twilight uses the wb_custom icon.
		if (whiteBalance.equals(Camera.Parameters.WHITE_BALANCE_AUTO)) {
			params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			whiteBalanceButton.setImageResource(R.drawable.wb_auto);
		} else if (whiteBalance
				.equals(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT)) {
			params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
			whiteBalanceButton.setImageResource(R.drawable.wb_cloud);
		} else if (whiteBalance.equals(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) {
			params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
			whiteBalanceButton.setImageResource(R.drawable.wb_sun);
		} else if (whiteBalance
				.equals(Camera.Parameters.WHITE_BALANCE_FLUORESCENT)) {
			params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
			whiteBalanceButton.setImageResource(R.drawable.wb_fluorescent);
		} else if (whiteBalance
				.equals(Camera.Parameters.WHITE_BALANCE_INCANDESCENT)) {
			params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
			whiteBalanceButton.setImageResource(R.drawable.wb_tungsten);
		} else if (whiteBalance.equals(Camera.Parameters.WHITE_BALANCE_SHADE)) {
			params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_SHADE);
			whiteBalanceButton.setImageResource(R.drawable.wb_shade);
		} else if (whiteBalance.equals(Camera.Parameters.WHITE_BALANCE_TWILIGHT)) {
			params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_TWILIGHT);
			whiteBalanceButton.setImageResource(R.drawable.wb_custom);
		} else if (whiteBalance
				.equals(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT)) {
			params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT);
			whiteBalanceButton.setImageResource(R.drawable.wb_warm_fluorescent);
		} else
			whiteBalanceButton.setImageResource(R.drawable.wb_auto);
		try {
			cameraSurface.camera.setParameters(params);
		} catch (Exception e) {
			Log.e("error", e.getMessage());
			e.printStackTrace();
		}
	}

	private void loadOverlay(InputStream is) {
		// Recycles the previous bitmap before decoding; if the stream can't be decoded,
		// decodeStream returns null and the suit view shows nothing.
		if (overlayBitmap != null && !overlayBitmap.isRecycled())
			overlayBitmap.recycle();
		overlayBitmap = BitmapFactory.decodeStream(is);
		suitImage.setImageBitmap(overlayBitmap);
	}

	// Loads the named suit image from the archive in the external cache
	// directory and shows it as the overlay.
	private void extractSuitImage(String imgName) {
		ZipFile zipFile;

		try {
			// Any exception is printed and swallowed; a failure before loadOverlay leaves the
			// previous overlay in place.
			zipFile = new ZipFile(
					getExternalCacheDir() + "/cache.db");
			InputStream inputStream = null;
			String outPutFile = getExternalCacheDir().getAbsolutePath();
			
			if (zipFile.isEncrypted()) {
				// Used only when the archive reports encryption; the password is MainActivity's
				// prefix followed by computeHash of the package name.
				String passwordString = MainActivity.zipPasswordPrefix
						+ computeHash(getPackageName());
				zipFile.setPassword(passwordString.toCharArray());
			}
			FileHeader fileHeader = zipFile
					.getFileHeader(imgName);
			if (fileHeader != null) {
				String outFilePath = outPutFile
						+ System.getProperty("file.separator")
						+ fileHeader.getFileName();
				File outFile = new File(outFilePath);
				// Stops if the entry name would resolve outside the cache directory.
				if (!isInsideDirectory(new File(outPutFile), outFile)) {
					System.err.println("FileHeader points outside the output directory");
					return;
				}
				if (fileHeader.isDirectory()) {
					// This is a directory
					outFile.mkdirs();
					return;
				} else {
					File parentDir = outFile.getParentFile();
					if (!parentDir.exists()) {
						parentDir.mkdirs();
					}
					// The entry is decoded straight from the archive stream into the overlay;
					// nothing is written to outFile here.
					inputStream = zipFile.getInputStream(fileHeader);
					loadOverlay(inputStream);
					inputStream.close();
					UnzipUtil.applyFileAttributes(fileHeader, outFile);
				}
			} else {
				System.err.println("FileHeader does not exist");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean isInsideDirectory(File base, File file) throws IOException {
		// Canonical paths resolve ".." and symlinks. Appending the separator stops "/a/cache2"
		// from passing as inside "/a/cache".
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath)
				|| filePath.startsWith(basePath + File.separator);
	}

	/**
	 * Each call replaces every button listener, so repeated ready states do not stack handlers.
	 * Both guards return early, leaving buttons unwired, when no camera is attached.
	 */
	public void initControls() {
		if (cameraSurface == null)
			return;
		if (cameraSurface.camera == null)
			return;
		Camera.Parameters params = cameraSurface.camera.getParameters();

		flashModes = params.getSupportedFlashModes();
		focusModes = params.getSupportedFocusModes();

		wbModes = params.getSupportedWhiteBalance();

		readParameters();

		{
			String flattened = params.flatten();

			if (meterModes == null) {
				meterModes = new ArrayList<String>();
				parseParamList(flattened, "meter-mode-values", meterModes);
			}

			if (isoModes == null) {
				isoModes = new ArrayList<String>();
				parseParamList(flattened, "iso-values", isoModes);
			}

			if (effectModes == null) {
				effectModes = new ArrayList<String>();
				parseParamList(flattened, "effect-values", effectModes);
			}

		}

		shutterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				takePicture();
			}
		});

		switchCameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				switchCamera();
			}
		});

		// suit layer
		suitLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// suitLeftButton steps forward through suitNames and suitRightButton steps back.
				// With 20 names, index 19 wraps to 0 here, and index 0 wraps to 19 below.
				suitIndex++;
				suitIndex %= suitNames.length;
				extractSuitImage(suitNames[suitIndex]);
				photoCount++;
				// photoCount starts at 0, so the 31st click is the first to pass 30.
				if (photoCount > 30) {
					photoCount = 0;
					showRateDialog();
				}

			}
		});

		suitRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				suitIndex--;
				if (suitIndex < 0)
					suitIndex = suitNames.length - 1;
				extractSuitImage(suitNames[suitIndex]);
				photoCount++;
				if (photoCount > 30) {
					photoCount = 0;
					showRateDialog();
				}

			}
		});

		shortLeftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shortResIds.length == 0)
					return;
				shortIndex--;
				if (shortIndex < 0)
					shortIndex = shortResIds.length - 1;

				shortImage.setImageResource(shortResIds[shortIndex]);

			}
		});

		shortRightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shortResIds.length == 0)
					return;
				shortIndex++;
				shortIndex %= shortResIds.length;
				shortImage.setImageResource(shortResIds[shortIndex]);

			}
		});
		OnClickListener flashListener = new OnClickListener() {
			@Override
			public void onClick(View v) {

				if(flashModes == null)return;
				if(flashModes.size() == 0)return;
				// Same cycling as the white-balance button: the first click applies index 1, and a
				// single-mode list stays at index 0.
				flashIndex++;
				if (flashIndex >= flashModes.size())
					flashIndex = 0;
				applyFlashMode(flashModes.get(flashIndex));

			}
		};

		flashButton.setOnClickListener(flashListener);

		OnClickListener wbListener = new OnClickListener() {
			@Override
			public void onClick(View v) {

				if(wbModes == null)return;
				if(wbModes.size() == 0)return;

				wbIndex++;
				if (wbIndex >= wbModes.size())
					wbIndex = 0;

				applyWhiteBalance(wbModes.get(wbIndex));

			}
		};

		whiteBalanceButton.setOnClickListener(wbListener);

		if (flashModes == null)
			flashButton.setVisibility(View.GONE);
		else if (flashModes.size() > 0) {
			// The camera's current mode is applied at start so the icon matches; later clicks
			// cycle from flashIndex.
			applyFlashMode(params.getFlashMode());
		} else
			flashButton.setVisibility(View.GONE);

		if (wbModes == null)
			whiteBalanceButton.setVisibility(View.GONE);
		else if (wbModes.size() > 0) {

			applyWhiteBalance(params.getWhiteBalance());

		} else
			whiteBalanceButton.setVisibility(View.GONE);
		toggleFrameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				overlayVisible = !overlayVisible;
				// True means half alpha with the "off" frame icon; false restores full alpha.
				setOverlayVisible(overlayVisible);
			}
		});

		mirrorFrameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(CameraPreview.this, "Flipped suit",
						Toast.LENGTH_SHORT).show();
				// Besides flipping the view, this flag makes savePicture mirror the overlay in the
				// saved photo.
				mirrored = !mirrored;
				if (mirrored)
					suitImage.setScaleX(-1);
				else
					suitImage.setScaleX(1);
			}
		});
	}

	private void setOverlayVisible(boolean visible) {
		if (visible) {
			suitImage.setAlpha(0.5F);
			toggleFrameButton.setImageResource(R.drawable.suitframeofficon);
		} else {
			suitImage.setAlpha(1F);
			toggleFrameButton.setImageResource(R.drawable.suitframeicon);
		}
	}

	// Adds the comma-separated values stored under propertyKey in the
	// flattened camera parameters to target.
	private void parseParamList(String flattened, String propertyKey,
			List<String> target) {
		if (flattened == null || propertyKey == null || target == null)
			return;
		// The flattened form is "key=value;key=value". indexOf takes the first place the key text
		// appears; a missing key leaves target empty but non-null, so initControls never parses it
		// again.
		int start = flattened.indexOf(propertyKey);
		if (start == -1)
			return;
		String line = flattened.substring(start);

		line = line.substring(line.indexOf("=") + 1);
		int end = line.indexOf(";");
		if (end != -1)
			line = line.substring(0, end);

		// Example: "iso-values=auto,100,200;x=y" is cut to "auto,100,200", which adds "auto" and
		// "100" here and then "200" after the loop.
		while ((end = line.indexOf(",")) != -1) {
			target.add(line.substring(0, end));
			line = line.substring(end + 1);
		}

		target.add(line);

	}

}
