// Stand-in for Fast Android Networking's ANError: a small working replacement of the members this
// app calls. errorCode is the HTTP status when the server answered one, else 0.
package com.androidnetworking.error;

public class ANError extends Exception {

    private final int errorCode;

    public ANError(String message) {
        this(message, 0);
    }

    public ANError(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
