/*
 * Shows one photo full screen with long-press zoom, lets the user step through a list of photo
 * paths passed in by the launching intent, and shares, frames or deletes the current photo. When
 * another app starts it with ACTION_SEND, it turns the sent URI into a file path, opens the frame
 * picker at once and hides the browse, share and delete buttons. Framing runs from editPicture,
 * which stores the path and starts BrowseFrames for a result, to onActivityResult, to
 * framePicture(String), which writes a framed copy, has it scanned and shows it. showImage is the
 * only place mBitmap is assigned: it recycles the previous bitmap, decodes the new one at reduced
 * size and resets the zoom.
 */
package com.calsalor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import com.sonyericsson.zoom.DynamicZoomControl;
import com.sonyericsson.zoom.ImageZoomView;
import com.sonyericsson.zoom.LongPressZoomListener;

import java.io.File;
import java.util.ArrayList;

public class ZoomImageActivity extends Activity {
    private static final int MENU_ID_RESET = 0;
	private ImageZoomView mZoomView;
    private DynamicZoomControl mZoomControl;
    private LongPressZoomListener mZoomListener;
    private Bitmap mBitmap;
    Animation slideLeft;
    Animation slideRight;
    Button previewLeftBtn;
    Button previewRightBtn;
    Button previewResetBtn;
    Button returnBtn;
    Button shareBtn;
    Button editBtn;
    Button deleteBtn;
    Context thisContext;
    /**
     * True when started by ACTION_SEND; allFiles then stays empty, most buttons are hidden and
     * editing uses sentFilename instead of allFiles.
     */
    boolean bSendRequest;
    MediaScannerNotifier.MediaScannerNotifierListener myScannerListener;
    String sentFilename;
    
    /**
     * Initialized at the start of onCreate and handed back with restoreOriginalHandler in
     * onDestroy.
     */
    protected PostMortemReportExceptionHandler mDamageReport = new PostMortemReportExceptionHandler(this);
    /**
     * Ordered photo paths from the launcher's "allfiles" extra; filepos must be a valid index into
     * it.
     */
    ArrayList<String> allFiles = new ArrayList<String>();
	int filepos = 0; //index into allfiles
	/**
	 * Path of the photo waiting for a frame, set by editPicture and read by the method of the same
	 * name once the picker returns.
	 */
	String framePicture = "";
	/**
	 * Captured when the delete dialog opens, because the dialog answers later in deleteYesNo; it
	 * is then overwritten with the thumbnail path.
	 */
	String delFile;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	mDamageReport.initialize();
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        thisContext = this;
        setContentView(R.layout.zoompreview);
        // Created before the listener and the view so both can be wired to its zoom state below.
        mZoomControl = new DynamicZoomControl();

        String filename="";
        Intent intent = getIntent();
        String action = getIntent().getAction();
        if (Intent.ACTION_SEND.equals(action)) {
        	bSendRequest = true;
        	Bundle myExtras = getIntent().getExtras();
    		// The sender puts the image as a Uri under EXTRA_STREAM.
    		Uri sentUri = myExtras.getParcelable(Intent.EXTRA_STREAM);
    		String scheme = sentUri.getScheme();
    		// A file: URI gives its whole path. A content: URI is resolved to a path
    		// through MediaStore.
    		if (scheme.equals("file")) sentFilename = sentUri.getPath();
    		else if (scheme.equals("content")) sentFilename = getRealPathFromURI(sentUri);
    		filename = sentFilename;
    		
        }	
        else { //not sent from another app
        	bSendRequest = false;
        	filename=intent.getStringExtra("filename");
        	// Index of filename within allFiles; defaults to 0 when the extra is absent.
        	filepos=intent.getIntExtra("filepos",0);
        	allFiles = intent.getExtras().getStringArrayList("allfiles");  
        }

        // The touch listener drives mZoomControl, and the view is given that control's zoom state,
        // so gestures reach the view through the shared state.
        mZoomListener = new LongPressZoomListener(getApplicationContext());
        mZoomListener.setZoomControl(mZoomControl,this);
        mZoomView = (ImageZoomView) findViewById(R.id.zoomview);
        mZoomView.setZoomState(mZoomControl.getZoomState());
        mZoomView.setOnTouchListener(mZoomListener);
              
        slideLeft = AnimationUtils.loadAnimation(this,R.anim.slideleft);
        if(slideLeft!=null){
            // fillAfter keeps the view at the animation's end state once it finishes; fillEnabled
            // makes that setting take effect.
            slideLeft.setFillAfter(true);
            slideLeft.setFillEnabled(true);
        }  
        
        slideRight = AnimationUtils.loadAnimation(this,R.anim.slideright);
        if(slideRight!=null){
            slideRight.setFillAfter(true);
            slideRight.setFillEnabled(true);
        }
        
        previewLeftBtn = (Button)findViewById(R.id.previewLeftBtn);
        previewRightBtn = (Button)findViewById(R.id.previewRightBtn);
        previewResetBtn = (Button)findViewById(R.id.previewResetBtn);
        returnBtn = (Button)findViewById(R.id.returnBtn);
        returnBtn.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			finish();
    		}
        });
        
        previewLeftBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		    	// Left moves to the next index and stops at the last one: with 5 files and filepos
		    	// 4 nothing happens. The reset button is hidden because showImage resets the zoom.
		    	if (filepos<allFiles.size()-1) {
		    		filepos++;
		    		String filename = allFiles.get(filepos); 
		            showImage(filename,1);
		            previewResetBtn.setVisibility(View.INVISIBLE);
		    	}
			}
         });


 		previewResetBtn.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
 				// Delete is shown again only in browse mode, since zoomStarted hid it and send
 				// mode never shows it.
 				resetZoomState();
 				previewResetBtn.setVisibility(View.INVISIBLE);
 				if (!bSendRequest) deleteBtn.setVisibility(View.VISIBLE);		
 			}
         });
 		
        previewRightBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		    	// Right moves back toward index 0 and does nothing at 0.
		    	if (filepos>0) {
		    		filepos--;
		    		String filename = allFiles.get(filepos); 
		            showImage(filename,2);
		            previewResetBtn.setVisibility(View.INVISIBLE);
		    	}
			}
        });
		
		shareBtn =(Button)findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Sends the current list file, then reloads that same file with the slide-left
				// effect.
				String filename = allFiles.get(filepos);
				sendPicture(filename);
				showImage(filename,1);
			}
        });
		
		editBtn =(Button)findViewById(R.id.editBtn);
		editBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			  String filename;
			  // In send mode allFiles is empty, so the path received from the other app is used.
			  if (bSendRequest) filename = sentFilename;
			  else filename = allFiles.get(filepos);
			  editPicture(filename);
			  // Reloads the current photo; the framed copy is shown later through
			  // onActivityResult.
			  showImage(filename,1);
			 }
        });
		
		deleteBtn = (Button)findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				delFile=allFiles.get(filepos);
				new AlertDialog.Builder(thisContext).setMessage("Delete Photos?")
		    	 .setPositiveButton("Yes", deleteYesNo)
		    	 .setNegativeButton("No",deleteYesNo)
		    	 .show();
			}
        });
		
		myScannerListener = new MediaScannerNotifier.MediaScannerNotifierListener()
		{
			// Called once the scanner has handled a path; broadcasts
			// ACTION_MEDIA_SCANNER_SCAN_FILE for the returned URI.
			public void ready(String path, Uri uri)
			{
			   sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			   
			}
		};	    
		// Send mode opens the frame picker straight away, so the view stays empty until a framed
		// copy is shown by framePicture.
		if (bSendRequest) {
			editPicture(filename);
			hideButtons();
		}
		else {
			showImage(filename,0);
			Toast.makeText(this,"Long Press and Slide to Zoom",Toast.LENGTH_SHORT).show();
		}
    }

    /**
     * Hides the five controls that need allFiles or act on a list file; return and reset are left
     * alone.
     */
    private void hideButtons () {
		deleteBtn.setVisibility(View.INVISIBLE);
		editBtn.setVisibility(View.INVISIBLE);
		shareBtn.setVisibility(View.INVISIBLE);
		previewRightBtn.setVisibility(View.INVISIBLE);
		previewLeftBtn.setVisibility(View.INVISIBLE);
		
	}

	/**
	 * Queries the DATA column for the content URI with managedQuery, so the activity looks after
	 * the cursor, and returns that column from the first row.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		    String[] proj = { MediaStore.Images.Media.DATA };
		    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
		    return cursor.getString(column_index);
	}
		 		
    /**
     * On Yes it deletes the photo, then its thumbnail (path from Util.thumbFromName), each in its
     * own try so a failure on the first still attempts the second. It then raises
     * ImageThumbnailsActivity.releaseNeeded and closes the viewer. No only dismisses the dialog.
     */
    DialogInterface.OnClickListener deleteYesNo = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:     
					File file = new File(delFile); 
					try {file.delete();}
					catch (Exception e) {}

					try {
						delFile = Util.thumbFromName(delFile); 
						file = new File(delFile);
						file.delete();
					}
					catch (Exception e) {}
                    
					ImageThumbnailsActivity.releaseNeeded = true;
                    finish(); 
                    break;
		    case DialogInterface.BUTTON_NEGATIVE:
		        //nothing
		}//switch
	}//event handler
};
    
    /**
     * While zoomed, reset is offered and delete is hidden; the reset handler reverses both.
     */
    public void zoomStarted () {
    	previewResetBtn.setVisibility(View.VISIBLE);
    	deleteBtn.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All cleanup shares one try, so an exception at any step skips the steps after it.
        try {
        	mDamageReport.restoreOriginalHandler();
        	mDamageReport = null;
		    if (mBitmap != null) {
		        mBitmap.recycle();
		        mBitmap=null;
		    }
            // Detaching the listener and dropping the zoom state's observers releases their links
            // to this activity and view.
            mZoomView.setOnTouchListener(null);
            mZoomControl.getZoomState().deleteObservers();
        }
        catch (Exception e) {}
      	// Only a hint to the runtime after the bitmap has been recycled.
      	System.gc();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known menu id opens its screen or link and returns true; any other id falls through
        // to the superclass.
        switch(item.getItemId()) {
        case R.id.help:
            showHelp();
            return true;
        case R.id.contact:
            showContact();
            return true;
        case R.id.vote:
            showInstall();
            return true;
        case R.id.website:
            showWebsite();
            return true;
        case R.id.blog:
            showBlog();
            return true;
        case R.id.rainslides:
            showRainslides();
            return true;
        case R.id.shareme:
            showShare();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showHelp() {
        Intent intent = new Intent(this, help.class);
        startActivity(intent);
    }

    private void showInstall() {
        // Opens the store listing through ACTION_VIEW, letting the system pick the app.
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://market.android.com/details?id=com.calsalor&feature=search_result"));
        thisContext.startActivity(intent);
    }

    private void showWebsite() {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(thisContext.getString(R.string.website)));
        startActivity(intent);
    }

    private void showBlog() {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse(thisContext.getString(R.string.blog)));
        startActivity(intent);
    }

    private void showForum() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://community-board.example"));
        startActivity(intent);
    }

    private void showRainslides() {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.fanpage)));
        thisContext.startActivity(intent);
    }

    private void showShare() {
        // Shares a plain-text recommendation through a chooser, so the user picks the target app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Say Cheese Camera");
        intent.putExtra(Intent.EXTRA_TEXT,
                "Cool App. Check it out: https://market.android.com/details?id=com.calsalor&feature=search_result");
        startActivity(Intent.createChooser(intent, "Share Say Cheese Using..."));
    }

    private void showContact() {
        Intent intent = new Intent(this, FormActivity.class);
        startActivity(intent);
    }
    
    /**
     * Pan 0.5, 0.5 centres the image and zoom 1 shows it whole; notifyObservers then pushes the
     * new state to observers such as the view.
     */
    private void resetZoomState() {
        mZoomControl.getZoomState().setPanX(0.5f);
        mZoomControl.getZoomState().setPanY(0.5f);
        mZoomControl.getZoomState().setZoom(1f);
        mZoomControl.getZoomState().notifyObservers();
    }

	
	public void sendPicture(String fileName) {
	    try {  
	        // Removes every "/mnt/" from the path, so "/mnt/sdcard/DCIM/a.jpg" becomes
	        // "sdcard/DCIM/a.jpg".
	        String cheeseFile=fileName.replace("/mnt/","");
	   	    Intent picMessageIntent = new Intent(android.content.Intent.ACTION_SEND);  
		    picMessageIntent.setType("image/jpeg");
		    final File fileIn = new File(cheeseFile);
		    // Marks the photo read-only before its file URI is handed to another app.
		    fileIn.setReadOnly();
		    final Uri uri = Uri.fromFile(fileIn);
		    picMessageIntent.putExtra(Intent.EXTRA_STREAM, uri);
		    startActivity(Intent.createChooser(picMessageIntent, "Share This Photo..."));

	    } catch(Exception e) {  
	    	Toast.makeText(this, "No handler", Toast.LENGTH_LONG).show();
	    }  
  }
	

	private void framePicture (String selectedFrame) {
		// Util.frameIt combines the stored photo with the chosen frame; only when it returns true
		// is the framed copy's name derived, scanned, shown without animation and the thumbnail
		// flag raised.
		if (Util.frameIt(framePicture, selectedFrame,80,thisContext,getContentResolver(),getResources())) {
			String framed = Util.frameFromName(framePicture);
			MediaScannerNotifier.run(getApplicationContext(), new Handler(), framed, myScannerListener);	
			showImage(framed,0);
			ImageThumbnailsActivity.releaseNeeded = true;
		}	
	}
	
	public void editPicture (String fileName) {
		// Any path containing "frame" counts as already framed, for example "/sdcard/a_frame.jpg".
		if (fileName.contains("frame")) Toast.makeText(this,"This photo is already framed.",Toast.LENGTH_LONG).show();	
		else {
			framePicture = fileName;
			Intent intent = new Intent(this, BrowseFrames.class);
			// The result comes back to onActivityResult under the same
			// CameraActivity.FRAMES_REQUEST code.
			startActivityForResult(intent, CameraActivity.FRAMES_REQUEST);	
			
		}	

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode==CameraActivity.FRAMES_REQUEST) {
	        if (resultCode==RESULT_OK) {
	        	//get frame url
	        	String frameUrl=data.getStringExtra("selectedFrame");
	        	editBtn.setVisibility(View.INVISIBLE);
	        	framePicture(frameUrl);
	        	Toast.makeText(thisContext,"This Framed Copy Saved in Gallery.", Toast.LENGTH_LONG).show();
	        }
	        else { //RESULT_CANCELLED 
	        	// Any result other than RESULT_OK counts as no frame, and editing is offered
	        	// again.
	        	Toast.makeText(thisContext,"No Frame Selected.", Toast.LENGTH_LONG).show();
	        	editBtn.setVisibility(View.VISIBLE);
	        }
	        
	    }
	}
		
		/**
		 * Runs on the UI thread because it touches views. effect 1 slides left, 2 slides right,
		 * any other value shows the image without animation.
		 */
		private void showImage(final String imagePath, final int effect) {
			  runOnUiThread(new Runnable() {
		            public void run() {		 
		                    // The old bitmap is freed before decoding so both images are never
		                    // held at once.
		                    if (mBitmap != null) {
		                        mBitmap.recycle();
		                        mBitmap=null;
		                    }
		                    try {
				                BitmapFactory.Options options = new BitmapFactory.Options();
				                // A sample size of 2 halves each side, so a 3264x2448 photo
				                // decodes as 1632x1224, a quarter of the memory.
				                options.inSampleSize=2;
				                try {mBitmap = BitmapFactory.decodeFile(imagePath,options);}
				                catch (OutOfMemoryError e) {
				                	Toast.makeText(thisContext, "Memory Low",Toast.LENGTH_LONG).show();
				                	// On OutOfMemoryError this returns early and skips the zoom
				                	// reset below; the view lets go of the recycled bitmap.
				                	mZoomView.setImage(null);
				                	return;
				                }
		                        mZoomView.setImage(mBitmap);

		                        if (effect ==1) mZoomView.startAnimation(slideLeft);
		                        else if (effect ==2) mZoomView.startAnimation(slideRight);
		                    }
		                    catch (Exception e) {}
				            resetZoomState();
			                // Read from the view only after the new image is set, so the control
			                // gets the new image's proportions.
			                mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
			           }
		  });
		  
		}
		  
	}
