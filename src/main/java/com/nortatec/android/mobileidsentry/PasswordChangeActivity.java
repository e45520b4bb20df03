/*
 * Checks on the device that the new password matches its confirmation, then sends the user name,
 * old password and new password to the FPS server on a background task. The screen closes with
 * RESULT_OK only when the server call returns 0. Otherwise the server's error text is shown and
 * the user can correct the entries and try again.
 */
package com.nortatec.android.mobileidsentry;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.nortatec.android.fpslibrary.FPS;
import com.nortatec.android.fpslibrary.FPSPasswordChangeObj;

/**
 * Changes the password of the user given in Username on the FPS server at URL; RESULT_OK once
 * the server took the change, RESULT_CANCELED on Cancel.
 */
public class PasswordChangeActivity extends Activity {
    private EditText m_txtOldPassword;
    private EditText m_txtNewPassword;
    private EditText m_txtConfirmPassword;
    private String m_sURL;
    private String m_sUsername;
    /**
     * Set by the background task when the call fails, and shown by onPostExecute.
     */
    private String m_sLastError = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);

        m_txtOldPassword = findViewById(R.id.txtOldPassword);
        m_txtNewPassword = findViewById(R.id.txtNewPassword);
        m_txtConfirmPassword = findViewById(R.id.txtConfirmPassword);
        m_sURL = getIntent().getStringExtra("URL");
        m_sUsername = getIntent().getStringExtra("Username");
        // The action bar subtitle shows whose password is being changed.
        getActionBar().setSubtitle(m_sUsername);
    }

    public void btnOK_Click(View view) {
        String sNewPassword = m_txtNewPassword.getText().toString();
        // Compared exactly, with no trimming; a mismatch never reaches the server.
        if (!sNewPassword.equals(m_txtConfirmPassword.getText().toString())) {
            Alert.showInfo(this, getResources().getString(R.string.app_name), "New password and confirmation do not match.");
            return;
        }
        FPSPasswordChangeObj oPasswordChangeObj = new FPSPasswordChangeObj();
        oPasswordChangeObj.setUserName(m_sUsername);
        oPasswordChangeObj.setOldPassword(m_txtOldPassword.getText().toString());
        oPasswordChangeObj.setNewPassword(sNewPassword);
        new PasswordChangeTask().execute(oPasswordChangeObj);
    }

    public void btnCancel_Click(View view) {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    private class PasswordChangeTask extends AsyncTask<FPSPasswordChangeObj, Void, Boolean> {
        @Override
        protected Boolean doInBackground(FPSPasswordChangeObj... oPasswordChangeObjs) {
            FPS oFPS = new FPS(m_sURL);
            // Any nonzero code from the server counts as failure, and LastError supplies its text
            // for the alert.
            if (oFPS.PasswordChange(oPasswordChangeObjs[0]) != 0) {
                m_sLastError = oFPS.LastError();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                setResult(RESULT_OK, new Intent());
                finish();
            } else {
                Alert.showInfo(PasswordChangeActivity.this, getResources().getString(R.string.app_name), "%s", m_sLastError);
            }
        }
    }
}
