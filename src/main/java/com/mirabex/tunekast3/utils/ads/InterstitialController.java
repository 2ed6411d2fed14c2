/*
 * Each createInterstitial call runs one interstitial request. It takes the place's next untried
 * provider, logs the request and loads a StandInInterstitial whose callbacks become Status codes
 * for the listener. On RECEIVED the listener decides whether the ad is shown. A failure is not
 * retried here: the caller must call again with the same place to move on, and gets
 * NO_MORE_PROVIDERS once every provider in PROVIDERS is marked tried. AdPrefs wraps one private
 * preferences file, opened at construction and shared by all users of this singleton.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.controllers.AdManager;

import java.util.Collections;
import java.util.List;

import standin.adnetwork.StandInInterstitial;

/**
 * Requests interstitial ads for the app's ad places from the ad providers, one provider after
 * another, and tells a listener each {@link Status} on the way.
 */
@Singleton
public class InterstitialController {
    /**
     * The ad providers, in the order they are asked. The stand-in ad network is the only one here.
     */
    private static final List<String> PROVIDERS = Collections.singletonList(StandInInterstitial.NETWORK);

    private final AdPrefs prefs;

    @Inject
    public InterstitialController(Application application) {
        // The file persists across activity launches, so a value set by one screen is seen by the
        // next.
        prefs = new AdPrefs(application.getSharedPreferences("ad_prefs", Context.MODE_PRIVATE));
    }

    public AdPrefs prefs() {
        return prefs;
    }

    public AdManager.AdInterstitialPlace createAdInterstitialPlace(String name, String type, Activity activity) {
        return new AdManager.AdInterstitialPlace(name, type, activity);
    }

    /**
     * Asks the next provider that the place has not tried for an ad. The listener gets
     * {@link Status#RECEIVED} and, if it answers {@link AdStatusListener#DISPLAY}, the ad is shown
     * ({@link Status#STARTED}, then {@link Status#CLOSED} when the user closes it); or
     * {@link Status#FAILED_TO_RECEIVE} or {@link Status#FAILED_TO_SHOW}; or
     * {@link Status#NO_MORE_PROVIDERS} when the place has tried them all.
     */
    public void createInterstitial(final AdManager.AdInterstitialPlace place, final AdStatusListener listener) {
        // The provider is marked tried before loading, so even a successful request uses it up for
        // this place. With the one provider, a second call for the same place goes straight to
        // NO_MORE_PROVIDERS.
        String provider = place.nextUntriedProvider(PROVIDERS);
        if (provider == null) {
            listener.onStatusChanged(Status.NO_MORE_PROVIDERS, place);
            return;
        }
        LogFactory.get().i(InterstitialController.class, "request " + place.getType() + " interstitial at "
                + place.getName() + " from " + provider);
        // StandInInterstitial as shown calls back from inside load. The listener can get RECEIVED,
        // and STARTED, before this method returns.
        new StandInInterstitial(place.getActivity(), new StandInInterstitial.Listener() {
            @Override
            public void onReceived(StandInInterstitial interstitial) {
                // Only an exact DISPLAY answer shows the ad. Any other value drops the received
                // ad, and no further status follows for this request.
                if (listener.onStatusChanged(Status.RECEIVED, place) == AdStatusListener.DISPLAY) {
                    interstitial.show();
                }
            }

            @Override
            public void onFailedToReceive() {
                listener.onStatusChanged(Status.FAILED_TO_RECEIVE, place);
            }

            @Override
            public void onShown() {
                listener.onStatusChanged(Status.STARTED, place);
            }

            @Override
            public void onFailedToShow() {
                listener.onStatusChanged(Status.FAILED_TO_SHOW, place);
            }

            @Override
            public void onClosed() {
                listener.onStatusChanged(Status.CLOSED, place);
            }
        }).load();
    }

    /**
     * The ad preferences.
     */
    public static class AdPrefs {
        private final SharedPreferences preferences;

        AdPrefs(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        /**
         * When the last preroll before a video was closed, in milliseconds.
         */
        public LongPref videoEpisodePreRollVideoLastPlayTime() {
            // Each call builds a new LongPref over the same key, so all instances read and write
            // one stored value.
            return new LongPref(preferences, "videoEpisodePreRollVideoLastPlayTime");
        }
    }

    /**
     * One long value of a preferences file, 0 while it was never stored.
     */
    public static class LongPref {
        private final SharedPreferences preferences;
        private final String key;

        LongPref(SharedPreferences preferences, String key) {
            this.preferences = preferences;
            this.key = key;
        }

        public Long get() {
            return preferences.getLong(key, 0L);
        }

        public void set(long value) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a get right after set sees the new value.
            preferences.edit().putLong(key, value).apply();
        }
    }
}
