/*
 * Shows the app's About screen as a title-less dialog. The constructor inflates the layout and
 * routes clicks to three actions: the page link, the store listing and the open-source credits.
 * The buy views are wired but do nothing. onStop drops the held views and context.
 */
package com.garlerix.famousplacephotoframes;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutDialog extends Dialog implements android.view.View.OnClickListener {
	Button openSourceButton = null;
	ImageView voteImageView = null;
	TextView voteTextView = null;
	ImageView fbLikeView, cartView;
	Context context;
	TextView buyText;
	
	public AboutDialog(Context context) {
		super(context);
		this.context = context;
		// Window features must be requested before setContentView adds content, so this call has
		// to stay first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		buyText = (TextView)findViewById(R.id.about_buy);
		openSourceButton = (Button) findViewById(R.id.abtOpnSrcButt);
		voteImageView = (ImageView) findViewById(R.id.abtVoteImg);
		voteTextView = (TextView) findViewById(R.id.abtVoteTxt);
		fbLikeView = (ImageView)findViewById(R.id.fb_like);
		cartView = (ImageView)findViewById(R.id.cart);
		fbLikeView.setOnClickListener(this);
		cartView.setOnClickListener(this);
		buyText.setOnClickListener(this);
		voteImageView.setOnClickListener(this);
		voteTextView.setOnClickListener(this);
		// The credits dialog is built from the saved context and shown before this dialog is
		// dismissed, so it does not depend on this one staying open.
		openSourceButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new OpenSourceCreditDialog(AboutDialog.this.context).show();
				AboutDialog.this.dismiss();
			}
		});
	}
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.fb_like || view.getId() == R.id.textFB){
			String fb_url = "https://www.facebook.com/pages/Example-Studio/000000000000000";
			Uri uri = Uri.parse(fb_url);
			Intent fb = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(fb);
		}else if(view.getId() == R.id.about_buy || view.getId() == R.id.cart){
			// buy views do nothing
		}else if(view.getId()==R.id.abtVoteImg || view.getId()==R.id.abtVoteTxt){
			// The store link is built from the running package name, so it follows whatever
			// package the app is installed as.
			String url = "https://market.android.com/details?id="+getContext().getPackageName();
	        Uri uri = Uri.parse(url);
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	        context.startActivity(intent);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// After onStop the listeners still point at this dialog, but the views and context it held
		// are cleared.
		fbLikeView = null;
		cartView = null;
		context =null;
		System.gc();
	}
}
