// Replacement (stubs/libs) for the maker's FPS web service client library, which is not to be had:
// the call object of the SearchResultDataReturn call.
package com.nortatec.android.fpslibrary;

public class FPSSearchResultDataReturnObj {
    private String referenceId;
    private int hitId;
    private int numDataItems;
    private String[] dataPrompts;
    private String[] dataVals;

    public void setReferenceId(String value) {
        referenceId = value;
    }

    public void setHitId(int value) {
        hitId = value;
    }

    public int getNumDataItems() {
        return numDataItems;
    }

    public String[] getDataPrompts() {
        return dataPrompts;
    }

    public String[] getDataVals() {
        return dataVals;
    }
}
