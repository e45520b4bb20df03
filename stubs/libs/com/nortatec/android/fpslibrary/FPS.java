// Replacement (stubs/libs) for the maker's FPS web service client library, which is not to be had:
// each call goes over HTTP to <url>/<call> through standin.WebServiceCall and returns 0 when the
// server took it, non-zero otherwise with LastError() saying why.
package com.nortatec.android.fpslibrary;

import standin.WebServiceCall;

public class FPS {
    private final WebServiceCall m_oCall;

    public FPS(String sURL) {
        m_oCall = new WebServiceCall(sURL);
    }

    public void setRetryOnTimeoutCount(int iCount) {
        m_oCall.setRetryOnTimeoutCount(iCount);
    }

    public void setTimeout(int iMilliseconds) {
        m_oCall.setTimeout(iMilliseconds);
    }

    public String LastError() {
        return m_oCall.lastError();
    }

    public int DeviceRegistrationResults(FPSDeviceRegistrationResultsObj oObj) {
        return m_oCall.call("DeviceRegistrationResults", oObj);
    }

    public int DeviceRegistrationResultsEx(FPSDeviceRegistrationResultsExObj oObj) {
        return m_oCall.call("DeviceRegistrationResultsEx", oObj);
    }

    public int DeviceRegistration(FPSDeviceRegistrationObj oObj) {
        return m_oCall.call("DeviceRegistration", oObj);
    }

    public int SearchResultTypes(FPSSearchResultTypesObj oObj) {
        return m_oCall.call("SearchResultTypes", oObj);
    }

    public int ReviewStatusList(FPSReviewStatusListObj oObj) {
        return m_oCall.call("ReviewStatusList", oObj);
    }

    public int SearchWSQ(FPSSearchObj oObj) {
        return m_oCall.call("SearchWSQ", oObj);
    }

    public int SearchQueueWSQ(FPSSearchObj oObj) {
        return m_oCall.call("SearchQueueWSQ", oObj);
    }

    public int SearchActivate(FPSActivateObj oObj) {
        return m_oCall.call("SearchActivate", oObj);
    }

    public int SearchResultsMulti(FPSSearchResultsMultiObj oObj) {
        return m_oCall.call("SearchResultsMulti", oObj);
    }

    public int SearchResultDataReturn(FPSSearchResultDataReturnObj oObj) {
        return m_oCall.call("SearchResultDataReturn", oObj);
    }

    public int ReviewStatusSet(FPSReviewStatusSetObj oObj) {
        return m_oCall.call("ReviewStatusSet", oObj);
    }

    public int ReviewCommentSet(FPSReviewCommentSetObj oObj) {
        return m_oCall.call("ReviewCommentSet", oObj);
    }

    public int Login(FPSLoginObj oObj) {
        return m_oCall.call("Login", oObj);
    }

    public int UserFingerVerify(FPSUserFingerVerifyObj oObj) {
        return m_oCall.call("UserFingerVerify", oObj);
    }

    public int PasswordChange(FPSPasswordChangeObj oObj) {
        return m_oCall.call("PasswordChange", oObj);
    }
}
