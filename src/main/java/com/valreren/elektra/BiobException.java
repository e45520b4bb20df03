/*
 * Checked exception that carries a numeric error code along with a message; getMessage and
 * toString both return only the message, and errorCode returns the code.
 */
package com.valreren.elektra;

 public class BiobException extends Exception
 {
    private static final long serialVersionUID = 3532937967149452703L;
    private String mMsg = "";
    private int mErrorCode = 0;

    public BiobException (int error, String msg) {
        mMsg = msg;
        mErrorCode = error;
    }

    public String getMessage() {
        return mMsg;
    }

    public String toString() {
        return mMsg;
    }

    public int errorCode() {
        return mErrorCode;
    }

 }
