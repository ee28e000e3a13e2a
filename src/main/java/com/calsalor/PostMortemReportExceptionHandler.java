package com.calsalor;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Date;

/**
 * Writes a report of an uncaught exception (time, device, stack trace) into the app's files folder,
 * then hands the exception on to the handler that was the default before initialize().
 */
public class PostMortemReportExceptionHandler implements UncaughtExceptionHandler {

	private static final String TAG = "PostMortemReport";

	private final Activity mActivity;
	private UncaughtExceptionHandler mPreviousHandler;

	public PostMortemReportExceptionHandler(Activity activity) {
		mActivity = activity;
	}

	/** Becomes the default uncaught-exception handler, remembering the one before. */
	public void initialize() {
		mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/** Puts the remembered handler back, unless another handler has taken over since. */
	public void restoreOriginalHandler() {
		if (Thread.getDefaultUncaughtExceptionHandler() == this)
			Thread.setDefaultUncaughtExceptionHandler(mPreviousHandler);
	}

	public void uncaughtException(Thread thread, Throwable e) {
		try {
			long now = System.currentTimeMillis();
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			File report = new File(mActivity.getFilesDir(), "postmortem-" + now + ".txt");
			FileWriter out = new FileWriter(report);
			out.write("Time: " + new Date(now) + "\n");
			out.write("Activity: " + mActivity.getClass().getName() + "\n");
			out.write("Thread: " + thread.getName() + "\n");
			out.write("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android "
					+ Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n\n");
			out.write(trace.toString());
			out.close();
		} catch (Exception o) {
			Log.e(TAG, "failed to write the report");
		}
		if (mPreviousHandler != null)
			mPreviousHandler.uncaughtException(thread, e);
	}
}
