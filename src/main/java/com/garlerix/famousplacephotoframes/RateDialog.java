package com.garlerix.famousplacephotoframes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app. "Rate" opens the store page and, like "No", sets the don't-show
 * flag that the frame screens check before they ask; "Later" only closes.
 */
public class RateDialog {
	private final Context context;
	private String title, message, rateText, laterText, noText;
	private String rateUrl;
	private String prefFile, dontShowKey, launchCountKey;

	public RateDialog(Context context) {
		this.context = context;
	}

	public void setTexts(String title, String message, String rate, String later, String no) {
		this.title = title;
		this.message = message;
		this.rateText = rate;
		this.laterText = later;
		this.noText = no;
	}

	public void setRateUrl(String url) {
		rateUrl = url;
	}

	public void setPreferenceKeys(String file, String dontShowKey, String launchCountKey,
			String firstLaunchKey) {
		this.prefFile = file;
		this.dontShowKey = dontShowKey;
		this.launchCountKey = launchCountKey;
	}

	/**
	 * Counts one more launch, commits the editor, which may also hold the first launch time, and
	 * shows the dialog.
	 */
	public void show(final Activity activity, SharedPreferences.Editor editor, String packageName,
			long firstLaunchTime) {
		final SharedPreferences prefs = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
		editor.putLong(launchCountKey, prefs.getLong(launchCountKey, 0) + 1);
		editor.commit();

		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(rateText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rateUrl)));
						prefs.edit().putBoolean(dontShowKey, true).commit();
					}
				}).setNeutralButton(laterText, null)
				.setNegativeButton(noText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(dontShowKey, true).commit();
					}
				}).show();
	}
}
