package com.calsalor;

/**
 * An error that the sign-in/photo service's answer reports: its message, error type and code.
 */
public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String mErrorType;
    private final int mErrorCode;

    public FacebookError(String message, String errorType, int errorCode) {
        super(message);
        mErrorType = errorType;
        mErrorCode = errorCode;
    }

    public String getErrorType() {
        return mErrorType;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
