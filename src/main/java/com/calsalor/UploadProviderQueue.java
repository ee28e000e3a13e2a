package com.calsalor;

/*
 * Implemented by a service that keeps an upload queue.
 */

public interface UploadProviderQueue {

	//returns true if the file was added to the queue.
	boolean uploadQueue(String filename);
	
}
