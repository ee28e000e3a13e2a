/*
 * Shows the images in the device's external MediaStore as a grid of small thumbnails and opens
 * ViewImageActivity with the path of the image that is tapped. Three managed cursors are queried
 * once: thumbnail ids, image file paths and image ids. The path cursor and the id cursor come from
 * the same unsorted image query and are read at the same position, which pairs each grid cell's
 * path with an id. The adapter caches each fetched micro thumbnail in savedThumbs, indexed by grid
 * position.
 */
package com.calsalor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

public class CopyOfImageThumbnailsActivity  extends Activity
{
	   private Cursor imagecursor;
	   private Cursor actualimagecursor;
	   private Cursor actualidcursor;
	   private int image_column_index;
	   private int actual_image_column_index;
	   public int count;
	   
	   GridView imagegrid;
	   
	   Context thisContext;
	   
	   Bitmap[] savedThumbs;
	   
	   @Override
	   public void onCreate(Bundle savedInstanceState) 
	   {
	      super.onCreate(savedInstanceState);
	      
	      thisContext=this;
	      setTheme(R.style.utilityStyle);
	      setContentView(R.layout.thumbs);
	      
	      init_phone_image_grid();
	   } 
	 
	   private void init_phone_image_grid() 
	   {   
		  
	      String[] img = { MediaStore.Images.Thumbnails._ID };
	      // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
	      imagecursor = managedQuery(
	      MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, img, null, null, "image_id");
	      image_column_index =  imagecursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID);
	      this.count = imagecursor.getCount();
	      
	      String[] proj = { MediaStore.Images.Media.DATA };
	      actualimagecursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,  null, null, null);
	      
	      // One cache slot per image, sized from the path cursor, which is the same count the
	      // adapter reports.
	      savedThumbs = new Bitmap[actualimagecursor.getCount()];
	      
	      actual_image_column_index =  actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	      
	      String[] projid = { MediaStore.Images.Media._ID };
	      actualidcursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projid,  null, null, null);
	      // count ends up as the number of image ids, replacing the thumbnail count set above.
	      count = actualidcursor.getCount();
	      
	      imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
	      imagegrid.setAdapter(new ImageAdapter(getApplicationContext()));
	      
	      imagegrid.setDrawingCacheEnabled(true);
	      imagegrid.setAlwaysDrawnWithCacheEnabled(true);
	      imagegrid.setFastScrollEnabled(false);
	      
	      /**
	       * On Click event for Single Gridview Item
	       * */
	      imagegrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	          public void onItemClick(AdapterView parent, View v, int position, long id){
	        	  
	        	  System.gc();
	              actualimagecursor.moveToPosition(position);
	              String i = actualimagecursor.getString(actual_image_column_index);
	              
	              System.gc();
	              
	              Intent intent = new Intent(getApplicationContext(), ViewImageActivity.class);
	              // The tapped path is passed as a one-item list under "selectedfiles".
	              intent.putStringArrayListExtra("selectedfiles", new java.util.ArrayList<String>(java.util.Collections.singletonList(i)));
	              startActivity(intent);
	          }
	      });
	  
	   }
	   
	  
	   public class ImageAdapter extends BaseAdapter 
	   {
	       private Context mContext;

		   public ImageAdapter(Context c) 
	       {
	           mContext = c;
	       }

	       public int getCount() {
	           return actualimagecursor.getCount();
	       }

	    @Override
	    public Object getItem(int position) {
	        return position;
	    }
		   @Override
		   public long getItemId(int position) {
		       return position;
		   }
		   
		  

		   @Override
		   public View getView(int position, View convertView, ViewGroup parent) 
		   {
			   View newview;   
			   // A recycled view is reused only when this position already has a cached thumbnail;
			   // otherwise a new ImageView is built and the thumbnail is fetched.
			   if(convertView!=null && savedThumbs[position]!=null)
			   {
			       newview = convertView;
			       ((ImageView)newview).setImageBitmap(savedThumbs[position]);
			   }
			   else
			   {
				   ImageView i = new ImageView(mContext);
		       
			   actualimagecursor.moveToPosition(position);
			   actualidcursor.moveToPosition(position);
		       actual_image_column_index =  actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			   int columnIndex = actual_image_column_index;
			   String filename = actualimagecursor.getString(actual_image_column_index);
			   try 
			   {	
		
				   // Only names ending in lowercase .jpg or .png get a thumbnail; any other file,
				   // or a fetch that throws, leaves the new ImageView empty.
				   if (filename.endsWith(".jpg") || filename.endsWith(".png") ) 
				   	{  
			    	    	columnIndex = actualidcursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
			    	    	int id = actualidcursor.getInt(columnIndex);
							
			    	    	// MICRO_KIND asks MediaStore for its smallest square thumbnail size.
			    	    	Bitmap thmb = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
			    	    
			    	    	savedThumbs[position]=thmb;
			    	    	
			    	    	i.setImageBitmap(thmb);
			    	    	i.setScaleType(ImageView.ScaleType.CENTER_CROP);
			    	    	// Cells are 120 by 120, and the thumbnail is center-cropped to fill
			    	    	// them.
			    	    	i.setLayoutParams(new AbsListView.LayoutParams(120, 120));    
				    }
				   

			   } 
			   catch (Exception e) 
			   	{
			 
			   	}
			   
			   		newview = i;
			   }
			   
			   return newview;
		   }

	   }
}
