/*
 * Builds a dialog whose only content is a block of credit and licence text inside a scroll view.
 */
package com.garlerix.famousplacephotoframes;

import android.app.Dialog;
import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Lists the open-source code that the app uses.
 */
public class OpenSourceCreditDialog extends Dialog {
	public OpenSourceCreditDialog(Context context) {
		super(context);
		setTitle("Open source");
		TextView credits = new TextView(context);
		// setPadding takes raw pixels, so this 24 px margin gets physically smaller on denser
		// screens.
		credits.setPadding(24, 24, 24, 24);
		credits.setText("Zip4j (net.lingala.zip4j), which opens the frame archive.\n"
				+ "Android Support Library (android.support.v4), which builds the reminder and "
				+ "shares photos.\n"
				+ "Both licensed under the Apache License, Version 2.0:\n"
				+ "https://www.apache.org/licenses/LICENSE-2.0\n\n"
				+ "Unless required by applicable law or agreed to in writing, software "
				+ "distributed under the License is distributed on an \"AS IS\" BASIS, "
				+ "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.");
		// The TextView sits in a ScrollView because the notice can be taller than the dialog;
		// without it, the lower lines could not be reached.
		ScrollView scroll = new ScrollView(context);
		scroll.addView(credits);
		setContentView(scroll);
	}
}
