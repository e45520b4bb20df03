// Replacement (stubs/libs) for the maker's FPS web service client library, which is not to be had:
// the call object of the DeviceRegistrationResultsEx call.
package com.nortatec.android.fpslibrary;

public class FPSDeviceRegistrationResultsExObj {
    private String deviceId;
    private String machine;
    private boolean registrationPending;

    public void setDeviceId(String value) {
        deviceId = value;
    }

    public void setMachine(String value) {
        machine = value;
    }

    public boolean getRegistrationPending() {
        return registrationPending;
    }
}
