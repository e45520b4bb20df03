/*
 * Main screen of the app: it reads the scanner's serial number, prepares the app against the
 * search server, logs the user in, runs the two-finger capture flow through child activities, and
 * keeps captured transactions moving through a polling loop. On launch, onCreate starts
 * GetSentrySNTask when no device id is stored; that task, or onCreate directly, starts InitTask.
 * InitTask handles registration, server settings, result types, review statuses and the local
 * database, then calls doLogin or doScreenSetup and starts the half-second timer. Each timer tick
 * starts at most one SearchTask, which submits, polls and sends reviews in the background.
 * m_oTransactions and its database copy in m_oDataSrc, the m_bListChanged and m_bNewResponse
 * flags, and m_sLastError (filled by the int-returning helpers, which return 0 on success) are
 * shared across all of these.
 */
package com.nortatec.android.mobileidsentry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valreren.elektra.BiobException;
import com.valreren.elektra.BiobGateway;
import com.nortatec.android.fiolibrary.FIO;
import com.nortatec.android.fiolibrary.FIOFileExistsObj;
import com.nortatec.android.fiolibrary.FIOFileReadObj;
import com.nortatec.android.fpslibrary.FPS;
import com.nortatec.android.fpslibrary.FPSActivateObj;
import com.nortatec.android.fpslibrary.FPSDeviceRegistrationObj;
import com.nortatec.android.fpslibrary.FPSDeviceRegistrationResultsExObj;
import com.nortatec.android.fpslibrary.FPSDeviceRegistrationResultsObj;
import com.nortatec.android.fpslibrary.FPSReviewCommentSetObj;
import com.nortatec.android.fpslibrary.FPSReviewStatusListObj;
import com.nortatec.android.fpslibrary.FPSReviewStatusSetObj;
import com.nortatec.android.fpslibrary.FPSSearchObj;
import com.nortatec.android.fpslibrary.FPSSearchResultDataReturnObj;
import com.nortatec.android.fpslibrary.FPSSearchResultTypesObj;
import com.nortatec.android.fpslibrary.FPSSearchResultsMultiObj;
import com.integratedbiometrics.NbisUtilities.WsqUtilities;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends ListActivity {
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each value
     * must stay distinct. ACTIVITYDISPLAYRECORD has no case there, so its result only clears the
     * status text and refreshes the activity time.
     */
    private static final int ACTIVITYLOGIN = 1;
    private static final int ACTIVITYPASSWORDCHANGE = 2;
    private static final int ACTIVITYASSOCIATION = 3;
    private static final int ACTIVITYASSOCIATIONPHOTO = 4;
    private static final int ACTIVITYASSOCIATIONPHOTOAPPROVE = 5;
    private static final int ACTIVITYDISPLAYRECORD = 7;
    private static final int ACTIVITYCHECKURL = 8;
    private static final int ACTIVITYRETENTION = 10;
    private static final int ACTIVITYREVIEW = 11;
    private static final int ACTIVITYCAPTUREFP1 = 61;
    private static final int ACTIVITYCAPTUREFP2 = 62;

    /**
     * Activity reference used as the Context for dialogs, toasts, the adapter and the data source,
     * including from inside the inner tasks and listeners.
     */
    private Context m_oCurrentContext = this;
    /**
     * Created on each pass of GetSentrySNTask's loop; that task's onPostExecute closes the device
     * through it when both it and m_sDeviceID are set.
     */
    private BiobGateway m_oBiobGateway;
    /**
     * App-private files directory; fixed capture files, renamed per-transaction files and
     * downloaded settings files all live here.
     */
    private File m_oFilesDir;
    private AppPreferences m_oAppPreferences;
    private ListView m_lvTransactions;
    private LinearLayout m_oLayoutColHeaders;
    private Button m_btnCaptureOne;
    private TextView m_txtStatusMessage;
    private ProgressBar m_oProgressBar;
    /**
     * Local transaction database. Normally opened in InitTask.doInit, but the URL-change branch of
     * onActivityResult opens one itself when init has not run yet. Every add, change or removal in
     * m_oTransactions is mirrored here.
     */
    private TransactionDataSrc m_oDataSrc;
    private TransactionAdapter m_oAdapter;
    /**
     * Transaction under construction across the association, photo, first-finger and second-finger
     * activities. Any cancel or failed start sets it to null; it is inserted only once both
     * fingers are captured, or in the TestFingers shortcut.
     */
    private Transaction m_oTransactionNew;
    /**
     * The list entry opened in ReviewActivity. The ACTIVITYREVIEW result copies the review fields
     * into this object rather than into the deserialized copy, so the row already in
     * m_oTransactions is the one updated and persisted.
     */
    private Transaction m_oTransactionReview;

    private TextView m_colName;
    private TextView m_colDate;

    /**
     * Stored as the device type in preferences at start and again before each finger capture; it
     * is then sent during registration and passed to the login screen.
     */
    private String m_sDeviceType = "Sentry";
    /**
     * Default search-service endpoint. onCreate replaces it with the stored preference when that
     * is non-empty and different; a URL changed later through CheckURLActivity is only stored, so
     * it applies on the next launch.
     */
    private String m_sURL =  "http://demo.vendor.example/fps/fps.asmx";
    private String m_sUsername = "";
    /**
     * Time of the last user action. The timer compares it against m_iAutoLogoffMinutes to close
     * the app when it has been idle.
     */
    private Date m_dLastActivity;
    /**
     * Set true only in InitTask.onPostExecute after a successful init. The change-password and
     * retention menu items refuse to open until then.
     */
    private boolean m_bInited = false;
    /**
     * Set when login or capture reports a new device id. While it is true the timer starts no
     * SearchTask, and the next InitTask finishes with screen setup instead of another login;
     * InitTask.onPostExecute clears it.
     */
    private boolean m_bReInitForRegistration = false;
    /**
     * Set when the URL check is opened while InitTask is still running, so the cancelled task's
     * onCancelled skips its "Init Cancelled" alert.
     */
    private boolean m_bCheckInit = false;
    /**
     * Set by SearchTask when a poll step fails; its onPostExecute shows m_sLastError in the status
     * line and clears the flag.
     */
    private boolean m_bError = false;
    /**
     * Raised whenever a transaction is inserted, updated or removed. The timer refreshes the
     * adapter on the UI thread when it sees the flag and then clears it.
     */
    private boolean m_bListChanged = false;
    /**
     * Raised by PollForResults when a transaction's pending count changes; the next timer tick
     * consumes it to vibrate and/or beep according to preferences.
     */
    private boolean m_bNewResponse = false;
    /**
     * Fixed capture locations inside the files directory. After a capture they are renamed with
     * the transaction key as prefix, which leaves the fixed names free for the next capture.
     */
    private String m_sAssociationFrontViewFileName = "";
    private String m_sFP1FileNameBMP = "";
    private String m_sFP1FileNameWSQ = "";
    private String m_sFP2FileNameBMP = "";
    private String m_sFP2FileNameWSQ = "";
    /**
     * Default finger positions for the two captures. They can be overridden by the "Fingers"
     * server setting and by the finger the capture activity reports back, and are restored when a
     * capture is abandoned.
     */
    private int m_iFinger1 = 2;
    private int m_iFinger2 = 7;
    /**
     * Comma-separated two-letter finger labels passed to the capture activity. The "Allowed
     * Fingers" server setting replaces it with an upper-cased value.
     */
    private String m_sAllowedFingers = "RT,RI,RM,LT,LI,LM";
    private boolean m_bSkipLogin = false;
    private String m_sSkipLoginUsername = "";
    private boolean m_bRememberLastUsername = false;
    private boolean m_bNoPassword = false;
    private boolean m_bRequireUserFinger = false;
    private boolean m_bAllowUserFingerEnroll = false;
    private String m_sUserAllowedFingers = "RI,LI";
    private boolean m_bRegisterMachineOnly = false;
    /**
     * When true, DoOneSubmission queues the search and then activates it, instead of making a
     * single search call.
     */
    private boolean m_bSearchQueue = false;
    /**
     * When true, the name lookup in DoOneResponse is skipped; the flag is also passed to
     * DisplayRecordActivity.
     */
    private boolean m_bNoCJISData = false;

    private boolean m_bHideNameColumn = false;
    private boolean m_bShowDateColumn = false;
    /**
     * Both flags must be true, and the two arrays below must be the same length (doInit checks
     * this), before possible hits are counted. Index l of the prompts pairs with index l of the
     * values.
     */
    private boolean m_bPossibleHitPrompts = false;
    private boolean m_bPossibleHitValues = false;
    /**
     * Idle minutes before the timer finishes the activity; -1, and any value of zero or less,
     * disables auto logoff.
     */
    private int m_iAutoLogoffMinutes = -1;
    /**
     * Number of result types the server reports. It sizes the pending and possible-hit arrays and
     * the header columns, and is stamped on each new or resubmitted transaction.
     */
    private int m_iNumResultTypes = 0;
    private String[] m_sResultTypes;

    private String[] m_sPossibleHitPrompts;
    private String[] m_sPossibleHitValues;

    /**
     * Review settings. m_iReviewStatusVals and m_sReviewStatusDescriptions are parallel arrays of
     * equal length, filled from the server or from the fixed three-entry default, and handed to
     * ReviewActivity.
     */
    private boolean m_bReviewStatus = false;
    private boolean m_bReviewStatusActiveMode = false;
    private int m_iNumReviewStatusValues = 0;
    private int[] m_iReviewStatusVals;
    private String[] m_sReviewStatusDescriptions;

    /**
     * Handles of the running background tasks, null when idle. Each task clears its own handle on
     * completion or cancel; the timer uses m_oSearchTask being null as its guard, so at most one
     * SearchTask runs at a time.
     */
    private GetSentrySNTask m_oGetSentrySNTask = null;
    private InitTask m_oInitTask = null;
    private SearchTask m_oSearchTask = null;

    /**
     * Transactions shown in the list. TransactionInsert adds at index 0 and retention trims from
     * the end, so the newest stay at the front.
     */
    private ArrayList<Transaction> m_oTransactions = new ArrayList<Transaction>();

    /**
     * Text of the most recent failure. Helpers that return a non-zero code set it so their callers
     * can show it.
     */
    private String m_sLastError = "";
    /**
     * m_sDeviceID is the scanner identifier parsed during the serial lookup and is used only to
     * close the device. m_sDeviceSerialNo becomes the stored device id in doInit.
     */
    private String m_sDeviceID = "";
    private String m_sDeviceModel = "";
    private String m_sDeviceSerialNo = "";

    /**
     * Handler bound to the thread that builds the activity, so work posted to it runs on that
     * thread.
     */
    Handler toastHandler = new Handler();
    private void makeToast(final CharSequence text, final int duration) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(m_oCurrentContext, text, duration);
                toast.show();
            }
        };

        Thread t = new Thread() {
            @Override
            public void run() {
                toastHandler.post(runnable);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_dLastActivity = Calendar.getInstance().getTime();

        // When the activity is not the root of its task, it closes at once, so a second launch
        // into an existing task does not build a second copy of this screen.
        if (!isTaskRoot()) {
            finish();
        }
        else {
            setContentView(R.layout.activity_main);

            // On a newly built activity both fields still hold their initial values, so setup
            // proceeds.
            if (!m_bInited && m_sUsername.isEmpty()) {
                m_oFilesDir = getFilesDir();
                if (!m_oFilesDir.exists()) {
                    m_oFilesDir.mkdirs();
                }

                m_sAssociationFrontViewFileName = new File(m_oFilesDir, "asscfront.jpg").getAbsolutePath();
                m_sFP1FileNameBMP = new File(m_oFilesDir, "fp1.bmp").getAbsolutePath();
                m_sFP2FileNameBMP = new File(m_oFilesDir, "fp2.bmp").getAbsolutePath();
                m_sFP1FileNameWSQ = new File(m_oFilesDir, "fp1.wsq").getAbsolutePath();
                m_sFP2FileNameWSQ = new File(m_oFilesDir, "fp2.wsq").getAbsolutePath();

                // Preferences are created before anything else reads the URL, machine or device
                // id, because every later step reads them.
                m_oAppPreferences = new AppPreferences(getApplicationContext());

                //Set some prefs for use in other areas of the app.
                String sTempURL = m_oAppPreferences.getURL();
                // The stored URL wins only when it is present; an empty preference keeps the
                // built-in default.
                if (!TextUtils.isEmpty(sTempURL) && !sTempURL.equals(m_sURL)) m_sURL = sTempURL;

                m_oAppPreferences.putMachineType("Android");
                // The device's Bluetooth name serves as the machine name that is sent with
                // registration, searches and login.
                m_oAppPreferences.putMachine(BluetoothAdapter.getDefaultAdapter().getName());
                m_oAppPreferences.putDeviceType(m_sDeviceType);

                m_lvTransactions = getListView();
                m_oLayoutColHeaders = findViewById(R.id.layoutColHeader);
                m_txtStatusMessage = findViewById(R.id.txtStatusMessage);
                m_oProgressBar = findViewById(R.id.pbProgress);
                m_btnCaptureOne = findViewById(R.id.btnCaptureOne);

                // The progress bar stays visible until a task's onPostExecute or onCancelled hides
                // it.
                m_txtStatusMessage.setText("Initializing ...");
                showProgress(true);

                //Swipe handling for deleting a row
                SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(m_lvTransactions,
                    new SwipeDismissListViewTouchListener.DismissCallbacks() {
                        @Override
                        public boolean canDismiss(int position) {
                            return true;
                        }
                        @Override
                        public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                            // Positions arrive in descending order, so each removal by index
                            // leaves the smaller positions still to be removed in place; for
                            // example [5, 2] removes index 5 and then index 2. The database row is
                            // deleted first, while the object is still in the list.
                            for (int position : reverseSortedPositions) {
                                m_oDataSrc.Delete(m_oTransactions.get(position));
                                m_oTransactions.remove(position);
                            }
                            m_oAdapter.updateData(m_oTransactions);
                            m_oAdapter.notifyDataSetChanged();
                        }
                    });

                m_lvTransactions.setOnTouchListener(touchListener);
                // Setting this scroll listener is required to ensure that during ListView scrolling,
                // we don't look for swipes.
                m_lvTransactions.setOnScrollListener(touchListener.makeScrollListener());

                m_lvTransactions.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The checks run in order: an unsent row only reports that it is sending;
                        // errors are shown only when there are no hits; a row still waiting with
                        // no hits reports that. Any row with hits opens its record even if some
                        // result types failed.
                        Transaction oTransaction = m_oTransactions.get(position);

                        if (!oTransaction.getSent()) {
                            Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Record is sending.");
                        } else if (oTransaction.getTotalHitCount() == 0 && oTransaction.getError()) {
                            Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Error (*): " + oTransaction.getErrorMsg());
                        } else if (oTransaction.getTotalHitCount() == 0 && oTransaction.areAnyError()) {
                            Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Error (**): " + oTransaction.getAllErrorStr());
                        } else if (!oTransaction.getResponseComplete() && oTransaction.getTotalHitCount() == 0) {
                            Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Waiting for response.");
                        } else {
                            // Clears the new-hit marker and persists it, so the list stops
                            // highlighting this row before the record is shown.
                            if (oTransaction.getNewHit()) {
                                oTransaction.setNewHit(false);
                                TransactionUpdate(oTransaction);
                            }
                            doDisplayRecord(m_oTransactions.get(position));
                        }
                    }
                });

                //Normal 'Hold' style context menu
                registerForContextMenu(m_lvTransactions);

                // A stored device id skips the scanner lookup and goes straight to init; otherwise
                // GetSentrySNTask reads the serial first and starts InitTask when it succeeds.
                m_sDeviceSerialNo = m_oAppPreferences.getDeviceId();
                if (!m_sDeviceSerialNo.isEmpty()) {
                    m_oInitTask = new InitTask();
                    m_oInitTask.execute((Void) null);
                } else {
                    m_oGetSentrySNTask = new GetSentrySNTask();
                    m_oGetSentrySNTask.execute((Void)null);
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
            .setTitle("Exit MobileID?")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // StartStopTimer toggles, so it is called only while the timer runs, which stops it. Each
        // running task is then cancelled.
        if (m_bTimerRunning) StartStopTimer();
        if (m_oGetSentrySNTask != null) m_oGetSentrySNTask.cancel(true);
        if (m_oInitTask != null) m_oInitTask.cancel(true);
        if (m_oSearchTask != null) m_oSearchTask.cancel(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)  {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo oInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Transaction oTransaction = m_oTransactions.get(oInfo.position);
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.menu_maincontext, menu);

        menu.findItem(R.id.action_changepassword).setVisible(!m_bNoPassword);
        menu.findItem(R.id.action_review).setVisible(m_bReviewStatus);

        if (!oTransaction.getName().isEmpty()) {
            menu.setHeaderTitle(oTransaction.getName());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        Transaction oTransaction = m_oTransactions.get(info.position);
        boolean bHandled;

        switch (item.getItemId()) {
            case R.id.action_viewprints:
                Intent oIntent;
                oIntent = new Intent(this, ViewPrintsActivity.class);
                oIntent.putExtra("Transaction", oTransaction);
                startActivity(oIntent);
                bHandled = true;
                break;

            case R.id.action_timinginfo:
                String s;
                long lDiff;
                long lSeconds;
                long lMinutes;
                long lHours;
                String sDiff;
                // Dates equal to new Date(0) mean a stage has not happened, so only stages that
                // have occurred are listed.
                s = "Captured: " + DateFormat.format("M/d HH:mm", oTransaction.getDTCaptured());

                if (!new Date(0).equals(oTransaction.getDTSendStart()))
                    s += "\r\n" + "Send start: " + DateFormat.format("M/d HH:mm", oTransaction.getDTSendStart());

                if (!new Date(0).equals(oTransaction.getDTSendComplete()))
                    s += "\r\n" + "Send done: " + DateFormat.format("M/d HH:mm", oTransaction.getDTSendComplete());

                // The first response and its end-to-end time appear only when at least one result
                // type is no longer pending.
                if (oTransaction.areAnyNotPending() && !new Date(0).equals(oTransaction.getDTResponse())) {
                    s += "\r\n" + "First Response: " + DateFormat.format("M/d HH:mm", oTransaction.getDTResponse());
                    lDiff = oTransaction.getDTResponse().getTime() - oTransaction.getDTSendStart().getTime();


                    // Splits the elapsed milliseconds into hours, minutes within the hour and
                    // seconds within the minute. For example 3,725,000 ms gives 1 hour, 2 minutes
                    // and 5 seconds, shown as "1 hour 2 minute(s) end-to-end"; seconds are shown
                    // only when the hours are zero.
                    lSeconds = TimeUnit.MILLISECONDS.toSeconds(lDiff) % 60;
                    lMinutes = TimeUnit.MILLISECONDS.toMinutes(lDiff) % 60;
                    lHours = TimeUnit.MILLISECONDS.toHours(lDiff);

                    if (lHours > 0) {
                        if (lHours == 1)
                            sDiff = String.valueOf(lHours) + " hour " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                        else
                            sDiff = String.valueOf(lHours) + " hours " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                    } else {
                        if (lMinutes > 0) {
                            if (lMinutes == 1)
                                sDiff = String.valueOf(lMinutes) + " minute " + String.valueOf(lSeconds) + " second(s) end-to-end";
                            else
                                sDiff = String.valueOf(lMinutes) + " minutes " + String.valueOf(lSeconds) + " second(s) end-to-end";
                        } else
                            sDiff = String.valueOf(lSeconds) + " seconds end-to-end";
                    }
                    s += "\r\n  * " + sDiff;
                }

                // The last-response line is added only when there is more than one result type and
                // the response is complete with a recorded completion time; with a single type it
                // would equal the first response.
                if (oTransaction.getNumResultTypes() > 1 && oTransaction.getResponseComplete() && !new Date(0).equals(oTransaction.getDTResponseComplete())) {
                    s += "\r\n\r\n" + "Last Response: " + DateFormat.format("M/d HH:mm", oTransaction.getDTResponseComplete());
                    lDiff = oTransaction.getDTResponseComplete().getTime() - oTransaction.getDTSendStart().getTime();

                    lSeconds = TimeUnit.MILLISECONDS.toSeconds(lDiff) % 60;
                    lMinutes = TimeUnit.MILLISECONDS.toMinutes(lDiff) % 60;
                    lHours = TimeUnit.MILLISECONDS.toHours(lDiff);

                    if (lHours > 0) {
                        if (lHours == 1)
                            sDiff = String.valueOf(lHours) + " hour " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                        else
                            sDiff = String.valueOf(lHours) + " hours " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                    } else {
                        if (lMinutes > 0) {
                            if (lMinutes == 1)
                                sDiff = String.valueOf(lMinutes) + " minute " + String.valueOf(lSeconds) + " second(s) end-to-end";
                            else
                                sDiff = String.valueOf(lMinutes) + " minutes " + String.valueOf(lSeconds) + " second(s) end-to-end";
                        } else
                            sDiff = String.valueOf(lSeconds) + " seconds end-to-end";
                    }
                    s += "\r\n  * " + sDiff;
                }

                Alert.showInfo(this, getResources().getString(R.string.app_name), s);
                bHandled = true;
                break;

            case R.id.action_resubmit:
                // Clearing the sent and error flags puts the row back into PollForSubmissions'
                // queue on the next timer tick. The result-type count is refreshed from the
                // current server value so the pending array is sized correctly.
                oTransaction.setSent(false);
                oTransaction.setError(false);
                oTransaction.setNumResultTypes(m_iNumResultTypes);
                oTransaction.setResponseComplete(false);
                TransactionUpdate(oTransaction);
                bHandled = true;
                break;

            case R.id.action_review:
                // A review needs a sent transaction with at least one hit. Zero hits give a
                // different message depending on whether the response is complete.
                if (!oTransaction.getSent()) {
                    Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Please wait for a complete response before reviewing.");
                } else if (oTransaction.getTotalHitCount() == 0) {
                    if (oTransaction.getResponseComplete()) {
                        Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Review is only allowed for transactions that result in a HIT.");
                    } else {
                        Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Please wait for a complete response before reviewing.");
                    }
                } else if (oTransaction.getTotalHitCount() > 0) {
                    // Keeps the list object itself so the ACTIVITYREVIEW result can update and
                    // persist this row.
                    m_oTransactionReview = oTransaction;
                    oIntent = new Intent(this, ReviewActivity.class);
                    oIntent.putExtra("Transaction", oTransaction);
                    oIntent.putExtra("ReviewStatusVals", m_iReviewStatusVals);
                    oIntent.putExtra("ReviewStatusDescriptions", m_sReviewStatusDescriptions);
                    oIntent.putExtra("NumReviewStatusValues", m_iNumReviewStatusValues);
                    startActivityForResult(oIntent, ACTIVITYREVIEW);
                }
                bHandled = true;
                break;
            case R.id.action_changepassword:
                // Delegates to onOptionsItemSelected, which handles the same item id and checks
                // that the user is logged in.
                bHandled = onOptionsItemSelected(item);
                break;
            case R.id.action_viewerrmsgs:
                // Shows the single transaction error first; only when there is none does it fall
                // back to the combined per-result-type error text.
                if (oTransaction.getError()) {
                    Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Error (*): " + oTransaction.getErrorMsg());
                } else if (oTransaction.areAnyError()) {
                    Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Error (**): " + oTransaction.getAllErrorStr());
                }
                bHandled = true;
                break;
            default:
                bHandled = super.onContextItemSelected(item);
        }
        return bHandled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        m_dLastActivity = Calendar.getInstance().getTime();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);

        menu.findItem(R.id.action_changepassword).setVisible(!m_bNoPassword);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_responsebeep).setChecked(m_oAppPreferences.getResponseBeep());
        menu.findItem(R.id.action_responsevibrate).setChecked(m_oAppPreferences.getResponseVibrate());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent oIntent;
        boolean bHandled = true;
        switch (item.getItemId()) {
            case R.id.action_changepassword:
                if (!m_bInited) {
                    Alert.showInfo(this, getResources().getString(R.string.app_name), "User not currently logged in.");
                } else {
                    oIntent = new Intent(this, PasswordChangeActivity.class);
                    oIntent.putExtra("URL", m_sURL);
                    oIntent.putExtra("Username", m_sUsername);
                    startActivityForResult(oIntent, ACTIVITYPASSWORDCHANGE);
                }
                break;

            case R.id.action_checkurl:
                // Cancelling a running init before opening the URL check; m_bCheckInit stops that
                // cancellation from showing the "Init Cancelled" alert.
                if (m_oInitTask != null) {
                    m_bCheckInit = true;
                    m_oInitTask.cancel(true);
                }

                oIntent = new Intent(this, CheckURLActivity.class);
                oIntent.putExtra("URL", m_sURL);
                startActivityForResult(oIntent, ACTIVITYCHECKURL);
                break;

            case R.id.action_transactionretention:
                if (!m_bInited) {
                    Alert.showInfo(this, getResources().getString(R.string.app_name), "User not currently logged in.");
                } else {
                    oIntent = new Intent(this, RetentionActivity.class);
                    oIntent.putExtra("Retention", m_oAppPreferences.getRetention());
                    startActivityForResult(oIntent, ACTIVITYRETENTION);
                }
                break;

            case R.id.action_responsebeep:
                // Each toggle flips the stored preference and then sets the check mark from the
                // stored value, so the two cannot drift apart.
                m_oAppPreferences.putResponseBeep(!m_oAppPreferences.getResponseBeep());
                item.setChecked(m_oAppPreferences.getResponseBeep());
                break;

            case R.id.action_responsevibrate:
                m_oAppPreferences.putResponseVibrate(!m_oAppPreferences.getResponseVibrate());
                item.setChecked(m_oAppPreferences.getResponseVibrate());
                break;

            default:
                bHandled = super.onOptionsItemSelected(item);
        }
        return bHandled;
    }

    private boolean m_bTimerRunning = false;
    /**
     * Toggles the polling timer. A delay of 0 queues the first tick right away; stopping removes
     * any queued tick. The return value is always 0.
     */
    private int StartStopTimer() {
        if (m_bTimerRunning) {
            timerHandler.removeCallbacks(timerRunnable);
            m_bTimerRunning = false;
        } else {
            timerHandler.postDelayed(timerRunnable, 0);
            m_bTimerRunning = true;
        }
        return 0;
    }

    Handler timerHandler = new Handler();
    /**
     * One tick, every 500 ms on the UI thread: the auto-logoff check, starting a poll when none is
     * running, refreshing the list when flagged, and signalling new responses. With 15 auto-logoff
     * minutes, the activity finishes once 900,000 ms have passed since m_dLastActivity.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (m_iAutoLogoffMinutes > 0 &&
                Calendar.getInstance().getTime().getTime() - m_dLastActivity.getTime() >= TimeUnit.MINUTES.toMillis(m_iAutoLogoffMinutes)) {
                finish();
            }

            //Poll Server
            if (!m_bReInitForRegistration && m_oSearchTask == null) {
                m_oSearchTask = new SearchTask();
                m_oSearchTask.execute((Void) null);
            }

            //Update list if new response changed a transaction record in some way.
            if (m_bListChanged) {
                m_oAdapter.updateData(m_oTransactions);
                m_oAdapter.notifyDataSetChanged();
                m_bListChanged = false;
            }

            //Vibrate phone and/or make beep sound.
            if (m_bNewResponse) {
                m_bNewResponse = false;

                if (m_oAppPreferences.getResponseVibrate()) doVibrate(500);
                if (m_oAppPreferences.getResponseBeep()) doNotificationSound();
            }

            // The tick re-posts itself, so the loop runs until StartStopTimer removes the
            // callback.
            int timeInMilliseconds = 500;
            timerHandler.postDelayed(this, timeInMilliseconds);
        }
    };

    /**
     * Writes the bytes to the path, replacing any existing file. It returns 0 on success, or 1
     * with m_sLastError set.
     */
    private int writeFile(byte[] data, String fileName) {
        int iRet = 0;
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write(data);
        } catch (Exception ex) {
            m_sLastError = "Error (writeFile): " + ex.getMessage();
            iRet = 1;
        }
        return iRet;
    }

	/**
	 * Starts the capture chain with the association screen. The later steps are chained through
	 * onActivityResult.
	 */
	public void btnCaptureOne_Click(View v) {
        m_dLastActivity = Calendar.getInstance().getTime();
        m_txtStatusMessage.setText("");
        if (doCaptureAssociation() != 0) {
            Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
        }
	}

    /**
     * Runs one poll cycle off the UI thread: results for sent transactions, then one new
     * submission, then pending reviews. It stops at the first step that fails.
     */
    public class SearchTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            m_bError = false;
            // Without a device id, or without a logged-in user when login is not skipped, the
            // cycle does nothing and reports success.
            if (m_oAppPreferences.getDeviceId().isEmpty() || (m_sUsername.isEmpty() && !m_bSkipLogin)) {
                return true;
            } else {
                if (PollForResults() != 0) {
                    m_bError = true;
                    return false;
                } else if (PollForSubmissions() != 0) {
                    m_bError = true;
                    return false;
                } else if (PollForReviewsToSend() != 0) {
                    m_bError = true;
                    return false;
                } else {
                    return true;
                }
            }//else
        }

        /**
         * Checks results for every transaction that is sent but not complete. A change in the
         * pending count between before and after DoOneResponse marks a new hit, persists the row
         * and raises m_bNewResponse. A row is complete once at least one type has answered and
         * none is pending.
         */
        private int PollForResults() {
            Transaction oTransaction;
            int iCountPendingBefore = 0;
            int iCountPendingAfter = 0;
            Transaction oTransactionTemp;

            try {
                for (int i = 0; i < m_oTransactions.size(); i++) {
                    oTransaction = m_oTransactions.get(i);
                    iCountPendingBefore = oTransaction.getCountPending();
                    iCountPendingAfter = iCountPendingBefore;

                    if (oTransaction.getSent() && !oTransaction.getResponseComplete()) {
                        if (DoOneResponse(oTransaction) == 0) {
                            //Successfully checked for response
                            iCountPendingAfter = oTransaction.getCountPending();

                            if (oTransaction.areAnyNotPending() && iCountPendingAfter == 0) {
                                oTransaction.setResponseComplete(true);
                                oTransaction.setDTResponseComplete(new Date());
                            }
                        } else {
                            // A failed check records the error on the transaction, and it is still
                            // compared and persisted below.
                            oTransaction.setErrorMsg(m_sLastError);
                            oTransaction.setError(true);
                        }

                        //Make sure this transaction wasn't deleted by the user from the ListView while the thread was doing this.
                        oTransactionTemp = m_oTransactions.get(i);
                        if (oTransactionTemp.getSent()) {
                            if (iCountPendingBefore != iCountPendingAfter) {
                                oTransaction.setNewHit(true);

                                // A pending count before this check that still equals the number
                                // of result types means nothing had answered yet, so this is the
                                // first response; for example 2 - 2 == 0 sets DTResponse, while 2
                                // - 1 does not.
                                if (m_iNumResultTypes - iCountPendingBefore == 0) {
                                    oTransaction.setDTResponse(new Date());
                                }
                                if (TransactionUpdate(oTransaction) != 0) return 1;
                                m_bNewResponse = true;
                            }
                        }
                    }
                }//for
                return 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                m_sLastError = "Error (PollForResults): " + ex.getMessage();
                return 1;
            }
        }
        /**
         * Fetches the multi-type search status for one transaction and copies the pending,
         * hit-count, success and error arrays into it. When there are hits it reads hit 1 for a
         * name and optionally counts possible hits. A failed connection returns 0 so the
         * transaction is simply retried on a later tick; a server-side failure returns 1, which
         * marks the transaction as errored.
         */
        private int DoOneResponse(Transaction oTransaction) {
            FPS oFPS;
            FPSSearchResultsMultiObj oSearchResultsMultiObj;
            FPSSearchResultDataReturnObj oSearchResultDataReturnObj;
            FPSSearchResultDataReturnObj oSearchResultDataReturnObjPH;
            int[] iNumPossibleHits;
            int iRet;

            try {
                oFPS = new FPS(m_sURL);

                // The retry count of 10 and the timeout value of 9000 are handed to the FPS client
                // for this status request and the hit reads that follow.
                oFPS.setRetryOnTimeoutCount(10);
                oFPS.setTimeout(9000);

                oSearchResultsMultiObj = new FPSSearchResultsMultiObj();
                oSearchResultsMultiObj.setReferenceId(oTransaction.getSearchKey());

                iRet = oFPS.SearchResultsMulti(oSearchResultsMultiObj);
                if (iRet  != 0) {
                    return 0;  //Failed to connect to server, try again later
                } else if(!oSearchResultsMultiObj.getSuccess()) {
                    //Server side error
                    m_sLastError = "Server Search Error (2): " + oSearchResultsMultiObj.getErrorStr();
                    return 1;
                } else {
                    oTransaction.setPending(oSearchResultsMultiObj.getSearchPending());
                    oTransaction.setNumHits(oSearchResultsMultiObj.getNumberOfHits());
                    oTransaction.setResultTypeSuccess(oSearchResultsMultiObj.getResultTypeSuccess());
                    oTransaction.setResultTypeErrorStr(oSearchResultsMultiObj.getResultTypeErrorStr());

                    // Possible-hit counts start at zero on every check, so they reflect only the
                    // current response; the zeros are kept when counting is disabled.
                    iNumPossibleHits = new int[m_iNumResultTypes];
                    Arrays.fill(iNumPossibleHits, 0);
                    oTransaction.setNumPossibleHits(iNumPossibleHits);

                    if (oTransaction.getTotalHitCount() > 0) {
                        oSearchResultDataReturnObj = new FPSSearchResultDataReturnObj();
                        oSearchResultDataReturnObj.setReferenceId(oTransaction.getSearchKey());
                        oSearchResultDataReturnObj.setHitId(1);

                        iRet = oFPS.SearchResultDataReturn(oSearchResultDataReturnObj);
                        if (iRet != 0) {
                            m_sLastError = "Search Result Data Return Error: " + oFPS.LastError();
                            return iRet;
                        } else {
                            int i;

                            // The name is taken from hit 1 only: the first prompt equal to "Name"
                            // or "Name:", ignoring case.
                            if (!m_bNoCJISData) {
                                //Even if not using HideNameColumn, still search
                                for (i = 0; i < oSearchResultDataReturnObj.getNumDataItems(); i++) {
                                    if (oSearchResultDataReturnObj.getDataPrompts()[i].equalsIgnoreCase("Name") || oSearchResultDataReturnObj.getDataPrompts()[i].equalsIgnoreCase("Name:")) {
                                        oTransaction.setName(oSearchResultDataReturnObj.getDataVals()[i]);
                                        break;
                                    }
                                }
                            }

                            // Hit ids run from 1 across all result types in order, so with hit
                            // counts [2, 1] the first type reads hits 1 and 2 and the second type
                            // reads hit 3.
                            int iHitId = 1;
                            if (m_bPossibleHitPrompts && m_bPossibleHitValues) {
                                for (i = 0; i < m_iNumResultTypes; i++) {
                                    int iPossibleHitCount = 0;
                                    for (int j = 0; j < oTransaction.getNumHits()[i]; j++) {
                                        oSearchResultDataReturnObjPH = new FPSSearchResultDataReturnObj();
                                        oSearchResultDataReturnObjPH.setReferenceId(oTransaction.getSearchKey());
                                        oSearchResultDataReturnObjPH.setHitId(iHitId);
                                        iRet = oFPS.SearchResultDataReturn(oSearchResultDataReturnObjPH);
                                        if (iRet != 0) {
                                            m_sLastError = "Search Result Data Return Error (ph): " + oFPS.LastError();
                                            return iRet;
                                        } else {
                                            int k;
                                            for (k = 0; k < oSearchResultDataReturnObjPH.getNumDataItems(); k++) {
                                                for (int l = 0; l < m_sPossibleHitPrompts.length; l++) {
                                                    // Colons are removed from both sides, so a prompt
                                                    // "Status:" matches a configured "STATUS". Each data
                                                    // item adds at most one to the count, because the
                                                    // inner loop stops at its first matching prompt and
                                                    // value pair.
                                                    String sPrompt = oSearchResultDataReturnObjPH.getDataPrompts()[k].replaceAll(":", "");
                                                    String sPromptToLookFor = m_sPossibleHitPrompts[l].replaceAll(":", "");
                                                    if (sPrompt.equalsIgnoreCase(sPromptToLookFor) && oSearchResultDataReturnObjPH.getDataVals()[k].equalsIgnoreCase(m_sPossibleHitValues[l])) {
                                                        iPossibleHitCount++;
                                                        break;
                                                    }
                                                }
                                            }

                                        }
                                        iHitId++;
                                    }

                                    iNumPossibleHits[i] = iPossibleHitCount;
                                }
                            }

                            oTransaction.setNumPossibleHits(iNumPossibleHits);
                        }
                    }
                }//else
                return 0;
            }catch (Exception ex) {
                ex.printStackTrace();
                m_sLastError = "Error (DoOneResponse): " + ex.getMessage();
                return 1;
            }
        }

        /**
         * Sends the first unsent transaction found and stops, so each tick submits at most one.
         * The pending array is sized to the current result-type count and filled with true,
         * marking every type as awaiting a response.
         */
        private int PollForSubmissions() {
            Transaction oTransaction;
            boolean[] bPending = new boolean[m_iNumResultTypes];

            try {
                for (int i = 0; i < m_oTransactions.size(); i++) {
                    oTransaction = m_oTransactions.get(i);
                    if (!oTransaction.getSent()) {
                        // The send start is stamped before the attempt, so timing info measures
                        // from the latest try.
                        oTransaction.setDTSendStart(new Date());
                        if (DoOneSubmission(oTransaction) != 0) {
                            oTransaction.setErrorMsg(m_sLastError);
                            oTransaction.setError(true);
                        } else {
                            //Successfully sent to server
                            oTransaction.setSent(true);

                            Arrays.fill(bPending, Boolean.TRUE);
                            oTransaction.setPending(bPending);
                            oTransaction.setResponseComplete(false);
                            oTransaction.setDTSendComplete(new Date());
                        }

                        // The row is persisted whether or not the send worked. A failed send keeps
                        // Sent false, so the next tick tries it again and overwrites the error
                        // text.
                        if (TransactionUpdate(oTransaction) != 0) return 1; //Database error, do not keep trying
                        break; //Only do one submission at a time
                    }
                }//for
                return 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                m_sLastError = "Error (PollForSubmissions): " + ex.getMessage();
                return 1;
            }
        }
        /**
         * Reads both WSQ files and sends them with finger positions, user, machine and device id.
         * Queue mode needs a queue call followed by an activate call on the returned reference id;
         * the other mode uses one search call. The reference id becomes the search key that result
         * polling and review use.
         */
        private int DoOneSubmission(Transaction oTransaction) {
            FPS oFPS;
            int iRet;
            FPSActivateObj oActivateObj;

            try {
                oFPS = new FPS(m_sURL);

                FPSSearchObj oSearchObj = new FPSSearchObj();
                oSearchObj.setFinger1(readFile(oTransaction.getFinger1FileNameWSQ()));
                oSearchObj.setFinger2(readFile(oTransaction.getFinger2FileNameWSQ()));
                oSearchObj.setFinger1Position(oTransaction.getFinger1());
                oSearchObj.setFinger2Position(oTransaction.getFinger2());
                oSearchObj.setUserName(m_sUsername);
                oSearchObj.setMachine(m_oAppPreferences.getMachine());
                oSearchObj.setDevice(m_oAppPreferences.getDeviceId());

                if (m_bSearchQueue) {
                    iRet = oFPS.SearchQueueWSQ(oSearchObj);
                    if (iRet != 0) {
                        m_sLastError = "Search Queue Error: " + oFPS.LastError();
                        return iRet;
                    } else {
                        oActivateObj = new FPSActivateObj();
                        oActivateObj.setReferenceId(oSearchObj.getReferenceId());

                        iRet = oFPS.SearchActivate(oActivateObj);
                        if (iRet != 0) {
                            m_sLastError = "Search Activate Error: " + oFPS.LastError();
                            return iRet;
                        }
                    }
                } else {
                    iRet = oFPS.SearchWSQ(oSearchObj);
                    if (iRet != 0) {
                        m_sLastError = "Search Error: " + oFPS.LastError();
                        return iRet;
                    }
                }

                oTransaction.setSearchKey(oSearchObj.getReferenceId());

                return 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                m_sLastError = "Error (DoOneSubmission): " + ex.getMessage();
                return 1;
            }
        }

        /**
         * Sends each review flagged for the server. The first failure returns right away and
         * leaves that flag set, so it is retried on the next cycle; success clears the flag and
         * persists the row.
         */
        private int PollForReviewsToSend() {
            Transaction oTransaction;

            try {
                for (int i = 0; i < m_oTransactions.size(); i++) {
                    oTransaction = m_oTransactions.get(i);

                    if (oTransaction.getSendReviewToServer()) {
                        int iRet = SendReviewToServer(oTransaction);
                        if (iRet != 0) {
                            //Communication error, stop trying until next cycle
                            return iRet;
                        } else {
                            oTransaction.setSendReviewToServer(false);

                            if (TransactionUpdate(oTransaction) != 0) return 1; //Database error, do not keep trying
                        }
                    }
                }//for
            } catch (Exception ex) {
                ex.printStackTrace();
                m_sLastError = "Error (PollForReviewsToSend): " + ex.getMessage();
                return 1;
            }

            return 0;
        }
        /**
         * Sets the review status first; the comment is sent only after the status call succeeds.
         * It returns 0 when both succeed, otherwise the failing call's code or 1 on an exception,
         * with m_sLastError set.
         */
        private int SendReviewToServer(Transaction oTransaction) {
            FPS oFPS;
            FPSReviewStatusSetObj oReviewStatusSetObj;
            FPSReviewCommentSetObj oReviewCommentSetObj;

            int iRet;

            try {
                oFPS = new FPS(m_sURL);

                oReviewStatusSetObj = new FPSReviewStatusSetObj();
                oReviewStatusSetObj.setReferenceId(oTransaction.getSearchKey());
                oReviewStatusSetObj.setVal(oTransaction.getReviewStatusVal());
                iRet = oFPS.ReviewStatusSet(oReviewStatusSetObj);
                if (iRet != 0) {
                    m_sLastError = "Review Error: " + oFPS.LastError();
                } else {
                    oReviewCommentSetObj = new FPSReviewCommentSetObj();
                    oReviewCommentSetObj.setReferenceId(oTransaction.getSearchKey());
                    oReviewCommentSetObj.setComment(oTransaction.getReviewComment());
                    iRet = oFPS.ReviewCommentSet(oReviewCommentSetObj);
                    if (iRet != 0) {
                        m_sLastError = "Review Comment Error: " + oFPS.LastError();
                    } else {
                        return 0;
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                m_sLastError = "Error (SendReviewToServer): " + ex.getMessage();
                iRet = 1;
            }
            return iRet;
        }//SendReviewToServer

        @Override
        protected void onPostExecute(final Boolean success) {
            m_oSearchTask = null;
            showProgress(false);
            if (m_bError) {
                m_txtStatusMessage.setText(m_sLastError);
                m_bError = false;
            }
        }
        @Override
        protected void onCancelled() {
            m_oSearchTask = null;
        }
    }//SearchTask()

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        m_txtStatusMessage.setText("");
        String sTempValue;
        boolean bCaptured;
        int iTmpFinger;

        m_dLastActivity = Calendar.getInstance().getTime();

        switch(requestCode) {
            case ACTIVITYLOGIN:
                // Cancelling login, or returning an empty username, closes the app.
                if(resultCode == RESULT_CANCELED) {
                    finish();
                } else {
                    m_sUsername = data.getStringExtra("Username");
                    if (m_sUsername.isEmpty()) {
                        finish();
                    } else {
                        // Two reserved usernames: TRAIN clears the username and only shows a
                        // notice, while DWPCHANGEURL opens the URL check instead of finishing the
                        // login.
                        if (m_sUsername.equalsIgnoreCase("TRAIN")) {
                            m_sUsername = "";
                            Alert.showInfo(this, getResources().getString(R.string.app_name), "Training mode currently not supported.");
                        } else if (m_sUsername.equalsIgnoreCase("DWPCHANGEURL")) {
                            Intent oIntent;
                            oIntent = new Intent(this, CheckURLActivity.class);
                            oIntent.putExtra("URL", m_sURL);
                            startActivityForResult(oIntent, ACTIVITYCHECKURL);
                        } else {
                            // Login reported a different device id: it is taken as the serial,
                            // re-initialization is flagged and any running poll is cancelled, so
                            // registration is redone below.
                            if (data.getBooleanExtra("NewDeviceId", false)) {
                                m_sDeviceSerialNo = data.getStringExtra("DeviceId");
                                m_bReInitForRegistration = true;
                                if (m_oSearchTask != null) m_oSearchTask.cancel(true);
                            }

                            // The header columns are built before any password prompts, so the
                            // list is laid out even if the user goes on to change the password.
                            if (doScreenSetup() != 0) {
                                Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                            } else {
                                boolean bPasswordExpired = data.getBooleanExtra("PasswordExpired", false);
                                boolean bPasswordExpireWarning = data.getBooleanExtra("PasswordExpireWarning", false);
                                boolean bWarning = data.getBooleanExtra("Warning", false);
                                String sMsg = "";

                                if (bPasswordExpired) {
                                    sMsg = data.getStringExtra("PasswordExpiredMsg");
                                    Toast.makeText(m_oCurrentContext, sMsg, Toast.LENGTH_SHORT).show();

                                    Intent oIntent = new Intent(this, PasswordChangeActivity.class);
                                    oIntent.putExtra("URL", m_sURL);
                                    oIntent.putExtra("Username", m_sUsername);
                                    startActivityForResult(oIntent, ACTIVITYPASSWORDCHANGE);
                                    // Leaves the switch so the re-init or timer start below is
                                    // skipped; the ACTIVITYPASSWORDCHANGE result resumes that work
                                    // after the forced change.
                                    break;
                                } else if (bPasswordExpireWarning) {
                                    sMsg = data.getStringExtra("PasswordExpireWarningMsg");

                                    final Dialog dialog = new Dialog(this);
                                    dialog.setContentView(R.layout.activity_password_expire_warning);
                                    dialog.setTitle("Password Expiration");

                                    TextView oDialogText;
                                    Button oDialogBtnYES;
                                    Button oDialogBtnNO;

                                    oDialogText = dialog.findViewById(R.id.lblMessage);
                                    oDialogText.setText(sMsg);
                                    oDialogBtnYES = dialog.findViewById(R.id.btnYES);
                                    oDialogBtnNO = dialog.findViewById(R.id.btnNO);
                                    oDialogBtnYES.setOnClickListener(new Button.OnClickListener() {
                                        public void onClick(View v) {
                                            dialog.dismiss();

                                            Intent oIntent = new Intent(m_oCurrentContext, PasswordChangeActivity.class);
                                            oIntent.putExtra("URL", m_sURL);
                                            oIntent.putExtra("Username", m_sUsername);
                                            startActivityForResult(oIntent, ACTIVITYPASSWORDCHANGE);
                                        }
                                    });
                                    oDialogBtnNO.setOnClickListener(new Button.OnClickListener() {
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });

                                    dialog.show();
                                } else if (bWarning) {
                                    sMsg = data.getStringExtra("WarningMsg");
                                    Alert.showInfo(this, getResources().getString(R.string.app_name), sMsg);
                                    Toast.makeText(m_oCurrentContext, sMsg, Toast.LENGTH_SHORT).show();
                                }

                                // During re-initialization, InitTask takes over and, once done,
                                // sets up the screen and starts the timer itself; otherwise
                                // capture is enabled and polling starts now.
                                if (m_bReInitForRegistration) {
                                    m_oInitTask = new InitTask();
                                    m_oInitTask.execute((Void) null);
                                } else {
                                    m_btnCaptureOne.setEnabled(true);
                                    if (!m_bTimerRunning) {
                                        StartStopTimer();
                                    }
                                }
                            }
                        }//else
                    }
                }
                break;

            case ACTIVITYPASSWORDCHANGE:
                // Only a successful change resumes work. After a cancel the capture button and
                // timer are left as they were.
                if (resultCode != RESULT_CANCELED) {
                    Toast.makeText(m_oCurrentContext, "Password successfully changed.", Toast.LENGTH_SHORT).show();

                    if (m_bReInitForRegistration) {
                        m_btnCaptureOne.setEnabled(false);
                        m_oInitTask = new InitTask();
                        m_oInitTask.execute((Void) null);
                    } else {
                        m_btnCaptureOne.setEnabled(true);
                        if (!m_bTimerRunning) {
                            StartStopTimer();
                        }
                    }
                }
                break;

            // Starts a new transaction from the association details. The random UUID key later
            // prefixes its image files, and the photo choice is saved as the default for the next
            // association screen.
            case ACTIVITYASSOCIATION:
                if (resultCode != RESULT_CANCELED) {
                    String sMoniker = data.getStringExtra("Moniker");
                    String sDescription = data.getStringExtra("Description");
                    boolean bCapturePhoto = data.getBooleanExtra("CapturePhoto", false);

                    m_oTransactionNew = new Transaction();
                    m_oTransactionNew.setKey(UUID.randomUUID().toString());
                    m_oTransactionNew.setDTCaptured(new Date());
                    m_oTransactionNew.setMoniker(sMoniker);
                    m_oTransactionNew.setDescription(sDescription);
                    m_oTransactionNew.setSent(false);
                    m_oTransactionNew.setError(false);
                    m_oTransactionNew.setNumResultTypes(m_iNumResultTypes);
                    m_oTransactionNew.setResponseComplete(false);

                    if (bCapturePhoto) {
                        m_oAppPreferences.putCaptureAssociationPhoto(true);
                        if (doCaptureAssociationPhoto() != 0) {
                            //Failed to start capture
                            m_oTransactionNew = null;
                            Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                        }
                    } else {
                        m_oAppPreferences.putCaptureAssociationPhoto(false);

                        //Special Moniker "TestFingers" automatically adds 2 test fingers already captured
                        if (m_oTransactionNew.getMoniker().trim().equals("TestFingers") && m_oTransactionNew.getDescription().trim().equals("TestFingers")) {
                            //Delete previous
                            File oFile;

                            // Old files at the fixed capture paths are removed first, so no
                            // leftover capture can be renamed into this transaction.
                            oFile = new File(m_sFP1FileNameBMP);
                            if (oFile.exists()) oFile.delete();

                            oFile = new File(m_sFP1FileNameWSQ);
                            if (oFile.exists()) oFile.delete();

                            oFile = new File(m_sFP2FileNameBMP);
                            if (oFile.exists()) oFile.delete();

                            oFile = new File(m_sFP2FileNameWSQ);
                            if (oFile.exists()) oFile.delete();

                            try {
                                //Copy Right Index Finger BMP to capture location
                                byte[] fImgTemp = IOUtils.toByteArray(m_oCurrentContext.getResources().openRawResource(R.raw.finger2));
                                writeFile(fImgTemp, m_sFP1FileNameBMP);

                                //Compress to WSQ and copy to capture location
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                Bitmap fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt);
                                byte[] oWSQ = WsqUtilities.compress(fBmp, 2.0f);
                                writeFile(oWSQ, m_sFP1FileNameWSQ);

                                //Copy Left Index Finger BMP to capture location
                                fImgTemp = IOUtils.toByteArray(m_oCurrentContext.getResources().openRawResource(R.raw.finger7));
                                writeFile(fImgTemp, m_sFP2FileNameBMP);

                                //Compress to WSQ and copy to capture location
                                BitmapFactory.Options opt1 = new BitmapFactory.Options();
                                fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt1);
                                oWSQ = WsqUtilities.compress(fBmp, 2.0f);
                                writeFile(oWSQ, m_sFP2FileNameWSQ);
                            } catch (Exception ex) {
                                m_sLastError = "Error (TestFingers): " + ex.getMessage();
                                Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                                // An error here leaves the switch before any rename or insert, so
                                // no transaction is added.
                                break;
                            }

                            //Rename captured BMP/WSQ files with the transaction key as prefix.
                            String sNewFP1BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.BMP").getAbsolutePath();
                            String sNewFP2BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.BMP").getAbsolutePath();
                            String sNewFP1WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.WSQ").getAbsolutePath();
                            String sNewFP2WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.WSQ").getAbsolutePath();

                            new File(m_sFP1FileNameBMP).renameTo(new File(sNewFP1BMP));
                            new File(m_sFP1FileNameWSQ).renameTo(new File(sNewFP1WSQ));
                            new File(m_sFP2FileNameBMP).renameTo(new File(sNewFP2BMP));
                            new File(m_sFP2FileNameWSQ).renameTo(new File(sNewFP2WSQ));

                            //All transaction fields/files to be sent to server must be set/done now
                            m_oTransactionNew.setFinger1(2);
                            m_oTransactionNew.setFinger1FileNameBMP(sNewFP1BMP);
                            m_oTransactionNew.setFinger1FileNameWSQ(sNewFP1WSQ);
                            m_oTransactionNew.setFinger2(7);
                            m_oTransactionNew.setFinger2FileNameBMP(sNewFP2BMP);
                            m_oTransactionNew.setFinger2FileNameWSQ(sNewFP2WSQ);

                            if (TransactionInsert(m_oTransactionNew) != 0) {
                                m_oTransactionNew = null;
                                Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                            }
                        } else {
                            if (doCaptureFP1() != 0) {
                                //Failed to start capture
                                m_oTransactionNew = null;
                                Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                            }
                        }
                    }//bCapturePhoto
                }
                break;

            case ACTIVITYASSOCIATIONPHOTO:
                // Cancelling the photo drops the transaction. Otherwise the photo is renamed to
                // "<key>.jpg" and the first finger capture begins.
                if(resultCode == RESULT_CANCELED) {
                    m_oTransactionNew = null;
                } else {
                    //Rename captured photo with the transaction key as name.
                    String sNewAssociationFrontViewFileName = new File(m_oFilesDir, m_oTransactionNew.getKey() + ".jpg").getAbsolutePath();
                    new File(m_sAssociationFrontViewFileName).renameTo(new File(sNewAssociationFrontViewFileName));
                    m_oTransactionNew.setAssociationFrontViewFileName(sNewAssociationFrontViewFileName);

                    if (doCaptureFP1() != 0) {
                        //Failed to start capture
                        m_oTransactionNew = null;
                        Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                    }
                }
                break;

            case ACTIVITYCAPTUREFP1:
                if(resultCode == RESULT_CANCELED) {
                    m_oTransactionNew = null;
                } else {
                    // The capture result arrives as strings: "Captured" is true only for "true" in
                    // any case, and "Finger" must parse as an integer. The previous finger is kept
                    // so that an abandoned capture restores the default offered next time.
                    bCaptured = Boolean.valueOf(data.getStringExtra("Captured"));
                    iTmpFinger = m_iFinger1;
                    m_iFinger1 = Integer.valueOf(data.getStringExtra("Finger"));
                    if (bCaptured) {
                        if (doCaptureFP2() != 0) {
                            //Failed to start capture
                            m_oTransactionNew = null;
                            m_iFinger1 = iTmpFinger;
                            Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                        }
                    } else {
                        m_oTransactionNew = null;
                        m_iFinger1 = iTmpFinger;
                    }
                }
                break;

            case ACTIVITYCAPTUREFP2:
                if(resultCode == RESULT_CANCELED) {
                    m_oTransactionNew = null;
                } else {
                    bCaptured = Boolean.valueOf(data.getStringExtra("Captured"));
                    iTmpFinger = m_iFinger2;
                    m_iFinger2 = Integer.valueOf(data.getStringExtra("Finger"));
                    if (bCaptured) {
                        // The second finger must differ from the first. With both reported as 2,
                        // the transaction is dropped, m_iFinger2 goes back to its earlier value
                        // and the user is told.
                        if (m_iFinger1 == m_iFinger2) {
                            m_oTransactionNew = null;
                            m_iFinger2 = iTmpFinger;
                            Alert.showInfo(this, getResources().getString(R.string.app_name), "You may not capture the same finger twice.");
                        } else {
                            // The capture screen can also report a new device id, which triggers
                            // the same re-registration as a login would, after the insert below.
                            if (data.getBooleanExtra("NewDeviceId", false)) {
                                m_sDeviceSerialNo = data.getStringExtra("DeviceId");
                                m_bReInitForRegistration = true;
                                if (m_oSearchTask != null) m_oSearchTask.cancel(true);
                            }

                            //Save the fingers just captured in preferences
                            String sFingers = Common.getFingerLabelTwoCharacter(m_iFinger1) + "," + Common.getFingerLabelTwoCharacter(m_iFinger2);
                            m_oAppPreferences.putFingers(sFingers);

                            //Rename captured BMP/WSQ files with the transaction key as prefix.
                            String sNewFP1BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.BMP").getAbsolutePath();
                            String sNewFP2BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.BMP").getAbsolutePath();
                            String sNewFP1WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.WSQ").getAbsolutePath();
                            String sNewFP2WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.WSQ").getAbsolutePath();

                            new File(m_sFP1FileNameBMP).renameTo(new File(sNewFP1BMP));
                            new File(m_sFP1FileNameWSQ).renameTo(new File(sNewFP1WSQ));
                            new File(m_sFP2FileNameBMP).renameTo(new File(sNewFP2BMP));
                            new File(m_sFP2FileNameWSQ).renameTo(new File(sNewFP2WSQ));

                            //All transaction fields/files to be sent to server must be set/done now
                            m_oTransactionNew.setFinger1(m_iFinger1);
                            m_oTransactionNew.setFinger1FileNameBMP(sNewFP1BMP);
                            m_oTransactionNew.setFinger1FileNameWSQ(sNewFP1WSQ);
                            m_oTransactionNew.setFinger2(m_iFinger2);
                            m_oTransactionNew.setFinger2FileNameBMP(sNewFP2BMP);
                            m_oTransactionNew.setFinger2FileNameWSQ(sNewFP2WSQ);

                            // The transaction enters the list and database only after every field
                            // and file is set, because PollForSubmissions may send it on the next
                            // tick.
                            if (TransactionInsert(m_oTransactionNew) != 0) {
                                m_oTransactionNew = null;
                                Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                            } else if (m_bReInitForRegistration) {
                                m_btnCaptureOne.setEnabled(false);
                                m_oInitTask = new InitTask();
                                m_oInitTask.execute((Void) null);
                            }
                        }
                    } else {
                        m_oTransactionNew = null;
                        m_iFinger2 = iTmpFinger;
                    }
                }
                break;

            case ACTIVITYRETENTION:
                // An empty retention choice falls back to "10 Transactions", and the new rule is
                // applied to the current list right away.
                if (resultCode != RESULT_CANCELED) {
                    sTempValue = data.getStringExtra("Retention");
                    if (TextUtils.isEmpty(sTempValue)) sTempValue = "10 Transactions";
                    m_oAppPreferences.putRetention(sTempValue);
                    if (applyTransactionRetention() != 0) {
                        Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                    }
                }
                break;

            case ACTIVITYREVIEW:
                // Review fields from the returned copy go onto the list object, and the send flag
                // queues it for PollForReviewsToSend.
                if (resultCode != RESULT_CANCELED) {
                    Transaction oTransaction = (Transaction) data.getSerializableExtra("Transaction");
                    m_oTransactionReview.setReviewStatusVal(oTransaction.getReviewStatusVal());
                    m_oTransactionReview.setReviewComment(oTransaction.getReviewComment());
                    m_oTransactionReview.setSendReviewToServer(true);
                    if (TransactionUpdate(m_oTransactionReview) != 0) {
                        Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                    }
                }
                break;

            case ACTIVITYCHECKURL:
                if (resultCode != RESULT_CANCELED) {
                    sTempValue = data.getStringExtra("URL");
                    if (TextUtils.isEmpty(sTempValue)) {
                        Alert.showInfo(this, getResources().getString(R.string.app_name), "URL cannot be empty.");
                    } else {
                        // A new URL resets the registration check, is stored, and wipes the local
                        // database and list, since those transactions belong to the old server.
                        // m_sURL itself is not changed here, so the app keeps using the old URL
                        // until it is restarted.
                        if (!m_sURL.equals(sTempValue)) {
                            m_oAppPreferences.putRegistrationChecked(false);

                            m_oAppPreferences.putURL(sTempValue);
                            //The start may not have opened the local db or made the list yet.
                            if (m_oDataSrc == null) {
                                m_oDataSrc = new TransactionDataSrc(m_oCurrentContext);
                                m_oDataSrc.Open();
                            }
                            m_oDataSrc.Truncate();
                            m_oTransactions.clear();
                            m_bListChanged = true;
                            if (m_oAdapter != null) {
                                m_oAdapter.updateData(m_oTransactions);
                                m_oAdapter.notifyDataSetChanged();
                            }

                            Alert.showInfo(this, getResources().getString(R.string.app_name),
                                    "URL was changed." + System.getProperty("line.separator") + System.getProperty("line.separator") +
                                        "Close the app and login again for the URL change to take effect.");
                        }
                    }
                }
                break;

            default:
        }
    }

    /**
     * Adds a new transaction at the front of the list, raises the refresh flag and inserts it into
     * the database, then applies retention. It returns 1 with m_sLastError set for a null
     * transaction or a database error.
     */
    private int TransactionInsert(Transaction oTransaction) {
        int iRet;

        if (oTransaction == null) {
            m_sLastError = "oTransaction object is null (TransactionInsert).";
            return 1;
        } else {
            m_oTransactions.add(0, oTransaction);
            m_bListChanged = true;

            iRet = m_oDataSrc.Insert(oTransaction);
            if (iRet != 0) {
                m_sLastError = "Error inserting transaction: " + m_oDataSrc.getLastError();
                return 1;
            }
            return applyTransactionRetention();
        }
    }

    /**
     * Raises the refresh flag and writes the transaction to the database. It returns 1 with
     * m_sLastError set for a null transaction or a database error, and 0 otherwise.
     */
    private int TransactionUpdate(Transaction oTransaction) {
        int iRet;

        if (oTransaction == null) {
            m_sLastError = "oTransaction object is null (TranasctionUpdate).";
            return 1;
        } else {
            m_bListChanged = true;

            iRet = m_oDataSrc.Update(oTransaction);
            if (iRet != 0) {
                m_sLastError = "Error updating transaction: " + m_oDataSrc.getLastError();
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Trims the list and database to the stored retention rule. "12 Hours" removes rows captured
     * 12 or more whole hours ago; for example 13 hours is removed, while 11 hours 59 minutes
     * counts as 11 and is kept. The 20- and 50-row options, and any other string, cap the list at
     * 20, 50 or 10 rows by removing from the end. It always returns 0.
     */
    private int applyTransactionRetention() {
        int iMaxNumTransactions = -1;
        int iHoursTransactions = -1;
        Transaction oTempTransaction;
        int i;

        String sRetention = m_oAppPreferences.getRetention();
        if (sRetention.equals("12 Hours"))
            iHoursTransactions = 12;
        else if (sRetention.equals("20 Transactions"))
            iMaxNumTransactions = 20;
        else if (sRetention.equals("50 Transactions"))
            iMaxNumTransactions = 50;
        else //"10 Transactions"
            iMaxNumTransactions = 10;

        if(iHoursTransactions > 0) {
            i = 0;

            // The index advances only when a row is kept, because removing at i shifts the next
            // row into i.
            while (i < m_oTransactions.size()) {
                oTempTransaction = m_oTransactions.get(i);
                long lDiffInMs = (new Date()).getTime() - oTempTransaction.getDTCaptured().getTime();
                long lDiffInHours = TimeUnit.MILLISECONDS.toHours(lDiffInMs);
                if (lDiffInHours >= iHoursTransactions) {
                    m_oDataSrc.Delete(oTempTransaction);
                    m_oTransactions.remove(i);
                    m_bListChanged = true;
                } else {
                    i++;
                }
            }
        } else {
            while (m_oTransactions.size() > iMaxNumTransactions) {
                m_oDataSrc.Delete(m_oTransactions.get(m_oTransactions.size() - 1));
                m_oTransactions.remove(m_oTransactions.size() - 1);
                m_bListChanged = true;
            }
        }

        return 0;
    }

    /**
     * Copies a file through channels after deleting any existing destination. It returns 1 with
     * both paths in m_sLastError on any failure.
     */
    private int copyFile(String sSourceFileName, String sDestinationFileName) {
        try {
            File oSourceFile = new File(sSourceFileName);
            File oDestinationFile = new File(sDestinationFileName);
            if (oDestinationFile.exists()) oDestinationFile.delete();
            oDestinationFile.createNewFile();

            FileChannel oSource = new FileInputStream(oSourceFile).getChannel();
            FileChannel oDestination = new FileOutputStream(oDestinationFile).getChannel();
            oDestination.transferFrom(oSource, 0, oSource.size());
            oSource.close();
            oDestination.close();

            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            m_sLastError = "Error (copyFile(" + sSourceFileName + " -> " + sDestinationFileName + ")): " + ex.getMessage();
            return 1;
        }
    }//copyFile()

    /**
     * Reads the scanner's serial number off the UI thread. Each loop pass creates a gateway and
     * runs InitializeScanner; a false result or an exception ends the task with false.
     * onPostExecute closes the scanner and, on success, starts InitTask.
     */
    public class GetSentrySNTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            m_sDeviceSerialNo = m_oAppPreferences.getDeviceId();
            if(m_sDeviceSerialNo.isEmpty()) {
                // Views may only be changed on the UI thread, so the status text is posted there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        m_txtStatusMessage.setText("Connecting to scanner ...");
                    }
                });
                while(m_sDeviceSerialNo.isEmpty()) {
                    try {
                        m_oBiobGateway = new BiobGateway();
                        if (!InitializeScanner()) return false;
                    } catch(Exception ex) {
                        m_sLastError = "Error (getSentrySNTask): " + ex.toString();
                        return false;
                    }
                }//while
            }//if
            return true;
        }//doInBackground()

        private boolean InitializeScanner() throws BiobException {
            // The device id is cleared first, so onPostExecute closes a device only when this pass
            // found one.
            m_sDeviceID = null;

            return InitializeBiobase_Global();
        }//InitializeScanner()

        /**
         * Opens the gateway, requires at least one device, then parses the device-info XML. It
         * succeeds only when both a device id and a non-empty serial number were found; otherwise
         * it sets m_sLastError and returns false.
         */
        private boolean InitializeBiobase_Global() throws BiobException {
            boolean retval = false;

            BiobGateway.openBiob();
            int deviceCount = BiobGateway.biobGetDeviceCount();
            if (deviceCount == 0) {
                m_sLastError = "Elektra scanner is not available";
            } else {
                String deviceInfo = BiobGateway.biobGetDevicesInfo();
                m_sDeviceID = extractDeviceId(deviceInfo);
                if (m_sDeviceID == null) {
                    m_sLastError = "Elektra scanner is not available";
                } else if (TextUtils.isEmpty(m_sDeviceSerialNo)) {
                    m_sLastError = "Empty serial number returned from Sentry device.";
                } else {
                    retval = true;
                }
            }

            return retval;
        }//InitializeBiobase_Global()

        /**
         * Extract device Id from device information
         * @param devicesInfo String representation of device information
         * @return Sentry device Id string
         * @throws BiobException
         */
        private String extractDeviceId(String devicesInfo) throws BiobException {
            // Walks each Device node under /BioBase/DeviceIdentifierList, reading its ModelName,
            // DeviceId and SerNum children. A DeviceId with no text throws. The walk stops after
            // the first device that supplied all three, and the model and serial found are stored
            // in the fields as a side effect.
            String deviceId = null;

            try {
                String deviceModel = null;
                String deviceSerialNo = null;

                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                Document xmlDocument = builder.parse(new ByteArrayInputStream(devicesInfo.getBytes()));
                XPath xPath = XPathFactory.newInstance().newXPath();
                String expression = "/BioBase/DeviceIdentifierList/Device";
                NodeList deviceNodeList = (NodeList) xPath.compile(expression).evaluate(xmlDocument, XPathConstants.NODESET);
                if (deviceNodeList != null && deviceNodeList.getLength() >= 1) {
                    for (int index = 0; index < deviceNodeList.getLength(); index++) {
                        Node deviceNode = deviceNodeList.item(index);
                        NodeList deviceInfoNodes = deviceNode.getChildNodes();
                        for (int i = 0; i < deviceInfoNodes.getLength(); i++) {
                            Node deviceInfoNode = deviceInfoNodes.item(i);
                            String nodeName = deviceInfoNode.getNodeName();
                            if (nodeName.equals("ModelName")) {
                                Node tempNode = deviceInfoNode.getFirstChild();
                                if(tempNode != null) {
                                    deviceModel = tempNode.getNodeValue();
                                } else {
                                    deviceModel = "";
                                }
                            } else if (nodeName.equals("DeviceId")) {
                                Node tempNode = deviceInfoNode.getFirstChild();
                                if(tempNode == null) {
                                    throw new BiobException(-1, "Invalid device serial number");
                                } else {
                                    deviceId = tempNode.getNodeValue();
                                }
                            } else if (nodeName.equals("SerNum")) {
                                Node tempNode = deviceInfoNode.getFirstChild();
                                if (tempNode != null) {
                                    deviceSerialNo = tempNode.getNodeValue();
                                } else {
                                    deviceSerialNo = "";
                                }
                            }
                        }//for
                        // The three values are declared outside the device loop, so a value found
                        // on one device carries into the next device's check.
                        if (deviceModel != null && deviceId != null && deviceSerialNo != null) break;
                    }//for
                }
                m_sDeviceModel = deviceModel;
                m_sDeviceSerialNo = deviceSerialNo;
            } catch (BiobException ex) {
                throw ex;
            } catch (Exception ex) {
                Log.e("dwp.mobileidsentry", ex.getMessage());
                throw new BiobException(-1, "Invalid device information: " + ex.getMessage());
            }

            return deviceId;
        }//extractDeviceId()

        @Override
        protected void onPostExecute(final Boolean success) {
            m_oGetSentrySNTask = null;
            try {
                if(m_oBiobGateway != null && m_sDeviceID != null) {
                    m_oBiobGateway.biobCloseDevice(m_sDeviceID, 1);
                }
                BiobGateway.closeBiob();
                m_sDeviceID = null;
            } catch (Exception ex) {
                m_sLastError = "Error (getSentrySN postex: " + ex.getMessage();
                Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), m_sLastError);

                showProgress(false);
                m_txtStatusMessage.setText("");
            }

            if (success) {
                m_oInitTask = new InitTask();
                m_oInitTask.execute((Void)null);
            } else {
                Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), m_sLastError);

                showProgress(false);
                m_txtStatusMessage.setText("");
            }
        }//onPostExecute()
        @Override
        protected void onCancelled() {
            m_oGetSentrySNTask = null;
            showProgress(false);
        }
    }//GetSentrySNTask()

    /**
     * Prepares the app against the server in the background. It cancels any running poll, shows
     * the status matching whether this is a re-initialization, and returns doInit's result as
     * success or failure.
     */
    public class InitTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            if (m_oSearchTask != null) m_oSearchTask.cancel(true);

            if (m_bReInitForRegistration) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        m_txtStatusMessage.setText("Reinitializing ...");
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        m_txtStatusMessage.setText("Initializing ...");
                    }
                });
            }

            return doInit() == 0;
        }

        /**
         * Asks the server whether this device is registered, by device id, or by device id plus
         * machine when "Register Machine Only" is set. If not, it registers and asks again. It
         * returns 0 only when registered and not pending approval, and 1 with the machine and
         * device id in m_sLastError otherwise.
         */
        private int doDeviceRegistration() {
            FPS oFPS;
            FPSDeviceRegistrationResultsExObj oDeviceRegistrationResultsExObj;
            FPSDeviceRegistrationResultsObj oDeviceRegistrationResultsObj;
            FPSDeviceRegistrationObj oDeviceRegistrationObj;
            boolean bRegistered = false;
            boolean bRegistrationPending;
            int iRet;

            try {
                oFPS = new FPS(m_sURL);

                oDeviceRegistrationResultsExObj = new FPSDeviceRegistrationResultsExObj();
                oDeviceRegistrationResultsObj = new FPSDeviceRegistrationResultsObj();

                if (m_bRegisterMachineOnly) {
                    oDeviceRegistrationResultsExObj.setDeviceId(m_oAppPreferences.getDeviceId());
                    oDeviceRegistrationResultsExObj.setMachine(m_oAppPreferences.getMachine());
                    iRet = oFPS.DeviceRegistrationResultsEx(oDeviceRegistrationResultsExObj);
                } else {
                    oDeviceRegistrationResultsObj.setDeviceId(m_oAppPreferences.getDeviceId());
                    iRet = oFPS.DeviceRegistrationResults(oDeviceRegistrationResultsObj);
                }
                if (iRet == 0) bRegistered = true;

                if (!bRegistered) {
                    oDeviceRegistrationObj = new FPSDeviceRegistrationObj();
                    oDeviceRegistrationObj.setMachine(m_oAppPreferences.getMachine());
                    oDeviceRegistrationObj.setMachineType(m_oAppPreferences.getMachineType());
                    oDeviceRegistrationObj.setUserName(m_sUsername);
                    oDeviceRegistrationObj.setDeviceId(m_oAppPreferences.getDeviceId());
                    oDeviceRegistrationObj.setDeviceType(m_oAppPreferences.getDeviceType());

                    iRet = oFPS.DeviceRegistration(oDeviceRegistrationObj);
                    if (iRet != 0) {
                        m_sLastError = "DeviceReg Error: " + oFPS.LastError();
                        return iRet;
                    } else {
                        if (m_bRegisterMachineOnly) {
                            iRet = oFPS.DeviceRegistrationResultsEx(oDeviceRegistrationResultsExObj);
                        } else {
                            iRet = oFPS.DeviceRegistrationResults(oDeviceRegistrationResultsObj);
                        }
                        if (iRet == 0) bRegistered = true;
                    }
                }//if

                // The pending flag is read from the same results object the registration check
                // used, so it reflects the latest of the two checks.
                if (m_bRegisterMachineOnly) {
                    bRegistrationPending = oDeviceRegistrationResultsExObj.getRegistrationPending();
                } else {
                    bRegistrationPending = oDeviceRegistrationResultsObj.getRegistrationPending();
                }

                if (!bRegistered) {
                    m_sLastError = "Device Registration is not complete.  An unknown error has occurred." + System.getProperty("line.separator") +
                        "Machine: " + m_oAppPreferences.getMachine() + System.getProperty("line.separator") +
                        "DeviceId: " + m_oAppPreferences.getDeviceId() + System.getProperty("line.separator");
                    return 1;
                } else if (bRegistrationPending) {
                    m_sLastError = "Device Registration is pending.  This device cannot be used until the registration is approved." + System.getProperty("line.separator") +
                        "Machine: " + m_oAppPreferences.getMachine() + System.getProperty("line.separator") +
                        "DeviceId: " + m_oAppPreferences.getDeviceId() + System.getProperty("line.separator");
                    return 1;
                } else {
                    return 0;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                m_sLastError = "Error (doDeviceRegistration): " + ex.getMessage();
                return 1;
            }
        }

        /**
         * The setup steps in order, each ending init on failure: the serial check, storing a
         * changed device id (which forces the registration check again), registration once per
         * stored device, server settings, possible-hit validation, result types, review statuses,
         * then opening the local database, loading every stored transaction and applying
         * retention.
         */
        private int doInit() {
            int iRet;
            try {
                if (m_sDeviceSerialNo.isEmpty()) {
                    m_sLastError = "Empty serial number returned from Sentry device.";
                    return 1;
                } else {
                    // A serial that differs from the stored device id replaces it and clears the
                    // registration flag, so the new device is registered below.
                    if (!m_oAppPreferences.getDeviceId().equals(m_sDeviceSerialNo)) {
                        m_oAppPreferences.putRegistrationChecked(false);
                        m_oAppPreferences.putDeviceId(m_sDeviceSerialNo);
                    }

                    // The registration check runs only until it has succeeded once; the persisted
                    // flag skips it on later launches.
                    if (!m_oAppPreferences.getRegistrationChecked()) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                m_txtStatusMessage.setText("Checking device registration ...");
                            }
                        });

                        iRet = doDeviceRegistration();
                        if (iRet != 0) {
                            return iRet;
                        } else {
                            m_oAppPreferences.putRegistrationChecked(true);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            m_txtStatusMessage.setText("Checking server configuration ...");
                        }
                    });

                    iRet = doInitServerSettingsFile();
                    if (iRet != 0) {
                        m_sLastError = "Error reading settings file from server: " + System.getProperty("line.separator") + m_sLastError;
                        return iRet;
                    } else if (m_bPossibleHitPrompts && m_bPossibleHitValues && (m_sPossibleHitPrompts.length != m_sPossibleHitValues.length)) {
                        m_sLastError = "Server configuration error for 'Possible Hit' Prompts/Values.";
                        return 1;
                    }

                    // Result types must be known before the database opens, since the data source
                    // is told the count next.
                    iRet = readServerSearchTypes();
                    if (iRet != 0) {
                        m_sLastError = "Error reading search types from server: " + System.getProperty("line.separator") + m_sLastError;
                        return iRet;
                    }

                    iRet = readServerReviewStatusValues();
                    if (iRet != 0) {
                        return iRet;
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            m_txtStatusMessage.setText("Initializing local db ...");
                        }
                    });
                    m_oDataSrc = new TransactionDataSrc(m_oCurrentContext);
                    m_oDataSrc.setNumResultTypes(m_iNumResultTypes);

                    iRet = m_oDataSrc.Open();
                    if (iRet != 0) {
                        m_sLastError = "Error opening local db: " + m_oDataSrc.getLastError();
                        return iRet;
                    }

                    iRet = m_oDataSrc.RetrieveAll(m_oTransactions);
                    if (iRet != 0) {
                        m_sLastError = "Error reading local db: " + m_oDataSrc.getLastError();
                        return iRet;
                    }

                    return applyTransactionRetention();
                }//else
            } catch (Exception ex) {
                ex.printStackTrace();
                m_sLastError = "Error (doInit): " + ex.toString();
                return 1;
            }
        }//doInit()

        private int doInitServerSettingsFile() {
            FIO oFIO;
            String sFileName;
            String sLocalFileName;
            FIOFileExistsObj oFileExistsObj;
            FIOFileReadObj oFileReadObj;

            // The file service URL is the lowercased search URL with "fps/fps.asmx" replaced by
            // "fio/fio.asmx".
            String sFIOURL = m_sURL.toLowerCase(Locale.getDefault()).replace("fps/fps.asmx", "fio/fio.asmx");

            try {
                oFIO = new FIO(sFIOURL);
                sFileName = "MobileIDServerSettings.ini";
                sLocalFileName = new File(m_oFilesDir, sFileName).getAbsolutePath();

                oFileExistsObj = new FIOFileExistsObj();
                oFileExistsObj.setFileName(sFileName);

                // A failed existence check is an error, but a missing global settings file is not:
                // init continues with the built-in defaults and the device-specific file is not
                // checked.
                if (oFIO.FileExists(true, oFileExistsObj) != 0) {
                    m_sLastError = "Error reading server settings file (x): " + oFIO.LastError();
                    return 1;
                }

                if (!oFileExistsObj.getFound()) {
                    //No file found on server, don't do any settings but have app still act as normal
                    return 0;
                }

                oFileReadObj = new FIOFileReadObj();
                oFileReadObj.setFileName(sFileName);
                if (oFIO.FileRead(true, oFileReadObj) != 0) {
                    m_sLastError = "Error reading server settings file: " + oFIO.LastError();
                    return 1;
                }

                // This writeFile is InitTask's own version, which throws on failure into the catch
                // below.
                writeFile(oFileReadObj.getData(), sLocalFileName);
                if (parseSettingsFile(sLocalFileName) != 0) {
                    m_sLastError = "Error parsing server settings file: " + m_sLastError;
                    return 1;
                }

                //Apply device-specific settings afterwards
                sFileName = "MobileIDServerSettings.ini." + m_oAppPreferences.getDeviceId();
                sLocalFileName = new File(m_oFilesDir, sFileName).getAbsolutePath();

                FIOFileExistsObj oFileExistsObj1 = new FIOFileExistsObj();
                oFileExistsObj1.setFileName(sFileName);

                if (oFIO.FileExists(true, oFileExistsObj1) != 0) {
                    m_sLastError = "Error reading device server settings file (x): " + oFIO.LastError();
                    return 1;
                }

                if (oFileExistsObj1.getFound()) {
                    FIOFileReadObj oFileReadObj1 = new FIOFileReadObj();
                    oFileReadObj1.setFileName(sFileName);
                    if (oFIO.FileRead(true, oFileReadObj1) != 0) {
                        m_sLastError = "Error reading device server settings file: " + oFIO.LastError();
                        return 1;
                    }

                    writeFile(oFileReadObj1.getData(), sLocalFileName);
                    if (parseSettingsFile(sLocalFileName) != 0) {
                        m_sLastError = "Error parsing device server settings file: " + m_sLastError;
                        return 1;
                    }
                }//if file exists
                return 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                m_sLastError = "Error (doInitServerSettingsFile): " + ex.getMessage();
                return 1;
            }
        }//doInitServerSettingsFile()

        /**
         * Splits the file on the platform line separator and hands each line to parseSettingsLine.
         * That method's result is not checked, so a bad line only sets m_sLastError and prints a
         * stack trace, and the remaining lines are still applied.
         */
        private int parseSettingsFile(String sFileName) {
            Scanner oScanner;

            try {
                oScanner = new Scanner(new File(sFileName));
                oScanner.useDelimiter(System.getProperty("line.separator"));
                while(oScanner.hasNext()) {
                    parseSettingsLine(oScanner.next());
                }
                oScanner.close();

                return 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                m_sLastError = "Error (parseSettingsFile): " + ex.getMessage();
            }
            return 1;
        }//parseSettingsFile()

        /**
         * Handles one "Parameter: Value" line. Lines without a colon are ignored, and only the
         * text up to the second colon is used as the value. Both parts are trimmed and
         * upper-cased, so string settings such as usernames and finger lists are stored upper
         * case. Unknown parameters are ignored. A line with an empty value, or a non-numeric Auto
         * Logoff Minutes, throws and returns 1.
         */
        private int parseSettingsLine(String sLine) {
            Scanner oScannerLine;
            String sDelimiter;
            String sParameter;
            String sValue;

            String[] aFingers;
            String sFinger;

            try {
                sDelimiter = ":";
                if (sLine.contains(sDelimiter)) {
                    oScannerLine = new Scanner(sLine);
                    oScannerLine.useDelimiter(sDelimiter);
                    sParameter = oScannerLine.next().trim().toUpperCase(Locale.getDefault());
                    sValue = oScannerLine.next().trim().toUpperCase(Locale.getDefault());

                    if (sParameter.equalsIgnoreCase("Require User Finger")) {
                        // Switch settings are true only for ON, YES or TRUE; any other value turns
                        // them off.
                        m_bRequireUserFinger = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                    } else if (sParameter.equalsIgnoreCase("Allow User Finger Enroll")) {
                        m_bAllowUserFingerEnroll = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                    } else if (sParameter.equalsIgnoreCase("User Allowed Fingers")) {
                        m_sUserAllowedFingers = sValue;
                    } else if (sParameter.equalsIgnoreCase("Allowed Fingers")) {
                        m_sAllowedFingers = sValue;
                    } else if (sParameter.equalsIgnoreCase("Fingers")) {
                        // For "RI,LI" the first label sets finger 1 and each later label sets
                        // finger 2, so with more than two labels the last one wins.
                        m_oAppPreferences.putFingers(sValue);

                        aFingers = sValue.split(",");
                        for (int i = 0; i < aFingers.length; i++) {
                            sFinger = aFingers[i].trim();
                            if (i == 0) {
                                m_iFinger1 = Common.getFingerNumberByLabelTwoCharacter(sFinger);
                            } else {
                                m_iFinger2 = Common.getFingerNumberByLabelTwoCharacter(sFinger);
                            }
                        }
                    } else if (sParameter.equalsIgnoreCase("Register Machine Only")) {
                        m_bRegisterMachineOnly = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                    } else if (sParameter.equalsIgnoreCase("Android Hide Name Column")) {
                        m_bHideNameColumn = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                    } else if (sParameter.equalsIgnoreCase("Android Show Date Column")) {
                        m_bShowDateColumn = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                    } else if (sParameter.equalsIgnoreCase("Auto Logoff Minutes")) {
                        m_iAutoLogoffMinutes = Integer.valueOf(sValue);
                    } else if (sParameter.equalsIgnoreCase("Review Status")) {
                        m_bReviewStatus = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                    } else if (sParameter.equalsIgnoreCase("Review Status Active Mode")) {
                        m_bReviewStatusActiveMode = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                    } else if (sParameter.equalsIgnoreCase("Possible Hit Prompt") || sParameter.equalsIgnoreCase("Possible Hit Prompts")) {
                        m_bPossibleHitPrompts = true;
                        // Entries are trimmed after the comma split, so "NAME, STATUS" yields NAME
                        // and STATUS.
                        m_sPossibleHitPrompts = sValue.split(",");
                        for (int i = 0; i < m_sPossibleHitPrompts.length; i++) {
                            m_sPossibleHitPrompts[i] = m_sPossibleHitPrompts[i].trim();
                        }
                    } else if (sParameter.equalsIgnoreCase("Possible Hit Value") || sParameter.equalsIgnoreCase("Possible Hit Values")) {
                        m_bPossibleHitValues = true;
                        m_sPossibleHitValues = sValue.split(",");
                        for (int i = 0; i < m_sPossibleHitValues.length; i++) {
                            m_sPossibleHitValues[i] = m_sPossibleHitValues[i].trim();
                        }
                    } else if (sParameter.equalsIgnoreCase("Skip Login")) {
                        m_bSkipLogin = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                    } else if (sParameter.equalsIgnoreCase("Skip Login Username")) {
                        m_sSkipLoginUsername = sValue;
                    } else if (sParameter.equalsIgnoreCase("No CJIS Data")) {
                        m_bNoCJISData = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                    } else if (sParameter.equalsIgnoreCase("Remember Last Username")) {
                        m_bRememberLastUsername = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                    } else if (sParameter.equalsIgnoreCase("No Password")) {
                        m_bNoPassword = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                    } else if (sParameter.equalsIgnoreCase("Search Queue")) {
                        m_bSearchQueue = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                    }
                    oScannerLine.close();
                }
                return 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                m_sLastError = "Error (parseSettingsLine): " + ex.getMessage();
                return 1;
            }
        }//parseSettingsLine()

        /**
         * Reads the server's result-type count and names; they size the pending arrays and label
         * the header columns. It returns the client's code with its error, or 1 when the server
         * reports failure.
         */
        private int readServerSearchTypes() {
            FPS oFPS;
            FPSSearchResultTypesObj oSearchResultTypesObj;

            try {
                oFPS = new FPS(m_sURL);
                oSearchResultTypesObj = new FPSSearchResultTypesObj();
                int iRet = oFPS.SearchResultTypes(oSearchResultTypesObj);
                if (iRet != 0) {
                    m_sLastError = oFPS.LastError();
                    return iRet;
                } else {
                    if(!oSearchResultTypesObj.getSuccess()) {
                        m_sLastError = "Server Search Result Types Error: " + oSearchResultTypesObj.getErrorStr();
                        return 1;
                    } else {
                        m_iNumResultTypes = oSearchResultTypesObj.getResultTypeNum();
                        m_sResultTypes = oSearchResultTypesObj.getResultType();
                        return 0;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                m_sLastError = "Error (readServerSearchTypes): " + ex.getMessage();
                return 1;
            }
        }//readServerSearchTypes()

        /**
         * With review status on, the values and descriptions come from the server and the count is
         * the number of values. Otherwise a fixed three-entry set is used, paired by index: 1 for
         * "Arrested YES", 2 for "Arrested NO", 0 for "Unknown".
         */
        private int readServerReviewStatusValues() {
            FPS oFPS;
            FPSReviewStatusListObj oReviewStatusListObj;

            int aTemp[];
            ArrayList<String> oArrString;

            try {
                if (m_bReviewStatus) {

                    oFPS = new FPS(m_sURL);
                    oReviewStatusListObj = new FPSReviewStatusListObj();
                    int iRet = oFPS.ReviewStatusList(oReviewStatusListObj);
                    if (iRet != 0) {
                        m_sLastError = oFPS.LastError();
                        return iRet;
                    } else {
                        if(!oReviewStatusListObj.getSuccess()) {
                            m_sLastError = "Server Search Retrieve Review Status List Error: " + oReviewStatusListObj.getErrorStr();
                            return 1;
                        } else {
                            m_iReviewStatusVals = oReviewStatusListObj.getVals();
                            m_sReviewStatusDescriptions = oReviewStatusListObj.getDescriptions();
                            m_iNumReviewStatusValues = m_iReviewStatusVals.length;
                        }
                    }
                } else {
                    aTemp = new int[] {1, 2, 0};
                    m_iReviewStatusVals = Arrays.copyOf(aTemp, aTemp.length);

                    oArrString = new ArrayList<String>();
                    oArrString.add("Arrested YES");
                    oArrString.add("Arrested NO");
                    oArrString.add("Unknown");
                    m_sReviewStatusDescriptions = oArrString.toArray(new String[oArrString.size()]);

                    m_iNumReviewStatusValues = 3;
                }
                return 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                m_sLastError = "Error (readServerReviewStatusValues): " + ex.getMessage();
                return 1;
            }
        }//readServerReviewStatusValues()

        /**
         * Shadows the activity's writeFile inside this task, and lets write failures propagate as
         * IOException instead of returning a code.
         */
        private void writeFile(byte[] data, String fileName) throws IOException {
            try (FileOutputStream out = new FileOutputStream(fileName)) {
                out.write(data);
            }
        }//writeFile()

        @Override
        protected void onPostExecute(final Boolean success) {
            m_oInitTask = null;
            showProgress(false);
            if (success) {
                m_oAdapter = new TransactionAdapter(m_oCurrentContext, m_oTransactions);
                m_oAdapter.setNumResultTypes(m_iNumResultTypes);
                m_oAdapter.setResultTypes(m_sResultTypes);
                m_oAdapter.setHideNameColumn(m_bHideNameColumn);
                m_oAdapter.setShowDateColumn(m_bShowDateColumn);

                m_lvTransactions.setAdapter(m_oAdapter);

                // The menu is rebuilt so onCreateOptionsMenu can hide change password now that the
                // setting is known.
                if (m_bNoPassword) invalidateOptionsMenu();

                m_txtStatusMessage.setText("Initialization complete");

                m_bInited = true;

                if (m_bReInitForRegistration) {
                    m_bReInitForRegistration = false;
                    m_txtStatusMessage.setText("");

                    if (doScreenSetup() != 0) {
                        m_txtStatusMessage.setText(m_sLastError);
                    } else {
                        m_btnCaptureOne.setEnabled(true);
                        if (!m_bTimerRunning) {
                            StartStopTimer();
                        }
                    }
                } else if (doLogin() != 0) {
                    m_txtStatusMessage.setText(m_sLastError);
                }
            } else {
                m_txtStatusMessage.setText("");
                Alert.showInfo(m_oCurrentContext,
                        getResources().getString(R.string.app_name) + ": DID - " + m_oAppPreferences.getDeviceId(),
                        m_sLastError + System.getProperty("line.separator") + System.getProperty("line.separator") +
                                "URL:" + System.getProperty("line.separator") + m_sURL);
            }
        }

        @Override
        protected void onCancelled() {
            m_oInitTask = null;
            showProgress(false);
            m_txtStatusMessage.setText("");
            if (!m_bCheckInit){
                Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Init Cancelled");
            }
        }
    }//Asynchronous Task - Initialization

    private void showProgress(final boolean show) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        m_oProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * With Skip Login, the configured username is used and the screen is set up and polling
     * started right away. Otherwise LoginActivity is opened with the URL, device details and login
     * settings, and the ACTIVITYLOGIN result continues the flow.
     */
    private int doLogin() {
        Intent oIntent;

        try {
            if (m_bSkipLogin) {
                m_sUsername = m_sSkipLoginUsername;
                if (doScreenSetup() != 0) return 1;
                m_btnCaptureOne.setEnabled(true);
                if (!m_bTimerRunning) {
                    StartStopTimer();
                }
            } else {
                oIntent = new Intent(this, LoginActivity.class);

                oIntent.putExtra("URL", m_sURL);

                oIntent.putExtra("Machine", m_oAppPreferences.getMachine());
                oIntent.putExtra("MachineType", m_oAppPreferences.getMachineType());
                oIntent.putExtra("DeviceId", m_oAppPreferences.getDeviceId());
                oIntent.putExtra("DeviceType", m_oAppPreferences.getDeviceType());
                oIntent.putExtra("RequireUserFinger", m_bRequireUserFinger);
                oIntent.putExtra("AllowUserFingerEnroll", m_bAllowUserFingerEnroll);
                oIntent.putExtra("UserAllowedFingers", m_sUserAllowedFingers);
                oIntent.putExtra("RememberLastUsername", m_bRememberLastUsername);
                oIntent.putExtra("NoPassword", m_bNoPassword);

                startActivityForResult(oIntent, ACTIVITYLOGIN);
            }
            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (doLogin): " + ex.getMessage();
            return 1;
        }
    }//doLogin()

    /**
     * Opens the association screen, preselecting the photo choice remembered from the last
     * transaction.
     */
    private int doCaptureAssociation() {
        Intent oIntent;
        try {
            oIntent = new Intent(this, AssociationActivity.class);
            oIntent.putExtra("CaptureAssociationPhoto", m_oAppPreferences.getCaptureAssociationPhoto());
            startActivityForResult(oIntent, ACTIVITYASSOCIATION);
            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (doCaptureAssociation): " + ex.getMessage();
            return 1;
        }
    }//doCaptureAssociation()

    /**
     * Opens the photo capture with the fixed front-view path; the ACTIVITYASSOCIATIONPHOTO result
     * renames that file to the transaction key.
     */
    private int doCaptureAssociationPhoto() {
        Intent oIntent;
        try {
            oIntent = new Intent(this, CapturePhotoPreviewActivity.class);
            oIntent.putExtra("jpg", m_sAssociationFrontViewFileName);
            startActivityForResult(oIntent, ACTIVITYASSOCIATIONPHOTO);

            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (doCaptureAssociationPhoto): " + ex.getMessage();
            return 1;
        }
    }//doCaptureAssociationPhoto()

    /**
     * Opens the scanner capture for the first finger with the fixed fp1 paths and the default
     * finger as a string; the ACTIVITYCAPTUREFP1 result reads the finger back and starts the
     * second capture.
     */
    private int doCaptureFP1() {
        Intent oIntent;
        try {
            m_oAppPreferences.putDeviceType(m_sDeviceType);
            oIntent = new Intent(this, ScannerCaptureSentry.class);
            oIntent.putExtra("URL", m_sURL);
            oIntent.putExtra("AllowedFingers", m_sAllowedFingers);
            oIntent.putExtra("FPFileNameWSQ", m_sFP1FileNameWSQ);
            oIntent.putExtra("FPFileNameBMP", m_sFP1FileNameBMP);
            oIntent.putExtra("Finger", String.valueOf(m_iFinger1));

            startActivityForResult(oIntent, ACTIVITYCAPTUREFP1);

            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (doCaptureFP1): " + ex.getMessage();
            return 1;
        }
    }//doCaptureFP1()

    /**
     * Same as the first capture but with the fp2 paths and the second finger; the
     * ACTIVITYCAPTUREFP2 result finishes the transaction.
     */
    private int doCaptureFP2() {
        Intent oIntent;
        try {
            m_oAppPreferences.putDeviceType(m_sDeviceType);
            oIntent = new Intent(this, ScannerCaptureSentry.class);
            oIntent.putExtra("URL", m_sURL);
            oIntent.putExtra("AllowedFingers", m_sAllowedFingers);
            oIntent.putExtra("FPFileNameWSQ", m_sFP2FileNameWSQ);
            oIntent.putExtra("FPFileNameBMP", m_sFP2FileNameBMP);
            oIntent.putExtra("Finger", String.valueOf(m_iFinger2));

            startActivityForResult(oIntent, ACTIVITYCAPTUREFP2);

            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (doCaptureFP2): " + ex.getMessage();
            return 1;
        }
    }//doCaptureFP2()

    /**
     * Opens the record view for one transaction. Its result code has no case in onActivityResult.
     */
    private int doDisplayRecord(Transaction oTransaction) {
        Intent oIntent;
        try {
            oIntent = new Intent(this, DisplayRecordActivity.class);
            oIntent.putExtra("URL", m_sURL);
            oIntent.putExtra("No CJIS Data", m_bNoCJISData);
            oIntent.putExtra("Username", m_sUsername);
            oIntent.putExtra("Transaction", oTransaction);
            startActivityForResult(oIntent, ACTIVITYDISPLAYRECORD);

            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (doDisplayRecord): " + ex.getMessage();
            return 1;
        }
    }//doDisplayRecord()

    /**
     * Rebuilds the header row: one column per result type, then Name unless hidden, then Date when
     * shown, separated by 4-pixel gray dividers and framed by an outer divider on each side. Every
     * text column has width 0 and weight 1, so they share the width equally. With two result
     * types, Name shown and Date hidden, that gives 3 text columns and 4 dividers.
     */
    private int doScreenSetup() {
        View oView;
        LinearLayout.LayoutParams oLayoutParams;
        TextView oTextView;
        int iColWidth;
        int iNumColumns;
        final int iDividerWidth = 4;

        try {
            iColWidth = 0;
            iNumColumns = m_iNumResultTypes;
            if (m_bShowDateColumn) iNumColumns++;
            if (!m_bHideNameColumn) iNumColumns++;

            // Old headers are cleared first, because this runs again after login and after
            // re-initialization.
            m_oLayoutColHeaders.removeAllViews();

            //Add leftmost divider
            oView = new View(m_oCurrentContext);
            oLayoutParams = new LinearLayout.LayoutParams(iDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            oView.setLayoutParams(oLayoutParams);
            oView.setBackgroundColor(Color.LTGRAY);
            m_oLayoutColHeaders.addView(oView);

            for (int i = 0; i < m_iNumResultTypes; i++) {
                oTextView = new TextView(m_oCurrentContext);
                oLayoutParams = new LinearLayout.LayoutParams(iColWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                oLayoutParams.weight = 1;
                oTextView.setLayoutParams(oLayoutParams);
                oTextView.setText(m_sResultTypes[i]);
                m_oLayoutColHeaders.addView(oTextView);

                // Dividers go only between result-type columns; the Name and Date blocks below add
                // their own leading divider.
                if (i < m_iNumResultTypes - 1) {
                    oView = new View(m_oCurrentContext);
                    oLayoutParams = new LinearLayout.LayoutParams(iDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                    oView.setLayoutParams(oLayoutParams);
                    oView.setBackgroundColor(Color.LTGRAY);
                    m_oLayoutColHeaders.addView(oView);
                }
            }

            //Add Divider to name Column
            if (!m_bHideNameColumn) {
                oView = new View(m_oCurrentContext);
                oLayoutParams = new LinearLayout.LayoutParams(iDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                oView.setLayoutParams(oLayoutParams);
                oView.setBackgroundColor(Color.LTGRAY);
                m_oLayoutColHeaders.addView(oView);

                //Name column
                m_colName = new TextView(m_oCurrentContext);
                oLayoutParams = new LinearLayout.LayoutParams(iColWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                oLayoutParams.weight = 1;
                m_colName.setLayoutParams(oLayoutParams);
                m_colName.setText("Name");
                m_oLayoutColHeaders.addView(m_colName);
            }

            if (m_bShowDateColumn) {
                //Add Divider to Date Column
                oView = new View(m_oCurrentContext);
                oLayoutParams = new LinearLayout.LayoutParams(iDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                oView.setLayoutParams(oLayoutParams);
                oView.setBackgroundColor(Color.LTGRAY);
                m_oLayoutColHeaders.addView(oView);

                //Date column
                m_colDate = new TextView(m_oCurrentContext);
                oLayoutParams = new LinearLayout.LayoutParams(iColWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                oLayoutParams.weight = 1;
                m_colDate.setLayoutParams(oLayoutParams);
                m_colDate.setText("Date");
                m_oLayoutColHeaders.addView(m_colDate);
            }

            //Add rightmost divider
            oView = new View(m_oCurrentContext);
            oLayoutParams = new LinearLayout.LayoutParams(iDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            oView.setLayoutParams(oLayoutParams);
            oView.setBackgroundColor(Color.LTGRAY);
            m_oLayoutColHeaders.addView(oView);

            m_lvTransactions.setVisibility(View.VISIBLE);
            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (doScreenSetup): " + ex.getMessage();
            return 1;
        }
    }//doScreenSetup()

    /**
     * Reads a whole file into memory. A length that does not survive the cast to int, such as
     * 3,000,000,000 bytes, raises an IOException instead of allocating a wrong-sized array.
     */
    private static byte[] readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            long longlength = f.length();
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    private static byte[] readFile(String file) throws IOException {
        return readFile(new File(file));
    }

    /**
     * Vibrates for the given number of milliseconds; the timer calls it with 500 on a new
     * response.
     */
    private void doVibrate(long milliseconds) {
        // Get instance of Vibrator from current Context
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for the given duration
        v.vibrate(milliseconds);
    }

    /**
     * Plays the default notification tone. Any failure is only printed, so it cannot break the
     * timer tick that called it.
     */
    private void doNotificationSound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
