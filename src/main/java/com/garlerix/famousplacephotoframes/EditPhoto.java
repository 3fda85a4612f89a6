/*
 * Screen for placing a suit image over a loaded photo and saving the two combined as a JPEG. The
 * photo comes from the path in the starting intent and is shown in an image view that the user
 * drags, pinches and twists; every gesture edits one shared matrix. Suit images are read one at a
 * time from an archive in the external cache folder and cycled with the arrow buttons. The save
 * button draws the photo through that same matrix, with the suit stretched over it, onto a
 * screen-sized bitmap. It then opens a preview screen and finishes this one.
 */
package com.garlerix.famousplacephotoframes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.UnzipUtil;

public class EditPhoto extends Activity{
	private LayoutInflater mInflater=null;
	private ImageButton mWbButt=null;
	private ImageButton mFlashButt=null;
	private ImageButton mSwtCamButt=null;
	private ImageButton mShutterButt=null;
	
	private ImageView mSuitImage=null;
	private ImageButton mSuitLeftButt=null;
	private ImageButton mSuitRightButt=null;
	
	private ImageView mShortImage;
	private ImageView mEditImage=null;
	private ImageButton mShortLeftButt=null;
	private ImageButton mShortRightButt=null;
	
	private ImageButton mSuitFrameButt=null;
	private ImageButton mMirrorButt=null;
	private boolean mSuitFrameOff=true;
	private boolean mSuitFlipped=false;
	
	private Bitmap mEditPhotoBitmap=null;
	
	/**
	 * Entry names looked up in the cache archive by extractResource. The suit buttons wrap their
	 * index over these 20 names.
	 */
	private final String[] mSuitNames=new String[] {
			"s1.png",
			"s2.png",
			"s3.png",
			"s4.png",
			"s5.png",
			"s6.png",
			"s7.png",
			"s8.png",
			"s9.png",
			"s10.png",
			"s11.png",
			"s12.png",
			"s13.png",
			"s14.png",
			"s15.png",
			"s16.png",
			"s17.png",
			"s18.png",
			"s19.png",
			"s20.png",
	};
	
	/**
	 * The short buttons wrap their index around the length of this array and use it to pick an
	 * image. While it is empty they do nothing.
	 */
	private final int[] mShortResIds=new int[] {
	};
	
	/**
	 * Current suit bitmap. It is replaced and recycled on each suit change, and recycled and
	 * cleared after every save attempt.
	 */
	private Bitmap mSuitBitmap=null;
	private int mSuitIndex=0;
	private int mShortIndex=0;
	
	
	/**
	 * Suit clicks from both arrow buttons, counted together toward the rating prompt.
	 */
	private int mClickCount=0;
	AdManager mAdManager=null;
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//no title bar
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);//set full screen	    
	    setContentView(R.layout.edit_photo); 
	    // Layers added later are drawn above earlier ones: photo, then suit, then short layer,
	    // then camera controls on top.
	    addContentView(LayoutInflater.from(this).inflate(R.layout.suit_layer,null),new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
	    addContentView(LayoutInflater.from(this).inflate(R.layout.short_layer,null),new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));	    
	    mInflater=LayoutInflater.from(getBaseContext());	    
	    addContentView(mInflater.inflate(R.layout.cam_control,null),new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
	    
	    mWbButt=(ImageButton)findViewById(R.id.wbButt);
	    mFlashButt=(ImageButton)findViewById(R.id.flashButt);
	    mSwtCamButt=(ImageButton)findViewById(R.id.swtCamButt);
	    mShutterButt=(ImageButton)findViewById(R.id.shutterButt);
	    
	    mSuitImage=(ImageView)findViewById(R.id.suit_img);
	    mSuitLeftButt=(ImageButton)findViewById(R.id.suitLeftButt);
	    mSuitRightButt=(ImageButton)findViewById(R.id.suitRightButt);
	    
	    mShortImage=(ImageView)findViewById(R.id.short_img);
	    mEditImage=(ImageView)findViewById(R.id.editPhotoPic);
	    mShortLeftButt=(ImageButton)findViewById(R.id.shortLeftButt);
	    mShortRightButt=(ImageButton)findViewById(R.id.shortRightButt);
	    
	    mSuitFrameButt = (ImageButton)findViewById(R.id.toggleFrame);
	    mMirrorButt = (ImageButton)findViewById(R.id.mirrorFrame);
	    
	    //set visiblity of some buttons to invisible 
	    mWbButt.setVisibility(View.INVISIBLE);
	    mFlashButt.setVisibility(View.INVISIBLE);
	    mSwtCamButt.setVisibility(View.INVISIBLE);
	    //set image of save butt(same place with shutter button)
	    mShutterButt.setImageResource(R.drawable.save_butts);
	
	    mSuitLeftButt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Modulo wrap: with 20 names, index 19 becomes 20 % 20 = 0.
				mSuitIndex+=1;
				mSuitIndex=mSuitIndex%mSuitNames.length;					
				extractResource(mSuitNames[mSuitIndex]);
				
				//its used to count the suit click
				mClickCount++;
				// The prompt appears on the 31st click, and the count then starts over.
				if(mClickCount>30){
					mClickCount=0;
					showRateDialog();
				}
			}	    	
	    });

	    mSuitRightButt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {				
				mSuitIndex-=1;
				// Stepping below the first suit wraps to the last, index 19.
				if(mSuitIndex<0){
					mSuitIndex=mSuitNames.length-1;
				}
				extractResource(mSuitNames[mSuitIndex]);
				
				//its used to count the suit click
				mClickCount++;
				if(mClickCount>30){
					mClickCount=0;
					showRateDialog();
				}
			}
	    	
	    });
		
	    mShortLeftButt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mShortResIds.length==0){
					return;
				}
				mShortIndex-=1;
				if(mShortIndex<0){
					mShortIndex=mShortResIds.length-1;
				}
				mShortImage.setImageResource(mShortResIds[mShortIndex]);
			}
	    });		

	    mShortRightButt.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if(mShortResIds.length==0){
					return;
				}
				mShortIndex+=1;
				mShortIndex=mShortIndex%mShortResIds.length;						
				mShortImage.setImageResource(mShortResIds[mShortIndex]);				
			}
	    });
	    
	    mShutterButt.setOnClickListener(new OnClickListener(){
	    		@Override
	    		public void onClick(View v) {
	    			saveImage();
	    		}
	    });

	    // Toggles the suit between half-transparent and opaque. The flag starts true, so the suit
	    // first shows at half alpha.
	    mSuitFrameButt.setOnClickListener(new OnClickListener(){
	    	
	    		public void onClick (View v){
	    			
	    			mSuitFrameOff=!mSuitFrameOff;
	    			updateSuitAlpha(mSuitFrameOff);
	    			
	    		}
	    });

	    mMirrorButt.setOnClickListener(new OnClickListener(){
	    	
    		public void onClick (View v){
    			
    			Toast.makeText(EditPhoto.this, "Flipped suit", Toast.LENGTH_SHORT).show();

    			// Only the view is mirrored here. saveImage reads the same flag to mirror the suit
    			// in the saved picture, so the output matches the screen.
    			mSuitFlipped = !mSuitFlipped;
    			if(mSuitFlipped){
    				
    				mSuitImage.setScaleX(-1);
    				
    			}
    			else{
    				mSuitImage.setScaleX(1);
    			}
    			
    		}
	    	
	    });
	    
		// The listener returns true, so this view keeps receiving move and up events for each
		// gesture.
		mEditImage.setOnTouchListener(mPhotoTouchListener);
		
		//retrieve passed parameter
		Intent intent=getIntent();
		Uri uri=intent.getData();
		// When loading fails, a toast is shown and the activity is closed.
		if(!loadPhoto(uri.getPath())){
			Toast.makeText(this,"Failed to open file:"+uri+" to edit. Please retry",Toast.LENGTH_LONG).show();
			finish();
		}

		//show default suit
		extractResource(mSuitNames[mSuitIndex]);
		
		// Applies the starting alpha and icon, which match the initial frame flag.
		updateSuitAlpha(mSuitFrameOff);

        // The how-to dialog shows on each start until the user ticks its checkbox and presses OK.
        SharedPreferences prefs=getSharedPreferences("SHOWHINT", MODE_PRIVATE);        
        boolean noShowHint=prefs.getBoolean("NOSHOWHINT", false);
        if(!noShowHint){//show dialog
        	LayoutInflater inflater = LayoutInflater.from(this);
        	View v=inflater.inflate(R.layout.howtoedit,(ViewGroup)findViewById(R.id.howtoeditroot));
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setView(v);
                final CheckBox cbx=(CheckBox)v.findViewById(R.id.tipcheckbox);
        	//put click listener
        	builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(cbx.isChecked()){//save true flag
														
					        SharedPreferences prefs=getSharedPreferences("SHOWHINT", MODE_PRIVATE);        
					        SharedPreferences.Editor editor=prefs.edit();
							editor.putBoolean("NOSHOWHINT",true);//will disable showing hint
							// apply is only available from Gingerbread on, so older platforms fall
							// back to the blocking commit.
							if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD){
								editor.commit();
							}else{
								editor.apply();
							}
						}
					}
        	});
        	builder.show();
        }

        // Ads are set up last. The pause, resume and destroy calls below are forwarded to the ad
        // manager when it exists.
        mAdManager=new AdManager(this,findViewById(R.id.adcontent));
        mAdManager.initAds();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both bitmaps are recycled to free their pixel memory and cleared so no later code
		// reaches a recycled bitmap.
		if(mEditPhotoBitmap!=null&&!mEditPhotoBitmap.isRecycled()){
			mEditPhotoBitmap.recycle();
		}
		mEditPhotoBitmap=null;
		
		if(mSuitBitmap!=null&&!mSuitBitmap.isRecycled()){
			mSuitBitmap.recycle();
		}
		mSuitBitmap=null;

		if(mAdManager!=null){
			mAdManager.destroy();
		}		

	}
	
	@Override
	protected void onPause() {		
		super.onPause();
		if(mAdManager!=null){
			mAdManager.pause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mAdManager!=null){
			mAdManager.resume();
		}
	}
	
	/**
	 * Returns false for a null path, a missing file, unreadable bounds or a decode exception. A
	 * true result leaves the decoded photo in mEditPhotoBitmap and on screen.
	 */
	private boolean loadPhoto(String path){
		if(path==null){
			return false;
		}
		File file=new File(path);
		if(!file.exists()){
			return false;
		}		
		// The first pass reads only the dimensions, without allocating pixels.
		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(path, options);	
		int height=options.outHeight;
		int width=options.outWidth;
		
		if((height<0)||(width<0)){
			return false;
		}
		int insampsize=1;
		// Images over 1280x720 pixels are subsampled. The divisions are integer ones, done before
		// the conversion to float.
		if(height*width>1280*720){
			float r;
			int sizr=1;
			// The longer side is compared with 1280 and the shorter with 720, and the smaller
			// ratio wins. For 4000x3000, r = 4000/1280 = 3 and r2 = 3000/720 = 4, so the sample
			// size is 3.
			if(height>width){
				r=height/1280;
				float r2=width/720;
				if(r<r2){
					sizr=(int)r;
				}else{
					sizr=(int)r2;
				}
			}else{
				r=width/1280;
				float r2=height/720;
				if(r<r2){
					sizr=(int)r;
				}else{
					sizr=(int)r2;
				}
			}
			insampsize=sizr;
		}
		// Second pass: decode the real pixels at the chosen sample size.
		options.inSampleSize=insampsize;
		options.inJustDecodeBounds=false;
		//decode image
		try{
			mEditPhotoBitmap=BitmapFactory.decodeFile(path, options);
		}catch(Exception e){
			//some error occured
			mEditPhotoBitmap=null;
			return false;
		}
		mEditImage.setImageBitmap(mEditPhotoBitmap);
		
		return true;
	}
	
	//Show a rating dialog if applicable
	private void showRateDialog(){
		// The dialog is skipped once the stored don't-show flag is set. Otherwise the first-launch
		// time is recorded when still zero and handed over with the editor, which this method does
		// not commit.
		final String MY_MARKET_APP_ID="https://play.google.com/store/apps/details?id=";
	    final String PREF_FILE_NAME = getApplicationContext().getPackageName();
	    final String FLAG_DONT_SHOW = "flag_dont_show";
	    final String COUNT_LAUNCH = "launch_count";
	    final String INSTALL_DATE = "first_launch_time";
	    SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
	    SharedPreferences.Editor editor = pref.edit();
	    //check if we click No in the dialog
	    boolean dontShow = pref.getBoolean(FLAG_DONT_SHOW, false);
	    if(dontShow){
		return;
	    }
	    //get first launch, if it's 0 --> first launch
	    long firstLaunch = pref.getLong(INSTALL_DATE, 0);
	    if(firstLaunch==0){
		firstLaunch = System.currentTimeMillis();
		editor.putLong(INSTALL_DATE, firstLaunch);
	    }
	    RateDialog rate = new RateDialog(this);
	    rate.setTexts("Rate Us!",
			"Thanks for using our app. Please rate this app to keep us making new free app!",
			"RATE NOW", "Later", "No");
	    rate.setRateUrl(MY_MARKET_APP_ID+getApplicationContext().getPackageName());
	    rate.setPreferenceKeys(getApplicationContext().getPackageName(),
		    FLAG_DONT_SHOW, COUNT_LAUNCH, INSTALL_DATE);
            rate.show(this, editor, getPackageName(), firstLaunch);   
    }
	
	/**
	 * true shows the suit at half alpha with the "off" icon; false shows it fully opaque with the
	 * normal icon.
	 */
	private void updateSuitAlpha(boolean suitOff){
		
		if(suitOff){
			mSuitImage.setAlpha(0.5f);
			mSuitFrameButt.setImageResource(R.drawable.suitframeofficon);
		}else{
			mSuitImage.setAlpha(1f);
			mSuitFrameButt.setImageResource(R.drawable.suitframeicon);
		}
	}
	
	//_bmTouchは画像に対する行列を保持
	private Matrix _bmMtx  = new Matrix();//ベースとなる行列
	/**
	 * Matrix currently applied to the photo view. The gestures, the on-screen image and the saved
	 * composite all use it.
	 */
	private Matrix _bmTouch=new Matrix();//タッチイベントを適用した新しい行列
	/**
	 * One of NONE, DRAG or ZOOM. A single finger sets DRAG, a second finger more than 10 px away
	 * sets ZOOM, and any lift sets NONE.
	 */
	private int _touchMode =0;
	private static final int NONE   = 0;			//None
	private static final int DRAG   = 1;			//Drag
	private static final int ZOOM   = 2;			//Pinch-in/out
		
	/**
	 * Point where the first finger went down. Drag offsets are measured from here.
	 */
	private PointF _handPoint=new PointF();
	private PointF _middlePoint=new PointF();
	/**
	 * Finger spacing and angle taken when the second finger went down; pinch scale and rotation
	 * are relative to these.
	 */
	private float _oldDist=1f;
	private double _oldAngle=0;
	
	  private PointF _dragMiddlePoint = new PointF();
	  /**
	   * Centre for scaling and rotating. It stays null until setPivot first runs, so pinching does
	   * nothing before then.
	   */
	  private PointF _pivot= null;
	  /**
	   * Sum of finished drag offsets. setPivot adds it to the image centre.
	   */
	  private PointF _origin=new PointF(); //image top-left point  
	  /**
	   * Offset of the drag in progress. It is added to the origin when the drag ends.
	   */
	  private float _deltaDragX=0,_deltaDragY=0;

	/**
	 * Output size is the display's pixel size, so the composite covers the same area as the
	 * screen.
	 */
	private boolean saveImage(){		
        	        DisplayMetrics dm = new DisplayMetrics();
        	        getWindowManager().getDefaultDisplay().getMetrics(dm);	        
                	Bitmap map=null;
                	FileOutputStream fos=null;
			try{
        	        	// File name from the current local time, with fields zero-padded to two
        	        	// digits; an hour of 9 becomes "09".
        	        	Date d=new Date();
        	        	//名前をつけて保存
        	        	String filename=String.format("IMG_%d%02d%02d_%02d%02d%02d.jpg", d.getYear()+1900,d.getMonth()+1,d.getDate(),
        	        			d.getHours(),d.getMinutes(),d.getSeconds());
        	        	
        	        	//保存ターゲットの指定を行う
        	        	File dstFile;
        	        	// A user-chosen folder under the external storage root, or DCIM/Camera by
        	        	// default.
        	        	if(Prefs.isSaveTargetEnabled(EditPhoto.this)){
        		        	//自分で指定された場所にセーブするように
        		        	//SDカードに保存
        	        		String stor=Prefs.getSaveFilePath(EditPhoto.this);
        		        	dstFile=new File(Environment.getExternalStorageDirectory(),stor+"/"+filename);
        	        	}else{//カメラフォルダにセーブ
        	        		String filepath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
        	        		filepath=filepath+"/Camera";
                        		dstFile=new File(filepath,filename);
        	        	}
        		
                		//出力ファイルを開く
                		File dirFile=new File(dstFile.getParent());
                		// Missing parent folders are created before the stream is opened.
                		if(!dirFile.exists()){
                			dirFile.mkdirs();
                		}
        			fos=new FileOutputStream(dstFile);
        	        	
        	        	//合成処理 
        	        	Matrix matrix=new Matrix();
                		int height=dm.heightPixels;
        	        	int width=dm.widthPixels;
                		
        	        	// Canvas layers: a solid background colour first, then the photo through
        	        	// the gesture matrix, then the suit on top.
        	        	map = Bitmap.createBitmap(width,height,Config.ARGB_8888);//書き込み用のBitmap
        	        	//canvas生成
                		Canvas canvas=new Canvas(map);
                		//canvasを背景色で塗りつぶす
        	        	canvas.drawColor(0xffebc2bb);
        	        	//編集後のpicを書き込み
        	        	canvas.drawBitmap(mEditPhotoBitmap,_bmTouch,null);
        	        	
        	        	//スーツを拡大し、書き込み
        	        	matrix.reset();        	        	
        	        	// The suit is stretched on each axis to fill the screen, so its aspect
        	        	// ratio can change.
        	        	float relx=(float)width/(float)mSuitBitmap.getWidth();
        	        	float rely=(float)height/(float)mSuitBitmap.getHeight();

        	        	// Mirroring: shift left by the suit width, then scale by a negative x
        	        	// factor. With a 500 px suit on a 1000 px screen, relx is -2, so x=0 maps
        	        	// to (0-500)*-2 = 1000 and x=500 maps to 0.
        	        	if (mSuitFlipped){
        	        		relx *= -1 ;
        	        		matrix.postTranslate(-mSuitBitmap.getWidth(), 0);
        	        	}
        	        	matrix.postScale(relx, rely);
        	        	
        			canvas.drawBitmap(mSuitBitmap,matrix,null);
        	        	
        	        	//保存
        	        	map.compress(Bitmap.CompressFormat.JPEG,80, fos);
        	        	// Closed here so the file is complete before the preview opens it. The
        	        	// finally block closes it again.
        	        	fos.close();
        	        	
        	        	//show preview
        	        	Intent intent=new Intent(this,PicPreview.class);
        	        	intent.putExtra("img_path", dstFile.getAbsolutePath());
			
				// Tells the preview screen that no interstitial will be shown here.
				if(mAdManager!=null&&!mAdManager.isInterstitialReady()){
					intent.putExtra("NO_AD_SHOWN", true);
				}

        	        	startActivity(intent);
				
			}catch(Exception e){
				// Any exception on the way, including a missing photo or suit bitmap, shows this
				// toast and returns false.
				Toast.makeText(this, "Error saving file: "+e.getMessage(),Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				return false;
			}finally{
				// Cleanup runs on success and on failure. The suit bitmap is released too, because
				// the activity finishes either way.
				if(map!=null&&!map.isRecycled()){
					map.recycle();
				}
				if(mSuitBitmap!=null&&!mSuitBitmap.isRecycled()){
					mSuitBitmap.recycle();
				}
				mSuitBitmap=null;
				if(fos!=null){
					try{
						fos.close();
					}catch(IOException e){
					}
				}

				// The interstitial is shown only when one is already loaded; otherwise the preview
				// got the no-ad flag above.
				if(mAdManager!=null&&mAdManager.isInterstitialReady()){
					mAdManager.showInterstitial(false);
				}
				// The editor closes whether or not the save worked.
				finish();
			}

		return true;
	}
	
	/**
	 * Adds up the character codes, multiplies by 16 and keeps the last four decimal digits. For
	 * "ab": 97+98 = 195, 195 << 4 = 3120, and 3120 % 10000 = 3120.
	 */
	private String packageHash(String str) {		
		char[] chars = str.toCharArray();
		int val = 0;
		for (int i = 0; i < chars.length; i++)
			val += chars[i];
		val = (val << 4);
		val = val % 10000;
		return Integer.toString(val);
	}
	
	/**
	 * Distance between the first two pointers; 30 px across and 40 px down gives 50. With one
	 * pointer the exception yields 0, which stays below the 10 px zoom threshold.
	 */
	private float getFingerSpacing(MotionEvent event) {
		try{
		   float x = event.getX(0) - event.getX(1);
		   float y = event.getY(0) - event.getY(1);
		   return (float)Math.sqrt(x * x + y * y);
		}catch(Exception e){
		   return 0;
		}
	}

	private double getRotationAngle(MotionEvent event) {
            try{
                float delta_x = (event.getX(1) - event.getX(0));
                // The 480 offsets cancel out, so delta_y is just y0 - y1, with y taken upward.
                float delta_tate = 480 - event.getY(0);
                float delta_tate1 = 480 - event.getY(1);
                float delta_y = delta_tate1 - delta_tate;

                // When delta_x is 0 the float division gives infinity rather than an exception,
                // and atan returns 90 degrees.
                double radians = Math.atan((delta_y/ delta_x));

                // 7/22 approximates 1/pi, so this converts radians to degrees; atan(1) = 0.785
                // gives about 45.
                return radians * 180 * 7 / 22;
            }catch(Exception err){
                return 0;
            }
        }
	
	private OnTouchListener mPhotoTouchListener=new OnTouchListener(){

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			ImageView imgview=(ImageView)v;
            
            // The mask strips the pointer index, so second-finger events match the POINTER cases.
            switch(ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            	// Snapshots the current matrix; each move then rebuilds from this snapshot instead
            	// of adding step by step.
            	_bmMtx.set(_bmTouch);
            	_handPoint.set(ev.getX(), ev.getY() );
                Log.d( "DBG","_touchMode=DRAG" );
                _touchMode=DRAG;                
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            	
            	// Baselines for the pinch come from the moment the second finger lands.
            	_oldDist = getFingerSpacing(ev);
                _oldAngle = getRotationAngle(ev);
                // Ending a drag with a second finger records the drag the same way as a lift.
                if(_touchMode==DRAG) {
                  if(_origin!=null)//update origin 
                    _origin.set(_origin.x+_deltaDragX,_origin.y+_deltaDragY);
                  if(mEditPhotoBitmap!=null)
                    setPivot(mEditPhotoBitmap.getWidth(),mEditPhotoBitmap.getHeight());
                  _deltaDragX=_deltaDragY=0;
                  if(_origin!=null)
                    Log.d("DBG","origin="+_origin.x+","+_origin.y+" pos="+ev.getX()+","+ev.getY()+" delta="+_deltaDragX+","+_deltaDragY); 
                }
                Log.d( "DBG","_oldDist="+_oldDist );
                // Fingers closer than 10 px are not treated as a pinch, which avoids a tiny base
                // distance and huge scale jumps.
                if(_oldDist > 10f) {
                  _bmMtx.set(_bmTouch);
                  setMidPoint(_middlePoint,ev);
                  _touchMode=ZOOM;
                  Log.d( "DBG","_touchMode=ZOOM" );
                }
                break;
            case MotionEvent.ACTION_MOVE:
            	if(_touchMode==DRAG) {
                  Log.d( "DBG","_touchMode=DRAG" );
                  //Drag
                  _bmTouch.set(_bmMtx);
                  // The offset is the total since touch-down: the matrix was reset above, so moves
                  // don't build up.
                  _bmTouch.postTranslate(ev.getX()-_handPoint.x,ev.getY()-_handPoint.y);
                  _deltaDragX=ev.getX()-_handPoint.x;
                  _deltaDragY=ev.getY()-_handPoint.y;
                  setMidPoint(_dragMiddlePoint,ev);
                } else if(_touchMode==ZOOM) {
                  //Pinch zoom + Angle
                  float newDist = getFingerSpacing(ev);                  
                  double newAngle = getRotationAngle(ev);
                  Log.d("DBG", "newDist="+newDist+" angle "+_oldAngle+":"+newAngle);
                  // Each move rebuilds from the snapshot: scale by the current spacing over the
                  // starting spacing, then rotate by the angle change, both around the pivot.
                  if(newDist > 10f) {
                    //matrixを前の状態に戻す
                    _bmTouch.set(_bmMtx);
                    // Fingers spread from 100 px to 150 px give a scale of 1.5.
                    float scale = (newDist / _oldDist);
                    if(_pivot!=null) {
					  _bmTouch.postScale(scale, scale, _pivot.x , _pivot.y );
                      rotatePhoto((float)(_oldAngle - newAngle ));
                    }
                  }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A one-finger lift adds the drag to the origin and moves the pivot to the shifted
                // image centre.
                if(_touchMode==DRAG){
                  if(_origin!=null)//update origin 
                    _origin.set(_origin.x+_deltaDragX,_origin.y+_deltaDragY);
                  if(mEditPhotoBitmap!=null)
                    setPivot(mEditPhotoBitmap.getWidth(),mEditPhotoBitmap.getHeight());
                  _deltaDragX=_deltaDragY=0;
                  if(_origin!=null)
                    Log.d("DBG","origin="+_origin.x+","+_origin.y+" pos="+ev.getX()+","+ev.getY()+" delta="+_deltaDragX+","+_deltaDragY);
                }
                // ACTION_UP falls through on purpose, so every lift sets the mode to NONE.
                //fall through
            case MotionEvent.ACTION_POINTER_UP:
                // After one of two fingers lifts, the other does nothing until a new touch-down
                // starts a drag.
                _touchMode=NONE;
                Log.d( "DBG","_touchMode=NONE" );
                break;
           }
           
           // The matrix is pushed to the view on every event so the photo follows the fingers.
           imgview.setImageMatrix(_bmTouch);
           
           return true;
		}
	};							
	
	/**
	 * The old bitmap is recycled before the new one is decoded. If the stream can't be decoded,
	 * decodeStream returns null and the suit view goes blank.
	 */
	private void loadSuitBitmap(InputStream str){
		if(mSuitBitmap!=null&&!mSuitBitmap.isRecycled()){
			mSuitBitmap.recycle();
		}
		mSuitBitmap=BitmapFactory.decodeStream(str);
		mSuitImage.setImageBitmap(mSuitBitmap);
	}
	
	//extract the suit resource from the cache archive and show it
	private void extractResource(String fileName){
		// Errors are only printed, so a failed lookup leaves the previous suit state as it was.
		try{
	        String password;
			// The archive is the cache.db file inside the app's external cache folder.
			ZipFile zipFile=new ZipFile(getExternalCacheDir()+"/cache.db");
			String output_folder=getExternalCacheDir().getAbsolutePath();
			
			// Encrypted archives get a password made of a fixed prefix plus packageHash of this
			// app's package name.
			if (zipFile.isEncrypted()) {
				password = MainActivity.zipPasswordPrefix+packageHash(getPackageName());				
				zipFile.setPassword(password.toCharArray());
			}
			
			// A null header means no entry has this name; that case is only logged.
			FileHeader fileHeader=zipFile.getFileHeader(fileName);
			
			if(fileHeader!=null){
				// Target path of the entry inside the cache folder. It is only used for folder
				// creation and file attributes.
				String fpath=output_folder+System.getProperty("file.separator")+fileHeader.getFileName();
				File f = new File(fpath);
				if(fileHeader.isDirectory()) f.mkdirs();
				else {
					File pf = f.getParentFile();
					if(!pf.exists()) pf.mkdirs();
					// The entry is decoded straight from the zip stream; this method never writes
					// the file at f.
					ZipInputStream inputStream=zipFile.getInputStream(fileHeader);
					loadSuitBitmap(inputStream);
					inputStream.close();
					UnzipUtil.applyFileAttributes(fileHeader, f);
				}
			}else{
				System.err.println("FileHeader does not exist");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The rotation is added after the scale already applied to _bmTouch. A null pivot is replaced
	 * by (0,0).
	 */
	private void rotatePhoto(float angle)
    {
        if(_pivot==null) _pivot= new PointF();
        _bmTouch.postRotate(angle,_pivot.x,_pivot.y);
        mEditImage.setImageMatrix(_bmTouch);
        Log.d("DBG","rotated "+angle+" dgr. pivot="+_pivot.x+","+_pivot.y);
    }
	
	//manage pivot for rotation
    void setPivot(int w,float h) {
      // First call: resets the origin to (0,0) and places the pivot at the bitmap centre, e.g.
      // (500, 375) for 1000x750.
      if(_pivot==null || _origin==null) {
        _origin= new PointF();  
        _pivot= new PointF(w/2f,h/2);
        return;
      }
      // Later calls move the pivot to the centre shifted by the summed drag offset. w/2 is integer
      // division, so a width of 1001 gives 500.
      _pivot.set(_origin.x+w/2,_origin.y+h/2);//rotate-based on center
    }
	
	private void setMidPoint(PointF pnt,MotionEvent ev)
    {
      // With fewer than two pointers the point is left unchanged and the exception is ignored.
      try {
        //2本指の中点をセット
        pnt.set( (ev.getX(0)+ev.getX(1))/2,
             (ev.getY(0)+ev.getY(1))/2 );
      }catch(IllegalArgumentException e){
      }catch(ArrayIndexOutOfBoundsException e ) {
      }
    }
}
