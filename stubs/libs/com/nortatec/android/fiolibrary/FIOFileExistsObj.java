// Replacement (stubs/libs) for the maker's FIO web service client library, which is not to be had:
// the call object of the FileExists call.
package com.nortatec.android.fiolibrary;

public class FIOFileExistsObj {
    private String fileName;
    private boolean found;

    public void setFileName(String value) {
        fileName = value;
    }

    public boolean getFound() {
        return found;
    }
}
