/*
 * Runs the photo editor under Robolectric and reaches it as a user does: the launcher's gallery
 * button, then a faked pick result, then the intent the launcher starts. A green 300 by 400 JPEG
 * on disk serves as the photo. The tests check the frame controls and the saved picture, the tip
 * dialog's check box, drag and pinch on the photo, and that a Uri with no file behind it closes
 * the editor. DeviceMotionEvent makes a missing pointer throw as a device does.
 */
package com.garlerix.famousplacephotoframes;

import static com.garlerix.famousplacephotoframes.Fixtures.close;
import static com.garlerix.famousplacephotoframes.Fixtures.frameColor;
import static com.garlerix.famousplacephotoframes.Fixtures.shownColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Fixtures.DeviceMotionEvent.class)
public class EditPhotoTest {
	/**
	 * Fully opaque green, the test photo's only colour, so any pixel of the photo can be matched
	 * against it with close.
	 */
	static final int GREEN = 0xff00ff00;

	/** Picks the photo on the main screen and opens the editor that it starts. */
	static EditPhoto openEditor(Uri photo) {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.editButt).performClick();
		// No gallery answers the pick intent, so receiveResult hands back the photo Uri in its
		// place, and that makes the launcher start EditPhoto.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		// The launcher passes a file Uri on unchanged; only content Uris are looked up in the
		// media store for a path.
		Intent edit = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(EditPhoto.class, edit).setup().get();
	}

	static Uri photoOnDisk() throws Exception {
		// startApp runs first so the frame archive exists; the photo goes in the app's external
		// files folder.
		File dir = Fixtures.startApp().getExternalFilesDir(null);
		return Uri.fromFile(Fixtures.jpegFile(new File(dir, "photo.jpg"), 300, 400, GREEN));
	}

	@Test
	public void editorFramesThePhotoAndSavesTheScreen() throws Exception {
		EditPhoto screen = openEditor(photoOnDisk());
		assertTrue(close(GREEN, shownColor(screen, R.id.editPhotoPic)));
		assertTrue(close(frameColor(screen, "s1.png"), shownColor(screen, R.id.suit_img)));
		screen.findViewById(R.id.suitRightButt).performClick();
		// One right click from s1 wraps to s20.
		assertTrue(close(frameColor(screen, "s20.png"), shownColor(screen, R.id.suit_img)));
		screen.findViewById(R.id.suitLeftButt).performClick();
		// Here the frame is at alpha 0.5 after the arrow click, with no toggle pressed, and the
		// toggle then makes it opaque; this is the reverse of the camera screen's order.
		assertEquals(0.5f, screen.findViewById(R.id.suit_img).getAlpha(), 0.01);
		screen.findViewById(R.id.toggleFrame).performClick();
		assertEquals(1f, screen.findViewById(R.id.suit_img).getAlpha(), 0.01);
		screen.findViewById(R.id.mirrorFrame).performClick();
		assertEquals(-1f, screen.findViewById(R.id.suit_img).getScaleX(), 0.01);
		// There are no shorts, so their arrows do nothing.
		screen.findViewById(R.id.shortLeftButt).performClick();
		screen.findViewById(R.id.shortRightButt).performClick();

		// The shutter saves the screen as shown, photo and frame together, so the picture's size
		// is the display's.
		screen.findViewById(R.id.shutterButt).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(PicPreview.class.getName(), next.getComponent().getClassName());
		File saved = new File(next.getStringExtra("img_path"));
		assertEquals("Camera", saved.getParentFile().getName());
		Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
		DisplayMetrics dm = screen.getResources().getDisplayMetrics();
		assertEquals(dm.widthPixels, picture.getWidth());
		assertEquals(dm.heightPixels, picture.getHeight());
		int frame = frameColor(screen, "s1.png");
		// Mirrored: the frame's wide left border now lies on the right, over the photo.
		assertTrue(close(GREEN, picture.getPixel(dm.widthPixels * 30 / 240, 200)));
		assertTrue(close(frame, picture.getPixel(dm.widthPixels * 210 / 240, 200)));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void hintShowsUntilDontShowAgainIsTicked() throws Exception {
		Uri photo = photoOnDisk();
		openEditor(photo);
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(hint.isShowing());
		((CheckBox) hint.findViewById(R.id.tipcheckbox)).setChecked(true);
		hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		openEditor(photo);
		// The same dialog object means opening the editor again created no new tip.
		assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());
	}

	private static MotionEvent touch(int action, float... xy) {
		// Two floats make one pointer, so (100, 100, 200, 100) gives 2 pointers with ids 0 and 1.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// After the coords come metaState 0, buttonState 0, x and y precision 1, deviceId 0,
		// edgeFlags 0, source 0 and flags 0.
		return MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void dragMovesThePhotoAndPinchScalesAndTurnsIt() throws Exception {
		EditPhoto screen = openEditor(photoOnDisk());
		ImageView photo = (ImageView) screen.findViewById(R.id.editPhotoPic);
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 150));
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 130, 150));
		float[] v = new float[9];
		photo.getImageMatrix().getValues(v);
		// Dragging from (100, 100) to (130, 150) must move the photo exactly 30 right and 50 down,
		// so it starts with no translation.
		assertEquals(30f, v[Matrix.MTRANS_X], 0.01);
		assertEquals(50f, v[Matrix.MTRANS_Y], 0.01);

		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The pointer index is packed above ACTION_POINTER_INDEX_SHIFT, so this is the second
		// finger, index 1, going down.
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		// The fingers start 100 apart on a level line and end 223.6 apart at about 26.6 degrees,
		// so the scale becomes about 2.236 and the rotation fills the skew entries.
		photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 200));
		photo.getImageMatrix().getValues(v);
		// With a rotation the x scale is split between MSCALE_X and MSKEW_Y, and the hypotenuse of
		// the two gives it back.
		double scale = Math.hypot(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y]);
		assertEquals(Math.hypot(200, 100) / 100, scale, 0.01);
		assertNotEquals(0f, v[Matrix.MSKEW_X], 0.01);
	}

	@Test
	public void photoThatIsNoFileClosesTheEditor() {
		// The media store query finds no file path for this Uri, so the launcher passes it on
		// unchanged, and the editor cannot open it as a file.
		EditPhoto screen = openEditor(Uri.parse("content://media/external/images/media/404"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to open file"));
		assertTrue(screen.isFinishing());
	}
}
