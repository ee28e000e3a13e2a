/*
 * Runs photo uploads as an Android service. Each start intent supplies account fields and a list
 * of file paths, which are added to a shared static queue. A single worker thread takes the head
 * of the queue and uploads it, either through request bundles sent via CameraActivity.mFacebook or
 * through FileUploader. A file is removed only after it succeeds, so a retry works on the same
 * head entry. Progress, retries and errors go to one ongoing notification and to static fields
 * that UploadingMsg reads. On a fatal error the rest of the queue is saved through SessionStore
 * and the queue is cleared.
 */
package com.calsalor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.xmlauthorlib.FileUploader;
import com.xmlauthorlib.RestClient;
import com.xmlauthorlib.Utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadProvider extends Service implements UploadProviderQueue {
	/**
	 * Overwritten by every start intent and read by the worker thread, so a new batch changes the
	 * target album for any files still queued.
	 */
	String fbuserid, fbaccesstoken, fbalbum;
	/**
	 * Null until the first worker starts, and set back to null under the queue lock when a worker
	 * ends with an empty queue.
	 */
	Thread uploadThread = null;
	public static NotificationManager mNM;

	String genRainslide = "false";
	String postRainslide = "false";

	ArrayList<String> selectedFiles = new ArrayList<String>();
	/**
	 * Shared by every instance and by UploadingMsg, which clears it through abortUploads. The head
	 * entry is the file being uploaded, and uploadQueue keeps paths unique.
	 */
	public static List uploadQ = Collections.synchronizedList(new ArrayList());

	public static boolean uperrors = false;
	public static String uperrormsg = "";
	/**
	 * Reset only when a new worker starts, not for each file. A worker's six retries are therefore
	 * shared across all the files it handles.
	 */
	public static int retrycount = 0;
	public static boolean abortRequest = false;

	/**
	 * Used to show the position of the current file, computed as uploadSize - queueCount() + 1.
	 * With a total of 3 and 2 files still queued, this gives "2 of 3".
	 */
	public static int uploadSize = 0;
	public static String uploadMsg = "";

	/**
	 * Holds the whole file in memory during one direct upload, and is nulled again after the
	 * request and in the finally block.
	 */
	static byte[] data = null;
	private static final String DEBUG_TAG = "uploadservice";

	/**
	 * One id, so show, update and cancel all act on the same notification.
	 */
	public static final int UPLOADINGID = 1947;

	public static RemoteViews custNotify = null;

	public static Notification notification = null;

	public String filename;

	public static final String KEY = "danglingphotos";

	public static final String BROADCAST_ACTION = "com.calsalor.UploadProviderEvent";

	private Intent broadcast = new Intent(BROADCAST_ACTION);

	@Override
	public void onCreate() {
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new UploadBinder();

	public boolean facebookDirect = true;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A restart after the process was killed brings no intent, and the queue went with it.
		if (intent == null) {
			stopSelf();
			return Service.START_NOT_STICKY;
		}
		Bundle extras = intent.getExtras();

		// Expects a selectedfiles list with at least one path; get(0) throws
		// IndexOutOfBoundsException on an empty list.
		fbuserid = extras.getString("fbuserid");
		fbaccesstoken = extras.getString("fbaccesstoken");
		fbalbum = extras.getString("fbalbum");
		postRainslide = extras.getString("postrainslide");
		genRainslide = extras.getString("genrainslide");
		selectedFiles = extras.getStringArrayList("selectedfiles");
		filename = selectedFiles.get(0);
		// The total counts every selected path, even ones uploadQueue rejects as already queued,
		// and adds to the files of a batch still queued. For 3 files on an empty queue uploadMsg
		// is " of 3".
		uploadSize = (queueCount() == 0 ? 0 : uploadSize) + selectedFiles.size();
		uploadMsg = " of " + Integer.toString(uploadSize);

		for (int i = 0; i < selectedFiles.size(); i++) {
			uploadQueue(selectedFiles.get(i));
		}

		// Tells listeners that the queue has changed.
		sendBroadcast(broadcast);

		// The system may restart a sticky service with a null intent, which the check at the top
		// handles.
		return Service.START_STICKY;

	}

	public static int queueCount() {
		return uploadQ.size();
	}

	public boolean hasErrors() {
		return uperrors;
	}

	String fbalbumid = "0";
	Bundle params = null;

	public class SampleUploadListener extends BaseRequestListener {

		@Override
		public void onComplete(final String response, final Object state) {
			JSONObject jsonObject;
			try {
				jsonObject = Util.parseJson(response);
				jsonObject.getString("src");
			} catch (final FacebookError e) {

			} catch (final JSONException e) {
			}
		}

	}

	@Override
	public boolean uploadQueue(final String filename) {
		// Under the queue's lock, so a worker that is ending sees the file or is seen to be gone.
		synchronized (uploadQ) {
		// Returning false on a duplicate stops the same path from being uploaded twice in one
		// queue.
		if (inQueue(filename)) {
			return false;
		} else {
			uploadQ.add(filename);
			// A new worker is needed when none exists or the last one has ended. Each new worker
			// starts with a fresh retry budget.
			if (uploadThread == null) {
				retrycount = 0;
				startUploadThread();
			} else if (!uploadThread.isAlive()) {
				retrycount = 0;
				startUploadThread();
			}
			return true;
		}
		}
	}

	public static void clearUploadQueue() {
		uploadQ.clear();
	}

	private void uploadUnQueue(final String filename) {
		uploadQ.remove(filename);
	}

	/**
	 * Returns the head without removing it. An empty string means the queue is empty, and the
	 * worker loop stops on it.
	 */
	public static String nextFromQueue() {
		String result = "";
		if (!uploadQ.isEmpty())
			result = uploadQ.get(0).toString();
		return result;

	}

	/**
	 * lastIndexOf compares with equals, so a duplicate means an exact path match.
	 */
	private boolean inQueue(final String filename) {
		boolean result = false;
		if (uploadQ.lastIndexOf(filename) != -1)
			result = true;
		return result;
	}

	// Reads the whole stream into one string, without line separators
	private String inputStreamToString(InputStream is) {
		// If a read error occurs, the text read so far is returned.
		String s = "";
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		try {
			String line;
			while ((line = rd.readLine()) != null) {
				s = s + line;
			}
		} catch (Exception e) {
		}
		return s;
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void saveDanglingUploads() {
		Context context = this.getApplicationContext();		
		// Locked so that no path is added while the queue is being saved.
		synchronized (uploadQ) {
		SessionStore.saveDanglingUploads(uploadQ, context);
		}

	}

	Bitmap bm = null;

	/**
	 * Called once per file and builds a fresh notification with the next file's thumbnail. With 3
	 * queued out of a total of 3, the text ends in "1 of 3".
	 */
	private void showNotification() {

		CharSequence text = "";

		notification = new Notification(R.drawable.up, text, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		int ic = uploadSize - queueCount() + 1;

		CharSequence contentTitle = getText(R.string.app_name);
		Intent notificationIntent = new Intent(this, UploadingMsg.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		custNotify = new RemoteViews(getPackageName(), R.layout.custnotify);
		custNotify.setImageViewResource(R.id.image, R.drawable.icon);

		String tfile = nextFromQueue();
		tfile = "/mnt" + Util.thumbFromName(tfile);
		Uri uri = Uri.fromFile(new File(tfile));

		BitmapFactory.Options bfo = new BitmapFactory.Options();
		bfo.inSampleSize = 1;
		// The previous thumbnail is recycled before the next one is decoded, so only one bitmap
		// stays in memory.
		if (bm != null){
			bm.recycle();
			bm = null;
		}
		bm = BitmapFactory.decodeFile(tfile, bfo);
		custNotify.setImageViewBitmap(R.id.thumb, bm);

		custNotify.setTextViewText(R.id.notifytext, contentTitle + " Uploads in Progress. " + ic + uploadMsg);

		notification.contentView = custNotify;
		notification.contentIntent = contentIntent;

		mNM.notify(UPLOADINGID, notification);
	}

	/**
	 * Relies on showNotification having set custNotify and notification first. With 1 of 3 files
	 * left it appends "(3 of 3)", and with an empty queue it shows msg alone.
	 */
	public static void updateNotify(String msg) {

		int ic = uploadSize - queueCount() + 1;

		if (queueCount() == 0) {
			custNotify.setTextViewText(R.id.notifytext, msg);
		} else
			custNotify.setTextViewText(R.id.notifytext, msg + "(" + ic + uploadMsg + ")");
		mNM.notify(UPLOADINGID, notification);
	}

	public static void abortUploads() {
		// The notification is cancelled here only in the error state; otherwise the running worker
		// cancels it when its loop ends on the now-empty queue.
		if (uperrors) {
			mNM.cancel(UPLOADINGID);
		}
		uperrors = false;
		uperrormsg = "";
		clearUploadQueue();
		abortRequest = true;
	}

	/**
	 * For example, "<uploading>Broken pipe" gives "Pipe Error Uploading: Checked photos pending.",
	 * and text without a known marker gives "Network Error Processing: Checked photos pending."
	 */
	public static String makeErrorMsg() {
		String prefix;

		if (uperrormsg.contains("pipe") || uperrormsg.contains("Pipe"))
			prefix = "Pipe Error ";
		else if (uperrormsg.contains("unreachable"))
			prefix = "Network Dropped ";
		else
			prefix = "Network Error ";

		if (uperrormsg.contains("<uploading>"))
			prefix = prefix + "Uploading: ";
		else
			prefix = prefix + "Processing: ";

		return prefix + "Checked photos pending.";

	}

	public void FacebookUpload(String photoToPost) {

		Bitmap bi = BitmapFactory.decodeFile(photoToPost);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bi.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] data = baos.toByteArray();
		Bundle params = new Bundle();
		params.putString("method", "photos.upload");
		params.putByteArray("picture", data);

		uperrors = false;
		uperrormsg = "success";
	}

	/**
	 * The error state is reset on the calling thread just before the worker starts, so a new batch
	 * begins with no errors.
	 */
	public void startUploadThread() {
		uploadThread = new Thread() {
			@Override
			public void run() {

				// While there is stuff to upload and a user
				// hasn't asked us to interrupt the thread...

				fbalbumid = "0";

				// Finds the album by a case-insensitive name match and creates it if the value is
				// still "0". Any failure is ignored, leaving whatever id has been set so far.
				if (facebookDirect) {
					try {
						params = new Bundle();
						params.putString("method", "photos.getAlbums");
						String res = CameraActivity.mFacebook.request(null, params, "POST");

						JSONArray jArray = new JSONArray(res);

						for (int i = 0; i < jArray.length(); i++) {
							JSONObject album = jArray.getJSONObject(i);
							String aName = album.getString("name");
							if (aName.equalsIgnoreCase(fbalbum)) {
								fbalbumid = album.getString("aid");
								break;
							}

						}
						if (fbalbumid.equalsIgnoreCase("0")) {
							params = new Bundle();
							params.putString("method", "photos.createAlbum");
							params.putString("name", fbalbum);
							params.putString("description", "Say Cheese Camera Generated Album");
							JSONObject ret = new JSONObject(CameraActivity.mFacebook.request(null, params, "POST"));
							fbalbumid = ret.getString("aid");
						}
					} catch (Exception e) {
						// album lookup failures are ignored

					}
				}

				boolean doRetry;
				// Runs until the queue is empty, the queue is cleared by an abort or an error, or
				// the thread is interrupted.
				while (!nextFromQueue().equals("") && !Thread.currentThread().isInterrupted()) {
					doRetry = false;
					String uploadFile = nextFromQueue();
					showNotification();
					uperrormsg = "";
					FileInputStream fi = null;
					try {
						if (facebookDirect) {
							try {
								int IO_BUFFER_SIZE = 1024;
								Utilities.getDescription(uploadFile);

								fi = new FileInputStream(uploadFile);
								InputStream in = new BufferedInputStream(fi, IO_BUFFER_SIZE);
								ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
								final BufferedOutputStream out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);

								// Copies the file into memory in 1024-byte chunks, because the
								// request takes the picture as one byte array.
								byte[] b = new byte[IO_BUFFER_SIZE]; // chunk size
								int read;
								while ((read = in.read(b)) != -1) {
									out.write(b, 0, read);
								}

								out.flush();
								data = dataStream.toByteArray();

								dataStream.close();
								out.close();
								in.close();

								updateNotify("Direct FB Uploading...");

								params = new Bundle();
								params.putString("method", "photos.upload");
								params.putString("aid", fbalbumid);
								params.putByteArray("picture", data);

								// The raw response is kept in uperrormsg, and the check below
								// decides whether it counts as success.
								uperrormsg = CameraActivity.mFacebook.request(null, params, "POST");

								data = null;

							} catch (Exception e) {
								uperrormsg = "<uploading>" + e.getMessage();

							} catch (OutOfMemoryError ex) {
								uperrormsg = "<uploading>" + ex.getMessage();
							} finally {
								try {
									data = null;
									if (fi != null) fi.close(); // left open when the read failed
								} catch (Exception e) {
									uperrormsg = "Internal Error";
								}
							}

							if (uperrormsg.contains("owner"))
								uperrormsg = "success";
						} else {
							updateNotify("Upload Started");
							FileUploader uploader = new FileUploader();
							uperrormsg = uploader.UploadFile("https://api.example/api/upload/dofbupload", fbuserid, fbaccesstoken,
									fbalbum, uploadFile);
						}
						// There are three outcomes. "success" clears errors. An "<uploading>"
						// failure is retried after a 7 second wait while retrycount is under 6, so
						// the seventh such failure of a worker is fatal. Anything else sets the
						// error flag.
						if (uperrormsg.equalsIgnoreCase("success"))
							uperrors = false;
						else if (uperrormsg.contains("<uploading>") && retrycount < 6) {
							doRetry = true;
							try {
								updateNotify("In Retry Mode...");
								Thread.sleep(7000);
							} catch (Exception e) {

							}
						} else {
							doRetry = false;
							uperrors = true;
						}

					}

					catch (Exception e) {
						// Keeps an earlier message if there is one, so makeErrorMsg can still
						// classify it.
						uperrors = true;
						if (uperrormsg.length() == 0)
							uperrormsg = "Upload Exception";

					}
					// A retry leaves the file at the head. Otherwise the file is removed only if
					// it succeeded, and a failed file stays queued so it is saved below.
					if(doRetry){
						retrycount++;
					} else {
						try {
							if (!uperrors)
								uploadUnQueue(uploadFile);
							sendBroadcast(broadcast);

						} catch (Exception e) {
							uperrors = true;
						}
					}

					// The failed file and every file after it are saved and then dropped from the
					// queue, and the service stops unless the upload screen is showing.
					if (uperrors) {
						// Keep the pending files for later and stop processing the queue
						try {
							
							saveDanglingUploads();
							clearUploadQueue();
						} catch (Exception e) {
						}
						if(!ViewImageActivity.uploadActVisible)
								  stopSelf();
						break;

					}

				}

				// The error notification stays up for the user, while success removes it. The
				// slideshow request runs only after an error-free run.
				if (uperrors) {
					updateNotify(makeErrorMsg());
				} else {
					mNM.cancel(UPLOADINGID);

					if (genRainslide.equalsIgnoreCase("true")) {
						makeRainSlide(fbaccesstoken, fbalbum, fbalbum, "752", "11", "0",
								postRainslide);

					}
				}
				  
				if(!ViewImageActivity.uploadActVisible)
						  stopSelf();

				// A file queued once the loop had ended gets a new worker; otherwise this one is let go.
				synchronized (uploadQ) {
					if (uploadQ.isEmpty()) uploadThread = null;
					else startUploadThread();
				}
			}
		};
		uperrors = false;
		uperrormsg = "";
		abortRequest = false;
		uploadThread.start();
	}

	public class UploadBinder extends Binder {
		/**
		 * Lets bound clients call the service directly.
		 */
		UploadProvider getService() {
			return UploadProvider.this;
		}
	}

	public String makeRainSlide(String fbToken, String albumName, String name, String bookID, String transitionID,
			String kenburnsDirection, String postFlag) {
		// Request failures are only printed, and the response is returned anyway; the worker
		// ignores it.
		RestClient client = new RestClient("https://api.example/api/rainslides/AutoSlideShow");

		client.AddParam("fbtoken", fbToken);
		client.AddParam("albumname", albumName);
		client.AddParam("name", albumName);
		client.AddParam("bookid", bookID);
		client.AddParam("transitionid", transitionID);
		client.AddParam("kenburns", kenburnsDirection);
		client.AddParam("postflag", postFlag);

		try {
			client.Execute(RestClient.RequestMethod.GET);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return client.getResponse();

	}

}
