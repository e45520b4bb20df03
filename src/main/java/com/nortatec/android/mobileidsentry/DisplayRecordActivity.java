/*
 * Shows a transaction's summary at once, then builds the full text on a background task. That task
 * asks the FPS server at the URL extra for the result type names and, for each hit, for the record
 * data. The task returns either the whole text or null with m_sLastError set, and onPostExecute
 * shows the text or the error. The text size comes from AppPreferences.
 */
package com.nortatec.android.mobileidsentry;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.nortatec.android.fpslibrary.FPS;
import com.nortatec.android.fpslibrary.FPSSearchResultDataReturnObj;
import com.nortatec.android.fpslibrary.FPSSearchResultTypesObj;

/**
 * Shows a transaction, its outcome per result type and, unless No CJIS Data is set, the prompts
 * and values of each hit's record as the FPS server returns them.
 */
public class DisplayRecordActivity extends Activity {
    private TextView m_txtRecord;
    private String m_sURL;
    private boolean m_bNoCJISData;
    private Transaction m_oTransaction;
    /**
     * Written by the background task and read in onPostExecute only when the task has returned
     * null.
     */
    private String m_sLastError = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_record);

        m_sURL = getIntent().getStringExtra("URL");
        m_bNoCJISData = getIntent().getBooleanExtra("No CJIS Data", false);
        m_oTransaction = (Transaction) getIntent().getSerializableExtra("Transaction");

        m_txtRecord = findViewById(R.id.txtRecord);
        m_txtRecord.setTextSize(new AppPreferences(getApplicationContext()).getTextBlobSize());
        // Shown right away so the screen has content while RecordTask waits on the server.
        m_txtRecord.setText(describeTransaction());
        new RecordTask().execute();
    }

    private String describeTransaction() {
        return "Moniker: " + m_oTransaction.getMoniker() + "\nDescription: " + m_oTransaction.getDescription()
                + "\nCaptured: " + DateFormat.format("M/d HH:mm", m_oTransaction.getDTCaptured()) + "\n";
    }

    private class RecordTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... paramz) {
            StringBuilder oText = new StringBuilder(describeTransaction());
            FPS oFPS = new FPS(m_sURL);

            FPSSearchResultTypesObj oSearchResultTypesObj = new FPSSearchResultTypesObj();
            if (oFPS.SearchResultTypes(oSearchResultTypesObj) != 0) {
                m_sLastError = oFPS.LastError();
                return null;
            }
            String[] sResultTypes = oSearchResultTypesObj.getResultType();
            // One line per entry of the hit counts, named by the server's result type at the same
            // index. If the server gives fewer names, the later entries fall back to "Result n",
            // so with two names and three entries the third line reads "Result 3".
            for (int i = 0; i < m_oTransaction.getNumHits().length; i++) {
                oText.append('\n').append(i < sResultTypes.length ? sResultTypes[i] : "Result " + (i + 1))
                        .append(": ").append(TransactionAdapter.describeResult(m_oTransaction, i));
            }
            // Stops after the per-type lines when the extra is set, so no hit records are fetched.
            if (m_bNoCJISData) return oText.toString();

            // Hit ids run from 1 to the total over all result types, so counts {2, 1} ask for hits
            // 1, 2 and 3 under the transaction's search key. Any single failure discards all the
            // text built so far.
            for (int iHitId = 1; iHitId <= m_oTransaction.getTotalHitCount(); iHitId++) {
                FPSSearchResultDataReturnObj oDataObj = new FPSSearchResultDataReturnObj();
                oDataObj.setReferenceId(m_oTransaction.getSearchKey());
                oDataObj.setHitId(iHitId);
                if (oFPS.SearchResultDataReturn(oDataObj) != 0) {
                    m_sLastError = "Search Result Data Return Error: " + oFPS.LastError();
                    return null;
                }
                oText.append("\n\nHit ").append(iHitId);
                // Prompts and values are parallel arrays, read up to getNumDataItems.
                for (int i = 0; i < oDataObj.getNumDataItems(); i++) {
                    oText.append('\n').append(oDataObj.getDataPrompts()[i]).append(": ").append(oDataObj.getDataVals()[i]);
                }
            }
            return oText.toString();
        }

        @Override
        protected void onPostExecute(String sText) {
            if (sText == null) {
                Alert.showInfo(DisplayRecordActivity.this, getResources().getString(R.string.app_name), "%s", m_sLastError);
            } else {
                m_txtRecord.setText(sText);
            }
        }
    }
}
