/*
 * Tests of how the list reports a search: the column header, Pending cells while an answer is
 * outstanding, hit and possible-hit counts, and three kinds of error. The errors come from one
 * result type, from a failed response check, and from a server that no longer answers. Most
 * transactions come from captures through the UI. One test stores a transaction through
 * TransactionDataSrc before login, so the app finds it already sent.
 */
package com.nortatec.android.mobileidsentry;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTestBase {
    @Test
    public void aCaptureIsSentReadsPendingThenShowsItsHits() throws Exception {
        MainActivity oMain = login();
        List<String> oHeader = new ArrayList<>();
        // Only TextView children are collected, so other views in the header layout do not upset
        // the comparison.
        ViewGroup oColumns = (LinearLayout) oMain.findViewById(R.id.layoutColHeader);
        for (int i = 0; i < oColumns.getChildCount(); i++) {
            if (oColumns.getChildAt(i) instanceof TextView) oHeader.add(((TextView) oColumns.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Local", "State", "Name", "Date"), oHeader);

        Transaction oTransaction = captureRecordedFinger(oMain);
        until(oTransaction::getSent);
        // After the send and before the response, both result cells read Pending and the name cell
        // is empty.
        assertEquals(Arrays.asList("Pending", "Pending", ""), cells(oMain, 0).subList(0, 3));
        until(oTransaction::getResponseComplete);
        // One count per result type, in header order: one hit for Local, none for State.
        assertArrayEquals(new int[] {1, 0}, oTransaction.getNumHits());
        assertEquals(Arrays.asList("HIT (1)", "No Hit", "John Sample"), cells(oMain, 0).subList(0, 3));
        // The new-hit flag is set here; RecordTest shows it clears once the record is opened.
        assertTrue(oTransaction.getNewHit());
    }

    @Test
    public void aQueuedSearchIsActivatedAndCountsPossibleHits() throws Exception {
        // With these three settings, the same recorded finger that gives a hit in the test above
        // ends as one possible hit instead.
        write("MobileIDServerSettings.ini", "Search Queue: ON\nPossible Hit Prompts: Sex\nPossible Hit Values: M\n");
        MainActivity oMain = login();
        Transaction oTransaction = captureRecordedFinger(oMain);
        until(oTransaction::getResponseComplete);
        assertArrayEquals(new int[] {1, 0}, oTransaction.getNumPossibleHits());
        assertEquals("Possible (1)", cells(oMain, 0).get(0));
    }

    @Test
    public void aResponseCheckThatFailsIsNoNewHit() throws Exception {
        // Builds a transaction that looks sent and still pending on both result types, with a
        // search key the server does not know. It is stored before login so the app finds it and
        // checks on it.
        Transaction oLost = new Transaction();
        oLost.setKey("lost");
        oLost.setNumResultTypes(2);
        oLost.setPending(new boolean[] {true, true});
        oLost.setSent(true);
        oLost.setSearchKey("unknown");
        TransactionDataSrc oDataSrc = new TransactionDataSrc(RuntimeEnvironment.getApplication());
        oDataSrc.Open();
        oDataSrc.Insert(oLost);
        MainActivity oMain = login();
        Transaction oTransaction = row(oMain, 0);
        until(oTransaction::getError);
        // The server's answer about the unknown key becomes the transaction's error message.
        assertEquals("Server Search Error (2): Unknown reference id unknown.", oTransaction.getErrorMsg());
        // once more, so that the first check has gone all the way through
        oTransaction.setError(false);
        until(oTransaction::getError);
        // A failed check must leave the new-hit flag false.
        assertFalse(oTransaction.getNewHit());
    }

    @Test
    public void aResultTypeErrorAndAServerThatIsDownShowTheirErrors() throws Exception {
        // With error.txt under records/Local, the Local result type answers with that text while
        // State still answers No Hit.
        write("records/Local/error.txt", "Local index is offline.\n");
        MainActivity oMain = login();
        Transaction oTransaction = captureTestFingers(oMain);
        until(oTransaction::getResponseComplete);
        assertEquals(Arrays.asList("Error", "No Hit"), cells(oMain, 0).subList(0, 2));
        contextItem(oMain, R.id.action_viewerrmsgs, 0);
        // A per-result-type error is marked "(**)", unlike the whole-search error below, which is
        // marked "(*)".
        assertEquals("Error (**): Local index is offline.", dialog());

        // With m_oServer closed the next send is refused, and the error covers the whole
        // transaction, not one result type.
        m_oServer.close();
        oTransaction = captureTestFingers(oMain);
        until(oTransaction::getError);
        assertEquals("Error", cells(oMain, 0).get(0));
        contextItem(oMain, R.id.action_viewerrmsgs, 0);
        String sMessage = dialog();
        assertTrue(sMessage, sMessage.startsWith("Error (*): Search Error: ") && sMessage.contains("Connection refused"));
    }
}
