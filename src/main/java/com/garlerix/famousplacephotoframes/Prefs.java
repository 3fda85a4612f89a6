/*
 * Static helpers read settings from the app's default SharedPreferences, each returning a fixed
 * fallback when the key was never stored. The activity only inflates the options preference
 * screen.
 */
package com.garlerix.famousplacephotoframes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Prefs extends PreferenceActivity {
	
	public static boolean isSaveTargetEnabled(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("menuSaveTarget", false);
	}
	
	public static String getSaveFilePath(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The fallback is a relative folder with a trailing slash. A value stored under this key
		// as a non-string type makes getString throw ClassCastException.
		return prefs.getString("menuSaveFilePath", "DCIM/Camera/");
	}
	
	public static boolean isSoundEffectEnabled(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("menuUseSoundEffect", false);
	}

	public static boolean isMaskShownByDefault(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("showMaskByDefault", false);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.options);
	}

}
