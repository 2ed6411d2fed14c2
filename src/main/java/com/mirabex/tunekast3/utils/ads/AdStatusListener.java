/*
 * InterstitialController reports each ad status through this callback, with the place as the
 * parameter. The returned int matters only for RECEIVED.
 */
package com.mirabex.tunekast3.utils.ads;

/**
 * Told of each status (see {@link Status}) that an ad request goes through.
 */
public interface AdStatusListener {
    /**
     * Answer to {@link Status#RECEIVED}: display the received ad. Any other answer, 100 as a rule,
     * leaves it undisplayed.
     */
    int DISPLAY = 101;

    int onStatusChanged(int status, Object... params);
}
