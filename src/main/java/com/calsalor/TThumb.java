package com.calsalor;

import android.graphics.Bitmap;

/**
 * One cell of the gallery grid: the bitmap it shows and the state of its load and selection.
 */
public class TThumb {
	/** Shown in the cell: the thumbnail, its copy with the check overlay, or the shared default. */
	Bitmap bitmap;
	/** True once the thumbnail file has been loaded into bitmap. */
	boolean hasBitmap;
	/** True while the cell still has to be (re)drawn by the loader. */
	boolean needsdraw;
	/** Full path of the photo. */
	String filename;
	/** True after releaseSomeThumbs swapped the bitmap back to the default. */
	boolean released;
	/** True while the photo is selected for submit, share or delete. */
	boolean selected;
	/** True when the bitmap was loaded during a scroll and still waits to be shown. */
	boolean bitmapPending;
	/** MediaStore id of the photo. */
	int id;
}
