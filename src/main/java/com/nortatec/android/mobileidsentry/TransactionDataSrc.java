/*
 * Persists Transaction objects in one SQLite table keyed by Key, with one column per field: dates
 * are stored as epoch milliseconds, flags as 0 or 1, and the per-result-type arrays as JSON array
 * text. Open must succeed before any other call, because it sets the database handle the rest use;
 * without it each call fails into its catch. values and read are the two directions of this
 * mapping and must list the same columns. read sizes the arrays by the count given to
 * setNumResultTypes, so that call must come before RetrieveAll.
 */
package com.nortatec.android.mobileidsentry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Date;

/**
 * The local SQLite store of transactions, one row each with every field; per-result-type arrays
 * are kept as JSON text. Each call returns 0 on success, otherwise 1 with getLastError().
 */
public class TransactionDataSrc {
    /**
     * Version 1 means onCreate builds the table on first open; onUpgrade runs only when this
     * number rises.
     */
    private static final String DATABASE_NAME = "transactions.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "transactions";

    private final SQLiteOpenHelper m_oHelper;
    private SQLiteDatabase m_oDatabase;
    private int m_iNumResultTypes = 0;
    /**
     * Holds the message of the most recent failure only; a later success does not clear it.
     */
    private String m_sLastError = "";

    public TransactionDataSrc(Context context) {
        m_oHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Key is the primary key, so no two rows can share one; the five array columns are
                // TEXT holding JSON.
                db.execSQL("CREATE TABLE " + TABLE + " (Key TEXT PRIMARY KEY, Moniker TEXT, Description TEXT, Name TEXT,"
                        + " SearchKey TEXT, ErrorMsg TEXT, DTCaptured INTEGER, DTSendStart INTEGER, DTSendComplete INTEGER,"
                        + " DTResponse INTEGER, DTResponseComplete INTEGER, Sent INTEGER, Error INTEGER, ResponseComplete INTEGER,"
                        + " NewHit INTEGER, SendReviewToServer INTEGER, Finger1 INTEGER, Finger2 INTEGER, Finger1FileNameBMP TEXT,"
                        + " Finger1FileNameWSQ TEXT, Finger2FileNameBMP TEXT, Finger2FileNameWSQ TEXT,"
                        + " AssociationFrontViewFileName TEXT, Pending TEXT, NumHits TEXT, ResultTypeSuccess TEXT,"
                        + " ResultTypeErrorStr TEXT, NumPossibleHits TEXT, ReviewStatusVal INTEGER, ReviewComment TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Stored rows are read back with this many result types, the server's current count. */
    public void setNumResultTypes(int iNumResultTypes) {
        m_iNumResultTypes = iNumResultTypes;
    }

    public String getLastError() {
        return m_sLastError;
    }

    public int Open() {
        try {
            // getWritableDatabase creates the file and runs onCreate on first use; a failure
            // leaves m_oDatabase unset.
            m_oDatabase = m_oHelper.getWritableDatabase();
            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (Open): " + ex.getMessage();
            return 1;
        }
    }

    /** Fills the list with every stored transaction, newest first. */
    public int RetrieveAll(ArrayList<Transaction> oTransactions) {
        // DTCaptured holds epoch milliseconds, so descending order puts the latest capture first;
        // try-with-resources closes the cursor even on error.
        try (Cursor oCursor = m_oDatabase.query(TABLE, null, null, null, null, null, "DTCaptured DESC")) {
            // The list is cleared only after the query succeeds; if read fails partway, the list
            // keeps the rows read before the failure.
            oTransactions.clear();
            while (oCursor.moveToNext()) {
                oTransactions.add(read(oCursor));
            }
            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (RetrieveAll): " + ex.getMessage();
            return 1;
        }
    }

    public int Insert(Transaction oTransaction) {
        try {
            // insertOrThrow raises on a duplicate Key, so inserting an existing transaction again
            // returns 1 and does not overwrite the row.
            m_oDatabase.insertOrThrow(TABLE, null, values(oTransaction));
            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (Insert): " + ex.getMessage();
            return 1;
        }
    }

    public int Update(Transaction oTransaction) {
        try {
            // Rewrites every column of the row with this Key; a Key with no row matches nothing
            // and still returns 0.
            m_oDatabase.update(TABLE, values(oTransaction), "Key = ?", new String[] {oTransaction.getKey()});
            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (Update): " + ex.getMessage();
            return 1;
        }
    }

    public int Delete(Transaction oTransaction) {
        try {
            // A Key with no row deletes nothing and still returns 0.
            m_oDatabase.delete(TABLE, "Key = ?", new String[] {oTransaction.getKey()});
            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (Delete): " + ex.getMessage();
            return 1;
        }
    }

    public int Truncate() {
        try {
            // A null where clause deletes every row; the table itself stays.
            m_oDatabase.delete(TABLE, null, null);
            return 0;
        } catch (Exception ex) {
            m_sLastError = "Error (Truncate): " + ex.getMessage();
            return 1;
        }
    }

    /**
     * Anything thrown here, such as for a null date or a null array, reaches the caller's catch
     * and becomes a returned 1.
     */
    private static ContentValues values(Transaction oTransaction) throws Exception {
        ContentValues oValues = new ContentValues();
        oValues.put("Key", oTransaction.getKey());
        oValues.put("Moniker", oTransaction.getMoniker());
        oValues.put("Description", oTransaction.getDescription());
        oValues.put("Name", oTransaction.getName());
        oValues.put("SearchKey", oTransaction.getSearchKey());
        oValues.put("ErrorMsg", oTransaction.getErrorMsg());
        // getTime gives epoch milliseconds, which read turns back into a Date.
        oValues.put("DTCaptured", oTransaction.getDTCaptured().getTime());
        oValues.put("DTSendStart", oTransaction.getDTSendStart().getTime());
        oValues.put("DTSendComplete", oTransaction.getDTSendComplete().getTime());
        oValues.put("DTResponse", oTransaction.getDTResponse().getTime());
        oValues.put("DTResponseComplete", oTransaction.getDTResponseComplete().getTime());
        // ContentValues stores a Boolean as 1 or 0, and read compares it against 0.
        oValues.put("Sent", oTransaction.getSent());
        oValues.put("Error", oTransaction.getError());
        oValues.put("ResponseComplete", oTransaction.getResponseComplete());
        oValues.put("NewHit", oTransaction.getNewHit());
        oValues.put("SendReviewToServer", oTransaction.getSendReviewToServer());
        oValues.put("Finger1", oTransaction.getFinger1());
        oValues.put("Finger2", oTransaction.getFinger2());
        oValues.put("Finger1FileNameBMP", oTransaction.getFinger1FileNameBMP());
        oValues.put("Finger1FileNameWSQ", oTransaction.getFinger1FileNameWSQ());
        oValues.put("Finger2FileNameBMP", oTransaction.getFinger2FileNameBMP());
        oValues.put("Finger2FileNameWSQ", oTransaction.getFinger2FileNameWSQ());
        oValues.put("AssociationFrontViewFileName", oTransaction.getAssociationFrontViewFileName());
        // Each array becomes JSON text; for example, pending {true, false} is stored as
        // [true,false].
        oValues.put("Pending", new JSONArray(oTransaction.getPending()).toString());
        oValues.put("NumHits", new JSONArray(oTransaction.getNumHits()).toString());
        oValues.put("ResultTypeSuccess", new JSONArray(oTransaction.getResultTypeSuccess()).toString());
        oValues.put("ResultTypeErrorStr", new JSONArray(oTransaction.getResultTypeErrorStr()).toString());
        oValues.put("NumPossibleHits", new JSONArray(oTransaction.getNumPossibleHits()).toString());
        oValues.put("ReviewStatusVal", oTransaction.getReviewStatusVal());
        oValues.put("ReviewComment", oTransaction.getReviewComment());
        return oValues;
    }

    /**
     * Columns are read by name, so their order in the table does not matter.
     */
    private Transaction read(Cursor oCursor) throws Exception {
        Transaction oTransaction = new Transaction();
        oTransaction.setKey(text(oCursor, "Key"));
        oTransaction.setMoniker(text(oCursor, "Moniker"));
        oTransaction.setDescription(text(oCursor, "Description"));
        oTransaction.setName(text(oCursor, "Name"));
        oTransaction.setSearchKey(text(oCursor, "SearchKey"));
        oTransaction.setErrorMsg(text(oCursor, "ErrorMsg"));
        oTransaction.setDTCaptured(new Date(number(oCursor, "DTCaptured")));
        oTransaction.setDTSendStart(new Date(number(oCursor, "DTSendStart")));
        oTransaction.setDTSendComplete(new Date(number(oCursor, "DTSendComplete")));
        oTransaction.setDTResponse(new Date(number(oCursor, "DTResponse")));
        oTransaction.setDTResponseComplete(new Date(number(oCursor, "DTResponseComplete")));
        oTransaction.setSent(number(oCursor, "Sent") != 0);
        oTransaction.setError(number(oCursor, "Error") != 0);
        oTransaction.setResponseComplete(number(oCursor, "ResponseComplete") != 0);
        oTransaction.setNewHit(number(oCursor, "NewHit") != 0);
        oTransaction.setSendReviewToServer(number(oCursor, "SendReviewToServer") != 0);
        oTransaction.setFinger1((int) number(oCursor, "Finger1"));
        oTransaction.setFinger2((int) number(oCursor, "Finger2"));
        oTransaction.setFinger1FileNameBMP(text(oCursor, "Finger1FileNameBMP"));
        oTransaction.setFinger1FileNameWSQ(text(oCursor, "Finger1FileNameWSQ"));
        oTransaction.setFinger2FileNameBMP(text(oCursor, "Finger2FileNameBMP"));
        oTransaction.setFinger2FileNameWSQ(text(oCursor, "Finger2FileNameWSQ"));
        oTransaction.setAssociationFrontViewFileName(text(oCursor, "AssociationFrontViewFileName"));
        oTransaction.setReviewStatusVal((int) number(oCursor, "ReviewStatusVal"));
        oTransaction.setReviewComment(text(oCursor, "ReviewComment"));

        // Per-result-type state is read back sized to the current number of result types.
        oTransaction.setNumResultTypes(m_iNumResultTypes);
        JSONArray oPending = new JSONArray(text(oCursor, "Pending"));
        JSONArray oNumHits = new JSONArray(text(oCursor, "NumHits"));
        JSONArray oSuccess = new JSONArray(text(oCursor, "ResultTypeSuccess"));
        JSONArray oErrorStr = new JSONArray(text(oCursor, "ResultTypeErrorStr"));
        JSONArray oPossibleHits = new JSONArray(text(oCursor, "NumPossibleHits"));
        // Entries past the end of the stored array get defaults: not pending, zero hits, success,
        // empty error text and zero possibles. Stored NumHits [3,1] read with three result types
        // gives 3, 1, 0; read with one type, only 3 is kept.
        for (int i = 0; i < m_iNumResultTypes; i++) {
            oTransaction.getPending()[i] = oPending.optBoolean(i, false);
            oTransaction.getNumHits()[i] = oNumHits.optInt(i, 0);
            oTransaction.getResultTypeSuccess()[i] = oSuccess.optBoolean(i, true);
            oTransaction.getResultTypeErrorStr()[i] = oErrorStr.optString(i, "");
            oTransaction.getNumPossibleHits()[i] = oPossibleHits.optInt(i, 0);
        }
        return oTransaction;
    }

    /**
     * The lookup is by name; a column absent from the cursor throws IllegalArgumentException,
     * which fails the whole read.
     */
    private static String text(Cursor oCursor, String sColumn) {
        return oCursor.getString(oCursor.getColumnIndexOrThrow(sColumn));
    }

    /**
     * Dates, flags and finger numbers all come through here as long, and callers narrow or compare
     * them as needed.
     */
    private static long number(Cursor oCursor, String sColumn) {
        return oCursor.getLong(oCursor.getColumnIndexOrThrow(sColumn));
    }
}
