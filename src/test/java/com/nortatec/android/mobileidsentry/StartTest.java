/*
 * Tests of what start() shows before login. These cover device registration with the serial number
 * set through ShadowBiobGateway, and settings taken from the server and the device. They also
 * cover three start errors, each shown as a dialog.
 */
package com.nortatec.android.mobileidsentry;

import org.junit.Test;

import standin.ShadowBiobGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {
    @Test
    public void startRegistersTheScannerAppliesSettingsAndOpensLogin() throws Exception {
        start();
        assertTrue(m_oDriver.top() instanceof LoginActivity);
        assertEquals("SN10001", prefs().getDeviceId());
        assertTrue(prefs().getRegistrationChecked());
        assertEquals("RI,LI", prefs().getFingers());
        // from the device's own settings file
        assertTrue(m_oDriver.top().getIntent().getBooleanExtra("RememberLastUsername", false));
    }

    @Test
    public void pendingRegistrationShowsMachineAndDeviceId() throws Exception {
        // With the serial listed in pending-devices.txt, registration stays pending and start
        // stops at a dialog that shows the DeviceId.
        write("pending-devices.txt", "SN10001\n");
        start();
        String sMessage = dialog();
        assertTrue(sMessage, sMessage.contains("Device Registration is pending") && sMessage.contains("DeviceId: SN10001"));
    }

    @Test
    public void aScannerWithNoSerialNumberShowsTheStartError() throws Exception {
        // An empty serial setting makes the scanner report no serial number.
        System.setProperty(ShadowBiobGateway.SERIAL_SETTING, "");
        start();
        assertEquals("Empty serial number returned from Sentry device.", dialog());
    }

    @Test
    public void noServerShowsTheStartErrorWithTheURL() throws Exception {
        // Nothing answers at this URL, so registration fails and the message ends with that URL.
        prefs().putURL("http://127.0.0.1:9/fps/fps.asmx");
        start();
        String sMessage = dialog();
        assertTrue(sMessage, sMessage.contains("DeviceReg Error") && sMessage.endsWith("http://127.0.0.1:9/fps/fps.asmx"));
    }
}
