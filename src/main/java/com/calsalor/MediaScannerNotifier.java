package com.calsalor;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;

/**
 * Asks Android's media scanner to scan one file and reports the result on the caller's handler.
 */
public class MediaScannerNotifier {

	/** Called on the handler given to run() once the scan is done; uri is null if it failed. */
	public interface MediaScannerNotifierListener {
		void ready(String path, Uri uri);
	}

	public static void run(Context context, final Handler handler, String path,
			final MediaScannerNotifierListener listener) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(final String scannedPath, final Uri uri) {
						handler.post(new Runnable() {
							public void run() {
								listener.ready(scannedPath, uri);
							}
						});
					}
				});
	}
}
