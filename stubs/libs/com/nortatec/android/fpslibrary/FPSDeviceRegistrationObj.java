// Replacement (stubs/libs) for the maker's FPS web service client library, which is not to be had:
// the call object of the DeviceRegistration call.
package com.nortatec.android.fpslibrary;

public class FPSDeviceRegistrationObj {
    private String machine;
    private String machineType;
    private String userName;
    private String deviceId;
    private String deviceType;

    public void setMachine(String value) {
        machine = value;
    }

    public void setMachineType(String value) {
        machineType = value;
    }

    public void setUserName(String value) {
        userName = value;
    }

    public void setDeviceId(String value) {
        deviceId = value;
    }

    public void setDeviceType(String value) {
        deviceType = value;
    }
}
