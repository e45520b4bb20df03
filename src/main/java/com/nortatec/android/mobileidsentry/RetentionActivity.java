/*
 * Preselects the spinner entry whose value equals the Retention extra, and on OK returns the text
 * of the chosen entry.
 */
package com.nortatec.android.mobileidsentry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import java.util.Arrays;

/**
 * Picks how long transactions are kept, from R.array.retention_values, starting at the one given
 * in Retention; OK returns the choice as Retention, Cancel RESULT_CANCELED.
 */
public class RetentionActivity extends Activity {
    private Spinner m_spinRetention;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retention);

        m_spinRetention = findViewById(R.id.spinRetention);
        // The position in this resource array is used directly as the spinner position, so the two
        // lists line up only by index.
        String[] sValues = getResources().getStringArray(R.array.retention_values);
        int iSelected = Arrays.asList(sValues).indexOf(getIntent().getStringExtra("Retention"));
        // indexOf gives -1 when the extra is missing or not among the values, and the first entry
        // is selected in that case.
        m_spinRetention.setSelection(Math.max(iSelected, 0));
    }

    public void btnOK_Click(View view) {
        Intent oIntent = new Intent();
        oIntent.putExtra("Retention", m_spinRetention.getSelectedItem().toString());
        setResult(RESULT_OK, oIntent);
        finish();
    }

    public void btnCancel_Click(View view) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
