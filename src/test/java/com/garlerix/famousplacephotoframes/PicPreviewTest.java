/*
 * Robolectric tests for the screen that previews a saved photo. Each test writes a JPEG, opens the
 * screen on its path and checks that all five buttons fit within the display width. From there the
 * tests check a scaled preview and a toast with the save path. They also check share and view
 * requests sent through a chooser, and that retaking returns to the camera. Delete asks for
 * confirmation, and a rate prompt decides whether leaving finishes the screen at once.
 */
package com.garlerix.famousplacephotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicPreviewTest {
	/**
	 * Holds the file from the latest open call, so later exists checks refer to the screen opened
	 * most recently.
	 */
	private File photo;

	/**
	 * Writes a JPEG of the given size under a camera-style name in the app's external files
	 * folder. It then starts PicPreview with that path in img_path and NO_AD_SHOWN set to true.
	 * Every call rewrites the same file name, so a deleted photo comes back on the next open.
	 */
	private PicPreview open(int width, int height) throws Exception {
		photo = Fixtures.jpegFile(new File(Fixtures.startApp().getExternalFilesDir(null),
				"IMG_20261218_101500.jpg"), width, height, 0xff336699);
		Intent intent = new Intent().putExtra("img_path", photo.getAbsolutePath())
				.putExtra("NO_AD_SHOWN", true);
		PicPreview screen = Robolectric.buildActivity(PicPreview.class, intent).setup().get();
		// Every button must have a nonzero width and a right edge inside the display. This check
		// runs again under the narrower screen set in the delete test.
		for (int id : new int[] {R.id.camera_butt, R.id.trash_butt, R.id.share_butt,
				R.id.gallery_butt, R.id.folder_butt}) {
			View button = screen.findViewById(id);
			assertTrue(button.getWidth() > 0
					&& button.getRight() <= screen.getResources().getDisplayMetrics().widthPixels);
		}
		return screen;
	}

	/**
	 * The share and gallery buttons must send their intent wrapped in a chooser. This pops that
	 * chooser and returns the inner intent from EXTRA_INTENT.
	 */
	private static Intent chosen(PicPreview screen) {
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void savedPhotoShowsAndCanBeSharedViewedAndRetaken() throws Exception {
		PicPreview screen = open(2000, 1600);
		Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.pic_preview))
				.getDrawable()).getBitmap();
		// A 2000 by 1600 photo is shown at 500 by 400, a quarter of each side, so the 5:4 shape is
		// kept.
		assertEquals(500, shown.getWidth());
		assertEquals(400, shown.getHeight());
		assertEquals("Saved at " + photo.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.share_butt).performClick();
		Intent share = chosen(screen);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		assertEquals(Uri.fromFile(photo), share.getParcelableExtra(Intent.EXTRA_STREAM));
		screen.findViewById(R.id.gallery_butt).performClick();
		Intent view = chosen(screen);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(photo), view.getData());

		screen.findViewById(R.id.camera_butt).performClick();
		assertEquals(CameraPreview.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Retaking also finishes the preview, so going back from the camera does not return to it.
		assertTrue(screen.isFinishing());
	}

	/**
	 * Clicks trash and returns the latest alert dialog once its title shows it is the delete
	 * confirmation.
	 */
	private static AlertDialog confirmDelete(PicPreview screen) {
		screen.findViewById(R.id.trash_butt).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm delete", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/**
	 * 360dp at xhdpi, a density of 2, gives a screen 720 pixels wide. The button fit check
	 * therefore runs on a small phone size.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void deleteAsksFirstAndBackAsksToRateUntilRated() throws Exception {
		PicPreview screen = open(640, 480);
		// The negative button must leave the file on disk.
		Fixtures.press(confirmDelete(screen), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(photo.exists());
		Fixtures.press(confirmDelete(screen), AlertDialog.BUTTON_POSITIVE);
		assertFalse(photo.exists());
		// After a delete, the rate prompt shows and keeps the screen open until it is answered.
		// Choosing later then finishes the screen.
		Dialog rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		assertFalse(screen.isFinishing());
		rate.findViewById(R.id.laterdialogbutt).performClick();
		assertTrue(screen.isFinishing());

		screen = open(640, 480);
		screen.onBackPressed();
		rate = ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		// Rating opens the store page for this package and leaves the screen open. The next back
		// press finishes it with no prompt.
		rate.findViewById(R.id.ratedialogbutt).performClick();
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().endsWith("id=" + screen.getPackageName()));
		assertFalse(screen.isFinishing());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());

		// Once rated, deleting finishes the screen at once, because no prompt comes up.
		screen = open(640, 480);
		Fixtures.press(confirmDelete(screen), AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}
}
