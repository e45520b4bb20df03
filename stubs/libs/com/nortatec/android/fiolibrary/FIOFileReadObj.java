// Replacement (stubs/libs) for the maker's FIO web service client library, which is not to be had:
// the call object of the FileRead call.
package com.nortatec.android.fiolibrary;

public class FIOFileReadObj {
    private String fileName;
    private byte[] data;

    public void setFileName(String value) {
        fileName = value;
    }

    public byte[] getData() {
        return data;
    }
}
