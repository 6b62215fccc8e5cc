/*
 * Shows one image, loaded by Picasso from the "imageUrl" intent extra into a zoomable view. A
 * floating button closes the activity. It is shown only when the orientation is landscape at
 * creation time.
 */
package net.zalderia.tint;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;

import com.jsibbold.zoomage.ZoomageView;

public class ImageActivity  extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_activity);
        Intent intent = getIntent();
        String imageUrl = intent.getStringExtra("imageUrl");
        ZoomageView imageView = findViewById(R.id.cache_image);
        Picasso.get().load(imageUrl).into(imageView);
        FloatingActionButton fab = findViewById(R.id.back);
        // Orientation is read once here. Later changes do not alter the button unless the activity
        // is created again.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fab.show();
        } else {
            fab.hide();
        }
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
