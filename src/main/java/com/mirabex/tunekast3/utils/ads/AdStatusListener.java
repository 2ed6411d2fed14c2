package com.mirabex.tunekast3.utils.ads;

/**
 * Told of each status (see {@link Status}) that an ad request goes through.
 */
public interface AdStatusListener {
    /**
     * Answer to {@link Status#RECEIVED}: display the received ad.
     */
    int DISPLAY = 101;
    /**
     * Answer to any other status, or to {@link Status#RECEIVED} when the ad is not to be shown.
     */
    int DO_NOTHING = 100;

    int onStatusChanged(int status, Object... params);
}
