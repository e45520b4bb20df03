// Replacement (stubs/libs) for the maker's FPS web service client library, which is not to be had:
// the call object of the UserFingerVerify call: checks a user's finger against the enrolled
// one, or enrols it.
package com.nortatec.android.fpslibrary;

public class FPSUserFingerVerifyObj {
    private String userName;
    private byte[] finger;
    private int fingerPosition;
    private boolean enroll;

    public void setUserName(String value) {
        userName = value;
    }

    public void setFinger(byte[] value) {
        finger = value;
    }

    public void setFingerPosition(int value) {
        fingerPosition = value;
    }

    public void setEnroll(boolean value) {
        enroll = value;
    }
}
