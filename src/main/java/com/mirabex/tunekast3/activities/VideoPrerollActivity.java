/*
 * Plays a preroll video from the "uri" extra in fullscreen and reports the outcome with
 * broadcasts. onCreate sets up the window, sends a local start broadcast and hands startVideo to
 * addAdRequest. startVideo sets the URI and listeners, and onPrepared starts the player.
 * onCompletion sends a VIDEO_STOP_ACTION broadcast with "success" and "displayed" extras and
 * finishes; onDestroy sends one with both false if completion never happened. hasNoErrors and
 * played are the state those broadcasts read, and the back key is disabled.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Activity for playing PrerollVideo.
 */
public class VideoPrerollActivity extends BaseAdActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    /**
     * Key for uri parameter in calling Intent
     */
    public static final String URI_PARAMETER = "uri";
    public static final String FINISH_ON_COMPLETION_PARAMETER = "finish_on_completion";
    public static final String VIDEO_START_ACTION = "com.mirabex.tunekast1627_1.VideoActivity.StartAction";
    public static final String VIDEO_STOP_ACTION = "com.mirabex.tunekast1627_1.VideoActivity.StopAction";
    /**
     * Same key values as VideoActivity, so callers can build the Intent with either class's
     * constants.
     */
    public static final String PREROLL_VIDEO_TYPE = "PREROLL_VIDEO_TYPE";
    public static final String PREROLL_VIDEO_RESET_TIMEOUT = "PREROLL_VIDEO_RESET_TIMEOUT";
    public static final String VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG = "VideoActivityPreRollVideo";
    public static final String PREROLL_VIDEO_PARAMETERS = "PREROLL_VIDEO_PARAMETERS";
    /**
     * Sign that errors wasn't occured during play
     */
    private boolean hasNoErrors = true;

    @Inject
    private ParserFactory parserFactory;
    @InjectView(R.id.video_textview)
    private TextView progressTextView;
    @InjectView(R.id.video_progressbar)
    private View progressBar;
    @InjectView(R.id.video_view)
    private VideoView videoView;
    private boolean finishOnCompletion;
    private boolean isStarted;
    /**
     * Set in onPrepared to the player that VideoView prepared.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Uri of video for playback
     */
    private Uri mUri;
    /**
     * Sign that Preroll video is already played and we can close activity without send ERROR signal
     */
    private boolean played = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Window window = getWindow();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        window.setFormat(PixelFormat.TRANSLUCENT);
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This layout's injected views are the text view, progress bar and video view; there is no
        // close button.
        setContentView(R.layout.video_preroll_activity);
        isStarted = false;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_START_ACTION));
        progressBar.setVisibility(View.VISIBLE);
        LogFactory.get().i(VideoPrerollActivity.class, "show ad video");
        // startVideo runs through the base class's addAdRequest instead of directly.
        addAdRequest(new Runnable() {
            @Override
            public void run() {
                startVideo();
            }
        });
    }

    /**
     * Configures the VideoView but does not start it; with an empty or missing URI it finishes,
     * and onDestroy then reports failure.
     */
    private void startVideo() {
        isStarted = true;
        String uriString = "";
        if (getIntent().getExtras() != null) {
            uriString = getIntent().getExtras().getString(URI_PARAMETER);
            finishOnCompletion = getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
        }
        if (TextUtils.isEmpty(uriString)) {
            LogFactory.get().i(VideoPrerollActivity.class, "video url is empty - finish");
            finish();
        } else {
            LogFactory.get().i(VideoPrerollActivity.class, "video url=" + uriString);
            // keep screen turned on
            videoView.setKeepScreenOn(true);
            progressBar.setKeepScreenOn(true);
            mUri = Uri.parse(uriString);
            // set listeners
            videoView.setOnCompletionListener(this);
            videoView.setOnPreparedListener(this);
            // This anonymous listener only records the error.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    hasNoErrors = false;
                    // Returning false leaves the error for VideoView's own handling.
                    return false;
                }
            });

            // display video; playback starts in onPrepared
            videoView.setVideoURI(mUri);

            videoView.requestFocus();
        }
    }

    @Override
    protected boolean isPlayerStopped() {
        int playerState = audioServiceController.getRawAudioServiceState();
        boolean playerStopped = playerState == 0 || playerState == 3;
        boolean videoStopped = !videoView.isPlaying();
        return playerStopped && videoStopped;
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.stopPlayback();
        // The local stop broadcast is sent only when finishing; the result broadcasts below use
        // sendBroadcast instead.
        if (isFinishing()) {
            videoView.stopPlayback();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_STOP_ACTION));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
    }

    public boolean onError(MediaPlayer player, int what, int extra) {
        LogFactory.get().i(VideoPrerollActivity.class, "Error");
        hasNoErrors = false;
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // played is set before the extras are built, so "success" equals hasNoErrors. Example: an
        // error followed by completion gives success false and displayed false.
        played = true;
        setResult(Activity.RESULT_OK);
        Intent intent = new Intent();
        intent.setAction(VIDEO_STOP_ACTION);
        intent.putExtra("success", hasNoErrors && played);
        intent.putExtra("displayed", hasNoErrors);
        // Context.sendBroadcast, not LocalBroadcastManager, so receivers registered only with the
        // local manager do not get this result.
        sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // played is false whenever the activity ends before onCompletion, for example on an empty
        // URI or a system destroy, so exactly one result broadcast goes out in either case.
        if (!played) {/*send ERROR signal because play is stoped not after end of video*/
            Intent intent = new Intent();
            intent.setAction(VideoPrerollActivity.VIDEO_STOP_ACTION);
            intent.putExtra("success", false);
            intent.putExtra("displayed", false);
            sendBroadcast(intent);
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        LogFactory.get().i(VideoPrerollActivity.class, "Prepared");
        this.mediaPlayer = player;
        progressTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // Playback begins here because startVideo only sets the URI.
        player.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The fullscreen flag is set again after a configuration change.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The empty body disables back, so the activity ends only on completion, an empty URI or from
     * the system.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected String getMyName() {
        return "VideoPrerollActivity";
    }

}
