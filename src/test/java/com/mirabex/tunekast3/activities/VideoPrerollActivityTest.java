/*
 * Robolectric tests of VideoPrerollActivity. The activity plays a preroll URI and ends with a
 * global VIDEO_STOP_ACTION broadcast that carries success and displayed flags. lastStop reads the
 * latest such broadcast as success/displayed, with both extras defaulting to true, so a missing
 * extra reads as true. The tests cover playing to completion, a playback error, an empty URI and
 * destroying the activity before completion.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPrerollActivityTest {
    private static final String URI = "http://localhost/preroll.mp4";

    private ActivityController<VideoPrerollActivity> launch(String uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPrerollActivity.class);
        intent.putExtra(VideoPrerollActivity.URI_PARAMETER, uri);
        ActivityController<VideoPrerollActivity> controller =
                Robolectric.buildActivity(VideoPrerollActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static VideoView videoView(VideoPrerollActivity activity) {
        return activity.findViewById(R.id.video_view);
    }

    /** The global stop broadcast's success and displayed extras, the last one sent. */
    private static String lastStop() {
        // Only the newest broadcast is read, so each check sees what the step just before it sent.
        // The assertion fails the test if that broadcast is not the stop action.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent stop = sent.get(sent.size() - 1);
        assertEquals(VideoPrerollActivity.VIDEO_STOP_ACTION, stop.getAction());
        return stop.getBooleanExtra("success", true) + "/" + stop.getBooleanExtra("displayed", true);
    }

    @Test
    public void playsWhenPreparedAndReportsSuccessOnCompletion() throws Exception {
        VideoPrerollActivity activity = launch(URI).get();
        VideoView videoView = videoView(activity);
        assertEquals(URI, shadowOf(videoView).getVideoURIString());
        // Back is ignored while the preroll plays.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // ShadowMediaPlayer needs media info registered for a data source before prepare. Here
        // that is 1000 ms of duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(URI);
        player.prepare();
        // Passing a prepared player lets the test see that the activity starts it.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.video_progressbar).getVisibility());

        shadowOf(videoView).getOnCompletionListener().onCompletion(player);
        assertEquals("true/true", lastStop());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportsFailureOnErrorEmptyUriAndEarlyDestroy() {
        VideoPrerollActivity activity = launch(URI).get();
        VideoView videoView = videoView(activity);
        MediaPlayer player = new MediaPlayer();
        // Completion follows the error, yet the stop still reports failure and not displayed, so
        // the error must be remembered.
        shadowOf(videoView).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(videoView).getOnCompletionListener().onCompletion(player);
        assertEquals("false/false", lastStop());
        assertTrue(activity.isFinishing());

        ActivityController<VideoPrerollActivity> empty = launch("");
        assertTrue(empty.get().isFinishing());
        // An empty URI finishes at once, and destroying it still sends a failure stop.
        empty.pause().stop().destroy();
        assertEquals("false/false", lastStop());

        // Destroying the activity before the preroll completes reports failure.
        launch(URI).pause().stop().destroy();
        assertEquals("false/false", lastStop());
    }
}
