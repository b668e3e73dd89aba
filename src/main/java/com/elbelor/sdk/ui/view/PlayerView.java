/*
 * Drives a MediaPlayer that draws into a TextureView's surface, with overlay text views on top,
 * and reports each change of state to one PlayerListener. load builds a new player and prepares it
 * asynchronously; start does nothing until onPrepared sets prepared. After that, the flags
 * prepared, started, paused, done and failed decide what every later call does. The surface and
 * the player may arrive in either order, and whichever comes second attaches the surface. An error
 * raised while no listener is set is kept, and setPlayerListener delivers it later.
 */
package com.elbelor.sdk.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elbelor.sdk.LocaleMap;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.StringUtils;

import java.util.Locale;

/**
 * Plays a video URL on MediaPlayer, under plain views: title, time left, close and expand buttons,
 * and a replay view shown on completion. onPlayRate comes every RATE_INTERVAL ms while playing.
 * The player pauses itself when its window hides.
 */
public class PlayerView extends FrameLayout implements View.OnClickListener, TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * onAudioStatus carries an AudioManager ringer mode: SILENT when the video is muted, NORMAL
     * when it is not.
     */
    public interface PlayerListener {
        void onPlayReady(PlayerView playerView, boolean controllable);
        void onPlayStart(PlayerView playerView, boolean firstTime);
        void onPlayStop(PlayerView playerView);
        void onPlayPause(PlayerView playerView);
        void onPlayResume(PlayerView playerView);
        void onPlayResized(PlayerView playerView, int frameWidth, int frameHeight);
        void onPlayRate(PlayerView playerView, int currentPosition, int duration);
        void onAudioStatus(PlayerView playerView, int ringMode);
        void onCloseView(PlayerView playerView);
        void onPlayToggleExpand(PlayerView playerView);
        void onTitleAdjusted(PlayerView playerView, int titleHeightNeeded);
        void onControlAdjusted(PlayerView playerView, int controlHeightNeeded);
        void onPlayError(PlayerView playerView, Exception e);
        void onPlayDone(PlayerView playerView);
        void onPlayClick(PlayerView playerView);
        void onPlayClickThrough(PlayerView playerView);
    }

    /**
     * Milliseconds between runs of rateTask, so a listener gets about four position updates a
     * second.
     */
    private static final int RATE_INTERVAL = 250;

    /**
     * Tied to the main looper, so rateTask and the deferred listener replay run on the UI thread,
     * where the overlay views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String title;
    private final TextureView videoView;
    private final TextView titleView, timerView, closeButton, expandButton, replayView;
    private PlayerListener listener;
    private MediaPlayer player;
    private Surface surface;
    /**
     * load clears all of these. start, pause, getCurrentPosition and getDuration all check failed
     * before they touch the player.
     */
    private boolean prepared, started, paused, done, failed;
    /**
     * Holds an error that came while no listener was set; setPlayerListener delivers it once and
     * then clears it.
     */
    private Exception unheardError;
    /**
     * titleVisible starts as true, so a non-empty title is shown by default.
     */
    private boolean muted, autoplayBlocked, titleVisible = true, showCloseButton, showExpandButton, expanding;
    /**
     * skipCountdown is in seconds, and isClosingBlocked compares it with the player position in
     * milliseconds.
     */
    private int skipCountdown, metaDuration = -1;

    /**
     * Reposts itself every RATE_INTERVAL for as long as it is not removed. pause, completion and
     * failure remove it, and start removes any copy still pending before it posts one, so two
     * loops don't run side by side.
     */
    private final Runnable rateTask = new Runnable() {
        @Override
        public void run() {
            if (listener != null) {
                listener.onPlayRate(PlayerView.this, getCurrentPosition(), getDuration());
            }
            // Refreshing the close button on each tick is what shows it once the skip countdown
            // has passed, because isClosingBlocked depends on the position.
            updateButtonState();
            handler.postDelayed(this, RATE_INTERVAL);
        }
    };

    /**
     * Adds children in drawing order: the video first, then the overlays on top of it. addControl
     * creates each overlay hidden, and initControls then shows the title and expand button as
     * their flags allow.
     */
    public PlayerView(Context context, AttributeSet attrs, String title, PlayerListener listener) {
        super(context, attrs);
        this.title = title;
        this.listener = listener;
        setBackgroundColor(Color.BLACK);
        videoView = new TextureView(context);
        videoView.setSurfaceTextureListener(this);
        videoView.setOnClickListener(this);
        addView(videoView);
        titleView = addControl(title, Gravity.TOP | Gravity.LEFT);
        timerView = addControl(null, Gravity.BOTTOM | Gravity.LEFT);
        closeButton = addControl(LocaleMap.CLOSE.getLocalizedMessage(context), Gravity.TOP | Gravity.RIGHT);
        expandButton = addControl(null, Gravity.BOTTOM | Gravity.RIGHT);
        replayView = addControl("\u21bb", Gravity.CENTER);
        initControls();
    }

    /**
     * Each overlay gets white text on a translucent black background and this view as its click
     * listener, and starts out GONE. At density 2, the 8dp padding becomes 16px on the sides and
     * 8px above and below.
     */
    private TextView addControl(String text, int gravity) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0x99000000);
        // This relies on DipUtils.init having run; until it does, density is 1 and 8dp gives 8px.
        int padding = DipUtils.convertDipToPixel(8d);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        view.setOnClickListener(this);
        view.setVisibility(GONE);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return view;
    }

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
        // A player prepared, or failed unheard, before it had this listener tells it, after the caller's set-up.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read again when the posted task runs, so setting it back to null
                // in the meantime cancels the replay.
                if (PlayerView.this.listener == null) {
                    return;
                }
                if (unheardError != null) {
                    Exception e = unheardError;
                    unheardError = null;
                    PlayerView.this.listener.onPlayError(PlayerView.this, e);
                } else if (prepared && !started && !failed) {
                    PlayerView.this.listener.onPlayReady(PlayerView.this, true);
                }
            }
        });
    }

    /**
     * Starts over with a new MediaPlayer and clears every flag, so the same view can load again
     * after an error or after completion.
     */
    public void load(String url) {
        prepared = started = paused = done = failed = false;
        unheardError = null;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Applies the stored mute setting to the new player. started has just been cleared, so no
        // onAudioStatus is sent.
        setMuted(muted);
        // If the texture already exists, the surface is attached here; otherwise
        // onSurfaceTextureAvailable attaches it later.
        if (surface != null) {
            player.setSurface(surface);
        }
        try {
            player.setDataSource(url);
            // Preparation ends in onPrepared or onError. A bad URL, or a player in the wrong
            // state, throws here instead and goes straight to fail.
            player.prepareAsync();
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * After completion, the player is rewound to 0 before it starts; this is how a tap on the
     * replay view plays the video again.
     */
    public void start() {
        if (!prepared || failed) {
            return;
        }
        if (done) {
            player.seekTo(0);
            done = false;
        }
        player.start();
        paused = false;
        // firstTime is true only on the first start after a load. A muted first start also reports
        // SILENT, because setMuted sends nothing before started is set.
        boolean firstTime = !started;
        started = true;
        replayView.setVisibility(GONE);
        handler.removeCallbacks(rateTask);
        handler.post(rateTask);
        if (listener != null) {
            listener.onPlayStart(this, firstTime);
            if (firstTime && muted) {
                listener.onAudioStatus(this, AudioManager.RINGER_MODE_SILENT);
            }
        }
    }

    /**
     * Takes effect only while the video is playing. Pausing stops the rate updates, and they stop
     * until resume or start posts them again.
     */
    public void pause() {
        if (started && !paused && !done && !failed) {
            player.pause();
            paused = true;
            handler.removeCallbacks(rateTask);
            if (listener != null) {
                listener.onPlayPause(this);
            }
        }
    }

    /**
     * Only undoes pause(); a video stopped by completion is started again through start, which
     * rewinds it.
     */
    public void resume() {
        if (paused) {
            player.start();
            paused = false;
            handler.post(rateTask);
            if (listener != null) {
                listener.onPlayResume(this);
            }
        }
    }

    public boolean isInPausedState() {
        return paused;
    }

    public boolean getAutoplayBlocked() {
        return autoplayBlocked;
    }

    public void setAutoplayBlocked(boolean blocked) {
        autoplayBlocked = blocked;
    }

    /**
     * The player is not queried before it is prepared or after it fails, so the position is 0
     * then.
     */
    public int getCurrentPosition() {
        return prepared && !failed ? player.getCurrentPosition() : 0;
    }

    /** Until prepared, the one set by setMetaDuration (-1: none). */
    public int getDuration() {
        return prepared && !failed ? player.getDuration() : metaDuration;
    }

    public void setMetaDuration(int duration) {
        metaDuration = duration;
    }

    public void setViewForTitleVisible(boolean visible) {
        titleVisible = visible;
        initControls();
    }

    /**
     * Rotates only the video texture, in degrees, about its centre; the overlays stay upright.
     */
    public void setRotatedAngle(int angle) {
        videoView.setRotation(angle);
    }

    /** A change during playback is reported as the ringer mode the video now plays in. */
    public void setMuted(boolean muted) {
        // The volume is set on the current player and also remembered for the next load. Setting
        // the same value again, or any value before the first start, reports nothing.
        boolean changed = this.muted != muted;
        this.muted = muted;
        if (player != null) {
            player.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
        }
        if (changed && started && listener != null) {
            listener.onAudioStatus(this, muted ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_NORMAL);
        }
    }

    /**
     * These setters only store flags. The close button follows on the next updateButtonState,
     * which runs on every rate tick, on completion and on failure; the expand button follows only
     * when initControls is called.
     */
    public void setShowCloseButton(boolean show) {
        showCloseButton = show;
    }

    public void setSkipCountdown(int seconds) {
        skipCountdown = seconds;
    }

    public void setShowExpandButton(boolean show) {
        showExpandButton = show;
    }

    /** Expanded, the expand button offers to collapse. */
    public void setExpanding(boolean expanding) {
        // The arrow only changes when initControls is called afterwards.
        this.expanding = expanding;
    }

    /**
     * The title is hidden when it is turned off and also when it is empty or null.
     */
    public void initControls() {
        titleView.setVisibility(titleVisible && StringUtils.isNotEmpty(title) ? VISIBLE : GONE);
        expandButton.setText(expanding ? "\u2199" : "\u2197");
        expandButton.setVisibility(showExpandButton ? VISIBLE : GONE);
    }

    /**
     * The close button is shown only when it is enabled and closing is no longer blocked.
     */
    public void updateButtonState() {
        closeButton.setVisibility(showCloseButton && !isClosingBlocked() ? VISIBLE : GONE);
    }

    public void updateTimerView(int position, int duration) {
        // Integer division drops the fraction: with duration 30000 and position 12400, 17600 ms
        // remain, so 17 seconds show as "0:17". A position past the end clamps to "0:00", and a
        // duration of 0 or -1 hides the timer.
        int left = Math.max(duration - position, 0) / 1000;
        timerView.setText(String.format(Locale.US, "%d:%02d", left / 60, left % 60));
        timerView.setVisibility(duration > 0 ? VISIBLE : GONE);
    }

    /**
     * Until skipCountdown seconds have played; with neither close nor expand button, until the
     * video ends or fails.
     */
    public boolean isClosingBlocked() {
        // For example, with skipCountdown 5 and the close button on, closing is blocked at 4200 ms
        // and allowed from 5000 ms. With skipCountdown 0, closing is blocked only when neither
        // button is shown.
        return !done && !failed && (!showCloseButton && !showExpandButton || getCurrentPosition() < skipCountdown * 1000);
    }

    public void showViewOnComplete() {
        replayView.setVisibility(VISIBLE);
    }

    /**
     * The replay view works even with no listener; every other click is dropped when there is
     * none. A tap on the video itself counts as a click-through.
     */
    @Override
    public void onClick(View v) {
        if (v == replayView) {
            start();
        } else if (listener == null) {
            return;
        } else if (v == videoView) {
            listener.onPlayClickThrough(this);
        } else if (v == expandButton) {
            listener.onPlayToggleExpand(this);
        } else if (v == closeButton) {
            // Closing leaves as back does, through the activity showing the player.
            listener.onCloseView(this);
            // Unwraps ContextWrappers until it reaches an Activity. A view whose context leads to
            // no activity skips the back press, after onCloseView has already been sent.
            Context context = getContext();
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context instanceof Activity) {
                ((Activity) context).onBackPressed();
            }
        }
    }

    /**
     * Nothing here resumes the video when the window becomes visible again; the caller has to call
     * resume.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) {
            pause();
        }
    }

    /**
     * Preparing does not start playback; the caller calls start, for example from onPlayReady. If
     * no listener is set yet, setPlayerListener replays this later.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (listener != null) {
            listener.onPlayReady(this, true);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        done = true;
        handler.removeCallbacks(rateTask);
        updateButtonState();
        if (listener != null) {
            // A last rate report at position equals duration, so a listener's progress ends at the
            // full length even if the final tick came earlier.
            listener.onPlayRate(this, getDuration(), getDuration());
            listener.onPlayDone(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(new Exception("media error " + what + ", " + extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops the rate updates and refreshes the close button, since failed lifts the block on
     * closing. The error goes to the listener, or is kept for setPlayerListener if there is none.
     */
    private void fail(Exception e) {
        failed = true;
        handler.removeCallbacks(rateTask);
        updateButtonState();
        if (listener != null) {
            listener.onPlayError(this, e);
        } else {
            unheardError = e;
        }
    }

    /**
     * A player loaded before the texture existed gets its surface here.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) {
            player.setSurface(null);
        }
        surface = null;
        // The player is detached first so it stops drawing. Returning true lets the TextureView
        // release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
