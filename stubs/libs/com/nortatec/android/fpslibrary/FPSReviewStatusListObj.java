// Replacement (stubs/libs) for the maker's FPS web service client library, which is not to be had:
// the call object of the ReviewStatusList call.
package com.nortatec.android.fpslibrary;

public class FPSReviewStatusListObj {
    private boolean success;
    private String errorStr;
    private int[] vals;
    private String[] descriptions;

    public boolean getSuccess() {
        return success;
    }

    public String getErrorStr() {
        return errorStr;
    }

    public int[] getVals() {
        return vals;
    }

    public String[] getDescriptions() {
        return descriptions;
    }
}
