// Stand-in for the camera library's Facing (the library's 1.x API is not served, and the camera is a
// device that is not here). Only the constant that the app uses.
package com.otaliastudios.cameraview;

public enum Facing {
    FRONT
}
