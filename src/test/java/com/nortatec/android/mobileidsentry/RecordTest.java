/*
 * Tests of what a finished search lets the user open: the record text for a hit, the same record
 * with "No CJIS Data" on, the print viewer, and a review sent to the server and read back.
 * openRecord chains the common steps: capture, wait for the response, wait for the single list
 * row, click it, then wait for DisplayRecordActivity to fill its text.
 */
package com.nortatec.android.mobileidsentry;

import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class RecordTest extends AppTestBase {
    /**
     * Returns the record text only once it contains "Local: HIT (1)", so callers assert on
     * complete text. It also checks that opening the hit cleared the transaction's new-hit flag.
     */
    private String openRecord(MainActivity oMain) throws Exception {
        Transaction oTransaction = captureRecordedFinger(oMain);
        until(oTransaction::getResponseComplete);
        // The click needs a laid-out child view, so the list must show its one row first.
        until(() -> oMain.getListView().getChildCount() == 1);
        oMain.getListView().performItemClick(oMain.getListView().getChildAt(0), 0, 0);
        TextView oRecord = (TextView) waitFor(DisplayRecordActivity.class).findViewById(R.id.txtRecord);
        until(() -> oRecord.getText().toString().contains("Local: HIT (1)"));
        // Opening the record clears the new-hit flag that SearchTest finds set right after the
        // response.
        assertFalse(oTransaction.getNewHit());
        return oRecord.getText().toString();
    }

    @Test
    public void aHitOpensItsRecordFromTheServer() throws Exception {
        String sRecord = openRecord(login());
        assertTrue(sRecord, sRecord.startsWith("Moniker: Case 1\nDescription: Traffic stop\n"));
        // Hit details follow a blank line after the State line and are numbered from "Hit 1".
        assertTrue(sRecord, sRecord.contains("State: No Hit\n\nHit 1\nName: John Sample\nDOB: 01/02/1980"));
    }

    @Test
    public void noCJISDataShowsOnlyTheOutcome() throws Exception {
        write("MobileIDServerSettings.ini", "No CJIS Data: ON\n");
        String sRecord = openRecord(login());
        assertFalse(sRecord, sRecord.contains("John Sample"));
        // With the setting on, the text ends at the State line and no hit details are appended.
        assertTrue(sRecord, sRecord.endsWith("State: No Hit"));
    }

    @Test
    public void viewPrintsShowsBothPrintsAndOneFullScreen() throws Exception {
        MainActivity oMain = login();
        captureTestFingers(oMain);
        contextItem(oMain, R.id.action_viewprints, 0);
        ViewPrintsActivity oPrints = waitFor(ViewPrintsActivity.class);
        assertEquals("Left Index", ((TextView) oPrints.findViewById(R.id.lblFinger2)).getText().toString());
        assertNotNull(((ImageView) oPrints.findViewById(R.id.imgFinger2)).getDrawable());
        // This capture has no photo, so the photo view stays hidden.
        assertFalse(oPrints.findViewById(R.id.imgPhoto).isShown());
        click(R.id.imgFinger1);
        // Clicking the first print opens it full screen, with the finger name as the action-bar
        // subtitle.
        assertEquals("Right Index", waitFor(DisplayImageActivity.class).getActionBar().getSubtitle());
    }

    @Test
    public void aReviewReachesTheServer() throws Exception {
        MainActivity oMain = login();
        Transaction oTransaction = captureRecordedFinger(oMain);
        until(oTransaction::getResponseComplete);
        contextItem(oMain, R.id.action_review, 0);
        Spinner oStatus = (Spinner) waitFor(ReviewActivity.class).findViewById(R.id.spinReviewStatus);
        // Spinner position 1 is "Arrested NO", yet the server stores Val "2" for it, so the stored
        // value is not the position.
        assertEquals("Arrested NO", oStatus.getItemAtPosition(1));
        oStatus.setSelection(1);
        type(R.id.txtReviewComment, "Released");
        click(R.id.btnOK);
        // The review is checked by polling m_oServer's stored review under the transaction's
        // search key until the comment appears.
        until(() -> "Released".equals(m_oServer.review(oTransaction.getSearchKey()).get("Comment")));
        assertEquals("2", m_oServer.review(oTransaction.getSearchKey()).get("Val"));

        // Opening the review again fills the screen with the saved status and comment.
        contextItem(oMain, R.id.action_review, 0);
        ReviewActivity oReview = waitFor(ReviewActivity.class);
        assertEquals(1, ((Spinner) oReview.findViewById(R.id.spinReviewStatus)).getSelectedItemPosition());
        assertEquals("Released", ((TextView) oReview.findViewById(R.id.txtReviewComment)).getText().toString());
    }
}
