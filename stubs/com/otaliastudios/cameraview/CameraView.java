// Stand-in for the camera library's CameraView and for the front camera behind it (the library's
// 1.x API is not served, and the camera is a device that is not here). What the stand-in camera
// sees is what this view itself draws at its current size, so a run sets the scene as its
// background.
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    private final List<CameraListener> listeners = new ArrayList<>();
    private boolean open;
    private int jpegQuality = 100;
    private Flash flash;
    private Facing facing;
    private SessionType sessionType;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        open = true;
    }

    public void stop() {
        open = false;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public void setFacing(Facing facing) {
        this.facing = facing;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public void setJpegQuality(int jpegQuality) {
        this.jpegQuality = jpegQuality;
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    /**
     * Only logs the point here; the library asks the camera to focus there.
     */
    public void startAutoFocus(float x, float y) {
        Log.i("CameraView", "autofocus at " + x + "," + y);
    }

    /** Takes a picture while the camera is open; the listeners get it on the main thread later. */
    public void capturePicture() {
        if (!open) {
            return;
        }
        Bitmap scene = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(scene));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
        final byte[] jpeg = out.toByteArray();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (CameraListener listener : new ArrayList<>(listeners)) {
                    listener.onPictureTaken(jpeg);
                }
            }
        });
    }
}
