/*
 * Handles the broadcasts it is registered for: when CameraActivity.hardlaunch is set, it stops an
 * ordered broadcast from reaching further receivers and opens CameraActivity in a new task,
 * clearing the activities above it and keeping it out of recents; otherwise it does nothing.
 */
package com.calsalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CameraButtonIntentReceiver extends BroadcastReceiver {  
    @Override  
    public void onReceive(Context context, Intent intent) 
    {  
    	if(CameraActivity.hardlaunch) //only when launching from the hardware button is enabled
    	{
	    	 abortBroadcast();
	    	
	    	 Intent newIntent = new Intent();
	    	 newIntent.setClass(context, CameraActivity.class);
	    	 newIntent.setAction(CameraActivity.class.getName());
	    	 newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
	         |Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	         

	    	 context.startActivity(newIntent);
	        
	        
	        Log.i("CBN", "button long pressed");

    	}
    	


    }
}
