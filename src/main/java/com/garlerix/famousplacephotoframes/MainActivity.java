package com.garlerix.famousplacephotoframes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher: leads to the camera, to framing a gallery photo, to the settings and to About. It
 * puts the frame archive where both frame screens read it and schedules the reminder.
 */
public class MainActivity extends Activity implements OnClickListener {
	/** The start of the frame archive's password. The shipped archive is not encrypted. */
	public static String zipPasswordPrefix = "";

	private static final int PICK_PHOTO = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		findViewById(R.id.cameraButt).setOnClickListener(this);
		findViewById(R.id.editButt).setOnClickListener(this);
		findViewById(R.id.settingsButt).setOnClickListener(this);
		findViewById(R.id.aboutButt).setOnClickListener(this);

		copyFrameArchive();

		// One alarm: the same PendingIntent replaces the one set at the last start.
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		PendingIntent reminder = PendingIntent.getService(this, 0, new Intent(this,
				ShowNotification.class), 0);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ AlarmManager.INTERVAL_DAY, reminder);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cameraButt) {
			startActivity(new Intent(this, CameraPreview.class));
		} else if (v.getId() == R.id.editButt) {
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_PHOTO);
		} else if (v.getId() == R.id.settingsButt) {
			startActivity(new Intent(this, Prefs.class));
		} else if (v.getId() == R.id.aboutButt) {
			new AboutDialog(this).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null
				|| data.getData() == null)
			return;
		// EditPhoto opens the Uri's path, so a media store pick is handed on as its file.
		Uri uri = data.getData();
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst() && cursor.getString(0) != null)
					uri = Uri.fromFile(new File(cursor.getString(0)));
				cursor.close();
			}
		}
		startActivity(new Intent(this, EditPhoto.class).setData(uri));
	}

	// Copies the frame archive from the assets to the external cache folder, once.
	private void copyFrameArchive() {
		File archive = new File(getExternalCacheDir(), "cache.db");
		if (archive.exists())
			return;
		try {
			InputStream in = getAssets().open("cache.db");
			OutputStream out = new FileOutputStream(archive);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
