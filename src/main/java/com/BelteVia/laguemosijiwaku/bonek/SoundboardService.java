/*
 * Subclasses AudioService and routes each start intent by its action string to the base class's
 * play, pause, skip, stop, rewind and URL methods. A play request while a sound is already playing
 * seeks it to the start first, so repeated requests restart the clip. Audio focus goes through
 * audioFocusHelper, using one cached AudioFocusRequest on Oreo and later and a plain request
 * before that. audioStatus records whether focus is held, so neither the request nor the abandon
 * is repeated. The playback callbacks are empty, and onPrepared marks playback as playing and
 * shows a notification.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import playback.PlayerAction;

public class SoundboardService extends AudioService {
    /**
     * This is built lazily by buildFocusRequest and then reused, so the request and the abandon
     * pass the same object.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    final void play(Intent intent) {
        // Restart the sound from the beginning when it is already playing
        if (this.playbackState == AudioService.PlaybackState.Playing) {
            // The seek happens only when the player reports SEEK_TO support; without it, base play
            // proceeds with no restart.
            if (player != null && player.supports(PlayerAction.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        // This runs in every case, so the base class still handles the intent after any seek.
        super.play(intent);
    }

    @Override
    protected final void onPlaybackStarted(String item, long offset) {
    }

    @Override
    final int getStreamKind() {
        return 1;
    }

    @Override
    final int getNotificationId() {
        return 2;
    }

    @Override
    protected final void onPlaybackPaused(String item) {
    }

    @Override
    public final String getPlayAction() {
        return "com.BelteVia.laguemosijiwaku.bonek.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.BelteVia.laguemosijiwaku.bonek.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.BelteVia.laguemosijiwaku.bonek.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.BelteVia.laguemosijiwaku.bonek.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.BelteVia.laguemosijiwaku.bonek.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildFocusRequest() {
        if (this.focusRequest == null) {
            // The builder argument is the focus gain type. Delayed gain lets the request succeed
            // later, and pausing when ducked sends the focus change to audioFocusHelper instead of
            // lowering the volume.
            this.focusRequest = new AudioFocusRequest.Builder(3)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return this.focusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Status becomes NoFocus only when the abandon reports success, so a failed call
            // leaves HaveFocus and a later call tries again.
            if (this.audioStatus == AudioStatus.HaveFocus && audioFocusHelper != null && audioFocusHelper.abandonFocus(buildFocusRequest())) {
                this.audioStatus = AudioStatus.NoFocus;
            }
        } else if (this.audioStatus == AudioStatus.HaveFocus && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
            // Pre-Oreo devices abandon focus without a focus request
            this.audioStatus = AudioStatus.NoFocus;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(AudioService.PlaybackState.Playing);
        // For a track titled Horn, the text is "Horn (" followed by the playing string and ")".
        setNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The action strings sit on the left of equals, so a null action matches nothing and
            // falls through every branch.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.BelteVia.laguemosijiwaku.bonek.soundboard.action.URL".equals(action)) {
                // The last three actions have no getter and are matched against literals.
                playFromUrl(intent);
            } else if ("com.BelteVia.laguemosijiwaku.bonek.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.BelteVia.laguemosijiwaku.bonek.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // The same value is returned for every start, including a null intent.
        return 2;
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackError() {
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    protected final void onPlaybackIdle() {
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested only while it is not held, and the status changes only when the
            // helper reports a grant.
            if (audioStatus != AudioStatus.HaveFocus && audioFocusHelper != null && audioFocusHelper.requestFocus(buildFocusRequest())) {
                audioStatus = AudioStatus.HaveFocus;
            }
        } else if (audioStatus != AudioStatus.HaveFocus && audioFocusHelper != null && audioFocusHelper.requestFocus(3)) {
            audioStatus = AudioStatus.HaveFocus;
        }
    }
}
