package com.belnono;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service. Screens bind to it, hand it their playlist and drive it with started
 * intents, so playback goes on after they unbind. It plays the current item of the shared list
 * with MediaPlayer and keeps the list's current index and player state up to date.
 */
public class AudioService extends Service {

    /** The names are broadcast and parsed back with valueOf, so they must not change. */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.belnono.audio.action.";
    private static final String BROADCAST = "com.belnono.broadcast.";

    /** Player type of the screen that drives the service; echoed in STATE_CHANGED. */
    public int playerType;

    private Playlist playlist;
    private boolean autoPlay;
    private PlayerState playerState = PlayerState.Stopped;
    private MediaPlayer player;
    // the item the player holds; it stays while another list is handed over
    private AudioItem currentItem;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra("com.belnono.extra.PLAYER_TYPE", playerType);
            play(intent.getIntExtra("com.belnono.extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            if (playerState == PlayerState.Playing) {
                // Only a playing track pauses. A PAUSE while Preparing is ignored.
                player.pause();
                setPlayerState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action) || getNextAction().equals(action)) {
            if (playlist != null) {
                // The index is kept to tell whether previous or advance moved at all.
                int index = playlist.getCurrentIndex();
                if (getPrevAction().equals(action)) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                // at an end of the list with repeat off there is nowhere to go
                if (playlist.getCurrentIndex() != index) {
                    startTrack(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index; -1 means the list's current track, else the first. A paused
     * player that holds that very track resumes instead.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // An invalid current index starts from the first item.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resuming needs both the Paused state and the same track. Any other case starts the track
        // over.
        if (playerState == PlayerState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setPlayerState(PlayerState.Playing);
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // An index that yields no item leaves the player and state as they were.
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so only one ever holds a track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Order: TRACK_CHANGED, then the Preparing state, then the new title.
        sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
        setPlayerState(PlayerState.Preparing);
        sendNowPlayingText();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setPlayerState(PlayerState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackEnd();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail("Media player error " + what + " (" + extra + ")");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // A folder prefixes the asset name, e.g. folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(
                        folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player does not need the caller's descriptor once setDataSource returns, so
                // it is closed here.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Playback starts in onPrepared, not here.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // A null message falls back to the exception's toString.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** At the end of a track: the same one again, the next by the list's order, or stop at the end. */
    private void onTrackEnd() {
        int index = playlist.getCurrentIndex();
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack(index);
        } else if (playlist.playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL
                && index == playlist.size() - 1 && playlist.repeatMode == Playlist.RepeatMode.OFF) {
            stop();
        } else {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            startTrack(playlist.getCurrentIndex());
        }
    }

    private void fail(String message) {
        sendBroadcast(new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.belnono.extra.ERROR_MESSAGE", message));
        stop();
    }

    private void stop() {
        releasePlayer();
        // With no current item, the now-playing text becomes R.string.no_track.
        currentItem = null;
        setPlayerState(PlayerState.Stopped);
        sendNowPlayingText();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            // The list carries the state too, so screens reading the shared list see it.
            playlist.playerState = state;
        }
        sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.belnono.extra.STATE", state.name())
                .putExtra("com.belnono.extra.PLAYER_TYPE", playerType));
    }

    private void sendNowPlayingText() {
        sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.belnono.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    /** The very list last handed over, or null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Shares the list (never copied); what plays goes on playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Handing over a list starts playback only when autoPlay is on and nothing is playing,
        // paused or preparing.
        if (autoPlay && isStopped()) {
            play(-1);
        }
    }

    /** Whether handing over a list starts playback by itself; an explicit PLAY always plays. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return playerState == PlayerState.Preparing;
    }

    /** The track comes over the network rather than from a file on the device. */
    public boolean isStreaming() {
        // Any item that is not an asset counts, whatever its track type.
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** Position in ms, or -1 while there is none (no track, or still preparing). */
    public int getPosition() {
        // Playing and Paused are only set while a player exists, so player is non-null here.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        // The item's title may itself be null.
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : null;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a list the mode is dropped.
            playlist.repeatMode = repeatMode;
        }
    }

    /** Stops and releases the player, so nothing reads the track's file any more. */
    public void resetPlayback() {
        stop();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
