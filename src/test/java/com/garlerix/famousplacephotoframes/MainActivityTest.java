package com.garlerix.famousplacephotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.Button;

import java.io.File;

import net.lingala.zip4j.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startShowsButtonsCopiesFramesAndSetsReminder() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertEquals("Take a framed photo",
				((Button) activity.findViewById(R.id.cameraButt)).getText().toString());
		File archive = new File(activity.getExternalCacheDir(), "cache.db");
		assertEquals(20, new ZipFile(archive).getFileHeaders().size());
		AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		long at = shadowOf(am).getNextScheduledAlarm().triggerAtTime;
		assertTrue(Math.abs(at - System.currentTimeMillis() - AlarmManager.INTERVAL_DAY) < 60000);
	}
}
