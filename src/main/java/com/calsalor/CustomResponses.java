/*
 * Edits the saved custom responses text. The field is filled from SessionStore when the screen is
 * created. Submitting saves the text back to SessionStore and returns it under "returnedResponses"
 * with RESULT_OK. The return button leaves the store unchanged and returns an empty string with
 * RESULT_CANCELED. The banner is refreshed each time the screen starts, and any error from that
 * refresh is ignored.
 */
package com.calsalor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.greystripe.android.sdk.BannerView;

public class CustomResponses extends Activity 
{
	Context thisContext;
	
    private EditText mText;
    private Button mButton;
    private Button returnButton;
    
    
    
	BannerView gsBanner;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        thisContext=this;
        
        setContentView(R.layout.customresponses);
        
        
        
        mText = (EditText) findViewById(R.id.customText);
        mText.setText(SessionStore.getResponses(thisContext));
        
        gsBanner = (BannerView) findViewById(R.id.gsBanner);
        
        
        mButton = (Button) findViewById(R.id.submitCustom);
        
        mButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View arg0) {
               
        	// The text is saved before finishing, so the stored value matches the returned one
        	// even if the caller ignores the result.
        	SessionStore.saveResponses(mText.getText().toString(), thisContext);
        	
        	Intent intent = getIntent();
            intent.putExtra("returnedResponses", mText.getText().toString());
            setResult(RESULT_OK, intent);
            
            finish();
        }
        });
        
        returnButton = (Button) findViewById(R.id.returnBtn);
        
        returnButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                 
            	Intent intent = getIntent();
                intent.putExtra("returnedResponses", "");
                setResult(RESULT_CANCELED, intent);
                
                finish();
            }
            });
        
     }
    
    @Override
 	  public void onStart()
 	   {
 		  super.onStart();
 		  try
		  {
 		    // findViewById gives null when the layout has no such view, and then no refresh
 		    // happens.
 		    if (gsBanner != null) {
 		        gsBanner.refresh();
 		      }
		  }
		  catch(Exception e)
		  {
			  
		  }
 	   }
    
}
