/*
 * Holds the state of one capture and its search as plain fields with getters and setters. It is
 * Serializable so it can travel between screens as the "Transaction" intent extra. Per-result-type
 * state lives in five parallel arrays indexed by result type; setNumResultTypes sizes them
 * together, while each array setter replaces one array alone and leaves the count unchanged. The
 * aggregate methods read those arrays for total hits, the pending count, whether any type failed,
 * and a joined error text. Fields start as empty strings, zeros, false and zero-length arrays, so
 * a fresh object reports 0 hits and no errors.
 */
package com.nortatec.android.mobileidsentry;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * One capture and its search: the fields MainActivity, the list and the display screens read,
 * with per-result-type pending flags, hit counts, success flags, error texts and possible-hit
 * counts. Dates not yet set are new Date(0).
 */
public class Transaction implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes forms serialized with the old id
     * fail to read.
     */
    private static final long serialVersionUID = 1L;

    private String m_sKey = "";
    private String m_sMoniker = "";
    private String m_sDescription = "";
    private String m_sName = "";
    private String m_sSearchKey = "";
    private String m_sErrorMsg = "";
    private Date m_dDTCaptured = new Date(0);
    private Date m_dDTSendStart = new Date(0);
    private Date m_dDTSendComplete = new Date(0);
    private Date m_dDTResponse = new Date(0);
    private Date m_dDTResponseComplete = new Date(0);
    private boolean m_bSent = false;
    private boolean m_bError = false;
    private boolean m_bResponseComplete = false;
    private boolean m_bNewHit = false;
    private boolean m_bSendReviewToServer = false;
    private int m_iFinger1 = 0;
    private int m_iFinger2 = 0;
    private String m_sFinger1FileNameBMP = "";
    private String m_sFinger1FileNameWSQ = "";
    private String m_sFinger2FileNameBMP = "";
    private String m_sFinger2FileNameWSQ = "";
    private String m_sAssociationFrontViewFileName = "";
    /**
     * Set only by setNumResultTypes, so it can differ from the array lengths after one of the
     * array setters runs.
     */
    private int m_iNumResultTypes = 0;
    private boolean[] m_bPending = new boolean[0];
    private int[] m_iNumHits = new int[0];
    private boolean[] m_bResultTypeSuccess = new boolean[0];
    private String[] m_sResultTypeErrorStr = new String[0];
    private int[] m_iNumPossibleHits = new int[0];
    /**
     * Numeric review status, set in ReviewActivity from the values passed to that screen.
     */
    private int m_iReviewStatusVal = 0;
    private String m_sReviewComment = "";

    public String getKey() { return m_sKey; }
    public void setKey(String value) { m_sKey = value; }
    public String getMoniker() { return m_sMoniker; }
    public void setMoniker(String value) { m_sMoniker = value; }
    public String getDescription() { return m_sDescription; }
    public void setDescription(String value) { m_sDescription = value; }
    public String getName() { return m_sName; }
    public void setName(String value) { m_sName = value; }
    public String getSearchKey() { return m_sSearchKey; }
    public void setSearchKey(String value) { m_sSearchKey = value; }
    public String getErrorMsg() { return m_sErrorMsg; }
    public void setErrorMsg(String value) { m_sErrorMsg = value; }
    public Date getDTCaptured() { return m_dDTCaptured; }
    public void setDTCaptured(Date value) { m_dDTCaptured = value; }
    public Date getDTSendStart() { return m_dDTSendStart; }
    public void setDTSendStart(Date value) { m_dDTSendStart = value; }
    public Date getDTSendComplete() { return m_dDTSendComplete; }
    public void setDTSendComplete(Date value) { m_dDTSendComplete = value; }
    public Date getDTResponse() { return m_dDTResponse; }
    public void setDTResponse(Date value) { m_dDTResponse = value; }
    public Date getDTResponseComplete() { return m_dDTResponseComplete; }
    public void setDTResponseComplete(Date value) { m_dDTResponseComplete = value; }
    public boolean getSent() { return m_bSent; }
    public void setSent(boolean value) { m_bSent = value; }
    public boolean getError() { return m_bError; }
    public void setError(boolean value) { m_bError = value; }
    public boolean getResponseComplete() { return m_bResponseComplete; }
    public void setResponseComplete(boolean value) { m_bResponseComplete = value; }
    public boolean getNewHit() { return m_bNewHit; }
    public void setNewHit(boolean value) { m_bNewHit = value; }
    public boolean getSendReviewToServer() { return m_bSendReviewToServer; }
    public void setSendReviewToServer(boolean value) { m_bSendReviewToServer = value; }
    public int getFinger1() { return m_iFinger1; }
    public void setFinger1(int value) { m_iFinger1 = value; }
    public int getFinger2() { return m_iFinger2; }
    public void setFinger2(int value) { m_iFinger2 = value; }
    public String getFinger1FileNameBMP() { return m_sFinger1FileNameBMP; }
    public void setFinger1FileNameBMP(String value) { m_sFinger1FileNameBMP = value; }
    public String getFinger1FileNameWSQ() { return m_sFinger1FileNameWSQ; }
    public void setFinger1FileNameWSQ(String value) { m_sFinger1FileNameWSQ = value; }
    public String getFinger2FileNameBMP() { return m_sFinger2FileNameBMP; }
    public void setFinger2FileNameBMP(String value) { m_sFinger2FileNameBMP = value; }
    public String getFinger2FileNameWSQ() { return m_sFinger2FileNameWSQ; }
    public void setFinger2FileNameWSQ(String value) { m_sFinger2FileNameWSQ = value; }
    public String getAssociationFrontViewFileName() { return m_sAssociationFrontViewFileName; }
    public void setAssociationFrontViewFileName(String value) { m_sAssociationFrontViewFileName = value; }
    public boolean[] getPending() { return m_bPending; }
    public void setPending(boolean[] value) { m_bPending = value; }
    public int[] getNumHits() { return m_iNumHits; }
    public void setNumHits(int[] value) { m_iNumHits = value; }
    public boolean[] getResultTypeSuccess() { return m_bResultTypeSuccess; }
    public void setResultTypeSuccess(boolean[] value) { m_bResultTypeSuccess = value; }
    public String[] getResultTypeErrorStr() { return m_sResultTypeErrorStr; }
    public void setResultTypeErrorStr(String[] value) { m_sResultTypeErrorStr = value; }
    public int[] getNumPossibleHits() { return m_iNumPossibleHits; }
    public void setNumPossibleHits(int[] value) { m_iNumPossibleHits = value; }
    public int getReviewStatusVal() { return m_iReviewStatusVal; }
    public void setReviewStatusVal(int value) { m_iReviewStatusVal = value; }
    public String getReviewComment() { return m_sReviewComment; }
    public void setReviewComment(String value) { m_sReviewComment = value; }
    public int getNumResultTypes() { return m_iNumResultTypes; }

    /** Starts the per-result-type state afresh: nothing pending, no hits, no errors. */
    public void setNumResultTypes(int value) {
        m_iNumResultTypes = value;
        // A count of 0 gives empty arrays, so every aggregate below then reports nothing pending,
        // no hits and no errors.
        m_bPending = new boolean[value];
        m_iNumHits = new int[value];
        m_bResultTypeSuccess = new boolean[value];
        // Each type starts as a success with an empty error text, so areAnyError is false and
        // getAllErrorStr is "" until a type is marked failed.
        Arrays.fill(m_bResultTypeSuccess, true);
        m_sResultTypeErrorStr = new String[value];
        Arrays.fill(m_sResultTypeErrorStr, "");
        m_iNumPossibleHits = new int[value];
    }

    /**
     * Sum over all result types, so {2, 0, 1} gives 3; DisplayRecordActivity asks for hits 1 up to
     * this number.
     */
    public int getTotalHitCount() {
        int iTotal = 0;
        for (int iHits : m_iNumHits) iTotal += iHits;
        return iTotal;
    }

    public int getCountPending() {
        int iCount = 0;
        for (boolean bPending : m_bPending) if (bPending) iCount++;
        return iCount;
    }

    /**
     * True when at least one type is no longer pending: with {true, false, true} the count is 2,
     * which is below 3. With no result types it is false, since 0 is not below 0.
     */
    public boolean areAnyNotPending() {
        return getCountPending() < m_bPending.length;
    }

    /**
     * Reads only the success flags; the error texts play no part.
     */
    public boolean areAnyError() {
        for (boolean bSuccess : m_bResultTypeSuccess) if (!bSuccess) return true;
        return false;
    }

    public String getAllErrorStr() {
        StringBuilder oErrors = new StringBuilder();
        // Stops at the shorter of the two arrays, since the setters can leave them with different
        // lengths. Success {true, false, false} with texts {"", "A", "B"} gives "A; B".
        for (int i = 0; i < m_bResultTypeSuccess.length && i < m_sResultTypeErrorStr.length; i++) {
            if (!m_bResultTypeSuccess[i]) {
                if (oErrors.length() > 0) oErrors.append("; ");
                oErrors.append(m_sResultTypeErrorStr[i]);
            }
        }
        return oErrors.toString();
    }
}
