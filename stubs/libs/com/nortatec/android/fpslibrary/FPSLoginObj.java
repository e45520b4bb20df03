// Replacement (stubs/libs) for the maker's FPS web service client library, which is not to be had:
// the call object of the Login call.
package com.nortatec.android.fpslibrary;

public class FPSLoginObj {
    private String userName;
    private String password;
    private boolean noPassword;
    private String machine;
    private String machineType;
    private String deviceId;
    private String deviceType;
    private boolean passwordExpired;
    private String passwordExpiredMsg;
    private boolean passwordExpireWarning;
    private String passwordExpireWarningMsg;
    private boolean warning;
    private String warningMsg;

    public void setUserName(String value) {
        userName = value;
    }

    public void setPassword(String value) {
        password = value;
    }

    public void setNoPassword(boolean value) {
        noPassword = value;
    }

    public void setMachine(String value) {
        machine = value;
    }

    public void setMachineType(String value) {
        machineType = value;
    }

    public void setDeviceId(String value) {
        deviceId = value;
    }

    public void setDeviceType(String value) {
        deviceType = value;
    }

    public boolean getPasswordExpired() {
        return passwordExpired;
    }

    public String getPasswordExpiredMsg() {
        return passwordExpiredMsg;
    }

    public boolean getPasswordExpireWarning() {
        return passwordExpireWarning;
    }

    public String getPasswordExpireWarningMsg() {
        return passwordExpireWarningMsg;
    }

    public boolean getWarning() {
        return warning;
    }

    public String getWarningMsg() {
        return warningMsg;
    }
}
