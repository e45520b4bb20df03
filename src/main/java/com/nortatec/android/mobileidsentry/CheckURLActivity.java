package com.nortatec.android.mobileidsentry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Shows the server URL given in URL for editing; OK returns it as URL, Cancel RESULT_CANCELED.
 * MainActivity checks and stores it.
 */
public class CheckURLActivity extends Activity {
    private EditText m_txtURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_url);

        m_txtURL = findViewById(R.id.txtURL);
        m_txtURL.setText(getIntent().getStringExtra("URL"));
    }

    public void btnOK_Click(View view) {
        Intent oIntent = new Intent();
        // Surrounding spaces are trimmed before MainActivity checks the URL.
        oIntent.putExtra("URL", m_txtURL.getText().toString().trim());
        setResult(RESULT_OK, oIntent);
        finish();
    }

    public void btnCancel_Click(View view) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
