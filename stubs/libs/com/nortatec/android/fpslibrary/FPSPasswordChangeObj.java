// Replacement (stubs/libs) for the maker's FPS web service client library, which is not to be had:
// the call object of the PasswordChange call.
package com.nortatec.android.fpslibrary;

public class FPSPasswordChangeObj {
    private String userName;
    private String oldPassword;
    private String newPassword;

    public void setUserName(String value) {
        userName = value;
    }

    public void setOldPassword(String value) {
        oldPassword = value;
    }

    public void setNewPassword(String value) {
        newPassword = value;
    }
}
