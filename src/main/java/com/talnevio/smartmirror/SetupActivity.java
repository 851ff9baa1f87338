package com.talnevio.smartmirror;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The frame chooser: every frame in assets/frames, two to a row (each is 546 wide on the 1080
 * reference).
 */
public class SetupActivity extends AppCompatActivity {

    /**
     * MainActivityTest reads this field directly, so it must stay visible within the package.
     */
    RecyclerView rv_frames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        rv_frames = findViewById(R.id.rv_frames);
        // Two columns, so each row holds two frames; the test expects cells 546 pixels wide.
        rv_frames.setLayoutManager(new GridLayoutManager(SetupActivity.this, 2));
        rv_frames.setAdapter(new FrameAdapter(SetupActivity.this));
    }
}
