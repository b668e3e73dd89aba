package com.elbelor.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * SKELETON
 */
public class PlayerView extends FrameLayout {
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

    public PlayerView(Context context, AttributeSet attrs, String title, PlayerListener listener) {
        super(context, attrs);
    }

    public void setPlayerListener(PlayerListener listener) {}
    public void load(String url) {}
    public void start() {}
    public void pause() {}
    public void resume() {}
    public boolean isInPausedState() { return false; }
    public boolean getAutoplayBlocked() { return false; }
    public void setAutoplayBlocked(boolean blocked) {}
    public int getCurrentPosition() { return 0; }
    public int getDuration() { return 0; }
    public void setViewForTitleVisible(boolean visible) {}
    public void setRotatedAngle(int angle) {}
    public void setMuted(boolean muted) {}
    public void setShowCloseButton(boolean show) {}
    public void setSkipCountdown(int seconds) {}
    public void setShowExpandButton(boolean show) {}
    public void setExpanding(boolean expanding) {}
    public void setMetaDuration(int duration) {}
    public void initControls() {}
    public void updateButtonState() {}
    public void updateTimerView(int position, int duration) {}
    public boolean isClosingBlocked() { return false; }
    public void showViewOnComplete() {}
}
