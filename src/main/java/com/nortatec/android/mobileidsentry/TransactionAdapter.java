/*
 * Turns each Transaction into one list row made of plain views: a thin gray divider, then one cell
 * per result type coloured by its state, then optional Name and capture-date cells, then a closing
 * divider. The column count, the labels and the optional columns come from setters that the caller
 * uses before the list draws; the setters only store values, and nothing here tells the list to
 * redraw. describeResult gives each state cell its text, and resultColor picks the colour by
 * matching that text, so the two must change together.
 */
package com.nortatec.android.mobileidsentry;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row a transaction, with the columns of the header that MainActivity.doScreenSetup builds:
 * each result type's state, then the Name unless hidden, then the capture date when shown. A new
 * hit is drawn bold until it is opened.
 */
public class TransactionAdapter extends BaseAdapter {
    /**
     * Width in pixels of each gray divider view, since LayoutParams sizes are raw pixels.
     */
    private static final int DIVIDER_WIDTH = 4;
    /**
     * Cell backgrounds per state; resultColor maps each describeResult text to one of these, and
     * Sending is the fallback.
     */
    private static final int COLOR_SENDING = Color.rgb(0xE0, 0xE0, 0xE0);
    private static final int COLOR_PENDING = Color.rgb(0xFF, 0xF5, 0x9D);
    private static final int COLOR_NOHIT = Color.rgb(0xA5, 0xD6, 0xA7);
    private static final int COLOR_HIT = Color.rgb(0xEF, 0x9A, 0x9A);
    private static final int COLOR_POSSIBLEHIT = Color.rgb(0xFF, 0xCC, 0x80);
    private static final int COLOR_ERROR = Color.rgb(0x90, 0xA4, 0xAE);

    private final Context m_oContext;
    private ArrayList<Transaction> m_oTransactions;
    /**
     * Sets how many state cells each row has; it need not match m_sResultTypes, which only
     * supplies screen-reader labels for as many types as it holds.
     */
    private int m_iNumResultTypes = 0;
    private String[] m_sResultTypes = new String[0];
    private boolean m_bHideNameColumn = false;
    private boolean m_bShowDateColumn = false;

    public TransactionAdapter(Context context, ArrayList<Transaction> oTransactions) {
        m_oContext = context;
        m_oTransactions = oTransactions;
    }

    public void updateData(ArrayList<Transaction> oTransactions) {
        m_oTransactions = oTransactions;
    }

    public void setNumResultTypes(int iNumResultTypes) {
        m_iNumResultTypes = iNumResultTypes;
    }

    public void setResultTypes(String[] sResultTypes) {
        m_sResultTypes = sResultTypes;
    }

    public void setHideNameColumn(boolean bHideNameColumn) {
        m_bHideNameColumn = bHideNameColumn;
    }

    public void setShowDateColumn(boolean bShowDateColumn) {
        m_bShowDateColumn = bShowDateColumn;
    }

    @Override
    public int getCount() {
        return m_oTransactions.size();
    }

    @Override
    public Object getItem(int position) {
        return m_oTransactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For two result types, with the name shown and the date hidden, the children come out as
        // divider, A, divider, B, divider, Name, divider.
        Transaction oTransaction = m_oTransactions.get(position);
        LinearLayout oRow = new LinearLayout(m_oContext);
        oRow.setOrientation(LinearLayout.HORIZONTAL);

        addDivider(oRow);
        for (int i = 0; i < m_iNumResultTypes; i++) {
            TextView oCell = addCell(oRow, oTransaction, describeResult(oTransaction, i));
            oCell.setBackgroundColor(resultColor(oTransaction, i));
            // A screen reader hears text such as "Type: HIT (2)"; result types past the end of the
            // labels array get no description.
            if (i < m_sResultTypes.length) oCell.setContentDescription(m_sResultTypes[i] + ": " + oCell.getText());
            // No divider follows the last state cell here, because the name, the date or the
            // closing divider supplies one.
            if (i < m_iNumResultTypes - 1) addDivider(oRow);
        }
        if (!m_bHideNameColumn) {
            addDivider(oRow);
            addCell(oRow, oTransaction, oTransaction.getName());
        }
        if (m_bShowDateColumn) {
            addDivider(oRow);
            // DTCaptured is shown as month/day with 24-hour time, for example 3/7 14:05.
            addCell(oRow, oTransaction, DateFormat.format("M/d HH:mm", oTransaction.getDTCaptured()));
        }
        addDivider(oRow);
        return oRow;
    }

    /** One result type's state as the list and the record screen show it. */
    static String describeResult(Transaction oTransaction, int i) {
        // The checks run in order: first unsent (the whole row shows Error or Sending), then
        // pending, including any index past the pending array, then failure, then the counts.
        if (!oTransaction.getSent()) return oTransaction.getError() ? "Error" : "Sending";
        if (i >= oTransaction.getPending().length || oTransaction.getPending()[i]) return "Pending";
        if (!oTransaction.getResultTypeSuccess()[i]) return "Error";
        int iHits = oTransaction.getNumHits()[i];
        int iPossibleHits = oTransaction.getNumPossibleHits()[i];
        if (iHits == 0) return "No Hit";
        // Hits 2 with possible 3 gives "Possible (3)"; hits 3 with possible 1 falls through to
        // "HIT (3) 1 possible", and hits 3 with no possibles gives "HIT (3)".
        if (iPossibleHits >= iHits) return "Possible (" + iPossibleHits + ")";
        return "HIT (" + iHits + ")" + (iPossibleHits > 0 ? " " + iPossibleHits + " possible" : "");
    }

    private int resultColor(Transaction oTransaction, int i) {
        String sState = describeResult(oTransaction, i);
        // Matching is by prefix or by exact text, so any wording change in describeResult must
        // keep these strings.
        if (sState.startsWith("HIT")) return COLOR_HIT;
        if (sState.startsWith("Possible")) return COLOR_POSSIBLEHIT;
        if (sState.equals("No Hit")) return COLOR_NOHIT;
        if (sState.equals("Pending")) return COLOR_PENDING;
        if (sState.equals("Error")) return COLOR_ERROR;
        return COLOR_SENDING;
    }

    private TextView addCell(LinearLayout oRow, Transaction oTransaction, CharSequence sText) {
        TextView oCell = new TextView(m_oContext);
        // Zero width with weight 1 makes every text cell take an equal share of the row, whatever
        // the length of its text.
        LinearLayout.LayoutParams oLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        oLayoutParams.weight = 1;
        oCell.setLayoutParams(oLayoutParams);
        oCell.setPadding(4, 12, 4, 12);
        oCell.setTextColor(Color.BLACK);
        oCell.setText(sText);
        // A new hit bolds every cell of the row, not only the state cells.
        if (oTransaction.getNewHit()) oCell.setTypeface(Typeface.DEFAULT_BOLD);
        oRow.addView(oCell);
        return oCell;
    }

    private void addDivider(LinearLayout oRow) {
        View oView = new View(m_oContext);
        // MATCH_PARENT height lets the divider fill the row's height.
        oView.setLayoutParams(new LinearLayout.LayoutParams(DIVIDER_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT));
        oView.setBackgroundColor(Color.LTGRAY);
        oRow.addView(oView);
    }
}
