/*
 * Fills the status spinner from the descriptions extra, cut to NumReviewStatusValues, and keeps
 * the matching numeric values in m_iReviewStatusVals. It preselects the status the Transaction
 * already carries. On OK the spinner position maps back to a value through the same index, so
 * descriptions and values must be parallel arrays. The Transaction arrives as a serializable extra
 * and goes back in the result with its review fields changed.
 */
package com.nortatec.android.mobileidsentry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

/**
 * Reviews a hit: the user picks one of the review statuses by its description and writes a
 * comment, starting from the Transaction's own review; OK returns the Transaction with
 * ReviewStatusVal and ReviewComment set.
 */
public class ReviewActivity extends Activity {
    private Spinner m_spinReviewStatus;
    private EditText m_txtReviewComment;
    private Transaction m_oTransaction;
    /**
     * Parallel to the spinner entries: position i shows description i and stands for value i.
     */
    private int[] m_iReviewStatusVals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        Intent oIntent = getIntent();
        m_oTransaction = (Transaction) oIntent.getSerializableExtra("Transaction");
        m_iReviewStatusVals = oIntent.getIntArrayExtra("ReviewStatusVals");
        int iNumReviewStatusValues = oIntent.getIntExtra("NumReviewStatusValues", 0);
        // Arrays.copyOf cuts the list to the count, or pads it with nulls if the count is larger
        // than the list.
        String[] sDescriptions = Arrays.copyOf(oIntent.getStringArrayExtra("ReviewStatusDescriptions"), iNumReviewStatusValues);

        m_spinReviewStatus = findViewById(R.id.spinReviewStatus);
        ArrayAdapter<String> oAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sDescriptions);
        oAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_spinReviewStatus.setAdapter(oAdapter);

        // If several values match, the last matching index wins; with no match the spinner keeps
        // its first entry.
        for (int i = 0; i < iNumReviewStatusValues; i++) {
            if (m_iReviewStatusVals[i] == m_oTransaction.getReviewStatusVal()) m_spinReviewStatus.setSelection(i);
        }
        m_txtReviewComment = findViewById(R.id.txtReviewComment);
        m_txtReviewComment.setText(m_oTransaction.getReviewComment());
        getActionBar().setSubtitle(m_oTransaction.getMoniker());
    }

    public void btnOK_Click(View view) {
        // Maps the position back to its value, so position 1 with values {0, 5, 9} stores 5.
        m_oTransaction.setReviewStatusVal(m_iReviewStatusVals[m_spinReviewStatus.getSelectedItemPosition()]);
        m_oTransaction.setReviewComment(m_txtReviewComment.getText().toString());
        Intent oIntent = new Intent();
        oIntent.putExtra("Transaction", m_oTransaction);
        setResult(RESULT_OK, oIntent);
        finish();
    }

    public void btnCancel_Click(View view) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }
}
