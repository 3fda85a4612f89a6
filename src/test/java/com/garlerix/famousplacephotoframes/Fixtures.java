package com.garlerix.famousplacephotoframes;


import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.ZipFile;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMotionEvent;

/** Shared test helpers: the app's start, photos, frame colours and a camera as a device acts. */
final class Fixtures {
	/** Starts the app as a user does, so the frame archive is in place. */
	static Context startApp() {
		return Robolectric.buildActivity(MainActivity.class).create().get();
	}

	static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return jpeg(bitmap);
	}

	static byte[] jpeg(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	static File jpegFile(File file, int width, int height, int color) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(jpeg(width, height, color));
		out.close();
		return file;
	}

	/** The colour of a frame's border, read from the archive. */
	static int frameColor(Context context, String name) throws Exception {
		ZipFile zip = new ZipFile(new File(context.getExternalCacheDir(), "cache.db"));
		InputStream in = zip.getInputStream(zip.getFileHeader(name));
		return BitmapFactory.decodeStream(in).getPixel(2, 2);
	}

	static int shownColor(Activity activity, int imageViewId) {
		ImageView view = (ImageView) activity.findViewById(imageViewId);
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(2, 2);
	}

	/** Presses a dialog button and lets its click run, as the screen's looper does. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	static boolean close(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) > 12)
				return false;
		return true;
	}

	/** A camera that hands the picture callback a real JPEG, or fails to open when broken. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		static byte[] picture;
		static boolean broken;
		static String surfaceError;
		@RealObject Camera self;

		@Implementation
		protected static Camera open(int id) {
			if (broken)
				throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(id);
		}

		@Implementation(methodName = "setPreviewDisplay")
		protected void setDisplayOrFail(SurfaceHolder holder) throws IOException {
			if (surfaceError != null)
				throw new IOException(surfaceError);
			super.setPreviewDisplay(holder);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			jpeg.onPictureTaken(picture, self);
		}
	}

	static void addCamera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
	}


	/** Touch events that report a missing pointer as a device does, with IllegalArgumentException. */
	@Implements(MotionEvent.class)
	public static class DeviceMotionEvent extends ShadowMotionEvent {
		@Implementation
		protected static float nativeGetAxisValue(long ptr, int axis, int pointer, int history) {
			try {
				return ShadowMotionEvent.nativeGetAxisValue(ptr, axis, pointer, history);
			} catch (IllegalStateException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
		}
	}
}
