/*
 * Collects one line of text and hands it back to the activity that started it. Pressing submit
 * puts the text into the launching intent under "returnedTitle", sets RESULT_OK and closes the
 * screen. The text is returned exactly as typed, including when it is empty.
 */
package com.calsalor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class Comment extends Activity
{
	Context thisContext;
	
    private EditText mText;
    private Button mButton;

    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment);
        mText = (EditText) findViewById(R.id.commentText);
        mButton = (Button) findViewById(R.id.submitComment);
        
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                String title = mText.getText().toString();
                
                Intent intent = getIntent();
                
                intent.putExtra("returnedTitle", title);

	            setResult(RESULT_OK, intent);
	            finish();
                
            }
        });
    }
}
