/*
 * Shows a captured JPEG for approval and reports the choice to the calling activity. The file path
 * comes from the jpg intent extra; the file is decoded into the image view and the path is shown
 * as text. Use returns RESULT_OK and keeps the file, while Return deletes the file and returns
 * RESULT_CANCELED. Neither result intent carries extras.
 */
package com.nortatec.android.mobileidsentry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class CapturePhotoApproveActivity extends Activity {

	private TextView tFileName;
	private Button bUse;
	private Button bReturn;
	private Context mContext;
	
	@Override
	public View onCreateView( final String name, final Context context, final AttributeSet attrs ){
		
		// Records the context each time a view is created through the activity's inflater, then
		// defers to the default behaviour.
		mContext = context;
		return super.onCreateView( name, context, attrs);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture_photo_approve);
		
		// get the JPG specified from intent
		ImageView image = findViewById(R.id.captureImage);
		Intent intent = getIntent();
		// The path is final so the Return listener can capture it for deletion.
		final String fileName=intent.getStringExtra("jpg");
		intent.getFloatExtra("midpointx", 0f);
		intent.getFloatExtra("midpointy", 0f);
		intent.getFloatExtra("distance", 0f);
		// decodeFile returns null for a missing or unreadable file, which leaves the image view
		// empty.
		Bitmap bitmap = BitmapFactory.decodeFile(fileName);
		image.setImageBitmap(bitmap);
		
		
		tFileName = findViewById(R.id.captureTextFilename);
		tFileName.setText(fileName);
		
		bUse = findViewById(R.id.captureButtonUse);
		
		bUse.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent oIntent = new Intent();
				// Approval keeps the JPEG on disk; only rejection removes it.
				setResult(RESULT_OK, oIntent);
				finish();
			}
			
		});
		
		bReturn = findViewById(R.id.captureButtonReturn);
		
		bReturn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// discard the rejected photo
				File file = new File(fileName);
				// The result of delete is not checked, so the cancel result is returned even if
				// the file remains.
				file.delete();

				Intent oIntent = new Intent();
				setResult(RESULT_CANCELED, oIntent);
				finish();
			}
			
		});
		
	}

	/**
	 * Up goes to the parent activity without setting a result here, so the caller sees the default
	 * result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled;
		switch (item.getItemId()) {
			case android.R.id.home:
				// This ID represents the Home or Up button. Use NavUtils to
				// navigate up one level in the application structure.
				NavUtils.navigateUpFromSameTask(this);
				bHandled = true;
				break;
			default:
				bHandled = super.onOptionsItemSelected(item);
				break;
		}
		return bHandled;
	}
	
}
