package com.garlerix.famousplacephotoframes;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

/**
 * The camera's preview surface. It previews the camera it holds, picks the preview size that best
 * fits the surface and tells its listener of the size and of the camera's state.
 */
public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {

	public interface CameraSurfaceListener {
		void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

		/** 0: the camera is ready; 1: an error, with its text. */
		void onStateChanged(int state, String text);

		/** The preview size, and the left and right edges of the preview scaled to the surface. */
		void onPreviewSizeChanged(Camera.Size size, int left, int right);
	}

	Camera camera;
	private final CameraSurfaceListener listener;
	private boolean created = false;
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	public CameraSurface(Context context, CameraSurfaceListener listener) {
		super(context);
		this.listener = listener;
		getHolder().addCallback(this);
	}

	/** Attaches the camera to the surface; null detaches it. */
	public void setCamera(Camera camera) {
		this.camera = camera;
		if (camera != null && created)
			previewOnSurface();
	}

	/** Attaches a new camera to the same surface and sets its preview size. */
	public void replaceCamera(Camera camera) {
		setCamera(camera);
		if (camera != null && surfaceWidth > 0)
			applyPreviewSize();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		created = true;
		if (camera != null)
			previewOnSurface();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		listener.surfaceChanged(holder, format, width, height);
		if (camera == null)
			return;
		camera.stopPreview();
		applyPreviewSize();
		camera.startPreview();
		listener.onStateChanged(0, null);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		created = false;
		if (camera != null)
			camera.stopPreview();
	}

	private void previewOnSurface() {
		try {
			camera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			listener.onStateChanged(1, e.getMessage());
		}
	}

	private void applyPreviewSize() {
		Camera.Parameters params = camera.getParameters();
		Camera.Size size = bestPreviewSize(params.getSupportedPreviewSizes(),
				surfaceWidth, surfaceHeight);
		if (size == null)
			return;
		params.setPreviewSize(size.width, size.height);
		camera.setParameters(params);
		// The preview fills the surface's height; its width keeps the preview's shape, centred.
		int longSide = Math.max(size.width, size.height);
		int shortSide = Math.min(size.width, size.height);
		int shownWidth = surfaceWidth > surfaceHeight ? surfaceHeight * longSide / shortSide
				: surfaceHeight * shortSide / longSide;
		int left = (surfaceWidth - shownWidth) / 2;
		listener.onPreviewSizeChanged(size, left, left + shownWidth);
	}

	// The size whose shape is closest to the surface's, and of those the one whose long side is
	// closest to the surface's long side.
	static Camera.Size bestPreviewSize(List<Camera.Size> sizes, int width, int height) {
		if (sizes == null)
			return null;
		double ratio = (double) Math.max(width, height) / Math.min(width, height);
		int longSide = Math.max(width, height);
		Camera.Size best = null;
		double bestRatioDiff = 0;
		int bestSideDiff = 0;
		for (Camera.Size size : sizes) {
			double ratioDiff = Math.abs((double) Math.max(size.width, size.height)
					/ Math.min(size.width, size.height) - ratio);
			int sideDiff = Math.abs(Math.max(size.width, size.height) - longSide);
			if (best == null || ratioDiff < bestRatioDiff - 0.01
					|| (ratioDiff <= bestRatioDiff + 0.01 && sideDiff < bestSideDiff)) {
				best = size;
				bestRatioDiff = ratioDiff;
				bestSideDiff = sideDiff;
			}
		}
		return best;
	}
}
