package com.calsalor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UploadingMsg extends Activity {

    private Button mAbortBtn;
    private Button mReturnBtn;
	private TextView mDetails;
	private TextView mRetries;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.uploading);
        
        // Obtain handles to UI objects
        mAbortBtn = (Button) findViewById(R.id.abortBtn);
        mReturnBtn = (Button) findViewById(R.id.returnBtn);
        mDetails = (TextView) findViewById(R.id.details);
        mRetries = (TextView) findViewById(R.id.retries);

        // The count is read once at creation and does not update while the screen is open.
        mRetries.setText("Retries = " + Integer.toString(UploadProvider.retrycount));
        mAbortBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				// Aborting clears the shared queue. After a 2 second pause, posted so the main
				// thread stays free, the upload notification is cancelled and
				// the uploader stopped, whether or not the upload screen is bound to it.
				UploadProvider.abortUploads();
				mAbortBtn.setEnabled(false);
				final Context app = getApplicationContext();
				new Handler().postDelayed(new Runnable() { public void run() {
				try {
				      UploadProvider.mNM.cancel(UploadProvider.UPLOADINGID);
				      app.stopService(new Intent(app, UploadProvider.class));
				 } catch (Exception ignored) {
						
				 }
				}}, 2 * 1000);
				 finish();
			}         				
		});
        
        mReturnBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view){
				finish();
			}         				
		});

        // The raw error text is shown only when the last run failed.
        if(UploadProvider.uperrors)
        	mDetails.setText(UploadProvider.uperrormsg);
        else
        	mDetails.setText("");
        
    }
}
