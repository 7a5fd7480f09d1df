/*
 * Runs a radio station screen that lists the station's playlist in a RecyclerView above a play,
 * pause and stop bar, plays tracks through a bound AudioService and gets its playlist from
 * Radio224258_PlaylistManager through intents and broadcasts. onCreate either builds the playlist
 * from resource arrays or asks the manager to load it, and PlaylistManagerReceiver takes the
 * loaded or expanded list, syncs it into the service and redraws the list. onStart binds the
 * player service and registers the broadcast receivers, and onStop unbinds, unregisters and saves
 * the playlist, so the two calls must stay paired. A track's context menu can set it as a
 * ringtone, notification or alarm sound through a chain of permission steps that carry
 * pendingRequestCode and pendingTrackIndex between callbacks. Track details come from a progress
 * dialog whose background task fills the trackInfo fields that the info dialog then shows.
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

/**
 * The activity is the click listener for the player buttons and also the track click and track
 * menu listener, which is why refreshPlaylistView passes it three times to the TrackListAdapter
 * constructor.
 */
public class Radio224258 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable is its
     * only user here.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private TextView trackTitleView;

    private boolean alarmAllowed = false;
    private AudioCache audioCache;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Contents of the track info dialog. They are filled by applyTrackInfo or by the
     * TrackInfoCallback, read by onPrepareDialog, and written to and read back from the saved
     * instance state so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up. It is non-null from
     * the menu choice until a result arrives or the fetch is cancelled, and onCreate treats a
     * restored value as a fetch in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch, kept so onDestroy and the progress dialog's cancel listener can cancel
     * it.
     */
    TrackInfoJob trackInfoTask;
    /**
     * Uri of the last stream whose info fetch reported status -1 or -3. isNewHtml compares against
     * it so that stream's page is not fetched again; it is saved across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private CacheSyncTask cacheSyncTask;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept. It is set whenever the playlist is expandable and is
     * saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * A sound request waiting on a permission step: the request code (1 ringtone, 2 notification,
     * 3 alarm) and the track index. -1 in both means nothing is pending, and every end of the
     * flow, granted or declined, resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private boolean notificationAllowed = false;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. Only then
     * are the playlist load, save and refresh paths used.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queueing behind it.
     */
    private Toast toast = null;
    private boolean shareAllowed = true;
    /**
     * True while the track info dialog is open; it is cleared by the dialog's OK button or cancel
     * and saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Color tinting the bar's icons and texts. applyToolbarColor replaces it, taking the theme's
     * text color when given 0xffffffff.
     */
    private int toolbarIconColor = 0xdfffffff;
    private Playlist playlist;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int toolbarColor;
    /**
     * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found.
     */
    private boolean startProgressWhenReady;

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnono.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belnono.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private boolean ringtoneAllowed = false;

    /**
     * Connection to AudioService. On connect it stores the service, redraws the progress and then
     * reconciles playlists so the service and this screen refer to the same list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder. The reference it holds may yield null,
            // which is why every later use checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateProgress();
            // When the service is paused on this playlist, the blinking of the time text is
            // stopped.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets this screen's list without
                // starting playback.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equal list, this screen adopts the
                    // service's instance so that index and state changes made by the service show
                    // up in the adapter too.
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A pending auto-play starts the first track only here, once the service and the
                // playlist are both ready, and is then consumed.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; bindRequested stays true, so onStop still calls
            // unbindService for this connection.
            serviceBound = false;
        }
    };

    /**
     * serviceBound becomes true on connect. bindRequested becomes true as soon as bindService is
     * called and stays so until onStop; together they keep onStart and playTrack from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private String statusText;
    private int toolbarTintColor = 0xdfffffff;
    private boolean autoPlayPending;

    /**
     * -1 means not yet looked up; onCreate resolves it through AppUtils, and the share paths use
     * it for the station name.
     */
    int stationNameId = -1;

    /**
     * Connection to the cache service. On connect it points the service at this screen's own cache
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Radio224258_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Losing the cache service also drops the cache that was registered with it.
            audioCache = null;
        }
    };

    // Toggles the visibility of the elapsed time text.
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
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

    private boolean blinkOn = false;

    /**
     * Brings the cache states of the playlist's items in line with the player in the background
     * and returns whether anything changed. The activity field must be set before execute, because
     * doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio224258 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // A cancelled task, such as one cancelled by onStop, leaves the views alone; otherwise
            // the list is redrawn only when some item changed.
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the UI thread. It reads playlist and service fields owned by the activity and
         * returns a Boolean telling onPostExecute whether to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty;
            // Without a playlist or the cache service there is nothing to reconcile, and the
            // result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoRemove = CacheSettings.isAutoDeleteEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrentItem is only read together with isCurrentPlaylist, so the empty
                    // item never marks a track as current when the service plays another list.
                    AudioItem currentItem = (isCurrentPlaylist)
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    dirty = false;
                    // isCancelled is checked on every item so a cancel stops the scan part way
                    // through.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Clear the flag of a stale item unless its file is kept.
                                if (cacheItem.flagged) {
                                    // The flag is kept only when auto-delete is on and the item's
                                    // cached file exists on disk; an empty or null uri always
                                    // loses its flag.
                                    boolean keepFlag = (autoRemove && activity.audioCacheService != null
                                            && uri != null
                                            && uri.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(uri)).exists());
                                    if (!keepFlag) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        dirty = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, a queued item is downloaded when it is
                                // downloadable and not a live stream. The false arguments match
                                // the plain download entry in onContextItemSelected.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Only the current item of the current playlist may stay playing.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The service's current item takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // player leaves the state set by the loop above.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only stale items are checked.
                    int n = activity.playlist.size();
                    dirty = false;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    boolean keepFlag = (autoRemove && activity.audioCacheService != null
                                            && uri != null
                                            && uri.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(uri)).exists());
                                    if (!keepFlag) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                dirty = false;
            }
            // Boxed because AsyncTask passes results as Object; onPostExecute unboxes it again.
            return new Boolean(dirty);
        }
    }

    /**
     * Created during construction, so posted runnables run on the main thread; the track info
     * callbacks use it to touch the dialogs.
     */
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;

    /**
     * Sets the icon and text colors of the player bar. 0xffffffff asks for the toolbar theme's
     * text color; if the theme attribute does not resolve, the previous color is kept.
     */
    private void applyToolbarColor(int newColor) {
        // onCreate passes this value before any swatch exists, so the controls start in the
        // theme's colors.
        if (newColor == 0xffffffff) {
            int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarIconColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, themeId));
            }
        } else {
            toolbarIconColor = newColor;
        }

        // The tint is derived by blending the icon color into the toolbar theme, and is left equal
        // to the icon color when the theme is missing.
        toolbarTintColor = toolbarIconColor;
        int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTintColor = ThemeAttrs.blendColor(ThemeAttrs.obtainTheme(this, themeId), toolbarIconColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(toolbarIconColor);

        textView = findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(toolbarIconColor);

        imageView = findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch color of 0xffffffff leaves the bar background unchanged; the text color is always
     * passed on to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != 0xffffffff) {
            toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(textColor);
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping in the playlist
     * afterwards, then scrolls to the row saved by savePlaybackState.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio224258));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The "listIndex" key is written by savePlaybackState in onPause and on refresh;
                // with nothing saved, the list starts at row 0.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: a stopped service always starts track 0, and a paused
                // one does so only when it holds a different playlist. A service paused on this
                // same list keeps its place.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request codes 1, 2 and 3 come from ensureStorageAndSetTrack and map to sound types 1, 2 and
     * 4, which getSoundTypeName names as ringtone, notification and alarm. A denied or empty
     * result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared after every result, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private boolean showShareAction = true;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Concatenates a lowercased "Radio" with "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio224258_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. The grant is
     * read back through canWriteSettings rather than from resultCode, and on success the flow
     * resumes at the storage check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Go back into the permissions request, but don't show the dialog again
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStorageAndSetTrack(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators; a null view or an unknown
     * id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service before starting the play action, so the
            // service plays what the screen shows, starting at the playlist's current index.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist the service is asked for track 0.
                    intent.putExtra("com.belnono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belnono.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist, the service moves to the previous track;
                // otherwise only the local selection moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL is treated as shuffle on, so a click switches it
                // back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The next repeat mode is one step on from the saved one, along the cycle OFF,
                // ONE_TRACK, ALL_TRACKS.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Share is always shown as an action when enabled. The refresh item is kept only for
     * expandable playlists, and its reference is stored so the refresh animation can expand and
     * collapse it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem mitem = menu.findItem(R.id.share);
            if (mitem != null) {
                mitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (mitem != null) {
                    mitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh asked for before the menu existed starts its animation here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the scroll position and playback state before asking the manager to expand
     * again. Each case that sets handled returns true; the rest fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Refresh expands again; the new list arrives through PLAYLIST_EXPANDED.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            // Builds the share text from the service's now-playing text and current uri, or from
            // the playlist's current item, falling back to the station name when both give
            // nothing.
            case R.id.share: {
                String trackText = "";
                // Now-playing text equal to the no_track string is not shared; the uri is appended
                // after a space, so "Title" and uri "u" become the listening_to text of "Title"
                // followed by " u".
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (trackText.length() > 0) trackText += " ";
                        trackText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Only an empty text gets the station name line.
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, AppUtils.stationName(this, stationNameId));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(i);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Negative indexes are ignored; any other index goes straight to playTrack.
     */
    @Override
    public final void onTrackClick(final int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Context menu groups. The group id chooses the action, and the item id carries the track
     * index, which is how onContextItemSelected knows the row.
     */
    private static final int PLAYING_MENU_GROUP = 14;
    private static final int IN_PLAYLIST_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESET_MENU_GROUP = 18;
    private static final int DELETE_MENU_GROUP = 19;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_PLAYLIST_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;

    /**
     * Builds the long-press menu for a row. An invalid index or a missing playlist leaves the menu
     * empty, and a missing item still gets the generic title.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(TRACK_INFO_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone needs telephony, so the entry is hidden on devices that hasPhoneService
        // reports as having no phone.
        if (ringtoneAllowed && hasPhoneService()) {
            contextMenu.add(RINGTONE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            // Show a 'Set as notification sound' context menu option
            contextMenu.add(NOTIFICATION_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            // Show a 'Set as alarm sound' context menu option
            contextMenu.add(ALARM_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            // Show a 'Share' context menu option
            contextMenu.add(SHARE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Sound entries go through two permission gates: write-settings first, then storage. Request
     * codes 1, 2 and 3 carry the chosen sound across the dialogs and activity results.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index set in onCreateTrackMenu. -1 is never a valid index.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Returns true even when the action is disabled, so the choice is never passed on
                // to the superclass.
                case RINGTONE_MENU_GROUP:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetTrack(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    return true;
                case NOTIFICATION_MENU_GROUP:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetTrack(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    return true;
                case ALARM_MENU_GROUP:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetTrack(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    return true;
                // Shares the chosen row's text rather than the playing track, falling back to the
                // station name when the text is empty.
                case SHARE_MENU_GROUP:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String trackText = buildNowPlayingText(audioItem);
                                if (trackText.length() == 0) {
                                    trackText = getString(R.string.listening_to, AppUtils.stationName(this, stationNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    return true;
                // Downloads through the bound cache service when there is one, otherwise through a
                // start intent. This group asks for auto-play, and the plain download group does
                // not.
                case DOWNLOAD_PLAYLIST_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent dlIntent = new Intent("com.belnono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
                                dlIntent.putExtra("com.belnono.extra.AUTOPLAY", true);
                                startService(dlIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                case DOWNLOAD_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent dlIntent = new Intent("com.belnono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
                                dlIntent.putExtra("com.belnono.extra.AUTOPLAY", false);
                                startService(dlIntent);
                            }
                        }
                    }
                    return true;
                }
                case CANCEL_DOWNLOAD_MENU_GROUP: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }
                // Only records the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                case TRACK_INFO_MENU_GROUP: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_TYPE_PROGRESS_MODAL);
                        }
                    }
                    return true;
                }
                case DELETE_MENU_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.belnono.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                }
                case PLAYING_MENU_GROUP: {
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case IN_PLAYLIST_MENU_GROUP: {
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case PAUSE_MENU_GROUP: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    return true;
                }
                case STOP_MENU_GROUP: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    return true;
                }
                // Reset zeroes the item's cached length. For the service's current track it also
                // resets playback first; for any other track it needs the cache service.
                case RESET_MENU_GROUP: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) audioCacheService.setLength(playlist.getUri(trackIndex), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setLength(playlist.getUri(trackIndex), 0);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending request, then either asks for storage permission or, when it is already
     * granted, sets the sound right away. A request made here is answered in
     * onRequestPermissionsResult.
     */
    private void ensureStorageAndSetTrack(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // When the user has declined before, a confirm dialog comes first and its OK button makes
        // the actual request.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode at click time, which still
                                        // holds the request code passed in because nothing else
                                        // changes it while the dialog is open.
                                        ActivityCompat.requestPermissions(Radio224258.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // stop any pending actions
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        // Stop any pending actions
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Stop any pending actions
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Same mapping as onRequestPermissionsResult: code 3 is the alarm and becomes sound
            // type 4.
            switch (requestCode) {
                case 1: {
                    setTrackAsSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    setTrackAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    setTrackAsSound(trackIndex, 4);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
     * by back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks, in order, mounted external storage, a valid index, a non-stream item and, for
     * ringtones, phone service, then hands the item, folder and type to SetRingtoneService. Each
     * failed check shows a toast instead.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belnono.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belnono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belnono.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, state is
     * restored before the playlist decision reads showingTrackInfo, and the colors are applied
     * last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio224258_activity_title);

        // The layout reuses music_controls as a stub, replaced here by the radio bar;
        // onToolbarSwatchReady later finds the same id as a LinearLayout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id, @id/music_controls in radio_controls, so
            // findViewById(R.id.music_controls) still finds the controls later.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // A stub that inflates nothing is hidden so it takes no space.
            if (inflated == null) stub.setVisibility(View.GONE);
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

        // The layout must contain the recycler, because it is used without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationNameId == -1) {
            stationNameId = AppUtils.getStationNameId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track info fields, the status line and the refresh flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item or an open dialog both mean track info is in use.
            gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // When the manager is not already loading, an expandable list is loaded from the manager's
        // saved file and a plain one is built here from the resource arrays. A load that is under
        // way is left to deliver through PlaylistManagerReceiver.
        if (!Radio224258_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio224258_track_types, R.array.Radio224258_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load without an age limit while track info is shown or pending
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A plain list is built synchronously, so the view is filled right away and no
                // manager round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.source = "Radio224258/radio_playlist_771434_700909_224258";
                Playlist.PlaylistBuilder itemsBuilder = builder.withResources(this, R.array.Radio224258_track_files,
                        R.array.Radio224258_track_titles, R.array.Radio224258_track_descriptions,
                        R.array.Radio224258_track_types);
                itemsBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                itemsBuilder.playbackOrder = getPlaylistMode();
                itemsBuilder.repeatMode = Playlist.RepeatMode.OFF;
                itemsBuilder.className = getClass().getName();
                playlist = itemsBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start works them out
            // again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio224258_track_types, R.array.Radio224258_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio224258_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) lastRotation = d.getRotation();

        // Initial control colors; replaced once the toolbar swatch is ready.
        applyToolbarColor(0xffffffff);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Coming back to an expandable list: an EXPANDED status triggers a new expansion, and SAVED
     * reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio224258_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Dialog ids used with showDialog and removeDialog.
     */
    private static final int DIALOG_TYPE_TRACK_INFO = 2;
    private static final int DIALOG_TYPE_PROGRESS_MODAL = 3;

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown, and for the progress
     * dialog starts the matching info fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TYPE_TRACK_INFO) {
            // Each section is shown only when its value is non-empty; otherwise its heading,
            // divider and text are all hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // For example, a track with artist "A" and no album shows the artist heading, line
                // and text, and hides the three album views.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_TYPE_PROGRESS_MODAL) {
            // Live streams use the ShoutcastInfoTask, asset tracks read their own file, and
            // anything else is fetched by RemoteInfoTask. All three end by opening the info
            // dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Skip the stream page if it failed before.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.ShoutcastInfoCallback() {
                            @Override
                            public final void onTrackInfo(final TrackInfo trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public final void onError(final String uri, final int status) {
                                // Only statuses -3 and -1 record the uri, so a later request skips
                                // the fetch; any other error is dropped.
                                switch (status) {
                                    case -3:
                                    case -1: {
                                        lastBadHtml = uri;
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    // Shared by the asset and remote tasks. A null result still opens the dialog,
                    // with empty artist, album and year.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfoResult(TrackInfoResult trackInfoResult) {
                            removeDialog(DIALOG_TYPE_PROGRESS_MODAL);

                            pendingTrackInfoItem = null;

                            trackInfoTitle = item.title;
                            if (trackInfoResult != null) {
                                trackInfoArtist = trackInfoResult.artist;
                                trackInfoAlbum = trackInfoResult.album;
                                trackInfoYear = trackInfoResult.year;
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

                            showDialog(DIALOG_TYPE_TRACK_INFO);
                        }
                    };

                    // Asset uris are relative to the playlist folder: folder "audio" and uri
                    // "a.mp3" open "audio/a.mp3". An empty or null folder uses the uri as it
                    // stands.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Both null and empty folders are skipped.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // The asset could not be opened, so show the playlist data only.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TYPE_PROGRESS_MODAL);

                                        pendingTrackInfoItem = null;
                                        trackInfoTask = null;

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TYPE_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Posted so the removal runs after showDialog has finished showing the dialog.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_TYPE_PROGRESS_MODAL);
                            Toast.makeText(Radio224258.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state at once, then moves all dialog work onto uiHandler's thread, since
     * the callback that calls this may not be on it.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TYPE_PROGRESS_MODAL);
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TYPE_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A real result adds the song title and a stream status block; the empty TrackInfo, compared
     * by identity, or null gives the item's own title only.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo trackInfo) {
        // Artist, album and year are always cleared below, since stream metadata does not supply
        // them.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                // Title "Station" and song "Tune" become "Station", two line separators, then
                // "Tune".
                trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline (online is any non-zero value), current and unique
            // listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(trackInfo.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners),
                            Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Null is never new; any other uri is new unless it equals the one whose fetch last failed.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Everything onCreate reads back is written here. The keys must match those in onCreate,
     * including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is kept.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Without the view, the earlier trackInfoScrollY is still used by onPrepareDialog after
        // recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info fetch so it cannot report to a destroyed screen. Unbinding and
     * receivers were already handled in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
    }

    private SeekBar seekBar;

    /**
     * Acts only while the service holds this playlist. It writes the title when trackTitleView has
     * been reset, the time (a position of -1 shows "0:00") and the button states, and schedules
     * progressUpdater one second ahead while playing.
     */
    private void updateProgress() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    // playTrack and onStop reset trackTitleView to null, which makes the next
                    // update rewrite the title.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                // Each progressUpdater run schedules the next one only while playing, so a pause
                // or stop ends the chain.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Ticks once a second while the service plays, updating the seek bar when one has been found
     * and the time text always.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // If we have a progress bar, use it
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);

                        // No position
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        // No position
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Only 1, 2 and 4 have names; any other value throws, so callers must pass a mapped sound
     * type.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Before Android M there is no runtime write-settings check, so the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * OK opens the system write-settings screen for this package with code 50, and
     * onActivityResult resumes the flow. Cancel or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belnono"));
                                // Code 50 must match the check in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // stop any pending actions
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Stop any pending actions
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Stop any pending actions
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the list position, the player state name and the current track in this activity's
     * private preferences; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, so 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not the intent, so
     * it must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belnono.Radio224258.PlaylistManager.action.SAVE", null, this, Radio224258_PlaylistManager.class);
        intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224258_playlist.json");
        // Set before startService so the service finds it when it handles the intent.
        Radio224258_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager a playlist shell with the source, order and class name, and passes the
     * resource array ids to fill it. The result comes back through PLAYLIST_EXPANDED, which also
     * stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belnono.Radio224258.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio224258_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.source = "Radio224258/radio_playlist_771434_700909_224258";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        Radio224258_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belnono.PlaylistManager.extra.FILES_RES_ID", R.array.Radio224258_track_files);
        intent.putExtra("com.belnono.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio224258_track_titles);
        intent.putExtra("com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio224258_track_descriptions);
        intent.putExtra("com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio224258_track_types);
        intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224258_playlist.json");
        // Makes the manager write the expanded list to the same JSON file that loadPlaylist reads.
        intent.putExtra("com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * maxAge limits how old the saved file may be, and 0 means no limit. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.belnono.Radio224258.PlaylistManager.action.LOAD", null, this, Radio224258_PlaylistManager.class);
        intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224258_playlist.json");
        intent.putExtra("com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private Playlist.PlaybackOrder getPlaylistMode() {
        // The order saved by setPlaylistMode comes first; without one, the list's own order.
        String saved = getSharedPreferences("com.belnono.AudioActivity", MODE_PRIVATE).getString("PLAYLIST_MODE", null);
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
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.belnono.AudioActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        configRetained = false;
    }

    /**
     * Moves the selection even when nothing can play; playback starts only when the adapter has an
     * item at the index and the service is known.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Requires the adapter to exist, and reads the item through it rather than the playlist.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.belnono.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces the next updateProgress to rewrite the title for the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    /**
     * Stores the text in statusText too, so it is saved and shown again after recreation.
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

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Formats an item as title, then artist, album and year in parentheses, then the uri, all
     * inside the listening_to string. Title "Song", artist "A", year "1999" and uri "u" give "Song
     * (A, 1999) u".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one detail is present, and the
                // details are comma-separated.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // A track with no title falls to the else branch below and shows just its uri, or
                // nothing.
                if (item.hasUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list no longer matches the old one, the new list is synced
                // only if the service holds an equal list; otherwise the service keeps its own
                // list untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service list's index does not point at the playing item, the item is
                    // looked up in the new list, first by item and then by uri; -1 leaves the new
                    // list's index alone.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new list takes over the player state so the rows show the right play state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Play and pause are always opposite: pause shows only while the service is playing this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds an equal playlist, whatever the player state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds to the player and registers the service, ringtone and playlist manager receivers. Each
     * step is guarded, so a repeated onStart without onStop registers nothing twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // The bind uses the START action with the player type extra set to 3, the same value the
        // other paths write to playerType.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.belnono.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnono.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop nulls them again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnono.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belnono.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belnono.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belnono.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnono.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belnono.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnono.Radio224258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belnono.Radio224258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belnono.Radio224258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belnono.Radio224258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belnono.Radio224258.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateProgress();
    }

    /**
     * Undoes onStart: the playlist is saved, background work is cancelled, the service is unbound,
     * the receivers are unregistered and the cached views are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving, so two saves never overlap.
        if (playlistExpandable && !Radio224258_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet, or whose service disconnected, is released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Without the menu item yet, the request is remembered in startProgressWhenReady and picked up
     * by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a deferred start, so a finished expansion does not start the animation later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies the mode to the service, the playlist and the shared preferences that getRepeatMode
     * reads. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String msg) {
        if (audioService != null) audioService.setRepeatMode(value);
        if (playlist != null) playlist.repeatMode = value;
        SharedPreferences prefs = getSharedPreferences("com.belnono.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", value.name());
                ed.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Creates the Toast once and only swaps its text afterwards.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Also writes the order into the service's own playlist object, which may be a different
     * instance from this screen's.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder value, String msg) {
        if (playlist != null) playlist.playbackOrder = value;
        // Changes take effect in the service without handing the playlist over again.
        if (audioService != null && audioService.getPlaylist() != null) audioService.getPlaylist().playbackOrder = value;
        SharedPreferences prefs = getSharedPreferences("com.belnono.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", value.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Set when the info dialog is created and read by onPrepareDialog and onSaveInstanceState;
     * null until the first info dialog.
     */
    private View trackInfoView;

    /**
     * Builds the info dialog around a freshly inflated trackInfoView, and an indeterminate
     * progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TYPE_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                break;
            }
            case DIALOG_TYPE_PROGRESS_MODAL: {
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling while no task runs just closes the dialog; with a task, the task is
                // cancelled and the dialog removed so the next request builds it afresh.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TYPE_PROGRESS_MODAL);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    private boolean cacheServiceBound;

    /**
     * Mirrors player broadcasts in the bar, ignoring every one unless the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs before the action is read, so broadcasts about another playlist
            // change nothing here.
            if (isPlayingCurrentPlaylist()) {
                if ("com.belnono.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.belnono.extra.STATE");
                    intent.getIntExtra("com.belnono.extra.PLAYER_TYPE", 0);
                    // A broadcast whose state is missing or not a PlayerState name is ignored.
                    AudioService.PlayerState playbackState;
                    try {
                        playbackState = AudioService.PlayerState.valueOf(stateName);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (playbackState) {
                        // Preparing shows the title and the pause button, starts the blink and
                        // resets the time to "0:00".
                        case Preparing: {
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

                            setTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            updateProgress();

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;
                        }
                        // Stopped resets the seek bar and time and shows the play button. The seek
                        // bar is looked up here if it is still missing.
                        case Stopped: {
                            // Reset the progress bar back to 0
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // Every valid state change redraws the rows so their play state follows the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.belnono.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        // No progress bar
                        int pos = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A non-empty text is blanked while the service
                    // is stopped and the line shows something other than no_track.
                    String nowPlayingText = intent.getStringExtra("com.belnono.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        // For example, with the player stopped and the line showing a track, a
                        // late title update turns the line blank rather than showing the old
                        // title.
                        if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.belnono.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do when the track changes.
                } else if ("com.belnono.broadcast.ERROR".equals(action)) {
                    String errMsg = intent.getStringExtra("com.belnono.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
                        setTrackTitle(errMsg);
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

    /**
     * Takes playlist results from the manager. Loaded and expanded lists replace this screen's
     * playlist, a failed load falls back to expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnono.Radio224258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced, so a service that
                // held the old list, or none, gets the new one.
                boolean playlistMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist receivedPlaylist = Radio224258_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Each loaded list is saved back at once through the manager.
                    savePlaylist();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgress();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            } else if ("com.belnono.Radio224258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load failed -- build the playlist by expanding it instead.
                expandPlaylist();
            } else if ("com.belnono.Radio224258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the loaded case: the match is checked before the playlist field
                // changes.
                boolean playlistMatches = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist receivedPlaylist = Radio224258_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null) {
                    playlist = receivedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (playlistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist arrived, so the animation never stays on after an
                // expansion ends.
                stopRefreshAnimation();
            } else if ("com.belnono.Radio224258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.belnono.Radio224258.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.belnono.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name must be a PlaylistStatus constant; only ERROR_EXPANDING is
                    // acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
}
