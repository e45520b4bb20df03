// Replacement (stubs/libs) for the maker's FPS web service client library, which is not to be had:
// the call object of the DeviceRegistrationResults call.
package com.nortatec.android.fpslibrary;

public class FPSDeviceRegistrationResultsObj {
    private String deviceId;
    private boolean registrationPending;

    public void setDeviceId(String value) {
        deviceId = value;
    }

    public boolean getRegistrationPending() {
        return registrationPending;
    }
}
