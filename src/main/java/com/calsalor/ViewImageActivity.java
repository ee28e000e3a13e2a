/*
 * Previews photos picked for upload and hands them to the UploadProvider service, or, when started
 * without extras, attaches to an upload already running and only shows its progress. onCreate
 * reads the launch extras. With a file list it shows the first photo, lets flings page through the
 * list, and wires the upload button to queue into the bound service or to start and bind a new
 * one. Without extras it binds with flag 0, and mConnection loads the next queued file for
 * preview. Progress comes back as broadcasts that receiver turns into showUploadingMsg calls,
 * which update the text, stop the service when the queue drains or fails, and finish the activity
 * when it came from the camera. mBoundService and uploadActVisible are public static and are
 * cleared in onDestroy.
 */
package com.calsalor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewImageActivity extends Activity  {
   
	/**
	 * Page loaded into the likebtn WebView whenever a valid session makes the upload controls
	 * visible.
	 */
	private static final String APPLIKE = "http://likes.example/applike.html";
	
	/**
	 * Assigned in onServiceConnected and nulled on disconnect and in onDestroy. Every use checks
	 * it for null first, because status mode may never connect.
	 */
	public static UploadProvider mBoundService;
	private static final String TAG = "Say Cheese Image";
	/**
	 * Permission scopes handed to the login button in onCreate.
	 */
	private  static final String[] PERMISSIONS =
		      new String[] {"publish_stream", "read_stream", "friends_photos","user_photos"};
	/**
	 * Installed by initialize at the start of onCreate and restored in onDestroy before the
	 * reference is dropped.
	 */
	protected PostMortemReportExceptionHandler mDamageReport = new PostMortemReportExceptionHandler(this);
	
    /**
     * A fling counts as a horizontal swipe only if it travels more than 120 pixels along X and its
     * X speed exceeds 200.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Vibration length used when a swipe would go past either end of selectedFiles.
     */
    private static final long VIBRATE_TIME = 50;

    ImageView iv;

	private Bundle extras;

	private String filename;

	private Button mUploadButton;
	
	private TextView mText;
	private LoginButton mLoginButton;
	private TextView mUploadMsg;
	/**
	 * True from onResume until onDestroy. It is public static, so it can be read without a
	 * reference to this activity.
	 */
	public static boolean uploadActVisible = false;
	private String fbuserid="";
	private Button returnBtn;
	private Vibrator mVibrator;
	Context thisContext;
	private ImageView mRainSlides;
	public CheckBox mRainslidesGen;
	public CheckBox mRainslidesPost;
	private WebView likebtn;
	private Button fanBtn;
	private EditText mAlbum;
	Animation slideDown;
	Animation slideUp;
	Animation slideLeft;
	Animation slideRight;
	/**
	 * Index into selectedFiles of the photo on screen. It starts at 0, and onFling keeps it within
	 * 0 to size-1.
	 */
	private int selfile = 0;
	/**
	 * Taken from the "fromcamera" extra. When true, onCreate clicks upload on its own, and
	 * showUploadingMsg finishes the activity once the queue is empty.
	 */
	private boolean fromCamera = false;
	/**
	 * Replaced by the "selectedfiles" extra in preview mode; it stays empty in status mode.
	 */
	ArrayList<String> selectedFiles = new ArrayList<String>();
	
    /**
     * abortUploading runs before the static reference is cleared. The receiver and the binding,
     * where a mode made one, are let go here.
     */
    protected void onDestroy() {
    	super.onDestroy();
    	
    	mDamageReport.restoreOriginalHandler();
    	mDamageReport =null;
    	
    	// abortUploading acts only while UploadProvider still has queued files, so destroying the
    	// activity after a finished upload stops nothing.
    	abortUploading();
    	unregisterReceiver(receiver);
    	try { unbindService(mConnection); } catch (Exception e) {} // not bound in every mode
    	mBoundService = null;
    	uploadActVisible = false;
     }
    protected void onResume() {
    	super.onResume();
    	
    	// Set on every resume.
    	uploadActVisible = true;
     }
    protected void onStart(){
    	super.onStart();
    	}
    
       
	public boolean onPrepareOptionsMenu(Menu menu) {
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Each known menu id runs its helper and reports the item handled. Any other id falls
		// through to the superclass result.
		switch (item.getItemId()) {
		case R.id.help:
			showHelp();
			break;
		
		
		   case R.id.contact: {
			   showContact();
	            break;
	            
		   }      
		   
		   case R.id.vote: {
			   showInstall();
			   result = true;
			   break;
		   
		   }
		   
		   case R.id.website: {
			   showWebsite();
			   result = true;
			   break;
		   
		   }
		 
		   case R.id.blog: {
			   showBlog();
			   result = true;
			   break;
		   
		   }
		   
		   case R.id.rainslides: {
			   showRainslides();
			   result = true;
			   break;
		   
		   }
		   
		   case R.id.shareme: {
			   showShare();
			   result = true;
			   break;
		   
		   }
		   
		   
	            
		default:
			result = super.onOptionsItemSelected(item);

		}

		return result;
	}
    
	/**
	 * Opens the in-app help screen.
	 */
	private void showHelp() {
		  Intent intent = new Intent(this, help.class);
		  startActivity(intent);
		
	}

	 /**
	  * Opens the fanpage string resource in whatever app handles ACTION_VIEW. It is reached from
	  * fanBtn.
	  */
	 private void showFanpage() {
		    
		    
		    Intent intent =  new Intent(Intent.ACTION_VIEW).setData(Uri
				    .parse(thisContext.getString(R.string.fanpage)));
		  startActivity(intent);
    }
	 
	 private void showWebsite() {
		    
		    
		    Intent intent =  new Intent(Intent.ACTION_VIEW).setData(Uri
				    .parse(thisContext.getString(R.string.website)));
		  startActivity(intent);
    }
	 
	 /**
	  * Opens the store listing through the stored context; showShare's text refers to the same
	  * listing.
	  */
	 private void showInstall() {
		    
		    
		    Intent theintent =  new Intent(Intent.ACTION_VIEW).setData(Uri
				    .parse("https://market.android.com/details?id=com.calsalor&feature=search_result"));//use resource file instead
		    thisContext.startActivity(theintent);
    }
	 
	 private void showBlog() {
		    
		    
		    Intent intent =  new Intent(Intent.ACTION_VIEW).setData(Uri
				    .parse(thisContext.getString(R.string.blog)));
		  startActivity(intent);
    }
	    
	 
	 private void showForum() {
	    
	    
	    Intent intent =  new Intent(Intent.ACTION_VIEW).setData(Uri
			    .parse("http://forum.example"));//use resource file instead
	  startActivity(intent);
	 }
	 
	 /**
	  * Opens the same fanpage resource as showFanpage, but from the rainslides menu item.
	  */
	 private void showRainslides() {
		    
		    
		    Intent intent =  new Intent(Intent.ACTION_VIEW).setData(Uri
				    .parse(getString(R.string.fanpage)));
		    thisContext.startActivity(intent);
	 }
	 
	 /**
	  * Sends a plain-text subject and message through the system chooser, so the user picks the
	  * target app.
	  */
	 private void showShare() {
		 	    
		        Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.setType("text/plain");
	            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Say Cheese Camera");
	            shareIntent.putExtra(Intent.EXTRA_TEXT, "Cool App. Check it out: https://market.android.com/details?id=com.calsalor&feature=search_result");
	            startActivity(Intent.createChooser(shareIntent, "Share Say Cheese Using..."));
	 }
	
	 /**
	  * Starts FormActivity for the contact menu item.
	  */
	 private void showContact() {
		 	    
	        Intent intent = new Intent(this, FormActivity.class);
	        startActivity(intent);
		 }
	        	
    
    /**
     * Added to SessionEvents in onCreate, so login results update this activity's views.
     */
    public  class SampleAuthListener implements SessionEvents.AuthListener {
    	  
    	  public void onAuthSucceed() {
          // Only when the stored session restores into the shared client is the "me" profile
          // requested; SampleRequestListener then saves the user id from it.
          if (SessionStore.restore(CameraActivity.mFacebook, getApplicationContext())) {
		       CameraActivity.mAsyncRunner.request("me", new SampleRequestListener());
          }
          String upstate = SessionStore.getUploadState(getApplicationContext());
          // matches needs the whole string to equal "running". A null state also counts as idle,
          // so the upload controls reappear after login unless an upload is in progress.
          if(upstate == null || !upstate.matches("running"))
		  runOnUiThread(new Runnable(){
			  
			  public void run() {
				  
				  mUploadButton.setVisibility(View.VISIBLE);
				  likebtn.loadUrl(APPLIKE);
				  likebtn.setVisibility(View.VISIBLE);
				  
			  }});
          
          }

        public void onAuthFail(String error) {
          mText.setText("Login Failed: " + error);
        }
      }   
      
      /**
       * Handles the "me" profile response that onAuthSucceed requested.
       */
      public class SampleRequestListener extends BaseRequestListener {
        
          public void onComplete(final String response, final Object state) {
            try {
              Log.d("Facebook-Example", "Response: " + response);
              JSONObject json = Util.parseJson(response);
              // The name is read and discarded. getString throws JSONException when the key is
              // absent, so a response without a name never reaches the id-saving step.
              json.getString("name");
              
              // The id is kept in the field and in SessionStore; the upload button later passes it
              // as the "fbuserid" extra.
              fbuserid = json.getString("id");
              SessionStore.saveUserID(fbuserid, getApplicationContext());
              // The count text only applies in preview mode, where selectedFiles came from the
              // extras.
              if(extras != null)
              runOnUiThread(new Runnable(){

				@Override
				public void run() {
					
					 mUploadButton.setVisibility(View.VISIBLE);
					 mText.setText(selectedFiles.size() + " photos(s) ready for Facebook Uploading.");
					
				}});
              
            } catch (JSONException e) {
              Log.w("Facebook-Example", "JSON Error in response");
            } catch (FacebookError e) {
              Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
            }
          }
        }
        
        
      /**
       * On both logout start and logout finish, the upload button and like view are hidden, on the
       * UI thread.
       */
      public class SampleLogoutListener implements SessionEvents.LogoutListener {

    		
        public void onLogoutBegin() {
         
        	runOnUiThread(new Runnable(){
    			@Override
    			public void run() {
    				mText.setText("Logging out...");
    				 mUploadButton.setVisibility(View.INVISIBLE);
    				 likebtn.setVisibility(View.INVISIBLE);
    			}
    			
    		});
          
        }
      
        public void onLogoutFinish() {
          runOnUiThread(new Runnable(){

  			@Override
  			public void run() {
  				
  				mText.setText("You have logged out! ");
  				mUploadButton.setVisibility(View.INVISIBLE);
  				 likebtn.setVisibility(View.INVISIBLE);
  				
  			}});
         
        }
        
      }
      
      /**
       * Forces the checkbox on and locks it. postOff reverses both steps.
       */
      public void postOn() {
      	mRainslidesGen.setChecked(true);
      	mRainslidesGen.setEnabled(false);
        }
      
      public void postOff() {
      	mRainslidesGen.setChecked(false);
      	mRainslidesGen.setEnabled(true);
      }	
        
      /*
       * Callback running when the service is connected.
       */
      private ServiceConnection mConnection = new ServiceConnection() {
   	    
   	    // The binder is cast to UploadProvider.UploadBinder to reach the service instance.
   	    public void onServiceConnected(ComponentName className, IBinder service) {
   	    
   	        mBoundService = ((UploadProvider.UploadBinder)service).getService();
   	        // Status mode only. The next queued file is previewed, the upload and like controls
   	        // are hidden, and progress is drawn at once instead of waiting for the next broadcast.
   	        if(extras == null) {
   	        filename = UploadProvider.nextFromQueue();
   	    
   	    	showPreview(filename,0);
   	    	   	        runOnUiThread(new Runnable(){
   	    	   	        
   	    	   	        public void run() {
   	    	   	        
   	    	   	        mUploadButton.setVisibility(View.INVISIBLE);
   	    	   	     likebtn.setVisibility(View.INVISIBLE);
   	   			}});
   	        showUploadingMsg();
   	        }
   	    }

   	    public void onServiceDisconnected(ComponentName className) {
   	       
   	        // Clearing the static reference makes showUploadingMsg do nothing until a new bind
   	        // connects.
   	        mBoundService = null;
   	        
   	    }
   	};
    
   	/**
   	 * Fed only through onTouchEvent, which routes events here only in preview mode.
   	 */
   	private final GestureDetector gdt = new GestureDetector(new GestureListener());
   	
   	@Override
   	public boolean onTouchEvent(MotionEvent event) {
   		// Flings page through selectedFiles, so only with extras (mVibrator is set there too).
   		return extras != null && gdt.onTouchEvent(event);
   	}
 	
 	  private class GestureListener extends GestureDetector.SimpleOnGestureListener {
 	        @Override
 	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
 	                               float velocityY) {
 	        	
 	        	// A left swipe (start X at least 121 pixels right of end X) advances. For example,
 	        	// e1 at 400 and e2 at 250 give 150 > 120; with velocityX of -900, the absolute
 	        	// value 900 > 200, so the next photo is shown with slideLeft. At the last index it
 	        	// vibrates instead.
 	        	if ( (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
 	        		
 	        		if (selfile < selectedFiles.size() - 1) {
 	        			selfile++;
 	        			filename = selectedFiles.get(selfile);
 	            		showPreview( filename, 0);
 	        		}else {mVibrator.vibrate(VIBRATE_TIME);}	
 	        		
 	        	} else  if ( (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) ) {
 	        		
 	        		
 	        		if (selfile > 0) {
 	        			selfile--;
 	        			filename = selectedFiles.get(selfile);
 	        			// Going back passes effect 1, so showPreview plays slideRight.
 	        			showPreview(filename, 1);
 	        		}else {mVibrator.vibrate(VIBRATE_TIME);}
 	            
 	        	
 	        }
 	        	
 	        	
 		// Always reports the fling as unhandled, so onTouchEvent returns false even after paging.
 		return  false;
 	        	
 	        }	     
 	        

 	    }     
     
    /*
     * Receptor of Broadcast Messages
     */
   private BroadcastReceiver receiver = new BroadcastReceiver() {
   	@Override
   	 public void onReceive(Context context,Intent intent){
   		
   		
   		try {
   			   		
   		      	// Any "com.calsalor.UploadProviderEvent" broadcast only refreshes the status
   		      	// text; failures are logged and dropped.
   		      	showUploadingMsg();
   		  
   		
   		} catch(Exception e){Log.d(TAG, "Upload Msg Problem");}
 	
   	 }
       };
    
   /*
    * 
    * Update Upload Messages showing user uploading in process
    */     
private void showUploadingMsg() {
	
		// Posted to the UI thread because it is also called from the receiver and from the service
		// callback.
		runOnUiThread(new Runnable(){
				
		public void run() {
			
			// Does nothing until the service is bound.
			if(mBoundService != null){
			String msg;
				// The service's error flag is checked before the queue count. On error the service
				// is stopped and the state set to "stopped", whatever is still queued.
				if (!UploadProvider.uperrors) {
					// An empty queue means done. The service is stopped and the state reset. When
					// the activity came from the camera it finishes, and the return skips the
					// final setText.
					if (UploadProvider.queueCount() == 0) {
						msg = "Uploading Complete.";
						mBoundService.stopSelf();
						
						
						SessionStore.setUploadState("stopped", getApplicationContext());
						
						if(fromCamera) {
							finish();
							return;
						}
						
					} else {
						// Position of the file now uploading. With uploadSize 5 and queueCount 3,
						// ic = 5 - (3 - 1) = 3, shown as "Uploading...(3" followed by uploadMsg
						// and ")".
						final int ic = UploadProvider.uploadSize - (UploadProvider.queueCount() - 1);
						msg = "Uploading...(" + ic + UploadProvider.uploadMsg + ")";
						// In status mode the filename field follows the queue; in preview mode it
						// stays on the photo being viewed.
						if(extras == null){
						   filename = UploadProvider.nextFromQueue();
						}
					
					}
				}
					else {
						
						SessionStore.setUploadState("stopped", getApplicationContext());
						
						msg = "Upload Error. See Notification.";
						mBoundService.stopSelf();
						
					}			
			
			mText.setText(msg);
			}
		}});
	}


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDamageReport.initialize();
        /** Set CalsaLor Styles and Themes to our Custom Theme */
        setTheme(R.style.utilityStyle); // before setContentView, so the views get it
        setContentView(R.layout.viewimage); 
        
        thisContext = this;
              
        
       // Configured before the try block, with JavaScript on, a black background and
       // likeviewclient, so the later visibility calls always find it set up.
       likebtn = (WebView) findViewById(R.id.likebtn);  
       likebtn.getSettings().setJavaScriptEnabled(true);
       likebtn.setBackgroundColor(Color.parseColor("#000000"));
       likebtn.setWebViewClient(new likeviewclient());
          
        try {
        
       // Registered inside the try. An exception anywhere below skips the rest of setup and is
       // only logged by the catch at the end.
       registerReceiver(receiver,new IntentFilter("com.calsalor.UploadProviderEvent"));
      
        
        mLoginButton = (LoginButton) findViewById(R.id.login);
        mUploadButton = (Button) findViewById(R.id.uploadButton);
        
        mText = (TextView) findViewById(R.id.txt);
        mText.setText(R.string.viewimagestart);
        
        
        // The if has no braces, so it guards only the next statement: the stored user id is loaded
        // only when the stored session restores.
        if(SessionStore.restore(CameraActivity.mFacebook, this))
        
        fbuserid = SessionStore.restoreUserID(this);
        
        mAlbum = (EditText) findViewById(R.id.album);
        
        // Set default album name to current date
        
        java.sql.Date d = new java.sql.Date(System.currentTimeMillis());
        // The date part of the default album name, as month-day-year with four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
        
        // Default album name is "CalsaLor-" plus today's date as month-day-year.
        mAlbum.setText("CalsaLor-"+sdf.format(d));
        
        mLoginButton.init(this, -1, CameraActivity.mFacebook,PERMISSIONS);
        
        // Fresh listener instances are added on each creation, so later auth and logout events
        // reach this activity's views.
        SessionEvents.addAuthListener(new SampleAuthListener());
        SessionEvents.addLogoutListener(new SampleLogoutListener());
        
        selfile = 0;
        
        System.gc();
           
        	Intent i = getIntent();
        	extras = i.getExtras();
        	// Status mode binds with flag 0, attaching only to a service that is already there,
        	// then returns. The slide animations therefore stay null (which showPreview checks
        	// for) and the upload button never gets its listener.
        	if(extras == null) {
        	
        	Intent uploader = new Intent(getApplicationContext(), UploadProvider.class);
		    thisContext.bindService(uploader , mConnection, 0);
		    return;
		    
        	} else {
        		
        		// get(0) throws if the list is empty or the extra is missing. The outer catch then
        		// logs it and skips all later setup.
        		selectedFiles = extras.getStringArrayList("selectedfiles");
        		filename = selectedFiles.get(selfile);
        		fromCamera = extras.getBoolean("fromcamera");
        		
        		// Fetched only in preview mode, matching the onTouchEvent guard so onFling never
        		// sees it null.
        		mVibrator = (Vibrator) thisContext.getSystemService(Context.VIBRATOR_SERVICE);
        		
        		
        		mText.setText(selectedFiles.size() + " photos(s) ready for Facebook Uploading.");
        	}
        		
        		//Setup Slide Animations
        		
        		slideDown = AnimationUtils.loadAnimation(thisContext,R.anim.slidedown);
        		// Fill-after with fill enabled keeps each slide's final transform once the
        		// animation ends.
        		slideDown.setFillAfter(true);
        		slideDown.setFillEnabled(true);
        		
        		slideUp = AnimationUtils.loadAnimation(thisContext,R.anim.slideup);
        		slideUp.setFillAfter(true);
        		slideUp.setFillEnabled(true);
        		
        		slideLeft = AnimationUtils.loadAnimation(thisContext,R.anim.slideleft);
        		slideLeft.setFillAfter(true);
        		slideLeft.setFillEnabled(true);
        		
        		slideRight = AnimationUtils.loadAnimation(thisContext,R.anim.slideright);
        		slideRight.setFillAfter(true);
        		slideRight.setFillEnabled(true);
        		
        		
        		// Back to the previous screen: it asks for confirmation first while a started
        		// uploader is running, otherwise it just finishes.
        		returnBtn = (Button)findViewById(R.id.returnBtn);
            	returnBtn.setOnClickListener(new View.OnClickListener() {
            		 public void onClick(View v) {
            			 
            			 if(isUploaderRunning()){
            				 queryAbort();
            			 }else{
            			 finish();}
            		 }
            	}); 
            	
            	fanBtn = (Button)findViewById(R.id.fanBtn);
            	
            	fanBtn.setOnClickListener(new View.OnClickListener() {
            		 public void onClick(View v) {
            			 showFanpage();
            			 //Fan Page 
            		 }
            	}); 
        	    
        	    
        		// The first photo enters with slideLeft.
        		showPreview(filename,0);
        		
      // If an upload was started earlier, it binds without creating the service, so the upload
      // button can append new files to that queue.
      if (isUploaderRunning() && mBoundService == null ) {
            
        	 Intent uploader = new Intent(getApplicationContext(), UploadProvider.class);
 		    thisContext.bindService(uploader , mConnection, 0);
        
        }
        	    
            mUploadButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	
                	// Runs before either branch, on every press.
                	SessionStore.clearDanglingUploads(getApplicationContext());
                	
                // This branch calls mBoundService directly, so only once the bind above has
                // connected; until then the files go to the running uploader by its start.
                if(isUploaderRunning() && mBoundService != null)	{
                	
                	// Each selected file is appended to the running service's queue in list order.
                	for(int i =0;i<selectedFiles.size();i++) {
                		
                		mBoundService.uploadQueue(selectedFiles.get(i));
                	}
                 
                 // The button is hidden and the state set to "running" only if the queue is
                 // non-empty afterward.
                 if(UploadProvider.queueCount() > 0) {
                	
                	 runOnUiThread(new Runnable(){
                			
         			@Override
         			public void run() {
         				 mUploadButton.setVisibility(View.INVISIBLE);
         				mText.setText("Upload Started");
         				
         			}});
             		
             		SessionStore.setUploadState("running", getApplicationContext());
                	 
                }
                 
        }
                else 
                { 
                
                	   	
                // A new upload carries the user id, access token, album text, both rainslide flags
                // as the string "false", and the file list.
                Intent uploader = new Intent(getApplicationContext(), UploadProvider.class);
          
		    uploader.putExtra("fbuserid", fbuserid);
		    uploader.putExtra("fbaccesstoken", CameraActivity.mFacebook.getAccessToken());
			String album = mAlbum.getText().toString();
			
			
		    uploader.putExtra("fbalbum", album);
		    
		    uploader.putExtra("postrainslide","false");
		    						
		    uploader.putExtra("genrainslide","false");
		    uploader.putStringArrayListExtra("selectedfiles", selectedFiles);
		    
		    // Bound with auto-create for the callbacks and also started. isUploaderRunning counts
		    // only started services, so the start is what makes it see this upload.
		    thisContext.bindService(uploader , mConnection, Context.BIND_AUTO_CREATE);
		    startService(uploader);
		    
		    
		    runOnUiThread(new Runnable(){
    			
    			@Override
    			public void run() {
    				 mUploadButton.setVisibility(View.INVISIBLE);
    				mText.setText("Upload Started");
    				
    			}});
		    		
		    SessionStore.setUploadState("running",  getApplicationContext());
		    		
		   custToast("See Notification Bar");
		    
		    
                }
            }
        });
        // Initial visibility: the upload button and like view show only when the shared session is
        // valid, and the like page is loaded only then.
        runOnUiThread(new Runnable(){
			
			
			public void run() {
				
				mUploadButton.setVisibility(CameraActivity.mFacebook.isSessionValid() ? View.VISIBLE : View.INVISIBLE);
				
				if(CameraActivity.mFacebook.isSessionValid()){
			    likebtn.setVisibility(View.VISIBLE);
				likebtn.loadUrl(APPLIKE);
			
			   } else {
				   likebtn.setVisibility(View.INVISIBLE);
			   }
				
				}});
        
        } 
        catch(Exception e){Log.d(TAG, "Image View Problem");} 
        
        // The auto-upload runs only if the button ended up visible, which requires a valid
        // session. performClick runs the listener immediately.
        if(fromCamera) {
        	
        	if (mUploadButton.getVisibility() == View.VISIBLE)
        	mUploadButton.performClick();
        }
        
        
               		
    }
    

    /**
     * Scans at most 50 running services for the uploader's class name (ignoring case). A service
     * that is only bound has started false and is not counted; the result is false when no match
     * is found.
     */
    public boolean isUploaderRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean isRunning = false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(50)) {
            if ("com.calsalor.UploadProvider".equalsIgnoreCase(service.service.getClassName())) {
                if (service.started){
                    isRunning = true;
                    break;    
                }
            }
        }

        return isRunning;
    }
    
	/**
	 * inSampleSize 2 decodes at half width and height, a quarter of the pixels; for example,
	 * 3264x2448 becomes 1632x1224. Effect 0 picks slideLeft, any other value slideRight, and a
	 * null animation is skipped.
	 */
	private void showPreview(final String pfilename, final int peffect) {
		android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inSampleSize = 2;
		iv = (ImageView) findViewById(R.id.image);
		iv.setImageBitmap(android.graphics.BitmapFactory.decodeFile(pfilename, options));
		Animation slide = peffect == 0 ? slideLeft : slideRight;
		if (slide != null) iv.startAnimation(slide);
	}
	
	/**
	 * Builds a short toast at the top of the screen with a custom TextView: white text on
	 * 0x77000000, a partly transparent black. It posts itself to the UI thread, so callers on any
	 * thread can use it.
	 */
	public void custToast(final String msg) {
	
		 runOnUiThread(new Runnable(){
   			
        	 public void run() {
        		 Toast toast = new Toast(thisContext);
     
        		 TextView theView = new TextView(thisContext);
        		 theView.setBackgroundColor(0x77000000); 
        		 theView.setFadingEdgeLength(4);
        		 theView.setPadding(3,3,3,3);
        		 theView.setTextColor(Color.WHITE);
        		 theView.setText(msg);
        		 toast.setView(theView);
        		 toast.setDuration(Toast.LENGTH_SHORT);
        		
            	 toast.setGravity(Gravity.TOP, 0, 0);
            	 toast.show();
        		 
        	 }});		  
	 
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);

	}
	
	/**
	 * Both buttons share abortYesNo, which acts only on the positive one.
	 */
	private void queryAbort() {
		
		new AlertDialog.Builder(thisContext).setMessage("Abort Uploading?")
        .setPositiveButton("Yes", abortYesNo)
        .setNegativeButton("No", abortYesNo)
        
        .show();
		
	}
	
	private void abortUploading() {
		
		// Does nothing when the queue is empty. Any exception inside is swallowed, which skips the
		// remaining steps including the toast. The uploader is stopped whether or not the bind
		// has connected.
		if(UploadProvider.queueCount() != 0)  {
		
		try {
		
		  // The order is: abort the queue, cancel the uploading notification, stop the service,
		  // then record "stopped".
		  UploadProvider.abortUploads();
		 
	      UploadProvider.mNM.cancel(UploadProvider.UPLOADINGID);
	      stopService(new Intent(getApplicationContext(), UploadProvider.class));
	      SessionStore.setUploadState("stopped", getApplicationContext());
	      
	      custToast("Uploading Aborted");
		    
		
	  } catch(Exception e){}
  }
	}
	/**
	 * Only "Yes" aborts; any other button just closes the dialog.
	 */
	DialogInterface.OnClickListener abortYesNo = new DialogInterface.OnClickListener() {

	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            
	           abortUploading();
	            break;

	        default:
	            
	        	break;                      
	        }
	    }
	};
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
	boolean result = false;
	
		
	// While a started uploader runs, Back is consumed and brings up the abort question. Otherwise
	// the default handling applies, which finishes the activity.
	if (keyCode == KeyEvent.KEYCODE_BACK && isUploaderRunning()) {
		
			 queryAbort();
			 result = true;
		
	}else {
		result = super.onKeyDown(keyCode, event);
	}
		
	return result;
	}

	
}
