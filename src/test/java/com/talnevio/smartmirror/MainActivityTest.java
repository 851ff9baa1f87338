/*
 * Robolectric tests that drive the launched main activity on a 360x640 dp xxhdpi screen, which is
 * 1080x1920 pixels at the threefold xxhdpi scale. Each test starts the activity through StartApp
 * and clicks its views. It then checks the files written to the Smart Mirror folder on external
 * storage, along with toasts, dialogs, started intents and system settings. AsyncTask work waits
 * on a paused executor and main-looper work waits for idle(), so a test must release both queues
 * in the order captureAndSave uses before it checks results. The scene is the camera view's
 * background colour, which the tests expect to find inside saved photos.
 */
package com.talnevio.smartmirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest {

    /**
     * Background colour given to the camera view; the centre pixel of a saved photo is compared
     * against it.
     */
    private static final int SCENE = Color.GREEN;
    /**
     * Holds AsyncTask work until runAll() is called, so tests can check state both before and
     * after the background save.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private File folder;

    @Before
    public void setUp() {
        // Must run before any activity starts, so that AsyncTasks the activity starts wait in this
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Folder the app is expected to create and save photos into; tests list it to find what
        // was written.
        folder = new File(Environment.getExternalStorageDirectory(), "Smart Mirror");
    }

    /**
     * Starts with permissions granted, then colours the camera view so that captured pictures have
     * known content.
     */
    private static MainActivity start() throws Exception {
        MainActivity activity = (MainActivity) StartApp.start(true).get();
        activity.camera_view.setBackgroundColor(SCENE);
        return activity;
    }

    private static void idle() {
        // Runs every task queued on the main looper, including the picture delivery the camera
        // view posts and any AsyncTask results handed back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Capture, then Save before the picture arrives, then waits for SaveBitmap to finish. */
    private void captureAndSave(MainActivity activity) {
        activity.capture.performClick();
        activity.save.performClick();
        // The first idle delivers the picture so the pending save can proceed. runAll then runs
        // the queued background save, and the last idle lets its result reach the main thread,
        // where the toast appears. Any other order leaves the save unrun or its toast unshown.
        idle();
        background.runAll();
        idle();
    }

    /**
     * Expected file name for a save in the current second: day, month, four-digit year, then
     * 24-hour time to the second, so two saves get different names only when they fall in
     * different seconds.
     */
    private static String stamp() {
        return "IMG_" + new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date()) + ".jpg";
    }

    /**
     * Compares the blue, green and red bytes (shifts 0, 8 and 16), each within 12, and ignores
     * alpha. For example, expected 0xFF00FF00 against 0xFF07F805 passes with differences 5, 7 and
     * 7.
     */
    private static void assertColour(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 12);
        }
    }

    /**
     * Reads the middle pixel of an ImageView's bitmap, e.g. (24, 24) in a 48x48 image; throws
     * ClassCastException if the drawable is not a BitmapDrawable.
     */
    private static int centre(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Gives or takes away the app's right to write system settings. */
    private static void mayWriteSettings(int mode) {
        // MODE_IGNORED makes the app unable to write system settings and MODE_ALLOWED makes it
        // able; tests set it before starting or before acting.
        Application app = RuntimeEnvironment.getApplication();
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void startAsksPermissionsMakesFolderAndOpensWriteSettings() throws Exception {
        // Denying write access first lets the test expect the activity to open the settings screen
        // to ask for it.
        mayWriteSettings(AppOpsManager.MODE_IGNORED);
        // Starts without answering the permission request so that the request itself can be read.
        MainActivity activity = (MainActivity) StartApp.start(false).get();

        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        assertTrue(folder.isDirectory());
        // Each call consumes the next activity started for result, so the list holds the first two
        // in order and the settings screen may be either one.
        List<String> started = Arrays.asList(shadowOf(activity).getNextStartedActivityForResult().intent.getAction(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertTrue(started.contains(Settings.ACTION_MANAGE_WRITE_SETTINGS));
        // Expected capture button size in pixels on the 1080x1920 screen.
        assertEquals(370, activity.capture.getWidth());
        assertEquals(140, activity.capture.getHeight());
    }

    @Test
    public void permissionAnswerKeepsScreenOnlyWhenAllGranted() throws Exception {
        // Request code 1 matches what StartApp passes.
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;

        MainActivity all = (MainActivity) StartApp.start(false).get();
        all.onRequestPermissionsResult(1, asked, new int[] {granted, granted});
        assertFalse(all.isFinishing());

        MainActivity one = (MainActivity) StartApp.start(false).get();
        one.onRequestPermissionsResult(1, asked, new int[] {granted, denied});
        assertTrue(one.isFinishing());

        MainActivity none = (MainActivity) StartApp.start(false).get();
        // An empty answer, as Android gives when a request is cancelled, must count as not all
        // granted.
        none.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(none.isFinishing());
    }

    @Test
    public void captureAndSaveWritesPhotoAtScreenSize() throws Exception {
        MainActivity activity = start();
        String before = stamp();

        activity.capture.performClick();
        assertEquals(View.INVISIBLE, activity.capture.getVisibility());
        assertEquals(View.VISIBLE, activity.save.getVisibility());
        activity.save.performClick();
        idle();
        background.runAll();
        idle();

        String[] saved = folder.list();
        assertEquals(1, saved.length);
        // Accepts the name for the second before capture or the second after saving, since a
        // second boundary can pass between them.
        assertTrue(saved[0].equals(before) || saved[0].equals(stamp()));
        Bitmap photo = BitmapFactory.decodeFile(new File(folder, saved[0]).getPath());
        // The photo matches the full 1080x1920 screen, and its centre (540, 960) shows the scene.
        assertEquals(1080, photo.getWidth());
        assertEquals(1920, photo.getHeight());
        assertColour(SCENE, photo.getPixel(540, 960));
        assertEquals("Image Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.capture.getVisibility());
        assertEquals(View.INVISIBLE, activity.save.getVisibility());

        // A picture that arrives before Save waits for it, and is saved once.
        activity.capture.performClick();
        // Here idle runs before Save, so the picture is delivered with no save pending; the toast
        // count staying at 1 shows that a delivered picture alone writes nothing.
        idle();
        background.runAll();
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
        // No idle comes before runAll, because the picture is already held and the click is
        // expected to queue the save at once.
        activity.save.performClick();
        background.runAll();
        idle();
        assertEquals(2, ShadowToast.shownToastCount());

        // A picture that can't be written is not reported as saved.
        for (String name : folder.list()) {
            new File(folder, name).delete();
        }
        // Replacing the folder with a plain file of the same name makes the photo impossible to
        // write there.
        folder.delete();
        assertTrue(folder.createNewFile());
        captureAndSave(activity);
        assertEquals("Image Not Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWithOverlayPutsChosenFrameOverPhoto() throws Exception {
        MainActivity activity = start();
        // Chooses the frame through preferences; the frame button then opens it over the preview.
        new AppPreferences(activity).setImage_frame("frames/frame_red.png");
        activity.frame.performClick();

        captureAndSave(activity);

        Bitmap photo = BitmapFactory.decodeFile(new File(folder, folder.list()[0]).getPath());
        assertEquals(1080, photo.getWidth());
        // Expects the frame's colour near the top-left corner and the scene still at the centre.
        assertColour(0xFFE53935, photo.getPixel(20, 20));
        assertColour(SCENE, photo.getPixel(540, 960));
    }

    @Test
    public void frameButtonShowsTheFrameChosenNowAndHidesIt() throws Exception {
        MainActivity activity = start();
        // While none is chosen, the first frame is the chosen one.
        activity.frame.performClick();
        // The first click shows the frame view and the second hides it.
        assertEquals(View.VISIBLE, activity.iv_opened_frame.getVisibility());
        Bitmap shown = ((BitmapDrawable) activity.iv_opened_frame.getDrawable()).getBitmap();
        assertColour(0xFF1E88E5, shown.getPixel(0, 0));
        activity.frame.performClick();
        assertEquals(View.INVISIBLE, activity.iv_opened_frame.getVisibility());

        // Changing the preference after a hide and clicking again must show the newly chosen
        // frame.
        new AppPreferences(activity).setImage_frame("frames/frame_red.png");
        activity.frame.performClick();
        shown = ((BitmapDrawable) activity.iv_opened_frame.getDrawable()).getBitmap();
        assertColour(0xFFE53935, shown.getPixel(0, 0));
    }

    @Test
    public void brightnessBarWritesOnlyWhenAllowed() throws Exception {
        mayWriteSettings(AppOpsManager.MODE_IGNORED);
        MainActivity activity = start();
        activity.seek_bar.setProgress(200);
        // -1 is the default returned when no brightness value exists, so it shows that nothing was
        // written while writing was denied.
        assertEquals(-1, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));

        mayWriteSettings(AppOpsManager.MODE_ALLOWED);
        activity.seek_bar.setProgress(180);
        // Once writing is allowed, moving the bar sets manual mode and writes the bar value
        // unchanged, 180 here.
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
                Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(180, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));

        MainActivity.setBrightness(activity, 50);
        // The expected 127 equals 50 * 255 / 100 in integer arithmetic (12750 / 100 truncates to
        // 127), so setBrightness is held to that scale rather than to raw values like the bar's
        // 180.
        assertEquals(127, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void setupChoosesFrame() throws Exception {
        MainActivity activity = start();
        activity.setup.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Setup must open SetupActivity; the test then builds that activity from the same intent.
        assertEquals(SetupActivity.class.getName(), intent.getComponent().getClassName());
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, intent).setup().get();
        RecyclerView list = setup.rv_frames;
        String[] frames = setup.getAssets().list("frames");
        // One item per file in assets/frames.
        assertEquals(frames.length, list.getAdapter().getItemCount());

        FrameAdapter.ViewHolder first = (FrameAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        FrameAdapter.ViewHolder second = (FrameAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
        // 862 is the expected item height in pixels alongside the 546 width.
        assertEquals(546, first.mbain.getLayoutParams().width);
        assertEquals(862, first.mbain.getLayoutParams().height);
        int checked = centre(first.checkbox);
        int unchecked = centre(second.checkbox);
        // The two checkbox images must differ, which shows that exactly one of the first two items
        // starts out chosen.
        assertFalse(checked == unchecked);

        second.mbain.performClick();
        // Idle lets the adapter rebind; holders are fetched again because rebinding may hand out
        // different holders.
        idle();
        first = (FrameAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        second = (FrameAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
        assertEquals(checked, centre(second.checkbox));
        assertEquals(unchecked, centre(first.checkbox));
        // Both the stored choice and the toast are the asset path, which is the folder prefix plus
        // the file name.
        assertEquals("frames/" + frames[1], new AppPreferences(setup).getImage_frame());
        assertEquals("frames/" + frames[1], ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapFocusesOnLiftAndConsumesEveryTouch() throws Exception {
        MainActivity activity = start();
        long now = SystemClock.uptimeMillis();

        // A press returns true but must not focus; only the lift logs a focus at its coordinates,
        // which print as floats.
        assertTrue(activity.camera_view.dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 400, 0)));
        assertTrue(ShadowLog.getLogsForTag("CameraView").isEmpty());
        assertTrue(activity.camera_view.dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300, 400, 0)));
        assertEquals("autofocus at 300.0,400.0", ShadowLog.getLogsForTag("CameraView").get(0).msg);
    }

    @Test
    public void pauseStopsCameraAndResumeStartsIt() throws Exception {
        ActivityController<? extends android.app.Activity> controller = StartApp.start(true);
        MainActivity activity = (MainActivity) controller.get();
        activity.camera_view.setBackgroundColor(SCENE);

        // While paused, capturing is expected to produce nothing, so no file appears.
        controller.pause();
        captureAndSave(activity);
        assertEquals(0, folder.list().length);

        // After resume, capturing works again and at least one photo is written.
        controller.resume();
        captureAndSave(activity);
        assertTrue(folder.list().length > 0);
    }

    @Test
    public void backShowsExitDialog() throws Exception {
        MainActivity activity = start();

        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // No closes the dialog and keeps the activity; Rate opens a share chooser; Yes finishes
        // the activity.
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.rate).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must end with the app's package as an id query parameter.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.talnevio.smartmirror"));

        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bitmapResizeKeepsAspectRatioInsideBox() {
        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Bitmap tall = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        // The result must fit inside the box and keep its aspect ratio. 200x100 in a 100x100 box
        // scales by 0.5 to 100x50, while in a 300x100 box the height limits the scale to 1,
        // leaving 200x100; the tall cases mirror this. A null first argument is accepted.
        Bitmap fitted = MainActivity.getBitmapResize(null, wide, 100, 100);
        assertEquals(100, fitted.getWidth());
        assertEquals(50, fitted.getHeight());
        fitted = MainActivity.getBitmapResize(null, wide, 300, 100);
        assertEquals(200, fitted.getWidth());
        assertEquals(100, fitted.getHeight());
        fitted = MainActivity.getBitmapResize(null, tall, 100, 100);
        assertEquals(50, fitted.getWidth());
        assertEquals(100, fitted.getHeight());
        fitted = MainActivity.getBitmapResize(null, tall, 100, 300);
        assertEquals(100, fitted.getWidth());
        assertEquals(200, fitted.getHeight());
    }

    @Test
    public void snappedImageIsReadBackInTheSameSecond() throws Exception {
        MainActivity activity = start();
        // Nothing has been saved yet, so no image is found.
        assertNull(activity.getBitmapOfSnappedImage());
        String before;
        Bitmap snapped;
        // Repeats until a capture and its save both fall within one second, since the image is
        // expected to be found under the name for the current second.
        do {
            before = stamp();
            captureAndSave(activity);
            snapped = activity.getBitmapOfSnappedImage();
        } while (!before.equals(stamp()));
        assertNotNull(snapped);
        assertEquals(1080, snapped.getWidth());
    }
}
