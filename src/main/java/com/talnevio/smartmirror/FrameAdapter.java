/*
 * Shows each image in the assets frames folder as a RecyclerView row and lets the user pick one.
 * Each bind loads the image, sizes the row to the screen and checks the row whose position is
 * stored under "ke" in the "sp" preferences. A click stores that position, rebinds all rows and
 * saves the frame path through AppPreferences.
 */
package com.talnevio.smartmirror;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.ViewHolder> {

    int width;
    int height;
    Context context;
    String[] frames;
    ArrayList<String> list;
    String image_frame;
    AppPreferences appPreferences;
    private int selected = -1;

    public FrameAdapter(Context con) {
        context=con;
        try {
            AssetManager am = context.getAssets();
            // These asset names back both the item count and each row's path, so their order fixes
            // which position maps to which frame.
            frames = am.list("frames");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @NonNull
    @Override
    public FrameAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.list, parent, false);

        return new FrameAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final FrameAdapter.ViewHolder holder, final int position) {
        width = context.getResources().getDisplayMetrics().widthPixels;
        height = context.getResources().getDisplayMetrics().heightPixels;
        appPreferences = new AppPreferences(context);
        // Row size is 546x862 on a 1080x1920 screen; on a 720x1280 screen it becomes 720*546/1080
        // = 364 by 1280*862/1920 = 574, integer division dropping the fraction.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getWidth(546), getHeight(862));
        holder.mbain.setLayoutParams(layoutParams);

        list = new ArrayList<>(Arrays.asList(frames));
        final String path="frames/"+list.get(position);
        try (InputStream in = context.getAssets().open(path)) {
            Drawable d = Drawable.createFromStream(in, null);
            holder.iv_frame.setImageDrawable(d);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // With nothing stored, the default 0 checks the first row, matching the first-frame
        // default that AppPreferences returns.
        if (get_INT("ke",0)==position){
            holder.checkbox.setImageResource(R.drawable.check);
        }else {
            holder.checkbox.setImageResource(R.drawable.check_box);
        }
        holder.mbain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_INT("ke",position);
                holder.checkbox.setImageResource(R.drawable.check);
                // Rebinding every row clears the check from the row picked before, since each bind
                // re-reads the stored position.
                notifyDataSetChanged();
                appPreferences.setImage_frame(path);
                Toast.makeText(context, path, Toast.LENGTH_SHORT).show();

            }
        });


    }
    public  int get_INT(String key, int defValue)
    {
        // The position lives in the "sp" file, apart from the "app_pref" file holding the path, so
        // a click writes both.
        SharedPreferences sp = context.getSharedPreferences("sp", Context.MODE_PRIVATE);
        return sp.getInt(key,defValue);
    }

    public  boolean save_INT(String key, int value)
    {
        SharedPreferences.Editor e = context.getSharedPreferences("sp", Context.MODE_PRIVATE).edit();
        e.putInt(key,value);
        return e.commit();
    }


    @Override
    public int getItemCount() {
        return frames.length;
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_frame;
        ImageView checkbox;
        RelativeLayout mbain;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            iv_frame = itemView.findViewById(R.id.iv_frame);
            checkbox = itemView.findViewById(R.id.checkbox);
            mbain = itemView.findViewById(R.id.mbain);

        }
    }
    // Scales a size given for a 1080x1920 layout to the current screen
    public int getWidth(int x){
        // Multiplying before dividing keeps small sizes from truncating to zero.
        return width * x / 1080;
    }

    public int getHeight(int y){
        return height * y / 1920;
    }


}
