/*
 * Holds ad requests in a list until two things are both true: the screen is resumed and the
 * subclass reports its player stopped. Then it runs them in the order they were added.
 * addAdRequest and onResume both try to drain the list, and onPause blocks any run until the next
 * resume. Subclasses supply isPlayerStopped and getMyName, and build their requests with the
 * injected controllers.
 */
package com.mirabex.tunekast3.activities;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivity;

/**
 * Activity that shows ads. Ad requests are kept until the screen is resumed and the player is
 * stopped, so that no ad plays over the app's audio or video.
 */
public abstract class BaseAdActivity extends RoboActivity {
    @Inject
    protected InterstitialController interstitialController;
    @Inject
    protected AudioServiceController audioServiceController;
    private final List<Runnable> adRequests = new ArrayList<Runnable>();
    private boolean resumed;

    /**
     * Keeps the request and runs it as soon as the screen is resumed with the player stopped.
     */
    protected void addAdRequest(Runnable request) {
        adRequests.add(request);
        runAdRequests();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        runAdRequests();
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so a request added while the screen pauses is kept for the
        // next resume.
        resumed = false;
        super.onPause();
    }

    private void runAdRequests() {
        if (!resumed || adRequests.isEmpty() || !isPlayerStopped()) {
            return;
        }
        // The list is copied and cleared before running. A request that calls addAdRequest then
        // adds to the emptied list instead of changing the one being iterated.
        List<Runnable> requests = new ArrayList<Runnable>(adRequests);
        adRequests.clear();
        for (Runnable request : requests) {
            request.run();
        }
    }

    protected abstract boolean isPlayerStopped();

    protected abstract String getMyName();
}
