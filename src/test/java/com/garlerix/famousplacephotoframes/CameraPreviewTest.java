/*
 * Runs the camera screen under Robolectric with native graphics and the DeviceCamera shadow, which
 * hands back a real JPEG and can fail to open or to take the surface. Each test starts the app so
 * the frame archive is in place, then opens the screen and calls showSurface before using the
 * camera. The preview and its size are only set once the surface exists. Together the tests cover
 * frame cycling, the frame toggles, flash and white balance, camera switching, the save folder and
 * the two error paths.
 */
package com.garlerix.famousplacephotoframes;

import static com.garlerix.famousplacephotoframes.Fixtures.close;
import static com.garlerix.famousplacephotoframes.Fixtures.frameColor;
import static com.garlerix.famousplacephotoframes.Fixtures.shownColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Fixtures.DeviceCamera.class)
public class CameraPreviewTest {
	private ActivityController<CameraPreview> controller;
	private CameraPreview screen;

	@Before
	public void setUp() {
		// The shadow's switches are static and outlive a test, so every test resets them before a
		// camera is opened.
		Fixtures.DeviceCamera.broken = false;
		Fixtures.DeviceCamera.surfaceError = null;
		// Registers only a back camera as id 0; the test that needs a second camera adds it
		// itself.
		Fixtures.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	private CameraPreview open() {
		// startApp runs the launcher's onCreate, which copies the frame archive to the external
		// cache before the screen reads frames from it.
		Fixtures.startApp();
		controller = Robolectric.buildActivity(CameraPreview.class).setup();
		return screen = controller.get();
	}

	// The surface's callbacks, as the screen delivers them.
	private void showSurface() {
		// The CameraSurface is expected as the first child of the content view.
		View surface = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((CameraSurface) surface)
				.getFakeSurfaceHolder();
		// surfaceCreated goes to every registered callback, the CameraSurface among them, so it
		// sets its preview display before the size change below.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		// An 800 by 480 landscape surface; the test expects the screen to choose a 640-wide
		// preview for it.
		holder.emitSurfaceChanged(0, 800, 480);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	private int icon(int id) {
		// getCreatedFromResId gives the drawable resource the button shows now, so icon changes
		// can be compared with R.drawable ids.
		return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void screenShowsFramesAndItsControlsWork() throws Exception {
		open();
		showSurface();
		assertTrue(shadowOf(screen.camera).isPreviewing());
		assertEquals(640, screen.previewSize.width);
		// Compares pixel (2, 2) of the shown frame with the same pixel of the archive's s1.png,
		// allowing 12 per colour channel.
		assertTrue(close(frameColor(screen, "s1.png"), shownColor(screen, R.id.suit_img)));
		click(R.id.suitLeftButt);
		assertTrue(close(frameColor(screen, "s2.png"), shownColor(screen, R.id.suit_img)));
		click(R.id.suitRightButt);
		click(R.id.suitRightButt);
		// From s2, the first right click goes back to s1 and the second wraps to s20; the next
		// left click wraps from s20 to s1, so the arrows cycle round a ring.
		assertTrue(close(frameColor(screen, "s20.png"), shownColor(screen, R.id.suit_img)));
		click(R.id.suitLeftButt);
		assertTrue(close(frameColor(screen, "s1.png"), shownColor(screen, R.id.suit_img)));

		click(R.id.toggleFrame);
		// The first toggle leaves the frame at alpha 0.5 with the off icon; the second brings it
		// back to fully opaque.
		assertEquals(0.5f, screen.findViewById(R.id.suit_img).getAlpha(), 0.01);
		assertEquals(R.drawable.suitframeofficon, icon(R.id.toggleFrame));
		click(R.id.toggleFrame);
		assertEquals(1f, screen.findViewById(R.id.suit_img).getAlpha(), 0.01);
		click(R.id.mirrorFrame);
		// Mirroring shows as a scaleX of -1 on the frame view, with a toast.
		assertEquals(-1f, screen.findViewById(R.id.suit_img).getScaleX(), 0.01);
		assertEquals("Flipped suit", ShadowToast.getTextOfLatestToast());
		// There are no shorts, so their arrows do nothing.
		click(R.id.shortLeftButt);
		click(R.id.shortRightButt);
		// The 31st frame change asks for a rating.
		for (int i = 0; i < 27; i++)
			click(R.id.suitLeftButt);
		// The 4 suit clicks above plus 27 in the loop make 31, so the two short arrow clicks are
		// not counted as frame changes.
		assertEquals("Rate Us!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void flashAndWhiteBalanceCycleWhereTheCameraHasThem() {
		open();
		Camera.Parameters params = screen.camera.getParameters();
		// The white balance list is set before the surface appears, so the screen sees three modes
		// when it sets up its controls.
		params.set("whitebalance-values", "auto,daylight,cloudy-daylight");
		params.set("whitebalance", "auto");
		screen.camera.setParameters(params);
		showSurface();
		assertEquals(R.drawable.flash_auto, icon(R.id.flashButt));
		// One click steps flash from auto to on, both in the camera parameters and in the icon.
		click(R.id.flashButt);
		assertEquals("on", screen.camera.getParameters().getFlashMode());
		assertEquals(R.drawable.flash_on, icon(R.id.flashButt));
		click(R.id.wbButt);
		click(R.id.wbButt);
		// From auto, two clicks pass daylight and reach cloudy-daylight; a third wraps back to
		// auto, the first value in the list.
		assertEquals("cloudy-daylight", screen.camera.getParameters().getWhiteBalance());
		assertEquals(R.drawable.wb_cloud, icon(R.id.wbButt));
		click(R.id.wbButt);
		assertEquals(R.drawable.wb_auto, icon(R.id.wbButt));
	}

	@Test
	public void controlsTheCameraLacksAreGone() {
		open();
		Camera.Parameters params = screen.camera.getParameters();
		// Only the flash list is removed, yet the test expects both the flash and white balance
		// buttons to be gone.
		params.remove("flash-mode-values");
		screen.camera.setParameters(params);
		showSurface();
		assertEquals(View.GONE, screen.findViewById(R.id.flashButt).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.wbButt).getVisibility());
	}

	@Test
	public void switchCameraNeedsASecondCamera() {
		open();
		showSurface();
		click(R.id.swtCamButt);
		// With only camera 0 registered, the switch button shows a message dialog instead of
		// switching.
		assertEquals("You got only 1 camera!", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(android.R.id.message)).getText().toString());

		// Adds the front camera as id 1; a fresh screen then sees two cameras.
		Fixtures.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
		open();
		showSurface();
		Camera back = screen.camera;
		click(R.id.swtCamButt);
		assertEquals(1, screen.currentCameraId);
		// Switching releases the back camera, opens id 1 and points its preview at the same
		// surface.
		assertTrue(shadowOf(back).isReleased());
		assertTrue(shadowOf(screen.camera).isPreviewing());
		assertTrue(shadowOf(screen.camera).getPreviewDisplay() != null);

		// Back from a pause on the back camera, photos are no longer flipped.
		controller.pause().resume();
		Bitmap shot = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		// The shot is blue with its left half, x 0 to 239, red; if the saved photo were flipped,
		// pixel 150 would be blue instead of red.
		canvas.drawColor(0xff0000ff);
		canvas.clipRect(0, 0, 240, 640);
		canvas.drawColor(0xffff0000);
		Fixtures.DeviceCamera.picture = Fixtures.jpeg(shot);
		click(R.id.shutterButt);
		// The shutter waits for autofocus; firing the callback by hand is what makes the shadow
		// take the picture and the screen save it.
		shadowOf(screen.camera).invokeAutoFocusCallback(true, screen.camera);
		String saved = shadowOf(screen).getNextStartedActivity().getStringExtra("img_path");
		assertTrue(close(0xffff0000, BitmapFactory.decodeFile(saved).getPixel(150, 320)));
	}

	@Test
	public void shutterFocusesThenSavesPhotoWithMirroredFrameAndOpensIt() throws Exception {
		open();
		showSurface();
		// A plain blue 480 by 640 picture lets the photo and the frame's border be told apart by
		// colour.
		Fixtures.DeviceCamera.picture = Fixtures.jpeg(480, 640, 0xff0000ff);
		click(R.id.mirrorFrame);
		click(R.id.shutterButt);
		// The shutter only requests autofocus at first; nothing is saved until the callback below
		// runs.
		assertTrue(shadowOf(screen.camera).hasRequestedAutoFocus());
		shadowOf(screen.camera).invokeAutoFocusCallback(true, screen.camera);

		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(PicPreview.class.getName(), next.getComponent().getClassName());
		File saved = new File(next.getStringExtra("img_path"));
		// With no save settings, photos go to the public DCIM/Camera folder, named IMG_ then an
		// 8-digit and a 6-digit number.
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM), "Camera"), saved.getParentFile());
		assertTrue(saved.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(480, photo.getWidth());
		assertEquals(640, photo.getHeight());
		int frame = frameColor(screen, "s1.png");
		// The frame's wide left border lies on the right when mirrored.
		assertTrue(close(frame, photo.getPixel(5, 320)));
		// x 60 lies in the frame's opening and shows the blue photo, while x 5 and x 420 both lie
		// on the mirrored frame's border.
		assertTrue(close(0xff0000ff, photo.getPixel(60, 320)));
		assertTrue(close(frame, photo.getPixel(420, 320)));
		// After saving, the screen finishes and PicPreview opens with the file's path in img_path.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void shutterSavesInTheFolderThatTheSettingsName() {
		// menuSaveTarget set to true makes the camera screen save to the folder named by
		// menuSaveFilePath, under the external storage root.
		PreferenceManager.getDefaultSharedPreferences(Fixtures.startApp()).edit()
				.putBoolean("menuSaveTarget", true).putString("menuSaveFilePath", "MyFrames")
				.commit();
		open();
		showSurface();
		Fixtures.DeviceCamera.picture = Fixtures.jpeg(480, 640, 0xff0000ff);
		click(R.id.shutterButt);
		shadowOf(screen.camera).invokeAutoFocusCallback(true, screen.camera);
		File saved = new File(shadowOf(screen).getNextStartedActivity().getStringExtra("img_path"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "MyFrames"),
				saved.getParentFile());
	}

	@Test
	public void surfaceErrorShowsItsTextAndAFailedCameraClosesTheScreen() {
		// setPreviewDisplay throws with this text, and the screen must show it as the message of a
		// dialog.
		Fixtures.DeviceCamera.surfaceError = "Surface lost";
		open();
		showSurface();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Surface lost", ((TextView) dialog.findViewById(android.R.id.message))
				.getText().toString());

		// broken makes Camera.open throw, so the fresh screen shows the camera error dialog before
		// any surface exists.
		Fixtures.DeviceCamera.broken = true;
		open();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Camera error!", shadowOf(dialog).getTitle().toString());
		// press idles the main looper so the neutral button's handler runs before isFinishing is
		// checked.
		Fixtures.press(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertTrue(screen.isFinishing());
	}
}
