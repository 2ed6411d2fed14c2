/*
 * Int codes for ad request statuses, as passed to AdStatusListener.onStatusChanged, plus a helper
 * that names them for logs. The codes are not contiguous, so print falls back to UNKNOWN(n) for
 * any value not defined here; print(3) gives UNKNOWN(3).
 */
package com.mirabex.tunekast3.utils.ads;

/**
 * Status codes of an ad request.
 */
public final class Status {
    public static final int RECEIVED = 1;
    public static final int FAILED_TO_RECEIVE = 2;
    public static final int FAILED_TO_SHOW = 4;
    public static final int STARTED = 5;
    public static final int CLOSED = 6;
    public static final int NO_MORE_PROVIDERS = 9;

    private Status() {
    }

    /**
     * Name of a status code, for logs.
     */
    public static String print(int status) {
        switch (status) {
            case RECEIVED:
                return "RECEIVED";
            case FAILED_TO_RECEIVE:
                return "FAILED_TO_RECEIVE";
            case FAILED_TO_SHOW:
                return "FAILED_TO_SHOW";
            case STARTED:
                return "STARTED";
            case CLOSED:
                return "CLOSED";
            case NO_MORE_PROVIDERS:
                return "NO_MORE_PROVIDERS";
            default:
                return "UNKNOWN(" + status + ")";
        }
    }
}
