/*
 * Opens the About dialog from the launcher's button and clicks each of its controls under
 * Robolectric. The two link controls must start view intents. The cart and buy controls must start
 * nothing. The open-source button must replace About with the credits dialog.
 */
package com.garlerix.famousplacephotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {
	@Test
	public void aboutLinksToThePagesAndShowsTheCredits() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.aboutButt).performClick();
		Dialog about = ShadowDialog.getLatestDialog();

		about.findViewById(R.id.fb_like).performClick();
		// getNextStartedActivity takes intents off the shadow's queue, so each check sees only
		// what the click just before it started.
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().startsWith("https://www.facebook.com/"));
		about.findViewById(R.id.abtVoteImg).performClick();
		assertEquals("https://market.android.com/details?id=" + main.getPackageName(),
				shadowOf(main).getNextStartedActivity().getDataString());
		about.findViewById(R.id.cart).performClick();
		about.findViewById(R.id.about_buy).performClick();
		// Null means neither the cart icon nor the buy button started an activity.
		assertNull(shadowOf(main).getNextStartedActivity());

		about.findViewById(R.id.abtOpnSrcButt).performClick();
		Dialog credits = ShadowDialog.getLatestDialog();
		assertTrue(credits instanceof OpenSourceCreditDialog);
		assertTrue(credits.isShowing());
		// The credits dialog is showing while About has been dismissed, so the two are never open
		// together.
		assertFalse(about.isShowing());
	}
}
