/*
 * Shows one station's playlist as a scrolling list with play, pause and stop controls, while
 * playback itself runs in AudioService, which the activity binds in onStart and releases in
 * onStop. The playlist is either built straight from resource arrays or, when expandable, loaded
 * from and saved to a JSON file through Radio224567_PlaylistManager, whose broadcasts replace the
 * shared playlist field and pass it on to the service. AudioServiceReceiver turns the service's
 * state, position, title and error broadcasts into the title, time and button views, but only
 * while the service holds this playlist. Row context menus share tracks, fetch track info into
 * managed dialogs, drive downloads through AudioCacheService, and set ringtones after a
 * write-settings and storage permission flow that parks its request in pendingPermissionRequest
 * and pendingPermissionPos.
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both the row click and row
 * context-menu listener for TrackListAdapter, which receives this activity three times in
 * setupTrackList.
 */
public class Radio224567 extends AndromoActivity implements
        View.OnClickListener,
        TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackMenuListener {

    // region Static Accent Color
    private static boolean firstRun = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" theme name.
     */
    private static ActivityHelper themeHelper = new ActivityHelper();
    /**
     * Starts out equal to themeColor's default; applyThemeColor replaces it with themeColor,
     * blended with the toolbar theme when that theme attribute resolves.
     */
    private int themeAccentColor = 0xDFFFFFFF;
    /**
     * Toolbar background taken from onToolbarSwatchReady and also painted onto the music_controls
     * bar; it stays 0 until a swatch color other than -1 arrives.
     */
    private int toolbarColor;
    // endregion

    // Player type used for this activity's playback
    private static final int kLocalPlayer = 3;

    // region Audio Service
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and cleared in onStop, so a non-null value
     * means a live registration and the null check there prevents registering twice.
     */
    private AudioServiceReceiver audioStateReceiver;
    /**
     * serviceConnected is set by onServiceConnected and cleared on disconnect or unbind;
     * serviceConnecting is set when a bind starts and stays set until onStop. onStart binds only
     * when neither flag is set, and onStop unbinds when either is.
     */
    private boolean serviceConnected = false;
    private boolean serviceConnecting = false;
    /**
     * Bound from onStart and from playTrack; when the connection comes up it first redraws the
     * controls, then aligns the service's playlist with the local one, and only then runs any
     * deferred autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() can return null, so the code below and refreshPlaybackState test
            // audioService before using it.
            audioService = (AudioService) binder.serviceRef.get();
            serviceConnected = true;
            // Runs before the playlist sync, so it only updates the title, time and buttons when
            // the service already holds a playlist that isSameAs this one.
            refreshPlaybackState();

            // Sync blinker state to service state
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (blinkHelper != null) blinkHelper.start();
            }

            // Sync the playlist with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's playlist
                // with the local player type and autoplay turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = kLocalPlayer;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // For the same playlist the service's instance replaces the local one, so the
                    // current index and player state the list draws come from what the service
                    // holds; the adapter is re-pointed at that instance. A service holding a
                    // different playlist is left untouched.
                    playlist = servicePlaylist;
                    audioService.playerType = kLocalPlayer;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A deferred play of the first track is consumed here or in setupTrackList,
                // whichever first runs with both a playlist and the service available.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }
    };
    // endregion

    // region Cache Service
    private AudioCacheService cacheService;
    /**
     * Set once the cache service connects; the disconnect callback clears it again together with
     * audioCache.
     */
    private boolean cacheServiceBound;
    /**
     * cacheService backs the download, cancel, reset-length and delete context items and
     * CacheSyncTask. While it is null, download and delete fall back to intents sent to
     * AudioCacheService, cancel does nothing, and reset only touches the playing track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.switchCache("Radio224567_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache is tied to the service, so it is dropped.
            audioCache = null;
        }
    };
    /**
     * Cancelled with interruption and cleared in onStop; its activity field has to be assigned
     * before it is executed, since both background and result steps read through it.
     */
    private CacheSyncTask cacheSyncTask;
    // endregion

    // region Blink timer
    private boolean blinkVisible = false;
    /**
     * Each tick toggles the time view: blinkVisible starts false, so the first run hides the view,
     * the second shows it, and so on. Callers that stop the blinker set the view VISIBLE
     * themselves so it is not left hidden.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        public void run() {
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
    // endregion

    // region Progress timer
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position on each run; -1 means no position yet and shows "0:00". It
        // reposts itself one second later only while the service reports playing, so the loop ends
        // on its own after pause or stop and is restarted by refreshPlaybackState.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposted on the seek bar when there is one, otherwise on the time view that
                    // setTimeText has just looked up.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }

                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    // endregion

    // region Track List
    private int stationNameId = -1;
    /**
     * Created with the activity on the main thread, so runnables posted to it from fetch callbacks
     * change dialogs and fields on that thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The adapter set in setupTrackList is a TrackListAdapter; playTrack and onServiceConnected
     * cast it back, and many handlers call notifyDataSetChanged on it to redraw row states.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // endregion

    // region Ringtone types
    private static final int kServiceRingtone = 1;
    /**
     * These values are 1, 2 and 4, the same numbers as RingtoneManager's TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM, which is why the permission paths can pass the
     * RingtoneManager constants to setAsRingtone and getRingtoneTypeName.
     */
    private static final int kServiceNotification = 2;
    private static final int kServiceAlarm = 4;
    // endregion

    // region Request and permission codes
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * These serve both as request codes for requestPermissions and as the type parked in
     * pendingPermissionRequest, so onRequestPermissionsResult can map a result back to the kind of
     * sound.
     */
    private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;

    /**
     * -1 means nothing is pending. Both are set at the start of either permission flow and reset
     * by each path that finishes or abandons it: a dialog's negative button or cancel, a
     * permission result, a settings return without access, or a direct set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPos = -1;
    // endregion

    // region Expand/refresh
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when it finds this set. It is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable, and after recreation it comes from the bundle.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * for an expandable playlist onCreate then loads with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    // endregion

    // region Load/Save Playlist Service
    private boolean pendingAutoPlay;
    /**
     * Both receivers follow the same pattern as audioStateReceiver: registered in onStart,
     * unregistered and set to null in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    // endregion

    // region User Config
    private boolean showRingtoneMenu = false;
    /**
     * Together with showRingtoneMenu, these flags gate both the entries added in onCreateTrackMenu
     * and the matching branches of onContextItemSelected, so a menu item for a disabled group does
     * nothing.
     */
    private boolean showNotificationMenu = false;
    private boolean showAlarmMenu = false;
    private boolean showShareMenu = true;
    // endregion

    // region Layout
    private int displayRotation = -1;
    // endregion

    // region Heavy State
    private boolean playlistExpandable;
    /**
     * Shared by the list adapter, the service handoff and the menu handlers; it is replaced by
     * PlaylistManagerReceiver or onServiceConnected, and each replacement is pushed to the adapter
     * through setupTrackList or setPlaylist.
     */
    private Playlist playlist;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean savingStateOnRetain;
    // endregion

    //region Track Info
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after the description has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the info dialog shows; they are filled by the fetch
     * callbacks or showTrackInfo, saved in the bundle, and a null or empty field hides its section
     * of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; onPrepareDialog reads it when the progress dialog is
     * shown, and it is saved as a Parcelable so a recreated activity can start the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of the last stream whose Shoutcast fetch reported status -1 or -3; isNewBadHtml returns
     * false for it, so that stream opens the info dialog without asking the server again. Saved
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once its result is shown.
     */
    TrackInfoJob trackInfoTask;
    // endregion

    // region Async
    private AudioCache audioCache;
    // endregion

    // region Share action
    private boolean showShareAction = true;
    // endregion

    // region Audio Controls & Text
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Last title passed to setTrackTitle, saved in the bundle so onCreate can put it back; the
     * Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    /**
     * seekBar and trackTitleView are cached lookups; onStop clears both and playTrack clears the
     * title view, so the next use looks the view up again, and for the title this also lets
     * refreshPlaybackState write the service's now-playing text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast statusToast = null;
    // endregion

    // region Theme Toolbar Color
    private int themeColor = 0xDFFFFFFF; // default translucent white
    // endregion

    public Radio224567() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio224567_activity_title);
    }
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    // region Async Tasks
    /**
     * Syncs the cache state of each playlist item with the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground and onPostExecute reach the playlist,
         * both services and the list through it.
         */
        Radio224567 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Set whenever a cache entry's flag or state is written, so onPostExecute redraws the
            // list only after at least one write.
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change made during a run applies to
                // the next sync.
                boolean removeItems = CacheSettings.isAutoDeleteEnabled();
                boolean resumeStreams = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the sentinel empty() item never
                    // matches, so every STREAMING or PLAYING entry here is reset to STOPPED.
                    AudioItem currentItem = samePlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Checked for each item so that cancel(true) from onStop ends the loop
                        // between items.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isSameItem = item.isSameAs(currentItem);
                            // Only items the cache service has loaded are examined here; the
                            // current-item update further down runs for every non-null item
                            // regardless.
                            if (activity.cacheService.isLoaded(fromUri)) {
                                CacheItem cache = activity.cacheService.getItem(fromUri);

                                // A flag survives only when auto-delete is on and the cached file
                                // exists on disk; with auto-delete off, each flagged entry is
                                // cleared.
                                if (cache.flagged && (!removeItems || !isFileCached(activity, fromUri))) {
                                    activity.cacheService.setFlag(fromUri, false);
                                    updated = true;
                                }

                                CacheItem.CacheState state = cache.state;
                                switch (state) {
                                    // An entry still marked streaming or playing is reset to
                                    // STOPPED unless it is the service's current item of this same
                                    // playlist; the block after the switch then writes the live
                                    // state of that one item.
                                    case STREAMING:
                                    case PLAYING:
                                        if (!samePlaylist || !isSameItem) {
                                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                        break;
                                    // Queued downloads resume only when auto-download is on and
                                    // the item is a downloadable file rather than a live stream.
                                    case QUEUED:
                                        if (resumeStreams) {
                                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                                // Automatically start any queued streams
                                                activity.cacheService.download(item.uri, false,
                                                        false);
                                            }
                                        }
                                        break;
                                }
                            }

                            // Writes the service's real state onto its current item: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service leaves
                            // whatever state the switch above kept.
                            if (samePlaylist && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, no cache items can be playing or streaming
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isLoaded(fromUri)) {
                                CacheItem cache = activity.cacheService.getItem(fromUri);

                                if (cache.flagged && (!removeItems || !isFileCached(activity, fromUri))) {
                                    activity.cacheService.setFlag(fromUri, false);
                                    updated = true;
                                }
                            }
                        }
                    }

                }

            }

            // The boxed result travels to onPostExecute, which runs on the UI thread.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled run or one without writes leaves the list alone; notifyDataSetChanged
            // redraws all rows because any of them may have changed.
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    // endregion

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle icicle) {
        // The steps below depend on order: the controls stub is inflated before the buttons are
        // looked up, and the bundle is read before the playlist is chosen because restoreTrackInfo
        // changes the load age.
        super.onCreate(icicle);

        setToolbarTitle(R.string.Radio224567_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID as the inflated id, the inflated root keeps the id defined in
            // radio_controls instead of taking the stub's id; a null result hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(LinearLayout.NO_ID);
            View inflatedControls = stub.inflate();
            if (inflatedControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are wired here; onClick also handles the prev, next, shuffle
        // and repeat ids when those views call it.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // layoutManager is kept in a field because savePlaylistPosition and setupTrackList read
        // and set the scroll row through it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; share texts fall back to this station name when no track text can be
        // built.
        if (stationNameId == -1) stationNameId = AppUtils.getStationNameId(this);

        boolean restoreTrackInfo = false;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingTrackItem = icicle.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog at save time means the dialog flow
            // resumes, which for an expandable playlist forces a load with max age 0 below.
            restoreTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // Writes the saved title back into both statusText and the title view.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }

        // Load the playlist
        pendingAutoPlay = false;
        // A load is started only when the manager is not already loading or expanding; in that
        // case the else branch just restores the expandable flags and the spinner.
        if (!Radio224567_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio224567_track_types, R.array.Radio224567_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the
                // saved file's maximum age, and replaced by 0 while track info is being restored.
                long age = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoreTrackInfo) age = 0L;
                loadPlaylistFromService(age);
            } else {
                // Just load playlist from res
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This key identifies the playlist. expandPlaylist uses the same key, so
                // isSameAs can match the two builds.
                builder.source = "Radio224567/radio_playlist_771434_700909_224567";
                builder = builder.withResources(this,
                        R.array.Radio224567_track_files,
                        R.array.Radio224567_track_titles,
                        R.array.Radio224567_track_descriptions,
                        R.array.Radio224567_track_types
                );
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // getPlaybackOrder runs while playlist is still null, so without a saved
                // preference it falls back to the service's order or to SEQUENTIAL.
                builder.playbackOrder = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();
                // Attaches the adapter and scrolls back to the saved row for this resource-built
                // playlist.
                setupTrackList();
            }
        } else {
            if (icicle == null) {
                // A fresh launch while the manager is busy still needs the expandable and refresh
                // flags; after recreation they already came from the bundle.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio224567_track_types, R.array.Radio224567_track_files);
            }
            // Only an expansion shows the spinner; a plain load runs without it.
            if (Radio224567_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Advertising
        AdManager.attach(this, findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // Apply the theme's default color
        applyThemeColor(-1);
    }

    /**
     * Starts the manager service with the LOAD action for the activity's JSON file and age as its
     * MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles a PLAYLIST_LOADED reply by adopting
     * the playlist and PLAYLIST_NOT_LOADED by expanding from resources.
     */
    private void loadPlaylistFromService(long age) {
        Intent svcIntent = new Intent(
                "com.belnono.Radio224567.PlaylistManager.action.LOAD",
                null,
                this,
                Radio224567_PlaylistManager.class
        );
        svcIntent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224567_playlist.json");
        svcIntent.putExtra("com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(svcIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With share enabled the item is pinned to the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only while refreshNeeded is set; keeping a reference lets
        // startRefreshSpinner expand its action view, and a spinner requested before the menu
        // existed is started now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                // Share text priority: the service's now-playing text plus its current item's uri;
                // else the local playlist's current item; else listening_to with the station name.
                // The first branch uses the service whenever it has a track, even one from another
                // playlist.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track placeholder is left out of the message, so
                    // only the uri may remain.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) message = getString(R.string.listening_to, AppUtils.stationName(this, stationNameId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                result = true;
                break;

            // Shuffle changes leave result false, so the item still reaches the base class handler
            // after the order is applied.
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            // The repeat entries act only when a playlist exists; without one the item goes on to
            // the base class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.refresh:
                // The visible row is saved first so setupTrackList can scroll back when the
                // expanded playlist arrives; expandPlaylist also starts the spinner.
                savePlaylistPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                // Stop is sent to the service as a started intent with its stop action, whether or
                // not it is playing this playlist.
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                result = true;
                break;
            case R.id.goto_current_track:
                // This entry only reports that there is no current track; it does not scroll the
                // list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Rows add their entries with the playlist position as item id and the action as group id,
        // so id indexes the playlist and the switch picks the action.
        int id = item.getItemId();
        if (id == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1: // Ringtone
                if (showRingtoneMenu) {
                    // Setting a system sound first needs write-settings access; without it the
                    // user is sent to the system screen, and onActivityResult resumes with the
                    // parked type and position.
                    if (canWriteSettings()) {
                        requestPermissionAndSetRingtone(REQUEST_WRITE_PERMISSION_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, id);
                    }
                }
                break;
            case 2: // Notification sound
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetRingtone(REQUEST_WRITE_PERMISSION_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, id);
                    }
                }
                break;
            case 3: // Alarm sound
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetRingtone(REQUEST_WRITE_PERMISSION_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM, id);
                    }
                }
                break;
            case 4: // Share
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // An item that yields no text falls back to the station name, as the
                            // toolbar share does.
                            if (text.length() == 0) text = getString(R.string.listening_to, AppUtils.stationName(this, stationNameId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is parked in pendingTrackItem, which survives recreation
                        // through the bundle, so the progress dialog can restart its fetch.
                        pendingTrackItem = audioItem;
                        // Its onPrepareDialog starts the info fetch for pendingTrackItem.
                        showDialog(kDialogTrackInfoProgress);
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        // Live streams and non-downloadable items are ignored. With the cache
                        // service bound the download runs directly; otherwise an intent starts
                        // AudioCacheService with the uri and an autoplay flag, true here and false
                        // for download-only.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.belnono.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belnono.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 12: // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.belnono.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belnono.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14: // Play now
                playTrack(id);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15: // Play now, online only
                playTrack(id);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
                // Pause and stop apply only when the service holds this playlist and that row is
                // its current track; other rows do nothing.
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (samePlaylist) {
                        audioService.playerType = kLocalPlayer;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (samePlaylist) {
                        audioService.playerType = kLocalPlayer;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18: // Reset cached length
                if (audioService != null && playlist != null) {
                    boolean changed;
                    // For the current track of the playing playlist the service's playback is
                    // reset as well; for any other row only the cached length is set to 0, and
                    // only with the cache service bound. The list is redrawn when something
                    // changed.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (samePlaylist) {
                        audioService.playerType = kLocalPlayer;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (cacheService != null) {
                            cacheService.setLength(playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setLength(playlist.getUri(id), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletion goes through the bound service or, without it, through a
                            // DELETE intent to AudioCacheService carrying the uri.
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.belnono.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            downloadIntent.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            default:
                // Groups not handled above go to the base class and return its result instead of
                // true.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int pos) {
        // Entries are added only for a valid position, and each uses pos as its item id so
        // onContextItemSelected can find the row again. A null item gets the generic header and no
        // track info entry.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu) {
                // The ringtone entry appears only on devices that report a phone radio, matching
                // setAsRingtone's own check.
                if (hasPhoneRadio()) {
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationMenu) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and plays its current index, or 0
                    // without a playlist; the intent also carries the local player type.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = kLocalPlayer;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.belnono.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.belnono.extra.PLAYER_TYPE", kLocalPlayer);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist, previous and next are forwarded to it;
                // otherwise only the local current index moves and the list redraws to show the
                // new selection.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaybackOrder newOrder;
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved or current
                // order, with a toast for the new state.
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    newOrder = Playlist.PlaybackOrder.SHUFFLE;
                    setPlaybackOrder(newOrder, getString(R.string.audio_shuffle_is_on));
                } else {
                    newOrder = Playlist.PlaybackOrder.SEQUENTIAL;
                    setPlaybackOrder(newOrder, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode;
                Playlist.RepeatMode oldMode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the saved mode.
                switch (oldMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(newMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(newMode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int newIndex) {
        // Negative indexes are ignored.
        if (newIndex >= 0) {
            playTrack(newIndex);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Generates the event string for Analytics
     * @return The event string
     */
    private static String analyticsEventName() {
        // Always yields "radio_event": "Radio" lowercased followed by "_event".
        StringBuilder s = new StringBuilder();
        s.append("Radio");
        return s.toString().toLowerCase() + "_event";
    }

    @Override
    protected void onRestart() {
        // Returning to a stopped activity with an expandable playlist re-syncs from the manager's
        // last status: EXPANDED runs the expansion again, SAVED reloads the file with a one-day
        // max age, and any other status changes nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus loadStatus = Radio224567_PlaylistManager.readStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                long age = 24 * 60 * 60 * 1000;
                loadPlaylistFromService(age);
            }
        }
    }

    /**
     * Stores a template playlist with this activity's source key, order and class in the manager's
     * static slot, then starts the EXPAND action with the four resource array ids and the JSON
     * filename, asking for a save afterwards. The reply arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent(
                "com.belnono.Radio224567.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio224567_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.source = "Radio224567/radio_playlist_771434_700909_224567";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        Radio224567_PlaylistManager.setPlaylist(builder.build());
        svcIntent.putExtra("com.belnono.PlaylistManager.extra.FILES_RES_ID", R.array.Radio224567_track_files);
        svcIntent.putExtra("com.belnono.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio224567_track_titles);
        svcIntent.putExtra("com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio224567_track_descriptions);
        svcIntent.putExtra("com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio224567_track_types);
        svcIntent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224567_playlist.json");
        svcIntent.putExtra("com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR with status ERROR_EXPANDING stops
        // it, or until onStop collapses it.
        startRefreshSpinner();
    }

    /**
     * Called once a playlist is known: from onCreate for the resource-built list and from
     * PlaylistManagerReceiver for loaded or expanded ones. It binds the list, restores the scroll
     * row and settles any deferred autoplay.
     */
    private void setupTrackList() {
        if (recyclerView != null) {
            // The adapter is created on the first call and only re-pointed afterwards, so its
            // three listeners, all this activity, are set once.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio224567));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                // Scrolls back to the first fully visible row saved by savePlaylistPosition, or to
                // 0 when nothing was saved.
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingAutoPlay) {
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Autoplay starts track 0 only if the service is stopped, or paused on a
                    // different playlist, so a track playing or paused here is not restarted. The
                    // flag is cleared only when both playlist and service exist; otherwise
                    // onServiceConnected consumes it.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }
    }

    private Playlist.PlaybackOrder getPlaybackOrder() {
        // The order saved by setPlaybackOrder comes first; without one, the list's own order.
        String saved = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a PlaybackOrder;
        // setPlaybackOrder stores only enum names.
        Playlist.PlaybackOrder playbackOrder = saved != null ? Playlist.PlaybackOrder.valueOf(saved) : null;
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else if (audioService != null && audioService.getPlaybackOrder() != null) {
                playbackOrder = audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /** The repeat mode saved by setRepeatMode, OFF until one is saved. */
    private Playlist.RepeatMode getRepeatMode() {
        // Read from the same preference file as PLAYLIST_MODE; valueOf throws for a stored name
        // that is not a RepeatMode.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Applies the order to both the local playlist and the service's playlist, then persists it
     * under PLAYLIST_MODE in the shared "com.belnono.AudioActivity" preferences.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder newOrder, String message) {
        if (playlist != null) playlist.playbackOrder = newOrder;
        Playlist svcPlaylist = audioService != null? audioService.getPlaylist() : null;
        // The service's playlist can be a different instance from the local one, so both receive
        // the new order.
        if (svcPlaylist != null) svcPlaylist.playbackOrder = newOrder;
        SharedPreferences settings = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                // commit writes synchronously, so the order is stored before the toast is shown.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike the playback order, the service gets the mode through its setRepeatMode method; the
     * local playlist and the shared preference follow, and a null or empty message skips the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences settings = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are stored next to the scroll row whenever a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle icicle) {
        // The keys mirror those read in onCreate; the scroll offset is written only while the info
        // dialog is open, and onCreate defaults it to 0.
        super.onSaveInstanceState(icicle);

        if (pendingTrackItem != null) icicle.putParcelable("GettingTrackInfo", pendingTrackItem);
        // Written even when null, so a recreated activity forgets a failure only if none was
        // recorded.
        icicle.putString("LastBad7Html", lastBadHtml);

        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);
        icicle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        icicle.putBoolean("NeedRefreshAction", refreshNeeded);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        icicle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode preference is read again on every start.
        playerMode = PodcastPreferences.getPlayMode(this);
        // BIND_AUTO_CREATE creates the service if needed, and the START action and player type
        // travel on the bind intent. The connecting flag blocks a second bind before the first one
        // connects.
        if (!serviceConnected && !serviceConnecting) {
            serviceConnecting = true;
            Intent startIntent = new Intent("com.belnono.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.belnono.extra.PLAYER_TYPE", kLocalPlayer);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start: the null checks skip it while a
        // previous registration has not yet been released by onStop.
        if (audioStateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnono.broadcast.STATE_CHANGED");
            filter.addAction("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnono.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnono.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnono.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                registerReceiver(audioStateReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.belnono.Radio224567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnono.Radio224567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnono.Radio224567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnono.Radio224567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnono.Radio224567.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start audioService is still null and this does nothing; onServiceConnected
        // calls it again once the bind completes.
        refreshPlaybackState();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll row is saved on every pause so setupTrackList can restore it after recreation
        // or a reload.
        savePlaylistPosition();

        savingStateOnRetain = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        savingStateOnRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is written back only when the manager is not already saving or expanding,
        // so no second job is started while one is running.
        if (playlistExpandable && !Radio224567_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelled with interruption so the cache sync stops between items through its
            // isCancelled checks.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet, or whose service disconnected, is released too.
        if (serviceConnected || serviceConnecting) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceConnecting = false;
        }

        if (audioStateReceiver != null) {
            unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next lookups find them again in the current layout.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed but refreshNeeded is kept, so the menu still offers the refresh
        // item.
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any info fetch still running, then drops the parked item and the service
        // reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    private void savePlaylist() {
        Intent svcIntent = new Intent(
                "com.belnono.Radio224567.PlaylistManager.action.SAVE",
                null,
                this,
                Radio224567_PlaylistManager.class
        );
        svcIntent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224567_playlist.json");
        // The playlist is handed over through the manager's static slot before the SAVE intent is
        // started; the PLAYLIST_SAVED reply leads to no action.
        Radio224567_PlaylistManager.setPlaylist(playlist);
        startService(svcIntent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
     * defers the spinner to onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Called from onStart, onServiceConnected, PlaylistManagerReceiver, playTrack and the Playing
     * broadcast to redraw title, time and buttons from the service.
     */
    private void refreshPlaybackState() {
        // Only updates the controls while the service holds this playlist; otherwise the views
        // keep what they showed.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is written only when the view is not cached, which is the case after
                // onStop or playTrack cleared it, so a title set by a broadcast is not overwritten
                // on each refresh.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // Posting the one-second progress loop here is what restarts it after playback
                // resumes.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTimeText(String text) {
        // Looks the time view up lazily and does nothing when the layout has none.
        if (timeCurrentView == null) timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the bundle still saves the
        // latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither
     * changes anything in the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belnono.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belnono.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so playback of
            // another playlist leaves these controls alone.
            if (isPlaylistPlaying()) {
                if ("com.belnono.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.belnono.extra.STATE");
                    intent.getIntExtra("com.belnono.extra.PLAYER_TYPE", 0);
                    // A broadcast whose state extra is missing or unknown is ignored.
                    AudioService.PlayerState playerState;
                    try {
                        playerState = AudioService.PlayerState.valueOf(state);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    // Playing refreshes time and title and ends blinking; Paused blinks the time;
                    // Preparing shows the new title and zeroes time and seek bar; Stopped zeroes
                    // everything and blanks a real title.
                    switch (playerState) {
                        case Playing:
                            refreshPlaybackState();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null && timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // A title equal to no_track is kept, so the placeholder survives a
                            // stop; any other title is blanked.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Each handled state change redraws all rows so their play indicators follow
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else if ("com.belnono.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when missing.
                        int seekPosition = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                }

                else if ("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle = intent.getStringExtra("com.belnono.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; non-empty text is blanked
                    // instead when the service is stopped and a real title is shown. For example,
                    // a stopped service sending "Song" while "Old" is displayed sets the title to
                    // "".
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                    setTrackTitle(trackTitle);
                }

                else if ("com.belnono.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do on track change
                }

                else if ("com.belnono.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.belnono.extra.ERROR_MESSAGE");
                    // Error text replaces the title; a broadcast without a message leaves the
                    // title as it was.
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void setAsRingtone(int pos, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, then a phone radio for the ringtone type only. Each failure shows a toast naming
        // its problem.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A device without a phone radio can still set notification and alarm
                        // sounds; only the ringtone type is refused.
                        if (hasPhoneRadio() || ringtoneType != kServiceRingtone) {
                            // The service receives the item, the playlist folder and the type; its
                            // reply broadcasts go to SetRingtoneReceiver.
                            Intent svcIntent = new Intent(this, SetRingtoneService.class);
                            svcIntent.putExtra("com.belnono.SetRingtoneService.AUDIO_ITEM", item);
                            svcIntent.putExtra("com.belnono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            svcIntent.putExtra("com.belnono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(svcIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared by row clicks and both play-now context entries.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local index moves first, so the row and the playlist handed to the service agree
            // on the track.
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so nothing plays before setupTrackList has attached
        // one, nor without a bound service.
        AudioItem item = adapter != null? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = kLocalPlayer;
            audioService.setAutoPlay(false);
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.belnono.extra.TRACK_INDEX", index);
            startService(svcIntent);
            // Clearing the cached title view makes refreshPlaybackState write the new now-playing
            // text.
            trackTitleView = null;
            // Without a live connection the play intent is reused to bind, and onServiceConnected
            // then refreshes the controls.
            if (!serviceConnected) {
                serviceConnecting = true;
                bindService(svcIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case kServiceRingtone:
                result = getString(R.string.ringtone);
                break;
            case kServiceNotification:
                result = getString(R.string.notification_sound);
                break;
            case kServiceAlarm:
                result = getString(R.string.alarm_sound);
                break;
            default:
                // Any value other than 1, 2 or 4 throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Show pause only while this playlist is playing
        boolean showPause = playing && isPlaylistPlaying();
        // When both views exist, exactly one of play and pause is visible.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity for permission result (REQUEST_MANAGE_WRITE_SETTINGS)
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            // Check permission again after user returns
            if (canWriteSettings()) {
                // Retry the operation that triggered the permission request
                if (pendingPermissionRequest != -1 && pendingPermissionPos != -1) {
                    // The parked type and position are passed on; requestPermissionAndSetRingtone
                    // then checks the storage permission and clears them when done.
                    requestPermissionAndSetRingtone(pendingPermissionRequest, pendingPermissionPos);
                }

            } else {
                // Permission still not granted
                pendingPermissionRequest = -1;
                pendingPermissionPos = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type chosen in requestPermissionAndSetRingtone, and the
        // position comes from pendingPermissionPos. A denied or empty result does nothing, and the
        // pending pair is cleared in every case.
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPos, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPos, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionPos, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPos = -1;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies from the manager service: a loaded or expanded playlist replaces the local
            // one and is passed on, not loaded falls back to expansion, and an error ends the
            // spinner for ERROR_EXPANDING.
            String action = intent.getAction();
            if ("com.belnono.Radio224567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it has none or has this playlist
                boolean itemsMatch = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The saved repeat mode and order are read before the swap and applied to the
                // incoming playlist, so the user's choices outlive a reload; itemsMatch above was
                // taken against the old playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist newPlaylist = Radio224567_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    // The loaded playlist is written straight back through savePlaylist.
                    savePlaylist();
                    if (itemsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = kLocalPlayer;
                    }
                    refreshPlaybackState();

                    // Sync blinker state when playlist becomes active
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkHelper != null) blinkHelper.start();
                    }
                }
            } else if ("com.belnono.Radio224567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: rebuild from resources, which also starts the spinner.
                expandPlaylist();

            } else if ("com.belnono.Radio224567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean itemsMatch = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                Playlist newPlaylist = Radio224567_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // Same steps as a load, except that no save is started here; the EXPAND intent
                    // already asked the manager to save.
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    if (itemsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = kLocalPlayer;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();

            } else if ("com.belnono.Radio224567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("com.belnono.Radio224567.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.belnono.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the service, keeping the current track if it is the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new one is handed over directly, with no index mapping.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service's list does not match the local field, the new list has to be
                // the same playlist or the service is left untouched. Callers pass the field
                // itself, so playlist and newPlaylist are one object there.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Playlist is a new instance of the same playlist
                    int currentIndex = svcPlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item the service is
                    // playing; otherwise the new list is searched by item, then by uri. For
                    // example, a current item at index 4 of the old list that sits at 2 in the new
                    // one is found at 2.
                    if (currentIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that was not found stays -1, so the new list keeps its own current
                    // index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so the list draws what the service is doing.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = kLocalPlayer;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no swatch color: the bar keeps its color and applyThemeColor resolves the text
        // color from the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout contentView = findViewById(R.id.music_controls);
            if (contentView != null) {
                contentView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    private void applyThemeColor(int textColor) {
        // The text color comes from the toolbar theme attribute when -1 is passed, or from the
        // swatch otherwise; a theme that does not resolve keeps the previous color.
        if (textColor == -1) {
            int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, toolbarTheme));
            }
        } else {
            themeColor = textColor;
        }

        themeAccentColor = themeColor;
        int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The accent blends the toolbar theme with the text color, and falls back to the text
            // color alone when no theme resolves.
            themeAccentColor = ThemeAttrs.blendColor(ThemeAttrs.obtainTheme(this, toolbarTheme), this.themeColor);
        }

        // Tint the playback controls and text
        ImageView playButton = findViewById(R.id.play);
        // SRC_IN makes each button glyph take the text color in place of its own colors.
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.themeColor);
        }
        TextView time = findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.themeColor);
        }
        ImageView stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds a playlist that isSameAs this one, whether it is
        // playing, paused or stopped.
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23 (M), writing system settings needs a grant checked with
        // Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true; // No permission needed below Android M
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; back or
        // an outside tap goes to the cancel listener.
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int type, int pos) {
        pendingPermissionRequest = type;
        pendingPermissionPos = pos;

        // OK opens the system write-settings screen for this package with a result code, and
        // onActivityResult continues from there; the negative button or cancel discards the parked
        // request.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.belnono"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionPos = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionPos = -1;
            }
        });
    }

    /**
     * Entry point once write-settings access exists, and also the retry after returning from the
     * settings screen.
     */
    private void requestPermissionAndSetRingtone(int type, int pos) {
        pendingPermissionRequest = type;
        pendingPermissionPos = pos;

        // Check write permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Without storage write permission the rationale dialog comes first when the system
            // asks for it, otherwise the permission is requested directly. The request code is the
            // type, so onRequestPermissionsResult can pick the kind of sound.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio224567.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionPos = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPos = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission granted, retry the operation
            switch (type) {
                // Already granted: the sound is set at once and the parked pair cleared, since no
                // permission result will follow.
                case REQUEST_WRITE_PERMISSION_RINGTONE:
                    setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_PERMISSION_NOTIFICATION:
                    setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_PERMISSION_ALARM:
                    setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionPos = -1;
        }
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a radio, so the ringtone option is kept.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //region Track Info
    private final static int kDialogTrackInfo = 2;
    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private final static int kDialogTrackInfoProgress = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case kDialogTrackInfo:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears showingTrackInfo, so a
                                // later save no longer marks it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case kDialogTrackInfoProgress:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the parked item;
                // removeDialog discards the dialog so the next showDialog builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(kDialogTrackInfoProgress);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on each showDialog, so every display of the progress dialog starts
        // a new fetch for the parked item.
        if (id == kDialogTrackInfoProgress) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams ask the stream server for Shoutcast data, unless this uri was the
                // last one to fail, in which case the info dialog opens with empty server data.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastInfoTask.ShoutcastInfoCallback callback = new ShoutcastInfoTask.ShoutcastInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String uri, int status) {
                                // Statuses -1 and -3 record the uri so the next request for this
                                // stream skips the fetch; other statuses record nothing.
                                switch (status) {
                                    case -3:
                                    case -1:
                                        lastBadHtml = uri;
                                        break;
                                }
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfoResult(TrackInfoResult result) {
                            // Closes the progress dialog, fills the fields with the item's title
                            // and description plus the artist, album and year found, or blanks for
                            // a null result, then opens the info dialog.
                            removeDialog(kDialogTrackInfoProgress);
                            pendingTrackItem = null;
                            trackInfoTitle = item.title;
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
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(kDialogTrackInfo);
                        }
                    };
                    // Bundled assets are opened from the playlist folder, when there is one, and
                    // read through their file descriptor; other items are fetched from their uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            // A restored dialog can run before the playlist is loaded; it has no folder then.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // For example, folder "music" and uri "a.mp3" open asset
                                // "music/a.mp3".
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            // A missing asset falls back to the info dialog with only the title
                            // and description; the dialog work is posted so it runs after
                            // onPrepareDialog returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(kDialogTrackInfoProgress);
                                        pendingTrackItem = null;
                                        trackInfoTask = null;
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(kDialogTrackInfo);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no parked item the progress dialog is removed on a later pass of the main
                // loop and a toast reports the failure.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(kDialogTrackInfoProgress);
                            Toast.makeText(Radio224567.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

        } else if (id == kDialogTrackInfo) {
            // Each section below shows its heading, rule and text only when its field is
            // non-empty; otherwise all three are hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A missing title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistHeadingLine != null) artistHeadingLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistHeadingLine != null) artistHeadingLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumHeadingLine != null) albumHeadingLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumHeadingLine != null) albumHeadingLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearHeadingLine != null) yearHeadingLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearHeadingLine != null) yearHeadingLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastHeadingLine != null) shoutcastHeadingLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastHeadingLine != null) shoutcastHeadingLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descHeadingLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descHeadingLine != null) descHeadingLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView finalScrollView = scrollView;
                            // The scroll is posted so it runs after the new text has been laid
                            // out, restoring the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    finalScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descHeadingLine != null) descHeadingLine.setVisibility(View.GONE);
                    if (descText != null) descText.setVisibility(View.GONE);
                }

            }
        }
    }

    private boolean isNewBadHtml(String uri) {
        // For example, after a failure on uri X, isNewBadHtml(X) is false while any other non-null
        // uri gives true; a null uri gives false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Called from the Shoutcast callback, and directly for a stream that failed last time, to fill
     * the fields for a live stream and open the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Clears the task and item at once, then does the dialog work on the main thread through
        // uiHandler, so a fetch callback can call this from another thread.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(kDialogTrackInfoProgress);
                    // TrackInfo.empty() is compared by identity, so only that exact sentinel counts
                    // as "no info".
                    if (info != null && info != TrackInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is appended below the item title after a blank
                        // line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline, current and unique listeners, peak,
                        // maximum, and bitrate.
                        trackInfoShoutcast = new StringBuilder()
                                .append(info.online != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline))
                                .append(newline)
                                .append(getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)).append(newline)
                                .append(getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)).append(newline)
                                .append(getString(R.string.metadata_max_listeners,
                                        info.maxListeners)).append(newline)
                                .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so those fields are always
                    // cleared here and their sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(kDialogTrackInfo);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    //endregion

    private static boolean isFileCached(Radio224567 activity, String uri) {
        // Cached means the cache service is bound, the uri is non-empty, and a file exists at the
        // path the cache service gives for it.
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Builds a "listening to" line: the title, then artist, album and year in parentheses, then
     * the uri when the item shows it. An item without a title uses its uri instead; with neither, or
     * no item, the text is empty so callers fall back to the app label. For example,
     * title "Song" with year "1999" only gives "Song (1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            String artist, album, year;
            if (text == null || text.length() == 0) {
                text = item.uri != null && item.uri.length() > 0? item.uri : "";
            } else {
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Parts are joined with ", ": for example artist "A", album "B" and year "C"
                    // give "Song (A, B, C)".
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) text += ", " + album;
                        if (hasYear) text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasUri()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }
}
