/*
 * Base class for Robolectric tests that drive the whole app through its screens. Each test gets a
 * fresh copy of stubs/server in a temporary folder, starts a StandInServer over it, and points the
 * app at it through the stored URL. AppDriver runs the app, and until polls a condition through
 * it, failing the test with "timed out" when the limit passes. The helpers build up in layers:
 * start, then login, then captureOne and the scanning helpers, each waiting for the screen it
 * expects before acting.
 */
package com.nortatec.android.mobileidsentry;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import standin.AppDriver;
import standin.ShadowBiobGateway;
import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app from its start against a stand-in server with its own copy of stubs/server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Rule
    public TemporaryFolder m_oTemp = new TemporaryFolder();
    protected File m_oData;
    protected StandInServer m_oServer;
    protected AppDriver m_oDriver = new AppDriver(null);

    @Before
    public void copyServerData() throws Exception {
        // This runs before every test, so files changed through write never touch stubs/server or
        // carry into the next test.
        m_oData = m_oTemp.newFolder("server");
        Path oFrom = Paths.get("stubs/server");
        try (Stream<Path> oPaths = Files.walk(oFrom)) {
            // Files.walk yields the root first, whose relative path is empty and resolves to the
            // target folder itself; the walk order puts each directory before its contents.
            for (Path oPath : (Iterable<Path>) oPaths::iterator) {
                Path oTo = m_oData.toPath().resolve(oFrom.relativize(oPath).toString());
                if (Files.isDirectory(oPath)) Files.createDirectories(oTo);
                else Files.copy(oPath, oTo, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @After
    public void stopServer() {
        if (m_oServer != null) m_oServer.close();
        // Tests may set these scanner properties, and clearing them keeps one test's setup out of
        // the next.
        System.clearProperty(ShadowBiobGateway.FINGERS_SETTING);
        System.clearProperty(ShadowBiobGateway.SERIAL_SETTING);
    }

    protected void write(String sFileName, String sText) throws Exception {
        // Changes only this test's own copy of the server data.
        Files.write(new File(m_oData, sFileName).toPath(), sText.getBytes());
    }

    protected AppPreferences prefs() {
        return new AppPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the server (unless a URL is stored already) and the app, up to the Login screen. */
    protected MainActivity start() throws Exception {
        // A test that stores a URL first gets no server started here, and m_oServer stays null for
        // stopServer.
        if (prefs().getURL().isEmpty()) {
            m_oServer = new StandInServer(m_oData);
            prefs().putURL(m_oServer.fpsUrl());
        }
        MainActivity oMain = m_oDriver.start(MainActivity.class);
        // An alert also ends the wait, so a start that fails with a dialog returns instead of
        // timing out.
        until(() -> m_oDriver.top() instanceof LoginActivity || ShadowAlertDialog.getLatestAlertDialog() != null);
        return oMain;
    }

    protected MainActivity login() throws Exception {
        MainActivity oMain = start();
        loginAs("officer", "secret");
        // Capture One being enabled marks the main screen as ready after login.
        until(() -> m_oDriver.top() == oMain && oMain.findViewById(R.id.btnCaptureOne).isEnabled());
        return oMain;
    }

    protected void loginAs(String sUsername, String sPassword) {
        type(R.id.txtUsername, sUsername);
        type(R.id.txtPassword, sPassword);
        click(R.id.btnLogin);
    }

    protected void type(int iId, String sText) {
        ((EditText) m_oDriver.top().findViewById(iId)).setText(sText);
    }

    protected void click(int iId) {
        // performClick returns false when the view has no click handler, so clicking an inert view
        // fails the test.
        assertTrue(m_oDriver.top().findViewById(iId).performClick());
    }

    /** Capture One, then OK on the association screen with the given moniker and description. */
    protected void captureOne(String sMoniker, String sDescription) throws Exception {
        click(R.id.btnCaptureOne);
        waitFor(AssociationActivity.class);
        type(R.id.txtMoniker, sMoniker);
        type(R.id.txtDescription, sDescription);
        click(R.id.btnOK);
    }

    protected <T extends Activity> T waitFor(Class<T> oClass) throws Exception {
        until(() -> oClass.isInstance(m_oDriver.top()));
        return oClass.cast(m_oDriver.top());
    }

    protected void until(BooleanSupplier oCondition) throws Exception {
        assertTrue("timed out", m_oDriver.runUntil(oCondition, 20000));
    }

    /** Waits for an alert dialog and returns its message. */
    protected String dialog() throws Exception {
        // Resetting clears the remembered dialog, so the next call waits for a new one instead of
        // returning this one again.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog oDialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return String.valueOf(shadowOf(oDialog).getMessage());
    }

    /** Captures the scanner stand-in's right and left index prints, the first of which is a record. */
    protected Transaction captureRecordedFinger(MainActivity oMain) throws Exception {
        captureOne("Case 1", "Traffic stop");
        return scanTwoFingers(oMain);
    }

    /** Takes both prints on the two scanner screens that follow the association screen. */
    protected Transaction scanTwoFingers(MainActivity oMain) throws Exception {
        // One pass per scanner screen: wait for a capture, press OK, and wait until a different
        // screen is on top.
        for (int i = 0; i < 2; i++) {
            ScannerCaptureSentry oScanner = waitFor(ScannerCaptureSentry.class);
            until(() -> "Fingerprint captured".equals(((TextView) oScanner.findViewById(R.id.txtInstructions)).getText().toString()));
            click(R.id.btnOK);
            until(() -> m_oDriver.top() != oScanner);
        }
        // This waits for exactly one row, so it suits a test that starts with an empty list.
        until(() -> m_oDriver.top() == oMain && oMain.getListView().getCount() == 1);
        return row(oMain, 0);
    }

    /** Captures the stand-in's two test prints (moniker and description TestFingers). */
    protected Transaction captureTestFingers(MainActivity oMain) throws Exception {
        // Counting first lets this work on a list that already has rows; no scanner screens are
        // driven for these prints.
        int iCount = oMain.getListView().getCount();
        captureOne("TestFingers", "TestFingers");
        until(() -> m_oDriver.top() == oMain && oMain.getListView().getCount() == iCount + 1);
        return row(oMain, 0);
    }

    protected Transaction row(MainActivity oMain, int iPosition) {
        return (Transaction) oMain.getListView().getItemAtPosition(iPosition);
    }

    /** The texts of a row's cells, as the list draws them. */
    protected List<String> cells(MainActivity oMain, int iPosition) {
        List<String> oTexts = new ArrayList<>();
        // The row is drawn through the adapter directly, and only TextView children are kept,
        // which skips the divider views.
        ViewGroup oRow = (ViewGroup) oMain.getListView().getAdapter().getView(iPosition, null, oMain.getListView());
        for (int i = 0; i < oRow.getChildCount(); i++) {
            if (oRow.getChildAt(i) instanceof TextView) oTexts.add(((TextView) oRow.getChildAt(i)).getText().toString());
        }
        return oTexts;
    }

    /** Chooses an item of the list's long-press menu for a row. */
    protected void contextItem(MainActivity oMain, int iItemId, int iPosition) {
        oMain.onContextItemSelected(new RoboMenuItem(iItemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Position and id are both iPosition, matching the adapter's getItemId, which
                // returns the position; the target view is null.
                return new AdapterView.AdapterContextMenuInfo((View) null, iPosition, iPosition);
            }
        });
    }
}
