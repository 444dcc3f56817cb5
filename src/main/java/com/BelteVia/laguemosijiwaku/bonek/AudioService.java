/*
 * Drives one MediaPlayer through a Playlist and reports to screens only by broadcast. Commands
 * arrive as start intents or as calls on the bound service. Each new track goes through
 * startTrack, which replaces the Player, broadcasts TRACK_CHANGED and Preparing, and calls
 * prepareAsync. The prepared listener then moves to Playing through setPlaybackState, which is
 * also where MediaPlayer.start is called. Every state change is mirrored into
 * playlist.playerState. Focus is tracked in audioStatus, so it is requested and abandoned once
 * each. Subclasses hook in through the empty onPlayback methods and may override action names,
 * stream kind and notification id.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

import playback.PlayerAction;

/**
 * Plays the current item of a playlist with MediaPlayer: assets under the playlist folder, remote
 * files and streams by URL. Follows repeat and shuffle through Playlist.advance when a track
 * completes, and broadcasts every change of state, position, track and now-playing text.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Every action, broadcast and extra name starts with this prefix, so senders and receivers
     * must use the same one.
     */
    static final String PREFIX = "com.example.laguemosijiwaku.bonek.";

    /**
     * Preparing covers the time from startTrack until onPrepared. The enum name is what goes out
     * in the STATE extra.
     */
    public enum PlaybackState {Preparing, Stopped, Playing, Paused}

    public enum AudioStatus {HaveFocus, NoFocus}

    /**
     * Starts as Stopped and is assigned only in setPlaybackState, so the playlist copy and the
     * STATE_CHANGED broadcast always follow it.
     */
    protected PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Starts as NoFocus. requestAudioFocus and abandonAudioFocus skip the system call when this
     * already shows the wanted status.
     */
    protected AudioStatus audioStatus = AudioStatus.NoFocus;
    /**
     * Created in onCreate rather than at construction, because the helper's field initializer
     * calls getSystemService on the service.
     */
    protected AudioFocusHelper audioFocusHelper;
    /**
     * Null when nothing is loaded. Only startTrack and releasePlayer replace it.
     */
    protected Player player;
    /** Errors since a screen last started playback; it resets this to 0. */
    public int startIndex;

    /**
     * Null until setPlaylist or playFromUrl, and most commands do nothing while it is null.
     */
    private Playlist playlist;
    /**
     * When true, setPlaylist starts the new playlist's current item at once.
     */
    private boolean autoPlay;
    /**
     * The last text sent in NOW_PLAYING_TEXT_CHANGED, which showNotification reuses.
     */
    private String nowPlayingText = "";

    /**
     * Passes focus changes on to the service and asks the AudioManager for focus.
     */
    class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        /**
         * The API 26+ form. The request carries this helper as its listener, set in
         * buildFocusRequest.
         */
        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The older form: this helper is registered as the listener and asks for full gain on the
         * given stream.
         */
        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // All loss codes are negative (loss, transient loss, transient can-duck), so every
            // loss pauses. A gain only marks focus as held and does not resume playback.
            if (focusChange < 0) {
                audioStatus = AudioStatus.NoFocus;
                // pauseIfPlaying pauses with abandonFocus false, so the focus request stays
                // registered and a later gain can still arrive.
                pauseIfPlaying();
            } else {
                audioStatus = AudioStatus.HaveFocus;
            }
        }
    }

    /**
     * A MediaPlayer with what it has been given: whether it is prepared and whether it plays a live
     * stream.
     */
    static class Player {
        /**
         * Created with the Player, so every track gets a new MediaPlayer.
         */
        final MediaPlayer mediaPlayer = new MediaPlayer();
        /**
         * Set by the prepared listener in startTrack. Until then getPosition reads 0, getDuration
         * -1, and seekTo does nothing.
         */
        boolean prepared;
        /**
         * Fixed from the item's type at creation. A live player reports duration -1 and takes no
         * seek.
         */
        final boolean live;

        Player(boolean live) {
            this.live = live;
        }

        boolean supports(PlayerAction action) {
            return prepared && !live;
        }

        void seekTo(int millis) {
            mediaPlayer.seekTo(millis);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper();
    }

    @Override
    public void onDestroy() {
        // The player goes before focus is given up, so nothing is still playing once focus is
        // abandoned.
        releasePlayer();
        abandonAudioFocus();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which equals none of the names below, so nothing
        // happens.
        String action = intent != null ? intent.getAction() : null;
        // The first five names come from getters, so a subclass can answer to its own action
        // names.
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        } else if ((PREFIX + "audio.action.URL").equals(action)) {
            playFromUrl(intent);
        } else if ((PREFIX + "audio.action.PAUSE_IF_PLAYING").equals(action)) {
            pauseIfPlaying();
        } else if ((PREFIX + "audio.action.PLAY_IF_PAUSED").equals(action)) {
            playIfPaused(intent);
        }
        // START needs nothing beyond the service running
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /**
     * Sent as PLAYER_TYPE with every state broadcast, and open to override in subclasses.
     */
    int getStreamKind() {
        return 0;
    }

    /**
     * The same id is used to post and to cancel, so both always address the same notification.
     */
    int getNotificationId() {
        return 1;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replacing the playlist does not stop the current player. Only with autoPlay on and a current
     * item does startTrack release it and start the new item.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null && playlist.getCurrentItem() != null) {
            startTrack();
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPrepared() {
        return player != null && player.prepared;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * A live player counts as streaming from Preparing through Paused, but not once Stopped.
     */
    public boolean isStreaming() {
        return player != null && player.live && playbackState != PlaybackState.Stopped;
    }

    /**
     * Reads 0 until the player is prepared, without asking MediaPlayer.
     */
    public int getPosition() {
        return isPrepared() ? player.mediaPlayer.getCurrentPosition() : 0;
    }

    /** The track's length in ms, or -1 when it isn't known. */
    public int getDuration() {
        // A prepared live stream still gives -1.
        return isPrepared() && !player.live ? player.mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeks only on a prepared, non-live player. Receivers are told the position that was
        // asked for, not the one the player reaches.
        if (player != null && player.supports(PlayerAction.SEEK_TO)) {
            player.seekTo(position);
            Intent intent = broadcastIntent("broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the modes read as OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    String getTrackTitle() {
        AudioItem item = getCurrentItem();
        return item != null ? item.title : "";
    }

    private String getTrackUri() {
        AudioItem item = getCurrentItem();
        return item != null ? item.uri : "";
    }

    /**
     * The player and the focus request get the same attributes, so both describe media music
     * playback.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest buildFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(audioFocusHelper).build();
    }

    void requestAudioFocus() {
        // Skips the request while focus is already held. From O (API 26) it uses an
        // AudioFocusRequest, before that the stream form. A refused request leaves audioStatus at
        // NoFocus, and startTrack goes on preparing anyway.
        if (audioStatus != AudioStatus.HaveFocus && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.requestFocus(buildFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC))) {
            audioStatus = AudioStatus.HaveFocus;
        }
    }

    void abandonAudioFocus() {
        // Calls the system only when focus is held. If abandoning is refused, audioStatus stays
        // HaveFocus.
        if (audioStatus == AudioStatus.HaveFocus && audioFocusHelper != null
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? audioFocusHelper.abandonFocus(buildFocusRequest())
                : audioFocusHelper.abandonFocus())) {
            audioStatus = AudioStatus.NoFocus;
        }
    }

    private Intent broadcastIntent(String action) {
        // Every broadcast carries CATEGORY_DEFAULT, and an intent matches only filters that list
        // all its categories, so receivers must declare it.
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * Sets the state, starts a prepared player that is to play, and broadcasts STATE_CHANGED.
     */
    void setPlaybackState(PlaybackState state) {
        // Copied to playlist.playerState, so the playlist always holds the last state.
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // Starting happens here, so both onPrepared and resuming from Paused in play go through
        // one start. The isPlaying check keeps a running player from being started twice.
        if (state == PlaybackState.Playing && isPrepared() && !player.mediaPlayer.isPlaying()) {
            player.mediaPlayer.start();
        }
        Intent intent = broadcastIntent("broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", getStreamKind());
        sendBroadcast(intent);
    }

    void setNotificationText(String text) {
        nowPlayingText = text;
        Intent intent = broadcastIntent("broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        sendBroadcast(intent);
    }

    /**
     * From O on, the low-importance channel is created on every call; creating an existing channel
     * again is allowed. The notification is ongoing, so it stays until hideNotification cancels it
     * in stopPlayback.
     */
    void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("playback",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "playback");
        } else {
            builder = new Notification.Builder(this);
        }
        manager.notify(getNotificationId(), builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name)).setContentText(nowPlayingText)
                .setOngoing(true).build());
    }

    private void hideNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(getNotificationId());
    }

    /**
     * Plays the track at TRACK_INDEX; without one, resumes a paused track or starts the current
     * one.
     */
    void play(Intent intent) {
        // Defaults to -1 when the intent has no TRACK_INDEX extra.
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        if (playlist == null) {
            return;
        }
        // A valid index wins over the current state, so a play with an index restarts even a
        // paused track.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
            startTrack();
        } else if (playbackState == PlaybackState.Paused) {
            requestAudioFocus();
            setPlaybackState(PlaybackState.Playing);
        } else if (playbackState == PlaybackState.Stopped
                && (playlist.getCurrentItem() != null || playlist.advance(Playlist.AdvanceReason.MANUAL))) {
            startTrack();
        }
    }

    /**
     * Plays one URL, given as the intent's data, as a playlist of its own.
     */
    void playFromUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // Builds a one-track playlist from the url, typed "file", and replaces any playlist
            // the service had.
            playlist = new Playlist.PlaylistExpander(url, url)
                    .addTracks(new String[] {url}, new String[] {url}, new String[] {""}, new String[] {"file"}).build();
            playlist.setCurrentIndex(0);
            startTrack();
        }
    }

    void pause(boolean abandonFocus) {
        // Only a prepared, playing player pauses. A call while Preparing is ignored, so the track
        // still starts when preparation ends.
        if (playbackState == PlaybackState.Playing && isPrepared()) {
            player.mediaPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused(getTrackUri());
            // The PAUSE command passes true and gives up focus. A focus loss passes false through
            // pauseIfPlaying.
            if (abandonFocus) {
                abandonAudioFocus();
            }
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        // Resumes only from Paused. A TRACK_INDEX in the intent still counts, since play checks it
        // first.
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void skip() {
        // If the playlist has nothing next, the current track keeps playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startTrack();
        }
    }

    /** Back one track. */
    void rewind() {
        // If previous() returns false, the current track goes on unchanged.
        if (playlist != null && playlist.previous()) {
            startTrack();
        }
    }

    void stopPlayback() {
        // The player is released, and onPlaybackReset fires, before Stopped is broadcast, so
        // isPrepared already reads false when receivers hear of it. Focus is given up last.
        releasePlayer();
        hideNotification();
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
    }

    private void releasePlayer() {
        if (player != null) {
            // Releasing frees the native player. Clearing the reference makes isPrepared,
            // getPosition and isStreaming treat the player as gone.
            player.mediaPlayer.release();
            player = null;
            // Fires only when there was a player to release.
            onPlaybackReset();
        }
    }

    /**
     * Prepares the playlist's current item in a new player; onPrepared starts it.
     */
    private void startTrack() {
        AudioItem item = getCurrentItem();
        // With no current item the old player stays in place.
        if (item == null) {
            return;
        }
        releasePlayer();
        // A new Player each time, so prepared starts false and live follows the item's type.
        player = new Player(item.type.isLiveStream());
        // Captured so the listener marks this Player as prepared, not whichever Player the field
        // holds when preparation ends.
        final Player preparing = player;
        MediaPlayer mediaPlayer = player.mediaPlayer;
        // Marked prepared here, as SoundboardService's onPrepared doesn't call this one
        mediaPlayer.setOnPreparedListener(prepared -> {
            preparing.prepared = true;
            onPrepared(prepared);
        });
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setAudioAttributes(getAudioAttributes());
        // TRACK_CHANGED, the title and Preparing all go out before the data source is set, so
        // screens hear of the new track even if setup fails at once.
        sendBroadcast(broadcastIntent("broadcast.TRACK_CHANGED"));
        setNotificationText(item.title);
        setPlaybackState(PlaybackState.Preparing);
        requestAudioFocus();
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset names are resolved under the playlist folder: folder "music" and uri
                // "a.mp3" give "music/a.mp3". A null or empty folder uses the uri alone.
                String name = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
                // Try-with-resources closes the descriptor after setDataSource returns, which
                // MediaPlayer allows.
                try (AssetFileDescriptor fd = getAssets().openFd(name)) {
                    // The offset and length pick the asset's bytes out of the packed file.
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
            // Returns at once; the prepared listener or onError follows later.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures take the same onError path as player errors: playback stops and ERROR
            // is broadcast.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getTrackTitle());
        // The notification is posted only once a track is prepared, so a track that fails before
        // that never posts one.
        showNotification();
        // Offset 0: a newly prepared track always starts from its beginning.
        onPlaybackStarted(getTrackUri(), 0);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        // ONE_TRACK replays the same item without asking the playlist. Otherwise advance decides,
        // and with nothing left playback stops and onPlaybackIdle fires.
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK || playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            startTrack();
        } else {
            stopPlayback();
            onPlaybackIdle();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Rises on every error, setup failures from startTrack included.
        startIndex++;
        // Names the failed track by its title, since the current item is still that track.
        String message = getString(R.string.audio_error_playing, getTrackTitle());
        stopPlayback();
        onPlaybackError();
        Intent intent = broadcastIntent("broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * These hooks are empty here. onPlaybackReset fires from releasePlayer, onPlaybackError from
     * onError after stopPlayback, and onPlaybackIdle when a track ends with nothing after it.
     */
    protected void onPlaybackStarted(String item, long offset) {
    }

    protected void onPlaybackPaused(String item) {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackError() {
    }

    protected void onPlaybackReset() {
    }

    protected void onPlaybackIdle() {
    }
}
