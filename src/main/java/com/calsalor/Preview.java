/*
 * Runs a camera preview on a SurfaceView and turns touch gestures and a pinch-zoom model into
 * camera and activity actions. The surface callbacks drive the lifecycle: surfaceCreated opens the
 * rear camera or a front camera and reads its zoom and exposure limits; surfaceChanged picks
 * picture size, preview size, focus mode, flash, scene and effect, then starts the preview;
 * surfaceDestroyed releases the camera. The camera, the last fetched Parameters and the owning
 * CameraActivity are shared by every method, and most setters re-read the parameters from the
 * camera before changing them. Taps start autofocus, whose result comes back through
 * AutoFocusCallBackImpl, while swipes move between frames or open the frame browser.
 */
package com.calsalor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.sonyericsson.zoom.ZoomState;
import com.sprint.hardware.twinCamDevice.FrontFacingCamera;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

class Preview extends SurfaceView implements SurfaceHolder.Callback,Observer {
	private static final String TAG = "Preview";

	/**
	 * Minimum drag in pixels along one axis before a release counts as a swipe rather than a tap.
	 */
	static final int MIN_DISTANCE = 85;
	
	/**
	 * Focus, snapshot and zoom state codes; mZoomState moves between the three zoom codes as
	 * smooth zoom starts, is asked to stop, and stops.
	 */
	private static final int FOCUS_NOT_STARTED = 0;
	private static final int FOCUSING = 1;
	private static final int FOCUSING_SNAP_ON_FINISH = 2;
	private static final int FOCUS_SUCCESS = 3;
	private static final int FOCUS_FAIL = 4;
	private static final int IDLE = 1;
	private static final int SNAPSHOT_IN_PROGRESS = 2;
	private static final int ZOOM_STOPPED = 0;
	private static final int ZOOM_START = 1;
	private static final int ZOOM_STOPPING = 2;
	/**
	 * Bit flags ORed into mUpdateSet; UPDATE_PARAM_ALL is -1, so it sets every bit.
	 */
	private static final int UPDATE_PARAM_INITIALIZE = 1;
	private static final int UPDATE_PARAM_ZOOM = 2;
	private static final int UPDATE_PARAM_PREFERENCE = 4;
	private static final int UPDATE_PARAM_ALL = -1;
	/**
	 * Coordinates of the last press and release, compared on release to classify the gesture.
	 */
	private double downX;
	private double downY;
	private double upX;
	private double upY;	
	public Point screenResolution;
	private int mZoomMax;
	String maxZoomString;
	private boolean zoomSupported;
	private Point cameraResolution;
	private int mZoomValue; // The current zoom value.
	private int mZoomState = ZOOM_STOPPED;
	/**
	 * Zoom index a smooth zoom is heading for; the zoom listener restarts toward it when the
	 * camera stops at another value.
	 */
	private int mTargetZoomValue;
	private final ZoomListener mZoomListener = new ZoomListener();
	private boolean mSmoothZoomSupported = false;
	private int mFocusState = FOCUS_NOT_STARTED;
	private int mStatus = IDLE;
	private int mUpdateSet;
	private ZoomState mState;
	CameraActivity mainparent;
	AutoFocusCallBackImpl autoFocusCallBack;
	SurfaceHolder mHolder = null;
	public Camera camera = null;
	/**
	 * Set to 1 on construction, 2 once surfaceCreated finishes, 3 once surfaceChanged has
	 * configured the camera, and back to 0 on release.
	 */
	public int cameraState = 0;  //off
	/**
	 * usingFrontCamera is true while a front camera is open; frontCameraFailed is set when the
	 * front lookup fell back to the default camera.
	 */
	public boolean usingFrontCamera = false;
	public boolean frontCameraFailed = false;
	
	boolean focusing = false;
	/**
	 * Set while a tap-started autofocus runs, so further taps are ignored and the callback does
	 * not report in-focus to the activity.
	 */
	boolean touchFocusing = false;
	public boolean mPreviewRunning = false;
	/**
	 * Set when the chosen preview size was rejected, so surfaceChanged asks the activity to lay
	 * out the preview from the supported size.
	 */
	boolean mNeedsNewPosition = false;
	/**
	 * Most recently fetched parameters. Most methods replace this with a fresh copy from the
	 * camera before editing, so edits that were never sent are lost.
	 */
	public Camera.Parameters parameters;

	Preview(Context context) {
		super(context);
		cameraState=1;
		// The context must be a CameraActivity; the cast throws for any other context.
		mainparent = (CameraActivity)context;
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Push-buffer surfaces are what camera preview needs on older platform versions; later
		// versions ignore this setting.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		autoFocusCallBack = new AutoFocusCallBackImpl();
		// Caches the display size now, while mainparent is set, for later layout math in
		// getLayoutSize and restoreWindow.
		getScreenResolution();
		
		setLongClickable(true); 
        //OnTouchListener & detecting the direction of each swipe gesture
        setOnLongClickListener(new OnLongClickListener() {
        // Returning true consumes the long press so it has no further effect.
        public boolean onLongClick(View v) {
            return true;
        }
        });
        
		this.setOnTouchListener(new OnTouchListener() {
		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction())
				{	case MotionEvent.ACTION_DOWN:
				        downX = event.getX();
				        downY = event.getY();
				    	break;
	    			case MotionEvent.ACTION_UP:
	    				upX = event.getX();
				        upY = event.getY();
				        // deltaX is positive when the finger moved left: a press at x 300 and
				        // release at x 100 gives 200, which passes 85 and, with frames on, calls
				        // onRightToLeftSwipe to show the next frame.
				        double deltaX = downX - upX;
				        double deltaY = downY - upY;
				        // The horizontal test comes first, so a long horizontal drag while frames
				        // are off skips the vertical and tap branches and is consumed with no
				        // action.
				        if (Math.abs(deltaX) > MIN_DISTANCE){
				        	if (CameraActivity.useFrames) {
				        		if (deltaX < 0) { onLeftToRightSwipe();}
				        		if (deltaX > 0) { onRightToLeftSwipe();}
				        		try {
									Thread.sleep(16);
								} catch (InterruptedException e) {
								}
			      				return true;
				        	}
				        }else if (Math.abs(deltaY) > MIN_DISTANCE){
			                // top or down
			                if (deltaY < 0) { onTopToBottomSwipe();
			                
			                }
			                if (deltaY > 0) { onBottomToTopSwipe();}
			      			return true;
			            }
				        else {
				        	// A release within 85 pixels on both axes is a tap; it starts a focus
				        	// only when scanning is on and no tap focus is already pending.
				        	if (mainparent != null) {
		            			if (mainparent.useScan){
		            				if (!touchFocusing) {
		            					touchFocusing = true;
		            					doFocus("Focusing");
		            				}
		            			}
				        	}
			      			return true;
				        }
			      		break;
				}
		      	return true;
			}
		});	
		}
	
    public final void setZoomChangeListener(Camera.OnZoomChangeListener listener){}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

/**
 * Looks up the camera count, CameraInfo and open(int) by reflection, so a platform lacking them
 * only logs the exception and drops to the default Camera.open() below.
 */
private Camera openFrontFacingCamera()
{
    int cameraCount = 0;
    Camera cam = null;
    Object cameraInfo = null;

    try{
        Class<?> cameraClass = Class.forName("android.hardware.Camera");
        Method cameraCountMethod = cameraClass.getMethod("getNumberOfCameras");
        if(cameraCountMethod != null)
           cameraCount = (Integer) cameraCountMethod.invoke(null, null);
        Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
        if(cameraInfoClass != null)
        	cameraInfo = cameraInfoClass.newInstance();
        Field cameraFacing = null;
         if(cameraInfo != null) {
        	 cameraFacing = cameraInfo.getClass().getField("facing");
         }
      
        Method getCameraInfoMethod = cameraClass.getMethod("getCameraInfo",Integer.TYPE, cameraInfoClass);
        if(getCameraInfoMethod != null && cameraInfoClass != null && cameraFacing != null) {
        	// Each index is queried into the same CameraInfo object, and each front-facing index
        	// found is opened in turn.
        	for (int camIdx = 0; camIdx < cameraCount; camIdx++ )
            {
                getCameraInfoMethod.invoke(null, camIdx, cameraInfo);
               
                int facing = cameraFacing.getInt(cameraInfo);
                if(facing  == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            		try {
            			Method cameraMethod = cameraClass.getMethod("open",Integer.TYPE);
            			if(cameraMethod != null) {
            				cam = (Camera) cameraMethod.invoke(null,camIdx);
            			}
            		} catch (RuntimeException e) {
            			Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
            		}
                }
            }
        }
    }catch (ClassNotFoundException  e){
       Log.e(TAG, "ClassNotFoundException" + e.getLocalizedMessage());
    }catch (NoSuchMethodException e){
       Log.e(TAG, "NoSuchMethodException" + e.getLocalizedMessage());
    }
    catch (NoSuchFieldException e){
        Log.e(TAG, "NoSuchFieldException" + e.getLocalizedMessage());
     }catch (IllegalAccessException e){
        Log.e(TAG, "IllegalAccessException" + e.getLocalizedMessage());
     }catch (InvocationTargetException e) {
       Log.e(TAG, "InvocationTargetException" + e.getLocalizedMessage());
     }catch (InstantiationException e) {
       Log.e(TAG, "InstantiationException" + e.getLocalizedMessage());
     }catch (SecurityException e) {
       Log.e(TAG, "SecurityException" + e.getLocalizedMessage());
     }
    // Fallback to the default camera clears usingFrontCamera and records frontCameraFailed; if
    // that open also throws, null is returned with usingFrontCamera still true.
    usingFrontCamera = true;
    if (cam == null) {
    	try {
   	 		cam = Camera.open();
   	 		usingFrontCamera = false;
   	 		frontCameraFailed = true;
   	 	}
   	 	catch (RuntimeException e) {
			Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
		}
    }
    return cam;
}

/*
 * Checks whether the Sprint front-facing camera class is available.
 */
private boolean isSprintFFCAvailable() {
	try
	{
		Class.forName("com.sprint.hardware.twinCamDevice.FrontFacingCamera");
	} catch( Exception e)
	{
		return false;
	}

	return true;
}
    public void surfaceCreated(SurfaceHolder holder) {
    	mHolder = holder;
    	mPreviewRunning = false;
    	
        // The Surface has been created, acquire the camera and tell it where
        // to draw.
        try {
        	// Front path: the vendor front-camera class is used when it can be loaded, otherwise
        	// the reflective lookup.
        	if (!mainparent.useMainCamera) {
        		if (isSprintFFCAvailable()){
        			camera = FrontFacingCamera.getFrontFacingCamera();
        			usingFrontCamera = true;
        		}
        		else {
        			camera = openFrontFacingCamera();
        		}
            	try {
                    parameters = camera.getParameters();  
                    // Asks for a 640x480 preview; failures here are swallowed so the camera keeps
                    // whatever size it had.
                    parameters.setPreviewSize(640,480);
            	}catch (Exception ex) { }
        		try {camera.setParameters(parameters);} catch (Exception ex) { }
        		
        		// The front preview starts here. A null camera from the lookup makes startPreview
        		// throw, which lands in the same toast-and-finish exit.
        		mPreviewRunning = true;
        		try {camera.startPreview();} 
        		catch(Throwable t) { 
        			mPreviewRunning = false;
                	mainparent.custToast("Camera not available");
            		
                	mainparent.finish();
                	return;
        		}
        	} else {
        		// Main path: an open failure toasts, finishes the activity and returns before
        		// cameraState reaches 2.
        		try { 
        			camera = Camera.open(); 
        			parameters = camera.getParameters();
        			camera.setParameters(parameters);
        		}
        		catch (RuntimeException e) {  
        			mainparent.custToast("Camera not available");
        			mainparent.finish();
                	return;
        		}
        		try { parameters = camera.getParameters(); } catch (Exception ex) { }
        		usingFrontCamera = false;
        	}

        	// Display orientation 0 is requested; devices that reject it are ignored.
        	try { camera.setDisplayOrientation(0); } 
        	catch (Exception ex) {  }

    		// The orientation key is written as a raw string and sent only after the activity has
    		// adjusted its default preview.
    		parameters = camera.getParameters(); parameters.set("orientation", "landscape");
            mainparent.adjustDefaultPreview();
        	
        	try { camera.setParameters(parameters); } 
        	catch (Exception ex) {  }
            // An IOException from setPreviewDisplay skips the zoom and exposure reads below, yet
            // cameraState still becomes 2.
            camera.setPreviewDisplay(mHolder);

            camera.setZoomChangeListener(mZoomListener);
            parameters = camera.getParameters();
            // Zoom support and the maximum zoom index are read once here; setZoomText, zoommax and
            // zoomin rely on mZoomMax.
            zoomSupported = parameters.isZoomSupported();
            maxZoomString = parameters.get("max-zoom");
            mZoomMax = parameters.getMaxZoom();
            // The camera's starting exposure compensation seeds the activity's brightness value.
            mainparent.brightness = parameters.getExposureCompensation();
            focusing = false;
    		mainparent.setPreviewLayout();
            setZoomText(0);
        } catch (IOException exception) {
        }
        cameraState = 2; //on
    }

    private void setZoomText(int cZoom) {
    	if (mainparent != null) {
	    	// Shows the zero-based index one-based: index 0 with mZoomMax 30 displays " 1 x 31 ".
	    	String zText = " " + Integer.toString(cZoom + 1) + " x " + Integer.toString(mZoomMax + 1) + " ";
	    	mainparent.zoomText.setText(zText);
    	}
    }
    
    private void setBrightText(int cBright) {
    	if (mainparent != null) {
	    	String bText = "  " + Integer.toString(cBright) + "  ";
	    	mainparent.brightText.setText(bText);
    	}
    }
    /**
     * Maps a device orientation in degrees to a picture rotation: 10 gives 90, 100 gives 180, 200
     * gives 270, 300 gives 0, and ORIENTATION_UNKNOWN gives 0.
     */
    private int getRotationAngle(int orientation)
    {
		int result = 0;
		if (orientation == android.view.OrientationEventListener.ORIENTATION_UNKNOWN) {
			result = 0;
		}
		else if ((orientation > 315 || orientation <= 45)) {
       	   result = 90;
        }
        else if (orientation > 45 && orientation <= 135) {
        	result = 180;
        }
        else if (orientation > 135 && orientation <= 225) {
       		result = 270;
        }
        else if (orientation > 225 && orientation <= 315) {
       		result = 0;
        }
		return result;
    }

    /**
     * Snaps to the nearest right angle: 50 becomes 95 / 90 = 1, so 90; 330 becomes 375 / 90 = 4,
     * so 360, which wraps to 0.
     */
    private int roundOrientation(int orientation) {
        return ((orientation + 45) / 90 * 90) % 360;
    }
    
   /**
     * The orientation parameter should be in [0,359].
     * 0 is reference point.
     *
     * @param mOrientation The current orientation, supplied by the orientation event listener.
     * @return The proper orientation for the camera, in degrees.
     */
    private int getCameraRotation(int mOrientation) {
        // Rear camera mirrors the angle (90 gives 270); front camera keeps it (90 stays 90).
        final int rotation;

        if (!usingFrontCamera)
            rotation = (360 - mOrientation) % 360;
        else
            rotation = mOrientation % 360;

        return rotation;
    }

    
    public void doFocus(String response)
    {
    	// Rotation is written before any focus so the next picture carries it. With no camera,
    	// camstate and a pending tap focus are reset.
    	int angle = getRotationAngle(mainparent.curOrientation);
    	if (camera == null) {
    		mainparent.camstate = 0;
    		touchFocusing = false;
    	}
    	else {
            try {
                parameters = camera.getParameters();  
                parameters.setRotation(angle);
                camera.setParameters(parameters);
            } catch (Exception ex) { }
		
			if (!mainparent.useScan)
			{
				// no autofocus in use, report focused right away
				mainparent.inFocus();
			}
			else if (!mainparent.longClickMode) {
				// Only the exact word "Focusing", in any case, is spoken and followed by
				// autofocus; any other response goes to sayAndListen and no autofocus starts from
				// here.
				if (response.equalsIgnoreCase("Focusing")) {
	    			mainparent.saySomethingNow(response);
	    			doAutoFocus();
				}
				else {
					mainparent.sayAndListen(response, mainparent);
				}
			}
			else {
				// Long-click mode focuses without speaking.
				doAutoFocus();
			}
    	}
    }
    
    /**
     * Shows the focusing indicator unless stealth mode is on, hides the result indicators, then
     * asks the camera to autofocus.
     */
    void doAutoFocus(){
    	
        try { 
        	focusing = true;
        	if (mainparent.stealthOpt == 0) {mainparent.focusing.setVisibility(VISIBLE);}
        	mainparent.focused.setVisibility(INVISIBLE); 
    		mainparent.focusfailed.setVisibility(INVISIBLE);
            // A fresh callback object is made for each focus run; UI failures above are swallowed
            // so the autofocus request still goes out.
            autoFocusCallBack = new AutoFocusCallBackImpl();
        } catch (Exception ex) { }
        // If autoFocus throws, no callback comes, so focusing and a tap focus are cleared here.
        try { camera.autoFocus(autoFocusCallBack); } catch(Exception ex) { focusing = false; touchFocusing = false; mainparent.custToast("Auto Focus Problem"); } 	
    }
    
    @Override
    protected void onWindowVisibilityChanged (int visibility) {
		try { super.onWindowVisibilityChanged(visibility); } catch (Exception ex) { }
    }
  
    /**
     * Stops and releases the camera once, guarded by the null check, and detaches this view from
     * the holder.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
        // Because the CameraDevice object is not a shared resource, it's very
        // important to release it when the activity is paused.
        if (camera != null) {
            try {
            	camera.setPreviewCallback(null);
            	camera.stopPreview();
            	camera.release();
            } catch (Exception ex) { }
            camera = null;
        	if (mHolder != null) {
                mHolder.removeCallback(this);
        	}
        	mHolder = null;
        	cameraState = 0; //off
           // With mainparent cleared, the null checks in setZoomText, setBrightText and the focus
           // callback's success branch turn those into no-ops.
           mainparent = null;
        }
    }

    /**
     * Picks a preview size matching the chosen picture's aspect, then fits that aspect into the
     * screen minus padding, and returns the size with its width and height overwritten by the
     * fitted values.
     */
    public Camera.Size getLayoutSize() {
		// Width padding is twice the activity rectangle's width; one specific device model also
		// reserves 48 pixels of height.
		int wPadding = mainparent.mRectangle.getWidth() * 2;
		int hPadding = 0;
			if (Build.MANUFACTURER.compareToIgnoreCase("Motorola") == 0 && Build.MODEL.compareToIgnoreCase("Xoom") == 0) {
				hPadding = 48;
			}
        getScreenResolution();
		parameters = camera.getParameters();
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        Camera.Size currentPictureSize = parameters.getPictureSize();
        int res = 0;
        // 0 is largest 

        if (mainparent.useMainCamera) {
        	// The resolution preference is an index into the supported picture sizes, with -1
        	// meaning index 0; an index beyond the list keeps the camera's current picture size.
        	res = mainparent.mainResolution;
        	if (res == -1) res = 0;
        }
        else {
        	res = mainparent.secondResolution;
        	if (res == -1) res = 0;
        }
        if (supportedPictureSizes != null && supportedPictureSizes.size() >= res+1) {
        	currentPictureSize = supportedPictureSizes.get(res);
        }
 
        // Aspect is rounded to two places so 4:3 sizes compare as 1.33.
        float pictureAspect = Math.abs((float) currentPictureSize.width)/Math.abs((float) currentPictureSize.height);
        pictureAspect = DoRound(pictureAspect, 2);
        Camera.Size currentPreviewSize = parameters.getPreviewSize();
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        // A preview size replaces the current one when its width-based distance beats the best so
        // far and its rounded aspect is within 0.05 of the picture's; currentDelta shrinks with
        // each accepted size.
        float currentDelta = Math.abs((float) screenResolution.x - wPadding);
        if (supportedPreviewSizes != null) {
        	for (Camera.Size vsize : supportedPreviewSizes) {
        		float delta = Math.abs(currentDelta - vsize.width);
        		float previewAspect = Math.abs((float) vsize.width)/Math.abs((float) vsize.height);  previewAspect = DoRound(previewAspect, 2);
        		if (delta < currentDelta && Math.abs(pictureAspect - previewAspect) < 0.05) {
        			currentDelta = delta;
        			currentPreviewSize = vsize;
        		}
        	}
        }
        // Fitting example: a 2048x1536 picture (1.33) on a 1280x800 screen with 200 width padding
        // gives width 1080, height 1080 / 1.33 = 812, capped to 800, then width 800 * 1.33 = 1064.
        int sWidth = currentPictureSize.width;  int sHeight = currentPictureSize.height;
		int wMax = screenResolution.x - wPadding; int hMax = screenResolution.y - hPadding;
		if (sWidth > wMax) {sWidth = wMax;}
		sHeight = (int)(Math.abs((float) sWidth)/pictureAspect);
		if (sHeight > hMax) {sHeight = hMax;}
		sWidth = (int)(Math.abs((float)sHeight)*pictureAspect);
        currentPreviewSize.width = sWidth;  currentPreviewSize.height = sHeight; 
        return currentPreviewSize;
    }
    
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }
  
    /**
     * A null list means the feature is unsupported.
     */
    private static boolean isSupported(String value, List<String> supported) {
        return supported == null ? false : supported.indexOf(value) >= 0;
    }
    
    /**
     * Reconfigures a stopped camera for the new surface size and restarts the preview; the steps
     * run in order because each setParameters call may reject the previous choice.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	if (camera != null) {
    		// The preview is stopped first so size changes can be applied.
    		parameters = camera.getParameters();  mNeedsNewPosition = false;
    		if (mPreviewRunning) { camera.stopPreview(); mPreviewRunning = false; }

    		List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
    		Camera.Size currentPictureSize = parameters.getPictureSize();
    		int res = 0;
    		// 0 is largest 

    		if (mainparent.useMainCamera) {
    			res = mainparent.mainResolution;
    			if (res == -1) res = 0;
    		}
    		else {
    			res = mainparent.secondResolution;
    			if (res == -1) res = 0;
    		}
    		if (supportedPictureSizes != null && supportedPictureSizes.size() >= res+1) {
    			currentPictureSize = supportedPictureSizes.get(res);
    		}
    		// If the JPEG format, quality or picture size is rejected, this returns with a toast
    		// and the preview left stopped.
    		try {
    			parameters.setPictureFormat(ImageFormat.JPEG);
    			parameters.setJpegQuality(mainparent.qualopt);
    			parameters.setPictureSize(currentPictureSize.width, currentPictureSize.height);
    			camera.setParameters(parameters);
    		}
    		catch (Exception ex) {
    			Log.i("Camera", "Picture Size Not Set");
    			mainparent.custToast("Unable to set picture size"); return;
    		}
    		float pictureAspect = Math.abs((float) currentPictureSize.width)/Math.abs((float) currentPictureSize.height);
    		pictureAspect = DoRound(pictureAspect, 2);
    		Camera.Size currentPreviewSize = parameters.getPreviewSize();
    		List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
    		// Preview search starts with a distance of w: for w 800 and 4:3 sizes 640x480 then
    		// 800x600, 640 is taken at distance 160, then 800 at distance 0. Sizes of another
    		// aspect, such as 1.78 against 1.33, are skipped.
    		float currentDelta = Math.abs((float) w);
    		if (supportedPreviewSizes != null) {
    			for (Camera.Size vsize : supportedPreviewSizes) {
    				float delta = Math.abs((float) w - vsize.width);
    				float previewAspect = Math.abs((float) vsize.width)/Math.abs((float) vsize.height);  previewAspect = DoRound(previewAspect, 2);
    				if (delta < currentDelta && Math.abs(pictureAspect - previewAspect) < 0.05) {
    					currentDelta = delta;
    					currentPreviewSize = vsize;
    				}
    			}
    		}

    		// Scanning on the main camera needs auto focus; if it is unsupported or rejected,
    		// scanning is switched off.
    		if (mainparent.useScan && mainparent.useMainCamera) {
    			String focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
    			if (isSupported(focusMode, parameters.getSupportedFocusModes())) {
    				parameters.setFocusMode(focusMode);
    			}
    			else {
    				mainparent.useScan = false;
    			}
            	try { camera.setParameters(parameters); } catch (Exception ex) { mainparent.useScan = false; }
    		}
    		else {
    			// Otherwise infinity focus is preferred; if unsupported, the current mode is kept,
    			// and a null or auto mode turns scanning on.
    			String focusMode = Camera.Parameters.FOCUS_MODE_INFINITY;
    			if (isSupported(focusMode, parameters.getSupportedFocusModes())) {
    				parameters.setFocusMode(focusMode);
    			}
    			else {
    				focusMode = parameters.getFocusMode();
    				if (focusMode == null) {mainparent.useScan = true;
    					focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
    				}
    				else if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) {mainparent.useScan = true;}
    				parameters.setFocusMode(focusMode);
    			}
            	// If the chosen mode is rejected, fixed focus is tried, then auto; scanning is
            	// turned on only when auto is accepted.
            	try { camera.setParameters(parameters); 
            	} catch (Exception ex) { 
            		try { 
            			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_FIXED);  
                    	camera.setParameters(parameters); 
            		} 
            		catch (Exception ex1) { 
            			boolean okback = false;
            			try { 
                			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);  
                        	camera.setParameters(parameters);
                        	okback = true;
                		} 
                		catch (Exception ex2) { }
            			if (okback) {mainparent.useScan = true;}
            		}                				
            	}
    		}
    		// Applies the chosen preview size; a rejection sets mNeedsNewPosition after one more
    		// attempt.
    		parameters.setPreviewSize(currentPreviewSize.width, currentPreviewSize.height);
    		if (Build.MANUFACTURER.compareToIgnoreCase("Motorola") == 0 && Build.MODEL.compareToIgnoreCase("Xoom") == 0 && usingFrontCamera) {
    			parameters.setPreviewSize(currentPreviewSize.width, currentPreviewSize.height);
    		}
    		boolean previewAccepted = false;
    		try {camera.setParameters(parameters); previewAccepted = true; } catch (Exception ex) { }
    		if (!previewAccepted) {
    			parameters.setPreviewSize(currentPreviewSize.width, currentPreviewSize.height);
    			try {camera.setParameters(parameters); } catch (Exception ex) { }
    			mNeedsNewPosition = true;
            }
    		// Records the size now held in the parameters for the activity to read.
    		lastPreviewSize = parameters.getPreviewSize();
        	// setFlash, setScene and setEffects each replace parameters with the camera's current
        	// copy, so the re-reads keep the field in step.
        	setFlash(mainparent.flashopt);
            try { parameters = camera.getParameters(); } catch (Exception ex) { }
        	setScene(mainparent.sceneopt);
            try { parameters = camera.getParameters(); } catch (Exception ex) { }
            try { camera.setPreviewDisplay(holder); } catch (Exception ex) { }
    		// Only after a rejected preview size does the activity lay out from the supported size
    		// chosen above.
    		if (mNeedsNewPosition) {mainparent.setPreviewFromSupported(currentPreviewSize);}	
        	setEffects(mainparent.effectsopt);
            try { parameters = camera.getParameters(); } catch (Exception ex) { }
            // Marks the camera ready and tells the activity before the preview starts; a start
            // failure toasts and finishes the activity.
            cameraState = 3; //camera ready
            mainparent.sayCameraReady();

    		mPreviewRunning = true;
    		try {camera.startPreview(); } 
    		catch(Throwable t)
    		{
        		mPreviewRunning = false;
            	mainparent.custToast("Camera not available");    
            	mainparent.finish();
    		}
    	}
    }
    
    /**
     * Resizes the activity window to the cached screen resolution.
     */
    public void restoreWindow() { mainparent.getWindow().setLayout(screenResolution.x, screenResolution.y); }
    
    /**
     * True only when no snapshot is recorded and no focus run has been started.
     */
    private boolean isCameraIdle() {
        return mStatus == IDLE && mFocusState == FOCUS_NOT_STARTED;
    }

    /**
     * Writes mZoomValue into the cached parameters; failures are ignored.
     */
    private void updateCameraParametersZoom() {
        parameters.setZoom(mZoomValue);
    	try { camera.setParameters(parameters); } catch (Exception ex) { }
    }
    
    /**
     * Pending flags are ORed in and then cleared; only zoom is applied, and with no camera the
     * flags are dropped.
     */
    private void setCameraParametersWhenIdle(int additionalUpdateSet) {
        mUpdateSet |= additionalUpdateSet;
        if (camera == null) {
            // We will update all the parameters when we open the camera. So we
            // don't need to update now.
            mUpdateSet = 0;
        } else {

            updateCameraParametersZoom();

            mUpdateSet = 0;
        }
    }

    /**
     * With smooth zoom, a new target during a running zoom requests a stop and the listener later
     * restarts toward it; from rest at 2, index 5 starts a smooth zoom to 5. Without smooth zoom,
     * the index is applied at once.
     */
    private void smoothZoom(int index) {
        if (mSmoothZoomSupported) {
            if (mTargetZoomValue != index && mZoomState != ZOOM_STOPPED) {
                mTargetZoomValue = index;
                if (mZoomState == ZOOM_START) {
                    mZoomState = ZOOM_STOPPING;
                    camera.stopSmoothZoom();
                }
            } else if (mZoomState == ZOOM_STOPPED && mZoomValue != index) {
                mTargetZoomValue = index;
                camera.startSmoothZoom(index);
                mZoomState = ZOOM_START;
            }
        } else {
            mZoomValue = index;
            setCameraParametersWhenIdle(UPDATE_PARAM_ZOOM);
        }
        setZoomText(index);
	}
    
    
    /**
     * Registered on the camera in surfaceCreated; it receives smooth zoom progress and drives
     * mZoomState.
     */
    private final class ZoomListener
	implements Camera.OnZoomChangeListener {
    	@Override
    	public void onZoomChange(int value, boolean stopped, Camera camera) {
    		Log.v(TAG, "Zoom changed: value=" + value + ". stopped=" + stopped);
    		mZoomValue = value;

            // Update the parameters here because we have equipped a callback
            // for onZoomChange which is called after each smooth zoom.
    		parameters.setZoom(value);
    		// When a stop arrives short of the target, for example 3 while the target is 5, a new
    		// smooth zoom to 5 starts; otherwise the zoom is at rest.
    		if (stopped && mZoomState != ZOOM_STOPPED) {
    			if (value != mTargetZoomValue) {
    				camera.startSmoothZoom(mTargetZoomValue);
    				mZoomState = ZOOM_START;
    			} else {
    				mZoomState = ZOOM_STOPPED;
    			}
    		}
    	}
    }


    /**
     * The value is clamped to [1, mZoomMax], rounded to one decimal and written as the raw "zoom"
     * string, so 2.345 becomes "2.3". Parameters are sent only when that string differs from the
     * current one, and never to a camera without a "zoom" parameter.
     */
    public void zoomby(float value)
    {
		if (camera != null) {
	        parameters = camera.getParameters();
			if (value > mZoomMax) {value = mZoomMax;}
			if (value < 1) {value = 1;}
			value = DoRound(value, 1);
			String svalue = String.valueOf(value);
			String gvalue = parameters.get("zoom");
			if (gvalue != null && !gvalue.equalsIgnoreCase(svalue)) {
				parameters.set("zoom", svalue);
				camera.setParameters(parameters);
			}
		}
    }

    /**
     * Sets exposure compensation to the camera's maximum and shows it; a rejected value is still
     * displayed.
     */
    public void brightMax() {
    	parameters = camera.getParameters();
        int max = parameters.getMaxExposureCompensation();
		try { parameters.setExposureCompensation(max);
			camera.setParameters(parameters); } 
			catch(Exception ex) { }
        setBrightText(max);

    }
    
    public void brightMin() {
    	parameters = camera.getParameters();
        int min = parameters.getMinExposureCompensation();
		try { parameters.setExposureCompensation(min);
			camera.setParameters(parameters);} 
			catch(Exception ex) { }
        setBrightText(min);
    }    

    /**
     * Raises exposure compensation by one step and returns the new value: max 2 and current 1 give
     * 2. At the limit it says "limit" and returns the unchanged value.
     */
    public int bumpBrightness()
    {
    	parameters = camera.getParameters();
        int max = parameters.getMaxExposureCompensation();
        int cur = parameters.getExposureCompensation();
        if (cur < max) {
        	cur = cur + 1;
			// A rejected value makes the method return and display 0.
			try { parameters.setExposureCompensation(cur);
				camera.setParameters(parameters); }
				catch(Exception ex) {cur = 0; }
        	setBrightText(cur);
        }
        else
        {
        	mainparent.saySomething("limit");
        }
		return cur;
  }  
    
    /**
     * Lowers exposure compensation by one step with the same limit and failure rules as
     * bumpBrightness.
     */
    public int decBrightness()
    {
    	parameters = camera.getParameters();
        int min = parameters.getMinExposureCompensation();
        int cur = parameters.getExposureCompensation();
        if (cur > min) {
        	cur = cur - 1;
			try { parameters.setExposureCompensation(cur);
				camera.setParameters(parameters);} 
				catch(Exception ex) {cur = 0; }
        	setBrightText(cur);
        }
        else
        {
        	mainparent.saySomething("limit");
        }
        return cur;
    }  
    
    /**
     * Maps the flash option 0 to 4 onto a flash mode; any other value leaves the mode as it was,
     * but the parameters are still sent.
     */
    public void setFlash(int flashopt)
    {
		if (camera != null) {
			boolean needsRedo = false;
	    	parameters = camera.getParameters();
	    	// A front camera always gets flash off, whatever the option.
	    	if (usingFrontCamera) {
	    		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);  // flash and front camera never
	    	}
	    	else {
		        switch(flashopt)
		        {
		        case 0: // OFF
		        	parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		        	break;
		        case 1: // ON
		        	// In stealth mode, on, auto and torch return without sending anything, so the
		        	// previous flash mode stays.
		        	if (mainparent.stealthOpt == 1) { return; }
		        	else {
		        		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		        	}
		        	break;
		        case 2: // AUTO
		        	if (mainparent.stealthOpt == 1) { return; }
		        	else {
		        	parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);	
		        }
		        	break;
		        case 3: // RED EYE
		        	parameters.setFlashMode(Camera.Parameters.FLASH_MODE_RED_EYE);
		        	break;
		        case 4: // FLASHLIGHT
		        	if (mainparent.stealthOpt == 1) { return; }
		        	else {
		        		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		        	}
		        	break;
		        }
	    	}
        	// If the mode is rejected, a fresh copy with flash off is sent for the rear camera;
        	// the front camera keeps the camera's current settings.
        	try { camera.setParameters(parameters); } 
			catch (Exception ex) {parameters = camera.getParameters(); 
				if (!usingFrontCamera) {parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF); needsRedo = true;}
			}
			if (needsRedo) {try { camera.setParameters(parameters); } catch (Exception ex) { }}
        }
    }

    /**
     * Maps scene option 0 to 14 onto a scene mode; a rejected mode makes it re-read the camera's
     * current parameters and send them back.
     */
    public void setScene(int sceneopt)
    {
		boolean needsRedo = false;
		if (camera != null) {
	    	parameters = camera.getParameters();
	        switch(sceneopt)
	        {
	        case 0: // Auto
	        	parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
	        	break;
	        case 1: // Sports
				parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SPORTS);
	        	break;
	        case 2: // Barcode
				parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BARCODE);
	        	break;
	        case 3: // Beach
				parameters.setSceneMode(Camera.Parameters.SCENE_MODE_BEACH);
	        	break;
	        case 4: // CandleLight
	        	parameters.setSceneMode(Camera.Parameters.SCENE_MODE_CANDLELIGHT);
	        	break;
	        case 5: // Fireworks
	        	parameters.setSceneMode(Camera.Parameters.SCENE_MODE_FIREWORKS);
	        	break;
	        case 6: // Landscape
	        	parameters.setSceneMode(Camera.Parameters.SCENE_MODE_LANDSCAPE);
	        	break;
	        case 7: // Night
	        	parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
	        	break;
	        case 8: // Night Portrait
	        	parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT_PORTRAIT);
	        	break;
	        case 9: // Party
	        	parameters.setSceneMode(Camera.Parameters.SCENE_MODE_PARTY);
	        	break;
	        case 10: // Portrait
	        	parameters.setSceneMode(Camera.Parameters.SCENE_MODE_PORTRAIT);
	        	break;
	        case 11: // Snow
	        	parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SNOW);
	        	break;
	        case 12: // Steady Photo
	        	parameters.setSceneMode(Camera.Parameters.SCENE_MODE_STEADYPHOTO);
	        	break;
	        case 13: // Sunset
	        	parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SUNSET);
	        	break;
	        case 14: // Theater
	        	parameters.setSceneMode(Camera.Parameters.SCENE_MODE_THEATRE);
	        	break;
	        // An unknown option leaves the scene mode unchanged.
	        default:
	        }
        	try { camera.setParameters(parameters); } catch (Exception ex) { parameters = camera.getParameters(); needsRedo = true; }
        	if (needsRedo) {try { camera.setParameters(parameters); } catch (Exception ex) { }}
	    }
    }

    /**
     * Applies a named color effect; a rejected name resets the activity's effect option to "none"
     * and resends the camera's current parameters.
     */
    public void setEffects(String effectsopt)
    {
		boolean needsRedo = false;
		if (camera != null) {
	    	parameters = camera.getParameters();
	    	try {
	        	parameters.setColorEffect(effectsopt);
	        	camera.setParameters(parameters); 
	    	} catch (Exception ex) { 
	    			parameters = camera.getParameters(); mainparent.effectsopt = "none"; needsRedo = true;
        	}
        	if (needsRedo) {try { camera.setParameters(parameters); } catch (Exception ex) { }}
	    }  
    }

    /**
     * Both go through smoothZoom, so the zoom text is updated as well.
     */
    public void zoommax()
    {
    	smoothZoom(mZoomMax);
    }
    
    public void zoomclear()
    {
    	smoothZoom(0);
    }    

    /**
     * Steps one index from the camera's current zoom; at mZoomMax (or 0 for zoomout) it says
     * "limit" instead.
     */
    public void zoomin()
    {
    	parameters = camera.getParameters();
        int zoom = parameters.getZoom();

        if (zoom < mZoomMax) { smoothZoom(zoom + 1); }
        else { mainparent.saySomething("limit"); }
    }

    public void zoomout()
    {
    	parameters = camera.getParameters();
        int zoom = parameters.getZoom();
        
        if (zoom > 0) { smoothZoom(zoom - 1); }
        else { mainparent.saySomething("limit"); }
    }
    
    /**
     * Rounds to the given decimal places: 1.7777 with 2 becomes 177.77, rounds to 178 and gives
     * 1.78. A 4:3 size gives 1.33.
     */
    private float DoRound(float value, int places) {
        float p = (float)Math.pow(10,places);
        return Math.round(value * p) / p;
      }

    /**
     * The size is read once from the default display and cached; later calls return the cached
     * point even if the display changes.
     */
    private Point getScreenResolution() {
    	if (screenResolution == null) {
	    	WindowManager manager = (WindowManager) mainparent.getSystemService(Context.WINDOW_SERVICE);
	        Display display = manager.getDefaultDisplay();
	        screenResolution = new Point(display.getWidth(), display.getHeight());
    	}
        return screenResolution;
    }

    /**
     * Preview size last applied by surfaceChanged.
     */
    public Camera.Size lastPreviewSize;

	 /**
	  * Moves this observer from the previous ZoomState to the new one so only one state drives the
	  * zoom; a null state throws.
	  */
	 public void setZoomState(ZoomState state) {
	        if (mState != null) mState.deleteObserver(this);
	        mState = state;
	        mState.addObserver(this);
	        invalidate();
	    }
	 

	@Override
	public void update(Observable observable, Object data) {
		// The observable must be a ZoomState; the cast throws for any other type.
		float zoom = ((ZoomState) observable).getZoom();
		// The pinch level goes to zoomby as it is; zoomby clamps it to the camera's range.
		Log.w("Zoom", Float.toString(zoom));
		zoomby(zoom);	
	}

	/**
	 * Right-to-left shows the next frame, left-to-right the prior one, bottom-to-top opens the
	 * frame browser, and top-to-bottom only logs.
	 */
	public void onRightToLeftSwipe(){
	    mainparent.showNextFrame();
	}


	public void onLeftToRightSwipe(){
	    mainparent.showPriorFrame();
	}

	public void onTopToBottomSwipe(){
        Log.e(TAG, "Swipe");
	}

	public void onBottomToTopSwipe(){
		Log.e(TAG, "Swipe");
		mainparent.framesBrowser();
	}
	
	/**
	 * Handles the camera's autofocus result, updating the focus indicators and telling the
	 * activity whether focus succeeded.
	 */
	private class AutoFocusCallBackImpl implements Camera.AutoFocusCallback {

	@Override
		public void onAutoFocus(boolean success, Camera camera) 
		{
			// On success the focused indicator is shown unless in stealth mode, then hidden again
			// in the same call once the state is cleared.
			if (success) 
			{
	    		if (mainparent != null) {
		        if (mainparent.stealthOpt == 0) {mainparent.focused.setVisibility(VISIBLE); }
		        mainparent.focusing.setVisibility(INVISIBLE);
		        mainparent.focusfailed.setVisibility(INVISIBLE);

		        // Only a focus not started by a tap is reported as in focus.
		        if (!touchFocusing) {mainparent.inFocus(); }
				focusing = false; touchFocusing = false;
				mainparent.focused.setVisibility(INVISIBLE);
				Log.d(TAG, "Autofocus");
	    		}
				
			} 
			else 
			{
				// On failure the activity is told out-of-focus and the failed indicator is shown
				// unless in stealth mode; focusing is not reset on this branch.
				Log.d(TAG, "Autofocus");
				mainparent.outFocus(); touchFocusing = false; if (mainparent.stealthOpt == 0) {mainparent.focusfailed.setVisibility(VISIBLE); }
				
			    mainparent.focused.setVisibility(INVISIBLE);
		        mainparent.focusing.setVisibility(INVISIBLE);
			} 
		}
	}
}
