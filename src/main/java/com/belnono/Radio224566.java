/*
 * Runs a radio screen that lists stations or tracks, drives playback through a bound AudioService,
 * and updates its controls from broadcasts sent by that service and by
 * Radio224566_PlaylistManager. The playlist is either built at once from resource arrays or, when
 * it can be expanded, loaded or expanded by the manager service; the result comes back as a
 * broadcast and the new Playlist is read from a static handoff. onStart binds the player service
 * and registers three receivers, and onStop undoes each of these, so playback state only reaches
 * the UI between those two calls. Context menu entries carry the action as the group id and the
 * playlist position as the item id. Track details are fetched in two managed dialog steps: dialog
 * 3 shows progress while a task runs, then dialog 2 shows the result. Shuffle and repeat choices
 * persist in a shared preferences file.
 */
package com.belnono;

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
import android.content.res.AssetFileDescriptor;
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
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

public class Radio224566 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

    /**
     * Used by refreshList to scroll to the saved list position and by savePlaylistPosition to read
     * the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * These trackInfo fields hold the text shown by the track info dialog (id 2). The lookup
     * callbacks and showTrackInfo fill them, onPrepareDialog copies them into the views, and the
     * instance state bundle carries them across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical scroll offset of the dialog's scroll view. onSaveInstanceState reads it from the
     * live view, and onPrepareDialog applies it again once the description is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * The lookup that is running now, or null. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and is cleared once a result is shown.
     */
    TrackInfoJob trackInfoTask;
    /**
     * The item whose details are being fetched. It is parcelled under "GettingTrackInfo" so a
     * recreated activity knows a lookup was in progress. onPrepareDialog(3) reads it to choose
     * which lookup to start.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while dialog 2 should show data. Its OK button and cancel listener set it back to
     * false, and onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Report text kept from a ShoutcastInfoTask error with code -1 or -3. isNewErrorHtml compares
     * an item's uri with this value, and a match skips the live-stream lookup. It is volatile so a
     * write made on another thread is seen here.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not resolved yet; onCreate fills it once from AppUtils, and it picks the station
     * name used in fallback share text.
     */
    int stationNameId = -1;

    private static boolean isFirstLaunch = true;
    /**
     * Together with pendingItemIndex, records a sound-setting request that is waiting on a
     * permission. Type 1 is ringtone, 2 notification and 3 alarm, the same numbers used as context
     * menu groups and permission request codes. -1 in either field means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and compared against the
     * no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    private PlayerMode playbackSource = PlayerMode.STREAM;
    /**
     * Static, so every instance of this screen shares one helper; it is only used to answer
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists. onCreateOptionsMenu
     * then expands the item once the menu is built.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * is expandable.
     */
    private boolean needRefresh;
    /**
     * Chooses between loading or expanding through the manager service and building the list
     * directly. It also gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, refreshList or onServiceConnected starts track 0 and then clears the flag, so it
     * acts once. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean returningFromConfig;

    private Playlist playlist;

    /**
     * Obtained from the binder in playerConnection. It stays null until the bind completes and is
     * cleared in onDestroy, so every use checks for null first.
     */
    private AudioService audioService;
    private AudioCache audioCache;
    /**
     * Set by cacheConnection. When it is null, the download and delete menu actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    /**
     * Both accent colours start at this fixed ARGB value until applyToolbarColor replaces them
     * with a theme or swatch colour.
     */
    private int accentColor = 0xDFFFFFFF;
    private int accentColorAlt = 0xDFFFFFFF;
    /**
     * serviceConnected becomes true in onServiceConnected. serviceBinding is set as soon as
     * bindService is called, and both flags are cleared in onStop, which unbinds if either is set.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate context menu entries and their handlers. Only the shown assignments set
     * them, so with these values the menu offers track info and share.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility state of the time label for the next blink tick; each tick shows or hides the
     * label and flips this flag.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it. Track info
     * results are posted here before dialogs are touched.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Background pass that reconciles cache states with the playlist. onStop cancels it and clears
     * the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;

    @Override
    public void onTrackClick(final int position) {
        // Negative positions, such as a row with no position, are ignored. The two analytics
        // getters only return strings, and their results are discarded here.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(final ContextMenu menu, final int position) {
        // Each entry uses its group id as the action and the playlist position as its item id.
        // onContextItemSelected reads both back, so the numbers here must match its switch cases.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // An index that is in range but has no item still gets the menu, with a generic
                // header and no track info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a device with telephony; hasTelephony
            // also counts a missing TelephonyManager as present.
            if (allowRingtone && hasTelephony()) {
                // Group 1: ringtone
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotification) {
                // Group 2: notification sound
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarm) {
                // Group 3: alarm sound
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                // Group 4: share
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio224566_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key; the rule for reaching the
        // parent lives in that helper.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request code 50 is the system write-settings screen opened by requestWriteSettings. If
        // permission was granted there, the stored sound request goes on to the storage step;
        // otherwise it is dropped. Every result is also passed to super.
        switch (requestCode) {
            case 50:
                //Returning from system permissions screen
                if (canWriteSettings()) {
                    // Both fields must still be set; a cancelled confirm dialog or a finished
                    // permission result has already reset them to -1.
                    if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
                        requestStorageAndSet(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // ########################################################################
    // BUTTON HANDLERS
    // ########################################################################
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int viewId = v.getId();

            // Play hands the activity's playlist to the service and marks the player type as 3,
            // both on the field and as an intent extra. It then starts the service with the
            // current index, or 0 when no playlist exists. Nothing happens until the service is
            // bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        i.putExtra("com.belnono.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        i.putExtra("com.belnono.extra.TRACK_INDEX", 0);
                    }
                    i.putExtra("com.belnono.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }

            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, it moves the track itself. Otherwise
                // only the local selection moves and the list is redrawn; no playback starts.
                if (isPlayingThisPlaylist()) {
                    final Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on. For example, a saved SHUFFLE
                // becomes SEQUENTIAL with the "shuffle off" toast, and the new mode is stored by
                // setShuffleMode.
                final Playlist.PlaybackOrder mode = resolveShuffleMode();
                if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. getRepeatMode reads
                // only the saved preference, so the cycle follows what setRepeatMode last stored,
                // not the playlist field.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean used;
        // The item id is the playlist position set in onCreateTrackMenu. -1 falls back to the
        // superclass.
        final int position = item.getItemId();
        // A handled group returns true even when its allow flag blocks the action. Unknown groups
        // return super's result directly and skip the shared assignment at the end.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 4: { // Share
                    // Share text comes from buildListeningText. A missing playlist or item shows a
                    // toast and stops, and an item with neither title nor uri falls back to the
                    // station name.
                    if (!allowShare) {
                        break;
                    }
                    String text = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            text = buildListeningText(audioItem);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (text == null) {
                        break;
                    }
                    // Example: an item whose title and uri are both empty yields "" from
                    // buildListeningText, so the text becomes listening_to wrapped around the
                    // station name.
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppUtils.stationName(this, stationNameId));
                    }

                    final Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(i);
                    break;
                }
                case 2: // Notification sound
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestStorageAndSet(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the chosen position, with the same
                // analytics calls as a row tap.
                case 14:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 6: // Track info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before showDialog(3). onPrepareDialog for that id
                            // reads it to start the lookup, and it also survives recreation
                            // through the bundle.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // position is its current track; autoplay is turned off first.
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 18: // Default cache length
                    // Cache length 0 is written for the position's uri. If the position is the
                    // current track in the service, playback is reset first. changed stays false
                    // only when the item is not current and no cache service is bound, and only
                    // then is the list not redrawn.
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setLength(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setLength(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 11: // Download and play
                    // Download-and-play needs a downloadable item that is not a live stream. It
                    // uses the bound cache service, or an AUTOPLAY=true DOWNLOAD intent when
                    // unbound, and only then logs the analytics calls.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent i = new Intent("com.belnono.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.belnono.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12: // Download
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        // Same checks as download-and-play, but AUTOPLAY is false and no analytics
                        // calls are made.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent i = new Intent("com.belnono.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.belnono.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs a bound cache service; there is no intent path for it here.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19: // Delete
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The delete action uses the bound service directly, or a DELETE
                            // intent carrying the item's uri when the service is unbound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent i = new Intent("com.belnono.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                i.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            used = true;
        } else {
            used = super.onContextItemSelected(item);
        }
        return used;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Order matters: controls are inflated before buttons are looked up, the RecyclerView is
        // set up before any refreshList call, and saved state is restored before the playlist
        // source is chosen because the restored flags affect that choice.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio224566_activity_title);

        // Music controls
        final ViewStub stub = findViewById(R.id.music_controls);
        // The stub is missing once it has been inflated. Inflated id NO_ID lets the inflated
        // layout keep its own root id instead of taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already set. The activity itself is the click
        // listener, and onClick tells the buttons apart by view id.
        if (playButton == null) {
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

        // List of tracks to play
        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the value feeds the fallback share text.
        if (stationNameId == -1) {
            stationNameId = AppUtils.getStationNameId(this);
        }

        // ------------------------------------------------------------------------
        // Restore saved state
        // ------------------------------------------------------------------------
        boolean gettingTrackInfo = false;
        // Keys mirror onSaveInstanceState, including the spelling "LastBad7Html". A parcelled
        // pending item means a lookup was under way, and it forces the saved playlist to be
        // reloaded with no age allowance.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also assigns statusText again and may find the title view, so the
            // restored status appears at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // ------------------------------------------------------------------------
        // Initialize the playlist
        // ------------------------------------------------------------------------

        // Any chance something's already loading this playlist?
        autoPlayPending = false;
        // If the manager is not loading, an expandable list is loaded from its saved JSON and
        // anything else is built straight from the resource arrays. If it is loading, its
        // broadcast will deliver the list later.
        if (!Radio224566_PlaylistManager.isLoading(this)) {
            // Not loading. How about expanding?
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio224566_track_types, R.array.Radio224566_track_files);
            if (playlistIsExpandable) {
                //Load saved playlist.
                needRefresh = true;
                // Max age is 0 when track info was pending or shown, so any saved copy counts as
                // stale. Otherwise it is DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms or one
                // day.
                loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);

            } else {
                //Default playlist.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The source string matches the one in expandPlaylist. This direct build applies
                // the resolved shuffle order but always uses repeat OFF, whereas the broadcast
                // paths apply the saved repeat mode.
                builder.source = "Radio224566/radio_playlist_771434_700909_224566";
                final Playlist.PlaylistBuilder loaded = builder.withResources(this, R.array.Radio224566_track_files,
                        R.array.Radio224566_track_titles, R.array.Radio224566_track_descriptions,
                        R.array.Radio224566_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.playbackOrder = resolveShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.className = getClass().getName();
                playlist = loaded.build();
                // Attaches the adapter for the new playlist and scrolls to the saved position.
                refreshList();
            }

        } else {
            // On a fresh start the expandable and refresh flags are recomputed; after recreation
            // the bundled values are kept. The refresh spinner is requested only while an
            // expansion is running.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio224566_track_types, R.array.Radio224566_track_files);
                needRefresh = playlistIsExpandable;
            }
            if (Radio224566_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // This ensures that if the user hits the volume keys when playback is stopped, the music stream volume
        // will be controlled irrespective of what is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Attaches ads to the content ad container, if one is present in the layout.
        AdManager.attach(this, findViewById(R.id.contentAdLayout));

        // ------------------------------------------------------------------------
        // Determine device display configuration
        // ------------------------------------------------------------------------
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation is recorded when a default display is available; otherwise it stays -1.
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply accent color
        applyToolbarColor(0xffffffff);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        // Managed dialogs are created once per id and kept until removeDialog; onPrepareDialog
        // runs on every showDialog. That is why the progress dialog is removed rather than
        // dismissed, so the next request builds it fresh.
        switch (id) {
            case 3: // Progress while getting track info
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running lookup and forgets the pending item. The removal
                // happens only when a task exists, so a cancel before the task starts leaves the
                // dialog registered.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2: // Track info
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState both look up its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the action bar with its icon when showShareAction is true;
        // otherwise it is removed from the menu.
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
        // The kept refresh item lets showRefreshAction and hideRefreshAction expand and collapse
        // its action view. A spinner request deferred before the menu existed is replayed here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the lookup so its callback does not show dialogs for a destroyed activity. The
        // service reference is dropped without unbinding, since unbinding already happened in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding so the refreshed list can return
                // to it.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only ever shows the "no current track" toast.
                Toast.makeText(Radio224566.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_single:
                // Repeat items count as handled only when a playlist exists. The shuffle items
                // leave handled false, so super also receives them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the playing item's uri. Example: title "Song" and uri "u" give
                // listening_to("Song") + " u". Otherwise the current playlist item is used, and
                // finally the station name.
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem station = audioService.getCurrentItem();
                    if (station != null && station.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += station.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.stationName(this, stationNameId));
                }
                final Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here keeps the scroll position and player state even when onStop is never
        // reached.
        savePlaylistPosition();
        returningFromConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown with its heading and divider only when its text is non-empty; an
        // empty or null field hides all three views.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView view = trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // A missing title still shows a placeholder, so the dialog never opens
                        // with a blank title.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // Posting runs the scroll after the new text has been laid out;
                            // scrolling at once could be clamped to the old, shorter content.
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
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Three routes: a live stream queries ShoutcastInfoTask unless its uri matches
            // lastBadHtml, an asset is read by AssetInfoTask through a file descriptor, and
            // anything else goes to RemoteInfoTask by uri. With no pending item, a posted runnable
            // removes the dialog and shows a toast.
            final AudioItem pending = pendingTrackInfoItem;
            if (pending != null) {
                if (pending.type.isLiveStream()) {
                    if (isNewErrorHtml(pending.uri)) {
                        pendingTrackInfoItem = pending;
                        final ShoutcastInfoTask.ShoutcastInfoCallback callback = new ShoutcastInfoTask.ShoutcastInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                showTrackInfo(pending, trackInfo);
                            }

                            @Override
                            public void onError(final String reportText, final int resultCode) {
                                // Only codes -1 and -3 keep the report text; other error codes
                                // change nothing here.
                                switch (resultCode) {
                                    case -3:
                                    case -1:
                                        lastBadHtml = reportText;
                                        break;
                                }
                            }
                        };
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{pending.uri});

                    } else {
                        // A uri matching the stored error skips the network call and shows the
                        // dialog without stream statistics.
                        showTrackInfo(pending, TrackInfo.empty());
                    }

                } else {
                    pendingTrackInfoItem = pending;
                    // One callback serves both asset and remote lookups. It closes the progress
                    // dialog, copies the item's own title and description, and fills artist, album
                    // and year from the result, or with empty strings when the result is null.
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoResult(final TrackInfoResult result) {
                            removeDialog(3);
                            pendingTrackInfoItem = null;
                            trackInfoTitle = pending.title;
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
                            trackInfoDescription = pending.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(2);
                        }
                    };

                    if (pending.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "music" and uri "a.mp3" open "music/a.mp3"; an empty or null folder
                            // opens the uri as given.
                            String path = pending.uri;
                            // A playlist still loading (null) has no folder yet.
                            final String subPath = playlist != null ? playlist.folder : null;
                            if (subPath != null && !"".equals(subPath)) {
                                path = subPath + "/" + path;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (final IOException e) {
                            // When the asset cannot be opened, the dialog still shows, with the
                            // title and description only. The work is posted so dialog 3 is
                            // removed after the current prepare call has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        pendingTrackInfoItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = pending.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = pending.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{pending.uri});
                    }
                }

            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Radio224566.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed to requestPermissions. A grant calls
        // setAsSound with the stored index, while an empty result array from a cancelled request
        // does nothing. Pending state is cleared for every code, including codes forwarded to
        // super.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // If request is cancelled, the result arrays are empty.
                switch (requestCode) {
                    case 1:
                        if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                        }
                        break;
                    case 2:
                        if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                        }
                        break;
                    case 3:
                        if (grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                        }
                        break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        //Check if we're done creating or expanding the playlist.
        if (playlistIsExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio224566_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        //Configuration change.
        returningFromConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present; onCreate treats its presence as a lookup
        // that was cut off.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is absent and onCreate defaults it to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is re-read on every start, so a change made on another screen is picked
        // up.
        playbackSource = PodcastPreferences.getPlayMode(this);
        // serviceBinding is set before bindService, so a second onStart before the connection
        // arrives does not bind twice. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            final Intent i = new Intent("com.belnono.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.belnono.extra.PLAYER_TYPE", 3);
            bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop unregisters it and
        // clears the field, so each start and stop pair registers it exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.belnono.broadcast.STATE_CHANGED");
            filter.addAction("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnono.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnono.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnono.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.belnono.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnono.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.belnono.Radio224566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnono.Radio224566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnono.Radio224566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnono.Radio224566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnono.Radio224566.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // This does nothing until the service is connected; onServiceConnected calls it again.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager for saving, unless a save is already
        // running.
        if (playlistIsExpandable) {
            if (!Radio224566_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound once connected, and also while its bind is pending or after it
        // disconnected. The flags are reset so onStart binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinking stops with the screen; onServiceConnected starts it again while paused.
        blinkController.stop();
        // The label may have been hidden mid-blink, so it is made visible again.
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Do not keep references to items that will go away when the activity goes away.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // 0xffffffff means no swatch; in that case the controls keep their background and only the
        // text colour is applied.
        if (swatchColor != 0xffffffff) {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarColor(final int textColor) {
        // 0xffffffff means no colour was given, so the accent falls back to the text colour of the
        // toolbar theme, and is left unchanged when that theme attribute cannot be resolved. The
        // alternate colour is the accent blended with the toolbar theme. Play, pause and stop are
        // tinted with SRC_IN, and the title and time text are recoloured.
        if (textColor != 0xffffffff) {
            accentColor = textColor;
        } else {
            final int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, themeId));
            }
        }
        accentColorAlt = accentColor;
        int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColorAlt = ThemeAttrs.blendColor(ThemeAttrs.obtainTheme(this, themeId), accentColor);
        }
        final ImageView playImg = findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImg = findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView track = findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(accentColor);
        }
        final TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }
        final ImageView stopImg = findViewById(R.id.stop);
        if (stopImg != null) {
            stopImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so the check always passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts, and appends the uri when the
     * item allows it, wrapped in listening_to. An item without a title uses its uri; with neither
     * the result is empty.
     */
    private String buildListeningText(final AudioItem audioItem) {
        String text;

        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // if the item has a uri, " " and the uri follow before the listening_to wrapping.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.hasUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // Without a title the uri alone is used, and the artist, album and year are not
                // added.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /** The order saved by setShuffleMode comes first; without one, the playlist's own order. */
    private Playlist.PlaybackOrder resolveShuffleMode() {
        // All three preference reads and writes share this file. valueOf throws if the stored
        // string is not a PlaybackOrder name. With nothing stored, the order comes from the
        // activity's playlist, then the service's, then SEQUENTIAL.
        final String saved = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder mode = saved != null ? Playlist.PlaybackOrder.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else if (audioService != null && audioService.getPlaybackOrder() != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /** The repeat mode saved by setRepeatMode, OFF until one is saved. */
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf throws if a stored REPEAT_MODE string is not a RepeatMode name.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private boolean isNewErrorHtml(final String url) {
        // A null url returns false, so a live item without a uri goes straight to the dialog
        // without statistics.
        return (url != null) && !url.equals(lastBadHtml);
    }

    private void requestStorageAndSet(final int requestType, final int itemIndex) {
        // The request is stored first because the permission answer arrives later in
        // onRequestPermissionsResult with only the request code. When storage permission is
        // already granted, the sound is set at once and the pending state cleared.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Shows the rationale text first. OK asks for the permission; Cancel or dismissing
                // the dialog drops the stored request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                boolean yes = false;
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        yes = true;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE: // Cancel
                                        break;
                                }
                                if (yes) {
                                    // Uses the field rather than the parameter, so the request
                                    // code is whatever type is pending when the user taps OK.
                                    ActivityCompat.requestPermissions(Radio224566.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                } else {
                                    pendingRequestType = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {
            switch (requestType) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    private void requestWriteSettings(final int requestType, final int itemIndex) {
        // The request is kept so onActivityResult can continue it with code 50 after the user
        // returns from the system settings screen.
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        boolean yes = false;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                yes = true;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // Cancel
                                break;
                        }
                        if (yes) {
                            //Open system permissions screen
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data uri names this package, so the system screen opens on this
                            // app's write-settings switch.
                            intent.setData(Uri.parse("package:com.belnono"));
                            startActivityForResult(intent, 50);
                        } else {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        // Clearing the task and pending item first means a later progress cancel or onDestroy
        // finds nothing to cancel. The dialog work is posted to the handler because the callback's
        // thread is decided by the task.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The identity check against TrackInfo.empty() separates real statistics from
                    // the fallback object. Example: title "Radio" and song "Tune" give "Radio",
                    // two line separators, then "Tune".
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        final String nl = System.getProperty("line.separator");
                        final String subTitle = trackInfo.getSongTitle();
                        if (subTitle.length() > 0) {
                            trackInfoTitle = audioItem.title + nl + nl + subTitle;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // online 0 shows offline; any other value shows online. Lines are joined
                        // with the platform line separator.
                        trackInfoShoutcast = (trackInfo.online != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewErrorHtml(audioItem.uri);
                }
            });
        }
    }

    private void setAsSound(final int position, final int type) {
        // Sounds are set only while external storage is mounted. Live streams are rejected, and a
        // ringtone needs telephony; otherwise SetRingtoneService receives the item, the playlist
        // folder and the sound type.
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Radio224566.this, getString(R.string.unable_to_set_live_stream,
                                soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio224566.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.belnono.SetRingtoneService.AUDIO_ITEM", audioItem);
                        i.putExtra("com.belnono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.belnono.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(Radio224566.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio224566.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio224566.this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony, so only a device that reports
        // PHONE_TYPE_NONE is treated as having no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTimeText(final String time) {
        // The time view is looked up lazily and kept; onStop does not clear it, unlike the title
        // view.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(final String title) {
        // statusText is stored even when no title view exists, so the text survives in the saved
        // bundle.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {

            trackTitleView.setText(title);
        }
    }

    private void setShuffleMode(final Playlist.PlaybackOrder shuffleMode, final String toast) {
        // The new order goes to both playlists and is committed synchronously, so
        // resolveShuffleMode reads it back at once.
        if (playlist != null) {
            playlist.playbackOrder = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = shuffleMode;
        }
        final SharedPreferences preferences = getSharedPreferences("com.belnono.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            Radio224566.this.showToast(toast);
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
        // The service receives repeat mode through its setter, not through its playlist field; the
        // preference is committed so getRepeatMode sees it immediately.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        final SharedPreferences preferences = getSharedPreferences("com.belnono.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and callers tell them apart by the which argument.
        // Back or an outside tap goes to the cancel listener instead.
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static String getEventName() {
        // Always returns "radio_event"; the callers in this class discard the value.
        return "Radio".toLowerCase() + "_event";
    }

    private String soundTypeName(final int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used by setAsSound have names; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void expandPlaylist() {
        // The template playlist is passed to the manager through a static setter before the
        // service starts, and the resource ids, file name and save-after flag travel as extras.
        // The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner is shown until then.
        final Intent i = new Intent("com.belnono.Radio224566.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio224566_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.source = "Radio224566/radio_playlist_771434_700909_224566";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = resolveShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio224566_PlaylistManager.setPlaylist(builder.build());
        i.putExtra("com.belnono.PlaylistManager.extra.FILES_RES_ID", R.array.Radio224566_track_files);
        i.putExtra("com.belnono.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio224566_track_titles);
        i.putExtra("com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio224566_track_descriptions);
        i.putExtra("com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio224566_track_types);
        i.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224566_playlist.json");
        i.putExtra("com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once with this activity as its click and menu listener; later
            // calls only swap in the new playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio224566));
            } else {
                final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // listIndex comes from savePlaylistPosition and defaults to 0.
                final int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so autoplay happens when the service is stopped, or
                // when it is paused on a different playlist.
                if (audioService.isStopped()
                        || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1), for example an empty or not yet laid-out list, is saved as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrackAt(final int index) {
        // The local selection moves even without a service. Playback needs both an adapter item
        // and a bound service, and it rebinds if the connection has dropped.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.belnono.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing the view makes updateNowPlayingUi set the title for the new track.
            trackTitleView = null;
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Every UI update from the service passes through this check, so state from another
        // playlist never reaches these controls.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Hands a newly loaded playlist over to the audio service, keeping the current track selection
    private void applyPlaylistToService(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylistOld = audioService.getPlaylist();
            if (servicePlaylistOld != null) {
                // Leaves early without handing anything over when the old service playlist matches
                // neither the activity's playlist nor the new one. Otherwise it recovers the track
                // position: the old index, or if that no longer points at the service's current
                // item, the item's index in the new list, found by identity and then by uri.
                Playlist.prepare();
                if (!servicePlaylistOld.matches(playlist)) {
                    if (!servicePlaylistOld.isSameAs(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylistOld.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(servicePlaylistOld.getItem(position), audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = newPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The player state is copied even when the position was not moved, so the new
                // playlist reports the service's real state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void loadPlaylist(final long maxAgeMillis) {
        // The manager answers PLAYLIST_LOADED when the file is young enough, or
        // PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
        final Intent i = new Intent("com.belnono.Radio224566.PlaylistManager.action.LOAD",
                null, this, Radio224566_PlaylistManager.class);
        i.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224566_playlist.json");
        i.putExtra("com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    private void savePlaylist() {
        final Intent i = new Intent("com.belnono.Radio224566.PlaylistManager.action.SAVE",
                null, this, Radio224566_PlaylistManager.class);
        i.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224566_playlist.json");
        // The playlist is handed over through the static setter before the service starts, the
        // same handoff expandPlaylist uses.
        Radio224566_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the one on screen instead of queuing
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void hideRefreshAction() {
        // Collapsing also clears any deferred spinner request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void showRefreshAction() {
        // Without a menu item yet, the request is remembered and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void updateNowPlayingUi() {
        // Acts only for a bound service playing this playlist. A position of -1 shows "0:00".
        // While playing, progressRunnable is scheduled after 1000 ms to keep the clock moving.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int time = audioService.getPosition();

                if (time != -1) {
                    setTimeText(TimeFormatter.format(time));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing only counts when it is this playlist, so another screen's playback shows the
        // Play button here.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // If player is playing audio, hide the Play button and show Pause button.
        // Otherwise show the Play button and hide the Pause button.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder iBinder) {
            // onStart and playTrackAt bind with this connection. A paused service starts the
            // blink. If the service has no tracks it receives this playlist; if it holds the same
            // one, the activity adopts the service's instance so both share one Playlist object.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceConnected = true;
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayPending asks for playback from the first track once the service is
                // known; it is cleared so it fires only once.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Selects this screen's cache file as soon as the cache service connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("Radio224566_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * The activity field must be set before execute; the background pass reads activity state
     * through it. doInBackground runs the sync off the main thread, and onPostExecute redraws the
     * list only when something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio224566 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            return syncCacheStates();
        }

        private Boolean syncCacheStates() {
            // For each cached item, a flag is cleared when auto-delete is off or the file is gone.
            // Queued items download when auto-download is on, and stale PLAYING or STREAMING
            // states become STOPPED. The current item then takes the service's state. Without a
            // service only the flag step runs. Example: autoDelete false leaves exists false, so
            // every flagged item is unflagged.
            boolean changed = false;
            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    boolean samePlaylist = false;
                    final boolean autoDelete = CacheSettings.isAutoDeleteEnabled();
                    final boolean autoDownload = CacheSettings.isAutoDownload();
                    if (activity.audioService != null) {
                        samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        final AudioItem current = samePlaylist ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();

                        // isCancelled is checked on every iteration so onStop can end a long pass
                        // early.
                        for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); i++) {
                            final AudioItem audioItem = activity.playlist.getItem(i);
                            if (audioItem != null) {
                                final String uri = audioItem.uri;
                                // current is AudioItem.empty() when another playlist is playing.
                                // isSameAs() against it is expected to be false, so no item counts
                                // as current.
                                final boolean isCurrentItem = audioItem.isSameAs(current);
                                if (activity.audioCacheService.isLoaded(uri)) {
                                    final CacheItem item = activity.audioCacheService.getItem(uri);
                                    if (item.flagged) {
                                        boolean exists = false;
                                        if (autoDelete && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                            final File file = new File(activity.audioCacheService.getFilePath(uri));
                                            exists = file.exists();
                                        }
                                        if (!exists) {
                                            activity.audioCacheService.setFlag(uri, false);
                                            changed = true;
                                        }
                                    }
                                    final CacheItem.CacheState status = item.state;
                                    if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.download(audioItem.uri, false, false);
                                        }
                                    } else if (status == CacheItem.CacheState.PLAYING
                                            || status == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylist || !isCurrentItem) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current item's state is written even if it is not in the
                                // cache yet; a stopped service changes nothing here.
                                if (samePlaylist && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); i++) {
                            final AudioItem audioItem = activity.playlist.getItem(i);
                            if (audioItem != null) {
                                final String uri = audioItem.uri;
                                if (activity.audioCacheService.isLoaded(uri)) {
                                    final CacheItem item = activity.audioCacheService.getItem(uri);
                                    if (item.flagged) {
                                        boolean exists = false;
                                        if (autoDelete && activity.audioCacheService != null && uri != null && uri.length() > 0) {
                                            final File file = new File(activity.audioCacheService.getFilePath(uri));
                                            exists = file.exists();
                                        }
                                        if (!exists) {
                                            activity.audioCacheService.setFlag(uri, false);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms while the service is playing, using the seek bar
            // when present and otherwise the time label. A position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    final int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    final int time = audioService.getPosition();
                    if (time != -1) {
                        setTimeText(TimeFormatter.format(time));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick shows or hides the time label and flips blinkOn; BlinkHelper decides when ticks
     * run. Starting it marks a pause, and Preparing, Playing, Stopped and onStop all stop it and
     * make the label visible.
     */
    private BlinkHelper blinkController = new BlinkHelper(new Runnable() {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback does not touch these controls.
            if (isPlayingThisPlaylist()) {
                if ("com.belnono.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateStr = intent.getStringExtra("com.belnono.extra.STATE");
                    intent.getIntExtra("com.belnono.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or is not a PlayerState name;
                    // such a broadcast is ignored.
                    final AudioService.PlayerState state;
                    try {
                        state = AudioService.PlayerState.valueOf(stateStr);
                    } catch (final IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (state) {
                        case Preparing:
                            // Preparing shows the Pause button early and resets the clock to
                            // "0:00" before the first position arrives.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null
                                    && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if (blinkController != null
                                    && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        case Stopped:
                            // The seek bar is looked up lazily here, since onStop cleared the
                            // field.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null
                                    && timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // A stop blanks the title unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // The list is redrawn after every state change so rows can show the new
                    // playback state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.belnono.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        final int position = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }

                } else if ("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows the no_track placeholder. When the service is stopped, any
                    // real text is replaced by "" unless the placeholder is already showing.
                    String title = intent.getStringExtra("com.belnono.extra.NOW_PLAYING_TEXT");
                    if (title != null && title.length() != 0) {
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    } else {
                        title = getString(R.string.no_track);
                    }
                    setTrackTitle(title);

                } else if (!"com.belnono.broadcast.TRACK_CHANGED".equals(action)
                        && "com.belnono.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is passed over; an ERROR broadcast shows its message in the
                    // title area.
                    final String message = intent.getStringExtra("com.belnono.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.belnono.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belnono.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // syncService is decided against the old playlist field before it is replaced, so it
            // is true when the service has no playlist or was playing the list being replaced.
            boolean syncService = false;
            final String action = intent.getAction();
            if ("com.belnono.Radio224566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)) {
                        syncService = true;
                    }
                }
                // Saved repeat and shuffle choices override whatever the loaded file held.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackOrder shuffleMode = resolveShuffleMode();
                final Playlist loadedPlaylist = Radio224566_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    applyPlaylistToService(playlist);

                    refreshList();
                    // The loaded list is saved again at once, using the same handoff as onStop.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // A paused service restarts the blink, as onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.belnono.Radio224566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt by expansion.
                expandPlaylist();

            } else if ("com.belnono.Radio224566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        syncService = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackOrder shuffleMode = resolveShuffleMode();
                final Playlist loadedPlaylist = Radio224566_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    applyPlaylistToService(playlist);

                    refreshList();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();

            } else if (!"com.belnono.Radio224566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belnono.Radio224566.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.belnono.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a STATUS string that is not a PlaylistStatus name.
                    final PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    // Only an expansion error hides the spinner; other error statuses leave the UI
                    // as it is.
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
