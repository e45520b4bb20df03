// Stand-in (stubs/host) for the Elektra Sentry USB scanner, a device, behind BiobGateway's native
// library elektra_biobjni: a Robolectric shadow named in robolectric.properties. It loads no
// library, reports one ready device whose serial number is the system property
// standin.scanner.serial, and delivers <standin.scanner.fingers>/<position>.bmp as the print.
package standin;

import com.valreren.elektra.BiobException;
import com.valreren.elektra.BiobGateway;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BiobGateway.class)
public class ShadowBiobGateway {
    public static final String SERIAL_SETTING = "standin.scanner.serial";
    public static final String FINGERS_SETTING = "standin.scanner.fingers";
    private static final String DEVICE_ID = "SENTRY-1";
    private static final int EVENT_PREVIEW = 1;
    private static final int EVENT_DATA_AVAILABLE = 8;
    private static final int STATUS_TIMEOUT = -210;
    private static final int FORMAT_BMP = 3;
    /** How long the finger takes to be placed on the scanner. */
    private static final long PLACING_MS = 200;

    private static final Map<Integer, Object> s_oCallbacks = new ConcurrentHashMap<>();
    private static final Map<String, String> s_oProperties = new ConcurrentHashMap<>();
    private static volatile boolean s_bOpen = false;
    private static volatile boolean s_bDeviceOpen = false;
    private static volatile Thread s_oAcquisition;

    @Resetter
    public static void reset() {
        cancel();
        s_oCallbacks.clear();
        s_oProperties.clear();
        s_bOpen = false;
        s_bDeviceOpen = false;
    }

    /**
     * Robolectric runs this empty body in place of BiobGateway's own static initializer, so none
     * of the work that initializer does on a device happens under this shadow.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static BiobGateway.InterfaceVersion biobGetInterfaceVersion() {
        return new BiobGateway.InterfaceVersion(4, 1);
    }

    @Implementation
    protected static void biobOpen() {
        s_bOpen = true;
    }

    @Implementation
    protected static void biobClose() {
        s_bOpen = false;
    }

    @Implementation
    protected static int biobGetDeviceCount() throws BiobException {
        checkOpen();
        return 1;
    }

    @Implementation
    protected static String biobGetDevicesInfo() throws BiobException {
        checkOpen();
        return "<BioBase><DeviceIdentifierList><Device><ModelName>Sentry</ModelName><DeviceId>" + DEVICE_ID
                + "</DeviceId><SerNum>" + System.getProperty(SERIAL_SETTING, "SN10001") + "</SerNum></Device></DeviceIdentifierList></BioBase>";
    }

    @Implementation
    protected static void biobRegisterDeviceCallback(String deviceID, int event, Object callback) {
        s_oCallbacks.put(event, callback);
    }

    @Implementation
    protected void biobOpenDevice(String deviceID, int flags) throws BiobException {
        checkOpen();
        s_bDeviceOpen = true;
    }

    @Implementation
    protected void biobCloseDevice(String deviceID, int flags) {
        cancel();
        s_bDeviceOpen = false;
    }

    @Implementation
    protected boolean biobIsDeviceReady(String deviceID) {
        return s_bDeviceOpen;
    }

    @Implementation
    protected void biobSetProperty(String deviceID, String propertyName, String propertyValue) {
        s_oProperties.put(propertyName, propertyValue);
    }

    @Implementation
    protected String biobGetProperty(String deviceID, String propertyName) {
        return s_oProperties.getOrDefault(propertyName, "");
    }

    @Implementation
    protected void biobCancelAcquisition(String deviceID) {
        cancel();
    }

    @Implementation
    protected void biobBeginAcquisitionProcess(final String deviceID, String process, String parameters) throws BiobException {
        if (!s_bDeviceOpen) throw new BiobException(-1, "Device not open");
        final File oFinger = new File(System.getProperty(FINGERS_SETTING, "stubs/fingers"), process + ".bmp");
        s_oAcquisition = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(PLACING_MS);
                    BiobGateway.OnBiobDataAvailableListener oData = (BiobGateway.OnBiobDataAvailableListener) s_oCallbacks.get(EVENT_DATA_AVAILABLE);
                    if (!oFinger.exists()) {
                        oData.OnDataAvailable(deviceID, null, STATUS_TIMEOUT, 0);
                        return;
                    }
                    byte[] oBMP = Files.readAllBytes(oFinger.toPath());
                    ((BiobGateway.OnBiobPreviewListener) s_oCallbacks.get(EVENT_PREVIEW))
                            .OnPreview(deviceID, new BiobGateway.BiobData(oBMP, oBMP.length, FORMAT_BMP, 0));
                    oData.OnDataAvailable(deviceID, new BiobGateway.BiobData(oBMP, oBMP.length, FORMAT_BMP, 1), 0, 1);
                } catch (InterruptedException ex) {
                    // cancelled
                } catch (Exception ex) {
                    s_oProperties.put("LAST_ERROR", ex.toString());
                    ((BiobGateway.OnBiobDataAvailableListener) s_oCallbacks.get(EVENT_DATA_AVAILABLE)).OnDataAvailable(deviceID, null, -1, 0);
                }
            }
        });
        s_oAcquisition.start();
    }

    private static void cancel() {
        Thread oAcquisition = s_oAcquisition;
        if (oAcquisition != null) oAcquisition.interrupt();
        s_oAcquisition = null;
    }

    private static void checkOpen() throws BiobException {
        if (!s_bOpen) throw new BiobException(-1, "Biobase is not open");
    }
}
