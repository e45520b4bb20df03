// Replacement (stubs/libs) for the maker's FPS web service client library, which is not to be had:
// the call object of the SearchResultTypes call.
package com.nortatec.android.fpslibrary;

public class FPSSearchResultTypesObj {
    private boolean success;
    private String errorStr;
    private int resultTypeNum;
    private String[] resultType;

    public boolean getSuccess() {
        return success;
    }

    public String getErrorStr() {
        return errorStr;
    }

    public int getResultTypeNum() {
        return resultTypeNum;
    }

    public String[] getResultType() {
        return resultType;
    }
}
