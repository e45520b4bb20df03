// Replacement (stubs/libs) for the maker's FPS web service client library, which is not to be had:
// the call object of the SearchResultsMulti call.
package com.nortatec.android.fpslibrary;

public class FPSSearchResultsMultiObj {
    private String referenceId;
    private boolean success;
    private String errorStr;
    private boolean[] searchPending;
    private int[] numberOfHits;
    private boolean[] resultTypeSuccess;
    private String[] resultTypeErrorStr;

    public void setReferenceId(String value) {
        referenceId = value;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getErrorStr() {
        return errorStr;
    }

    public boolean[] getSearchPending() {
        return searchPending;
    }

    public int[] getNumberOfHits() {
        return numberOfHits;
    }

    public boolean[] getResultTypeSuccess() {
        return resultTypeSuccess;
    }

    public String[] getResultTypeErrorStr() {
        return resultTypeErrorStr;
    }
}
