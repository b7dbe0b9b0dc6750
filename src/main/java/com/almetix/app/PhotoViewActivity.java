package com.almetix.app;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the picture at the extra "imgUrl" on the whole screen.
 */
public class PhotoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        // Nothing is saved; a recreated activity loads the picture again from the same extra.
        Picasso.with(this).load(getIntent().getStringExtra("imgUrl")).into((ImageView) findViewById(R.id.photo));
    }
}
