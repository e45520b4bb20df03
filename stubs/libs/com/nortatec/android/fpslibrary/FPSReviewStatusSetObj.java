// Replacement (stubs/libs) for the maker's FPS web service client library, which is not to be had:
// the call object of the ReviewStatusSet call.
package com.nortatec.android.fpslibrary;

public class FPSReviewStatusSetObj {
    private String referenceId;
    private int val;

    public void setReferenceId(String value) {
        referenceId = value;
    }

    public void setVal(int value) {
        val = value;
    }
}
