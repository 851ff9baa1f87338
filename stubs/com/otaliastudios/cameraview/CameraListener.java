// Stand-in for the camera library's CameraListener (the library's 1.x API is not served, and the
// camera is a device that is not here). Only the callback that the app uses.
package com.otaliastudios.cameraview;

public abstract class CameraListener {

    public void onPictureTaken(byte[] jpeg) {
    }
}
