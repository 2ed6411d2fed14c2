/*
 * Plays a video from the Intent's "uri" extra in a fullscreen, translucent window, optionally
 * preceded by an interstitial ad. onCreate sets up the window, sends a local start broadcast and
 * hands checkAndShowPreRollVideo to addAdRequest. That check uses the preroll type extra and the
 * last preroll time kept in the interstitial controller's prefs to choose between requesting an ad
 * and calling startVideo directly. Once an ad is requested, adStatusListener decides when the
 * video starts. isStarted keeps the back button inert until startVideo runs, and onPause sends the
 * matching stop broadcast when the activity is finishing.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.Calendar;

import roboguice.inject.InjectView;

/**
 * Activity for playing a video file.
 */
public class VideoActivity extends BaseAdActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    /**
     * Key for uri parameter in calling Intent
     */
    public static final String URI_PARAMETER = "uri";
    /**
     * Boolean extra read in startVideo, default false; when true, onCompletion finishes the
     * activity after the video ends.
     */
    public static final String FINISH_ON_COMPLETION_PARAMETER = "finish_on_completion";
    /**
     * Both actions go out through LocalBroadcastManager: start in onCreate, stop in onPause when
     * finishing. VideoPrerollActivity declares the same strings.
     */
    public static final String VIDEO_START_ACTION = "com.mirabex.tunekast1627_1.VideoActivity.StartAction";
    public static final String VIDEO_STOP_ACTION = "com.mirabex.tunekast1627_1.VideoActivity.StopAction";
    /**
     * Int extra: -1 (the default) always requests a preroll, 0 or 1 request one only after the
     * restart delay, and any other value plays the video without an ad.
     */
    public static final String PREROLL_VIDEO_TYPE = "PREROLL_VIDEO_TYPE";
    /**
     * Read as an int number of seconds; checkAndShowPreRollVideo multiplies it by 1000 to compare
     * with millisecond times.
     */
    public static final String PREROLL_VIDEO_RESET_TIMEOUT = "PREROLL_VIDEO_RESET_TIMEOUT";
    public static final String VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG = "VideoActivityPreRollVideo";
    public static final String PREROLL_VIDEO_PARAMETERS = "PREROLL_VIDEO_PARAMETERS";
    @Inject
    private ParserFactory parserFactory;

    @InjectView(R.id.video_textview)
    private TextView progressTextView;
    @InjectView(R.id.video_progressbar)
    private View progressBar;
    @InjectView(R.id.video_close)
    private View closeButton;
    @InjectView(R.id.video_view)
    private VideoView videoView;
    /**
     * Set only in startVideo and only when the Intent has extras, so it stays false otherwise.
     */
    private boolean finishOnCompletion;
    /**
     * False during the ad phase; onBackPressed ignores the back key until startVideo sets it.
     */
    private boolean isStarted;
    /**
     * Uri of video for playback
     */
    private Uri mUri;
    /**
     * -1 matches the default used when reading the extra, so a missing extra means "always request
     * a preroll".
     */
    private int prerollVideoType = -1;
    private long prerollVideoRestartDelay = 0;
    /**
     * Created in requestPreRollVideo and reused by adStatusListener when it retries after a failed
     * receive or show.
     */
    private AdManager.AdInterstitialPlace prerollVideoPlace;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // hide elements and set dimmed
        Window window = getWindow();
        // Window features must be requested before setContentView, or Android throws when the
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        window.setFormat(PixelFormat.TRANSLUCENT);
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_activity);
        isStarted = false;
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_START_ACTION));
        // The close button stays hidden during the ad phase; startVideo makes it visible.
        closeButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        LogFactory.get().i(VideoActivity.class, "show ad video");
        prerollVideoType = getIntent().getIntExtra(PREROLL_VIDEO_TYPE, -1);
        // The extra is read as an int and widened to long, so the delay is whole seconds.
        prerollVideoRestartDelay = getIntent().getIntExtra(PREROLL_VIDEO_RESET_TIMEOUT, 0);
        // The check goes through the base class's addAdRequest instead of running here directly.
        addAdRequest(new Runnable() {
            @Override
            public void run() {
                checkAndShowPreRollVideo();
            }
        });
    }

    /**
     * Decides whether to show an ad first; all paths end in either requestPreRollVideo or
     * startVideo.
     */
    private void checkAndShowPreRollVideo() {
        if (prerollVideoType == -1) {
            requestPreRollVideo();
        } else if (prerollVideoType == 1
                || prerollVideoType == 0) {
            Calendar cal = Calendar.getInstance();
            // Millisecond time stored by saveStartPreRollTimeIfNeeded.
            long stopDate = interstitialController.prefs().videoEpisodePreRollVideoLastPlayTime().get();
            // Example: delay 300 s and the last preroll started 200000 ms ago; 200000 > 300000 is
            // false, so the video plays without an ad.
            if (cal.getTimeInMillis() - stopDate > prerollVideoRestartDelay * 1000L) {
                // delay since the last preroll has passed - show the preroll again
                requestPreRollVideo();
            } else {
                // preroll shown recently - play the video directly
                startVideo();
            }
        } else {
            startVideo();
        }
    }

    /**
     * Drives playback after an ad is requested: RECEIVED asks for display, CLOSED and
     * NO_MORE_PROVIDERS start the video, and both failure statuses request a new interstitial.
     * Every status other than RECEIVED returns 100.
     */
    private AdStatusListener adStatusListener = new AdStatusListener() {
        @Override
        public int onStatusChanged(int status, Object... params) {
            String statusName = Status.print(status);
            switch (status) {
                case Status.RECEIVED:
                    LogFactory.get().i(InterstitialController.class, statusName + ": Video Interstitial " + VideoActivity.this.getMyName() + " received, display");
                    return AdStatusListener.DISPLAY;
                case Status.FAILED_TO_RECEIVE:
                    LogFactory.get().i(InterstitialController.class, "Fail to receive Video Interstitial (" + VideoActivity.this.getMyName() + ")");
                    // Requests another interstitial for the same place with this same listener, so
                    // the video only starts once a later status is CLOSED or NO_MORE_PROVIDERS.
                    interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
                    return 100;
                case Status.CLOSED:
                    LogFactory.get().i(InterstitialController.class, statusName + ": Ad Video Interstitial closed at " + VideoActivity.this.getMyName());
                    // Records the time before playback so that a later check with type 0 or 1
                    // within the delay skips the ad.
                    saveStartPreRollTimeIfNeeded();
                    startVideo();
                    break;
                case Status.STARTED:
                    LogFactory.get().i(InterstitialController.class, statusName + ": Ad Video Interstitial started at " + VideoActivity.this.getMyName());
                    return 100;
                case Status.FAILED_TO_SHOW:
                    LogFactory.get().i(InterstitialController.class, statusName + ": Fail to show Video Interstitial at " + VideoActivity.this.getMyName());
                    interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
                    return 100;
                case Status.NO_MORE_PROVIDERS:
                    LogFactory.get().i(InterstitialController.class, statusName + ": No more ad providers - show video at " + VideoActivity.this.getMyName());
                    startVideo();
                    break;
                default:
                    LogFactory.get().i(InterstitialController.class, statusName + ": Video Interstitial " + VideoActivity.this.getMyName() + ", status does not processed");
                    break;
            }
            return 100;
        }
    };

    /**
     * Writes the time only for types 0 and 1, the same types whose check reads it.
     */
    private void saveStartPreRollTimeIfNeeded() {
        if (prerollVideoType == 1 || prerollVideoType == 0) {
            Calendar cal = Calendar.getInstance();
            long startDate = cal.getTimeInMillis();
            interstitialController.prefs().videoEpisodePreRollVideoLastPlayTime().set(startDate);
        }
    }

    private void requestPreRollVideo() {
        // A new place is created on each request and stored for the listener's retries.
        prerollVideoPlace = interstitialController.createAdInterstitialPlace("ad_before_video", "video", this);
        interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
    }

    /**
     * Reads the URI and completion flag from the extras, then configures and starts the VideoView;
     * with no usable URI the activity just finishes.
     */
    private void startVideo() {
        // get uri of file to playback

        isStarted = true;
        closeButton.setVisibility(View.VISIBLE);

        // getString can return null when the key is missing; TextUtils.isEmpty treats null and ""
        // alike.
        String uriString = "";
        if (getIntent().getExtras() != null) {
            uriString = getIntent().getExtras().getString(URI_PARAMETER);
            finishOnCompletion = getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
        }
        if (TextUtils.isEmpty(uriString)) {
            LogFactory.get().i(VideoActivity.class, "video url is empty - finish");
            finish();
        } else {
            LogFactory.get().i(VideoActivity.class, "video url=" + uriString);
            // keep screen turned on
            videoView.setKeepScreenOn(true);
            progressBar.setKeepScreenOn(true);
            closeButton.setKeepScreenOn(true);
            // The close button ends the activity, which leads to the stop broadcast in onPause.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mUri = Uri.parse(uriString);

            // set listeners
            videoView.setOnCompletionListener(this);
            videoView.setOnPreparedListener(this);
            videoView.setOnErrorListener(this);

            // display video
            videoView.setVideoURI(mUri);

            // Gives the user on-screen playback controls anchored to the VideoView.
            MediaController controller = new MediaController(this);
            videoView.setMediaController(controller);
            videoView.requestFocus();
            // play video
            videoView.start();
        }
    }

    @Override
    public void onBackPressed() {
        // During the ad phase the back key is swallowed; after startVideo it behaves normally.
        if (isStarted) {
            super.onBackPressed();
        }
    }

    @Override
    protected boolean isPlayerStopped() {
        // True only when the audio service reports raw state 0 or 3 and the video is not playing.
        int playerState = audioServiceController.getRawAudioServiceState();
        boolean playerStopped = playerState == 0 || playerState == 3;
        boolean videoStopped = !videoView.isPlaying();
        return playerStopped && videoStopped;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is stopped on every pause; onResume calls resume on the same VideoView.
        videoView.stopPlayback();
        if (isFinishing()) {
            videoView.stopPlayback();
            // The stop broadcast is sent only when the activity is really finishing, pairing with
            // the start broadcast from onCreate.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VIDEO_STOP_ACTION));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoView.resume();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        LogFactory.get().i(VideoActivity.class, "Error");
        // Returning false leaves the error for VideoView's own handling.
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // RESULT_OK is set when the video ends, even when the activity stays open.
        setResult(Activity.RESULT_OK);
        if (finishOnCompletion) {
            finish();
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        LogFactory.get().i(VideoActivity.class, "Prepared");
        // The progress views shown in onCreate are hidden once the media is ready.
        progressBar.setVisibility(View.GONE);
        progressTextView.setVisibility(View.GONE);
    }

    @Override
    protected String getMyName() {
        return "VideoActivity";
    }
}
