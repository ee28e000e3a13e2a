/*
 * Shows a help screen built as one long scroll view of sections, with a button per topic that
 * scrolls its section into view. A contents button scrolls back to the top, and two buttons open
 * web pages whose addresses come from string resources. The activity finishes itself when stopped,
 * so it is built fresh each time it opens. HelpAdapter turns each entry of texts into a TextView
 * for a list or grid.
 */
package com.calsalor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

public class help extends Activity {

  TextView mainHelp;
  TextView galleryHelp;
  TextView zoomHelp;
  TextView settingsHelp;
  TextView uploadHelp;
  TextView notifyHelp;
  TextView takeHelp;
  TextView jpegHelp;
  TextView resHelp;
  TextView tipsHelp;
  ScrollView helpOptionsView;
  Button mainScreenBtn;
  Button returnBtn;
  Button optionsTocBtn;
  Button galleryHelpBtn;
  Button zoomHelpBtn;
  Button settingsHelpBtn;
  Button uploadHelpBtn;
  Button blogHelpBtn;
  Button notifyHelpBtn;
  Button takeHelpBtn;
  Button jpegHelpBtn;
  Button resHelpBtn;
  Button tipsHelpBtn;
  Button videoHelpBtn;
  Context thisContext;
  GridView tocgridview;
  /**
   * Labels served by HelpAdapter, one per position; its item count is this array's length, 9.
   */
  String[] texts = {
	"Main Screen Controls",
	"Main",
	"Photo Gallery",
	"Gallery",
	"eee",
	"fff",
	"eee",
	"hhh",
	"iii"
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
	
	// Sets the window background from the help_bg colour before the layout is inflated.
	getWindow().setBackgroundDrawableResource(R.color.help_bg);
	super.onCreate(savedInstanceState);
    // Must precede setContentView, or Android throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.help);
    thisContext=this;
    
    //initialize buttons
    optionsTocBtn = (Button)findViewById(R.id.HelpToc);
    mainScreenBtn =  (Button)findViewById(R.id.MainScreen);
    mainHelp = (TextView)findViewById(R.id.mainhelp);
    helpOptionsView = (ScrollView)findViewById(R.id.helpoptionsview);
    
    returnBtn = (Button)findViewById(R.id.helpreturn);
    returnBtn.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
     });
    
    optionsTocBtn.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			// Scrolls to the very top, where the contents buttons are, and redraws.
			helpOptionsView.scrollTo(0, 0);
			helpOptionsView.invalidate();
		}
     });
    
    mainScreenBtn.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			// getTop is the section's y position within its parent; subtracting 10 leaves a small
			// margin above the heading, so a top of 850 scrolls to 840.
			int pos = mainHelp.getTop();
			helpOptionsView.scrollTo(0, pos-10);
			helpOptionsView.invalidate();
		}
     });
    
    
    
   
    // Each topic below repeats this pattern: find the button and its section, then scroll to the
    // section's top minus 10 on click.
    galleryHelpBtn = (Button)findViewById(R.id.galleryhelpbtn);
    galleryHelp = (TextView)findViewById(R.id.galleryhelp);
    galleryHelpBtn.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			int pos = galleryHelp.getTop();
			helpOptionsView.scrollTo(0, pos-10);
			helpOptionsView.invalidate();
		}
     });

    
 
    
    zoomHelpBtn = (Button)findViewById(R.id.zoomhelpbtn);
    zoomHelp = (TextView)findViewById(R.id.zoomhelp);
    zoomHelpBtn.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			int pos = zoomHelp.getTop();
			helpOptionsView.scrollTo(0, pos-10);
			helpOptionsView.invalidate();
		}
     });
    
    
    uploadHelpBtn = (Button)findViewById(R.id.uploadhelpbtn);
    uploadHelp = (TextView)findViewById(R.id.uploadhelp);
    uploadHelpBtn.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			int pos = uploadHelp.getTop();
			helpOptionsView.scrollTo(0, pos-10);
			helpOptionsView.invalidate();
		}
     });
    
    notifyHelpBtn = (Button)findViewById(R.id.notifyhelpbtn);
    notifyHelp = (TextView)findViewById(R.id.notifyhelp);
    notifyHelpBtn.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			int pos = notifyHelp.getTop();
			helpOptionsView.scrollTo(0, pos-10);
			helpOptionsView.invalidate();
		}
     });
    
    takeHelpBtn = (Button)findViewById(R.id.takehelpbtn);
    takeHelp = (TextView)findViewById(R.id.takehelp);
    takeHelpBtn.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			int pos = takeHelp.getTop();
			helpOptionsView.scrollTo(0, pos-10);
			helpOptionsView.invalidate();
		}
     });
    
    jpegHelpBtn = (Button)findViewById(R.id.jpeghelpbtn);
    jpegHelp = (TextView)findViewById(R.id.jpeghelp);
    jpegHelpBtn.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			int pos = jpegHelp.getTop();
			helpOptionsView.scrollTo(0, pos-10);
			helpOptionsView.invalidate();
		}
     });
    
    resHelpBtn = (Button)findViewById(R.id.reshelpbtn);
    resHelp = (TextView)findViewById(R.id.reshelp);
    resHelpBtn.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			int pos = resHelp.getTop();
			helpOptionsView.scrollTo(0, pos-10);
			helpOptionsView.invalidate();
		}
     });
    
    settingsHelpBtn = (Button)findViewById(R.id.settingshelpbtn);
    settingsHelp = (TextView)findViewById(R.id.settingshelp);
    settingsHelpBtn.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			int pos = settingsHelp.getTop();
			helpOptionsView.scrollTo(0, pos-10);
			helpOptionsView.invalidate();
		}
     });
    
    tipsHelpBtn = (Button)findViewById(R.id.tipshelpbtn);
    tipsHelp = (TextView)findViewById(R.id.tipshelp);
    tipsHelpBtn.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			int pos = tipsHelp.getTop();
			helpOptionsView.scrollTo(0, pos-10);
			helpOptionsView.invalidate();
		}
     });
    
    blogHelpBtn = (Button)findViewById(R.id.bloghelpbtn);
    blogHelpBtn.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
		    // Opens the address in the website string resource with ACTION_VIEW, so a browser or
		    // matching app handles it.
		    Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(thisContext.getString(R.string.website)));
	    	thisContext.startActivity(myIntent);
		}
     });
    
    videoHelpBtn = (Button)findViewById(R.id.videohelpbtn);
    videoHelpBtn.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
		    // Same as the button above, using the vids string resource.
		    Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW).setData(Uri.parse(thisContext.getString(R.string.vids)));
	    	thisContext.startActivity(myIntent);
		}
     });
  }

  @Override
  protected void onPause() {
	  super.onPause();
  }
  
  @Override
  protected void onStop() {
	  super.onStop();
	  // Leaving the screen ends it, so the next visit starts again at the top.
	  this.finish();
  }
  
  @Override
  protected void onDestroy() {
	  super.onDestroy();
  }
    
  /**
   * Inner class, so it reads the enclosing activity's texts array directly.
   */
  public class HelpAdapter extends BaseAdapter {
    private Context mContext;

    public HelpAdapter(Context c) {
        mContext = c;
    }

    public int getCount() {
        return texts.length;
    }

    /**
     * No item objects or ids are used: every position gets null and 0.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv;
        // Reuses the recycled view when one is passed in, else makes a new TextView, then sets the
        // label for this position.
        if (convertView == null) {
              tv = new TextView(mContext);
        } else {
            tv = (TextView) convertView;
        }
        tv.setText(texts[position]);
        return tv;
    }

}
}
