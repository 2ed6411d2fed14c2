/*
 * Robolectric tests of VideoActivity's preroll flow. Each test starts the activity through launch,
 * which builds the intent, runs the lifecycle with setup and drains the main looper. Posted work
 * and the ad's callbacks have therefore happened before the assertions. The tests check whether an
 * ad dialog appears, whether the VideoView was given the episode URI, the preroll time stored in
 * the ad preferences, the log lines of a failed request, and the results and broadcasts around
 * playback.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    private static final String URI = "http://localhost/episode.mp4";

    /**
     * A null type leaves PREROLL_VIDEO_TYPE out of the intent, so the activity's default applies.
     * The tests expect that default to show a preroll on every launch.
     */
    private static ActivityController<VideoActivity> launch(String uri, Integer type, int resetTimeout,
                                                            boolean finishOnCompletion) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
        intent.putExtra(VideoActivity.URI_PARAMETER, uri);
        intent.putExtra(VideoActivity.FINISH_ON_COMPLETION_PARAMETER, finishOnCompletion);
        if (type != null) {
            intent.putExtra(VideoActivity.PREROLL_VIDEO_TYPE, type);
        }
        intent.putExtra(VideoActivity.PREROLL_VIDEO_RESET_TIMEOUT, resetTimeout);
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        // Runs tasks the activity posted during creation, so the ad or the video has started
        // before launch returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Null while the VideoView was given no URI, so the tests use it as a check that the video has
     * not started.
     */
    private static String playing(VideoActivity activity) {
        VideoView videoView = activity.findViewById(R.id.video_view);
        return shadowOf(videoView).getVideoURIString();
    }

    private static long storedPrerollTime(VideoActivity activity) {
        // Read through the injected singleton controller, so every activity launched in one test
        // sees the same stored value.
        return activity.interstitialController.prefs().videoEpisodePreRollVideoLastPlayTime().get();
    }

    private static void closeAd(Dialog ad) {
        ((AlertDialog) ad).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void prerollEveryTimePlaysTheVideoWhenTheAdIsClosed() {
        VideoActivity activity = launch(URI, null, 0, false).get();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertNull(playing(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.video_close).getVisibility());
        // Back is ignored while the preroll ad is up.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Closing the ad starts the episode and shows the close control. In this mode no preroll
        // time is recorded, so it stays 0.
        closeAd(ad);
        assertEquals(URI, playing(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_close).getVisibility());
        assertEquals(0L, storedPrerollTime(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void delayedPrerollIsShownOnlyWhenTheResetTimeoutHasPassed() throws InterruptedException {
        // Type 0 with a 300 ms reset timeout shows an ad on the first launch because nothing is
        // stored yet. Closing it stores a positive time.
        VideoActivity first = launch(URI, 0, 300, false).get();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertNull(playing(first));
        closeAd(ad);
        assertTrue(storedPrerollTime(first) > 0);

        // Launched again within 300 ms, the episode plays at once and no new dialog is created.
        VideoActivity second = launch(URI, 0, 300, false).get();
        assertEquals(URI, playing(second));
        assertSame(ad, ShadowDialog.getLatestDialog());

        // Some time passes after the stored close time before the third launch, which uses type 1
        // and a 0 timeout and is expected to show a new ad.
        Thread.sleep(2);
        VideoActivity third = launch(URI, 1, 0, false).get();
        assertNull(playing(third));
        assertNotSame(ad, ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineRetriesThePlaceThenPlaysWithNoProviderLeft() {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, StandInInterstitial.load reports a failure to receive.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        VideoActivity activity = launch(URI, null, 0, false).get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(URI, playing(activity));
        // LogFactory tags each line with the class's simple name. The last two lines show the
        // failure and then the exhausted place, so the activity must have asked again with the
        // same place before starting the episode.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("InterstitialController");
        assertTrue(logs.get(logs.size() - 2).msg.startsWith("Fail to receive"));
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("NO_MORE_PROVIDERS"));
    }

    @Test
    public void otherTypesPlayAtOnceAndAnEmptyUriFinishes() {
        // Type 5 skips the preroll: the episode plays at once with no dialog.
        VideoActivity activity = launch(URI, 5, 0, false).get();
        assertEquals(URI, playing(activity));
        assertNull(ShadowDialog.getLatestDialog());

        // An empty URI makes the activity finish during launch.
        assertTrue(launch("", 5, 0, false).get().isFinishing());
    }

    @Test
    public void playbackEndsAsAsked() {
        // Collects local start and stop broadcasts in the order they arrive.
        final List<String> local = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(VideoActivity.VIDEO_START_ACTION);
        filter.addAction(VideoActivity.VIDEO_STOP_ACTION);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction());
            }
        }, filter);

        ActivityController<VideoActivity> stays = launch(URI, 5, 0, false);
        VideoView videoView = stays.get().findViewById(R.id.video_view);
        // The activity itself is registered as the VideoView's error listener.
        assertSame(stays.get(), shadowOf(videoView).getOnErrorListener());
        // A null player is enough here. Being prepared hides the progress bar and the text view.
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, stays.get().findViewById(R.id.video_progressbar).getVisibility());
        assertEquals(View.GONE, stays.get().findViewById(R.id.video_textview).getVisibility());
        // Completion sets RESULT_OK but does not finish when finishOnCompletion is false. Only the
        // start broadcast has been sent so far.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(Activity.RESULT_OK, shadowOf(stays.get()).getResultCode());
        assertFalse(stays.get().isFinishing());
        assertEquals(List.of(VideoActivity.VIDEO_START_ACTION), local);

        // The close control finishes the activity. The stop broadcast follows only once it is
        // paused and the looper drained.
        stays.get().findViewById(R.id.video_close).performClick();
        assertTrue(stays.get().isFinishing());
        stays.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VideoActivity.VIDEO_STOP_ACTION, local.get(1));

        // With finishOnCompletion true, completion finishes the activity.
        VideoActivity finishes = launch(URI, 5, 0, true).get();
        videoView = finishes.findViewById(R.id.video_view);
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(finishes.isFinishing());
    }
}
