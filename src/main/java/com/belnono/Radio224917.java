/*
 * Shows one radio station's playlist in a list with play, pause and stop controls, and drives
 * playback through a bound AudioService while keeping the screen in step with it. onCreate either
 * asks Radio224917_PlaylistManager to load a saved playlist (when the track resources are
 * expandable) or builds one from resource arrays. onStart binds the service and registers three
 * broadcast receivers, and onStop releases them. Playlists pass between this activity and the
 * manager through its static cached playlist. The receivers swap the playlist field, sync it into
 * the service and refresh the title, time, buttons and rows. Context menu group ids choose the
 * action, item ids carry the track index, and track info is fetched behind managed dialog 3 and
 * shown in dialog 2.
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
 * Listens for clicks on its own transport buttons and receives track taps and per-row context menu
 * requests from the list adapter, which it builds with this activity as both listeners.
 */
public class Radio224917 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener
{
    private static boolean firstLaunch = true;

    private View trackInfoView;
    /**
     * Refreshed from PodcastPreferences at each onStart; STREAM is used only until the first
     * start.
     */
    private PlayerMode streamType = PlayerMode.STREAM;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle. It is kept even when no title view exists, is saved and
     * restored across recreation, and is compared against the no_track string when the player
     * stops.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * ARGB colour used to tint the transport icons and colour the title and time text;
     * applyToolbarColor replaces it once a theme or toolbar swatch supplies one.
     */
    private int textColor = 0xdfffffff;
    /**
     * Starts equal to textColor and, when the toolbar theme resolves, becomes that theme's blend
     * of textColor.
     */
    private int themedTextColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBound is set by onServiceConnected and cleared on disconnect. serviceBinding is set
     * whenever bindService is called. onStop unbinds when either is set and then resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private TrackInfoJob trackInfoTask;
    private CacheSyncTask cacheSyncTask;
    private AudioCache audioCache;
    /**
     * Three sound-setting entries start disabled and sharing starts enabled. Each flag both adds
     * its context-menu entry in onCreateTrackMenu and gates the action in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the share action stays in the options menu or is removed from it.
     */
    private boolean shareVisible = true;
    /**
     * Flipped on each blink tick, so the time view alternates between VISIBLE and INVISIBLE while
     * paused.
     */
    private boolean blinkVisible = false;
    /**
     * True when the playlist is resolved by the playlist manager service rather than built
     * directly from resource arrays. It is restored from saved state and decides whether onStop
     * saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate. When set, it is consumed by the service connection and by
     * updateRecyclerView, each of which starts track 0 and clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation that was requested before the options menu existed.
     * onCreateOptionsMenu replays it once refreshMenuItem is known.
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

    /**
     * State for the track info dialog (id 2). onSaveInstanceState writes it and onCreate reads it
     * back, so a recreated activity can refill the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3. It is cleared when a result
     * arrives, on failure, or when the dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri of the last live stream whose info request failed with status -1 or -3. isNewBadHtml
     * checks it so that stream is not queried again. It is declared volatile because the task
     * callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * Station name resource id; -1 means it has not been looked up yet, and onCreate resolves it.
     */
    int stationNameId = -1;

    /**
     * A pending ringtone-type request, 1 for ringtone, 2 for notification or 3 for alarm, and the
     * track it targets. These survive the trip through the settings screen and the permission
     * dialog; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * posted runnables can touch views and managed dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    public Radio224917()
    {
        super();
    }

    ///////////////////////////////////////////////////////////
    // AndromoActivity methods (abstract and required)
    ///////////////////////////////////////////////////////////

    // @formatter:off
    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio224917_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    @Override protected boolean isParentReachable()
    {
        // Delegates to the shared static helper, passing the activity and the "material" key.
        return Radio224917.themeChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Inflates the audio_main layout that onCreate later searches for the stub, buttons and list.
     */
    @Override protected void setContentView()
    {
        //noinspection ConstantConditions
            setContentView(R.layout.audio_main);
    }
    // @formatter:on

    ///////////////////////////////////////////////////////////
    // Utility methods
    ///////////////////////////////////////////////////////////

    private static String buildEventName()
    {
        // Always yields "radio_event": "Radio" lowercased plus the "_event" suffix.
        StringBuilder sb = new StringBuilder();
        sb.append("Radio");
        return sb.toString().toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        // Maps the three RingtoneManager type constants to display names. Any other value throws
        // IllegalArgumentException, and setTrackAs passes only those three.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Looks up the time view lazily and caches it. The call does nothing if the layout has no such
     * view.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the text survives into saved state even
     * when the controls are missing.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * True only when the service exists, a local playlist exists and the service is playing a
     * playlist that isSameAs this one. Most UI updates from service broadcasts are gated on this.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null)
                && (playlist != null)
                && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Chooses between the two permission paths: when this is false, a sound-setting request first
     * goes through requestWriteSettingsThenSet.
     */
    private boolean canWriteSettings()
    {
        // Returns true if the app can write system settings.
        // For SDK < 23 (i.e. < Marshmallow) always returns true.
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as having a phone radio; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * If the options menu has not been built yet, the request is parked in progressPending instead
     * of being lost.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * Clears progressPending in every case, so a parked request is also cancelled.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing and the service
     * holds this activity's playlist; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = (playing && isPlayingCurrentPlaylist());

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A colour of -1 means take the text colour from the toolbar theme attribute. If that
     * attribute does not resolve, textColor keeps its previous value.
     */
    private void applyToolbarColor(int color)
    {
        // -1 means: take the text color from the toolbar theme
        if (color == -1)
        {
            int themeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                textColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, themeResId));
            }
        }
        else
        {
            textColor = color;
        }

        // themedTextColor is recomputed on every call, even when the colour came from the caller.
        themedTextColor = textColor;
        int themeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            themedTextColor = ThemeAttrs.blendColor(ThemeAttrs.obtainTheme(this, themeResId), textColor);
        }

        // The icons and text below are tinted with textColor, not themedTextColor. Views missing
        // from the layout are skipped.
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(textColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null)
        {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shared by onStart and playTrack for binding. On connect it reconciles the service's playlist
     * with the local one.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder svcBinder = (ServiceBinder) binder;
            // The service comes from the binder's serviceRef, and get() may yield null, so the
            // steps below null-check audioService before using it.
            audioService = (AudioService) svcBinder.serviceRef.get();

            serviceBound = true;

            updateNowPlayingUi();

            // If the service is paused on this playlist when the activity reconnects, the time
            // starts blinking as it would after a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                // Save reference to playlist managed by the service
                final Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service receives this activity's playlist without auto-play, so binding
                // alone never starts audio.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Service is loaded with a playlist. Are they the same?
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Got the same playlist; switch to it
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Deferred auto-play starts track 0 once both a playlist and a service exist.
                if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared here. serviceBinding stays set, so onStop still calls
            // unbindService.
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at this station's own cache file. On disconnect it
     * drops the cache object together with the binder.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder svcBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) svcBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("Radio224917_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The binder is gone, so the cache tied to it is dropped with it.
            audioCache = null;
        }
    };

    ///////////////////////////////////////////////////////////
    // Delegates, callbacks and helper methods
    ///////////////////////////////////////////////////////////

    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable()
                                                     {
                                                         @Override
                                                         public void run()
                                                         {
                                                             if (currentTimeView != null)
                                                             {
                                                                 if (blinkVisible)
                                                                 {
                                                                     currentTimeView.setVisibility(View.VISIBLE);
                                                                 }
                                                                 else
                                                                 {
                                                                     currentTimeView.setVisibility(View.INVISIBLE);
                                                                 }
                                                                 blinkVisible = !blinkVisible;
                                                             }
                                                         }
                                                     }
    );

    /**
     * Pulls the position from the service and reposts itself every 1000 ms while the service
     * reports playing. Once playback pauses or stops, no new post is made and updates end.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getPosition();

                    // A position of -1 means the service has none, and the time is shown as
                    // "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Determine if service is playing before scheduling update
                    // If not, it could have paused or stopped
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    final int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    // Determine if service is playing before scheduling update
                    // If not, it could have paused or stopped
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Registered for the ringtone service's success and error actions. Both branches currently
     * take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.belnono.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to do
            }
            else if ("com.belnono.SetRingtoneService.ERROR".equals(action))
            {
                // nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Translates the audio service's broadcasts into title, time, button, blink and row updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // ignore if this service is not currently playing
            if (isPlayingCurrentPlaylist())
            {
                if ("com.belnono.broadcast.STATE_CHANGED".equals(action))
                {
                    final String stateName = intent.getStringExtra("com.belnono.extra.STATE");
                    intent.getIntExtra("com.belnono.extra.PLAYER_TYPE", 0);

                    // A broadcast whose state extra is missing or unknown is ignored.
                    final AudioService.PlayerState state;
                    try
                    {
                        state = AudioService.PlayerState.valueOf(stateName);
                    }
                    catch (IllegalArgumentException | NullPointerException e)
                    {
                        return;
                    }

                    switch (state)
                    {
                        // Preparing shows the service's now-playing text, switches to the pause
                        // button, stops blinking and resets progress to 0 and "0:00".
                        case Preparing:
                            // Get the track being prepared so title can be displayed
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar reference is re-fetched here because onStop clears it.
                            if (seekBar == null)
                            {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkTimer != null) && (currentTimeView != null))
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it is still null or the no_track text.
                            // For example, a status of no_track is kept, while any other title
                            // becomes "".
                            if ((statusText == null) || statusText.equals(getString(R.string.no_track)))
                            {
                                // being stopped after preparing, ignore it
                            }
                            else
                            {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Start updating progress
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if ((blinkTimer != null) && (currentTimeView != null))
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Paused shows the play button and makes the time blink until another
                            // state arrives.
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // After any state change, every row is rebound so each item's state indicator
                    // matches the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.belnono.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update the seek bar if there is one
                    if (seekBar != null)
                    {
                        final int seekPosition = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        // Still set time in textview, even if there is no seekbar
                        final int seekPosition = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Set the name of the track being played
                    String trackTitle = intent.getStringExtra("com.belnono.extra.NOW_PLAYING_TEXT");
                    if ((trackTitle == null) || (trackTitle.length() == 0))
                    {
                        trackTitle = getString(R.string.no_track);
                    }
                    else if (audioService != null)
                    {
                        // A stopped player with a status other than 'no track' gets a blank title
                        if (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                        {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            {
                                // being stopped after preparing, ignore it by blanking the title
                                trackTitle = "";
                            }
                        }
                    }
                    setTrackTitle(trackTitle);
                }
                else if ("com.belnono.broadcast.TRACK_CHANGED".equals(action))
                {
                    // The track name will be updated by next now_playing_text_changed broadcast
                }
                else if ("com.belnono.broadcast.ERROR".equals(action))
                {
                    final String errorMessage = intent.getStringExtra("com.belnono.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        // Show the error in place of the track title
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service: loaded, not loaded, expanded, saved and
     * error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean updateService = false;

            if ("com.belnono.Radio224917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Synchronize with service only if playing this playlist
                updateService = ((audioService != null)
                                 && ((audioService.getPlaylist() == null)
                                     || (audioService.getPlaylist().isSameAs(playlist))));

                // A loaded playlist takes the saved repeat mode; shuffle follows getPlaybackOrder.
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.PlaybackOrder currentPlaybackOrder = getPlaybackOrder();

                // Update the current playlist
                final Playlist loadedPlaylist = Radio224917_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playbackOrder = currentPlaybackOrder;

                    // Carries the service's current track and player state over to the new
                    // playlist before the list and the service are pointed at it.
                    syncServicePlaylist(playlist);

                    // Update the UI
                    updateRecyclerView();

                    // Save the playlist
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // As on connect, a service paused on this playlist makes the time blink.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.belnono.Radio224917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.belnono.Radio224917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Synchronize with service only if playing this playlist
                updateService = ((audioService != null)
                                 && ((audioService.getPlaylist() == null)
                                     || (audioService.getPlaylist().isSameAs(playlist))));

                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.PlaybackOrder currentPlaybackOrder = getPlaybackOrder();

                // Update the current playlist
                final Playlist loadedPlaylist = Radio224917_PlaylistManager.getCachedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.playbackOrder = currentPlaybackOrder;

                    syncServicePlaylist(playlist);

                    // Update the UI
                    updateRecyclerView();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.belnono.Radio224917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.belnono.Radio224917.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR_EXPANDING status has an effect: it stops the refresh animation
                // started by expandPlaylist.
                final String status = intent.getStringExtra("com.belnono.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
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
     * Moves the service onto newPlaylist while keeping its place. If matches reports a difference
     * but isSameAs holds, the current index is mapped across; if the service plays a different
     * playlist, the method returns and leaves the service alone. Callers assign playlist before
     * calling, so the field and newPlaylist are the same object here.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist currentServicePlaylist = audioService.getPlaylist();

            if (currentServicePlaylist != null)
            {
                // synchronized current track with service
                Playlist.prepare();

                if (!currentServicePlaylist.matches(playlist))
                {
                    if (!currentServicePlaylist.isSameAs(newPlaylist))
                    {
                        // a different playlist is playing; leave the service alone
                        return;
                    }

                    // same tracks, get index of current track
                    int trackIndex = currentServicePlaylist.getCurrentIndex();

                    if ((trackIndex == -1) ||
                        !AudioItem.areSame(currentServicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        // Look up the playing item in the new playlist, first by item,
                        // then by the first instance of the same uri.
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An index that is still -1, or out of range, leaves the new playlist's
                    // current index untouched.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        // found same track, update current index
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // update player state
                newPlaylist.playerState = audioService.getPlayerState();
            }

            // Set the service's playlist to the newest copy
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share text for one item: title, then artist, album and year in parentheses, then
     * the uri, all wrapped in the listening_to string. For example, title T, artist A, year Y and
     * uri U give "T (A, Y) U" inside that string.
     */
    private String formatTrackLabel(AudioItem item)
    {
        String labelText = "";
        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty; otherwise the title stands alone.
                if (hasArtist || hasAlbum || hasYear)
                {
                    labelText = item.title + " (";

                    if (hasArtist)
                    {
                        // Artist, Album, Year
                        // Artist, Album
                        // Artist, Year
                        // Artist
                        labelText += artist;
                        if (hasAlbum)
                        {
                            labelText += ", " + album;
                        }
                        if (hasYear)
                        {
                            labelText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        // Album, Year
                        // Album
                        labelText += album;
                        if (hasYear)
                        {
                            labelText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        // Year
                        labelText += year;
                    }

                    labelText += ")";
                }
                else
                {
                    labelText = item.title;
                }

                // The uri follows the label after a single space whenever the item has one.
                if (item.hasUri())
                {
                    if (labelText.length() > 0)
                    {
                        labelText += " ";
                    }
                    labelText += item.uri;
                }
            }
            else
            {
                // Without a title only the uri is used; with neither the label is empty.
                if ((item.uri != null) && (item.uri.length() > 0))
                {
                    labelText = item.uri;
                }
                else
                {
                    labelText = "";
                }
            }
        }
        // An empty label stays empty, so callers fall back to the station name.
        return (labelText.length() == 0) ? "" : getString(R.string.listening_to, labelText);
    }

    /**
     * Marks trackIndex current, looks it up through the adapter and, when both the item and the
     * service exist, hands over the playlist and sends the play action with that index. Nothing is
     * sent when the adapter has no item or no service is connected.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.belnono.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping the cached title view makes updateNowPlayingUi rewrite the title,
                // because it sets the title only while that reference is null.
                trackTitleView = null;

                // If the service is not bound yet, the play intent is reused for binding, and
                // onServiceConnected then refreshes the UI.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Refreshes title, time and buttons from the service, but only when the service holds this
     * playlist. The title is written only when trackTitleView is null, that is, after onStop or
     * playTrack cleared it.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null)
        {
            if (isPlayingCurrentPlaylist())
            {
                if (audioService.hasTrack())
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    // Starts the one-second progress loop; progressUpdater keeps reposting itself
                    // for as long as the service plays.
                    if (audioService.isPlaying() && (currentTimeView != null))
                    {
                        // Start updating progress
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as the click and menu listener; later
     * calls only swap the adapter's playlist. Either way the list scrolls back to the row stored
     * by savePlaybackState.
     */
    private void updateRecyclerView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio224917));
            }
            else
            {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingAutoPlay && (playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                // Play if the service is preparing, or paused on another playlist
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }

                // Reset flag
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Seeds the manager with a playlist skeleton (source, automatic expand mode, current playback
     * order, repeat off) through the static cache. It then asks the manager to expand it from the
     * track resource arrays and save it to the json file. PlaylistManagerReceiver handles the
     * EXPANDED and ERROR outcomes.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.belnono.Radio224917.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio224917_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.source = "Radio224917/radio_playlist_771434_700909_224917";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        // Repeat starts OFF in the skeleton; the receiver applies the saved repeat mode when the
        // expanded list arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();

        Radio224917_PlaylistManager.setCachedPlaylist(builder.build());

        intent.putExtra("com.belnono.PlaylistManager.extra.FILES_RES_ID", R.array.Radio224917_track_files);
        intent.putExtra("com.belnono.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio224917_track_titles);
        intent.putExtra("com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio224917_track_descriptions);
        intent.putExtra("com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio224917_track_types);
        intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224917_playlist.json");
        intent.putExtra("com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The animation stops in the receiver, on expansion or on an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * The playlist must be placed in the manager's static cache before the service starts, because
     * the save action reads it from there.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.belnono.Radio224917.PlaylistManager.action.SAVE", null, this, Radio224917_PlaylistManager.class);
        intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224917_playlist.json");

        // make playlist data available to the playlist manager
        Radio224917_PlaylistManager.setCachedPlaylist(playlist);

        startService(intent);
    }

    /**
     * maxAge is passed through to the manager. onCreate uses a day normally and 0 when a track
     * info dialog is showing or pending; onRestart uses a day.
     */
    private void loadPlaylist(long maxAge)
    {
        final Intent intent = new Intent("com.belnono.Radio224917.PlaylistManager.action.LOAD", null, this, Radio224917_PlaylistManager.class);
        intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224917_playlist.json");
        intent.putExtra("com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index. commit() writes synchronously, so the values are on disk
     * before the activity goes further into the background.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                // no complete views
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    ///////////////////////////////
    // Listener interfaces
    ///////////////////////////////

    @Override
    public void onTrackClick(int trackIndex)
    {
        // Negative indexes are ignored, so only real rows start playback.
        if (trackIndex >= 0)
        {
            playTrack(trackIndex);

            // Analytics
            getActivityTitleForAnalytics();
            buildEventName();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(trackIndex))
            {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only when hasPhoneRadio is true; setTrackAs
                // refuses ringtones when it is false.
                if (ringtoneMenuEnabled && hasPhoneRadio())
                {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled)
                {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled)
                {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled)
                {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    ///////////////////////////////
    // Android activity lifecycle
    ///////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the controls stub is inflated before its buttons are looked up, and the
        // list and layout manager exist before updateRecyclerView can run for a built-in playlist.
        super.onCreate(savedInstanceState);

        // Set initial title
        setToolbarTitle(R.string.Radio224917_activity_title);

        // Inflate controls
        ViewStub controls = findViewById(R.id.music_controls);
        if (controls != null)
        {
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);

            View controlsView = controls.inflate();
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (controlsView == null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Set up track list
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read saved instance state
        boolean pendingTrackInfo = false;

        // Load the station name
        if (stationNameId == -1)
        {
            // Resolved once per instance; -1 means not looked up yet.
            stationNameId = AppUtils.getStationNameId(this);
        }

        if (savedInstanceState != null)
        {
            // These keys mirror onSaveInstanceState, including the "LastBad7Html" key spelled
            // exactly as written there.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as pending if dialog 2 was open or a fetch behind dialog 3 was
            // under way.
            pendingTrackInfo = showingTrackInfo || (pendingTrackItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;

        // If the manager is already loading, for example across a recreation, no second request is
        // sent. Only the flags are recomputed for a fresh start, and the spinner resumes if the
        // manager is expanding.
        if (!Radio224917_PlaylistManager.isLoading(this))
        {
            // Update flag to indicate if playlist is dynamic or not
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio224917_track_types, R.array.Radio224917_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Try to load playlist file
                // Expand playlist only if not showing track info or not expecting to show track info
                loadPlaylist((!showingTrackInfo && !pendingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Use built-in playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.source = "Radio224917/radio_playlist_771434_700909_224917";
                builder = builder.withResources(this, R.array.Radio224917_track_files, R.array.Radio224917_track_titles, R.array.Radio224917_track_descriptions, R.array.Radio224917_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playbackOrder = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = getClass().getName();
                playlist = builder.build();

                updateRecyclerView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Without saved state, the flags come straight from the resource check, because
                // nothing else has set them yet.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio224917_track_types, R.array.Radio224917_track_files);
            }

            if (Radio224917_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loading ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // display is null-checked; the rotation stays -1 when there is no display.
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to read the text colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on every pause preserves the scroll row and player state even if the process is
        // later killed.
        savePlaybackState();

        // Reset here because a retained-instance callback comes just before a configuration
        // change, and this flag should not outlive it.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change, until the next
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running info task and drops the pending item, then releases the service
        // reference.
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The scroll offset is captured only while dialog 2 is open and its scroll view exists;
        // otherwise the last stored value is not written.
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Nothing is done here; onCreate already read the saved state.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
        // expansion, and a SAVED status reloads the file, which is refreshed if older than a day.
        super.onRestart();

        if (playlistExpandable)
        {
            // Refresh ad
            AdManager.refresh();

            // Check status of playlist
            PlaylistStatus status = Radio224917_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Try to load playlist file - if saved more than 24 hours ago, it will be refreshed
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStart()
    {
        // Binds the service, registers the three receivers each start, and then refreshes the
        // now-playing UI. Each step is undone in onStop.
        super.onStart();

        streamType = PodcastPreferences.getPlayMode(this);

        // The two flags prevent a second bind while one is connected or pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.belnono.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            // The START action carries player type 3, the same value this activity writes to
            // audioService.playerType.
            intent.putExtra("com.belnono.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Listens for state, now-playing text, position, track change and error broadcasts
            // from the audio service.
            IntentFilter filter = new IntentFilter("com.belnono.broadcast.STATE_CHANGED");
            filter.addAction("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnono.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnono.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnono.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // register the receiver to listen for player/seek updates
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // The ringtone receiver is registered so that the set-ringtone service's results arrive
        // while the activity is visible.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belnono.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnono.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives all five playlist manager results for this station's action names.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.belnono.Radio224917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnono.Radio224917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnono.Radio224917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnono.Radio224917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnono.Radio224917.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless a save is already under way, cancels the cache sync,
        // releases the service binding and receivers, and clears cached views so the next start
        // looks them up again.
        super.onStop();

        if (playlistExpandable)
        {
            if (!Radio224917_PlaylistManager.isSaving(this))
            {
                // Save the playlist
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet, or whose service disconnected, is released too;
        // without either there is no binding, and unbindService would throw for it.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // clear cached track title and seek bar views
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 means no colour was found, and the controls keep their background.
        // The foreground is passed on as is, so -1 falls back to the theme colour.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    ///////////////////////////////
    // UI event handlers
    ///////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // handled is passed to the base overload below, which receives the inflater as well.
        boolean handled = false;
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareVisible is set, share is pinned as a toolbar action with its own icon;
        // otherwise it is removed from the menu.
        if (shareVisible)
        {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set icon if using AppCompat
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A refresh that started before
        // the menu existed is replayed here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        // Items left with result false fall through to the base class at the end, including the
        // two shuffle entries.
        switch (item.getItemId())
        {
            case R.id.refresh:
                // Saving first keeps the scroll row, because updateRecyclerView restores it after
                // the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                // Analytics
                getActivityTitleForAnalytics();
                buildEventName();
                result = true;
                break;

            // 'Go to' options
            case R.id.goto_current_track:
                // This entry always answers with the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Shuffle options
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            // Repeat options
            case R.id.repeat_mode_off:
                // Repeat changes apply only when a local playlist exists; otherwise the item goes
                // to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // Transport controls
            case R.id.stop:
                // The stop action is sent to the service's own class; with no service connected,
                // nothing happens but the item still counts as handled.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.share:
                String labelText = "";
                // With a track in the service, its title and uri are shared; otherwise the
                // playlist's current item, and finally the station name.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0))
                    {
                        if (!trackName.equals(getString(R.string.no_track)))
                        {
                            labelText = getString(R.string.listening_to, trackName);
                        }
                    }

                    // For example, now-playing text "Song" and uri U give the listening_to text
                    // for "Song" followed by " U". If the text is the no_track string, only U is
                    // shared.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.hasUri())
                        {
                            if (labelText.length() > 0)
                            {
                                labelText += " ";
                            }
                            labelText += currentItem.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    labelText = formatTrackLabel(playlist.getCurrentItem());
                }

                // When nothing better is found, the station name is shared.
                if (labelText.length() == 0)
                {
                    labelText = getString(R.string.listening_to, AppUtils.stationName(this, stationNameId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, labelText);

                startActivity(sendIntent);
                result = true;
                break;

            default:
                break;
        }

        if (result == false)
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Play, pause and stop are sent as service actions. prev and next go to the service only
        // when it plays this playlist; otherwise they just move the local current index and redraw
        // the rows without starting audio.
        if (view != null)
        {
            final int viewId = view.getId();

            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The play intent carries the playlist's current index, or 0 when there is no
                    // playlist, and player type 3.
                    intent.putExtra("com.belnono.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.belnono.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Analytics
                    getActivityTitleForAnalytics();
                    buildEventName();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between the two orders and confirms the change with a toast.
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL)
                {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        // 50: returning from the write settings screen
        if (requestCode == 50)
        {
            // On return, a granted write-settings permission continues to the storage step with
            // the stored type and track; a denial clears both.
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1))
                {
                    requestWriteStorageThenSet(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // The request code is the sound type chosen from the menu (1, 2 or 3). The track comes
        // from pendingPermissionTrack because the permission result does not carry it.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // permission was granted
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // permission was granted
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    // permission was granted
                    setTrackAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted or not, including codes
        // handed to the base class.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem)
    {
        boolean handled = false;

        // The item id is the track index set in onCreateTrackMenu.
        final int trackIndex = menuItem.getItemId();
        // The item id is -1 only when it is not a track entry, and such items go to the base
        // class.
        if (trackIndex != -1)
        {
            switch (menuItem.getGroupId())
            {
                case 1:
                    // Set as ringtone
                    if (ringtoneMenuEnabled)
                    {
                        // Sound-setting requires the write-settings grant first, then storage.
                        // Without the first, the user is sent through requestWriteSettingsThenSet.
                        if (canWriteSettings())
                        {
                            requestWriteStorageThenSet(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    // Set as notification sound
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestWriteStorageThenSet(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    // Set as alarm sound
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestWriteStorageThenSet(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;

                case 4:
                    // Share
                    if (shareMenuEnabled)
                    {
                        Intent sendIntent = null;
                        String labelText;

                        // Builds the same label as formatTrackLabel, and falls back to the station
                        // name when the item has neither title nor uri.
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null)
                            {
                                labelText = formatTrackLabel(item);
                                if (labelText.length() == 0)
                                {
                                    labelText = getString(R.string.listening_to, AppUtils.stationName(this, stationNameId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, labelText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;

                case 6:
                    // Track info
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            item.type.isLiveStream();

                            // The item is stored, then progress dialog 3 is shown;
                            // onPrepareDialog(3) starts the actual fetch from pendingTrackItem.
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }

                    handled = true;
                    break;

                case 11:
                    // Download and play
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            // Only downloadable, non-live items are fetched. The bound cache
                            // service is called directly when connected; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts it.
                            if (item.isDownloadable() && !item.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item.uri, false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.belnono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belnono.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.belnono.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                // Analytics
                                getActivityTitleForAnalytics();
                                buildEventName();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    // Save for offline use
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            // Same as download-and-play, but with AUTOPLAY false, so the file is
                            // only stored.
                            if (item.isDownloadable() && !item.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item.uri, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.belnono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belnono.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.belnono.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:
                    // Cancel download
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    handled = true;
                    break;

                // Both play entries restart the chosen track through playTrack.
                case 14:
                {
                    // Play from beginning
                    playTrack(trackIndex);

                    // Analytics
                    getActivityTitleForAnalytics();
                    buildEventName();

                    handled = true;
                    break;
                }

                case 15:
                {
                    // Play from bookmark
                    playTrack(trackIndex);

                    // Analytics
                    getActivityTitleForAnalytics();
                    buildEventName();

                    handled = true;
                    break;
                }

                case 16:
                    // only pause if same playlist and current track
                    if ((audioService != null)
                        && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case 17:
                    // only stop if same playlist and current track
                    if ((audioService != null)
                        && (playlist != null)
                        && (playlist.isSameAs(audioService.getPlaylist()))
                        && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case 18:
                    // Reset progress
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean dirty;
                        // For the service's current track, playback is reset and the cached length
                        // zeroed. For any other track, only the cached length is zeroed, which
                        // needs the cache service. Rows are redrawn only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPlayback();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setLength(playlist.getUri(trackIndex), 0);
                            }

                            dirty = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setLength(playlist.getUri(trackIndex), 0);
                            dirty = true;
                        }
                        else
                        {
                            dirty = false;
                        }

                        if (dirty)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19:
                    // Delete downloaded file
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null)
                        {
                            // Deletion goes to the bound cache service, or through a DELETE intent
                            // when the service is not connected.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.belnono.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnono.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    // Unknown groups return the base result directly, skipping the handled value.
                    return super.onContextItemSelected(menuItem);
            }
        }
        else
        {
            // Set the value to be returned
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    ///////////////////////////////
    // UI helpers
    ///////////////////////////////

    private void showToast(String message)
    {
        // One Toast instance is reused, so each new message updates that same toast. Null or empty
        // messages are ignored.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, then persists it under
     * REPEAT_MODE in the shared AudioActivity preferences that getRepeatMode reads. The options
     * menu passes null and so shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.belnono.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((messageText != null) && (messageText.length() > 0))
        {
            showToast(messageText);
        }
    }

    /**
     * Sets the order on the local playlist and also directly on the service's playlist object,
     * which may be a different instance, and then persists it under PLAYLIST_MODE.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String messageText)
    {
        if (playlist != null)
        {
            playlist.playbackOrder = playbackOrder;
        }

        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.playbackOrder = playbackOrder;
        }

        SharedPreferences prefs = getSharedPreferences("com.belnono.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        if ((messageText != null) && (messageText.length() > 0))
        {
            showToast(messageText);
        }
    }

    private Playlist.PlaybackOrder getPlaybackOrder()
    {
        // The order saved by setPlaybackOrder comes first; without one, the list's own order.
        String saved = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        // A stored name is turned back into the enum with valueOf.
        Playlist.PlaybackOrder playbackOrder = saved != null ? Playlist.PlaybackOrder.valueOf(saved) : null;

        if (playbackOrder == null)
        {
            if (playlist != null)
            {
                playbackOrder = playlist.playbackOrder;
            }
            else if ((audioService != null) && (audioService.getPlaybackOrder() != null))
            {
                playbackOrder = audioService.getPlaybackOrder();
            }
            else
            {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    /** The repeat mode saved by setRepeatMode, OFF until one is saved. */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads the same preferences file and key that setRepeatMode writes, so the two stay in
        // step.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    ///////////////////////////////
    // Managed dialogs
    ///////////////////////////////

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing by back or outside touch goes to the cancel listener instead.
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    ///////////////////////////////
    // Managed dialogs - callbacks
    ///////////////////////////////

    private void requestWriteSettingsThenSet(int requestCodeAndRingtoneType, int trackIndex)
    {
        // Stores the request, then asks the user. On OK, the system write-settings screen for this
        // package opens with request code 50, and onActivityResult resumes from there. Cancel or
        // dismissal clears the pending values.
        pendingPermissionRequest = requestCodeAndRingtoneType;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                      case DialogInterface.BUTTON_POSITIVE:
                                          // Ask permission
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.belnono"));
                                          startActivityForResult(intent, 50);
                                          break;
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default:
                                          pendingPermissionRequest = -1;
                                          pendingPermissionTrack = -1;
                                          break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private void requestWriteStorageThenSet(int requestCodeAndRingtoneType, int trackIndex)
    {
        // Stores the request again, because a grant may arrive later through
        // onRequestPermissionsResult. There are three outcomes: explain then request, request
        // directly, or act at once when storage access is already granted.
        pendingPermissionRequest = requestCodeAndRingtoneType;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // Ask permission
                                                  ActivityCompat.requestPermissions(Radio224917.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  pendingPermissionRequest = -1;
                                                  pendingPermissionTrack = -1;
                                                  break;
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCodeAndRingtoneType);
            }
        }
        else
        {
            // Permission was already granted
            // Permission result notification will NOT be received by activity
            switch (requestCodeAndRingtoneType)
            {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared here because no permission callback follows an already-granted check.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void setTrackAs(int trackIndex, int ringtoneType)
    {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and not a ringtone on a device without a phone radio. Only then is
        // SetRingtoneService started with the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(trackIndex)
                                  ? playlist.getItem(trackIndex)
                                  : null);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belnono.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belnono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belnono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            final String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName), Toast.LENGTH_LONG).show();
        }
    }

    ///////////////////////////////
    // Managed dialogs - creation
    ///////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: id 3 is the indeterminate "getting track info" spinner and id 2 the
        // info sheet. onPrepareDialog fills or starts both each time showDialog runs.
        Dialog dialog;
        switch (id)
        {
            case 3:
                // 'Getting track info...'
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner cancels only a task that is still running. It
                        // also drops the pending item so a restored activity does not refetch.
                        if (trackInfoTask != null)
                        {
                            // Ensure job is cancelled
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            // Cancel pending track info
                            pendingTrackItem = null;

                            // Remove dialog if showing
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Closing the sheet by OK or cancel clears showingTrackInfo, so a later
                        // recreation does not reopen it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For id 2, the stored fields are copied into the sheet; for id 3, the fetch for
        // pendingTrackItem is started.
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Filled only while showingTrackInfo is set, since the fields may hold stale data
            // otherwise.
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView view;

                // Set title
                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        view.setText(trackInfoTitle);
                    }
                    else
                    {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Set artist
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistFiller = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistFiller != null)
                    {
                        artistFiller.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistFiller != null)
                    {
                        artistFiller.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                // Set album
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumFiller = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumFiller != null)
                    {
                        albumFiller.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumFiller != null)
                    {
                        albumFiller.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                // Set year
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearFiller = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearFiller != null)
                    {
                        yearFiller.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearFiller != null)
                    {
                        yearFiller.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                // Set live stream information (shoutcast stats)
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastFiller = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastFiller != null)
                    {
                        shoutcastFiller.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastFiller != null)
                    {
                        shoutcastFiller.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                // Set description
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionFiller = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionFiller != null)
                    {
                        descriptionFiller.setVisibility(View.VISIBLE);
                    }
                    if (view != null)
                    {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        // The scroll is restored by posting after layout, and only here, so only
                        // when a description is shown.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionFiller != null)
                    {
                        descriptionFiller.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            if (pendingTrackItem != null)
            {
                final AudioItem item = pendingTrackItem;

                // Live streams query the stream server through ShoutcastInfoTask; other items read
                // tags from an asset or a remote file.
                if (item.type.isLiveStream())
                {
                    // Only hit server if different from last known-to-be-bad
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrackItem = item;

                        ShoutcastInfoTask.ShoutcastInfoCallback callback = new ShoutcastInfoTask.ShoutcastInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String uri, int status)
                            {
                                switch (status)
                                {
                                    case -3:
                                    case -1:
                                        lastBadHtml = uri;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };

                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // Same bad html - assume information does not exist
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    // For non-live items, artist, album and year come from the result or are
                    // blanked when it is null. The description comes from the item, and the stream
                    // section is always empty.
                    TrackInfoCallback callback = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfoResult(TrackInfoResult result)
                        {
                            // Close 'Getting track info...' dialog
                            removeDialog(3);

                            pendingTrackItem = null;

                            trackInfoTitle = item.title;

                            if (result != null)
                            {
                                trackInfoArtist = result.artist;
                                trackInfoAlbum = result.album;
                                trackInfoYear = result.year;
                            }
                            else
                            {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }

                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            trackInfoTask = null;
                            showDialog(2);
                        }
                    };

                    // Assets are opened inside the playlist folder when it is non-empty. For
                    // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String fileName = item.uri;
                            // A restored dialog can run before the playlist is loaded; it has no folder then.
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder))
                            {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the sheet still appears, posted to
                            // the handler, with only title and description.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Close 'Getting track info...' dialog
                                        removeDialog(3);

                                        // No track info pending
                                        pendingTrackItem = null;

                                        // Task is complete
                                        trackInfoTask = null;

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Non-asset items are read from their uri by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Without a pending item there is nothing to fetch. The spinner is removed and an
                // error toast shown, posted so it runs after the current dialog preparation.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Radio224917.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * A null uri counts as not new, so it is never queried. Any other uri is new unless it equals
     * lastBadHtml.
     */
    private boolean isNewBadHtml(String uri)
    {
        return ((uri != null) && !uri.equals(lastBadHtml));
    }

    /**
     * The task references are cleared at once. The rest runs on the handler's thread, because it
     * removes dialogs and shows the sheet.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove 'Getting track info...'
                    removeDialog(3);

                    // Prepare track info data to be presented in managed dialog
                    String newLine = System.getProperty("line.separator");

                    // A null info or the shared empty instance leaves only the item title and an
                    // empty stream section.
                    if ((info == null) || (info == TrackInfo.empty()))
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Title (item title followed by the stream title)
                        if (info.getSongTitle().length() > 0)
                        {
                            // The stream's song title follows the item title after a blank line.
                            // For example, "Station" and "Song" give "Station", an empty line,
                            // then "Song".
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Shoutcast status/stats
                        StringBuilder sb = new StringBuilder();

                        // Status, listeners, peak, maximum and bitrate are joined with the
                        // platform line separator; any non-zero online value shows as online.
                        sb.append(info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        sb.append(newLine);

                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(newLine);

                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(newLine);

                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(newLine);

                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfoShoutcast = sb.toString();
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show informative dialog dismissed by user
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    ///////////////////////////////
    // Async tasks
    ///////////////////////////////

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Reconciles each playlist track's cache entry with the player from a background thread.
         * It returns whether anything changed, and onPostExecute then redraws the list.
         */
        Radio224917 radio;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dirty = false;

            // Nothing is checked without both a playlist and a cache service, and false is
            // returned.
            if ((radio.playlist != null) && (radio.audioCacheService != null))
            {
                final boolean autoCleanup = CacheSettings.isAutoDeleteEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownload();
                final boolean hasService = (radio.audioService != null);

                if (hasService)
                {
                    // With a service, the status of the current track can be
                    // updated if it is in this playlist.
                    final boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // For a different playlist, AudioItem.empty() is compared against each track;
                    // samePlaylist being false already keeps the current-track branch below from
                    // running.
                    final AudioItem currentTrack = (samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());
                    final int trackCount = radio.playlist.size();

                    // isCancelled is checked before each track, so cancel(true) from onStop ends
                    // the loop early.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
                    {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);

                            if (radio.audioCacheService.isLoaded(uri))
                            {
                                CacheItem cache = radio.audioCacheService.getItem(uri);

                                // Clear the flag unless auto-cleanup is on and the file still exists
                                if (cache.flagged)
                                {
                                    boolean keepFile = false;

                                    if (autoCleanup)
                                    {
                                        // first, check if path is valid
                                        if ((uri != null) && (uri.length() > 0))
                                        {
                                            // then check if file exists
                                            File file = new File(radio.audioCacheService.getFilePath(uri));
                                            keepFile = file.exists();
                                        }
                                    }

                                    if (!keepFile)
                                    {
                                        radio.audioCacheService.setFlag(uri, false);
                                        dirty = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cache.state;
                                // With auto-download on, QUEUED entries for downloadable, non-live
                                // tracks are handed to the cache service.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    // queue file for download
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        radio.audioCacheService.download(track.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                {
                                    // playing or streaming, but not the current track of this playlist
                                    if (!samePlaylist || !isCurrentTrack)
                                    {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Other player states leave it
                            // unchanged.
                            if (samePlaylist && isCurrentTrack)
                            {
                                // Update status of current track from the player state
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        dirty = true;
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        dirty = true;
                                    }
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No service: only update the flags of cached files
                    final int trackCount = radio.playlist.size();

                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
                    {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;

                            if (radio.audioCacheService.isLoaded(uri))
                            {
                                CacheItem cache = radio.audioCacheService.getItem(uri);

                                // Clear the flag unless auto-cleanup is on and the file still exists
                                if (cache.flagged)
                                {
                                    boolean keepFile = false;

                                    if (autoCleanup)
                                    {
                                        // first, check if path is valid
                                        if ((uri != null) && (uri.length() > 0))
                                        {
                                            // then check if file exists
                                            File file = new File(radio.audioCacheService.getFilePath(uri));
                                            keepFile = file.exists();
                                        }
                                    }

                                    if (!keepFile)
                                    {
                                        radio.audioCacheService.setFlag(uri, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The flag is returned boxed as a Boolean, and onPostExecute unboxes it.
            return dirty;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean dirty = (Boolean) result;

            // Rows are redrawn only for a task that was not cancelled and that changed something.
            if (!isCancelled() && dirty && (radio.recyclerView != null))
            {
                // Update the list view using current adapter
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
