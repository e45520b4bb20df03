/*
 * Drives fingerprint capture end to end through the UI on top of AppTestBase: login, the
 * association screen, then two scanner screens. scanFinger checks the finger each scanner screen
 * preselects and waits for the capture to finish. The tests then check the stored transaction and
 * the saved preferences, the refusal of a repeated finger, and recovery from a timeout and from a
 * read error. fingerLabelRules checks Common's conversions between finger numbers and labels on
 * their own.
 */
package com.nortatec.android.mobileidsentry;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.ShadowBiobGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class CaptureTest extends AppTestBase {
    private ScannerCaptureSentry scanFinger(String sExpectedFinger) throws Exception {
        ScannerCaptureSentry oScanner = waitFor(ScannerCaptureSentry.class);
        assertEquals(sExpectedFinger, ((Spinner) oScanner.findViewById(R.id.spinFinger)).getSelectedItem());
        until(() -> "Fingerprint captured".equals(instructions()));
        return oScanner;
    }

    private String instructions() {
        return ((TextView) m_oDriver.top().findViewById(R.id.txtInstructions)).getText().toString();
    }

    @Test
    public void capturesTwoFingersAndStoresTheTransaction() throws Exception {
        MainActivity oMain = login();
        captureOne("Case 1", "Traffic stop");
        ScannerCaptureSentry oFirst = scanFinger("Right Index");
        // The first scanner screen offers six fingers to choose from.
        assertEquals(6, ((Spinner) oFirst.findViewById(R.id.spinFinger)).getCount());
        click(R.id.imgPreview);
        waitFor(DisplayImageActivity.class).finish();
        until(() -> m_oDriver.top() == oFirst);
        click(R.id.btnOK);
        // The first print's WSQ file is already written when OK returns, before the next screen
        // appears.
        assertTrue(new File(oMain.getFilesDir(), "fp1.wsq").exists());
        until(() -> m_oDriver.top() != oFirst);
        // The second finger gets a new scanner screen instance, not the first one reused.
        assertNotSame(oFirst, scanFinger("Left Index"));
        click(R.id.btnOK);
        until(() -> m_oDriver.top() == oMain && oMain.getListView().getCount() == 1);

        Transaction oTransaction = (Transaction) oMain.getListView().getItemAtPosition(0);
        assertEquals("Case 1", oTransaction.getMoniker());
        // The finger numbers follow Common's numbering, with 7 as Left Index, and the pair is
        // saved as two-letter labels.
        assertEquals(2, oTransaction.getFinger1());
        assertEquals(7, oTransaction.getFinger2());
        assertTrue(new File(oTransaction.getFinger2FileNameWSQ()).exists());
        assertEquals("RI,LI", prefs().getFingers());
    }

    @Test
    public void theSameFingerTwiceIsRefused() throws Exception {
        login();
        captureOne("Case 1", "");
        ScannerCaptureSentry oFirst = scanFinger("Right Index");
        click(R.id.btnOK);
        until(() -> m_oDriver.top() != oFirst);
        ((Spinner) scanFinger("Left Index").findViewById(R.id.spinFinger)).setSelection(1);
        until(() -> "Fingerprint captured".equals(instructions()));
        click(R.id.btnOK);
        assertEquals("You may not capture the same finger twice.", dialog());
    }

    @Test
    public void aTimeoutOrAScannerErrorLetsTheUserCaptureAgain() throws Exception {
        File oFingers = m_oTemp.newFolder("no-fingers");
        // Points the scanner at an empty folder, so no print is available and the screen times
        // out.
        System.setProperty(ShadowBiobGateway.FINGERS_SETTING, oFingers.getPath());
        login();
        captureOne("Case 1", "");
        View oCapture = waitFor(ScannerCaptureSentry.class).findViewById(R.id.btnCapture);
        until(() -> "Inactivity timeout".equals(instructions()) && oCapture.isEnabled());
        File oFinger = new File(oFingers, "RightIndex.bmp");
        // A directory with the print's name makes reading it fail, which exercises the
        // DataAvailable error path.
        assertTrue(oFinger.mkdir());
        click(R.id.btnCapture);
        until(() -> instructions().startsWith("DataAvailable error: ") && oCapture.isEnabled());
        assertTrue(oFinger.delete());
        // Replacing the directory with the real print lets the third attempt capture.
        Files.copy(Paths.get("stubs/fingers/RightIndex.bmp"), oFinger.toPath());
        click(R.id.btnCapture);
        until(() -> "Fingerprint captured".equals(instructions()));
    }

    @Test
    public void fingerLabelRules() {
        assertEquals("Right Thumb", Common.getFingerLabel(1));
        assertEquals("Left Little", Common.getFingerLabel(10));
        assertEquals("LI", Common.getFingerLabelTwoCharacter(7));
        assertEquals(4, Common.getFingerNumberByLabelTwoCharacter("RR"));
        assertEquals(9, Common.getFingerNumberByLabel("Left Ring"));
        // Unknown labels give 0, and out-of-range numbers give an empty label.
        assertEquals(0, Common.getFingerNumberByLabelTwoCharacter("XX"));
        assertEquals("", Common.getFingerLabel(11));
    }
}
