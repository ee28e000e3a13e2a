/*
 * Shows the frame thumbnails from the CalsaLorFrames folder on external storage in a gallery, lets
 * the user switch frames on or off, and downloads and unpacks frame packs that are owned but not
 * yet on disk. The owned add-ons come from SessionStore as one comma-separated string, which is
 * split into owneditems in onCreate and again in onStart. onStart fills the gallery from
 * frameList, keeps CameraActivity.curFrame inside the list and sets up the install button. Picking
 * a thumbnail returns its path to the caller and turns frames on. The install button either opens
 * Addons or runs DownloadFileAsync, which shows the progress dialog, saves and unpacks the
 * archive, then reloads the gallery.
 */
package com.calsalor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Lets the user turn frames on or off, pick one of the frame thumbnails on disk, and download and
 * unpack frame packs into the CalsaLorFrames folder.
 */
public class BrowseFrames extends Activity {
	/**
	 * Either "more", which makes the install button open Addons, or the archive URL of the first
	 * owned pack whose thumbnail is missing; showInstallBtn sets it.
	 */
	String installUrl="";
	
	boolean retroInstalled=false;
	boolean groovyInstalled=false;
	boolean canvasInstalled=false;
	
	public RadioGroup groupFrames;
	public RadioButton framesOff;
	public RadioButton framesOn;
	
	Button installBtn;
	Button storeBtn;
	
	/**
	 * Paths behind the gallery positions; ReadSDCard replaces it each time, so a gallery position
	 * indexes straight into it.
	 */
	List<String> tFileList = null;
	
	boolean oldretroFramesOwned=false;
	
    File sdcard = Environment.getExternalStorageDirectory(); 
    
    /**
     * Ends with a slash, so file names are appended directly.
     */
    String framesFolder = sdcard.getAbsolutePath() +  "/CalsaLorFrames/";
	
	/**
	 * Static so the download task and adapters can reach an activity; each onCreate overwrites it
	 * with the newest instance.
	 */
	public static Context thisContext;

	ArrayList<String> owneditems;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frames);
        
		thisContext = this;
        	
        String ownedItems = SessionStore.getOwnedAddons(thisContext);
        
        // An empty owned string splits into one empty item, which never contains "frames" and so
        // is ignored by the scans below.
        owneditems = new ArrayList<String>(Arrays.asList(ownedItems.split(",")));
        
        groupFrames=(RadioGroup)findViewById(R.id.groupframes);
        framesOff=(RadioButton)findViewById(R.id.framesoff);
        framesOn=(RadioButton)findViewById(R.id.frameson);
        
        // The radio buttons mirror the shared CameraActivity flag.
        if(CameraActivity.useFrames)
	    {
	    	groupFrames.check(framesOn.getId()); 
	    }
        else
	    	groupFrames.check(framesOff.getId());
    
        installBtn=(Button)findViewById(R.id.installbtn);
        storeBtn=(Button)findViewById(R.id.storebtn);
        
        
        Gallery g = (Gallery) findViewById(R.id.framesgallery);
		
		
        g.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{  
				// Positions line up with tFileList, because the adapter was built from that same
				// list.
				selected= tFileList.get(position);
				
			
				// Stored so onStart can reselect this frame the next time the screen opens.
				CameraActivity.curFrame = position;
				
		        // The launching intent is reused as the result, carrying the chosen thumbnail path
		        // under "selectedFrame".
		        Intent intent = getIntent();
		        
		        intent.putExtra("selectedFrame", selected);

	            setResult(RESULT_OK, intent);
	            
	            CameraActivity.useFrames = true;
	            finish();
	        
			}  
		});
        
        
        installBtn.setOnClickListener(new View.OnClickListener() {

			

			@Override
			public void onClick(View v) {
				if(installUrl.equalsIgnoreCase("more"))
				{
					Intent i=new Intent(getApplicationContext(), Addons.class);
				        startActivity(i);
				}
				else
				{
					downloadInstall(installUrl);
				}
				
			}
        	
        });
        
        storeBtn.setOnClickListener(new View.OnClickListener() {

			

			@Override
			public void onClick(View v) {
				
				Intent i=new Intent(getApplicationContext(), Addons.class);
			        startActivity(i);
				
			}
        	
        });
        
        
        
        
        framesOn.setOnClickListener(new View.OnClickListener() 
        {

			@Override
			public void onClick(View v) {
				// Turning frames on only saves and keeps the screen open; turning them off also
				// closes it.
				CameraActivity.useFrames = true;
				CameraActivity.savePrefs();
			}
        });
          
        framesOff.setOnClickListener(new View.OnClickListener() 
        {

			@Override
			public void onClick(View v) {
				CameraActivity.useFrames = false;
				CameraActivity.savePrefs();
				finish();
			}
        });
        
        
        
    }
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
    }
    
    @Override
	  public void onStart()
	   {
		  super.onStart();
		  
	        // Read again here so that returning from another screen, such as Addons, picks up any
	        // change to the owned list.
	        String ownedItems = SessionStore.getOwnedAddons(thisContext);

	        owneditems = new ArrayList<String>(Arrays.asList(ownedItems.split(",")));
	        
	        Gallery g = (Gallery) findViewById(R.id.framesgallery);
		       
	        // ReadSDCard also sets tFileList, which the bounds check below reads, so it must run
	        // first.
	        g.setAdapter(new ImageAdapter(thisContext,ReadSDCard()));
	        
	        // A stored index past the end, for example 4 when only 3 thumbnails remain, falls back
	        // to the first frame.
	        if(CameraActivity.curFrame >= tFileList.size())
	        	CameraActivity.curFrame=0;
	        
	        try
	        {
	        	g.setSelection(CameraActivity.curFrame);
	        }
	        catch(Exception e) {}
	        

	        // Runs even when ReadSDCard already did, so the button is also set up when the frames
	        // folder is missing.
	        showInstallBtn();
	   }
    
    
    
	
	
    /**
     * Any exception during the check counts as the file being absent.
     */
    private boolean doesFileExist(String fname)
    {
    	boolean result=false;
    	File tFile=null;
    	try 
    	{
    		tFile = new File(fname);
    		if(tFile.exists())
    		{
    			result=true;
    		}
			
    	}
    	catch(Exception e)
    	{
    		
    	}
    	return result;
    }
	
	
	/**
	 * Walks the owned ids in order and stops at the first frame pack for which neither thumbnail
	 * name exists. For example, owned "retroframeswithcoupon" becomes "retroframes", so the code
	 * looks for retro_thumb5.png and then retro_thumb05.png. If both are missing, the URL ends in
	 * /retroframes.zip. If every pack is present, the label stays empty and installUrl stays
	 * "more".
	 */
	void showInstallBtn()
	{
		installBtn.setText("");
        installUrl = "more";
		
		int len = owneditems.size();
        for (int i = 0; i < len; i++) 
        {
          String owned = owneditems.get(i);
          if(owned.contains("frames"))
          {
        	owned=owned.replace("withcoupon", "");
          	String oname = owned.replace("frames", "");
          	oname = oname + "_thumb5.png";
          	oname = framesFolder + oname;
              
          	if(!doesFileExist(oname))
          	{
          		oname = owned.replace("frames", "");
              	oname = oname + "_thumb05.png";
              	oname = framesFolder + oname;
              	if(!doesFileExist(oname))
              	{
	              	// The server base comes from the calsalor.server system property, with a
	              	// built-in default.
	              	installUrl = System.getProperty("calsalor.server", "https://frames-bucket.example") + "/" + owned + ".zip";
	              	installBtn.setText("Install " + owned);
	              	break;
              	}
          	}
          }
        }
	}
    
    
    
    
 // the actual async class that handles the download request
    class DownloadFileAsync extends AsyncTask<String, String, String> 
    {	  
	  @Override
       protected void onPreExecute() 
	  {
           super.onPreExecute();
           // showDialog reaches onCreateDialog, which stores the dialog in mProgressDialog for
           // onProgressUpdate to use.
           showDialog(DIALOG_DOWNLOAD_PROGRESS);
       }
	  @Override
       protected String doInBackground(String... aurl) 
	  {
           int count;
           try 
           {
               URL url = new URL(aurl[0]);
               URLConnection connection = url.openConnection();
               connection.connect();
               // Progress is the share of this server-reported size received so far; for example,
               // 512 of 2048 bytes publishes 25.
               int lengthOfFile = connection.getContentLength();
               InputStream input = new BufferedInputStream(url.openStream());
               
               final String dlDir = framesFolder;
               
               // The archive is written inside the frames folder itself and deleted once unpacking
               // succeeds.
               final String dlZip = dlDir + "dl.zip";
               
               // mkdirs is called every time; it only creates the folder if it is not there.
               new File(dlDir).mkdirs(); // absent until the first pack is installed
               OutputStream output = new FileOutputStream(dlZip);
               byte data[] = new byte[1024];
  
               long total = 0;
  
               while ((count = input.read(data)) != -1) 
               {
                   total += count;
                   publishProgress(""+(int)((total*100)/lengthOfFile), "Downloading Addon...");
                   output.write(data, 0, count);
               }
  
               output.flush();
               output.close();
               input.close();
               publishProgress("0", "Preparing to Install...");
               try
               {
               
	               FileInputStream fin = new FileInputStream(dlZip);
	               ZipInputStream zin = new ZipInputStream(fin);
	               // The first pass only counts entries so the second pass can show install
	               // progress as a percentage. A new stream is opened for that pass because
	               // ZipInputStream cannot rewind.
	               int totFiles=0;
	               while (zin.getNextEntry() != null) 
	               {
	   		         totFiles++; 
	               }
	               zin.close();
               
	               fin = new FileInputStream(dlZip);
	               zin = new ZipInputStream(fin);
	               ZipEntry ze = null;
	               publishProgress("0", "Installing...");
	               int counter=0;
	               while ((ze = zin.getNextEntry()) != null) 
	               {
	                   
	            	counter++;
	            	// The counter rises before the percentage is computed, so 4 entries publish
	            	// 25, 50, 75 and 100.
	            	publishProgress("" + (int)((counter*100)/totFiles), "Installing...");
	                   
	                Log.v("Decompress", "Unzipping " + ze.getName());
	               
	                String fName = ze.getName();
                    
                    // Entries under __MACOSX are skipped, but they have already counted toward
                    // progress.
                    if(!fName.contains("__MACOSX"))
                    {
	                    if(ze.isDirectory()) 
	                    {
	                    	// A directory entry only makes sure the frames folder exists; the
	                    	// subfolders of its files are created when each file is written.
	                    	File f = new File(dlDir);
	                    	if(!f.isDirectory()) {
	                    		f.mkdirs();
	                        }
	                    } 
	                    else
	                    {
	                    	File outFile = new File(dlDir, fName);
	                    	// A file is written only when its canonical path stays under the
	                    	// frames folder; an entry such as ../x.png resolves outside the folder
	                    	// and is skipped.
	                    	String basePath = new File(dlDir).getCanonicalPath() + File.separator;
	                    	if(outFile.getCanonicalPath().startsWith(basePath))
	                    	{
	                    		outFile.getParentFile().mkdirs(); // an entry may sit in a subfolder
	                    		FileOutputStream fout = new FileOutputStream(outFile);
		                        byte[] buffer = new byte[1024];
		                        int length;
		                        while ((length = zin.read(buffer))>0)
		                        { fout.write(buffer, 0, length); }
		                        zin.closeEntry();
		                        fout.close();
	                    	}
	                    }
                    }
	               }
               
	               zin.close();
	               fin.close();
                
	               // Reached only when unpacking finishes without an exception; on failure the
	               // code jumps to the catch and the archive stays on disk.
	               File file = new File(dlZip);
               
                   if(file.exists())
                   {
        	 	   		file.delete();
                   }
               
               
               		return null;
               }
               catch(Exception e)
               {
            	   // doInBackground runs on a worker thread, so the toast is posted to the UI
            	   // thread.
            	   runOnUiThread(new Runnable() {
                       public void run() {
                           Toast.makeText(thisContext, "Problem Installing...", Toast.LENGTH_LONG).show();
                       }
                   });
            	   
               }
           }
           catch (Exception e) 
           {
        	   runOnUiThread(new Runnable() {
                   public void run() {
                       Toast.makeText(thisContext, "Problem Downloading...", Toast.LENGTH_LONG).show();
                   }
               });
           }
           // The result is unused; onPostExecute runs after both success and failure.
           return null;
       }
       protected void onProgressUpdate(String... progress) 
       {
           // progress[0] is the percentage string and progress[1] is the dialog message, as
           // published in doInBackground.
           mProgressDialog.setProgress(Integer.parseInt(progress[0]));
           mProgressDialog.setMessage(progress[1]);
       }
      
       @Override
       protected void onPostExecute(String unused) 
       {
    	   try
    	   {
	           // Any failure while dismissing the dialog or reloading the gallery closes the
	           // activity.
	           dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
	           
	           Gallery g = (Gallery) findViewById(R.id.framesgallery);

	           // Reloading rebuilds tFileList and, when the folder exists, refreshes the install
	           // button, so the next missing pack, if any, is offered.
	           g.setAdapter(new ImageAdapter(thisContext,ReadSDCard()));
    	   }
    	   catch(Exception e)
    	   {
    		   finish();
    	   }
       }
       
   }
	
    
    
    
    
    /**
     * Lists the frames through frameList. When the frames folder exists it also refreshes the
     * install button.
     */
    private List<String> ReadSDCard()
    {
    	tFileList = frameList(thisContext);
    	if (new File(framesFolder).isDirectory())
    		showInstallBtn();
    	return tFileList;
    }

    /**
     * Builds the list of thumbnail paths the user may pick, by the add-ons SessionStore holds as
     * owned; CameraActivity steps through the same list. The list is empty when the folder can't
     * be listed.
     */
    static List<String> frameList(Context thisContext)
    {
    	// These locals shadow the fields of the same names, because this static method has no
    	// instance to read them from.
    	boolean oldretroFramesOwned=false;
    	ArrayList<String> owneditems = new ArrayList<String>(Arrays.asList(SessionStore.getOwnedAddons(thisContext).split(",")));
    	String framesFolder = Environment.getExternalStorageDirectory().getAbsolutePath() +  "/CalsaLorFrames/";
    	PackageManager packageManager = thisContext.getPackageManager();
        
        // Asks the package manager whether one specific launcher activity from another package is
        // installed. If it is, retro thumbnails are listed without needing an owned id.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName("com.saycheeseframes", "com.saycheeseframes.CalsaLorRetroFramesActivity"));
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

        if(list.size()>0)
        { 
        	oldretroFramesOwned=true;
        }
		
    	
    	 List<String> tFileList = new ArrayList<String>();
   	     
   	     File f = new File(framesFolder);        
      	 File[] files = f.listFiles();
      	 // listFiles gives null when the folder is missing or is not a directory, which leaves the
      	 // list empty.
      	 if (files!=null)
      	 {
	      	 for (int i = 0; i < files.length; i++)
	      	 {
	      	        File file = files[i];
	      	        
	      	      boolean authorized=false;
	      	      // Only paths containing "thumb" are considered; all other files in the folder
	      	      // are left out.
	      	      if(file.getAbsolutePath().contains("thumb"))  //only look at thumbs
	      	      {
	      	    	  
	      	    	// The default thumbnail is always listed, and so are retro thumbnails when the
	      	    	// other package is installed. Any other thumbnail needs an owned frame id that
	      	    	// matches its path.
	      	    	if(!file.getAbsolutePath().contains("defaultframethumb") && !(file.getAbsolutePath().contains("retro") && oldretroFramesOwned))
	      	    	{
		      	    	int len = owneditems.size();
		      	    	for (int x = 0; x < len; x++)
		      	    	{
		      	          String owned = owneditems.get(x);
		      	        
		      	          if(owned.contains("frames"))
		      	          {
		      	        	  
		      	        	  // Both suffixes are removed; for example, "groovyframeswithcoupon"
		      	        	  // becomes "groovy".
		      	        	  String oname = owned.replace("withcoupon", "").replace("frames", "");
		      	        	  // This is a substring match on the full path, so owned "retroframes"
		      	        	  // (or "retroframeswithcoupon") allows any thumbnail path containing "retro".
		      	        	  if(file.getAbsolutePath().contains(oname))
		      	        	  {
		      	        		  authorized=true;
		      	        		  break;
		      	        	  }
		      	          }
		      	        	  
		      	        }
	      	    	}
	      	    	else
	      	    		authorized=true;
	      	    	
	      	    	if(authorized)
	      	    	{
		      	    	tFileList.add(file.getPath());
	      	    	}
	      	        
	      	      }
	      	         
	      	 }	
      	 }
      	 
      	 return tFileList;
    }

    
    public TypedArray obtainStyledAttributes(int theme) {
    	return null;
    }
    
    public void downloadInstall(String url) {
    	// Each call creates a new task, because a single AsyncTask instance can only be executed
    	// once.
    	new DownloadFileAsync().execute(url);
    }
    

/**
 * Backs the frames gallery with one thumbnail for each path in the list it is given.
 */
public class ImageAdapter extends BaseAdapter 
{
    int mGalleryItemBackground;

    private Context mContext;

    private List<String> FileList;

    public ImageAdapter(Context c, List<String> fList) {
         mContext = c;    
         FileList = fList;
         // Reads the gallery item background from the FramesGallery styleable and recycles the
         // attribute array straight away.
         TypedArray a = obtainStyledAttributes(R.styleable.FramesGallery);
         mGalleryItemBackground = a.getResourceId(0, 0);
         a.recycle();    
    }
    
    public int getCount() {
        return FileList.size();
    }
    
    /**
     * Items are identified by position only; the click handler looks up the path in tFileList.
     */
    public Object getItem(int position) {
        return position;
    }
    
    public long getItemId(int position) {
        return position;         
    }
    
    /**
     * Ignores convertView and decodes the file again on every call, so each item shown gets a new
     * ImageView.
     */
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        ImageView i = new ImageView(mContext);
        
        
        BitmapFactory.Options bfo = new BitmapFactory.Options();
 	     // inPurgeable lets the system free the decoded pixels under memory pressure and decode
 	     // them again when they are needed.
 	     bfo.inPurgeable = true;	 
 	     
 	     
         
        Bitmap bm = BitmapFactory.decodeFile(FileList.get(position),bfo);
        
        i.setImageBitmap(bm);
        
        // Each thumbnail is stretched to fill a fixed 256 by 192 cell.
        i.setLayoutParams(new Gallery.LayoutParams(256, 192));
        i.setScaleType(ImageView.ScaleType.FIT_XY);
        
        return i;
    }

}



/**
 * Called through showDialog. It builds the progress dialog only for DIALOG_DOWNLOAD_PROGRESS and
 * keeps it in mProgressDialog so the task can update it; any other id gets null.
 */
protected Dialog onCreateDialog(int id) 
{
	Dialog dialog;
    switch(id) {
    case DIALOG_DOWNLOAD_PROGRESS: //we set this to 0
    	mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Downloading Addon..");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        dialog = mProgressDialog;
        break;
    default:
        dialog = null;
    }
    return dialog;
}

private Button startBtn;
/** Progress Dialog Progress Bar*/
private ProgressDialog mProgressDialog;
/** Id of the download progress dialog */
public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
/**
 * Static, so the last chosen path stays readable after this activity finishes.
 */
public static String selected="";

private PurchaseDatabase mPurchaseDatabase;

@Override
protected void onDestroy() 
{
    super.onDestroy();
	
	// Closes the purchase database if one was set; any exception during cleanup is ignored.
	try
	{
		if (mPurchaseDatabase != null) 
        {
            mPurchaseDatabase.close();
        }
        System.gc();
	}
	catch(Exception e) {}
}

}
