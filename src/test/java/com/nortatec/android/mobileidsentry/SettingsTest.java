/*
 * Tests of screens reached from the main menu: changing the server URL, recovering from a start
 * that failed on an unreachable URL, and transaction retention. checkURL opens CheckURLActivity,
 * types a URL, confirms and waits for MainActivity to come back to the front. The caller then
 * reads any dialog raised.
 */
package com.nortatec.android.mobileidsentry;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

import standin.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {
    private void checkURL(MainActivity oMain, String sURL) throws Exception {
        shadowOf(oMain).clickMenuItem(R.id.action_checkurl);
        waitFor(CheckURLActivity.class);
        type(R.id.txtURL, sURL);
        click(R.id.btnOK);
        // Once MainActivity is back in front, AppDriver has finished the URL screen and resumed
        // the main activity, so the outcome is ready to read.
        until(() -> m_oDriver.top() == oMain);
    }

    @Test
    public void aNewURLIsStoredAndClearsTheList() throws Exception {
        MainActivity oMain = login();
        captureTestFingers(oMain);
        String sURL = prefs().getURL();
        shadowOf(oMain).clickMenuItem(R.id.action_checkurl);
        // The URL screen opens filled with the stored URL.
        assertEquals(sURL, ((EditText) waitFor(CheckURLActivity.class).findViewById(R.id.txtURL)).getText().toString());
        click(R.id.btnOK);
        until(() -> m_oDriver.top() == oMain);

        // An empty URL is refused with a dialog, before the real change below.
        checkURL(oMain, "");
        assertEquals("URL cannot be empty.", dialog());
        checkURL(oMain, "http://127.0.0.1:8/fps/fps.asmx");
        assertTrue(dialog().startsWith("URL was changed."));
        assertEquals("http://127.0.0.1:8/fps/fps.asmx", prefs().getURL());
        // A changed URL empties both the shown list and the stored transactions, which are read
        // back through TransactionDataSrc.
        assertEquals(0, oMain.getListView().getCount());
        ArrayList<Transaction> oStored = new ArrayList<>();
        TransactionDataSrc oDataSrc = new TransactionDataSrc(RuntimeEnvironment.getApplication());
        oDataSrc.Open();
        oDataSrc.RetrieveAll(oStored);
        assertEquals(0, oStored.size());
    }

    @Test
    public void checkURLAfterAFailedStartStoresTheURLForTheNextStart() throws Exception {
        // With an unreachable URL stored before start, start shows an error dialog that names the
        // URL.
        prefs().putURL("http://127.0.0.1:9/fps/fps.asmx");
        MainActivity oMain = start();
        assertTrue(dialog().contains("URL:"));
        // A new server object over m_oData; its fpsUrl gives a working address to enter.
        m_oServer = new standin.StandInServer(m_oData);
        checkURL(oMain, m_oServer.fpsUrl());
        assertTrue(dialog().startsWith("URL was changed."));

        oMain.finish();
        until(() -> m_oDriver.top() == null);
        m_oDriver = new AppDriver(null);
        start();
        // Reaching LoginActivity after the restart shows the corrected URL was kept.
        assertTrue(m_oDriver.top() instanceof LoginActivity);
    }

    @Test
    public void twelveHoursRetentionDropsOlderTransactions() throws Exception {
        TransactionDataSrc oDataSrc = new TransactionDataSrc(RuntimeEnvironment.getApplication());
        oDataSrc.Open();
        // Ages in hours: with 12-hour retention, 1h and 11h stay and 13h and 30h go.
        for (int iHours : new int[] {1, 11, 13, 30}) {
            Transaction oTransaction = new Transaction();
            oTransaction.setKey(iHours + "h");
            oTransaction.setSent(true);
            oTransaction.setResponseComplete(true);
            oTransaction.setDTCaptured(new Date(System.currentTimeMillis() - iHours * 3600000L));
            oDataSrc.Insert(oTransaction);
        }
        MainActivity oMain = login();
        // All four show before retention is changed.
        assertEquals(4, oMain.getListView().getCount());
        shadowOf(oMain).clickMenuItem(R.id.action_transactionretention);
        ((Spinner) waitFor(RetentionActivity.class).findViewById(R.id.spinRetention)).setSelection(3);
        click(R.id.btnOK);
        until(() -> m_oDriver.top() == oMain && oMain.getListView().getCount() == 2);
        assertEquals("12 Hours", prefs().getRetention());
        // Row 1 is 11h, so rows list newest first and 1h is row 0.
        assertEquals("11h", row(oMain, 1).getKey());
    }
}
