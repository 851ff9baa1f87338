package com.talnevio.smartmirror;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Each constructor call replaces the shared static preferences and editor, so every instance reads
 * and writes the same "app_pref" file.
 */
public class AppPreferences {

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;
    private static String PREFS_NAME="app_pref";

    private static String image_frame = "image_frame";


    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public void setImage_frame(String wishes) {
        editor.putString("image_frame", wishes);
        editor.commit();
    }

    /**
     * Until a frame is saved, this returns the literal text "image_frame" rather than a real asset
     * path.
     */
    public String getImage_frame() {
        return preferences.getString("image_frame", image_frame);
    }


}
