/*
 * Shows a saved photo full screen with actions on it: back to the camera screen, delete after
 * confirmation, share, or open in a viewer. The path comes from the launching intent's "img_path"
 * extra, and onCreate decodes a downsampled copy into a field that onDestroy recycles. A
 * rate-the-app dialog, gated by the "flag_dont_show" preference, sits between the exit actions
 * (back, delete) and finish(), so its buttons decide whether the activity closes. An AdManager
 * made in onCreate is driven from each lifecycle callback.
 */
package com.garlerix.famousplacephotoframes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class PicPreview extends Activity {
	private ImageButton cameraButton, trashButton, shareButton;
	private ImageView previewView, galleryButton, folderButton;
	/**
	 * Replaced by the "img_path" extra in onCreate; share, view and delete all act on this path.
	 */
	private String imagePath = "";
	private MediaPlayer mediaPlayer = null;
	Bitmap bitmap = null;
	AdManager adHelper = null;

	@Override
	public void onBackPressed() {
		// showRateDialog returns true only when it has put up the dialog. In that case back does
		// not leave, and the dialog's buttons decide whether the activity finishes.
		if (!showRateDialog())
			super.onBackPressed();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(adHelper != null)
			adHelper.refreshMobfoxBanner();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.pic_preview);
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.build());
		previewView = (ImageView) findViewById(R.id.pic_preview);
		cameraButton = (ImageButton) findViewById(R.id.camera_butt);
		trashButton = (ImageButton) findViewById(R.id.trash_butt);
		shareButton = (ImageButton) findViewById(R.id.share_butt);
		galleryButton = (ImageButton) findViewById(R.id.gallery_butt);
		folderButton = (ImageButton) findViewById(R.id.folder_butt);
		// finish() replaces this screen with the camera, so back from the camera does not return
		// to this photo.
		cameraButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PicPreview.this,
						CameraPreview.class);
				PicPreview.this.startActivity(intent);
				PicPreview.this.finish();
			}
		});
		trashButton.setOnClickListener(new View.OnClickListener() {

			@Override
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				// The managed-dialog API builds id 0 once through onCreateDialog and reuses it on
				// later calls.
				showDialog(0);
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/jpeg");
					intent.putExtra(Intent.EXTRA_STREAM,
							Uri.parse("file://" + imagePath));
					startActivity(Intent.createChooser(intent,
							"Share photo via"));

				} catch (Exception err) {
					// The fallback shares a content URI from the FileProvider whose authority is
					// the package name plus ".fileprovider", and grants the receiver read
					// permission on it.
					File cameraFile = new File(imagePath);
					Uri cameraUri = FileProvider.getUriForFile(
							PicPreview.this, PicPreview.this
									.getPackageName()
									+ ".fileprovider", cameraFile);

					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setDataAndType(cameraUri, "image/jpeg")
							.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, cameraUri);
					startActivity(Intent.createChooser(intent,
							"Share photo via"));
				}
			}
		});
		galleryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + imagePath),
						"image/jpg");
				startActivity(Intent.createChooser(intent, "View photo via"));
			}
		});
		folderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		Bundle extras = getIntent().getExtras();
		boolean no_ad_shown = false;
		if (extras != null) {
			if (extras.getString("img_path") != null) {
				imagePath = extras.getString("img_path");
				// With inJustDecodeBounds set, this call only fills outWidth and outHeight, so the
				// size can be checked without allocating pixels.
				BitmapFactory.Options options= new BitmapFactory.Options();
				options.inJustDecodeBounds=true;
				BitmapFactory.decodeFile(imagePath,options);
				int width = options.outWidth,
					height = options.outHeight,
					inSampleSize = 1,
					maxPixelCount = 786432;//1024 x 768
				// Doubles the sample size until the halved dimensions fit. For a 4000x3000 photo:
				// 12,000,000 px is too many, so 2000x1500 and size 2; 3,000,000 is still too many,
				// so 1000x750 and size 4; 750,000 fits, so the decode uses inSampleSize 4.
				while(!(width*height <= maxPixelCount))
				{
					width /= 2; height /= 2;
					inSampleSize *= 2;
				}
				options.inJustDecodeBounds=false;
				options.inSampleSize = inSampleSize;
				// keep halving the sample size until the bitmap fits in memory
				while(true){
					// On OutOfMemoryError the decode is retried at twice the sample size, which
					// quarters the pixel count each time. Only a successful decode reaches
					// setImageBitmap and the break.
					try{
						bitmap = BitmapFactory.decodeFile(imagePath, options);
					}catch(OutOfMemoryError err){
						inSampleSize*=2;
						options.inSampleSize=inSampleSize;
						continue;
					}
					previewView.setImageBitmap(bitmap);	
					break;
				}
			}

			// This flag is read even when no path was passed. Ads are only started below when it
			// is true.
			no_ad_shown= extras.getBoolean("NO_AD_SHOWN");
		}

		Toast.makeText(this, "Saved at " + imagePath, Toast.LENGTH_SHORT)
				.show();
		// The manager is created in every case because the lifecycle callbacks and
		// onConfigurationChanged forward to it. Only initAds and the interstitial depend on the
		// flag.
		adHelper = new AdManager(this, findViewById(R.id.adcontent));
		if(no_ad_shown)
		{
			adHelper.initAds();
			adHelper.showInterstitial(false);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0, the delete confirmation, is known here. Any other id yields null. The message
		// holds the path as it was when the dialog was first built.
		switch (id) {
		case 0:
			String msg = "Are you sure want to delete " + imagePath + " ?";

			return new AlertDialog.Builder(PicPreview.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle("Confirm delete")
					.setMessage(msg)
					.setPositiveButton("Confirm",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int whichButton) {
									// Removes the file if it is still there, then hands over to
									// the rate dialog. When that dialog is not shown, the activity
									// finishes directly because there is nothing left to preview.
									File file = new File(imagePath);
									if (file.exists())
										file.delete();
									di.dismiss();
									if(!showRateDialog())
										finish();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface di, int whichButton) {
									di.dismiss();
								}
							}).create();
		}
		return null;
	}

	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view tree is torn down first, so backgrounds and children no longer reference this
		// activity before the bitmaps are freed.
		recycleViews(findViewById(R.id.RootView));
		if(bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
		bitmap = null;
		// The ImageView's bitmap is usually the field bitmap recycled just above, so the
		// isRecycled check keeps the same bitmap from being recycled twice.
		if(previewView.getDrawable() != null 
				&& ((BitmapDrawable)previewView.getDrawable()).getBitmap() != null
				&& !((BitmapDrawable)previewView.getDrawable()).getBitmap().isRecycled())
			((BitmapDrawable)previewView.getDrawable()).getBitmap().recycle();
		cameraButton = null;
		trashButton = null;
		shareButton = null;
		previewView = null;
		galleryButton = null;
		folderButton = null;
		imagePath = null;
		mediaPlayer = null;
		if (adHelper != null) {
			adHelper.destroy();
		}
		adHelper = null;
		System.gc();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
		if (adHelper != null) {
			adHelper.pause();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (adHelper != null) {
			adHelper.resume();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		if (adHelper != null) {
			adHelper.start();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		if (adHelper != null) {
			adHelper.stop();
		}
	}
	/**
	 * Walks the tree depth-first, clearing each background drawable's callback so it no longer
	 * holds its view. Then each group's children are removed. Groups such as AdapterView throw
	 * UnsupportedOperationException from removeAllViews, which is swallowed so the walk continues.
	 */
	private void recycleViews(View view) {
		 if (view.getBackground() != null)
			 view.getBackground().setCallback(null);
		 
		 if (view instanceof ViewGroup) {
			 for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			 	recycleViews(((ViewGroup) view).getChildAt(i));
			 }
			 try{
				 ((ViewGroup) view).removeAllViews();
			 }catch(UnsupportedOperationException err){
			 }
		 }
	}

	/////////////////RATE DIALOG
	private class RateDialog extends Dialog {

		Button rateNowButton, laterButton;

		/**
		 * "Rate now" sets flag_dont_show, so showRateDialog stops showing this dialog. "Later"
		 * leaves the flag unset and closes the activity. After a delete, both close it.
		 */
		public RateDialog(Context context) {
			super(context);
			setContentView(R.layout.ratenow_instant);

			rateNowButton = (Button) findViewById(R.id.ratedialogbutt);
			laterButton = (Button) findViewById(R.id.laterdialogbutt);

			rateNowButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    Log.d("DBG", "ratenow pressed");
                    String url = "https://market.android.com/details?id=" + getPackageName();
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    PicPreview.this.startActivity(intent);

					// This is the same file and key that showRateDialog reads, so once committed
					// the dialog never appears again. commit writes synchronously before the
					// dialog closes.
					SharedPreferences appPreferences = getSharedPreferences(
							getApplicationContext().getPackageName(),
							MODE_PRIVATE);
					SharedPreferences.Editor appPreferencesEditor = appPreferences
							.edit();
					appPreferencesEditor.putBoolean("flag_dont_show",
							true);
					appPreferencesEditor.commit();
					RateDialog.this.dismiss();
					// A deleted photo leaves nothing to preview.
					if (!new File(imagePath).exists())
						PicPreview.this.finish();
				}
			});
			laterButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    Log.d("DBG", "later pressed");
					RateDialog.this.dismiss();
					PicPreview.this.finish();
				}
			});
		}
	}

	/**
	 * The flag lives in a preferences file named after the package, separate from the default
	 * preferences Prefs reads. When no flag is stored, the dialog is shown and true tells the
	 * caller not to finish itself.
	 */
	private boolean showRateDialog() {
		SharedPreferences appPreferences = getSharedPreferences(
				getApplicationContext().getPackageName(), MODE_PRIVATE);
		boolean hasReviewed = appPreferences.getBoolean(
				"flag_dont_show", false);
		if (!hasReviewed) {
			RateDialog rd = new RateDialog(this);
			rd.show();
			return true;
		}
		return false;
	}

}
