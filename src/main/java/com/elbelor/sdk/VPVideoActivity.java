/*
 * Shows a video ad in a full-screen activity and reports how it ended to listeners, to an optional
 * closing handler and to an optional MRAID view. There are two static entry points.
 * validateAndInvoke runs an optional opening hook, then checks connectivity and asks the server to
 * validate the content before starting. invoke starts the activity directly, with a linear ad and
 * a player view. Both hand their VideoInterstitialInfo across the intent by storing it in
 * ActivityMetadataManager and passing only its index, which onCreate pops back out. The player
 * listener turns playback events into VAST tracking and into completed, aborted or canceled
 * outcomes for campaign videos, which have no linearAd.
 */
package com.elbelor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.content.pm.ActivityInfo;

import com.elbelor.sdk.ad.vast.LinearAd;
import com.elbelor.sdk.ad.vast.Tracking;
import com.elbelor.sdk.ad.vast.VastUtils;
import com.elbelor.sdk.ad.vast.VideoAd;
import com.elbelor.sdk.system.NetworkInfo;
import com.elbelor.sdk.ui.view.MraidView;
import com.elbelor.sdk.ui.view.PlayerView;
import com.elbelor.sdk.ui.view.drawable.EmbededBitmapDrawableUtil;
import com.elbelor.sdk.util.ActivityMetadataManager;
import com.elbelor.sdk.util.DipUtils;
import com.elbelor.sdk.util.SdkUtils;
import com.elbelor.sdk.util.StringUtils;
import com.elbelor.sdk.util.UrlUtils;
import com.elbelor.sdk.util.VPLog;
import com.elbelor.sdk.util.vphttpclient.IVPHttpClient;
import com.elbelor.sdk.util.vphttpclient.Response;
import com.elbelor.sdk.util.vphttpclient.ResponseSimpleListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class VPVideoActivity extends Activity {
	
	private static final String TAG = VPVideoActivity.class.getSimpleName();
	
	/**
	 * Status codes passed to VideoActivityClosingHandler.handleClosing: completedWatching sends
	 * COMPLETE, abortedWatching sends ABORT and notifyCanceled sends CANCEL.
	 */
	public static final int CLOSE_STATUS_COMPLETE = 0;
	public static final int CLOSE_STATUS_ABORT = 1;
	public static final int CLOSE_STATUS_CANCEL = 2;
	
	/**
	 * Process-wide guard so validateAndInvoke presents at most one video at a time. It is cleared
	 * in onDestroy, by cancelOpeningVideo and when a campaign video is canceled. invoke neither
	 * checks nor sets it.
	 */
	private static boolean activityPresented = false;
	
	/**
	 * Intent extra holding the ActivityMetadataManager index; initParams reads -1 when it is
	 * absent.
	 */
	private static final String PARAM_METADATA_INDEX = "metadataIndex";
	
	/**
	 * Given to a VideoActivityClosingHandler so the app decides when the launching screen closes.
	 * continueClosing runs a callback that passes the activity to removeInterstitial; the activity
	 * is null when the launch context was not an Activity.
	 */
	public static class BeforeClosingHandler {
		private Activity activity;
		private Runnable callback;
		
		private BeforeClosingHandler(Activity activity, Runnable callback) {
			this.activity = activity;
			this.callback = callback;
		}
		
		public Activity getInterstitialActivity() {
			return activity;
		}
		
		public void continueClosing() {
			if (callback != null) {
				callback.run();
			}
		}
	}
	
	/**
	 * Given to a VideoActivityOpeningHandler, which must call exactly one method.
	 * continueOpeningVideo runs the connectivity and validation path. cancelOpeningVideo only
	 * clears the presentation guard and notifies no listener. If neither is called, the guard
	 * stays set and later validateAndInvoke calls return at once.
	 */
	public static class BeforeOpeningHandler {
		private Runnable callback;
		
		private BeforeOpeningHandler(Runnable callback) {
			this.callback = callback;
		}
		
		public void continueOpeningVideo() {
			if (callback != null) {
				callback.run();
			}
		}
		
		public void cancelOpeningVideo() {
			activityPresented = false;
		}
	}
	
	/**
	 * Lets a PlayerView built with a MutableContextWrapper elsewhere be rebased onto this activity
	 * in initPlayerView.
	 */
	private MutableContextWrapper playerViewContextWrapper;
	private FrameLayout rootView;
	private PlayerView playerView;
	/**
	 * Null when the intent has extras but no metadata index, since initParams still returns true
	 * in that case.
	 */
	@Nullable private VideoInterstitialInfo videoInfo;
	
	/**
	 * Non-null marks a VAST ad; when it is null the video is a campaign video, and most outcome
	 * branches key on this.
	 */
	private LinearAd linearAd;
	/**
	 * Set by onPlayRate when less than 1000 ms remain, and reset on every play start. On close it
	 * decides between completion and abort or cancel.
	 */
	private boolean almostCompletedWatching;
	
	/**
	 * Prefers the per-video listener, which is held weakly. It falls back to the SDK-wide listener
	 * when that reference is missing or collected, and may still return null.
	 */
	private static VideoAdListener getListener(VideoInterstitialInfo videoInfo) {
		if (
				videoInfo == null ||
				videoInfo.videoAdListenerRef == null ||
				videoInfo.videoAdListenerRef.get() == null
		) {
			return ElbeLor.getInstance().getVideoAdListener();
		}
		return videoInfo.videoAdListenerRef.get();
	}
	
	/**
	 * Acts only for campaign videos and returns at once when linearAd is set. It reports the
	 * reason to the display listener, the video listener and the MRAID view ("cancel"), then to
	 * the closing handler with an empty content sequence. Without a handler, the interstitial
	 * closes only if closeOnCancel is set. Reasons used: 1 no connection, 2 validation failed, 3
	 * media error.
	 */
	private static void notifyCanceled(final VideoInterstitialInfo videoInfo, int reason) {
		if (videoInfo == null || videoInfo.linearAd != null) {
			return;
		}
		// Clearing the guard here lets a new validateAndInvoke proceed after a cancellation that
		// happens before this activity ever starts.
		activityPresented = false;
		VPLog.cp(TAG, "video canceled - reason : " + reason);
		Activity activity = null;
		if (
			videoInfo.contextFromRef != null &&
			videoInfo.contextFromRef.get() instanceof Activity
		) {
			activity = (Activity)videoInfo.contextFromRef.get();
		}

		if (videoInfo.videoDisplayListenerRef != null && videoInfo.videoDisplayListenerRef.get() != null) {
			videoInfo.videoDisplayListenerRef.get().onVideoError(videoInfo.vastAdId, null, reason);
		}

		if (getListener(videoInfo) != null) {
			getListener(videoInfo).onCanceled(videoInfo.placement, activity, reason);
		}

		callbackToInterstitial(videoInfo, "cancel", 0, 0, null);

		VideoActivityClosingHandler closingHandler = ElbeLor.getInstance().getVideoActivityClosingHandler();
		final Activity interstitialActivity = activity;
		BeforeClosingHandler beforeClosingHandler = new BeforeClosingHandler(
			activity,
			new Runnable() {
				@Override
				public void run() {
					removeInterstitial(interstitialActivity);
				}
			}
		);
		if (closingHandler != null) {
			closingHandler.handleClosing(videoInfo.placement, "", CLOSE_STATUS_CANCEL, beforeClosingHandler);
		}
		else if (videoInfo.closeOnCancel) {
			beforeClosingHandler.continueClosing();
		}
	}
	
	/**
	 * The guard is set before anything asynchronous, so repeat calls made while the opening hook
	 * or the validation request is pending are dropped silently. With no opening handler
	 * installed, opening continues at once.
	 */
	public static void validateAndInvoke(final Context context, final VideoInterstitialInfo videoInfo, final String contentSeq) {
		if ( activityPresented ) {
			return;
		}
		activityPresented = true;
		VideoActivityOpeningHandler openingHandler = ElbeLor.getInstance().getVideoActivityOpeningHandler();
		BeforeOpeningHandler beforeOpeningHandler = new BeforeOpeningHandler(
			new Runnable() {
				@Override
				public void run() {
					if (NetworkInfo.isConnected() == false) {
						notifyCanceled(videoInfo, 1); // no connect
					} else {
						// The server response validates only when its whole body equals "true",
						// ignoring case. A body that cannot be read (null) or any other text
						// cancels with reason 2, and a failed request cancels with reason 1.
						ApiManager.getInstance().getAdValidationAsync(contentSeq, new ResponseSimpleListener() {
							@Override
							public void onSuccess(IVPHttpClient vpHttpClient, Response response) {
								try {
									String bodyString = null;
									try {
										bodyString = response.getBodyString();
									} catch (IOException e) {
									}

									if (bodyString == null) {
										notifyCanceled(videoInfo, 2);  // general canceled
									} else {
										boolean validation = "true".equalsIgnoreCase(bodyString);
										if (validation == false) {
											notifyCanceled(videoInfo, 2);  // validation failed
										} else {
											// The info travels by index, not inside the intent, so
											// a non-parcelable object graph such as listeners and
											// views can reach onCreate.
											int metadataIndex = ActivityMetadataManager.putMetadata(VPVideoActivity.class, videoInfo);
											Intent intent = new Intent(context, VPVideoActivity.class);
											intent.putExtra(PARAM_METADATA_INDEX, metadataIndex);
											context.startActivity(intent);
										}
									}
								} catch(Exception e) {
									VPExceptionHandler.report(e);
								}
							}

							@Override
							public void onFail(IVPHttpClient vpHttpClient, Response response) {
								notifyCanceled(videoInfo, 1); // no connect
							}
						});
					}
				}
			}
		);
		if (openingHandler == null) {
			beforeOpeningHandler.continueOpeningVideo();
		} else {
			openingHandler.handleOpening(videoInfo.placement, beforeOpeningHandler);
		}
	}
	
	/**
	 * Does not check or set the presentation guard. Listeners and the launch context are held
	 * weakly. isDownload is true when the linear ad has downloadable click-throughs, and it later
	 * selects the "get app" button label.
	 */
	public static void invoke(Context context, String placement, LinearAd linearAd, VideoAd videoAd, PlayerView playerView, VideoAdListener videoListener, VPAdView.VideoListener videoDisplayListener) {
		VideoInterstitialInfo videoInfo = new VideoInterstitialInfo();
		videoInfo.videoAdListenerRef = new WeakReference<VideoAdListener>(videoListener);
		if (videoDisplayListener != null) {
			videoInfo.videoDisplayListenerRef = new WeakReference<VPAdView.VideoListener>(videoDisplayListener);
		}
		videoInfo.contextFromRef = new WeakReference<Context>(context);
		videoInfo.placement = placement;
		videoInfo.linearAd = linearAd;
		if (videoAd != null) {
			videoInfo.vastAdId = videoAd.id;
			videoInfo.vastErrorUri = videoAd.errorUri;
		}
		videoInfo.playerView = playerView;
		if (linearAd != null) {
			videoInfo.isDownload = !linearAd.downloadableThroughs.isEmpty();
		}

		int metadataIndex = ActivityMetadataManager.putMetadata(VPVideoActivity.class, videoInfo);
		Intent intent = new Intent(context, VPVideoActivity.class);
		intent.putExtra(PARAM_METADATA_INDEX, metadataIndex);
		// Starting an activity from a non-Activity context on Android requires
		// FLAG_ACTIVITY_NEW_TASK.
		if ( !(context instanceof Activity) ) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Finishes before any window setup when there are no extras, or when the index finds no
		// stored info.
		if (initParams() == false) {
			finish();
			return;
		}

		// requestWindowFeature has to run before setContentView, which comes later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// If the SDK reports that orientation cannot change, the current orientation is locked
		// (LOCKED on API 18 and up, NOSENSOR before) and rotationLocked is recorded so the player
		// uses rotatedAngle. For a campaign video whose info was already marked locked, the lock
		// is applied again even when orientation is changeable.
		final boolean changeable = SdkUtils.isActivityOrientationChangable(this);
		if ( !changeable ) {
			final int requestedOrientation;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
			} else {
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
			}
			setRequestedOrientation(requestedOrientation);

			if ( videoInfo != null ) {
				videoInfo.rotationLocked = true;
			}
		} else if ( linearAd == null ){
			if ( videoInfo != null && videoInfo.rotationLocked ) {
				final int prevRequestedOrientation;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					prevRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
				} else {
					prevRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
				}

				setRequestedOrientation(prevRequestedOrientation);
			}
		}

		rootView = new FrameLayout(this);
		rootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		rootView.setBackgroundColor(Color.BLACK);

		setContentView(rootView);

		// Adopts the player view passed through invoke; initPlayerView creates a new one when this
		// is null.
		if ( videoInfo != null ) {
			this.playerView = videoInfo.playerView;
		}

		initPlayerView();

		// In the fullscreen-button layout the player's own title view is hidden, and a top-right
		// button calling clickThrough is added for VAST ads, or for campaign videos with a landing
		// URL and no rotation lock.
		if (isFullscreenButtonLayout()) {
			playerView.setViewForTitleVisible(false);

			// Example: a campaign video with a landing URL but rotationLocked true gives
			// noLandingUrl true and notVast true, so no button is added.
			final boolean noLandingUrl = !(videoInfo != null && !videoInfo.rotationLocked && StringUtils.isNotEmpty(videoInfo.landingUrl));
			final boolean notVast = linearAd == null;

			final boolean noNeedButton = notVast && noLandingUrl;
			if ( !noNeedButton ) {
				Button windowedButton = new Button(this);
				if (videoInfo != null && videoInfo.isDownload) {
					windowedButton.setText(LocaleMap.GET_APP.getLocalizedMessage(this));
				} else {
					windowedButton.setText(LocaleMap.LEARN_MORE.getLocalizedMessage(this));
				}
				windowedButton.setTextColor(Color.WHITE);
				windowedButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);

				int horzPadding = DipUtils.convertDipToPixel(12d);
				int vertPadding = DipUtils.convertDipToPixel(6d);
				windowedButton.setPadding(horzPadding, vertPadding, horzPadding, vertPadding);
				Drawable backgroundDrawable = EmbededBitmapDrawableUtil.getEmbededDrawable(this, "sdk_video_button.9");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					windowedButton.setBackground(backgroundDrawable);
				} else {
					windowedButton.setBackgroundDrawable(backgroundDrawable);
				}

				windowedButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickThrough();
					}
				});

				FrameLayout.LayoutParams windowedLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
				windowedLayoutParams.topMargin = DipUtils.convertDipToPixel(6d);
				windowedLayoutParams.rightMargin = DipUtils.convertDipToPixel(6d);
				rootView.addView(windowedButton, windowedLayoutParams);
			}
		}

		if ( videoInfo != null && StringUtils.isNotEmpty( videoInfo.videoUrl ) ) {
			VPLog.d(TAG, "loading video : " + videoInfo.videoUrl);
			playerView.load(videoInfo.videoUrl);
		}
		
		// Opens without a transition animation; finish suppresses the closing one too.
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-adds the player if it has no parent. Otherwise it resumes a paused player unless
		// autoplay is blocked, which completedWatching sets for VAST ads so the completion view
		// stays on screen.
		if ( playerView != null && playerView.getParent() == null ) {
			rootView.addView(playerView);
		}
		else if (playerView != null && playerView.isInPausedState() && playerView.getAutoplayBlocked() == false) {
			playerView.resume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Restores the title view and detaches the player from this activity's root, so a player
		// supplied by the caller is no longer parented here. The guard is then cleared for the
		// next presentation.
		if ( playerView != null ) {
			if (isFullscreenButtonLayout()) {
				playerView.setViewForTitleVisible(true);
			}
			if ( playerView.getParent() == rootView ) {
				rootView.removeView(playerView);
			}
		}
		
		activityPresented = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		ElbeLor.getInstance().onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		ElbeLor.getInstance().onStop(this);
	}
	
	/**
	 * Returns false without extras, or when the stored info for the index is gone. It returns true
	 * with a null videoInfo when the extras lack an index, and the rest of the activity handles
	 * that null.
	 */
	private boolean initParams() {
		Intent intent = getIntent();
		Bundle params = intent.getExtras();
		if ( params != null ) {
			int metadataIndex = params.getInt(PARAM_METADATA_INDEX, -1);
			
			if ( metadataIndex >= 0 ) {
				videoInfo = (VideoInterstitialInfo)ActivityMetadataManager.popMetadata(getClass(), metadataIndex);
				if (videoInfo == null) {
					return false;
				}
				
				if (videoInfo.linearAd != null) {
					this.linearAd = videoInfo.linearAd;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Rebases a player whose context is a MutableContextWrapper onto this activity; otherwise it
	 * creates a new player on a wrapper. It then configures the controls: a close button only for
	 * campaign videos whose back key is not blocked, an expand button only for VAST ads, and a
	 * meta duration of -1 when there is no linear ad. Finally it installs the listener and sends
	 * CreativeView tracking at position 0.
	 */
	private void initPlayerView() {
		if (playerView != null && playerView.getContext() instanceof MutableContextWrapper) {
			playerViewContextWrapper = (MutableContextWrapper)playerView.getContext();
			playerViewContextWrapper.setBaseContext(this);
		} else {
			if ( playerViewContextWrapper == null ) {
				playerViewContextWrapper = new MutableContextWrapper(this);
			}
			playerView = new PlayerView(playerViewContextWrapper, null, null, null);
		}
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		
		playerView.setLayoutParams(params);
		
		rootView.addView(playerView);
		
		if (videoInfo != null && videoInfo.rotationLocked) {
			playerView.setRotatedAngle( videoInfo.rotatedAngle );
		} else {
			playerView.setRotatedAngle( 0 );
		}
		
		playerView.setMuted( videoInfo != null && videoInfo.startMuted );
		playerView.setShowCloseButton( videoInfo != null && videoInfo.blockBackKey == false && linearAd == null );
		playerView.setSkipCountdown( videoInfo != null ? videoInfo.skipAfter : 0);
		playerView.setShowExpandButton( linearAd != null );
		playerView.setExpanding(true);
		playerView.setMetaDuration(linearAd != null ? linearAd.duration : -1);
		playerView.initControls();
		playerView.updateButtonState();
		
		playerView.setPlayerListener(new PlayerView.PlayerListener() {
			@Override
			public void onPlayReady(PlayerView playerView, boolean controllable) {
				VPLog.d(TAG, "playerView onPlayReady");
				// Starts playback automatically unless autoplay has been blocked.
				if (playerView.getAutoplayBlocked() == false) {
					playerView.start();
				}
			}
			public void onPlayStart(PlayerView playerView, boolean firstTime) {
				VPLog.d(TAG, "playerView onPlayStart");
				
				// Resetting here means a replay must reach the last second again before it counts
				// as complete.
				almostCompletedWatching = false;
				playerView.updateButtonState();
				if ( firstTime ) {
					// The first start sends Start; any later start, such as a replay, sends
					// Rewind.
					VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Start, playerView.getCurrentPosition());
				} else {
					VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Rewind, playerView.getCurrentPosition());
				}
			}
			@Override
			public void onPlayStop(PlayerView playerView) {
			}
			@Override
			public void onPlayPause(PlayerView playerView) {
				VPLog.d(TAG, "playerView onPlayPause");
				
				playerView.updateButtonState();
				VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Pause, playerView.getCurrentPosition());
			}
			public void onPlayResume(PlayerView playerView) {
				VPLog.d(TAG, "playerView onPlayResume");
				
				playerView.updateButtonState();
				VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Resume, playerView.getCurrentPosition());
			}
			public void onPlayResized(PlayerView playerView, int frameWidth, int frameHeight) {
			}
			public void onPlayRate(PlayerView playerView, int currentPosition, int duration) {
				playerView.updateTimerView(currentPosition, duration);
				
				if (linearAd != null) {
					linearAd.checkVideoPlayingRate(VPVideoActivity.this, currentPosition, duration);
				}
				
				// Example: duration 30000 and position 29200 leave 800 ms, which is under 1000, so
				// the video counts as watched. A negative (unknown) duration never sets the flag.
				if ( duration >= 0 && (duration - currentPosition) < 1000 ) {
					almostCompletedWatching = true;
				}
			}
			public void onAudioStatus(PlayerView playerView, int ringMode) {
				// Silent and vibrate ringer modes both count as Mute, normal counts as Unmute, and
				// other values send nothing.
				switch (ringMode) {
				case AudioManager.RINGER_MODE_SILENT:
					VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Mute, playerView.getCurrentPosition());
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Mute, playerView.getCurrentPosition());
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Unmute, playerView.getCurrentPosition());
					break;
				}
			}
			@Override
			public void onCloseView(PlayerView playerView) {
				VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Close, playerView.getCurrentPosition());
			}
			@Override
			public void onPlayToggleExpand(PlayerView playerView) {
				if (playerView != null) {
					VastUtils.sendTrackingEvent(VPVideoActivity.this, linearAd, Tracking.Event.Collapse, playerView.getCurrentPosition());
				}
				
				if (almostCompletedWatching) {
					completedWatching();
				} else {
					int duration = (playerView != null) ? playerView.getDuration() : -1;
					int currentPosition = (playerView != null) ? playerView.getCurrentPosition() : 0;
					abortedWatching(currentPosition, duration);
				}
				finish();
			}

			@Override
			public void onTitleAdjusted(PlayerView playerView, int titleHeightNeeded) {
				
			}

			@Override
			public void onControlAdjusted(PlayerView playerView, int controlHeightNeeded) {
				
			}

			@Override
			public void onPlayError(PlayerView playerView, Exception e) {
				// notifyCanceled does nothing for VAST ads, but error tracking with code 0 is
				// still sent to the ad's error URI.
				notifyCanceled(videoInfo, 3); // media error
				if ( videoInfo != null ) {
					VastUtils.sendTrackingError(VPVideoActivity.this, videoInfo.vastErrorUri, 0, playerView.getCurrentPosition());
				}
			}
			public void onPlayDone(PlayerView playerView) {
				
				VPLog.d(TAG, "onPlayDone : currentPosition = " + playerView.getCurrentPosition());
				
				
				if (linearAd != null) {
					linearAd.checkVideoPlayingRate(VPVideoActivity.this, 0, 0);
				}
				
				// If playback ends without reaching the last second, it is reported as a cancel
				// with reason 3, not as an abort.
				if (almostCompletedWatching) {
					completedWatching();
				} else {
					VPLog.v(TAG, "video not completed because it's canceled during play due to unknown reason");
					notifyCanceled(videoInfo, 3);
				}
				finish();
			}

			@Override
			public void onPlayClick(PlayerView playerView) {
			}

			@Override
			public void onPlayClickThrough(PlayerView playerView) {
				clickThrough();
			}
		});
		
		VastUtils.sendTrackingEvent(this, linearAd, Tracking.Event.CreativeView, 0);
	}
	
	@Override
	public void onBackPressed() {
		// Back does nothing while the player blocks closing. Otherwise the activity finishes first
		// and then reports the outcome; with no player, the abort reports position 0 and duration
		// -1.
		if (playerView == null || playerView.isClosingBlocked() == false) {
			super.onBackPressed();
			
			if (almostCompletedWatching) {
				completedWatching();
			} else {
				int duration = (playerView != null) ? playerView.getDuration() : -1;
				int currentPosition = (playerView != null) ? playerView.getCurrentPosition() : 0;
				abortedWatching(currentPosition, duration);
			}
		}
	}
	
	/**
	 * Pauses, then opens the VAST click-through and the landing URL, each only if present. It
	 * finishes the activity in every case, even without a player.
	 */
	private void clickThrough() {
		if (playerView != null) {
			playerView.pause();
			
			if (linearAd != null) {
				VastUtils.openClickThrough(this, linearAd, playerView.getCurrentPosition());
			}
			
			if (videoInfo != null
				&& StringUtils.isNotEmpty(videoInfo.landingUrl)) {
				UrlUtils.openUrls(this, videoInfo.landingUrl, null);
			}
		}
		
		finish();
	}
	
	
	/**
	 * For a VAST ad the activity stays open: autoplay is blocked and the completion view is shown.
	 * For a campaign video it tracks videoWatchAsk, notifies the listener, requests a reward,
	 * fires "complete" to the MRAID view and hands closing to the handler; without a handler it
	 * closes only if closeOnComplete is set.
	 */
	private void completedWatching() {
		if ( videoInfo != null ) {
			if (videoInfo.linearAd != null) {
				if (playerView != null) {
					playerView.setAutoplayBlocked(true);
					playerView.showViewOnComplete();
				}
			}
			else {
				VPLog.cp(TAG, "video - completedWatching : " + videoInfo.contentSeq);
				ElbeLor.getInstance().getCore().trackCampaign(videoInfo.videoWatchAsk);

				Activity activity = null;
				if (
					videoInfo.contextFromRef != null &&
					videoInfo.contextFromRef.get() instanceof Activity
				) {
					activity = (Activity) videoInfo.contextFromRef.get();
				}

				if (getListener(videoInfo) != null) {
					VPLog.d(TAG, "executing onCompletedWatching Listener");
					getListener(videoInfo).onCompletedWatching(videoInfo.placement, videoInfo.contentSeq);
				} else {
					VPLog.d(TAG, "failed to get video listener");
				}

				ElbeLor.ElbeLorListener listener = ElbeLor.getInstance().getListener();
				if (listener != null) {
					// A reward is requested only with a non-empty name and a positive amount, so
					// an amount of 0 sends none.
					if (StringUtils.isNotEmpty(videoInfo.rewardName) && videoInfo.rewardAmount > 0) {
						VPReward reward = new VPReward(VPReward.RewardType.Video, videoInfo.rewardName, videoInfo.rewardAmount, null);
						ArrayList<VPReward> rewards = new ArrayList<VPReward>();
						rewards.add(reward);
						listener.onRequestedReward(ElbeLor.getInstance(), videoInfo.placement, rewards);
					}
				}

				VideoActivityClosingHandler closingHandler = ElbeLor.getInstance().getVideoActivityClosingHandler();
				final Activity interstitialActivity = activity;
				BeforeClosingHandler beforeClosingHandler = new BeforeClosingHandler(
					activity,
					new Runnable() {
						@Override
						public void run() {
							removeInterstitial(interstitialActivity);
						}
					}
				);

				if (playerView != null) {
					callbackToInterstitial(videoInfo, "complete", playerView.getCurrentPosition(), playerView.getDuration(), null);
				}

				if (closingHandler != null) {
					closingHandler.handleClosing(videoInfo.placement, videoInfo.contentSeq, CLOSE_STATUS_COMPLETE, beforeClosingHandler);
				}
				else if (videoInfo.closeOnComplete) {
					beforeClosingHandler.continueClosing();
				}
			}
		}
	}

	/**
	 * Closes the launching activity only when it is one of the two interstitial types, using
	 * finish for the native one and executeClose for the other. Any other activity, or null, is
	 * left open.
	 */
	private static void removeInterstitial(Context activity) {
		if (activity instanceof VPNativeInterstitialActivity) {
			VPLog.d(TAG, "finishing VPNativeInterstitialActivity");
			((VPNativeInterstitialActivity)activity).finish();
		} else if (activity instanceof VPInterstitialActivity) {
			VPLog.d(TAG, "finishing VPInterstitialActivity");
			((VPInterstitialActivity)activity).executeClose();
		}
	}

	/**
	 * Forwards an event to the MRAID view if it is still alive, and does nothing otherwise. Every
	 * caller here passes a null clickUrl.
	 */
	private static void callbackToInterstitial(VideoInterstitialInfo videoInfo, String action, int position, int duration, String clickUrl) {
		if (videoInfo.mraidViewRef != null && videoInfo.mraidViewRef.get() != null) {
			MraidView mraid = videoInfo.mraidViewRef.get();
			mraid.fireVideoEvent(action, position, duration, clickUrl);
		}
	}

	/**
	 * Reports nothing for VAST ads. For campaign videos it calls the listener's onAborted with the
	 * position and duration, fires "abort" to the MRAID view, then hands closing to the handler
	 * with ABORT; without a handler it closes only if closeOnAbort is set.
	 */
	private void abortedWatching(int playingPosition, int duration) {
		if ( videoInfo != null ) {
			if (videoInfo.linearAd != null) {

			}
			else {
				VPLog.cp(TAG, "video - abortedWatching : " + videoInfo.contentSeq);
				Activity activity = null;
				if (
					videoInfo.contextFromRef != null &&
					videoInfo.contextFromRef.get() instanceof Activity
				) {
					activity = (Activity) videoInfo.contextFromRef.get();
				}
				if (getListener(videoInfo) != null) {
					getListener(videoInfo).onAborted(videoInfo.placement, playingPosition, duration);
				}

				VideoActivityClosingHandler closingHandler = ElbeLor.getInstance().getVideoActivityClosingHandler();
				final Activity interstitialActivity = activity;
				BeforeClosingHandler beforeClosingHandler = new BeforeClosingHandler(
					activity,
					new Runnable() {
						@Override
						public void run() {
							VPLog.v(TAG, "BeforeClosingHandler run : " + interstitialActivity);
							removeInterstitial(interstitialActivity);
						}
					}
				);

				callbackToInterstitial(videoInfo, "abort", playingPosition, duration, null);

				if (closingHandler != null) {
					closingHandler.handleClosing(videoInfo.placement, videoInfo.contentSeq, CLOSE_STATUS_ABORT, beforeClosingHandler);
				}
				else if (videoInfo.closeOnAbort) {
					beforeClosingHandler.continueClosing();
				}
			}
		}
	}
	
	/**
	 * Suppresses the closing transition, matching the zero animation used when opening.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	// layout bits 0xf0000 select the button arrangement; 0x20000 is the fullscreen button layout
	private boolean isFullscreenButtonLayout() {
		return (ElbeLor.getInstance().getVideoPlayerLayout() & 0xf0000) == 0x20000;
	}
	
}
