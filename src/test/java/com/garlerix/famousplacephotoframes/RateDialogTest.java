/*
 * Robolectric tests of the rate prompt shown in the photo editor after many frame changes. After
 * 30 clicks on the left frame button an alert shows, and the 31st brings up a different one titled
 * Rate Us. The prompt keeps its counters in shared preferences named after the package. Rate now
 * opens the store page, and no later prompt appears. Later lets it return after another 31 changes
 * and raises launch_count to 2. No ends it.
 */
package com.garlerix.famousplacephotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RateDialogTest {
	/**
	 * Clicks the left frame button the given number of times and returns the latest alert dialog.
	 * That is the same object as before when no new alert appeared, which the assertSame checks
	 * rely on.
	 */
	private static AlertDialog changeFrames(EditPhoto screen, int times) {
		for (int i = 0; i < times; i++)
			screen.findViewById(R.id.suitLeftButt).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Opens the preference file named after the package. Mode 0 is private mode.
	 */
	private static SharedPreferences prefs(EditPhoto screen) {
		return screen.getSharedPreferences(screen.getPackageName(), 0);
	}

	@Test
	public void rateNowOpensTheStorePageAndEndsThePrompts() throws Exception {
		EditPhoto screen = EditPhotoTest.openEditor(EditPhotoTest.photoOnDisk());
		AlertDialog hint = changeFrames(screen, 30);
		AlertDialog rate = changeFrames(screen, 1);
		// The 31st change brings up a dialog that differs from the one shown after 30.
		assertNotSame(hint, rate);
		assertEquals("Rate Us!", shadowOf(rate).getTitle().toString());
		assertEquals(1, prefs(screen).getLong("launch_count", 0));
		assertTrue(prefs(screen).getLong("first_launch_time", 0) > 0);
		Fixtures.press(rate, AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=" + screen.getPackageName(),
				store.getDataString());
		// Thirty-one more changes show no new alert, so rating ended the prompts.
		assertSame(rate, changeFrames(screen, 31));
	}

	@Test
	public void laterLetsThePromptComeAgainAndNoEndsIt() throws Exception {
		EditPhoto screen = EditPhotoTest.openEditor(EditPhotoTest.photoOnDisk());
		AlertDialog rate = changeFrames(screen, 31);
		Fixtures.press(rate, AlertDialog.BUTTON_NEUTRAL);
		AlertDialog again = changeFrames(screen, 31);
		assertNotSame(rate, again);
		// Each later choice brings the prompt back, and the count reaches 2.
		assertEquals(2, prefs(screen).getLong("launch_count", 0));
		Fixtures.press(again, AlertDialog.BUTTON_NEGATIVE);
		assertSame(again, changeFrames(screen, 31));
	}
}
