/*
 * Captures one flat fingerprint from a BioBase scanner and returns it to the activity that started
 * this one. onCreate reads the allowed fingers, target file paths and preset finger from the
 * intent, fills the finger spinner, builds the gateway and starts a capture. The scanner is opened
 * on a worker thread by Acquire, and the library's callbacks are moved onto the UI thread with
 * runOnUiThread. DataAvailableListener stores the decoded print and enables OK; OK writes the PNG
 * and WSQ files, sets the result, releases the scanner and finishes. The flags m_bLive,
 * m_bCaptured, m_bScannerInited and m_bLiveHappened, together with m_sDeviceID, are shared between
 * the UI thread, the worker thread and the callbacks.
 */
package com.nortatec.android.mobileidsentry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.valreren.elektra.BiobException;
import com.valreren.elektra.BiobGateway;
import com.integratedbiometrics.NbisUtilities.WsqUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The nested listener classes and Acquire read and change this activity's fields directly, so
 * their state is this activity's state.
 */
public class ScannerCaptureSentry extends Activity {

    /**
     * The listeners use this reference to post their run methods to the UI thread; each one checks
     * it for null before posting.
     */
    private Activity m_oCurrentActivity = this;
    /**
     * Used as the context for toasts and for Alert dialogs.
     */
    private Context m_oCurrentContext = this;
    final Handler m_oHandler = new Handler();

    LinearLayout layout;

    private ImageView m_imgPreview;
    private TextView m_txtInstructions;
    private Spinner m_spinFinger;

    /**
     * This default is replaced in onCreate by the "AllowedFingers" extra, a comma-separated list
     * of two-character finger codes.
     */
    private String m_sAllowedFingers = "RT,RI,RM,LT,LI,LM";
    /**
     * Both output paths come from the intent, and doFinish deletes and rewrites them only when a
     * print was captured and OK was pressed.
     */
    private String m_sFPFileNameBMP = "";
    private String m_sFPFileNameWSQ = "";
    /**
     * Finger number, where 0 means no finger is selected; doFinish refuses to write files while it
     * is 0.
     */
    private int m_iFinger = 0;

    /**
     * The spinner labels are kept in the same order as the allowed codes, so a spinner position
     * indexes this list directly.
     */
    private List<String> m_sFingers = null;

    private AppPreferences m_oAppPreferences;
    /**
     * AcquireScanner sets this and ReleaseScanner clears it; while it is true, ReleaseScanner
     * calls closeBiob.
     */
    private boolean m_bScannerInited = false;
    private boolean m_bLive = false;
    /**
     * Set once an acquisition has actually started (Acquire.run); ReleaseScanner closes the device
     * only when this is true.
     */
    private boolean m_bLiveHappened = false;
    /**
     * True only after DataAvailableListener has decoded a print into m_oBMP; the preview click and
     * the file writing both depend on it.
     */
    private boolean m_bCaptured = false;

    /**
     * Boxed so that doFinish can send toString(), which is "true" or "false", as the "Captured"
     * extra.
     */
    private Boolean m_bOK = false;

    /**
     * Holds the text of the last failure; a method that returns 1 leaves its message here for the
     * caller's Alert.
     */
    private String m_sLastError = "";

    /**
     * Set from the device-info XML during global initialization, and null before that and after
     * ReleaseScanner.
     */
    private String m_sDeviceID = "";

    // these are obtained from scanner info part of initialization
    private String m_sDeviceModel = "";
    private String m_sDeviceSerialNo = "";

    /**
     * The instance used for per-device calls, whereas openBiob, closeBiob and the device-count
     * calls are static.
     */
    private BiobGateway m_oBiobGateway;
    /**
     * m_oBMP is the last captured print, and m_oWSQ is its WSQ encoding, which is built only in
     * doFinish.
     */
    private Bitmap m_oBMP;
    private byte[] m_oWSQ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_capture_sentry);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Get data passed into this activity from
        // the activity that started this one.
        Intent oIntent = getIntent();
        // The caller must pass all four extras; "Finger" must be a decimal string, because
        // Integer.valueOf throws NumberFormatException on a null or non-numeric value.
        m_sAllowedFingers = oIntent.getStringExtra("AllowedFingers");
        m_sFPFileNameBMP = oIntent.getStringExtra("FPFileNameBMP");
        m_sFPFileNameWSQ = oIntent.getStringExtra("FPFileNameWSQ");
        m_iFinger = Integer.valueOf(oIntent.getStringExtra("Finger"));

        m_txtInstructions = findViewById(R.id.txtInstructions);

        m_imgPreview = findViewById(R.id.imgPreview);

        m_spinFinger = findViewById(R.id.spinFinger);

        m_oAppPreferences = new AppPreferences(getApplicationContext());

        // Populate the spinner with the possible fingers
        // that can be selected in the drop down list.
        m_sFingers = new ArrayList<>();

        String[] sAllowedFingers = m_sAllowedFingers.split(",");

        for (int i = 0; i < sAllowedFingers.length; i++) {
            // Each two-character code is turned into a finger number and then into that finger's
            // display label, which is the text the spinner shows.
            m_sFingers.add(Common.getFingerLabel(Common
                    .getFingerNumberByLabelTwoCharacter(sAllowedFingers[i])));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, m_sFingers);

        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The spinner is read from the worker thread in startAcquireHelper, so it must be filled
        // before any capture starts.
        m_spinFinger.setAdapter(dataAdapter);

        // If the selected finger was passed in and that
        // finger is in the list of allowed fingers then
        // set that finger as the selected finger in the
        // list of allowed fingers.
        if (m_sFingers.contains(Common.getFingerLabel(m_iFinger))) {
            // The position is found by label, because the spinner holds labels rather than finger
            // numbers; if the finger is not allowed, the spinner stays on its first entry.
            m_spinFinger
                    .setSelection(((ArrayAdapter<String>) m_spinFinger
                            .getAdapter()).getPosition(Common
                            .getFingerLabel(m_iFinger)));
        }

        // When a finger is selected in the list,
        // remember which finger is selected.
        m_spinFinger
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView,
                                               View selectedItemView, int position, long id) {
                        // position indexes m_sFingers, which is also the adapter's backing list,
                        // so the label maps straight back to a finger number.
                        m_iFinger = Common
                                .getFingerNumberByLabel(m_sFingers.get(position));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                        // Resets to the "no finger" value, which makes doFinish stop with "Select
                        // the finger captured.".
                        m_iFinger = 0;
                    }

                });

        // Add a click listener to the image view so
        // when it is click, bring up this image in
        // a full screen view.
        m_imgPreview.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks before a capture are ignored, because m_oBMP is unset until
                // DataAvailableListener decodes a print.
                if (m_bCaptured) {
                    // Convert the image to a byte array and put it into
                    // an intent that is passed to a new DisplayImageActivity.
                    ByteArrayOutputStream oStream = new ByteArrayOutputStream();

                    // PNG is lossless, so the quality value of 100 has no effect on it.
                    m_oBMP.compress(Bitmap.CompressFormat.PNG, 100, oStream);

                    byte[] oBMPArray = oStream.toByteArray();

                    Intent oIntent = new Intent(ScannerCaptureSentry.this,
                            DisplayImageActivity.class);

                    // The viewer receives the finger label as its title and the PNG bytes as the
                    // image.
                    oIntent.putExtra("Name", Common.getFingerLabel(m_iFinger));
                    oIntent.putExtra("Image", oBMPArray);

                    startActivity(oIntent);
                }
            }
        });

        // Set up a gesture detector for the text view
        // so that when it is double-tapped, bring up
        // a toast of what the view says.
        final GestureDetector gestureDetector = new GestureDetector(
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        Toast.makeText(m_oCurrentContext,
                                m_txtInstructions.getText(), Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                });

        // Set a touch listener on the text view so
        // that the gesture detector defined above works.
        m_txtInstructions.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning the detector's result lets the double tap, which returns true, consume
                // the touch.
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Set the text to indicate we are initializing
        // the scanner, acquire is called, and then check
        // the status of the acquire.
        setText(R.id.txtInstructions, "Initializing scanner...");

        // A return of 0 only means the gateway object was built; opening and checking the device
        // happen on the worker thread, and their errors appear in the instructions text.
        if(AcquireScanner() != 0) {
            Alert.showInfo(m_oCurrentContext, getResources()
                    .getString(R.string.app_name), m_sLastError);
        } else {
            setText(R.id.txtInstructions, "");

            // Capture is enabled here, and btnCapture_Click disables it again straight away while
            // the acquisition runs.
            setViewEnabled(R.id.btnCapture, true);

            // The view argument is not read, so passing null is allowed; the same call is made
            // from onResume and InitProgressListener.
            btnCapture_Click(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled here; every other item goes to the superclass, and its
        // answer is returned.
        boolean bReturn = true;
        int id = item.getItemId();

        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up works as a cancel: the result is still set, but with "Captured" as "false"
                // and no files written.
                doCancel(true);

                break;
            default:
                bReturn = super.onOptionsItemSelected(item);

                break;
        }

        return bReturn;
    }

    /**
     * Clearing both flags makes doFinish skip writing the files and report "false"; with bExit
     * false, only the flags are reset.
     */
    private void doCancel(boolean bExit) {
        try {
            m_bCaptured = false;
            m_bOK = false;

            if (bExit) {
                // With m_bOK false, doFinish can only fail through an exception, such as one
                // thrown while releasing the scanner.
                if(doFinish() == 1) {
                    Alert.showInfo(m_oCurrentContext, getResources()
                            .getString(R.string.app_name), m_sLastError);
                }
            }
        } catch (Exception ex) {
            m_sLastError = "Error (doCancel): " + ex.toString();

            Alert.showInfo(m_oCurrentContext, getResources()
                    .getString(R.string.app_name), m_sLastError);
        }
    }

    /**
     * Shows an Alert only when doCapture caught an exception; scanner errors are reported later
     * through the instructions text.
     */
    public void btnCapture_Click(View view) {
        if(doCapture() != 0) {
            Alert.showInfo(m_oCurrentContext, getResources()
                    .getString(R.string.app_name), m_sLastError);
        }
    }

    /**
     * Returns 0 even when nothing starts because an acquisition is already live, so repeated calls
     * are harmless.
     */
    private int doCapture() {
        int iReturnStatus = 0;

        try {
            // m_bLive guards against a second acquisition thread starting while one is running. It
            // is cleared on capture, on a timeout or error and in ReleaseScanner.
            if (!m_bLive) {
                m_bCaptured = false;

                // Disable the Capture/OK buttons.
                setViewEnabled(R.id.btnCapture, false);
                setViewEnabled(R.id.btnOK, false);

                // A new Acquire and a new worker thread are made for each capture that starts.
                Acquire acquire = new Acquire();

                acquire.startAcquire();

                // This is set on the UI thread right after the thread is started, so a second call
                // from the UI thread, such as onResume's after onCreate's, finds it true.
                m_bLive = true;
            }
        } catch (Exception ex) {
            iReturnStatus = 1;

            m_sLastError = "Error (doCapture): " + ex.toString();
        }

        return iReturnStatus;
    }

    /**
     * Marks the result as accepted before doFinish runs; if doFinish fails, for example because no
     * finger is selected, the activity stays open and OK can be pressed again.
     */
    public void btnOK_Click(View view) {
        m_bOK = true;

        if(doFinish() == 1) {
            Alert.showInfo(m_oCurrentContext, getResources()
                    .getString(R.string.app_name), m_sLastError);
        }
    }

    /**
     * Starts at 1, so only the full path through setResult and finish returns 0; a missing finger
     * or any exception returns 1 with m_sLastError set.
     */
    private int doFinish() {
        int iReturnStatus = 1;

        try {
            // If a valid image was ever captured...
            if (m_bCaptured && m_bOK) {
                // Send the captured print's image back to
                // the calling activity (or not if it is not
                // 'kept').

                // If the selected finger has never been set
                // then return an error and do not return an
                // image.
                if (m_iFinger == 0) {
                    // Returning here skips setResult, release and finish, so the user can pick a
                    // finger and press OK again.
                    m_sLastError = "Select the finger captured.";

                    return iReturnStatus;
                } else {
                    // we've captured a fingerprint.

                    // Remove any existing file first.
                    File oFile = new File(m_sFPFileNameBMP);

                    if (oFile.exists()) {
                        // The boolean result of delete is not checked; the FileOutputStream in
                        // writeFile creates or truncates the file anyway.
                        oFile.delete();
                    }

                    // Remove any existing file first.
                    oFile = new File(m_sFPFileNameWSQ);

                    if (oFile.exists()) {
                        oFile.delete();
                    }

                    // The WSQ encoding is made from the same bitmap that is written next, and it
                    // is kept in m_oWSQ.
                    m_oWSQ = WsqUtilities.compress(m_oBMP, 2.0f);

                    // Turn the fingerprint BMP into a
                    // byte []
                    ByteArrayOutputStream oStream = new ByteArrayOutputStream();

                    m_oBMP.compress(Bitmap.CompressFormat.PNG, 100, oStream);

                    byte[] oBMPArray = oStream.toByteArray();

                    // Write the fingerprint's
                    // byte [] out to disk.
                    writeFile(oBMPArray, m_sFPFileNameBMP);

                    // Write the WSQ's byte []
                    // out to disk.
                    writeFile(m_oWSQ, m_sFPFileNameWSQ);
                }
            }

            // Create a new intent to set the return
            // values for this activity.
            Intent oIntent = new Intent();

            // "Captured" reflects m_bOK only, so it is "true" only when reached from btnOK_Click.
            oIntent.putExtra("Captured", m_bOK.toString());
            oIntent.putExtra("Finger", String.valueOf(m_iFinger));

            // When the serial number read from the scanner differs from the stored device id, the
            // caller is told the new id so it can record it.
            if (!m_oAppPreferences.getDeviceId().equals(m_sDeviceSerialNo)) {
                oIntent.putExtra("NewDeviceId", true);
                oIntent.putExtra("DeviceId", m_sDeviceSerialNo);
            }

            setResult(RESULT_OK, oIntent);

            // The scanner is released before finish; the onPause that follows calls ReleaseScanner
            // again, but by then m_bLive and m_bScannerInited are false, so that call does
            // nothing.
            ReleaseScanner();

            // Close this activity.
            ScannerCaptureSentry.this.finish();

            iReturnStatus = 0;
        } catch (Exception ex) {
            m_sLastError = "Error (doFinish): " + ex.getMessage();
        }

        return iReturnStatus;
    }

    /**
     * Only constructs the gateway and marks the scanner as inited; onResume calls this again and
     * replaces m_oBiobGateway with a new object.
     */
    private int AcquireScanner() {
        int iReturnStatus = 1;

        try {

            m_oBiobGateway = new BiobGateway();

            m_bScannerInited = true;

            iReturnStatus = 0;
        } catch (Exception e) {
            m_sLastError = "Error (AcquireScanner): " + e.getMessage();
        }

        return iReturnStatus;
    }

    /**
     * Clearing the id first means a failed global step leaves it null; the per-device step runs
     * only after the global step has found an id, because every per-device call needs it.
     */
    private boolean InitializeScanner() throws BiobException {
        m_sDeviceID = null;

        boolean retval = InitializeBiobase_Global();

        if (retval) {
            retval = InitializeBiobase_PerDevice();
        }

        return retval;
    }

    /**
     * Opens the library, checks that at least one device is present and takes the first usable
     * device id from the device-info XML. On failure it returns false and leaves a message in
     * m_sLastError.
     */
    private boolean InitializeBiobase_Global() throws BiobException {
        boolean retval = false;

        BiobGateway.openBiob();

        int deviceCount = BiobGateway.biobGetDeviceCount();

        // Zero devices and a list with no device id give the same message to the user.
        if (deviceCount == 0) {
            m_sLastError = "Elektra scanner is not available";
        } else {
            String deviceInfo = BiobGateway.biobGetDevicesInfo();

            // Also fills m_sDeviceModel and m_sDeviceSerialNo; any parse error arrives here as a
            // BiobException that goes up to startAcquireHelper.
            m_sDeviceID = extractDeviceId(deviceInfo);

            if (m_sDeviceID == null) {
                m_sLastError = "Elektra scanner is not available";
            } else {
                // The listener stores each new device count that the library reports.
                BiobGateway.registerDeviceCallback_DeviceCountChanged(new DeviceCountChangedListener());

                retval = true;
            }
        }

        return retval;
    }

    /**
     * Registers the init-progress callback, opens the device, registers the remaining callbacks
     * for the same id and then checks readiness. A device that is not ready makes this return
     * false with a message in m_sLastError.
     */
    private boolean InitializeBiobase_PerDevice() throws BiobException {
        boolean retval = false;

        // InitProgressListener starts a capture once the reported progress rounds to 100%.
        m_oBiobGateway.registerDeviceCallback_InitProgress(m_sDeviceID,
                new InitProgressListener());

        m_oBiobGateway.biobOpenDevice(m_sDeviceID, 0);

        m_oBiobGateway
                .registerDeviceCallback_Preview(m_sDeviceID, new PreviewListener());

        m_oBiobGateway.registerDeviceCallback_DataAvailable(m_sDeviceID,
                new DataAvailableListener());

        m_oBiobGateway.registerDeviceCallback_ObjectQuality(m_sDeviceID,
                new ObjectQualityListener());

        m_oBiobGateway.registerDeviceCallback_objectCountState(m_sDeviceID,
                new ObjectCountStateListener());

        m_oBiobGateway.registerDeviceCallback_AcquisitionStarted(m_sDeviceID,
                new AcquisitionStartedListener());

        m_oBiobGateway.registerDeviceCallback_AcquisitionCompleted(
                m_sDeviceID, new AcquisitionCompletedListener());

        m_oBiobGateway.registerDeviceCallback_ScannerDisconnected(m_sDeviceID,
                new ScannerDisconnectedListener());

        m_oBiobGateway.registerDeviceCallback_ObjectDetected(m_sDeviceID,
                new ObjectDetectedListener());

        // When this returns false, startAcquireHelper shows "Error initializing scanner: Elektra
        // scanner is not calibrated".
        boolean isDeviceReady = m_oBiobGateway.biobIsDeviceReady(m_sDeviceID);

        if (!isDeviceReady) {
            m_sLastError = "Elektra scanner is not calibrated";
        } else {
            retval = true;
        }

        return retval;
    }

    /**
     * Walks each Device element in the XML and reads its ModelName, DeviceId and SerNum children,
     * stopping at the first device where all three have been seen. It returns the DeviceId, or
     * null if there are no Device elements, and it also stores the model and serial number in the
     * fields.
     */
    private String extractDeviceId(String devicesInfo)
            throws BiobException {
        String sDeviceID = null;

        try {
            String sDeviceModel = null;
            String sDeviceSerialNo = null;

            NodeList oNodeList;

            DocumentBuilderFactory oDocumentBuilderFactory = DocumentBuilderFactory
                    .newInstance();

            DocumentBuilder oDocumentBuilder = oDocumentBuilderFactory
                    .newDocumentBuilder();

            // getBytes uses the platform's default charset to turn the XML text back into bytes
            // for the parser.
            Document oDocument = oDocumentBuilder
                    .parse(new ByteArrayInputStream(devicesInfo.getBytes()));

            XPathFactory xPathFactory = XPathFactory.newInstance();

            XPath xpath = xPathFactory.newXPath();

            // For example,
            // <BioBase><DeviceIdentifierList><Device><ModelName>M</ModelName><DeviceId>D1</DeviceId><SerNum>42</SerNum></Device></DeviceIdentifierList></BioBase>
            // gives "D1", with model "M" and serial "42".
            String expression = "/BioBase/DeviceIdentifierList/Device";

            oNodeList = (NodeList) xpath.compile(expression).evaluate(
                    oDocument, XPathConstants.NODESET);

            // When no Device element matches, the loop is skipped, this method returns null, and
            // the model and serial fields are set to null.
            if ((oNodeList != null) && (oNodeList.getLength() >= 1)) {
                for (int i = 0; i < oNodeList.getLength(); i++) {
                    Node oNode = oNodeList.item(i);
                    NodeList oChildNodeList = oNode.getChildNodes();

                    for (int j = 0; j < oChildNodeList.getLength(); j++) {
                        Node oChildNode = oChildNodeList.item(j);
                        String sNodeName = oChildNode.getNodeName();
                        Node oTempNode = null;

                        if (sNodeName.equals("ModelName")) {
                            oTempNode = oChildNode.getFirstChild();

                            if (oTempNode != null) {
                                sDeviceModel = oTempNode.getNodeValue();
                            } else {
                                // An empty ModelName or SerNum becomes "", which is non-null, so
                                // it still counts toward the three values needed to stop.
                                sDeviceModel = "";
                            }
                        } else if (sNodeName.equals("DeviceId")) {
                            oTempNode = oChildNode.getFirstChild();

                            if (oTempNode != null) {
                                sDeviceID = oTempNode.getNodeValue();
                            } else {
                                // An empty DeviceId is thrown on to the caller. The model and
                                // serial fields keep their earlier values.
                                throw new BiobException(-1,
                                        "Invalid device serial number");
                            }
                        } else if (sNodeName.equals("SerNum")) {
                            oTempNode = oChildNode.getFirstChild();

                            if (oTempNode != null) {
                                sDeviceSerialNo = oTempNode.getNodeValue();
                            } else {
                                sDeviceSerialNo = "";
                            }
                        }
                    }

                    // The three values are declared outside the loop, so a device missing one of
                    // them leaves its other values in place, and later devices can overwrite them.
                    if ((sDeviceModel != null) && (sDeviceID != null)
                            && (sDeviceSerialNo != null)) {
                        break;
                    }
                }
            }

            // These are written only when no exception occurred.
            m_sDeviceModel = sDeviceModel;
            m_sDeviceSerialNo = sDeviceSerialNo;
        } catch (BiobException ex) {
            // Rethrown as is, so that the general catch below does not wrap it again.
            throw ex;
        } catch (Exception ex) {
            // Parse errors are logged and thrown on to the caller as a BiobException.
            Log.e("dwp.mobileidsentry", ex.getMessage());
            throw new BiobException(-1, "Invalid device information: " + ex.getMessage());
        }

        return sDeviceID;
    }

    /**
     * Cancels a live acquisition, closes the device if an acquisition ever started, then closes
     * the library. Clearing the flags and the id makes a second call do nothing.
     */
    private int ReleaseScanner() {
        int iReturnStatus = 0;
        // Records the step reached, so a failure reads, for example, "Error (ReleaseScanner -
        // closebiob ): ...".
        String strNotes = "begin";

        try {
            if (m_bLive) {

                strNotes = "cancel acq";

                // Clearing m_bLive afterwards lets a later doCapture start a new acquisition.
                m_oBiobGateway.biobCancelAcquisition(m_sDeviceID);

                m_bLive = false;
            }

            if (m_bScannerInited) {

                if ((m_oBiobGateway != null) && (m_sDeviceID != null)) {

                    strNotes = "biobclosedev";

                    if (m_bLiveHappened)
                        m_oBiobGateway.biobCloseDevice(m_sDeviceID, 1);
                }
                strNotes = "closebiob";

                // This runs whenever the scanner is marked inited, whether or not a device id was
                // found.
                BiobGateway.closeBiob();

                m_sDeviceID = null;

                m_bScannerInited = false;
            }
        } catch (Exception ex) {

            m_sLastError = "Error (ReleaseScanner - " + strNotes + " ): "
                    + ex.getMessage();

            // A toast is used instead of an Alert, because this runs from onPause and doFinish
            // while the activity is leaving.
            Toast.makeText(m_oCurrentContext, m_sLastError,
                    Toast.LENGTH_SHORT).show();

            iReturnStatus = 1;
        }

        return iReturnStatus;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new gateway object is created on every resume, in addition to the one made in
        // onCreate. An acquisition that the pause cancelled starts again.
        AcquireScanner();

        // A print that is already captured is kept, so returning from the full-screen view does
        // not start a new acquisition.
        if (!m_bCaptured) {
            btnCapture_Click(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen, also to view the print full screen, cancels a running acquisition
        // and releases the scanner. A captured print stays for OK.
        ReleaseScanner();
    }

    /**
     * try-with-resources closes the stream even when write throws; an IOException goes up to
     * doFinish, which returns 1.
     */
    public void writeFile(byte[] data, String fileName) throws IOException {
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write(data);
        }
    }

    /**
     * Can be called from the worker thread or the callbacks: when the view is attached, the update
     * is posted to its UI thread. When the view has no handler, the text is set directly, which
     * requires a TextView.
     */
    private void setText(final int id, final String text) {
        final View v = findViewById(id);

        if (v != null) {
            if (v.getHandler() == null) {
                ((TextView) v).setText(text);
            } else {
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        // The posted path also accepts a TextSwitcher.
                        if (v instanceof TextView) {
                            ((TextView) v).setText(text);
                        } else if (v instanceof TextSwitcher) {
                            ((TextSwitcher) v).setText(text);
                        }
                    }
                });
            }
        }
    }

    /**
     * Uses the same posting rule as setText, so buttons can be enabled or disabled from the worker
     * thread.
     */
    protected void setViewEnabled(int id, final boolean bEnabled) {
        final View v = findViewById(id);

        if (v != null) {
            if (v.getHandler() == null) {
                v.setEnabled(bEnabled);
            } else {
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(bEnabled);
                    }
                });
            }
        }
    }

    /**
     * Receives device-count changes from the library thread, keeps the latest count and posts
     * itself to the UI thread.
     */
    public class DeviceCountChangedListener implements
            BiobGateway.OnBiobDeviceCountChangedListener, Runnable {
        int mDeviceCount;

        @Override
        public void OnDeviceCountChanged(int deviceCount) {
            mDeviceCount = deviceCount;

            if (m_oCurrentActivity != null) {
                m_oCurrentActivity.runOnUiThread(this);
            }
        }

        @Override
        public void run() {
        }
    }

    public class ObjectDetectedListener implements
            BiobGateway.OnBiobObjectDetectedListener, Runnable {
        BiobGateway.BioBDeviceDectionAreaState mObjectDetectionState;

        public void OnObjectDetected(String deviceId, int objectDetectionState) {
            // The raw int from the library is converted to the library's detection-area enum
            // before the UI-thread hop.
            mObjectDetectionState = BiobGateway.BioBDeviceDectionAreaState
                    .fromInt(objectDetectionState);

            if (m_oCurrentActivity != null) {
                m_oCurrentActivity.runOnUiThread(this);
            }
        }

        @Override
        public void run() {
            switch (mObjectDetectionState) {
                default:
            }
        }
    }

    public class ScannerDisconnectedListener implements
            BiobGateway.OnBiobScannerDisconnectedListener, Runnable {
        @Override
        public void OnScannerDisconnected(String deviceId) {
            if (m_oCurrentActivity != null) {
                m_oCurrentActivity.runOnUiThread(this);
            }
        }

        @Override
        public void run() {
        }
    }

    public class AcquisitionCompletedListener implements
            BiobGateway.OnBiobAcqusitionCompletedListener, Runnable {
        @Override
        public void OnAcqusitionCompleted(String deviceId) {
            if (m_oCurrentActivity != null) {
                m_oCurrentActivity.runOnUiThread(this);
            }
        }

        @Override
        public void run() {
        }
    }

    public class AcquisitionStartedListener implements
            BiobGateway.OnBiobAcquisitionStartedListener, Runnable {
        @Override
        public void OnAcquisitionStarted(String deviceId) {
            if (m_oCurrentActivity != null) {
                m_oCurrentActivity.runOnUiThread(this);
            }
        }

        @Override
        public void run() {
        }
    }

    public class ObjectCountStateListener implements
            BiobGateway.OnBiobObjectCountStateListener, Runnable {
        BiobGateway.BioBObjectCountState mObjectCountState;

        /**
         * A value that fromInt cannot convert throws, is caught below, and no UI-thread post
         * happens.
         */
        @Override
        public void OnObjectCountState(String deviceId, int objectCountState) {
            try {
                mObjectCountState = BiobGateway.BioBObjectCountState
                        .fromInt(objectCountState);

                switch (mObjectCountState) {
                    default:
                        if (m_oCurrentActivity != null) {
                            m_oCurrentActivity.runOnUiThread(this);
                        }

                        break;
                }
            } catch (Exception e) {
            }

            return;
        }

        @Override
        public void run() {
        }
    }

    public class ObjectQualityListener implements
            BiobGateway.OnBiobObjectQualityListener, Runnable {
        /**
         * The array is replaced, not changed in place, inside the same lock that run uses, so run
         * sees one complete set of quality values.
         */
        BiobGateway.BioBObjectQualityState[] mObjectQualityState;

        @Override
        public void OnObjectQuality(String deviceId, int[] objectQuality) {
            try {
                synchronized (this) {
                    mObjectQualityState = new BiobGateway.BioBObjectQualityState[objectQuality.length];

                    for (int i = 0; i < objectQuality.length; i++) {
                        mObjectQualityState[i] = BiobGateway.BioBObjectQualityState
                                .fromInt(objectQuality[i]);
                    }
                }

                if (m_oCurrentActivity != null) {
                    m_oCurrentActivity.runOnUiThread(this);
                }
            } catch (Exception e) {
            }

            return;
        }

        @Override
        public void run() {
            synchronized (this) {
                BiobGateway.BioBObjectQualityState[] qualityStates = mObjectQualityState;
            }
        }
    }

    /**
     * Shows each live preview frame from the scanner in m_imgPreview until the final print
     * arrives.
     */
    public class PreviewListener implements BiobGateway.OnBiobPreviewListener,
            Runnable {
        Bitmap mBitmap = null;
        /**
         * This is the listener's own field, separate from the activity's m_sDeviceID.
         */
        String m_sDeviceID = null;

        @Override
        public void OnPreview(String deviceId, BiobGateway.BiobData biobData) {
            try {
                synchronized (this) {
                    BiobGateway.BiobImageFormatType formatType = BiobGateway.BiobImageFormatType
                            .fromInt(biobData.mFormatType);

                    // A frame in any format other than BMP throws, and the empty catch drops it,
                    // so the preview keeps the previous frame.
                    if (formatType != BiobGateway.BiobImageFormatType.BIOB_BMP) {
                        throw new Exception("Invalid image format");
                    }

                    mBitmap = BitmapFactory.decodeByteArray(biobData.mData, 0,
                            biobData.mData.length);

                    m_sDeviceID = deviceId;
                }

                if (m_oCurrentActivity != null) {
                    m_oCurrentActivity.runOnUiThread(this);
                }
            } catch (Exception ex) {
            }
        }

        @Override
        public void run() {
            Bitmap bitmap;

            synchronized (this) {
                // The bitmap is copied under the lock, so a new frame arriving on the library
                // thread cannot change it halfway through run.
                bitmap = mBitmap;
            }

            if (bitmap != null) {
                // A frame whose decode failed leaves mBitmap null, and the view is left unchanged.
                m_imgPreview.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Receives the final acquisition result from the library thread and handles it on the UI
     * thread. A negative status is an error or timeout; any other status is treated as a captured
     * image.
     */
    public class DataAvailableListener implements
            BiobGateway.OnBiobDataAvailableListener, Runnable {
        /**
         * A status equal to this value is shown as an inactivity timeout, and every other negative
         * status is looked up through LAST_ERROR.
         */
        final int BIOB_CAPTURETIMEOUT = -210;
        private BiobGateway.BiobData mBiobData = null;
        /**
         * Starts negative, so a run before any data arrives would take the error path.
         */
        private int mStatus = -1;
        private int mDetectedObjects = 0;
        private String m_sDeviceID = "";

        @Override
        public void OnDataAvailable(String deviceId, BiobGateway.BiobData biobData,
                                    int status, int detectedObjectsCount) {
            // All four values are stored together under the lock, so run reads a matching data and
            // status pair.
            synchronized (this) {
                mBiobData = biobData;
                mStatus = status;
                mDetectedObjects = detectedObjectsCount;
                m_sDeviceID = deviceId;
            }

            if (m_oCurrentActivity != null) {
                m_oCurrentActivity.runOnUiThread(this);
            }
        }

        @Override
        public void run() {
            BiobGateway.BiobData biobData;
            int status;

            synchronized (this) {
                biobData = mBiobData;
                status = mStatus;
            }

            if (status < 0) {
                // Removes the keep-screen-on flag that Acquire.run added when the acquisition
                // began.
                m_oCurrentActivity.getWindow().clearFlags(
                        LayoutParams.FLAG_KEEP_SCREEN_ON);

                if (status == BIOB_CAPTURETIMEOUT) {
                    setText(R.id.txtInstructions, "Inactivity timeout");
                } else {
                    try {
                        // Uses the device id that came with this callback to read the library's
                        // last error text.
                        String lastError = m_oBiobGateway.biobGetProperty(
                                m_sDeviceID, "LAST_ERROR");

                        setText(R.id.txtInstructions, "DataAvailable error: "
                                + lastError);
                    } catch (BiobException ex) {
                        setText(R.id.txtInstructions,
                                "DataAvailable reading 'LAST ERROR': "
                                        + ex.getMessage());
                    }
                }

                // The acquisition has ended, so Capture may start another one.
                m_bLive = false;
                setViewEnabled(R.id.btnCapture, true);
            } else {
                // Cleared first, so a failed decode leaves no earlier print behind in m_oBMP.
                m_oBMP = null;

                // Convert the byte [] representing the
                // fingerprint image captured into an Android
                // usable bitmap.
                m_oBMP = BitmapFactory.decodeByteArray(biobData.mData, 0,
                        biobData.mData.length);

                // m_bCaptured and the OK button are set only when the bytes decode to a bitmap.
                if (m_oBMP != null) {
                    m_imgPreview.setImageBitmap(m_oBMP);

                    m_bCaptured = true;
                    m_bLive = false;

                    // Re-enable the Capture and OK buttons after
                    // we've captured a print.
                    setViewEnabled(R.id.btnCapture, true);
                    setViewEnabled(R.id.btnOK, true);
                }

                setText(R.id.txtInstructions, "Fingerprint captured");

                m_oCurrentActivity.getWindow().clearFlags(
                        LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Starts a capture when device initialization reports completion.
     */
    public class InitProgressListener implements
            BiobGateway.OnBiobInitProgressListener {
        @Override
        public void OnInitProgress(String deviceId, int initType, float progress) {
            // progress is a fraction: 0.996 gives 99.6, which rounds to 100 and starts a capture,
            // while 0.994 rounds to 99 and does nothing. This runs on the callback thread, and
            // doCapture returns at once if m_bLive is already set.
            if (Math.round(progress * 100) == 100) {
                btnCapture_Click(null);
            }
        }
    }

    /**
     * startAcquire runs the slow initialization and acquisition start on a new thread, and on
     * success posts this object's run to the UI thread.
     */
    private class Acquire implements Runnable {
        public void startAcquire() {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    startAcquireHelper();
                }
            };

            Thread thread = new Thread(r);

            thread.start();
        }

        private void startAcquireHelper() {
            try {
                // Initialization is repeated on every capture, because ReleaseScanner closes the
                // library each time the screen is left.
                if (!InitializeScanner()) {
                    setText(R.id.txtInstructions, "Error initializing scanner: "
                            + m_sLastError);
                } else {
                    // Tells the device to auto-capture once one object is detected.
                    m_oBiobGateway.biobSetProperty(m_sDeviceID,
                            "AUTOCAPTURE_NUM_RQD_OBJECTS", "1");

                    // The chosen finger's spinner label, with its spaces removed, names the
                    // position; a label such as "Right Thumb" would become "RightThumb".
                    m_oBiobGateway.biobBeginAcquisitionProcess(
                            m_sDeviceID,
                            m_spinFinger.getSelectedItem().toString()
                                    .replace(" ", ""), "FingerprintFlat");

                    m_oCurrentActivity.runOnUiThread(this);
                }
            } catch (Exception ex) {
                // Runs on the worker thread; setText posts the message to the UI thread.
                setText(R.id.txtInstructions, "Acquisition start failed with message '"
                        + ex.getMessage() + "'");
            }
        }

        @Override
        public void run() {
            // Keeps the screen on while the finger is being scanned; DataAvailableListener clears
            // the flag when the acquisition ends.
            m_oCurrentActivity.getWindow().addFlags(
                    LayoutParams.FLAG_KEEP_SCREEN_ON);

            setText(R.id.txtInstructions, "Acquisition started");

            // From now on ReleaseScanner will call biobCloseDevice, because an acquisition has
            // really begun.
            m_bLiveHappened = true;
        }
    }
}
