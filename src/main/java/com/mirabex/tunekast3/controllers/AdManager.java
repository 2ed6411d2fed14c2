/*
 * Holds AdInterstitialPlace, the record that InterstitialController builds for a place and passes
 * back to status listeners. Each instance remembers which providers it has asked, so repeated
 * requests for one place move down the provider list.
 */
package com.mirabex.tunekast3.controllers;

import android.app.Activity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdManager {
    /**
     * A place in the app where an interstitial ad is shown, and the ad providers it has tried.
     */
    public static class AdInterstitialPlace {
        private final String name;
        private final String type;
        private final Activity activity;
        /**
         * Only grows, and no method here clears it, so once every provider is in it the place
         * stays exhausted.
         */
        private final Set<String> triedProviders = new HashSet<String>();

        public AdInterstitialPlace(String name, String type, Activity activity) {
            this.name = name;
            this.type = type;
            this.activity = activity;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public Activity getActivity() {
            return activity;
        }

        /**
         * Marks the first of the given providers that this place has not tried yet as tried, and
         * returns it; null when all of them were tried.
         */
        public String nextUntriedProvider(List<String> providers) {
            for (String provider : providers) {
                // Set.add returns false for a provider already present, so one call both checks
                // and marks it. With providers [A, B] and A already tried, A is skipped and B is
                // stored and returned.
                if (triedProviders.add(provider)) {
                    return provider;
                }
            }
            return null;
        }
    }
}
