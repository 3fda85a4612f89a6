/*
 * Robolectric test of the settings screen. It checks that the screen lists four preferences and
 * that the own-folder option starts off with the default folder DCIM/Camera/. After turning the
 * option on and naming a folder, a shot taken in the editor must be saved in that folder under the
 * external storage root.
 */
package com.garlerix.famousplacephotoframes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrefsTest {
	@Test
	public void settingsListFourAndOwnFolderTakesTheSavedPhotos() throws Exception {
		PreferenceScreen screen = Robolectric.setupActivity(Prefs.class).getPreferenceScreen();
		assertEquals(4, screen.getPreferenceCount());
		CheckBoxPreference ownFolder = (CheckBoxPreference) screen.findPreference("menuSaveTarget");
		EditTextPreference folder = (EditTextPreference) screen.findPreference("menuSaveFilePath");
		assertFalse(ownFolder.isChecked());
		assertEquals("DCIM/Camera/", folder.getText());
		ownFolder.setChecked(true);
		// The folder name is relative: MyFrames resolves under the external storage directory, as
		// the final assertion shows.
		folder.setText("MyFrames");

		EditPhoto editor = EditPhotoTest.openEditor(EditPhotoTest.photoOnDisk());
		editor.findViewById(R.id.shutterButt).performClick();
		// The editor passes the saved file's path in the img_path extra of the screen its shutter
		// starts.
		File saved = new File(shadowOf(editor).getNextStartedActivity().getStringExtra("img_path"));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "MyFrames"),
				saved.getParentFile());
	}
}
