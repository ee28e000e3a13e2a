package com.sprint.hardware.twinCamDevice;

import android.hardware.Camera;

/**
 * Stand-in for the carrier's front-camera SDK (a device library): opens the first camera that
 * faces the front through android.hardware.Camera, or returns null when there is none, which the
 * caller reports as "Camera not available".
 */
public class FrontFacingCamera {

    public static Camera getFrontFacingCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return Camera.open(i);
        }
        return null;
    }
}
