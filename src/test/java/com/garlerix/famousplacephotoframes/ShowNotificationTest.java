/*
 * Robolectric tests of the daily reminder. They take the intent held by the main screen's
 * scheduled alarm and create the ShowNotification service with it. The service must post one
 * notification with id 100 and then stop itself. The message must come from the English array, or
 * from the Thai one under the Thai locale, with the same title and text. The notification must
 * cancel when tapped, and tapping it must open the main screen.
 */
package com.garlerix.famousplacephotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ShowNotificationTest {
	/** Starts the reminder as the main screen's alarm does, and returns its notification. */
	private static Notification remind() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		// The alarm's operation is a PendingIntent, and its saved intent is what would start the
		// service when the alarm fires.
		Intent start = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
				.getSavedIntent();
		// Once posted, the service stops, so the next alarm creates it again.
		assertTrue(shadowOf(Robolectric.buildService(ShowNotification.class, start).create().get())
				.isStoppedBySelf());
		NotificationManager nm = (NotificationManager) main
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// One service start must post exactly one notification.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		return shadowOf(nm).getNotification(100);
	}

	/**
	 * Reads the array through a fresh activity's resources, so the test's locale qualifiers decide
	 * which translation is loaded. The title must be one entry of the array, and the text must
	 * repeat it.
	 */
	private static void assertMessageFrom(int arrayId, Notification n) {
		List<String> messages = Arrays.asList(Robolectric.setupActivity(MainActivity.class)
				.getResources().getStringArray(arrayId));
		assertTrue(messages.contains(n.extras.getString(Notification.EXTRA_TITLE)));
		assertEquals(n.extras.getString(Notification.EXTRA_TITLE),
				n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void reminderPostsAMessageThatOpensTheApp() {
		Notification n = remind();
		assertMessageFrom(R.array.noti_EN, n);
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "th-rTH")
	public void reminderIsInThaiWhereTheCountryIsTH() {
		assertMessageFrom(R.array.noti_TH, remind());
	}
}
