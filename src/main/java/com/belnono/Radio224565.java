/*
 * Runs a radio-style audio screen that lists tracks and forwards play, pause, stop, previous and
 * next requests to AudioService as start intents. The list either comes straight from resource
 * arrays or is loaded and expanded by Radio224565_PlaylistManager, whose replies arrive as
 * broadcasts. onStart binds AudioService and registers receivers for player broadcasts, ringtone
 * results and playlist manager replies; onStop saves an expandable playlist, unbinds and
 * unregisters them. The playlist field is shared with the service whenever the service holds no
 * list or one with the same tracks, and every player broadcast is ignored unless
 * isPlayingThisPlaylist holds. Shuffle and repeat choices live in the shared
 * "com.belnono.AudioActivity" preferences, while scroll position and player state go to this
 * activity's own preferences.
 */
package com.belnono;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnono.AudioService.PlayerState;
import com.belnono.CacheItem.CacheState;
import com.belnono.Playlist.AdvanceReason;
import com.belnono.Playlist.ExpandMode;
import com.belnono.Playlist.PlaybackOrder;
import com.belnono.Playlist.PlaylistBuilder;
import com.belnono.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the play, pause, stop, prev, next, shuffle and repeat controls,
 * and as both TrackListAdapter listeners: a row tap plays that track and a long press builds that
 * track's context menu, whose selection returns through onContextItemSelected.
 */
public class Radio224565 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

    private static boolean initialized = true;
    /**
     * One helper shared by every instance of this activity; isParentReachable asks it whether the
     * "material" parent can be reached.
     */
    private static ActivityHelper helper = new ActivityHelper();

    // Toolbar color
    private int toolbarColor;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrack checks it to
     * choose between binding with its play intent and just refreshing the display.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before any connection arrives. onStart uses it to
     * avoid a second bind, and onStop uses it to unbind even when the connection has not arrived
     * yet or has since dropped.
     */
    private boolean serviceBindRequested;

    // Audio service
    private AudioService audioService;
    /**
     * Non-null only while registered: onStart creates and registers it when it is null, and onStop
     * unregisters it and sets it back to null so the next start registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Track playlist
    private Playlist playlist;

    // Track cache service
    private AudioCacheService cacheService;
    /**
     * Set and cleared only by cacheConnection. Code that talks to the cache service checks
     * cacheService itself, falling back to AudioCacheService intents when it is null.
     */
    private boolean cacheServiceBound;

    /**
     * Both receivers follow the same rule as audioServiceReceiver: null exactly when unregistered,
     * which is what stops onStart from registering twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The status text presented to the user.
     */
    private String statusText;

    // Preferred playback mode
    private PlayerMode streamMode = PlayerMode.STREAM;

    // Scrolling list view
    protected RecyclerView recyclerView;

    // List view layout manager
    protected LinearLayoutManager layoutManager;

    // Blink handling when showing the current time progress
    private boolean blinkOn = false;

    // Toast, used for transient status display
    private Toast toast = null;

    /**
     * ARGB white with partial alpha until applyToolbarColor replaces it from the toolbar theme or
     * from the swatch callback; the tint starts with the same value.
     */
    private int textColor = 0xdfffffff;
    private int toolbarTintColor = 0xdfffffff;

    /**
     * -1 means no pending request. saveWithPermission and requestWriteSettings record the context
     * menu group and track index here, because the answer to a system permission prompt or the
     * write-settings screen comes back later through onRequestPermissionsResult or
     * onActivityResult, which read them to finish the job.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Station name resource used when sharing
    int stationNameId = -1;

    // Refresh action
    private boolean refreshNeeded;

    /**
     * The menu item for a refresh status, which is used for showing a
     * progress animation during loads.
     */
    private MenuItem refreshMenuItem;

    /**
     * Indicates that the refresh progress animation needs to be shown
     * since the progress animation is not visible yet.
     */
    private boolean progressPending;

    /**
     * Handler used to post track info updates to the UI thread.
     */
    private final Handler handler = new Handler();

    private AudioCache audioCache;

    /**
     * Feature switches for the track context menu: onCreateTrackMenu adds an entry only when its
     * flag is set, and onContextItemSelected ignores a selection whose flag is off. These fields
     * are not reassigned anywhere in this class, so sharing is the only one of the four offered.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;

    /**
     * When true onCreateOptionsMenu pins the share item to the toolbar with a share icon; when
     * false it removes the item from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Views found lazily by id and cached. onStop sets titleView and progressBar back to null, so
     * they are looked up again after a restart and code that touches them checks for null first.
     */
    private SeekBar progressBar;
    private TextView timeCurrentView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Previous display rotation
    private int displayRotation = -1;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding by the
     * playlist manager. It decides whether onStop saves the playlist and whether onRestart reloads
     * or re-expands it, and it is carried through recreation in the saved state bundle.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    private boolean autoPlayPending;

    private CacheSyncTask cacheTask;

    /**
     * Address of the last live stream whose status lookup reported error code -1 or -3.
     * isNewErrorHtml returns false for it, so another info request for that stream skips the
     * network lookup and shows only the track's own details. Being volatile, a write from one
     * thread is seen by the others; it survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    // Track info
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text for the track info dialog, written by showTrackInfo or by the lookup callbacks and read
     * by onPrepareDialog. Each field is saved in the instance state so the dialog can be refilled
     * after recreation; a null or empty field hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState captures it while the
     * dialog shows, onPrepareDialog reapplies it, and each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched; set when the progress dialog is requested and cleared
     * when a result is shown. It is parcelled into the saved state, and onCreate treats its
     * presence like a visible dialog by loading the playlist with a zero maximum age.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup task, kept so it can be cancelled when the progress dialog is cancelled
     * or the activity is destroyed; result handlers set it back to null.
     */
    TrackInfoJob trackInfoTask;

    /**
     * Ids for the managed dialogs: onCreateDialog builds each dialog once and onPrepareDialog
     * fills it every time showDialog is called with that id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    /**
     * 86400000 ms is 24 hours. It is sent as the MAX_AGE_MILLISECS extra of load requests from
     * onCreate and onRestart; onCreate sends 0 instead while track info is showing or being
     * fetched.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Runnable that updates the progress bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reads the service position, writes it to the seek bar when one is cached
            // and to the time text, with 0:00 for a position of -1. The runnable reposts itself
            // one second later only while the service is playing, so after a pause or stop it ends
            // on its own and updateNowPlaying has to start it again.
            if (audioService != null) {
                if (progressBar !=null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Service connection for when the main service is connected or disconnected.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef read to reach the
            // AudioService object itself, so later calls on it are direct method calls rather than
            // intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the UI from the service state
            updateNowPlaying();

            // If the service is already playing ensure that the player is working
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlayerState() == PlayerState.Paused) {
                        // handle the odd case when the service is paused
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                    }
                }
            }

            // Connect the players, if necessary
            if (playlist != null && audioService != null) {
                // A service with no tracks adopts this activity's playlist. A service holding the
                // same tracks keeps its own object and the activity switches to it, so both sides
                // share one current index and player state, and the adapter is pointed at that
                // object. A service playing some other list is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Sync the player's playlist with the one we're using
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    TrackListAdapter adapter = ((TrackListAdapter)recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, and
            // serviceBindRequested stays set, so onStop still calls unbindService.
            serviceBound = false;
        }
    };

    /**
     * Service connection for when the cache service is connected or disconnected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Use a single cache file for this activity
            cacheService.switchCache("Radio224565_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache comes from the cache service, so it is dropped when the connection is
            // lost.
            audioCache = null;
        }
    };

    /** The message handler used to blink the progress indicator. */
    private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
        // Each call flips the time text between visible and invisible and toggles blinkOn, so
        // successive calls alternate; nothing changes until the time view has been cached.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Broadcast receiver for the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Every broadcast is dropped unless the service holds this activity's playlist, so
            // playback started from another screen does not change this one. STATE_CHANGED updates
            // buttons, progress and blinker and then redraws all rows; POSITION_CHANGED and
            // NOW_PLAYING_TEXT_CHANGED update the time and title; ERROR shows its message as the
            // title.
            final String action = intent.getAction();
            // Handle messages
            if (isPlayingThisPlaylist()) {
                if ("com.belnono.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.belnono.extra.STATE");
                    intent.getIntExtra("com.belnono.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or is not a PlayerState name;
                    // such a broadcast is ignored.
                    PlayerState state;
                    try {
                        state = PlayerState.valueOf(stateName);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (state) {
                        // Stopped resets progress and time to zero, shows the play button and
                        // starts the blinker so the zero time flashes. The title is blanked unless
                        // it currently shows the no-track text.
                        case Stopped:
                            // Set the indicators to reflect the state change
                            if (progressBar == null) {
                                // The seek bar is looked up here because onStop clears the cached
                                // reference, and a Stopped broadcast can be the first event after
                                // a restart.
                                progressBar = findViewById(R.id.seekbar);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && (timeCurrentView != null)) {
                                progressBlinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing takes the title from the service, shows the pause button and
                        // starts the blinker while the stream or file is being readied.
                        case Preparing:
                            // Set the indicators to reflect the state change
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && (timeCurrentView != null)) {
                                progressBlinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing goes through updateNowPlaying, which also schedules
                        // progressUpdater, so the time starts advancing again.
                        case Playing:
                            updateNowPlaying();
                            // Set the indicators to reflect the state change
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && (timeCurrentView != null)) {
                                progressBlinker.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and stops the blinker; progressUpdater
                        // stops itself on its next run because isPlaying is now false.
                        case Paused:
                            // Set the indicators to reflect the state change
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.stop();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every row is redrawn after a state change, since the adapter draws rows from
                    // the shared playlist whose state has just moved.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.belnono.broadcast.POSITION_CHANGED".equals(action)) {
                    if (progressBar != null) {
                        // A missing position extra counts as 0, which shows as the start of the
                        // track.
                        int position = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no-track string. While the service is
                    // stopped, a real text is blanked unless the title currently shows the
                    // no-track string, matching the Stopped case above. Example: stopped, title
                    // "Song A", incoming "Song B" gives an empty title.
                    String nowPlayingText = intent.getStringExtra("com.belnono.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlayerState() == PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.belnono.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.belnono.broadcast.ERROR".equals(action)) {
                    // Report the error
                    String errorMessage = intent.getStringExtra("com.belnono.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /** Receiver for the audio cache manager */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    /**
     * Receiver for setting ringtones.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belnono.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belnono.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED replace the playlist with the
     * manager's static one, apply the saved repeat and shuffle modes, sync the service and rebind
     * the adapter; NOT_LOADED starts an expansion; EXPANDED and an ERROR_EXPANDING status end the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();
            PlaybackOrder order;
            RepeatMode repeatMode;
            Playlist newPlaylist;
            boolean syncService;
            if ("com.belnono.Radio224565.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list here only
                // when it has none or still holds the old one, so playback of a different list is
                // not interrupted.
                syncService = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));
                // Repeat mode always comes from preferences; shuffle order comes from preferences
                // or, when none is saved, from the playlist being replaced.
                repeatMode = getRepeatMode();
                order = getShuffleMode();
                // Get a pointer to the new playlist
                newPlaylist = Radio224565_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    // syncServicePlaylist carries the service's current track over into the new
                    // list before the adapter is rebound and the merged list is written back
                    // through savePlaylist.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlayerState() == PlayerState.Paused) {
                                // handle the odd case when the service is paused
                                if (progressBlinker != null) {
                                    progressBlinker.stop();
                                }
                            }
                        }
                    }
                }
            } else if("com.belnono.Radio224565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If the playlist isn't present, perform an update (or first install)
                expandPlaylist();
            } else if("com.belnono.Radio224565.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                syncService = audioService != null &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSameAs(playlist));

                repeatMode = getRepeatMode();
                order = getShuffleMode();
                // Get a pointer to the new playlist
                newPlaylist = Radio224565_PlaylistManager.getPlaylist();
                // No savePlaylist here, unlike the LOADED branch, because expandPlaylist already
                // asked the manager to save after expanding.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation is stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if("com.belnono.Radio224565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if("com.belnono.Radio224565.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant. Only
                // ERROR_EXPANDING needs handling, since it ends a refresh that expandPlaylist
                // started and the EXPANDED reply will not come.
                String status = intent.getStringExtra("com.belnono.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus stateValue = PlaylistStatus.valueOf(status);
                    switch (stateValue) {
                        case ERROR_EXPANDING:
                            // Stop the refresh animation
                            stopRefreshAnimation();

                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Hands the new playlist to the service, keeping the service's current
     * track selected when both playlists hold the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist the new one is handed over unchanged.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list differs from the activity's current one, the new list
                // must hold the same tracks as the service's, or the method returns without
                // touching the service. The current index is then kept from the service's list if
                // its item there is the one playing; otherwise the playing item is looked up in
                // the new list, first by item and then by URI. Example: the playing item was at 4
                // and sits at 2 in the new list, so 2 is selected; not found leaves the new list's
                // own index.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, which savePreferences later
                // records under playerState.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the TrackListAdapter on first use with this activity as context and both listeners,
     * or otherwise swaps the adapter's playlist. It then scrolls to the row saved as listIndex by
     * savePreferences, or row 0 when nothing was saved.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_radio224565));
            } else {
                TrackListAdapter adapter = ((TrackListAdapter) recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (autoPlayPending) {
                if (playlist != null && audioService != null) {
                    boolean sameTrackList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isPreparing()
                            || (audioService.isPaused() && !sameTrackList)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The order saved by setShuffleMode comes first; without one, the playlist's own order.
     */
    private PlaybackOrder getShuffleMode() {
        String saved = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        PlaybackOrder order = saved != null ? PlaybackOrder.valueOf(saved) : null;
        // Fallback order when nothing is saved: the current playlist's order, then the service's,
        // then SEQUENTIAL. A saved value must be the name of a PlaybackOrder constant.
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null && audioService.getPlaybackOrder() != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /** The repeat mode saved by setRepeatMode, OFF until one is saved. */
    private RepeatMode getRepeatMode() {
        return RepeatMode.valueOf(getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * True only with a connected cache service, a non-empty URI and an existing file at the path
     * the service gives for that URI. It checks the file system, and CacheSyncTask calls it from
     * its background thread.
     */
    private boolean isFileCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Background pass over the playlist that reconciles the cache service's per-track records with
     * what the audio service is doing. It returns whether any record changed, and onPostExecute
     * uses that to decide on a redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean flagChanged = false;
            if (playlist != null && cacheService != null) {
                boolean autoDelete = CacheSettings.isAutoDeleteEnabled();
                boolean keepDownloading = CacheSettings.isAutoDownload();
                if (audioService != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another list, thisTrack has no effect, because every
                    // check below that uses it also tests sameList.
                    AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = playlist.size();
                    // isCancelled is checked before each row, so cancelling the task ends the pass
                    // early.
                    for (int index = 0; index < listSize && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisTrack = item.isSameAs(currentItem);
                            // Check the cache
                            if (cacheService.isLoaded(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A flagged record keeps its flag only when auto-delete is on and
                                // its file exists; in every other case the flag is cleared and a
                                // redraw requested.
                                if (cacheItem.flagged) {
                                    boolean remove = autoDelete && isFileCached(uri);
                                    if (!remove) {
                                        cacheService.setFlag(uri, false);
                                        flagChanged = true;
                                    }
                                }

                                CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued records are resumed as downloads,
                                // skipping live streams and items not marked downloadable.
                                // Otherwise a PLAYING or STREAMING record is reset to STOPPED
                                // unless it belongs to the service's current track of this list.
                                if (keepDownloading && cacheState == CacheState.QUEUED) {
                                    // Continue downloading the file
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    if (cacheState == CacheState.PLAYING) {
                                        if (!sameList || !thisTrack) {
                                            // Correct any track that was playing, but is no longer
                                            cacheService.setStatus(uri, CacheState.STOPPED);
                                            flagChanged = true;
                                        }
                                    } else if (cacheState == CacheState.STREAMING) {
                                        if (!sameList || !thisTrack) {
                                            // Correct any track that was streaming, but is no longer
                                            cacheService.setStatus(uri, CacheState.STOPPED);
                                            flagChanged = true;
                                        }
                                    }
                                }
                            }

                            // Sync the current track status
                            if (sameList && thisTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheState.STREAMING);
                                        flagChanged = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheState.PLAYING);
                                        flagChanged = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheState.PAUSED);
                                    flagChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Clear the removable flag of tracks that are not kept as cached files
                    int listSize = playlist.size();
                    // With no service connected only the flag check runs; play states are left
                    // untouched.
                    for (int index = 0; index < listSize && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isLoaded(uri)) {
                                // Check the cache
                                if (cacheService.getItem(uri).flagged) {
                                    boolean remove = autoDelete && isFileCached(uri);
                                    if (!remove) {
                                        cacheService.setFlag(uri, false);
                                        flagChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(flagChanged);
        }

        @Override
        protected void onPostExecute(Boolean flagChanged) {
            if (!isCancelled()) {
                // The list is redrawn only when the pass changed a record.
                if (flagChanged && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, for updateAdapter to
     * restore, plus the playlist's player state name and current index. Nothing is written before
     * the layout manager exists. commit writes synchronously, so the values are stored before
     * onPause returns.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through the static Radio224565_PlaylistManager.setPlaylist,
     * not through the intent, which carries only the action and file name; setPlaylist therefore
     * has to come before startService.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.belnono.Radio224565.PlaylistManager.action.SAVE",
                null, this, Radio224565_PlaylistManager.class);
        intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224565_playlist.json");
        Radio224565_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON file with the given maximum age. The result comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the NOT_LOADED branch of
     * PlaylistManagerReceiver answers with expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.belnono.Radio224565.PlaylistManager.action.LOAD",
                null, this, Radio224565_PlaylistManager.class);
        intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME",
                "Radio224565_playlist.json");
        intent.putExtra("com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager's static playlist with a builder-made list carrying the source, the
     * current shuffle order, repeat OFF and this class name. It passes the ids of the four
     * resource arrays and asks for the result to be saved to the same JSON file loadPlaylist
     * reads. The refresh animation starts here and ends on the EXPANDED reply or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.belnono.Radio224565.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio224565_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.source = "Radio224565/radio_playlist_771434_700909_224565";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.className = this.getClass().getName();
        Radio224565_PlaylistManager.setPlaylist(builder.build());

        intent.putExtra("com.belnono.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio224565_track_files);
        intent.putExtra("com.belnono.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio224565_track_titles);
        intent.putExtra("com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio224565_track_descriptions);
        intent.putExtra("com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio224565_track_types);
        intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME",
                "Radio224565_playlist.json");
        intent.putExtra("com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start the progress animation
        startRefreshAnimation();
    }

    /**
     * Builds "radio_event" by lower-casing the activity type and adding a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase()+"_event";
    }

    /**
     * The view is looked up lazily because broadcasts and the progress updater can arrive before
     * it is cached; when the layout has no such view, the call does nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Exactly one of play and pause ends up visible: pause only when the caller says playing and
     * the service holds this playlist, so playback started from another screen still shows a play
     * button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Handle play/pause button
        final int pauseVisibility;
        if (isPlaying && isPlayingThisPlaylist()) {
            pauseVisibility = View.VISIBLE;
        } else {
            pauseVisibility = View.GONE;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pauseVisibility == View.VISIBLE) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pauseVisibility == View.VISIBLE) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service's playlist holds the same tracks as this one by isSameAs, whether
     * the service is playing, paused or stopped; false with no service or no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False for null and for the address whose last status lookup failed, which makes
     * onPrepareDialog show local details for that stream instead of querying it again.
     */
    private boolean isNewErrorHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem track, final TrackInfo stats) {
        // Called from the live-stream lookup callback. The in-progress markers are cleared at once
        // and the dialog text is built on the UI thread through handler. Empty stats give just the
        // track title; otherwise the current song follows the title after a blank line, and a
        // block lists online state, current and unique listeners, peak, maximum and bitrate, one
        // per line.
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Update the display if necessary
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (stats == null || stats == TrackInfo.empty()) {
                        // No information from shoutcast, so just report on the track
                        Radio224565.this.trackInfoTitle = track.title;
                        Radio224565.this.trackInfoShoutcast = "";
                    } else {
                        // Shoutcast stats acquired, give a really nice report
                        String EOL = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            Radio224565.this.trackInfoTitle = track.title + EOL + EOL + stats.getSongTitle();
                        } else {
                            Radio224565.this.trackInfoTitle = track.title;
                        }
                        Radio224565.this.trackInfoShoutcast =
                                (stats.online != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) + EOL
                                        + getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners) + EOL
                                        + getString(R.string.metadata_peak_listeners, stats.peakListeners) + EOL
                                        + getString(R.string.metadata_max_listeners, stats.maxListeners) + EOL
                                        + getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    // Update the remaining fields and show the dialog
                    Radio224565.this.trackInfoArtist = "";
                    Radio224565.this.trackInfoAlbum = "";
                    Radio224565.this.trackInfoYear = "";
                    Radio224565.this.trackInfoDescription = track.description;
                    Radio224565.this.trackInfoScrollY = 0;
                    Radio224565.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(track.uri);
                }
            });
        }
    }

    /**
     * Displays a confirmation dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share onClickListener, which tells them apart by its which argument; a back
        // press or outside touch goes to onCancelListener.
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Builds "title (album, artist, year)" followed by the URI when the item shows it. Empty parts
     * are skipped, for example "Song (Album, 2001)". With no title the URI alone is used, and with
     * neither the result is empty, so callers fall back to the station name.
     */
    private String describeTrack(AudioItem track) {
        String title = "";
        String album = "";
        String artist = "";
        String year = "";
        String uri = "";
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        boolean isUriShown;
        if (track != null) {
            title = track.title;
            if (title != null && title.length()>0) {
                album = track.album;
                artist = track.artist;
                year = track.year;
                hasAlbum = album != null && album.length()>0;
                hasArtist = artist != null && artist.length()>0;
                hasYear = year != null && year.length()>0;
                // Parts are joined by commas inside one pair of parentheses. Example: title
                // "Song", artist "Band", year "1999" and no album give "Song (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                isUriShown = track.hasUri();
                if (isUriShown) {
                    if (title.length()>0) {
                        title = title + " ";
                    }
                    title = title + track.uri;
                }
            } else {
                uri = track.uri;
                if (uri != null && uri.length()>0) {
                    title = track.uri;
                } else {
                    title = "";
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Sets the selected track as a ringtone, notification or alarm sound,
     * asking for storage permission first when it is missing.
     * @param requestCode the context menu group of the request
     * @param queueIndex the index of the selected track
     */
    private void saveWithPermission(final int requestCode, final int queueIndex) {
        // The pending fields are stored first because, when a prompt is needed, the answer comes
        // back later through onRequestPermissionsResult, which reads pendingTrackIndex.
        // requestCode doubles as the permission request code, which is how that method knows which
        // sound type was asked for.
        pendingRequestCode = requestCode;
        pendingTrackIndex = queueIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the permission is requested only
            // after the user confirms the explanation; declining or cancelling clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio224565.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission was granted, carry out the earlier save request
            switch (requestCode) {
                // Permission already held: the sound is set at once and the pending request
                // cleared. A requestCode other than the three CM_ sound groups does nothing.
                case CM_RINGTONE:
                    setRingtone(queueIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CM_NOTIFICATION:
                    setRingtone(queueIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CM_ALARM:
                    setRingtone(queueIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Returns false only when the device has no telephony (Wi-Fi only).
     */
    private boolean hasPhone() {
        boolean phonePresent = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                // This is a Wi-Fi only device
                phonePresent = false;
            } else {
                phonePresent = true;
            }
        } else {
            // A missing TelephonyManager is treated as a device with a phone.
            phonePresent = true;
        }
        return phonePresent;
    }


    /**
     * Asks the user to allow this app to write system settings.
     * @param requestCode the calling request code
     * @param queueIndex the index of the selected track
     */
    private void requestWriteSettings(int requestCode, int queueIndex) {
        // Shows an explanation first; on OK the system screen for managing write settings opens
        // for this package, and onActivityResult resumes the saved request if the permission is
        // then held.
        pendingRequestCode = requestCode;
        pendingTrackIndex = queueIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:" + "com.belnono"));
                                startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * gives a track, that it is not a live stream and, for ringtones, that the device has a phone;
     * each failure shows a toast. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setRingtone(int queueIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(queueIndex)) {
                    track = playlist.getItem(queueIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(Radio224565.this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio224565.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(Radio224565.this, SetRingtoneService.class);
                        intent.putExtra("com.belnono.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.belnono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belnono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio224565.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio224565.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio224565.this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu has run; until then progressPending
     * records the request, and onCreateOptionsMenu starts the animation once the item is found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Indicate that a progress animation is pending until the menu
            // item has been created
            progressPending = true;
        }
    }

    /**
     * The pending flag is cleared too, so a menu created later does not restart an animation that
     * has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * statusText mirrors what is shown, so receivers can compare it against the no-track text and
     * onSaveInstanceState can restore the title after recreation.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Sets the chosen index on the playlist, takes the track from the adapter, hands the playlist
     * to the service and sends its play action with the index. When the service is not bound yet,
     * bindService is called with the same intent; otherwise the display refreshes. Nothing is sent
     * when the adapter has no item at that index or no service object is known.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem track = null;
        TrackListAdapter adapter = ((TrackListAdapter)recyclerView.getAdapter());
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // Play the selected track
            intent.putExtra("com.belnono.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateNowPlaying, which sets the title only
            // when titleView is null, write the service's now-playing text for the new track.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }

    }

    /**
     * Updates all data displayed by the player for the current track.
     */
    private void updateNowPlaying() {
        // Acts only when the service holds this playlist. The title is written only when titleView
        // is not cached, so a title already set by a broadcast stays. The time shows the position
        // or 0:00, progressUpdater is scheduled one second out while playing, and the play and
        // pause buttons follow isPlaying.
        if (audioService != null) {
            // Get the current track information
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Turns the three RingtoneManager types into display names for the toasts in setRingtone; any
     * other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M); earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Sets the order on both the activity's and the service's playlist objects, which may be the
     * same object, stores the name for getShuffleMode and shows message in the reused toast when
     * it is not empty.
     */
    private void setShuffleMode(PlaybackOrder order, String message) {
        if (playlist != null) {
            playlist.playbackOrder = order;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
        }
        // Shuffle and repeat modes are stored in the shared "com.belnono.AudioActivity" file, not in
        // this activity's private preferences.
        SharedPreferences settings = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is updated through setRepeatMode rather than by setting a field on its playlist
     * as setShuffleMode does; the name is then stored for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Show the share action
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Show the refresh action only when it is needed
        if (refreshNeeded) {
            // refreshNeeded is set when the playlist is expandable. Only then is the refresh item
            // kept, and a pending animation is started now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when an option is selected from the options menu.
     * @param item is the menu item that was selected
     * @return true if the selection was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saving the list position first lets updateAdapter scroll back to it when the
            // expanded playlist arrives.
            case R.id.refresh:
                // Save the list position and rebuild the playlist
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // There is no current track to show
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Menu items for repeat modes
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; without one the
                // selection falls through to the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Shuffle items are applied even without a playlist but are not marked handled, so the
            // superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text, unless it is empty or the
                // no-track text, followed by the track URI when the track shows it. Next comes the
                // playlist's current track through describeTrack, and last the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (track.hasUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + track.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex()!=-1) {
                    AudioItem track = playlist.getCurrentItem();
                    text = describeTrack(track);
                }
                if (text.length() == 0) {
                    // Tell the user what they are listening to
                    text = getString(R.string.listening_to, AppUtils.stationName(this, stationNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                // Stop the playlist
                if (audioService != null) {
                    // Stop is sent whatever the service is playing, without the
                    // isPlayingThisPlaylist check that prev and next use.
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio224565.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the permission now held, a saved request
        // continues into saveWithPermission, which still checks storage permission; without it the
        // request is dropped.
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // requestCode is the CM_ group stored by saveWithPermission; on a grant the track at
        // pendingTrackIndex is set as that sound type. Other codes go to the superclass, and the
        // pending fields are cleared for every outcome.
        switch (requestCode) {
            case CM_RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CM_NOTIFICATION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CM_ALARM:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        // Clear pending requests
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Context menu group ids, counted from Menu.FIRST with gaps, for example CM_TRACKINFO is
     * Menu.FIRST + 5. onCreateTrackMenu uses one as the group and the track index as the item id,
     * and the three sound groups also serve as permission request codes.
     */
    static final int CM_RINGTONE = Menu.FIRST;
    static final int CM_NOTIFICATION = Menu.FIRST + 1;
    static final int CM_ALARM = Menu.FIRST + 2;
    static final int CM_SHARE = Menu.FIRST + 3;
    static final int CM_TRACKINFO = Menu.FIRST + 5;
    static final int CM_DOWNLOAD = Menu.FIRST + 10;
    static final int CM_QUEUE_DOWNLOAD = Menu.FIRST + 11;
    static final int CM_CANCEL_DOWNLOAD = Menu.FIRST + 12;
    static final int CM_PLAY = Menu.FIRST + 13;
    static final int CM_PLAY_TRACK = Menu.FIRST + 14;
    static final int CM_PAUSE = Menu.FIRST + 15;
    static final int CM_STOP = Menu.FIRST + 16;
    static final int CM_CLEAR_RECENT = Menu.FIRST + 17;
    static final int CM_DELETE_FILE = Menu.FIRST + 18;

    /**
     * Handles context menu operations.
     * @param item the selected menu item.
     * @return true if the menu selection was processed
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track;
        boolean handled;
        // The item id is the track index set in onCreateTrackMenu. -1 marks an item not added by this
        // activity.
        int queueIndex = item.getItemId();
        if (queueIndex != -1) {
            // Handle track menu selection
            switch (item.getGroupId()) {
                // Each sound type first needs write-settings access. With it the storage
                // permission check follows; without it the user is asked and onActivityResult
                // resumes the request.
                case CM_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(CM_RINGTONE, queueIndex);
                        } else {
                            requestWriteSettings(CM_RINGTONE, queueIndex);
                        }
                    }
                    break;
                case CM_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(CM_NOTIFICATION, queueIndex);
                        } else {
                            requestWriteSettings(CM_NOTIFICATION, queueIndex);
                        }
                    }
                    break;
                case CM_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(CM_ALARM, queueIndex);
                        } else {
                            requestWriteSettings(CM_ALARM, queueIndex);
                        }
                    }
                    break;
                // The text comes from describeTrack, falling back to the station name; the intent
                // is started only when a track was found.
                case CM_SHARE: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            track = playlist.getItem(queueIndex);
                            if (track != null) {
                                String text = describeTrack(track);
                                if (text.length() == 0) {
                                    // Tell the user what they are listening to
                                    text = getString(R.string.listening_to,
                                            AppUtils.stationName(this, stationNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case CM_TRACKINFO:
                    // Get the track info (asynchronously)
                    if (playlist != null) {
                        track = playlist.getItem(queueIndex);
                        if (track != null) {
                            boolean isLive = track.type.isLiveStream();
                            gettingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CM_DOWNLOAD:
                    // With the cache service connected the download is requested directly;
                    // otherwise a DOWNLOAD intent starts AudioCacheService with the URI. This
                    // entry passes true as the last argument and as AUTOPLAY, where
                    // CM_QUEUE_DOWNLOAD passes false for both.
                    if (playlist != null) {
                        track = playlist.getItem(queueIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.belnono.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnono.extra.FROM_URI", track.uri);
                                intent.putExtra("com.belnono.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CM_QUEUE_DOWNLOAD:
                    if (playlist != null) {
                        track = playlist.getItem(queueIndex);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.belnono.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnono.extra.FROM_URI", track.uri);
                                intent.putExtra("com.belnono.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CM_CANCEL_DOWNLOAD:
                    // Cancelling needs the connected cache service; unlike download and delete
                    // there is no intent path.
                    if (playlist != null && cacheService != null) {
                        track = playlist.getItem(queueIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case CM_PLAY:
                    // Both play entries start the chosen track the same way a row tap does.
                    playTrack(queueIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CM_PLAY_TRACK:
                    playTrack(queueIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CM_PAUSE:
                    // Pause and stop act only when the chosen row is the current track and the
                    // service holds this playlist; other rows are ignored.
                    if (audioService != null && playlist != null) {
                        boolean isSameTrackList = playlist.isSameAs(audioService.getPlaylist());
                        if (isSameTrackList && playlist.isCurrentIndex(queueIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CM_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isSameTrackList = playlist.isSameAs(audioService.getPlaylist());
                        if (isSameTrackList && playlist.isCurrentIndex(queueIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CM_CLEAR_RECENT:
                    // For the current track of this playlist the service's playback is reset and
                    // the stored length set to 0; for any other row only the length is set to 0,
                    // which needs the cache service. The list redraws when either happened.
                    if (audioService != null && playlist != null) {
                        boolean isSameTrackList = playlist.isSameAs(audioService.getPlaylist());
                        boolean redisplay = false;
                        if (isSameTrackList && playlist.isCurrentIndex(queueIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (cacheService != null) {
                                cacheService.setLength(playlist.getUri(queueIndex), 0);
                            }
                            redisplay = true;
                        } else if (cacheService != null) {
                            cacheService.setLength(playlist.getUri(queueIndex), 0);
                            redisplay = true;
                        }
                        if (redisplay) {
                            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CM_DELETE_FILE:
                    // With the cache service connected the file is deleted directly; otherwise a
                    // DELETE intent starts AudioCacheService with the URI.
                    if (playlist != null) {
                        track = playlist.getItem(queueIndex);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.belnono.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnono.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result right away, bypassing handled =
                    // true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hand off to the Activity implementation
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio224565_activity_title);

        // Handle the audio control
        ViewStub viewStub = findViewById(R.id.music_controls);
        // The control bar layout replaces the music_controls stub once; onToolbarSwatchReady later
        // looks the inflated bar up by that same id to paint its background.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps its own id, @id/music_controls in radio_controls.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Handle play/pause button
        if (playButton == null) {
            // This activity listens to play, pause and stop; onClick tells them apart by view id.
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Handle the list view used to display radio shows
        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameId == -1) {
            stationNameId = AppUtils.getStationNameId(this);
        }

        boolean showTrack = false;
        // Check saved data from the bundle
        if (savedInstanceState != null) {
            // Restores dialog text, lookup state and menu flags; the keys must match those written
            // in onSaveInstanceState, including LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                showTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore the current track information display
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restore options
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        autoPlayPending = false;

        // Load or build the playlist unless the manager is already loading it
        if (!Radio224565_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio224565_track_types, R.array.Radio224565_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A zero maximum age is passed while track info is showing or being fetched,
                // otherwise the 24-hour limit.
                loadPlaylist((showingTrackInfo || showTrack) ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                // Use the standard playlist
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.source = "Radio224565/radio_playlist_771434_700909_224565";
                // A list that needs no expansion is built here from the four resource arrays, so
                // no manager round trip is made and the adapter is set at once.
                builder = builder.withResources(this, R.array.Radio224565_track_files,
                        R.array.Radio224565_track_titles,
                        R.array.Radio224565_track_descriptions,
                        R.array.Radio224565_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.playbackOrder = getShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.className = this.getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // On a first launch while the manager is busy, the expandable and refresh flags are
            // recomputed; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio224565_track_types, R.array.Radio224565_track_files);
            }
            // Update the page from the updated playlist
            if (Radio224565_PlaylistManager.isExpanding(this)) {
                // Show the animation
                startRefreshAnimation();
            }
        }

        // Set the volume control stream type to enable user control of audio volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up advertising, if present
        AdManager.attach(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built once per id by the managed-dialog mechanism and reused; onPrepareDialog refills
        // them on each show. Cancelling the progress dialog cancels a running lookup and removes
        // the dialog, so the next request builds a new one.
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept for onPrepareDialog and onSaveInstanceState. Closing
                // the dialog with OK or by cancelling clears showingTrackInfo, so it is not
                // reopened with stale text.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // The dialog is originally empty
        super.onPrepareDialog(id, dialog);
        // Update the text fields at the time it's about to be shown
        if (id == DIALOG_TRACK_INFO) {
            // Fields are filled only while showingTrackInfo is set. Artist, album, year, stream
            // status and description each show heading, divider and text only when non-empty; the
            // title falls back to a no-title string.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Handle title
                    TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Handle artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    // Handle album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    // Handle year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    // Handle shoutcast status
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    // Handle description (which also has info about the track)
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text is laid out; a
                            // ScrollView clamps scrollTo to its content size, which is still small
                            // before layout.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup starts when the progress dialog is prepared, using the track recorded by
            // onContextItemSelected.
            final AudioItem track = gettingTrackItem;
            if (track != null) {
                boolean isLive = track.type.isLiveStream();
                // Live streams are queried for stream statistics unless their address failed
                // before, in which case the dialog opens at once with the track's own details.
                if (isLive) {
                    if (isNewErrorHtml(track.uri)) {
                        // Get new track information for the stream
                        gettingTrackItem = track;
                        ShoutcastInfoTask.ShoutcastInfoCallback callback =
                                new ShoutcastInfoTask.ShoutcastInfoCallback() {
                                    @Override
                                    public void onTrackInfo(final TrackInfo stats) {
                                        showTrackInfo(track, stats);
                                    }

                                    @Override
                                    public void onError(String url, int responseCode) {
                                        // Codes -1 and -3 record the failing address so the next
                                        // request for it skips the query; other codes are not
                                        // recorded.
                                        switch (responseCode) {
                                            case -3:
                                            case -1:
                                                // Remember the failing address
                                                lastBadHtml = url;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(track.uri);
                    } else {
                        showTrackInfo(track, TrackInfo.empty());
                    }
                } else {
                    // Get the track info (asynchronously)
                    gettingTrackItem = track;
                    // Shared by the asset and remote lookups. It removes the progress dialog and
                    // opens the info dialog with the title and description; a null result leaves
                    // artist, album and year empty.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoResult(final TrackInfoResult result) {
                            // Update the display if necessary
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            gettingTrackItem = null;
                            // Add the new info if it's available
                            trackInfoTitle = track.title;
                            if (result != null) {
                                trackInfoArtist = result.artist;
                                trackInfoAlbum = result.album;
                                trackInfoYear = result.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            // Show the dialog
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets are opened relative to the playlist folder when one is set: folder
                    // "radio" and uri "a.mp3" give "radio/a.mp3".
                    if (track.isAsset()) {
                        // Load the file from a local asset
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = track.uri;
                            // A playlist still loading (null) has no folder yet.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder+"/"+filename;
                            }
                            assetTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            // Try to display what we already know
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Update the display if necessary
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        gettingTrackItem = null;
                                        trackInfoTask = null;
                                        // Add the new info if it's available
                                        trackInfoTitle = track.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;
                                        // Show the dialog
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Assume it's a remote file to get from a web server
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(track.uri);
                    }
                }
            } else {
                // The selection was not found, so there is no track info
                if (handler != null) {
                    // With no recorded track the progress dialog is removed and a toast explains
                    // that no info is available.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Update the display if necessary
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Radio224565.this, R.string.unable_to_get_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Hand off to the activity implementation
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and player state are saved on every pause, so they survive the process
        // being ended while in the background.
        savePreferences();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        // Hand off to the activity implementation
        super.onRestart();
        // For expandable playlists the manager's last recorded status decides: EXPANDED runs the
        // expansion again and SAVED reloads the file with the 24-hour limit; any other status does
        // nothing.
        if (playlistExpandable) {
            // Update the advertisement
            AdManager.refresh();

            PlaylistStatus state = Radio224565_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Hand off to the activity implementation
        super.onStart();

        streamMode = PodcastPreferences.getPlayMode(this);
        // Try to bind the service
        if (!serviceBound && !serviceBindRequested) {
            // The bind uses the START action with the player type extra; BIND_AUTO_CREATE creates
            // the service if needed, and serviceBindRequested blocks repeat binds until onStop.
            serviceBindRequested = true;
            Intent intent = new Intent("com.belnono.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.belnono.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Register callback services
        if (audioServiceReceiver == null) {
            // Receivers are registered here and removed in onStop, so this screen hears service
            // and manager broadcasts only between start and stop.
            IntentFilter audioServiceFilter = new IntentFilter("com.belnono.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.belnono.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.belnono.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.belnono.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.belnono.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.belnono.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.belnono.Radio224565.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belnono.Radio224565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belnono.Radio224565.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belnono.Radio224565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belnono.Radio224565.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Initialize the display
        updateNowPlaying();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll position is read from the dialog only while it shows; otherwise no value is
        // written and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
                if (trackInfoScrollView != null) {
                    trackInfoScrollY = trackInfoScrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Save options
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Save the current track information display
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Raise the flag indicating that the configuration is being retained
        retainingConfig = true;
        // Switch over to the superclass behavior
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Ensure the playlist is saved prior to closing the app
        if (playlistExpandable) {
            if (!Radio224565_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Disassociate the cache task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind the audio service, also while its bind is pending or after it disconnected
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Unregister callback services
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Reset members
        titleView = null;
        // Together with titleView, the seek bar is looked up again after the next start, and the
        // null title view lets updateNowPlaying write the service's title once more.
        progressBar = null;

        // Hide the refresh animation if it's running
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels an outstanding track info lookup and drops the service reference; the binding
        // itself already ended in onStop.
        super.onDestroy();

        // Clean up resources
        if (trackInfoTask != null) {
            // Cancel the running task
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColorValue) {
        // -1 means no swatch: the control bar keeps its background, and applyToolbarColor still
        // runs with the given text color, where -1 again means the theme's color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicLayout = findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColorValue);
    }

    private void applyToolbarColor(int color) {
        // Take the text color from the toolbar theme unless one is given
        if (color == -1) {
            int resourceId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, resourceId));
            }
        } else {
            textColor = color;
        }
        // Derive the tint from the toolbar theme
        toolbarTintColor = textColor;
        int resourceId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            toolbarTintColor = ThemeAttrs.blendColor(ThemeAttrs.obtainTheme(this, resourceId), textColor);
        }
        // Update the text color of other UI elements
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(textColor);
        }
        TextView timeTextView = findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(textColor);
        }
        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio224565_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Use the Activity back navigation
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Hand the playlist to the service and start playing
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Start playing the current track
                    int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.belnono.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.belnono.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Tell the service to pause
                    final Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Tell the service to stop playing
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it holds this playlist; otherwise
                // the local playlist moves its own current index and the list redraws, so the next
                // play starts from there.
                if (isPlayingThisPlaylist()) {
                    // Tell the service to go to the previous track
                    final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Tell the service to go to the next track
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved or derived order and
                // confirms the new state in a toast.
                if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A tap moves the saved mode one step along OFF, ONE_TRACK, ALL_TRACKS.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused with new text, so quick repeated toggles
            // replace the shown message instead of queueing separate toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        AudioItem track;
        // Items use a CM_ constant as the group and the track index as the item id, which
        // onContextItemSelected reads back. Track info is offered whenever the track exists; the
        // other entries follow the feature flags, and the ringtone entry also needs a phone. An
        // invalid index adds nothing.
        if (playlist != null && playlist.isValidIndex(index)) {
            track = playlist.getItem(index);
            if (track != null) {
                // Describe this track
                menu.setHeaderTitle(track.title);
                // Track info, if available
                menu.add(CM_TRACKINFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone menu
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(CM_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            // Notification sound menu
            if (notificationMenuEnabled) {
                menu.add(CM_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            // Alarm sound menu
            if (alarmMenuEnabled) {
                menu.add(CM_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            // Share this track
            if (shareMenuEnabled) {
                menu.add(CM_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

}
