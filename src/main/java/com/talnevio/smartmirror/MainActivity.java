/*
 * Runs a full-screen front-camera mirror that takes a photo, can lay a frame image from the app's
 * assets over it, and writes the result as a JPEG into an app-named folder on external storage.
 * Capture asks the camera for a picture, whose bytes the camera listener parks in picture; Save
 * puts a listener in saver that either composes the overlay or saves the photo, and savePicture
 * runs it once both are set. The SaveBitmap task writes off the UI thread and toasts the result. A
 * seek bar writes system screen brightness, and Back opens an exit dialog.
 */
package com.talnevio.smartmirror;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Facing;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.SessionType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    /**
     * Names under the frames asset folder, read once in onCreate; list holds the same names as a
     * mutable copy.
     */
    String[] frames;
    ArrayList<String> list;

    ImageView iv_opened_frame;

    ImageView capture;
    ImageView save;
    ImageView frame;
    ImageView setup;

    SeekBar seek_bar;

    AppPreferences appPreferences;
    CameraView camera_view;
    CapturePreview capture_view;
    /**
     * The activity itself, used by the anonymous listeners and the SaveBitmap task, where this
     * would name the inner object.
     */
    Context context = this;
    /**
     * Frame asset path read from AppPreferences once at start. The frame button and the overlay
     * step read the preference again on each use, so a frame chosen later in SetupActivity still
     * applies.
     */
    String image_frame;
    String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};

    /**
     * Shared by the runtime permission request and the write-settings screen;
     * onRequestPermissionsResult only acts on this value.
     */
    private static final int REQUEST_CODE = 1;
    /**
     * Photo folder under external storage, named after the app; set in onCreate and used by
     * storeImage and getBitmapOfSnappedImage.
     */
    String filepath;
    // The last picture taken, and the listener that Save chose for it; savePicture joins them.
    byte[] picture;
    CameraListener saver;

    /**
     * Whether this app may change system settings; below API 23 nothing sets it, so it stays
     * false.
     */
    boolean canWriteSettings;
    boolean doubleBackToExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The permission request returns at once, so the camera and storage setup below run before
        // the user answers; onRequestPermissionsResult closes the activity later if anything is
        // refused.
        checkPermissions();
        camera_init();

        iv_opened_frame = findViewById(R.id.iv_opened_frame);

        capture = findViewById(R.id.capture);
        save = findViewById(R.id.save);
        frame = findViewById(R.id.frame);
        setup = findViewById(R.id.setup);
        seek_bar = findViewById(R.id.seek_bar);
        camera_view = findViewById(R.id.camera_view);

        SetUIRelative(MainActivity.this, capture, 370, 140);
        SetUIRelative(MainActivity.this, frame, 370, 140);
        SetUIRelative(MainActivity.this, setup, 370, 140);
        SetUIRelative(MainActivity.this, save, 370, 140);

        appPreferences = new AppPreferences(MainActivity.this);
        image_frame = appPreferences.getImage_frame();
        Log.e("Frame", image_frame);

        try {
            frames = context.getAssets().list("frames");
        } catch (IOException e) {
            e.printStackTrace();
        }

        list = new ArrayList<String>(Arrays.asList(frames));
        // Creates the photo folder up front; SaveBitmap also calls mkdirs before each write.
        filepath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
        final File folder = new File(filepath).getAbsoluteFile();
        if (!folder.exists()) {
            folder.mkdirs();
            Log.e("Folder", "Folder created..");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(context);
        }
        // Below API 23 the flag keeps its default false, so the settings screen is requested there
        // too; any exception from starting it is only logged.
        if (canWriteSettings == false) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                startActivityForResult(intent, REQUEST_CODE);
            } catch (Exception e) {
                Log.e("E", e.toString());
            }
        }

        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Drops a listener left from an earlier Save, so the new picture waits in picture
                // until Save is pressed again instead of being handled at once.
                saver = null;
                // The bytes arrive later in the listener added by camera_init, not here.
                camera_view.capturePicture();
                capture.setVisibility(View.INVISIBLE);
                save.setVisibility(View.VISIBLE);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is chosen by whether the overlay is showing when Save is pressed,
                // not when the picture was taken.
                if (iv_opened_frame.getVisibility() == View.VISIBLE) {
                    saver = new CameraListener() {
                        @Override
                        public void onPictureTaken(byte[] jpeg) {
                            super.onPictureTaken(jpeg);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                            try {
                                setAndSaveImageWithOverlay(bitmap);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    camera_view.setSessionType(SessionType.PICTURE);
                    camera_view.setJpegQuality(100);
                } else {
                    saver = new CameraListener() {
                        @Override
                        public void onPictureTaken(byte[] jpeg) {
                            super.onPictureTaken(jpeg);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                            new SaveBitmap(bitmap).execute();
                        }
                    };
                    camera_view.setSessionType(SessionType.PICTURE);
                    camera_view.setJpegQuality(100);
                }
                // Runs the chosen listener now if the picture has already arrived; otherwise the
                // camera listener calls savePicture when it does.
                savePicture();
                capture.setVisibility(View.VISIBLE);
                save.setVisibility(View.INVISIBLE);
            }
        });

        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each time the overlay is shown, the drawable is reloaded from the asset path in
                // the preferences; if opening fails, d stays null and the view shows nothing.
                if (iv_opened_frame.getVisibility() == View.INVISIBLE) {
                    iv_opened_frame.setVisibility(View.VISIBLE);

                    Drawable d = null;
                    try (InputStream inputStream = context.getAssets().open(appPreferences.getImage_frame())) {
                        d = Drawable.createFromStream(inputStream, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    iv_opened_frame.setImageDrawable(d);
                } else {
                    iv_opened_frame.setVisibility(View.INVISIBLE);
                }
            }
        });

        seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Rechecked on every change because permission can be granted in the settings
                // screen while the app is running.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    canWriteSettings = Settings.System.canWrite(context);
                }
                if (canWriteSettings) {
                    // Manual mode is set first so automatic brightness does not replace the level
                    // written next; the raw progress value is stored as the brightness.
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, progress);
                } else {
                    // Without write permission, only devices below API 23 try again through
                    // setBrightness, which treats progress as a percentage; on newer devices the
                    // change is dropped.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        setBrightness(context, progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, SetupActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Scales a size given for a 1080 x 1920 design screen to the real display, multiplying before
     * dividing so small sizes do not truncate to zero. Width 370 on a 720-pixel-wide screen gives
     * 720 * 370 / 1080 = 246 pixels, and height 140 on a 1280-pixel-tall screen gives 93.
     */
    public static void SetUIRelative(Context context, View v, int width, int height) {
        int widthpart = context.getResources().getDisplayMetrics().widthPixels * width / 1080;
        int heightpart = context.getResources().getDisplayMetrics().heightPixels * height / 1920;
        v.setLayoutParams(new RelativeLayout.LayoutParams(widthpart, heightpart));
    }

    void camera_init() {

        // Looked up here because camera_init runs before onCreate assigns camera_view.
        camera_view = findViewById(R.id.camera_view);
        camera_view.setFlash(Flash.OFF);
        camera_view.setFacing(Facing.FRONT);
        // The only listener registered with the camera: it keeps the latest bytes, overwriting any
        // unsaved picture, and tries to pair them with Save's listener.
        camera_view.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(byte[] jpeg) {
                super.onPictureTaken(jpeg);
                picture = jpeg;
                savePicture();
            }
        });

        // A finger lift focuses at the touch point; errors from focusing are ignored, and
        // returning true consumes every touch event on the preview.
        camera_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        try {
                            float x = event.getX();
                            float y = event.getY();
                            camera_view.startAutoFocus(x, y);
                        } catch (Exception e) {
                            e.toString();
                        }
                        return true;
                }
                return true;
            }
        });
    }

    // Hands the picture to Save's listener once both are there, whichever came first.
    void savePicture() {
        // Both fields are cleared after use, so each picture is saved at most once and a later
        // Save needs a new capture.
        if (picture != null && saver != null) {
            saver.onPictureTaken(picture);
            picture = null;
            saver = null;
        }
    }

    /**
     * Writes the bitmap turned by 270 degrees, which swaps its width and height, as a full-quality
     * JPEG into filepath, with a name built from the current time to the second.
     */
    private void storeImage(Bitmap image) {
        File pictureFile = new File(filepath);
        DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HHmmss");
        Date date = new Date();
        String d = dateFormat.format(date);
        String fileName = "IMG_" + d + ".jpg";
        String path = pictureFile + "/" + fileName;
        Log.e("P", String.valueOf(new File(path)));
        Matrix mat = new Matrix();
        mat.preRotate(270);
        image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), mat, true);

        try (FileOutputStream fos = new FileOutputStream(path)) {
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (FileNotFoundException e) {
            Log.d("File", "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d("File", "Error accessing file: " + e.getMessage());
        }
    }

    /**
     * Rebuilds the same kind of timestamped name from the current time and decodes that file
     * through the content resolver; if no such file exists, the exception is printed and null is
     * returned.
     */
    public Bitmap getBitmapOfSnappedImage() {
        File pictureFile = new File(filepath);
        DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HHmmss");
        Date date = new Date();
        String d = dateFormat.format(date);
        String fileName = "IMG_" + d + ".jpg";
        String path = pictureFile + "/" + fileName;
        Log.e("IMG Path", path);

        Bitmap bm = null;
        File f = new File(path);

        Uri uri = Uri.fromFile(f);
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            bm = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bm;
    }

    public void setAndSaveImageWithOverlay(Bitmap bitmap) throws IOException {
        // Composes on a screen-sized canvas. The photo and the frame are each stretched to the
        // full display size without keeping their aspect ratio.
        Bitmap bm = Bitmap.createBitmap(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        Log.e("WWW", String.valueOf(bitmap.getWidth()));
        Log.e("HHH", String.valueOf(bitmap.getHeight()));
        Bitmap b1 = Bitmap.createScaledBitmap(bitmap, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, true);
        Bitmap b2;
        try (InputStream frameStream = context.getAssets().open(appPreferences.getImage_frame())) {
            b2 = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(frameStream), getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, true);
        }
        Canvas c = new Canvas(bm);
        c.drawBitmap(b1, 0, 0, new Paint());
        // The frame is drawn second so it lies over the photo. An IOException from opening the
        // frame asset reaches the caller, which prints it.
        c.drawBitmap(b2, 0, 0, new Paint());
        new SaveBitmap(bm).execute();
    }

    /**
     * Maps a 0 to 100 value onto the 0 to 255 brightness range, truncating: 50 gives 255 * 50 /
     * 100 = 127.5, stored as 127.
     */
    public static void setBrightness(final Context context, final int value) {
        ContentResolver cResolver = context.getContentResolver();
        Window window = ((Activity) context).getWindow();
        Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS,
                (int) (255f * value / 100));
    }

    private void checkPermissions() {
        // Runtime permissions exist from API 23; older devices grant them at install, so onSuccess
        // is called directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            requestPermissions(permissions, REQUEST_CODE);
        } else {
            onSuccess();
        }
    }

    public void onSuccess() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE:
                // Any refused permission, or an empty result array, closes the activity; onSuccess
                // runs only when every one is granted.
                if (grantResults.length > 0) {
                    for (int permissionCode : grantResults) {
                        if (permissionCode != PackageManager.PERMISSION_GRANTED) {
                            finish();
                            return;
                        }
                    }
                    onSuccess();
                } else {
                    finish();
                }
                break;
        }
    }

    /**
     * Writes a bitmap to the photo folder on a background thread and reports the outcome on the UI
     * thread, recycling the bitmap it was given.
     */
    class SaveBitmap extends AsyncTask<String, String, String> {

        Bitmap bit;
        File file;

        SaveBitmap(Bitmap bitmap) {
            bit = bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread after the write, freeing the source bitmap's pixel memory and
            // dropping the reference before the toast.
            bit.recycle();
            bit = null;
            System.gc();
            // s is the written file, or null when writing it failed.
            if (s == null) {
                Toast.makeText(context, "Image Not Saved", Toast.LENGTH_SHORT).show();
            } else {
                Log.e("Saved", "Image Saved");
                Toast.makeText(context, "Image Saved", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(s);
        }

        @Override
        protected String doInBackground(String... strings) {
            Bitmap bitmap;
            // Scales to the display size again; on the overlay path the bitmap already has that
            // size.
            bitmap = Bitmap.createScaledBitmap(bit, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels, true);
            String MyPath = Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name);
            DateFormat dateFormat = new SimpleDateFormat("ddMMyyyy_HHmmss");
            Date date = new Date();
            String d = dateFormat.format(date);
            // Names are timestamped to the second, so two saves within the same second share a
            // name and the later write replaces the earlier file.
            String imagename = "IMG_" + d + ".jpg";
            File dir = new File(MyPath);
            dir.mkdirs();
            file = new File(dir, imagename);
            Log.e("Path", String.valueOf(file));
            // Any exception while writing returns null, which onPostExecute reports as not saved;
            // on success the full path is returned.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                bit.recycle();
            } catch (Exception e) {
                Log.e("Save : ", "Failed" + e.toString());
                return null;
            }
            return String.valueOf(file);
        }
    }

    @Override
    protected void onPause() {
        // The camera is released while the activity is hidden and reopened in onResume.
        camera_view.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        camera_view.start();
        super.onResume();
    }

    // Fits the bitmap into width x height while keeping its aspect ratio
    public static Bitmap getBitmapResize(Context context, Bitmap bitmap, int width, int height) {
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        // The longer side is fitted first and the other side scaled to match; if that overflows
        // the box, the fitted side is shrunk instead. A 1600 x 1200 bitmap in 800 x 800 gives size
        // = 1200 * 800 / 1600 = 600, which fits, so the result is 800 x 600. A 1600 x 400 bitmap
        // in 300 x 50 gives size = 75, over 50, so width becomes 300 * 50 / 75 = 200 and the
        // result is 200 x 50.
        if (bmpWidth >= bmpHeight) {
            int size = bmpHeight * width / bmpWidth;
            if (size > height) {
                width = width * height / size;
            } else {
                height = size;
            }
        } else {
            int size = bmpWidth * height / bmpHeight;
            if (size > width) {
                height = height * width / size;
            } else {
                width = size;
            }
        }
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        return bitmap;
    }

    private static final int X = 0;

    @Override
    public void onBackPressed() {
        // The exit dialog is built anew on each Back press, instead of the activity closing
        // directly.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.exit_dialog);

        ImageView yes = dialog.findViewById(R.id.yes);
        ImageView no = dialog.findViewById(R.id.no);
        ImageView rate = dialog.findViewById(R.id.rate);

        RelativeLayout box = dialog.findViewById(R.id.boox);
        // The box is 1000 x 400 in the same 1080 x 1920 design units as SetUIRelative, centred in
        // the dialog.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 1000 / 1080, getResources().getDisplayMetrics().heightPixels * 400 / 1920);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        box.setLayoutParams(lp);

        // Each button is 260 x 120 design units; one params object serves all three, so they share
        // size and horizontal centring.
        lp = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 260 / 1080, getResources().getDisplayMetrics().heightPixels * 120 / 1920);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        yes.setLayoutParams(lp);
        no.setLayoutParams(lp);
        rate.setLayoutParams(lp);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this activity and those below it in the task with the same affinity.
                finishAffinity();
                dialog.dismiss();
            }
        });
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares a text invitation, with a store link built from this app's package name,
                // through the system share chooser.
                dialog.dismiss();
                String msg = "Hey Check Out This New Smart Mirror Easy Mirror Selfie\n" +
                        "Available On Google Play Store\n" +
                        " You Can download It Using Below Link" +
                        "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                MainActivity.this.startActivity(Intent.createChooser(sendIntent, "Share using"));
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
