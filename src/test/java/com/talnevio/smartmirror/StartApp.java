package com.talnevio.smartmirror;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric: the manifest's launcher activity on the 1080x1920 reference
 * screen, its permission request answered as granted, and a picture of the window written to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    /** Starts the launcher activity as Android does and answers its permission request. */
    static ActivityController<? extends Activity> start(boolean grant) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Loaded by name, so the test follows whichever activity the manifest names as launcher.
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        Activity activity = controller.get();
        // The launcher must have asked for permissions during setup, or there is no request to
        // read here and this line fails.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (grant) {
            // A new int array is all zeros, and PERMISSION_GRANTED is 0, so every permission asked
            // is answered as granted under request code 1.
            activity.onRequestPermissionsResult(1, asked, new int[asked.length]);
        }
        return controller;
    }

    @Test
    public void start() throws Exception {
        Activity activity = start(true).get();
        // The stand-in camera shows its background as the scene.
        activity.findViewById(R.id.camera_view).setBackgroundColor(Color.GRAY);
        View window = activity.getWindow().getDecorView();
        // The decor view fills the 1080x1920 reference screen.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // Relative to the directory the tests run in.
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }
}
