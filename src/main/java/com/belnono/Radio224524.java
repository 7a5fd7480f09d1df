/*
 * Drives a list screen of audio tracks: it builds or loads a Playlist, shows it in a RecyclerView
 * through TrackListAdapter, and hands playback to a bound AudioService by starting it with play,
 * pause, stop, previous and next intents. Loading, expanding and saving the list run in
 * Radio224524_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver turns
 * into a new playlist reference, passed to the service through adoptPlaylist. Player events arrive
 * as broadcasts to AudioServiceReceiver, which acts only while the service holds this screen's
 * list, and update the title, time text, blink timer and play/pause buttons. The player service is
 * bound and the receivers registered in onStart and released in onStop, so the code checks
 * audioService for null before each use. Context menu entries lead to a track info dialog filled
 * by background lookup tasks, to cache downloads, and to setting a track as a sound after
 * write-settings and storage permission steps.
 */
package com.belnono;

import android.Manifest;
import android.app.AlertDialog;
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

import com.belnono.AudioService.PlayerState;
import com.belnono.CacheItem.CacheState;
import com.belnono.Playlist.AdvanceReason;
import com.belnono.Playlist.ExpandMode;
import com.belnono.Playlist.PlaybackOrder;
import com.belnono.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Besides its own play, pause and stop buttons, the activity receives the adapter's row clicks and
 * context-menu creation through the two TrackListAdapter interfaces, each reporting a list
 * position that the activity resolves against its playlist.
 */
public class Radio224524 extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this progress dialog is what starts a lookup, because onPrepareDialog for this id
     * reads pendingTrackItem and launches the matching task; the item must therefore be stored
     * before showDialog is called.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Request code for the write settings screen
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    // Permission request codes
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * The three permission request codes also serve as pendingSoundType values, so a code can
     * travel through the write-settings screen and back into handleStoragePermission, which maps
     * it onto a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    // Context menu groups
    private static final int CM_RINGTONE = 1;
    /**
     * Each context menu entry carries one of these values as its group id and the list position as
     * its item id; onContextItemSelected switches on the group and reads the position back from
     * getItemId.
     */
    private static final int CM_NOTIFICATION_SOUND = 2;
    private static final int CM_ALARM_SOUND = 3;
    private static final int CM_SHARE = 4;
    private static final int CM_TRACK = 6;
    private static final int CM_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_CACHE_DOWNLOAD = 12;
    private static final int CM_CANCEL_DOWNLOAD = 13;
    private static final int CM_PLAY_TRACK = 14;
    private static final int CM_RESUME = 15;
    private static final int CM_PAUSE = 16;
    private static final int CM_STOP = 17;
    private static final int CM_RESTART = 18;
    private static final int CM_DELETE_CACHED = 19;

    /**
     * Preferences file for PLAYLIST_MODE and REPEAT_MODE. It differs from getPreferences, which is
     * per activity and holds the scroll index, player state and current track written by
     * savePlaylistPosition.
     */
    private static final String PLAYER_PREFS_NAME = "com.belnono.AudioActivity";

    // Static
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether this screen can reach a parent
     * under the "material" key.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Resource id of the station name used as the share text of last resort; -1 means not looked
     * up yet, and onCreate fills it from AppUtils.
     */
    int stationNameId = -1;

    // Instance state
    private int swatchColor;
    /**
     * Kept apart from the view so onSaveInstanceState can save the title and so the Stopped
     * handling can compare it with the no_track string even when the view is not found.
     */
    private String statusText;                      // Text shown in the track title view
    private AudioService audioService;              // Audio service reference
    private AudioServiceReceiver audioServiceReceiver; // Broadcast receiver for player events
    private boolean cacheBound;                     // Cache service bound state
    private AudioCacheService audioCacheService;    // Cache service reference
    private SetRingtoneReceiver ringtoneReceiver;   // Broadcast receiver for ringtone operations
    private PlaylistManagerReceiver playlistReceiver; // Broadcast receiver for playlist management
    /**
     * Cancelled and set to null in onStop, so a run cannot outlive the visible screen.
     */
    private CacheRefreshTask cacheTask;             // AsyncTask for refreshing cache

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO and filled by onPrepareDialog;
     * onSaveInstanceState also reads the scroll offset of its scroll view.
     */
    private View trackInfoView;                     // Track info popup dialog view

    // Track details
    int trackInfoScrollY;
    /**
     * These strings are the contents of the track info dialog. Every path that shows the dialog
     * sets them first, and they are saved in the instance state so onPrepareDialog can fill a
     * dialog brought back after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is non-null while the progress dialog waits,
     * and is saved as a Parcelable so onCreate knows a lookup was under way and passes a maximum
     * age of 0 to the playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and
     * each completion path sets it back to null.
     */
    TrackInfoJob trackInfoTask;
    /**
     * Uri of the last live stream whose lookup reported error type -1 or -3. isNewErrorHtml
     * returns false for it, so a later open of the same stream shows empty info without starting
     * another network task. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Read from the resource arrays in onCreate through Playlist.isExpandable; it decides whether
     * onStop saves the list, whether onRestart reloads it, and whether the refresh item exists.
     */
    private boolean playlistExpandable;             // True if track list can be expanded
    private boolean pendingPlayback;                // Track list playback should start
    private boolean retainingInstance;              // A non-config instance is being retained
    protected RecyclerView recyclerView;                  // List view
    protected LinearLayoutManager layoutManager;          // Layout manager
    private MenuItem refreshMenuItem;               // Menu item for refresh button

    /**
     * Set when startRefreshing runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh item. It survives recreation in the instance state.
     */
    private boolean startProgress;                  // Progress action should start
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept; it is set only when the
     * playlist is expandable.
     */
    private boolean needRefresh;                    // Whether the refresh action is needed
    /**
     * Set just before the info dialog is shown and cleared by its OK and cancel listeners;
     * onPrepareDialog fills the view only while it is true, and onSaveInstanceState reads the
     * scroll offset only then.
     */
    boolean showingTrackInfo;                     // Whether the Track Info popup is showing
    /**
     * The screen's own list. It is replaced when the service already plays a list that isSameAs
     * this one, and when the manager broadcasts a loaded or expanded list; each new reference is
     * also handed to the adapter so rows reflect it.
     */
    private Playlist playlist;                      // Playlist

    private AudioCache audioCache;

    /**
     * -1 means no sound request is waiting. The pair is set before any permission prompt and reset
     * to -1 when the prompt is declined, cancelled or answered, so a later result does not act on
     * an older request.
     */
    private int pendingSoundType = -1;             // Request code that is pending permission from user
    private int pendingItemIndex = -1;             // Item index that is pending permission from user

    // Seek bar, position and duration
    private SeekBar seekBar;                  // Seek bar
    private TextView timeCurrentView;         // Current time
    private TextView trackTitleView;          // Current track title
    private ImageButton playButton;           // Play button
    private ImageButton pauseButton;          // Pause button
    private ImageButton stopButton;           // Stop button

    // Default player settings
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * Created on first use and reused by showToast, which replaces its text before each show
     * instead of making a new Toast.
     */
    private Toast toast = null;               // Current visible toast
    /**
     * applyToolbarTheme replaces both colors with the toolbar theme's text color or with the color
     * given to onToolbarSwatchReady.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    // Simple flags to prevent unnecessary work
    private boolean serviceBound = false;
    /**
     * serviceBinding is set when bindService is called and serviceBound when onServiceConnected
     * runs. onStart binds only if neither is set, and onStop unbinds if either is set and then
     * clears both, so a bind still waiting for its connection is released too.
     */
    private boolean serviceBinding = false;
    private boolean canSetRingtone = false;             // True if the set-as-ringtone feature is enabled
    private boolean canSetNotificationSound = false;    // True if the set-as-notification-sound feature is enabled
    private boolean canSetAlarmSound = false;           // True if the set-as-alarm-sound feature is enabled
    private boolean canShareItem = true;            // True if the share item feature is enabled
    private boolean canShowShareMenu = true;        // True if the share item menu should be shown
    private boolean blinkVisible = false;           // Visibility parity of blinking elements

    // Timer handler
    private final Handler handler = new Handler();

    // Rotation
    private int displayRotation = -1;               // Display rotation

    /**
     * Connection to AudioService. On connect it reconciles lists: an idle service receives this
     * screen's list with autoplay off, while a service already playing a list that isSameAs this
     * one lends its instance to this screen, so both share one current index and player state. A
     * service playing some other list keeps it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {

            // Get service reference
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update display to match player state
            updatePlaybackDisplay();

            // Update the time display if this playlist is paused
            if (audioService != null && isPlayingThisPlaylist()) {
                // A paused player stops the blink timer so the time text holds still; the Stopped,
                // Preparing and Playing broadcasts start it again.
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist serviceListRef = audioService.getPlaylist();
                // A null or empty service list counts as idle, so this screen's list is handed
                // over with player type 3 and autoplay off rather than starting playback at once.
                if (serviceListRef == null || serviceListRef.size() == 0) {
                    // No list being played; hand this one to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceListRef)) {
                    // Update playlist with the one the service is using
                    playlist = serviceListRef;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Update adapter with playlist reference that has play data
                    final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    // The adapter still holds the old list object, so it is pointed at the
                    // service's instance to show that instance's current index and state on the
                    // rows.
                    if (adapter != null) {
                        adapter.setPlaylist(serviceListRef);
                    }
                }

                // Play now if there's been a request to do so
                if (pendingPlayback) {
                    playTrack(0);
                    pendingPlayback = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Right after connecting, the cache service is switched to this screen's own cache
            // file name, so later download and status calls from this activity use that cache.
            audioCacheService.switchCache("Radio224524_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the cache reference.
            audioCache = null;
        }
    };

    // Handles "blinking" action
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips the time view between visible and invisible, so two ticks make one
            // blink. If the time view has not been found, the parity is left unchanged.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates position
    private Runnable progressUpdater = new Runnable() {

        // Progress loop for the time display. It reads the service's position, shows it on the
        // seek bar and time text when a bar exists or on the text alone otherwise, and shows 0:00
        // when the service reports -1.
        @Override
        public final void run() {

            // Update seek bar display and text
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself one second later only while the service is
                    // playing, so pausing or stopping ends the loop without a separate cancel;
                    // updatePlaybackDisplay starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the next tick is posted on the time view, which
                        // setCurrentTimeText just above looks up when it is not cached.
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the analytics event name from the activity type word lowercased, so the result is
     * "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item: the title, then the non-empty artist, album and year
     * inside parentheses joined by ", ", then the uri after a space when hasUri reports one. Title
     * "Song", artist "A", no album, year "1999" and uri "u" give "Song (A, 1999) u". Without a
     * title only the uri is used. The text is then passed to the listening_to format string, so
     * even a null item returns that string with an empty argument.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses appear only when at least one of artist, album and year has text;
                // with none the title stands alone.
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
                if (item.hasUri()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                // With no title the uri alone is used, and with neither the text stays empty.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Storage step of setting a sound, reached once writing system settings is allowed. It records
     * the request code and item, then asks for external storage write permission, first through an
     * explanation dialog when the system says a rationale should be shown. If permission is
     * already held, the sound is set at once and the pending pair cleared; otherwise
     * onRequestPermissionsResult sets it later from pendingItemIndex.
     */
    private void handleStoragePermission(final int requestCode, int currentItemPosition) {

        // Reset flags
        pendingSoundType = requestCode;
        pendingItemIndex = currentItemPosition;

        // Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When no rationale is needed, the request goes straight to the system with the
            // caller's code; when one is needed, the explanation dialog comes first and requests
            // only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the feature is needed and ask for permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with pendingSoundType as the request
                                // code, which routes the answer to the matching case in
                                // onRequestPermissionsResult. Cancel and any other button drop the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio224524.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without a button also drops the request,
                                // since no permission result follows.
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // Permission has not been requested yet
                ActivityCompat.requestPermissions(Radio224524.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Set the sound now
            switch (requestCode) {
                // Request codes map one to one onto RingtoneManager types; an unknown code sets
                // nothing but still clears the pending pair below.
                case PERMISSION_REQUEST_RINGTONE:
                    setItemAsSound(currentItemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setItemAsSound(currentItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setItemAsSound(currentItemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Radio224524_PlaylistManager to load the saved JSON playlist, passing how old the saved
     * file may be: onCreate passes a day, or 0 while track info was showing or loading, and
     * onRestart passes a day. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.belnono.Radio224524.PlaylistManager.action.LOAD", null, this, Radio224524_PlaylistManager.class);
        loadIntent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224524_playlist.json");
        loadIntent.putExtra("com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Result target of the live stream lookup. It clears the task and pending item, then posts the
     * dialog work to the handler, which was created on the main thread with the activity. Null or
     * empty info shows only the item title; otherwise the song title follows two line breaks below
     * it and a stream status block fills the stream section.
     */
    private void showTrackInfo(final AudioItem item,
            final TrackInfo info) {

        // Clear flags
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // Dismiss the progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String sep = System.getProperty("line.separator");

                    // Null and the TrackInfo.empty() object both leave the stream section empty,
                    // which onPrepareDialog then hides along with its heading and divider.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the system line separator: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each from its own format string.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked so values from an earlier file lookup do
                    // not show for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog opens scrolled to the top; onSaveInstanceState replaces this
                    // offset with the live one when the dialog is open during recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the dialog
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri different from the last one whose lookup failed with error type -1
     * or -3; onPrepareDialog shows empty info without a network lookup when it is false.
     */
    private boolean isNewErrorHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; the cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener onConfirmListener,
            DialogInterface.OnCancelListener onCancelListener) {
        final AlertDialog dialog =
                new AlertDialog.Builder(this).
                        setMessage(message).
                        setPositiveButton(android.R.string.ok, onConfirmListener).
                        setNegativeButton(android.R.string.cancel, onConfirmListener).
                        setOnCancelListener(onCancelListener).
                        create();
        dialog.show();
    }

    /**
     * When both buttons exist, exactly one of them is visible: pause only while the player is
     * playing and its list is this screen's list, so playback of a different list still shows play
     * here. Missing button references are looked up again on each call.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Determine if we should show the "pause" button.
        boolean showPauseButton;
        if (playing) {
            showPauseButton = isPlayingThisPlaylist();
        } else {
            showPauseButton = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the order to the screen's list and to the service's list, which may be the same
     * object, saves it under PLAYLIST_MODE where getPlaylistOrder reads it first, and shows the
     * message when it has text. The menu items pass null to skip the toast.
     */
    private void setShuffleMode(PlaybackOrder order,
            String toastMessage) {

        // Set the playback order
        if (playlist != null) {
            playlist.playbackOrder = order;
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.playbackOrder = order;
        }

        // Save preference
        final SharedPreferences prefs = getSharedPreferences(
                PLAYER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", order.name());
                prefsEditor.commit();
            }
        }

        // Give user feedback
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Counterpart of setShuffleMode for repeat: the service receives the mode through
     * setRepeatMode, the screen's list through its field, and REPEAT_MODE stores it for
     * getRepeatMode, from which the repeat button picks the next step.
     */
    private void setRepeatMode(RepeatMode mode,
            String toastMessage) {

        // Set the repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save preference
        final SharedPreferences prefs = getSharedPreferences(
                PLAYER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // Give user feedback
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages show nothing. The single Toast is created with empty text and reused,
     * its text replaced before each show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Write-settings step of setting a sound, used when the app may not change system settings. It
     * records the request and item, explains why, and on OK opens the system screen for that
     * permission for this package. onActivityResult continues to handleStoragePermission if
     * writing was then allowed, or drops the request.
     */
    private void handleWriteSettingsPermission(final int requestCode, int currentItemPosition) {

        // Reset flags
        pendingSoundType = requestCode;
        pendingItemIndex = currentItemPosition;

        // Explain why the feature is needed and ask for permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for the package "com.belnono". The
                                // result comes back through onActivityResult with
                                // REQUEST_CHANGE_SETTINGS.
                                intent.setData(Uri.parse("package:com.belnono"));
                                startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * The time view is looked up once and kept; if the layout has no such view, the text is
     * skipped without error.
     */
    private void setCurrentTimeText(String formattedText) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(formattedText);
        }
    }

    /**
     * With -1, the icon color comes from the toolbar theme's text color, left as it was when no
     * toolbar theme is set; any other value is used directly. The accent starts as the icon color
     * and becomes a blend with the theme when one exists. Play, pause and stop are tinted with
     * SRC_IN so only their drawn shape takes the color, and the title and time text use it too.
     */
    private void applyToolbarTheme(int statusColor) {

        // Get iconColor
        if (statusColor == -1) {

            // We have no theme info yet; use the primary color
            int toolbarThemeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                iconColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, toolbarThemeResId));
            }
        } else {
            iconColor = statusColor;
        }
        accentColor = iconColor;

        // Update accent color
        int toolbarThemeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeAttrs.blendColor(ThemeAttrs.obtainTheme(this, toolbarThemeResId), iconColor);
        }

        // Update views
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index holding an
     * item, not a live stream, and a phone radio when the type is ringtone. Each failed check
     * shows a long toast; success starts SetRingtoneService with the item, the playlist folder and
     * the RingtoneManager type, and that service answers with a broadcast to SetRingtoneReceiver.
     */
    private void setItemAsSound(int currentItemPosition,
            int soundType) {

        // Check for sd card
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(currentItemPosition)) {
                    audioItem = playlist.getItem(currentItemPosition);
                }
                if (audioItem != null) {
                    // Live streams can't be used as sounds
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Radio224524.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio224524.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Radio224524.this, SetRingtoneService.class);
                        intent.putExtra("com.belnono.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.belnono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belnono.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio224524.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio224524.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio224524.this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The text is stored first so it is saved and compared later even when the view is not found;
     * onStop and playTrack clear the cached view, which forces a fresh lookup here.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the index as current in the list, takes the item from the adapter, and when both the
     * item and the service exist hands the list to the service and starts it with the play action
     * and TRACK_INDEX. Without the service or item only the index changes. If the service is not
     * bound yet, it binds with the same intent; otherwise the display updates at once.
     */
    private void playTrack(int index) {

        // Get the audio item
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {

            // Set playback parameters
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, Radio224524.this,
                        audioService.getClass());
                intent.putExtra("com.belnono.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackDisplay take the title from
                // the service again, since it sets the title only when that view is null.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackDisplay();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the alarm, notification and ringtone types.
     */
    private String getSoundTypeName(int soundType) {
        String result;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * Builds a replacement playlist from the source name, saved order and class name without the
     * track resources, stores it as the manager's current playlist, and asks the manager to fill
     * it from the four resource arrays and save it to the JSON file afterwards. The refresh
     * spinner starts now and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent("com.belnono.Radio224524.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio224524_PlaylistManager.class);

        // Initialize revised playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.source = "Radio224524/radio_playlist_771434_700909_224524";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistOrder();
        // The repeat mode and order set here are replaced by the saved preferences when
        // PlaylistManagerReceiver receives the expanded list.
        builder.repeatMode = RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio224524_PlaylistManager.setCurrentPlaylist(builder.build());

        // Populate extras
        expandIntent.putExtra("com.belnono.PlaylistManager.extra.FILES_RES_ID", R.array.Radio224524_track_files);
        expandIntent.putExtra("com.belnono.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio224524_track_titles);
        expandIntent.putExtra("com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio224524_track_descriptions);
        expandIntent.putExtra("com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio224524_track_types);
        expandIntent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224524_playlist.json");
        expandIntent.putExtra("com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start service
        startService(expandIntent);
        startRefreshing();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the
     * existing adapter object stays attached across reloads. It then scrolls to the saved
     * listIndex, the first fully visible row stored by savePlaylistPosition, or 0 when nothing is
     * saved.
     */
    private void refreshList() {

        // Set the adapter
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(
                        this,
                        this,
                        Radio224524.this,
                        playlist,
                        R.layout.audio_list_row_radio224524
                ));
            } else {
                final TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore previous position
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int currentPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(currentPosition);
                }
            }

            // Play the first track if requested
            if (pendingPlayback) {
                if (playlist != null && audioService != null) {
                    final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                    pendingPlayback = false;
                }
            }
        }
    }

    // The order saved by setShuffleMode comes first; without one, the list's own order.
    private PlaybackOrder getPlaylistOrder() {
        // valueOf throws IllegalArgumentException if the stored string is not a PlaybackOrder
        // name.
        String saved = getSharedPreferences(PLAYER_PREFS_NAME, Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        PlaybackOrder result = saved != null ? PlaybackOrder.valueOf(saved) : null;
        // With no playlist the service's order is used, and SEQUENTIAL when the service has none
        // either.
        if (result == null) {
            if (playlist != null) {
                result = playlist.playbackOrder;
            } else if (audioService != null && audioService.getPlaybackOrder() != null) {
                result = audioService.getPlaybackOrder();
            } else {
                result = PlaybackOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    // The repeat mode saved by setRepeatMode, OFF until one is saved.
    private RepeatMode getRepeatMode() {
        // A stored string that is not a RepeatMode name makes valueOf throw
        // IllegalArgumentException.
        return RepeatMode.valueOf(getSharedPreferences(PLAYER_PREFS_NAME, Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible, together with the list's player state name and current index, in this
     * activity's own preferences. onPause and the refresh action call it so refreshList can scroll
     * back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) currentPosition = 0;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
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
     * Gate for most display updates: false when either side is null or the service holds a list
     * that is not the same as this screen's, so playback of another list leaves this screen
     * unchanged.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The system check for writing settings exists from API 23 (M); earlier releases return true
     * here.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Telephony is assumed when the manager is unavailable; otherwise a phone type of NONE means
     * no telephony, which hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean result = true;
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * With the menu built, progress shows by expanding the refresh item's action view; before that
     * only startProgress is set, and onCreateOptionsMenu acts on it.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Collapses the action view when the menu exists and clears startProgress in both cases, so a
     * menu built later does not start spinning.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgress = false;
    }

    /**
     * Does nothing unless the service holds this screen's list. The title is taken from the
     * service only when the title view is not cached, the time shows the position or 0:00, the
     * one-second progress loop starts while playing, and the buttons follow the playing state.
     */
    private void updatePlaybackDisplay() {

        // Don't update display unless we're playing this playlist
        if (audioService != null && isPlayingThisPlaylist()) {

            // Update track title
            if (audioService.hasTrack()) {

                // Update track title now if necessary
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update position and keep updating every second
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Update play/stop buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the screen's list to the manager through its static current-playlist slot and asks it
     * to write the JSON file; the slot is set before startService because the intent carries only
     * the file name.
     */
    private void savePlaylist() {

        // Start the PlaylistManager task
        Intent intent = new Intent("com.belnono.Radio224524.PlaylistManager.action.SAVE", null, this, Radio224524_PlaylistManager.class);

        // Set arguments
        intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224524_playlist.json");

        // Set static playlist reference and start service
        Radio224524_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Gives a loaded or expanded list to the service while keeping playback in place. With no
     * service list the new list is set directly. When the service's list matches the old screen
     * list, the new one is passed with the service's player state. When it does not, the new list
     * is passed only if it isSameAs the service's list, after the playing item is located in it;
     * otherwise the service is left alone.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Find the service's current item in the new playlist
                    int index = serviceList.getCurrentIndex();
                    // The service's index is kept only when its item agrees with the playing item.
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by uri; -1 from both, or no playing item, leaves the new list's index
                    // as it was.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Negative positions are ignored; any other position starts that track through playTrack.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the list position, which onContextItemSelected uses to find the item
     * again. Track info is offered only for an existing item; the ringtone entry also needs
     * telephony, and each sound and share entry needs its feature flag.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CM_TRACK, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && hasTelephony()) {
                menu.add(CM_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(CM_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(CM_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareItem) {
                menu.add(CM_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio224524_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen result is handled here, and its result code is not read
     * because canWriteSettings is asked directly. If writing is now allowed and a request is
     * pending, the flow continues to the storage permission step; otherwise the pending pair is
     * dropped. Every result also goes to the parent.
     */
    @Override
    protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data) {

        // Check the request code
        switch (requestCode) {
            case REQUEST_CHANGE_SETTINGS:
                if (canWriteSettings()) {

                    // Continue with the pending request
                    if (pendingSoundType != -1 && pendingItemIndex != -1) {
                        handleStoragePermission(pendingSoundType, pendingItemIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
        }

        // Call parent
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Play hands this screen's list to the service and starts it at the
     * list's current index, or 0 without a list. Pause and stop go to the service whatever list it
     * holds. Previous and next go to the service only if it plays this list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Radio224524.this,
                            audioService.getClass());
                    intent.putExtra("com.belnono.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.belnono.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio224524.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio224524.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, Radio224524.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // When the service plays some other list, previous and next only move this
                    // list's current index and redraw the rows; the next play press starts from
                    // that index.
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio224524.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Radio224524.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio224524.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles by the saved order: SEQUENTIAL switches to SHUFFLE, and any other order
                // switches to SEQUENTIAL.
                if (getPlaylistOrder() == PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The next repeat mode is one step on from the saved one.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the list position and the group id the action. A position other than -1
     * is handled by group, with unknown groups going to the parent; handled groups return true
     * even when a feature flag or null check made them do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent;
        final int currentItemPosition = item.getItemId();
        if (currentItemPosition != -1) {
            switch (item.getGroupId()) {
                case CM_RINGTONE:
                    // Setting a sound first makes sure the app may write system settings and then
                    // asks for storage permission; each step resumes the next through its callback
                    // with the same request code and position.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_REQUEST_RINGTONE, currentItemPosition);
                        } else {
                            handleWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, currentItemPosition);
                        }
                    }
                    result = true;
                    break;
                case CM_NOTIFICATION_SOUND:
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, currentItemPosition);
                        } else {
                            handleWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, currentItemPosition);
                        }
                    }
                    result = true;
                    break;
                case CM_ALARM_SOUND:
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            handleStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, currentItemPosition);
                        } else {
                            handleWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, currentItemPosition);
                        }
                    }
                    result = true;
                    break;
                case CM_SHARE:
                    if (canShareItem) {
                        intent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(currentItemPosition);
                            if (audioItem != null) {
                                String text = getNowPlayingText(audioItem);
                                // The share text is never empty when the item has no text, because
                                // getNowPlayingText always wraps it in the listening_to string. A
                                // station name is the fallback.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.stationName(this, stationNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Radio224524.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio224524.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    result = true;
                    break;
                case CM_TRACK:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(currentItemPosition);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored before the progress dialog is shown because
                            // onPrepareDialog for that dialog reads it to start the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                case CM_PLAY_TRACK:
                    playTrack(currentItemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case CM_RESUME:
                    // Resume goes through playTrack like a row click, starting the service with
                    // the play action at this index.
                    playTrack(currentItemPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    result = true;
                    break;
                case CM_PAUSE:
                    // Pause and stop act only when the service holds this list and the row is its
                    // current index, so the entries on other rows do nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentItemPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, Radio224524.this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    result = true;
                    break;
                case CM_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentItemPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null, Radio224524.this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    result = true;
                    break;
                case CM_RESTART:
                    // For the service's current row, playback is reset and the cache length for
                    // its uri set to 0 when the cache service is bound. For any other row only the
                    // cache length changes, and without the cache service nothing does. Rows
                    // redraw only when something changed.
                    boolean listChanged = false;
                    if (audioService != null && playlist != null) {

                        // Restart stream if it's current
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(currentItemPosition)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            // Flag as not being downloaded
                            if (audioCacheService != null) {
                                audioCacheService.setLength(playlist.getUri(currentItemPosition), 0);
                            }
                            listChanged = true;
                        } else {

                            // Flag as not being downloaded
                            if (audioCacheService != null) {
                                audioCacheService.setLength(playlist.getUri(currentItemPosition), 0);
                                listChanged = true;
                            }
                        }
                    }
                    if (listChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    result = true;
                    break;
                case CM_DELETE_CACHED:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentItemPosition);
                        if (audioItem != null) {
                            // The bound cache service is called directly; otherwise a DELETE
                            // intent with the uri starts the service to do it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.belnono.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    result = true;
                    break;
                case CM_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentItemPosition);
                        if (audioItem != null) {
                            // Only downloadable, non-live items are queued. The third argument to
                            // download and the AUTOPLAY extra tell the two download entries apart:
                            // false here, true for download-and-play.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    final Intent downloadIntent = new Intent("com.belnono.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.belnono.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    result = true;
                    break;
                case CM_CACHE_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentItemPosition);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    final Intent downloadIntent = new Intent("com.belnono.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.belnono.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    result = true;
                    break;
                case CM_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no intent path.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(currentItemPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    result = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the player controls into the stub, wires the buttons, sets up the list, restores
     * dialog and title state, and then obtains the playlist in one of three ways: waiting for a
     * load already running in the manager, asking the manager to load an expandable list, or
     * building a fixed list from the four resource arrays at once. Volume keys are tied to the
     * music stream and the display rotation is recorded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean restored = (savedInstanceState != null);

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio224524_activity_title);

        // Include player controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // Initialize the recyclerView
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameId == -1) {
            stationNameId = AppUtils.getStationNameId(this);
        }

        // Restore instance state
        boolean pendingShowTrackInfo = false;
        if (restored) {

            // Track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState exactly,
            // including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress or an open info dialog at save time both count as track info to
            // show again, which makes the playlist load below pass 0 instead of a day.
            pendingShowTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Refresh button state
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Support expand action
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reset pending playback flag
        pendingPlayback = false;

        // Get list from PlaylistManager if it's loading or has already been loaded
        if (!Radio224524_PlaylistManager.isLoading(this)) {

            // Get track files, etc. and build playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio224524_track_types, R.array.Radio224524_track_files);
            // An expandable list comes from the manager: the refresh item is enabled and the saved
            // file is requested with DateUtils.DAY_IN_MILLIS as its maximum age, or 0 when track
            // info was showing or loading.
            if (playlistExpandable) {

                // Start loading
                needRefresh = true;

                // Load or download as needed
                long maxAgeMillis = (!showingTrackInfo && !pendingShowTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed list is built at once from the four resource arrays with the saved
                // playback order, and shown through refreshList without waiting for the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.source = "Radio224524/radio_playlist_771434_700909_224524";
                builder = builder
                        .withResources(this,
                                R.array.Radio224524_track_files,
                                R.array.Radio224524_track_titles,
                                R.array.Radio224524_track_descriptions,
                                R.array.Radio224524_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.playbackOrder = getPlaylistOrder();
                builder.repeatMode = RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // A load already running will broadcast its result, so only the refresh flags are set
            // here; a restored instance keeps the flags from its bundle instead.
            if (!restored) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio224524_track_types, R.array.Radio224524_track_files);
            }

            // Start progress if necessary
            if (Radio224524_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Set stream for volume control in this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach banner ad
        AdManager.attach(this, findViewById(R.id.contentAdLayout));

        // Hold display rotation state
        Display defaultDisplay =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // Apply custom styling
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it on each show. The progress dialog's cancel listener stops a
     * running lookup and removes the dialog so it is created afresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items according to the flags, and remembers the
     * refresh item so startRefreshing and stopRefreshing can expand and collapse its action view;
     * a progress request made before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Store a menu inflater while we work
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share?
        if (canShowShareMenu) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {

            // Enable refresh button
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshing();
            }
        } else {

            // Remove refresh buttons
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a lookup still running and drops the pending item and the service reference held by
     * this instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Garbage collection
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the toolbar items. Items left with result false, which includes both shuffle items
     * and the repeat items without a playlist, are also passed to the parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:

                // Refresh the playlist
                savePlaylistPosition();
                // The scroll position is saved first so refreshList can scroll back once the
                // expanded list arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text, unless it is the no_track
                // string, followed by the playing item's uri; without a service track it uses the
                // screen's current item; with neither, the station name.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.stationName(Radio224524.this, stationNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, Radio224524.this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
        }

        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on each pause lets a recreated or resumed screen scroll back to the same rows.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the title and shows each of the artist, album, year, stream and
     * description sections, with heading and divider, only when its text is non-empty. For the
     * progress dialog, starts the lookup that fits the item: the stream info task for live streams
     * not known to fail, the asset task for packaged files, and the remote task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {

            // Set the track info contents
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // description height is known; scrolling at once could be limited by
                            // the old content height.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item is copied into a final local so the callbacks below keep it after the field
            // is cleared.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose lookup failed before skips the network and shows empty info
                    // directly.
                    if (isNewErrorHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        ShoutcastInfoTask.ShoutcastInfoCallback callback =
                                new ShoutcastInfoTask.ShoutcastInfoCallback() {

                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public final void onError(String uri, int errorType) {
                                // Error types -1 and -3 record the uri in lastBadHtml so later
                                // opens of that stream skip the lookup; other error types are not
                                // remembered.
                                switch (errorType) {
                                    case -3:
                                    case -1:
                                        lastBadHtml = uri;
                                        break;
                                }
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    // Clears the progress dialog and pending item, fills artist, album and year
                    // from the result or blanks them on a null result, and shows the info dialog.
                    TrackInfoCallback callback = new TrackInfoCallback() {

                        @Override
                        public final void onTrackInfoResult(TrackInfoResult info) {

                            // Dismiss the progress dialog
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            pendingTrackItem = null;

                            // Build track info
                            trackInfoTitle = audioItem.title;
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = audioItem.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;

                            // Show the dialog
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Asset items are opened from the packaged assets, under the playlist folder
                    // when it is set: folder "music" and uri "a.mp3" give "music/a.mp3".
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            task.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            // If the file cannot be opened, the dialog still appears with the
                            // title and description but no tag fields; posting puts this after
                            // onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        pendingTrackItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = audioItem.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else if (handler != null) {
                // A progress dialog with no pending item is closed with an error toast, posted so
                // it runs after onPrepareDialog returns.
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Radio224524.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the sound for pendingItemIndex when the first result is granted; an empty result array,
     * which a cancelled request gives, sets nothing. The pending pair is cleared afterwards for
     * every request code, including codes passed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[],
            int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {

                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check persisted load/expand status
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus loadStatus = Radio224524_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {

                // Use saved file unless it's more than a day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        // Call parent
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live dialog only
     * while it is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Track info active
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info scroll view position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent when no bind is done or waiting, and registers
     * each of the three receivers once; onStop undoes both, so they are active only between the
     * two calls. The display is updated at once for a service that is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type from shared preferences
        playerType = PodcastPreferences.getPlayMode(this);

        // Start playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; playerConnection then reconciles the
            // playlists once it connects.
            Intent intent = new Intent("com.belnono.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnono.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register broadcast receivers
        if (audioServiceReceiver == null) {
            // STATE_CHANGED drives buttons, time and blink timer; POSITION_CHANGED updates time
            // and bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
            IntentFilter filter = new IntentFilter("com.belnono.broadcast.STATE_CHANGED");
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnono.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnono.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnono.Radio224524.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnono.Radio224524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnono.Radio224524.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnono.Radio224524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnono.Radio224524.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackDisplay();
    }

    /**
     * Saves an expandable list, cancels the cache task, unbinds the player, unregisters the
     * receivers, drops the cached title view and seek bar, and stops the refresh spinner; onStart
     * redoes the binding and registrations.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable) {
            // A save already running in the manager is not started a second time.
            if (!Radio224524_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Stop cache task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from player service, also when the bind has not connected yet or the service
        // disconnected
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receivers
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

        // Updating track title
        trackTitleView = null;

        // Garbage collect
        seekBar = null;

        // Disable refresh UI
        stopRefreshing();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the icon color is applied in both
     * cases, and -1 there makes applyToolbarTheme fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor,
            int toolbarIconsColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            // Color the player to match the swatch
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarTheme(toolbarIconsColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's list. State changes update
     * buttons, time and blink timer and then redraw the rows; position broadcasts update time and
     * bar; text broadcasts set the title; error broadcasts show the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.belnono.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.belnono.extra.STATE");
                    intent.getIntExtra("com.belnono.extra.PLAYER_TYPE", 0);
                    // A broadcast whose state is missing or not a PlayerState name is ignored.
                    PlayerState playerState;
                    try {
                        playerState = PlayerState.valueOf(state);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (playerState) {
                        case Stopped:
                            // Stopped resets the bar and time to zero, shows play, restarts the
                            // blink with the time visible, and clears any title other than
                            // no_track.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // Clear track title if necessary
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // Preparing shows the service's text as the title and the pause button
                            // at once, before audio starts, and resets the time to 0:00.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            // Paused shows play and stops the blink so the last position stays
                            // readable.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;
                        case Playing:

                            // Update the status text
                            updatePlaybackDisplay();

                            // Update play and pause buttons
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    // Rows redraw after any state change so the adapter can show the new state on
                    // the current row.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.belnono.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent, so a broadcast without it
                        // shows 0:00.
                        int position = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.belnono.extra.NOW_PLAYING_TEXT");
                    // An empty or null text becomes no_track. While the player is stopped and a
                    // title other than no_track is shown, a new text is blanked instead.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlayerState() == PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = ""; // Pending player state change action
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.belnono.broadcast.TRACK_CHANGED".equals(action)) {

                    // Handled by the state change broadcast
                } else if ("com.belnono.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.belnono.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belnono.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belnono.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with files and playback. Flagged entries
     * are unflagged unless auto delete is on and the cached file exists; queued entries are
     * downloaded when auto download is on; entries marked playing or streaming that are not the
     * current item are stopped; the current item is marked streaming, playing or paused from the
     * service. onPostExecute redraws the rows when anything changed.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean> {

        Radio224524 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean refreshAdapter = false;
            // Nothing is checked unless both the playlist and the cache service exist; the result
            // then stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoDelete = CacheSettings.isAutoDeleteEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                // CacheService available
                if (activity.audioService != null) {

                    // PlaybackService available
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a different list, AudioItem.empty() is compared with each row instead of
                    // the playing item.
                    AudioItem currentItem = samePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // Check cache for removed items
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {

                        // Break if task has been cancelled
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.uri;
                        boolean currentItemIsSameAsItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isLoaded(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            // Depopulate if file is missing
                            if (cacheItem.flagged && !(
                                    autoDelete &&
                                    activity.audioCacheService != null &&
                                    fromUri != null && fromUri.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(fromUri)).exists()
                            )) {
                                activity.audioCacheService.setFlag(fromUri, false);
                                refreshAdapter = true;
                            }

                            // Check status sanity
                            CacheState status = cacheItem.state;
                            if (autoDownload && status == CacheState.QUEUED) {

                                // Queue for download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {

                                // Check for pause or stop
                                if (!samePlaylist || !currentItemIsSameAsItem) {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.STOPPED);
                                    refreshAdapter = true;
                                }
                            }
                        }

                        // Make adjustments based on playback state
                        if (samePlaylist && currentItemIsSameAsItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.STREAMING);
                                    refreshAdapter = true;
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.PLAYING);
                                    refreshAdapter = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUri, CacheState.PAUSED);
                                refreshAdapter = true;
                            }
                        }
                    } // for (list size)
                } else {

                    // PlaybackService not available
                    int count = activity.playlist.size();
                    // Without the player service only the flag check runs, since no current item
                    // is known.
                    for (int i = 0; i < count; i++) {
                        // Break if task has been cancelled
                        if (isCancelled()) break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String fromUri = item.uri;
                        if (activity.audioCacheService.isLoaded(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            // De-populate if file is missing
                            if (cacheItem.flagged && !(
                                    autoDelete &&
                                    activity.audioCacheService != null &&
                                    fromUri != null && fromUri.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(fromUri)).exists()
                            )) {
                                activity.audioCacheService.setFlag(fromUri, false);
                                refreshAdapter = true;
                            }
                        }
                    } // for (list size)
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCache = activity.audioCacheService;
            }

            // Return indication of whether UI needs to refresh
            return new Boolean(refreshAdapter);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The redraw is skipped after cancellation, which onStop requests.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {

                    // Refresh adapter
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED take the manager's current playlist, apply the saved repeat mode and
     * order, and hand it to the service and the adapter; LOADED also saves it and refreshes the
     * display. NOT_LOADED starts an expansion, and an ERROR broadcast with ERROR_EXPANDING status
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnono.Radio224524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before the list is replaced, comparing the service's
                // list with the old screen list; a service with no list counts as same, so it
                // receives the new list as well.
                final boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final PlaybackOrder playOrder = getPlaylistOrder();
                Playlist pendingPlaylist = Radio224524_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playOrder;
                    adoptPlaylist(playlist);
                    refreshList();
                    // The adopted list is written back to the JSON file at once.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackDisplay();

                    // Update the time display if this playlist is paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            } else if ("com.belnono.Radio224524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Expand now
                expandPlaylist();
            } else if ("com.belnono.Radio224524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final PlaybackOrder playOrder = getPlaylistOrder();
                Playlist pendingPlaylist = Radio224524_PlaylistManager.getCurrentPlaylist();
                if (pendingPlaylist != null) {
                    playlist = pendingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playOrder;
                    adoptPlaylist(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshing();
            } else if (!"com.belnono.Radio224524.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belnono.Radio224524.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach here, since SAVED is excluded by the first test. A
                // status of ERROR_EXPANDING stops the spinner; other statuses change nothing.
                PlaylistStatus status = null;
                String statusString = intent.getStringExtra("com.belnono.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }
}
