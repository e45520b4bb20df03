// Replacement (stubs/libs) for the maker's FPS web service client library, which is not to be had:
// the call object of the SearchActivate call.
package com.nortatec.android.fpslibrary;

public class FPSActivateObj {
    private String referenceId;

    public void setReferenceId(String value) {
        referenceId = value;
    }
}
