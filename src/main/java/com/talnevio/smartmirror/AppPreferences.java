/*
 * Stores and reads the path of the chosen frame image in the private "app_pref" preferences,
 * falling back to the first file in the assets frames folder when none is saved.
 */
package com.talnevio.smartmirror;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

public class AppPreferences {

    /**
     * Static, so each new instance replaces the preferences and editor that all instances share.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;
    private static String PREFS_NAME="app_pref";

    private static String image_frame = "image_frame";


    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
        // Until a frame is saved, the first one in assets/frames is the chosen one, as the chooser
        // shows it.
        try {
            image_frame = "frames/" + context.getAssets().list("frames")[0];
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setImage_frame(String path) {
        editor.putString("image_frame", path);
        // commit writes synchronously, so a later getImage_frame reads the new path.
        editor.commit();
    }

    public String getImage_frame() {
        return preferences.getString("image_frame", image_frame);
    }


}
