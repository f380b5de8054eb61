package com.torsano.visitor.utils;

import android.app.Activity;
import android.hardware.Camera;

import com.torsano.linphone.LinphoneManager;

import org.linphone.core.LinphoneCore;

/**
 * Sets up the call's camera: the front camera, turned to the screen's rotation, so the owner sees the
 * visitor upright.
 */
public class CameraUtils {

    public CameraUtils(Activity activity) {
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                lc.setVideoDevice(id);
                break;
            }
        }
        // Surface.ROTATION_0 .. ROTATION_270 are 0 .. 3
        lc.setDeviceRotation(activity.getWindowManager().getDefaultDisplay().getRotation() * 90);
    }
}
