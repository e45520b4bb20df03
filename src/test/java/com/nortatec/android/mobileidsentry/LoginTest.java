/*
 * Robolectric tests of login, run through the activity stack that m_oDriver plays. They cover a
 * refused and an accepted password, an expired password that forces the change screen, a
 * mismatched confirmation, and enrolling then verifying a logon finger. Each test puts data files
 * in place with write(...) before start(), so those files decide which path the login takes. Two
 * tests restart the app partway: they finish MainActivity, wait until the stack is empty and
 * replace m_oDriver. What must outlast the session (the new password, the enrolled finger) is then
 * checked after the restart.
 */
package com.nortatec.android.mobileidsentry;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.AppDriver;
import standin.ShadowBiobGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {
    /**
     * Waits for the scanner capture screen and then for its instruction text to read "Fingerprint
     * captured", so a caller presses OK only after a capture has finished. Returning the activity
     * lets a caller inspect the chosen finger.
     */
    private ScannerCaptureSentry scanLogonFinger() throws Exception {
        ScannerCaptureSentry oScanner = waitFor(ScannerCaptureSentry.class);
        until(() -> "Fingerprint captured".equals(((TextView) oScanner.findViewById(R.id.txtInstructions)).getText().toString()));
        return oScanner;
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneReachesTheList() throws Exception {
        MainActivity oMain = start();
        loginAs("officer", "wrong");
        // The refusal shows as a dialog while LoginActivity stays in front, so the same screen
        // takes the second attempt.
        assertEquals("Login: HTTP 403 Invalid username or password.", dialog());
        assertTrue(m_oDriver.top() instanceof LoginActivity);
        loginAs("officer", "secret");
        // Also waiting for btnCaptureOne to be enabled ties the check to the state after login,
        // not just to MainActivity being back on top.
        until(() -> m_oDriver.top() == oMain && oMain.findViewById(R.id.btnCaptureOne).isEnabled());
        assertEquals("officer", prefs().getLastUsername());
    }

    @Test
    public void anExpiredPasswordOpensTheChangeScreen() throws Exception {
        // The account line ends with "expired", so the correct password leads to
        // PasswordChangeActivity instead of the list.
        write("users.txt", "officer secret expired\n");
        MainActivity oMain = start();
        loginAs("officer", "secret");
        waitFor(PasswordChangeActivity.class);
        // While the forced change screen is open, capture stays disabled on the main screen.
        assertTrue(!oMain.findViewById(R.id.btnCaptureOne).isEnabled());
        type(R.id.txtOldPassword, "secret");
        type(R.id.txtNewPassword, "newer");
        type(R.id.txtConfirmPassword, "newer");
        click(R.id.btnOK);
        until(() -> m_oDriver.top() == oMain && oMain.findViewById(R.id.btnCaptureOne).isEnabled());

        // Restart sequence: finish the main activity and wait until top() returns null, meaning
        // AppDriver's stack is empty. A new AppDriver with no log lets start() build a fresh
        // stack.
        oMain.finish();
        until(() -> m_oDriver.top() == null);
        m_oDriver = new AppDriver(null);
        start();
        loginAs("officer", "secret");
        // After the restart the old password gets the same refusal as a wrong one, so the change
        // outlived the session.
        assertEquals("Login: HTTP 403 Invalid username or password.", dialog());
    }

    @Test
    public void aChangeWhoseConfirmationDoesNotMatchIsRefused() throws Exception {
        MainActivity oMain = login();
        // Here the change screen is opened from the options menu of a logged-in main screen, not
        // forced by an expired password.
        shadowOf(oMain).clickMenuItem(R.id.action_changepassword);
        waitFor(PasswordChangeActivity.class);
        type(R.id.txtOldPassword, "secret");
        type(R.id.txtNewPassword, "newer");
        type(R.id.txtConfirmPassword, "other");
        click(R.id.btnOK);
        // The message has no "HTTP" prefix like the refusals above, and the change screen stays in
        // front for another try.
        assertEquals("New password and confirmation do not match.", dialog());
        assertTrue(m_oDriver.top() instanceof PasswordChangeActivity);
    }

    @Test
    public void theFirstLoginEnrolsTheUserFingerAndTheNextChecksIt() throws Exception {
        // Both settings are on: a finger is required and, with none enrolled yet, this login may
        // enrol one.
        write("MobileIDServerSettings.ini", "Require User Finger: ON\nAllow User Finger Enroll: ON\n");
        MainActivity oMain = start();
        loginAs("officer", "secret");
        ScannerCaptureSentry oScanner = scanLogonFinger();
        // Right Index is preselected in the finger spinner; after OK it is kept in preferences as
        // "RI".
        assertEquals("Right Index", ((Spinner) oScanner.findViewById(R.id.spinFinger)).getSelectedItem());
        click(R.id.btnOK);
        until(() -> m_oDriver.top() == oMain && oMain.findViewById(R.id.btnCaptureOne).isEnabled());
        assertEquals("RI", prefs().getLogonFinger());

        oMain.finish();
        until(() -> m_oDriver.top() == null);
        m_oDriver = new AppDriver(null);
        // For the second login the scanner reads from a new folder whose RightIndex.bmp holds the
        // left index image, pointed at through the ShadowBiobGateway.FINGERS_SETTING property. The
        // scanned right index then no longer matches the enrolled one.
        File oOtherFingers = m_oTemp.newFolder("other-fingers");
        Files.copy(Paths.get("stubs/fingers/LeftIndex.bmp"), new File(oOtherFingers, "RightIndex.bmp").toPath());
        System.setProperty(ShadowBiobGateway.FINGERS_SETTING, oOtherFingers.getPath());
        start();
        loginAs("officer", "secret");
        scanLogonFinger();
        click(R.id.btnOK);
        assertEquals("UserFingerVerify: HTTP 403 The finger does not match the enrolled one.", dialog());
        // A failed verification leaves the user on LoginActivity.
        assertTrue(m_oDriver.top() instanceof LoginActivity);
    }

    @Test
    public void aUserWithNoFingerIsRefusedWhenEnrolmentIsOff() throws Exception {
        // A finger is required but enrolment is off and none was enrolled earlier, so the verify
        // step refuses the login.
        write("MobileIDServerSettings.ini", "Require User Finger: ON\n");
        start();
        loginAs("officer", "secret");
        scanLogonFinger();
        click(R.id.btnOK);
        assertEquals("UserFingerVerify: HTTP 403 No finger is enrolled for this user.", dialog());
    }
}
