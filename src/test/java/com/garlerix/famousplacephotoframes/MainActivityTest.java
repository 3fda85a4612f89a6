/*
 * Robolectric tests that start the main screen and follow each of its buttons. On start, the
 * screen must show its camera button, leave a zip archive with 20 entries in the external cache
 * and schedule an alarm about one day ahead. The screen is then drawn to a PNG. Clicking the
 * buttons must start the camera, settings and editor screens or show the about dialog. The editor
 * is reached through a gallery pick, which a local content provider answers.
 */
package com.garlerix.famousplacephotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;

import net.lingala.zip4j.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/** The start: the README's start command runs this and leaves target/main-screen.png. */
	@Test
	public void startShowsButtonsCopiesFramesAndSetsReminder() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Take a framed photo",
				((Button) activity.findViewById(R.id.cameraButt)).getText().toString());
		// The archive is named cache.db but is read as a zip through zip4j, so the 20 counts zip
		// entries, not database rows.
		File archive = new File(activity.getExternalCacheDir(), "cache.db");
		assertEquals(20, new ZipFile(archive).getFileHeaders().size());
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		long at = shadowOf(am).getNextScheduledAlarm().triggerAtTime;
		// The alarm must fall one day after now, with a minute of slack for the time spent in
		// setup. For example, an alarm set at t0 plus one day and checked at t0 plus 200 ms gives
		// an absolute difference of 200, which is under 60000.
		assertTrue(Math.abs(at - System.currentTimeMillis() - AlarmManager.INTERVAL_DAY) < 60000);

		// Runs the pending main-looper tasks so layout is done and the decor view has a real size.
		// A zero width or height would make createBitmap throw.
		ShadowLooper.idleMainLooper();
		View screen = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory, and the target folder must already exist,
		// or FileOutputStream throws FileNotFoundException.
		FileOutputStream out = new FileOutputStream(new File(System.getProperty("user.dir"),
				"target/main-screen.png"));
		// PNG is lossless, so the quality value of 100 has no effect here.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** A media store that knows one photo's file. */
	public static class MediaStoreWithPhoto extends ContentProvider {
		/**
		 * Returning true reports that the provider loaded.
		 */
		public boolean onCreate() {
			return true;
		}

		/**
		 * The cursor takes the caller's columns. It gets one row, holding a file path, only when
		 * the first requested column is the image DATA column. Any other query gets an empty
		 * cursor. The columns argument must be non-null and non-empty.
		 */
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(columns);
			if (MediaStore.Images.Media.DATA.equals(columns[0]))
				cursor.addRow(new Object[] { "/sdcard/DCIM/picked.jpg" });
			return cursor;
		}

		/**
		 * The remaining provider methods report no type and say that nothing was inserted, deleted
		 * or updated. The test needs only query.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/**
	 * Pops the next started-activity intent from the shadow's queue and returns its target class.
	 * Each call uses up one intent, so calls must follow the clicks in order. If nothing was
	 * started, this throws instead.
	 */
	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void buttonsLeadToEveryScreen() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.cameraButt).performClick();
		assertEquals(CameraPreview.class.getName(), started(main));
		main.findViewById(R.id.settingsButt).performClick();
		assertEquals(Prefs.class.getName(), started(main));
		main.findViewById(R.id.aboutButt).performClick();
		// About shows a dialog rather than starting a screen, so it is checked through the latest
		// dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Registers the provider under the "media" authority used by MediaStore content URIs. This
		// lets the app's lookup of the picked image reach MediaStoreWithPhoto. It must happen
		// before the pick result is delivered.
		Robolectric.setupContentProvider(MediaStoreWithPhoto.class, "media");
		main.findViewById(R.id.editButt).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// Delivers a gallery result for image 7 as if the user had picked it. The app then
		// resolves that URI to a file path through the provider.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(EditPhoto.class.getName(), edit.getComponent().getClassName());
		// The path from the provider's single row reaches the editor as a file URI.
		assertEquals(Uri.parse("file:///sdcard/DCIM/picked.jpg"), edit.getData());
	}
}
