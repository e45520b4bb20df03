/*
 * Tests of the transactions kept on the device. A capture is sent, timed, resubmitted and read
 * back from storage after a restart. A row swiped sideways is removed from both the list and
 * storage. Of eleven stored transactions, only the ten newest remain after login. stored() reads
 * TransactionDataSrc directly so the list can be compared with what is kept.
 */
package com.nortatec.android.mobileidsentry;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

import standin.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TransactionTest extends AppTestBase {
    /**
     * Open and RetrieveAll are expected to return 0; asserting it makes a storage failure fail the
     * test instead of yielding an empty list.
     */
    private ArrayList<Transaction> stored() {
        TransactionDataSrc oDataSrc = new TransactionDataSrc(RuntimeEnvironment.getApplication());
        ArrayList<Transaction> oTransactions = new ArrayList<>();
        assertEquals(0, oDataSrc.Open());
        assertEquals(0, oDataSrc.RetrieveAll(oTransactions));
        return oTransactions;
    }

    @Test
    public void aTestFingersCaptureIsSentStoredAndReadBackAfterARestart() throws Exception {
        MainActivity oMain = login();
        Transaction oTransaction = captureTestFingers(oMain);
        assertEquals(2, oTransaction.getFinger1());
        until(oTransaction::getResponseComplete);
        assertEquals("No Hit", cells(oMain, 0).get(0));

        contextItem(oMain, R.id.action_timinginfo, 0);
        String sTiming = dialog();
        // The timing dialog lists the capture time and the start and end of the send.
        assertTrue(sTiming, sTiming.startsWith("Captured: ") && sTiming.contains("Send start: ") && sTiming.contains("Send done: "));
        String sSearchKey = oTransaction.getSearchKey();
        contextItem(oMain, R.id.action_resubmit, 0);
        // Resubmitting sends again under a new search key, so the wait compares with the key saved
        // before.
        until(() -> oTransaction.getSent() && !sSearchKey.equals(oTransaction.getSearchKey()));

        oMain.finish();
        until(() -> m_oDriver.top() == null);
        // After finishing, MainActivity must have removed its timer callback, so its timerRunnable
        // no longer runs.
        assertFalse(oMain.timerHandler.hasCallbacks(oMain.timerRunnable));
        m_oDriver = new AppDriver(null);
        // A fresh driver and login rebuild the list from storage, and the row read back keeps key,
        // moniker, sent flag and WSQ file name.
        MainActivity oRestarted = login();
        Transaction oReadBack = row(oRestarted, 0);
        assertEquals(oTransaction.getKey(), oReadBack.getKey());
        assertEquals("TestFingers", oReadBack.getMoniker());
        assertTrue(oReadBack.getSent());
        assertEquals(oTransaction.getFinger2FileNameWSQ(), oReadBack.getFinger2FileNameWSQ());
    }

    @Test
    public void aRowSwipedAwayIsDeleted() throws Exception {
        MainActivity oMain = login();
        captureTestFingers(oMain);
        Transaction oKept = captureTestFingers(oMain);
        ListView oList = oMain.getListView();
        until(() -> oList.getChildCount() == 2);
        // The touch runs along the vertical middle of the second row, the earlier capture.
        View oRow = oList.getChildAt(1);
        float fY = oRow.getTop() + oRow.getHeight() / 2f;
        long lTime = SystemClock.uptimeMillis();
        // One down at x=10, moves at 40 and 120, and up at 250, all with the same timestamp: a
        // left-to-right drag of 240 pixels.
        for (float fX : new float[] {10, 40, 120, 250}) {
            int iAction = fX == 10 ? MotionEvent.ACTION_DOWN : fX == 250 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            oList.dispatchTouchEvent(MotionEvent.obtain(lTime, lTime, iAction, fX, fY, 0));
        }
        until(() -> oList.getCount() == 1);
        // New rows go on top, so the swiped row was the first capture and oKept is left at row 0.
        assertEquals(oKept.getKey(), row(oMain, 0).getKey());
        assertEquals(1, stored().size());
    }

    @Test
    public void onlyTheTenNewestStayByDefault() throws Exception {
        TransactionDataSrc oDataSrc = new TransactionDataSrc(RuntimeEnvironment.getApplication());
        oDataSrc.Open();
        // Capture times step back one minute each, so T0 is newest and T10 oldest.
        for (int i = 0; i < 11; i++) {
            Transaction oTransaction = new Transaction();
            oTransaction.setKey("T" + i);
            oTransaction.setDTCaptured(new Date(System.currentTimeMillis() - i * 60000L));
            assertEquals(0, oDataSrc.Insert(oTransaction));
        }
        MainActivity oMain = login();
        // Eleven stored and ten shown: T10, the oldest, is dropped.
        assertEquals(10, oMain.getListView().getCount());
        assertEquals("T0", row(oMain, 0).getKey());
        ArrayList<Transaction> oStored = stored();
        assertEquals(10, oStored.size());
        // Storage drops it too; T9 is the last of the ten read back.
        assertEquals("T9", oStored.get(9).getKey());
    }
}
