// Replacement (stubs/libs) for the maker's FPS web service client library, which is not to be had:
// the call object of the SearchWSQ and SearchQueueWSQ calls.
package com.nortatec.android.fpslibrary;

public class FPSSearchObj {
    private byte[] finger1;
    private byte[] finger2;
    private int finger1Position;
    private int finger2Position;
    private String userName;
    private String machine;
    private String device;
    private String referenceId;

    public void setFinger1(byte[] value) {
        finger1 = value;
    }

    public void setFinger2(byte[] value) {
        finger2 = value;
    }

    public void setFinger1Position(int value) {
        finger1Position = value;
    }

    public void setFinger2Position(int value) {
        finger2Position = value;
    }

    public void setUserName(String value) {
        userName = value;
    }

    public void setMachine(String value) {
        machine = value;
    }

    public void setDevice(String value) {
        device = value;
    }

    public String getReferenceId() {
        return referenceId;
    }
}
