// Replacement (stubs/libs) for the maker's FIO web service client library, which is not to be had:
// each call goes over HTTP to <url>/<call> through standin.WebServiceCall and returns 0 when the
// server took it, non-zero otherwise with LastError() saying why.
package com.nortatec.android.fiolibrary;

import standin.WebServiceCall;

public class FIO {
    private final WebServiceCall m_oCall;

    public FIO(String sURL) {
        m_oCall = new WebServiceCall(sURL);
    }

    public String LastError() {
        return m_oCall.lastError();
    }

    // The flag's meaning in the maker's library is not known here; the stand-in server has one
    // folder, so it is not sent.
    public int FileExists(boolean bFlag, FIOFileExistsObj oObj) {
        return m_oCall.call("FileExists", oObj);
    }

    public int FileRead(boolean bFlag, FIOFileReadObj oObj) {
        return m_oCall.call("FileRead", oObj);
    }
}
