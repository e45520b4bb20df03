/*
 * Form screen that collects a moniker, a description and a capture-photo choice, and hands them
 * back to the activity that started it. The checkbox starts from the CaptureAssociationPhoto
 * intent extra. OK returns the three values as Moniker, Description and CapturePhoto extras with
 * RESULT_OK, while Cancel returns RESULT_CANCELED with no extras.
 */
package com.nortatec.android.mobileidsentry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.droidparts.widget.ClearableEditText;

public class AssociationActivity extends Activity {
	
	private ClearableEditText m_txtMoniker;
	private EditText m_txtDescription;
	private CheckBox m_chkCapturePhoto;
	private Button m_btnOK;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_association);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		m_txtMoniker = findViewById(R.id.txtMoniker);
		m_txtDescription = findViewById(R.id.txtDescription);
		m_chkCapturePhoto = findViewById(R.id.chkCapturePhoto);
		m_btnOK = findViewById(R.id.btnOK);
		
		Intent oIntent = getIntent();
		// A missing extra leaves the box unchecked.
		m_chkCapturePhoto.setChecked(oIntent.getBooleanExtra("CaptureAssociationPhoto", false));
		
		m_txtMoniker.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus changes the soft input mode; losing focus leaves the window's
				// keyboard mode as it was last set.
				if (hasFocus) {
					// show the keyboard
					AssociationActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}				
			}
		});
		
		// Giving OK the initial focus keeps the moniker field from holding focus at start, so its
		// focus listener does not force the keyboard open until the user moves into the field.
		m_btnOK.setFocusableInTouchMode(true);
		m_btnOK.requestFocus();
	}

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
	
	/**
	 * Both text values are sent even when empty.
	 */
	public void btnOK_Click(View view) {
		Intent oIntent = new Intent();
		oIntent.putExtra("Moniker", m_txtMoniker.getText().toString());
		oIntent.putExtra("Description", m_txtDescription.getText().toString());
		// CapturePhoto is always set, true or false, so the caller never falls back on a default
		// for it.
		if (m_chkCapturePhoto.isChecked()) {
			oIntent.putExtra("CapturePhoto", true);
		}
		else {
			oIntent.putExtra("CapturePhoto", false);
		}		
		setResult(RESULT_OK, oIntent);
		finish();
	}
	
	public void btnCancel_Click(View view) {
		Intent oIntent = new Intent();
		setResult(RESULT_CANCELED, oIntent);
		finish();
	}
	
}
