/*
 * Shows the image files of one storage folder as a grid of thumbnails that the user can select,
 * open, share or delete. init_photos_grid reads the folder into fList, sorted by path, and builds
 * the grid; cell position p shows fList entry size-1-p, while savedThumbs keeps one TThumb per
 * cell indexed by p itself. ImageAdapter.getView creates each cell's TThumb and calls thumbLoader,
 * which decodes the thumbnail or, while a scroll is under way (mBusy), marks it pending for
 * scrollRestore to apply once scrolling stops. scrollRestore also calls releaseSomeThumbs to swap
 * loaded bitmaps far from the view back to the shared defaultThumb once more than releaseMark are
 * loaded. The releasingThumbs flag stops all loading until init_photos_grid runs again, and a null
 * imagegrid is what makes the next init_photos_grid rebuild everything.
 */
package com.calsalor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself as the grid's scroll listener, so onScrollStateChanged drives the deferred
 * drawing and trimming of thumbnails; the delete worker thread also reads savedThumbs and fList.
 */
public class ImageThumbnailsActivity extends Activity implements OnScrollListener {
	

	    private static final String TAG = "Say Cheese Browser";
	   
	    public int thumbScrollState = 0;
	    /**
	     * Folder whose entries fill the grid; set once in onCreate, from the "cheesefolder" extra
	     * or the default path, and read by readCheeseFolder.
	     */
	    private String cheeseFolder = "";

	    
		/**
		 * Replaced by an empty list at the start of every thumbLoader call; isMemSave scans it, so
		 * it stays null until the first thumbnail load.
		 */
		ArrayList<String> memSaveSelected;
		/**
		 * Initialized first thing in onCreate, then in onDestroy its original handler is restored
		 * and the reference is dropped.
		 */
		protected PostMortemReportExceptionHandler mDamageReport = new PostMortemReportExceptionHandler(this);	        
	    /**
	     * While true, getView, thumbLoader, getCheeseThumb, drawCheck, releaseSomeThumbs and the
	     * idle-scroll branch all return early. releaseThumbs and the submit button set it; only
	     * init_photos_grid clears it.
	     */
	    boolean releasingThumbs = false;

	    
	    /**
	     * When onResume finds this true, it clears it, drops every thumbnail and rebuilds the grid
	     * from the folder.
	     */
	    public static boolean releaseNeeded = false;
	    /**
	     * True from the start of a touch scroll or fling until the grid goes idle; while set,
	     * thumbLoader stores bitmaps as pending instead of drawing them.
	     */
	    private static boolean mBusy = false;
	    static final int DEFAULT_TEXT_SIZE = 24;
	    /**
	     * Shared placeholder image decoded in onCreate. Every release and delete path compares
	     * bitmaps against it by identity and never recycles it, because many cells can point at it
	     * at once.
	     */
	    static Bitmap defaultThumb;

	    
	    /**
	     * Registers the crash handler, sets window features before setContentView, picks the
	     * folder, then wires the fixed buttons. The grid itself is built later, in onStart.
	     */
	    public @Override void onCreate(Bundle icicle) {
	    	
	    	
	        super.onCreate(icicle);
	        
	        mDamageReport.initialize();
	        
	        // Kept for the dialog, toast and runnables below, which need the activity rather than
	        // the application context.
	        thisContext = this;

	        requestWindowFeature(Window.FEATURE_NO_TITLE); // must be called
			// before
			// setContentView()!
			int full = WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setFlags(full, full);

			setTheme(R.style.utilityStyle);
	        
	        // Without the extra, the gallery reads CalsaLorPics under the external storage root.
	        cheeseFolder = getIntent().getStringExtra("cheesefolder");
	        if (cheeseFolder == null ){
	        	File sdcard = Environment.getExternalStorageDirectory();
	    		// The trailing slash is kept on the path; readCheeseFolder hands it to File, which
	    		// accepts it.
	    		cheeseFolder = sdcard.getAbsolutePath()+"/CalsaLorPics/";
	        }

	        setContentView(R.layout.thumbs);

			    
				// Leaves the gallery by finishing this activity.
				returnBtn = (Button) findViewById(R.id.returnBtn);
				returnBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
				
	
				// The banner image opens the Addons screen.
				frameAds = (ImageView) findViewById(R.id.framesBanner);
				frameAds.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), Addons.class);
						startActivity(intent);
					}
				});

				
	        tip = (TextView)findViewById(R.id.tip);

			// Opens the last path in sorted order, which the grid shows in its first cell,
			// together with its index and the full path list so the zoom screen can page through
			// it. A null fList does nothing; an empty one shows a toast.
			zoomBtn = (Button) findViewById(R.id.zoomBtn);
			zoomBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (fList != null) {
						if (!fList.isEmpty()) {
							String filename = fList.get(fList.size() - 1);
							Intent intent = new Intent(
									getApplicationContext(),
									ZoomImageActivity.class);
							intent.putExtra("filename", filename);
							intent.putExtra("filepos", fList.size() - 1);
							// A fresh ArrayList copy is built because the extra needs an ArrayList
							// and fList is only typed as a List.
							allFiles = new ArrayList<String>();
							for (int i = 0; i < fList.size(); i++) {
								allFiles.add(fList.get(i));
							}
							intent.putStringArrayListExtra("allfiles", allFiles);
							startActivity(intent);
						} else {
							custToast("No Photos");
						}
					}
				}
			});
	        
			
	        // Decoded last, so that defaultThumb is in place before onStart builds the first
	        // cells.
	        defaultThumb = BitmapFactory.decodeResource(
	                thisContext.getResources(), R.drawable.babythumb);
	        
	    }

		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
		
			return super.onPrepareOptionsMenu(menu);
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.mainmenu, menu);
			return true;
		}

		/**
		 * Each item handled here returns true; ids not listed go to the superclass.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {

			boolean result;
			switch (item.getItemId()) {

			case R.id.help:
				showHelp();
				result = true;
				break;

			case R.id.contact:
				showContact();
				result = true;
				break;

			case R.id.vote:
				showInstall();
				result = true;
				break;

			case R.id.website:
				showWebsite();
				result = true;
				break;

				
			case R.id.blog:
				showBlog();
				result = true;
				break;

			case R.id.rainslides:
				showRainslides();
				result = true;
				break;
				
			case R.id.shareme:
				showShare();
				result = true;
				break;
				
			default:
				result = super.onOptionsItemSelected(item);
				break;
			}

			return result;
		}
		
		
		private void showHelp() {
		
		    Intent intent = new Intent(this,
		            help.class);
		    
		    startActivity(intent);	
		}
		
		private void showWebsite() {
		
	        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.website)));
	        thisContext.startActivity(intent);
		    
		}

		/**
		 * Opens the app's store listing in whatever handles a view intent for that address.
		 */
		private void showInstall() {
			
	        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://market.android.com/details?id=com.calsalor&feature=search_result"));
	        thisContext.startActivity(intent);
		    
		}
		
		private void showBlog() {
		
	        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.blog)));
	        thisContext.startActivity(intent);
		    
		}

		private void showForum() {
			
	        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://forum.example"));
	        thisContext.startActivity(intent);
		    
		}

		private void showRainslides() {
			
	        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.fanpage)));
	        thisContext.startActivity(intent);
		    
		}

		/**
		 * Opens the in-app contact form activity.
		 */
		private void showContact() {

			Intent intent = new Intent(this, FormActivity.class);
			startActivity(intent);

		}
		
		/**
		 * Sends a plain-text share message through a system chooser.
		 */
		private void showShare() {
			
	        Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        sendIntent.setType("text/plain");
	        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Say Cheese Camera");
	        sendIntent.putExtra(Intent.EXTRA_TEXT, "Cool App. Check it out: https://market.android.com/details?id=com.calsalor&feature=search_result");
	        startActivity(Intent.createChooser(sendIntent, "Share Say Cheese Using..."));
		    
		}

		
	    /**
	     * Runs on every start, but init_photos_grid does nothing while imagegrid is non-null, so
	     * coming back from another screen keeps the current grid. Any exception or out-of-memory
	     * error during the build is swallowed.
	     */
	    public @Override void onStart() {
	    	
	    	super.onStart();

	    
	    	try {
	            init_photos_grid();
	    	}catch (Exception o){}
	    	catch (OutOfMemoryError o){}
	    
	    }

	    /**
	     * Rebuild on request: releaseThumbs must run before imagegrid is nulled, so the old
	     * bitmaps are recycled before init_photos_grid allocates new cells.
	     */
	    protected @Override void onResume() {
			super.onResume();
			
			if (releaseNeeded){
				
				releaseNeeded = false;
				releaseThumbs();
				imagegrid = null;
		        init_photos_grid();
			}
		}

	    
		/**
		 * Restores the default crash handler first, then recycles the thumbnails still held.
		 */
		protected @Override void onDestroy() {
		        super.onDestroy();
			  
		        mDamageReport.restoreOriginalHandler();
		        mDamageReport = null;
		         
		        
		        releaseThumbs();
		}
		
		protected @Override void onPause() {
	         super.onPause();
	     
		}
	    
	    
	    /**
	     * Lists every entry of cheeseFolder, subfolders and non-image files included, and sorts
	     * the full paths as strings, so "p10.jpg" sorts before "p2.jpg". A missing or unreadable
	     * folder makes listFiles return null; the resulting exception is caught and null is
	     * returned, while an empty folder gives an empty list.
	     */
	    private  List<String> readCheeseFolder() {
	    	
			List<String> tFileList = new ArrayList<String>();
			
	    	try{
	    		
	   		
			File f = new File(cheeseFolder);
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				tFileList.add(file.getPath());
			}
	
			Collections.sort(tFileList);
	    	}
	    	catch (Exception o){
	    		tFileList = null;
	    	}
	    	catch (OutOfMemoryError o){
	    		tFileList = null;
	    	}
			return tFileList;
		}
	    
	    

	    /**
	     * Builds the grid only when imagegrid is null. releasingThumbs is cleared first so the
	     * adapter created below can draw. A null folder listing shows a toast and finishes the
	     * activity instead.
	     */
	    private void init_photos_grid() {

	    	
	    	releasingThumbs = false;
	    	
	    	if (imagegrid == null){
	    	
	        // assignedThumbs counts decoded thumbnails held in memory and starts from zero for a
	        // new grid.
	        assignedThumbs = 0;
			fList = readCheeseFolder();
			if (fList == null) {
				
				imagegrid = null;
				custToast("Say Cheese Gallery. Check SD Card.");
				this.finish();
			} else {
				
				String[] img = { MediaStore.Images.Thumbnails._ID };
				imagecursor = managedQuery(
						MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, img,
						null, null, "image_id");
				image_column_index = imagecursor
						.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID);

				count = fList.size();

				String[] proj = { MediaStore.Images.Media.DATA };
				actualimagecursor = managedQuery(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
						null, null, null);

				String[] projection = { MediaStore.Images.Media._ID };
				actualorphancursor = managedQuery(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, null, null, null);

				String[] projid = { "_id" };
				actualidcursor = managedQuery(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projid,
						null, null, null);

				count = fList.size();
				// One slot per file, indexed by grid position; slots stay null until getView first
				// builds that cell.
				savedThumbs = new TThumb[count];

				actual_image_column_index = actualimagecursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

				thumbsLayout = (RelativeLayout) findViewById(R.id.thumbsLayout);

				
				imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
				
				imagegrid.setFadingEdgeLength(0);
	
			   if (fList != null) {
			  	imagegrid.setOnScrollListener(this);
			   }
	
				imagegrid.setAdapter(new ImageAdapter(getApplicationContext()));
	
				imagegrid.setFastScrollEnabled(true);
	
				// The three action buttons stay hidden until a cell is selected or pending uploads
				// are found.
				submitButton = (Button) findViewById(R.id.submitButton);
				submitButton.setVisibility(View.INVISIBLE);

				
				shareButton = (Button) findViewById(R.id.shareButton);
				shareButton.setVisibility(View.INVISIBLE);
				
				deleteButton = (Button) findViewById(R.id.deleteSelButton);
				deleteButton.setVisibility(View.INVISIBLE);

	
				// Long press opens the tapped photo full screen. With 10 files, position 0 maps to
				// pos 9, the last path in sorted order.
				imagegrid.setOnItemLongClickListener(new OnItemLongClickListener() {
	
					public boolean onItemLongClick(AdapterView parent, View v,
							int position, long id) {
	
						// grid positions run from the newest file to the oldest
						int pos = savedThumbs.length-position-1;
						actualimagecursor.moveToPosition(pos);
						actualidcursor.moveToPosition(pos);
	
						actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						
						
						String filename = fList.get(pos);
						
						Intent intent = new Intent(getApplicationContext(),
								ZoomImageActivity.class);
						intent.putExtra("filename", filename);
						intent.putExtra("filepos", pos);
						allFiles = new ArrayList<String>();
						for (int i = 0; i < fList.size(); i++) {
							allFiles.add(fList.get(i));
						}
						intent.putStringArrayListExtra("allfiles", allFiles);
						startActivity(intent);
	
						return true;
					}
				});
	
				// A tap toggles the cell's selection and redraws it with or without the check
				// overlay. A cell whose slot is still null ignores the tap.
				imagegrid.setOnItemClickListener(new OnItemClickListener() {
	
					public void onItemClick(AdapterView parent, View v,
							int position, long id) {
	
						// Asks for a collection before decoding another thumbnail file.
						System.gc();
						
						int pos = savedThumbs.length-position-1;
						actualimagecursor.moveToPosition(pos);
						actualidcursor.moveToPosition(pos);

						actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	
						final String filename = fList.get(pos);
						
						// Re-read from disk on each tap; a null result falls back to defaultThumb
						// and marks the slot as having no real bitmap.
						Bitmap curthumb = getCheeseThumb(filename);
						
						
						TThumb tObject = savedThumbs[position];
						if (tObject != null) {
	
							if (curthumb == null){
								curthumb = defaultThumb;
								tObject.hasBitmap = false;
							}
							else{
								tObject.hasBitmap = true;
							}
						
								
							tip.setVisibility(View.INVISIBLE);
							tObject.selected = !tObject.selected;
							// The stored bitmap is the plain one; the checked copy made below goes
							// only to the view, and needsdraw makes the next getView rebuild it
							// through thumbLoader with the check.
							tObject.bitmap = curthumb;
							tObject.filename = filename;
							tObject.needsdraw = true;
							savedThumbs[position] = tObject;
							submitButton.setVisibility(View.VISIBLE);
							shareButton.setVisibility(View.VISIBLE);
							deleteButton.setVisibility(View.VISIBLE);
	
	
							// After a deselect, the buttons are hidden only when no other slot is
							// still selected.
							if (!tObject.selected) {
								boolean last = true;

								for (int i = 0; i < savedThumbs.length; i++) {

									if (savedThumbs[i] == null)
										continue;

									if ((savedThumbs[i]).selected) {
										last = false;
										break;
									}
								}

								if (last) {
									
									submitButton.setVisibility(View.INVISIBLE);
									shareButton.setVisibility(View.INVISIBLE);
									deleteButton.setVisibility(View.INVISIBLE);
								}

							} else {

								curthumb = drawCheck(curthumb);
								
							}
	
							((ImageView) v).setImageBitmap(curthumb);
	
						}
					}
				});
	
				// Collects the selected file names in grid order, clears their selection, and
				// hands the list to ViewImageActivity. Nulling imagegrid makes the next onStart
				// build a fresh grid.
				submitButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
	
						// Set before anything else so the adapter and loaders stop touching
						// savedThumbs from this point on.
						releasingThumbs = true;
						
						selectedFiles = new ArrayList<String>();
						for (int i = 0; i < savedThumbs.length; i++)
							if (savedThumbs[i] != null){
							if ((savedThumbs[i]).selected) {
								
								selectedFiles.add(savedThumbs[i].filename);
								savedThumbs[i].selected = false;
								savedThumbs[i].needsdraw = true;
							}
						}
	
						final Intent intent = new Intent(
								getApplicationContext(),
								ViewImageActivity.class);
						intent.putStringArrayListExtra("selectedfiles",
								selectedFiles);
						
						submitButton.setVisibility(View.INVISIBLE);
						deleteButton.setVisibility(View.INVISIBLE);
						
						imagegrid = null;

						
						
						try {
						startActivity(intent);}
						catch (Exception o){}
						catch (OutOfMemoryError o){}
	
						releaseThumbs();
					}
				});
	
				
		    	// Shares every selected file through a chooser as a multiple-item send of file
		    	// URIs; when no chooser can start, a toast is shown.
		    	shareButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
	
						
						ArrayList<Uri> uris = new ArrayList<Uri>();
						Uri u;
						
						 
						
						for (int i = 0; i < savedThumbs.length; i++)
							if (savedThumbs[i] != null){
							if ((savedThumbs[i]).selected) {
								
								String cheeseFile = (savedThumbs[i].filename).replace("/mnt/", "");
								File fileIn = new File(cheeseFile);
								u = Uri.fromFile(fileIn);
								uris.add(u);
							}
						}

					try {
						 Intent picMessageIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
					     picMessageIntent.setType("image/jpeg");
						 picMessageIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
						
						startActivity(Intent.createChooser(picMessageIntent, "Choose a Sender"));
					} catch (Exception e) {
						custToast("No handler");						
					}
					
					}
				});
				
			
		    	// Asks for confirmation; both answers go to deleteYesNo, which does the work only
		    	// on the positive button.
		    	deleteButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						
						new android.app.AlertDialog.Builder(thisContext)
						   .setMessage("Delete Photos?")
						   .setPositiveButton("Yes", deleteYesNo)
						   .setNegativeButton("No", deleteYesNo)
						   .show();
						
					}
		    	});
		    	
				// search for dangling uploads

				danglingFiles = SessionStore.getDanglingUploads(thisContext);

				// Files listed as pending uploads make submit and delete visible at once. The
				// store is cleared, but danglingFiles keeps the list, so cells built later are
				// still created as selected through isDangling.
				if (!danglingFiles.isEmpty()) {
					
					
					submitButton.setVisibility(View.VISIBLE);
					deleteButton.setVisibility(View.VISIBLE);
					
					
					SessionStore.clearDanglingUploads(thisContext);

				}
					
				
				}
		
			}
	    }

	    
		/**
		 * Handles the delete confirmation: the positive button empties the cache subfolders, then
		 * deletes each selected photo and its thumbnail file on a worker thread; the negative
		 * button does nothing.
		 */
		DialogInterface.OnClickListener deleteYesNo = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		            
		        	//delete the files
		        	
		        	
		        	clearAppCache();
					
		        	// File deletion runs off the UI thread. The grid rebuild is posted back to it
		        	// through imagegrid, and the deleted photos' thumbs are recycled there once the
		        	// rebuilt grid no longer shows them.
		        	final ArrayList<Bitmap> deletedThumbs = new ArrayList<Bitmap>();
		        	new Thread(new Runnable() {
			        	public void run() {
					File f = getCacheDir();
	
					// Runs on the worker thread and reads the same savedThumbs array the UI thread
					// owns; each file's failure is caught on its own, so one failed deletion does
					// not stop the rest.
					for (int i = 0; i < savedThumbs.length; i++)
						if (savedThumbs[i] != null){
						if (savedThumbs[i].selected) {
	
							// A selected thumb still showing the shared default is deleted too;
							// only defaultThumb itself is never recycled.
								String delFile = savedThumbs[i].filename;
								
								File file = new File(delFile);
								try{
								boolean deleted = file.delete();
				    			if (deleted){
				    					Log.i(TAG, "Photo Deleted");
				    			}}catch (Exception o) {
				    			} catch (OutOfMemoryError o) {
				    			}
								
								try{
								// The matching thumbnail file's path comes from Util.thumbFromName
								// and is deleted in its own try block.
								delFile = Util.thumbFromName(savedThumbs[i].filename );
								
								File thumbfile = new File(delFile);
								
								boolean deletedthumb = thumbfile.delete();
				    			if (deletedthumb){
				    					Log.i(TAG, "Thumb Deleted");
				    			}}catch (Exception o) {
				    			} catch (OutOfMemoryError o) {
				    			}
				    			
				    			if (savedThumbs[i].bitmap != defaultThumb)
				    				deletedThumbs.add(savedThumbs[i].bitmap);
							
						}
					}
	
					// post runs the rebuild on the UI thread; imagegrid is read here, before the
					// posted runnable sets it to null.
					imagegrid.post(new Runnable() { public void run() {
						
						imagegrid = null;
						init_photos_grid();
						for (Bitmap b : deletedThumbs) {
			    			try {
			    			b.recycle();
			    			} catch (Exception o) {}
			    			catch (OutOfMemoryError o) {}
						}
					} });
			
					
					
		        	// Broadcast after deletion, with the external storage root as its data. Newer
		        	// platforms refuse it to apps with a SecurityException; the deletion stands.
		        	try {
		        	sendBroadcast(new Intent(
		            		  Intent.ACTION_MEDIA_MOUNTED, 
		            		  Uri.parse("file://" + 
		            		 Environment.getExternalStorageDirectory())));
		        	} catch (SecurityException o) {}

			       	}
				}
				).start();
		 			
		        	
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        	

		            break;
		        }
		    }
		};

		
		/**
		 * Case-insensitive linear match against danglingFiles, which init_photos_grid fills before
		 * any cell is built.
		 */
		private boolean isDangling(String fname){
   

			boolean result = false;
			
			for (int i = 0; i < danglingFiles.size(); i++) {
				if (danglingFiles.get(i).equalsIgnoreCase(fname)) {
					result = true;
					break;
				}
			}
			
			return result;						

		}

		
		 private boolean isMemSave(String fname){
			   

				boolean result = false;
				
				for (int i = 0; i < memSaveSelected.size(); i++) {
					if (memSaveSelected.get(i).equalsIgnoreCase(fname)) {
						result = true;
						break;
					}
				}
				
				return result;						

			}	    

	    /**
	     * Only logs the back key; every key still goes to the superclass.
	     */
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	            Log.d(this.getClass().getName(), "back button pressed");
	        }
	        return super.onKeyDown(keyCode, event);
	    }
	    
	    /**
	     * Sorted folder paths; grid cell p shows entry size-1-p, so the last path sorts into the
	     * first cell.
	     */
	    List<String> fList;

	    private int actual_image_column_index;
	    /**
	     * MediaStore cursors opened by managedQuery in init_photos_grid; the handlers move them to
	     * the same index as fList.
	     */
	    private Cursor actualimagecursor ;
	    private Cursor actualidcursor;
	    private Cursor actualorphancursor;
		ArrayList<String> selectedFiles;
		ArrayList<String> allFiles;
		private Button returnBtn;
		private Button submitButton;
		private Button shareButton;
		private TextView tip;
		private Button deleteButton; 

		private Button zoomBtn;
		/**
		 * Number of files, set from fList.size() in init_photos_grid; scrollRestore uses it as its
		 * loop bound.
		 */
		public int count;
		private Cursor imagecursor;
		private int image_column_index;
		/**
		 * Null means the grid must be rebuilt on the next init_photos_grid call.
		 */
		GridView imagegrid;
		RelativeLayout thumbsLayout;
	    
	    
	    private void clearSelected(){

			for (int i = 0; i < savedThumbs.length; i++)
				if (savedThumbs[i] != null){
				if (savedThumbs[i].selected)
				{
					savedThumbs[i].selected = false;
					savedThumbs[i].needsdraw = true;
					
				}
			}
	    }
	    
		ArrayList<String> danglingFiles;      
		
	    /**
	     * Recycles every non-default bitmap and drops the whole array, after which getView returns
	     * without drawing. It runs only when releasingThumbs is false and sets that flag itself.
	     */
	    private void releaseThumbs(){
	    
	    	if (savedThumbs != null){
	    		
	   
	    	if (!releasingThumbs){
					
	    		releasingThumbs = true;
			try {
		    	  for ( int i = 0; i < savedThumbs.length; i ++ ) {
		    		  
		    	if (savedThumbs[i] != null){  
		    		
					if (savedThumbs[i].bitmap != null){

						if (savedThumbs[i].bitmap != defaultThumb){
						try {
						savedThumbs[i].bitmap.recycle();
						savedThumbs[i].bitmap = null;
						}
						catch (Exception o){
							Log.e("Cache","failed release thumbs");
						}
						catch (OutOfMemoryError o){
						}

						}
						
					}
		    		
		    	  }
		              }
			}
			catch (Exception o){ }
			catch (OutOfMemoryError o){ }
			savedThumbs = null;
	    	} }
	    }
	    
	    // Swaps loaded thumbnails far from the visible position back to the default image
	    private void releaseSomeThumbs(int pos){
	    	// Runs only once at least releaseMark thumbnails are loaded. When pos is below
	    	// assignedThumbs minus releaseMark, the tail slots beyond releaseMark+pos are released
	    	// from the end, then slots 0 to pos-1 are released. Both loops stop once the count
	    	// drops to releaseMark or below. With 60 loaded and pos 5, tail slots above index 55
	    	// are released until 50 remain; 50 is not below the mark, so the head loop releases
	    	// one more and stops at 49.
	    	int i;	    	
	    	if (!releasingThumbs)
			    	if (savedThumbs != null){
			    		if (assignedThumbs >= releaseMark){
						
			    			
			    			if (pos < (assignedThumbs-releaseMark)){

								i = savedThumbs.length-1;

					   			while (i > releaseMark+pos) {
							
					   		    	if (savedThumbs[i] != null){  
					   		    		
						    		if (savedThumbs[i].bitmap != null)
						    			if ((savedThumbs[i].released == false) && (savedThumbs[i].hasBitmap == true) && (savedThumbs[i].needsdraw == false)){
						    			
						    			
											try {
						    			
											savedThumbs[i].hasBitmap = false;
											savedThumbs[i].needsdraw = true;
											if (savedThumbs[i].bitmap != defaultThumb){
									     	  savedThumbs[i].bitmap.recycle();
										   	  savedThumbs[i].bitmap = null;
											}
										   	savedThumbs[i].bitmap = defaultThumb;
								    	              
								    	              
									   	  savedThumbs[i].released = true;
									   	  assignedThumbs--;
									   	  
									   	  if (assignedThumbs<=releaseMark){
									   		  System.gc();
									   		  break;
									   	  }
	
						    			  } catch (Exception e) {
									   		  	Log.e("Cache","failed release thumbs");
						    			  }
									   	  catch (OutOfMemoryError e) {}
									   	  
						    			  
						    			  
						    			}
					   		      } i--;
					   		  }
					   			System.gc();
					   			
					   			// When the tail alone brought the count under the mark, the cells
					   			// above the view keep their bitmaps.
					   			if (assignedThumbs<releaseMark)
					   				return;
			    			}
			    			
					   		for (i = 0; i < (pos); i++) {
							
					   		    	if (savedThumbs[i] != null){  
					   		    		
						    		if (savedThumbs[i].bitmap != null)
						    			if (savedThumbs[i].hasBitmap == true && (savedThumbs[i].needsdraw == false)){
								
						    			
						    			try {
								
										savedThumbs[i].hasBitmap = false;
										savedThumbs[i].needsdraw = true;
								
										if (savedThumbs[i].bitmap != defaultThumb){
									   	  savedThumbs[i].bitmap.recycle();
									   	  savedThumbs[i].bitmap = null;
										}
									   	savedThumbs[i].bitmap = defaultThumb;
								    	              
									   	  	savedThumbs[i].released = true;						    		
									   	    assignedThumbs--;
								
									   	    if (assignedThumbs<=releaseMark){
									   	    	System.gc();
									   	    	break;
									   	    }
								     	} catch (Exception e) {
									   		Log.e("Cache","failed release thumbs");
								     	}
								   	    catch (OutOfMemoryError e) {	
								   	    }
								   	  
		
						    			}
						    			
					   		    }
					   		}
					   		System.gc();
			    		}
			    		
			    	}}

	    
		public @Override void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		
		}	    
	    /**
	     * Draws bitmaps that thumbLoader left pending while scrolling. Child i of the grid is
	     * taken to show adapter position first+i, and hidden or missing children are skipped. Any
	     * exception or out-of-memory error ends the pass.
	     */
	    private void scrollRestore(AbsListView view){
			try {
		    try {

		    ImageView cView;
		    int theCount;
		  	int first = view.getFirstVisiblePosition();
		  	// Trimming runs first, so memory is freed before pending bitmaps are put on screen.
		  	if (assignedThumbs > releaseMark)
			  	releaseSomeThumbs(first);
		  	
		    	for ( int i = 0; i < count; i ++ ) { 
		    	   theCount = i+first;
		    		
		  		

		    	if ((savedThumbs[theCount] != null) && (savedThumbs[theCount].bitmapPending == true)) {
		          
		              cView = (ImageView) view.getChildAt(i);
		    	  
		              if (cView == null)
		            	  continue;

		              if (cView.getVisibility() != View.VISIBLE){
		            	  
		            	  continue;
		              }
		              
		              savedThumbs[theCount].bitmapPending = false; 
		              
					cView.setImageBitmap(savedThumbs[theCount].bitmap);
			      savedThumbs[theCount].needsdraw = false;
		    	  } 
	      
				
		    	}
		    	
						
		    } catch (Exception e) {} }
		    catch (OutOfMemoryError o){ System.gc(); }
		 
	    }
	    /**
	     * Idle: draws pending thumbnails, clears mBusy and re-enables submit, unless
	     * releasingThumbs is set. Touch scroll sets mBusy; a fling also disables submit until the
	     * grid stops.
	     */
	    public @Override void onScrollStateChanged(AbsListView view, int scrollState) {
	    	
	    
			switch (scrollState) {
	        case OnScrollListener.SCROLL_STATE_IDLE:

	    		int first = view.getFirstVisiblePosition(); 
	    	
					if (!releasingThumbs){
	        		
					
					scrollRestore(view);
	        		
				
	                mBusy = false;
	                Log.i(TAG, Integer.toString(first));
		    		
	                submitButton.setEnabled(true);
			}
	                
	                

	                break;
	                

	                
	            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:

	                mBusy = true;
	               
	                
	                
	                break;
	                
	            case OnScrollListener.SCROLL_STATE_FLING:
	                mBusy = true;
	                submitButton.setEnabled(false);
	                break;
	                
	            default:
	                break;
	        }
	    }
	    
	   
	    
	    private ImageView frameAds;

	  
	    
	    
	    /**
	     * Adapter over fList; the item and id of each cell are just its position.
	     */
	    public class ImageAdapter extends BaseAdapter {
	        private Context mContext;

	        public ImageAdapter(Context c) {
	            mContext = c;
	        }


	           	        
	        public int getCount() {
	            	return fList.size();
	        }

	        public Object getItem(int position) {
	            return position;
	        }	

	        public long getItemId(int position) {
	            return position;
	        }


	        /**
	         * Looks up the MediaStore id of the row whose data column equals the path; -1 when no
	         * row matches, since moveToNext on an empty cursor leaves it after the last row.
	         */
	        public int GetImageID(String fileName)
	        {
	            int result = -1;
	            
	            Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID }, "_data=?", new String[]{ fileName }, null);
	            c.moveToNext();
	            if (!c.isAfterLast())
	                result = (int)c.getLong(0);
	            c.close();
				return result;
			
	        }
	        
	        
	        /**
	         * Returns the recycled view untouched while releasing or with no slot array, even when
	         * that view is null. A recycled view whose slot is already drawn just gets the slot's
	         * bitmap; every other case builds a new 150 by 150 cell.
	         */
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	
	        	if (releasingThumbs)
	        		return convertView;
	        	
	        	if (savedThumbs == null)
	        		return convertView;
				
				TThumb tObject;
				ImageView i;
				
				
				
				// File index for this cell: with 10 files, position 2 maps to pos 7.
				int pos = savedThumbs.length-position-1;

	            if (convertView != null){

	            if (savedThumbs[position] != null){
	            
	            if ((savedThumbs[position].needsdraw == false) && (savedThumbs[position].bitmap != null)){
	            	
	            ((ImageView)convertView).setImageBitmap(savedThumbs[position].bitmap);
	            return convertView;
	            } }}
	            
	            
	            
		        i = new ImageView(mContext);
	            i.setScaleType(ImageView.ScaleType.CENTER);
	            i.setLayoutParams(new GridView.LayoutParams(150, 150));

		          
				boolean needReSelect;
				actualorphancursor.moveToPosition(pos);
				actualimagecursor.moveToPosition(pos);
				actualidcursor.moveToPosition(pos);
				actual_image_column_index = actualimagecursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

				int columnIndex = actual_image_column_index;
		
				String filename = fList.get(pos);
		
				String columnType;
		
				int id;
				
		    	try {
				// Only .jpg and .png paths under a CalsaLorPics folder get a TThumb. Any other
				// entry returns an ImageView with no image.
				if ((filename.endsWith(".jpg") || (filename.endsWith(".png")))) {
				if (filename.contains("CalsaLorPics")){
		
					columnType = MediaStore.Images.Media._ID;
					columnIndex = actualidcursor
							.getColumnIndexOrThrow(columnType);
		
					id = GetImageID(filename);
		
					// A slot that is missing or was released by releaseSomeThumbs gets a new
					// TThumb showing defaultThumb; an earlier selection is carried over, and a
					// pending upload starts selected.
					if (savedThumbs[position] == null || (savedThumbs[position].released == true))	{	
												
						needReSelect = savedThumbs[position] != null && savedThumbs[position].selected;
							
						savedThumbs[position] = null;
						tObject = new TThumb();
						tObject.bitmap = defaultThumb;
						tObject.hasBitmap = false;
						tObject.needsdraw = true;
						tObject.filename = filename;
						tObject.released = false;
						tObject.selected = needReSelect;
						if (isDangling(filename))
							tObject.selected = true;
												
						tObject.bitmapPending = false;							
						tObject.id = id;
							
						savedThumbs[position] = tObject;
						i.setImageBitmap(tObject.bitmap);
						
					}
					else {
					
						
					tObject = savedThumbs[position];
					// An existing slot shows its bitmap at once only in a new view, when not
					// scrolling and a real bitmap is held; that marks it drawn so thumbLoader
					// below skips it.
					if (convertView == null)
					if (mBusy == false)
						if (tObject.hasBitmap == true){
						i.setImageBitmap(tObject.bitmap);
						if ((savedThumbs[position]).selected)
							Log.i(TAG,"recheck?");
							tObject.needsdraw = false;				
					}
							
					}
							
					
					// Any slot still marked needsdraw is handed to thumbLoader, which decodes or
					// reuses the bitmap and applies the check overlay.
					if (tObject.needsdraw == true){
					thumbLoader(id, position, filename, i);
					}
					else	{
						Log.i(TAG, "Already Set");
					}
				}}
		    	} catch (Exception o)  {Log.i(TAG,"Find Thumb Error"); }
		    	catch (OutOfMemoryError o) { }
		

	            return i;
	            
	          
	        }


	    }


	    /**
	     * One TThumb per grid cell indexed by position; null until init_photos_grid and again
	     * after releaseThumbs.
	     */
	    TThumb savedThumbs[];
	    
	    /**
	     * Number of loaded thumbnails above which scrollRestore starts trimming.
	     */
	    int releaseMark = 50;
	    /**
	     * Raised on each decode attempt in thumbLoader, including one that yields null, and
	     * lowered for each thumbnail released.
	     */
	    int assignedThumbs = 0;
	    
	    /**
	     * Returns a new bitmap of the same size and config with the upcheck drawable painted over
	     * its top-left corner; the check image is decoded on every call. While releasing, the
	     * input is returned unchanged.
	     */
	    private Bitmap drawCheck(Bitmap bmp){
	    	
	    	Bitmap bmCheckedRet;
	    	
	    	
	    	if (releasingThumbs)
	    		return bmp;
	    	
	         bmCheckedRet = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
	        		 bmp.getConfig());

	         Bitmap check = BitmapFactory.decodeResource(
		                getApplicationContext().getResources(), R.drawable.upcheck);
	         
	      	   Canvas canvas = new Canvas(bmCheckedRet);
	      	   canvas.drawBitmap(bmp, 0, 0, null);
	      	   canvas.drawBitmap(check, 0, 0, null);
	    
	       
	        return bmCheckedRet;
	    }
		/**
		 * Only paths containing "/cheese" get a thumbnail; any other path gives null. An existing
		 * thumbnail file is decoded at full size; a decode exception or out-of-memory error gives
		 * babythumbred, and a missing file gives nothumb.
		 */
		private Bitmap getCheeseThumb (String filename){
			
	    	Bitmap thumb = null;
	    	BitmapFactory.Options bfo = new BitmapFactory.Options();
	    	
	    	bfo.inSampleSize = 1;
	    	if (releasingThumbs)
	    		return null;
	    	
	    	try {
	    	
	    		if (filename.contains("/cheese")){
				
							String thumbName = Util.thumbFromName(
									filename);
							File tfile = new File(thumbName);
							if (tfile.exists()) {
								try {
								thumb = BitmapFactory.decodeFile(
										thumbName, bfo);
								}
								catch (Exception o) {
	    		            		System.gc();
	    		            		thumb = BitmapFactory.decodeResource(
	    		              thisContext.getResources(), R.drawable.babythumbred);
	    		            	}
	    			    	catch (OutOfMemoryError o) {
	    			    		System.gc();
	    		            	thumb = BitmapFactory.decodeResource(
		    		              thisContext.getResources(), R.drawable.babythumbred);
	    		            	}
							} else {

								thumb = BitmapFactory.decodeResource(
						                thisContext.getResources(), R.drawable.nothumb);
							}
				
				
	    		}
	    	}
	    	catch (Exception e) { Log.i(TAG, "No Cheese Thumb");}
	    	catch (OutOfMemoryError o) {}
	    	return thumb;
		}
	    
		Context thisContext;
	    
		/**
		 * Builds and shows the toast on the UI thread, so it can be called from the delete worker
		 * thread. The static toastView is set back to null after show, so each call builds a new
		 * toast.
		 */
		public void custToast (final String msg) {
			
		    if (toastView == null) {
		        runOnUiThread(new Runnable() { public void run() {
		        
		        toastView = new Toast(ImageThumbnailsActivity.this.thisContext);
	            
		        TextView textView = new TextView(ImageThumbnailsActivity.this.thisContext);
	            textView.setBackgroundColor(0x77000000);
	            textView.setFadingEdgeLength(4);
            	textView.setPadding(3,3,3,3);
            

            	textView.setTextColor(Color.WHITE);
   		            
	            textView.setText(msg);
               
	            toastView.setView(textView);
	            toastView.setDuration(Toast.LENGTH_LONG);
	            toastView.setGravity(Gravity.CENTER, 0, 0);

	            toastView.show();

	            toastView = null;
	            
	           }});
		    }
		}

	    private static Toast toastView = null;

	    
	    /**
	     * Deletes the files one level inside each cache subfolder. Top-level files and the
	     * subfolders themselves are kept, and a folder nested deeper is removed only if it is
	     * already empty.
	     */
	    private void clearAppCache() {
	    	
	        File dir = getCacheDir();
	        if(dir== null ||!dir.isDirectory())
	            return;
	        
	        try	{
		        File[] children = dir.listFiles();
		        if (children.length> 0) {
		
		        for(int i = 0; i < children.length; i++)
		        {
		         File[] temp = children[i].listFiles();
		         if (temp == null) continue; // a plain file, kept like every child
		         for ( int x = 0; x < temp.length; x++)
		            temp[x].delete();
		        }}
	       }
	       catch (Exception o)
	       {
	    	   Log.e("Cache","failed cache clean");
	       }
	        catch (OutOfMemoryError o) {}
	        
	    }

		
	    /**
	     * Loads one cell's bitmap into its slot and view. A null slot or one already drawn is
	     * skipped; a slot without a real bitmap decodes it through getCheeseThumb, and a null
	     * decode returns with needsdraw still set so the next getView retries. A selected cell
	     * stores the checked copy. While scrolling, the bitmap is stored but flagged pending for
	     * scrollRestore.
	     */
	    private void thumbLoader(long id, int position, String filename, ImageView view){

	    Bitmap thumb;
	   
	    
	    
        
	   	if (!releasingThumbs) {

	    TThumb tObject;

	    
	        // Reset on every call, before the guards below return.
	        memSaveSelected = new ArrayList <String> ();
	        
	    try {	    	
	   
	    	
	    	  if (savedThumbs[position] == null)
	    		  return;
	    	  
	    	if (savedThumbs[position].needsdraw == false)	    					
	    		return;
	    	  
  
	        tObject = savedThumbs[position];
	      
	    if (savedThumbs[position].hasBitmap == false)
	    {
	      
	            thumb = getCheeseThumb(filename);
	            
            	assignedThumbs++;
	            
	            if (thumb == null)
	            	return;
        		
        		tObject.hasBitmap = true;
	    }
	    else{
	    	thumb = savedThumbs[position].bitmap;
	    	
	    }
		    
	    	// Cleared before drawing, so a later getView for a recycled view reuses the stored
	    	// bitmap instead of loading again.
	    	tObject.needsdraw = false;
	    	try {
	    	if (tObject.selected)
	    	{
	    		thumb = drawCheck(thumb);
	    		tObject.bitmap = thumb;
	    	}
	    	else{
	    		tObject.bitmap = thumb;
	    	}
	    	 }
	    	 catch (RuntimeException o) {}
	    	 catch (OutOfMemoryError o) {}
	    	
	    	 
	    	
	    	savedThumbs[position] = tObject;
	    if (!mBusy){
	    	if (view != null)
	    	try {	
	    		view.setImageBitmap(thumb);
	    	}

	    	catch (RuntimeException  o) { }
			catch (OutOfMemoryError o) {}
	    	tObject.bitmapPending = false;
	    }
	    else{
	    	tObject.bitmapPending = true;
	    	 
	    }
	    } catch (Exception e) {} catch (OutOfMemoryError o){}
	    	
	 }
	 }
	  

	    public void onConfigurationChanged(Configuration newConfig) {
	         super.onConfigurationChanged(newConfig);
	     }
	    

	    
	    
	}
