/*
 * Signs the user in against the FPS server in steps that run in order. LoginTask sends the
 * username, password and the machine and device extras. Only if RequireUserFinger is set does
 * ScannerCaptureSentry then capture a finger, after which VerifyTask sends its WSQ file, with
 * enrolment allowed by AllowUserFingerEnroll. m_oResult gathers the server's flags after login and
 * any new device id after capture, and finishLogin returns it. Server errors land in m_sLastError
 * and show as an alert, leaving the screen open for another try.
 */
package com.nortatec.android.mobileidsentry;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.nortatec.android.fpslibrary.FPS;
import com.nortatec.android.fpslibrary.FPSLoginObj;
import com.nortatec.android.fpslibrary.FPSUserFingerVerifyObj;

import java.io.File;
import java.nio.file.Files;

/**
 * Signs the user in with the FPS server and, when the server settings require it, checks (or
 * enrols) the user's finger captured through ScannerCaptureSentry. Returns RESULT_OK with
 * Username and the server's password and warning flags; Cancel or back is RESULT_CANCELED.
 */
public class LoginActivity extends Activity {
    /**
     * Request code for the finger capture screen, the only result onActivityResult acts on.
     */
    private static final int ACTIVITYCAPTUREUSERFINGER = 1;

    private EditText m_txtUsername;
    private EditText m_txtPassword;

    private String m_sURL;
    private boolean m_bRequireUserFinger;
    private boolean m_bAllowUserFingerEnroll;
    private String m_sUserAllowedFingers;
    private boolean m_bRememberLastUsername;
    private boolean m_bNoPassword;
    private String m_sFingerFileNameBMP;
    private String m_sFingerFileNameWSQ;
    /**
     * Kept from btnLogin_Click so finishLogin and the verify step both use the same trimmed name.
     */
    private String m_sUsername = "";
    /**
     * Finger number read from the scanner's result; it is saved to preferences only after the
     * server accepts it.
     */
    private int m_iLogonFinger = 0;
    private String m_sLastError = "";

    private AppPreferences m_oAppPreferences;
    /**
     * Filled in across the login and verify steps and returned once by finishLogin. Extras put in
     * by an earlier attempt stay in it, and a later attempt overwrites those with the same keys.
     */
    private final Intent m_oResult = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        m_txtUsername = findViewById(R.id.txtUsername);
        m_txtPassword = findViewById(R.id.txtPassword);
        m_oAppPreferences = new AppPreferences(getApplicationContext());

        Intent oIntent = getIntent();
        m_sURL = oIntent.getStringExtra("URL");
        m_bRequireUserFinger = oIntent.getBooleanExtra("RequireUserFinger", false);
        m_bAllowUserFingerEnroll = oIntent.getBooleanExtra("AllowUserFingerEnroll", false);
        m_sUserAllowedFingers = oIntent.getStringExtra("UserAllowedFingers");
        m_bRememberLastUsername = oIntent.getBooleanExtra("RememberLastUsername", false);
        m_bNoPassword = oIntent.getBooleanExtra("NoPassword", false);

        // Fixed files in the app's private directory: the scanner is told to write the capture
        // there, and the verify step reads the WSQ file back.
        m_sFingerFileNameBMP = new File(getFilesDir(), "userfp.bmp").getAbsolutePath();
        m_sFingerFileNameWSQ = new File(getFilesDir(), "userfp.wsq").getAbsolutePath();

        // With no password the field is hidden, and the login object says so through
        // setNoPassword.
        if (m_bNoPassword) m_txtPassword.setVisibility(View.GONE);
        if (m_bRememberLastUsername) m_txtUsername.setText(m_oAppPreferences.getLastUsername());
    }

    public void btnLogin_Click(View view) {
        m_sUsername = m_txtUsername.getText().toString().trim();
        // TRAIN and DWPCHANGEURL are not server users: MainActivity handles them.
        if (m_sUsername.equalsIgnoreCase("TRAIN") || m_sUsername.equalsIgnoreCase("DWPCHANGEURL")) {
            finishLogin();
            return;
        }
        FPSLoginObj oLoginObj = new FPSLoginObj();
        oLoginObj.setUserName(m_sUsername);
        // The password is sent untrimmed, unlike the username.
        oLoginObj.setPassword(m_txtPassword.getText().toString());
        oLoginObj.setNoPassword(m_bNoPassword);
        Intent oIntent = getIntent();
        oLoginObj.setMachine(oIntent.getStringExtra("Machine"));
        oLoginObj.setMachineType(oIntent.getStringExtra("MachineType"));
        oLoginObj.setDeviceId(oIntent.getStringExtra("DeviceId"));
        oLoginObj.setDeviceType(oIntent.getStringExtra("DeviceType"));
        // The network call runs off the UI thread, and its outcome comes back in
        // LoginTask.onPostExecute.
        new LoginTask().execute(oLoginObj);
    }

    public void btnCancel_Click(View view) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private class LoginTask extends AsyncTask<FPSLoginObj, Void, Boolean> {
        /**
         * Kept from doInBackground so onPostExecute can read the flags the server filled in.
         */
        private FPSLoginObj m_oLoginObj;

        @Override
        protected Boolean doInBackground(FPSLoginObj... oLoginObjs) {
            m_oLoginObj = oLoginObjs[0];
            FPS oFPS = new FPS(m_sURL);
            if (oFPS.Login(m_oLoginObj) != 0) {
                m_sLastError = oFPS.LastError();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                Alert.showInfo(LoginActivity.this, getResources().getString(R.string.app_name), "%s", m_sLastError);
                return;
            }
            // Copies the server's password expiry and warning flags and messages into the result
            // for the caller.
            m_oResult.putExtra("PasswordExpired", m_oLoginObj.getPasswordExpired());
            m_oResult.putExtra("PasswordExpiredMsg", m_oLoginObj.getPasswordExpiredMsg());
            m_oResult.putExtra("PasswordExpireWarning", m_oLoginObj.getPasswordExpireWarning());
            m_oResult.putExtra("PasswordExpireWarningMsg", m_oLoginObj.getPasswordExpireWarningMsg());
            m_oResult.putExtra("Warning", m_oLoginObj.getWarning());
            m_oResult.putExtra("WarningMsg", m_oLoginObj.getWarningMsg());
            if (m_bRequireUserFinger) {
                doCaptureUserFinger();
            } else {
                finishLogin();
            }
        }
    }

    private void doCaptureUserFinger() {
        // The stored two-letter label comes first. If it is missing or unknown (number 0), the
        // first label in the allowed list is used, so "RI,LI" gives 2. The scanner gets the number
        // as a string.
        int iFinger = Common.getFingerNumberByLabelTwoCharacter(m_oAppPreferences.getLogonFinger());
        if (iFinger == 0) iFinger = Common.getFingerNumberByLabelTwoCharacter(m_sUserAllowedFingers.split(",")[0]);

        Intent oIntent = new Intent(this, ScannerCaptureSentry.class);
        oIntent.putExtra("URL", m_sURL);
        oIntent.putExtra("AllowedFingers", m_sUserAllowedFingers);
        oIntent.putExtra("FPFileNameWSQ", m_sFingerFileNameWSQ);
        oIntent.putExtra("FPFileNameBMP", m_sFingerFileNameBMP);
        oIntent.putExtra("Finger", String.valueOf(iFinger));
        startActivityForResult(oIntent, ACTIVITYCAPTUREUSERFINGER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != ACTIVITYCAPTUREUSERFINGER) return;
        // The scanner's "Captured" extra is a string read as a boolean, so only "true", in any
        // case, counts. A cancel or any other value ends the flow here with the login screen still
        // open.
        if (resultCode == RESULT_CANCELED || !Boolean.valueOf(data.getStringExtra("Captured"))) {
            Alert.showInfo(this, getResources().getString(R.string.app_name), "User finger was not captured.");
            return;
        }
        // A new device id reported by the scanner is passed through to the caller.
        if (data.getBooleanExtra("NewDeviceId", false)) {
            m_oResult.putExtra("NewDeviceId", true);
            m_oResult.putExtra("DeviceId", data.getStringExtra("DeviceId"));
        }
        try {
            FPSUserFingerVerifyObj oVerifyObj = new FPSUserFingerVerifyObj();
            oVerifyObj.setUserName(m_sUsername);
            // Reads the WSQ file the scanner wrote; a read failure or a non-numeric Finger extra
            // ends up in the catch below.
            oVerifyObj.setFinger(Files.readAllBytes(new File(m_sFingerFileNameWSQ).toPath()));
            m_iLogonFinger = Integer.valueOf(data.getStringExtra("Finger"));
            oVerifyObj.setFingerPosition(m_iLogonFinger);
            oVerifyObj.setEnroll(m_bAllowUserFingerEnroll);
            new VerifyTask().execute(oVerifyObj);
        } catch (Exception ex) {
            Alert.showInfo(this, getResources().getString(R.string.app_name), "%s", "Error (onActivityResult): " + ex.getMessage());
        }
    }

    private class VerifyTask extends AsyncTask<FPSUserFingerVerifyObj, Void, Boolean> {
        @Override
        protected Boolean doInBackground(FPSUserFingerVerifyObj... oVerifyObjs) {
            FPS oFPS = new FPS(m_sURL);
            if (oFPS.UserFingerVerify(oVerifyObjs[0]) != 0) {
                m_sLastError = oFPS.LastError();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                Alert.showInfo(LoginActivity.this, getResources().getString(R.string.app_name), "%s", m_sLastError);
                return;
            }
            // Saved only after a successful verify, as the label that doCaptureUserFinger looks up
            // next time.
            m_oAppPreferences.putLogonFinger(Common.getFingerLabelTwoCharacter(m_iLogonFinger));
            finishLogin();
        }
    }

    private void finishLogin() {
        // Also runs for TRAIN and DWPCHANGEURL, which skip the server, so the remembered username
        // can be one of these.
        if (m_bRememberLastUsername) m_oAppPreferences.putLastUsername(m_sUsername);
        m_oResult.putExtra("Username", m_sUsername);
        setResult(RESULT_OK, m_oResult);
        finish();
    }
}
