/*
 * Shows an image passed in by the launching intent, with the intent's "Name" extra as the action
 * bar subtitle. Tapping the image or the Up button finishes the activity and returns to the
 * caller.
 */
package com.nortatec.android.mobileidsentry;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

public class DisplayImageActivity extends Activity {
    private String m_sName = "";
    /**
     * Raw encoded image bytes from the "Image" extra, decoded once in onCreate.
     */
    private byte[] m_oImage;
    private ImageView m_imgImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_image);

        this.getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent oIntent = getIntent();
        m_sName = oIntent.getStringExtra("Name");
        // The launcher must supply this extra, because its length is read without a check below.
        m_oImage = oIntent.getByteArrayExtra("Image");

        this.getActionBar().setTitle(R.string.app_name);
        this.getActionBar().setSubtitle(m_sName);

        m_imgImageView = findViewById(R.id.imgImage);
        // decodeByteArray returns null for bytes it cannot decode, which leaves the view blank.
        Bitmap oBMP = BitmapFactory.decodeByteArray(m_oImage, 0, m_oImage.length);

        m_imgImageView.setImageBitmap(oBMP);
        // FIT_CENTER scales the bitmap to fit inside the view while keeping its aspect ratio.
        m_imgImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        m_imgImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { finish(); } catch (Exception ex) { }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // finish() goes back to the previous activity on the stack instead of starting a
                // parent activity.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
