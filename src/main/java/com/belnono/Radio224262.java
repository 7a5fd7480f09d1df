/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService by
 * sending it action intents such as play, pause, stop, previous and next. Loading, expanding and
 * saving the playlist are handed to Radio224262_PlaylistManager through start-service intents. The
 * resulting list comes back through PlaylistManagerReceiver, which adopts it, applies the saved
 * repeat mode and order, and pushes it to the service. Service state, position, now-playing text
 * and errors arrive at AudioServiceReceiver, which updates the title, the time text, the
 * play/pause buttons and a blinking time display while paused. Binding and receiver registration
 * happen in onStart and are undone in onStop. The track info dialog and the ringtone, notification
 * and alarm saving run as multi-step flows across dialogs, permission results and the
 * Radio224262_* callback classes, which share the package-visible trackInfo fields.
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
import android.support.annotation.NonNull;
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
 * Acts as the click listener for the control buttons and as both track-list listeners, so button
 * clicks, row taps and row context menus all lead into the same playlist and audioService fields.
 */
public class Radio224262
        extends AndromoActivity
        implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener
{
    //===================================================================
    // Private static variables.
    //===================================================================

    private static boolean sInitialized = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" key.
     */
    private static AndromoActivity.ActivityHelper sParentHelper = new AndromoActivity.ActivityHelper();

    //===================================================================
    // Private methods.
    //===================================================================

    private void applyPlaylist(Playlist playlistToApply)
    {
        // Nothing happens until the service is bound and a list is supplied. After that the
        // service ends up holding playlistToApply, except when the old service list matches
        // neither the screen list nor the new list's track set; in that case the method returns
        // early and the service keeps its old list.
        if (audioService != null && playlistToApply != null)
        {
            // The service's current list is the reference for two decisions: whether
            // playlistToApply may replace it, and which track should stay selected after the swap.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                // Must run before matches below, which compares against the activity's playlist
                // field, not against playlistToApply.
                Playlist.prepare();
                // When the service list does not match the screen's list, the current track is
                // carried over into the new list by index or identity. When it does match, only
                // the player state is copied before the list is handed over.
                if (!oldPlaylist.matches(playlist))
                {
                    if (!oldPlaylist.isSameAs(playlistToApply))
                    {
                        // The track lists are different.
                        return;
                    }
                    // Same set of tracks.
                    // Get the current track from the old playlist and apply it to the new one.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // The old list's index is trusted only when it points at the item the service
                    // is actually on. An index of -1, or an index whose item differs from the
                    // service's current item, falls back to looking up the service's current item
                    // in the new list.
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        // Use the current / last track of the service if there is one.
                        AudioItem lastTrack = audioService.getCurrentItem();
                        if (lastTrack != null)
                        {
                            // The lookup tries item identity first and then the URI alone, so a
                            // rebuilt item with the same address still counts. For example, if
                            // only the URI of the service's current item is found, at position 2
                            // of the new list, then trackIndex becomes 2.
                            trackIndex = playlistToApply.indexOf(lastTrack);
                            if (trackIndex == -1)
                            {
                                trackIndex = playlistToApply.indexOfUri(lastTrack.uri);
                            }
                        }
                        else
                        {
                            // With no service track there is nothing to carry over. The value -1
                            // fails isValidIndex below, so the new list keeps whatever current
                            // index it already had.
                            trackIndex = -1;
                        }
                    }
                    // Guards against -1 from a failed lookup, so setCurrentIndex only receives an
                    // index that lies inside playlistToApply.
                    if (playlistToApply.isValidIndex(trackIndex))
                    {
                        playlistToApply.setCurrentIndex(trackIndex);
                    }
                }
                // Copy the current playback state.
                playlistToApply.playerState = audioService.getPlayerState();
            }
            // Every path that gets past the null checks and the early return reaches this call,
            // including the case where the service had no list before.
            audioService.setPlaylist(playlistToApply);
            // Sets the service's player type to the same value 3 that this screen sends as the
            // PLAYER_TYPE extra when binding and when starting playback.
            audioService.playerType = 3;
        }
    }

    /**
     * A themeColor of -1 means no swatch color was supplied; onCreate passes -1 on purpose. In
     * that case the text color is read from the toolbar theme attribute. Any other value is used
     * directly as the text color for the transport buttons, the title and the time.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            themeColor = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            // resolveAttr returning 0 is treated as no toolbar theme; in that case themeTextColor
            // keeps the value it already had.
            if (themeColor != 0)
            {
                themeTextColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, themeColor));
            }
        }
        else
        {
            themeTextColor = themeColor;
        }

        // The accent starts equal to the text color and is replaced by a blend with the toolbar
        // theme only when that theme resolves. The themeColor parameter is reused from here on to
        // hold the theme resource, so the caller's swatch value is no longer available below.
        accentColor = themeTextColor;
        themeColor = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeColor != 0)
        {
            accentColor = ThemeAttrs.blendColor(ThemeAttrs.obtainTheme(this, themeColor), themeTextColor);
        }

        ImageView img;
        TextView txt;

        // Each view is looked up afresh because the controls come from the ViewStub inflated in
        // onCreate and may not contain every ID; a view that is not found is skipped.
        img = findViewById(R.id.play);
        if (img != null)
        {
            // SRC_IN keeps the icon's shape and alpha and replaces its color with the theme text
            // color.
            img.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        txt = findViewById(R.id.track_title);
        if (txt != null)
        {
            txt.setTextColor(themeTextColor);
        }

        txt = findViewById(R.id.time_current);
        if (txt != null)
        {
            txt.setTextColor(themeTextColor);
        }

        img = findViewById(R.id.stop);
        if (img != null)
        {
            img.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null until audioServiceConnection connects, and set back to null in onDestroy. Almost every
     * control path checks it before use.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects. The context-menu download and delete actions fall
     * back to start-service intents while it is null; cancelling a download has no fallback.
     */
    private AudioCacheService audioCacheService;

    /**
     * serviceBound becomes true on connect. serviceBindRequested is set whenever bindService is
     * called, so onStart does not bind a second time and onStop can unbind a connection that is
     * still waiting to connect.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Only ever cleared, when the cache service disconnects.
     */
    private AudioCache audioCache;

    /**
     * The list this screen displays. It may be a different object from the service's list;
     * isPlayingThisPlaylist compares the two with isSameAs to decide whether service state applies
     * here.
     */
    private Playlist playlist;
    /**
     * Requests that track 0 start once both the service and the playlist are ready. onCreate
     * resets it to false, and the service connection and updatePlaylistView each clear it after
     * acting on it.
     */
    private boolean pendingAutoPlay;

    /**
     * The inflated body of the track info dialog (id 2). It is kept so onPrepareDialog can fill
     * its text views and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * A single Toast reused by showToast, so quick repeated mode changes replace the shown text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // audioService is read through the binder's serviceRef, and the code below still tests
            // it for null before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons as soon as the connection exists, so the screen
            // shows the service's state without waiting for its next broadcast.
            updateProgressDisplay();
            // The blinking paused display starts only when the service is paused on this screen's
            // list; a pause on another list leaves the time steady.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (blinkTask != null)
                {
                    blinkTask.start();
                }
            }
            // Three cases. An empty service is given this list. A service already holding the same
            // track set lends its own list object to this screen and to the adapter. A service
            // playing a different list is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Apply the current playlist configuration.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Start using the playlist from the audio service.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is switched to the service's object as well; otherwise its rows
                    // would still read the current index and state from the old object.
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Runs a deferred autoplay when the playlist was ready before the service
                // connected. This check is only reached when playlist is non-null.
                if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the bound flag changes here; audioService keeps its reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // Selects this screen's cache file as soon as the connection exists, before any
            // download, delete or cancel call from the context menu can reach the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Radio224262_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Clears the bound flag and audioCache; audioCacheService itself is not cleared here.
            cacheServiceBound = false;
            audioCache = null;
        }
    };

    /**
     * BlinkHelper runs this to toggle the current-time text between visible and invisible. It is
     * started when the service pauses this list and stopped, with the view forced visible, on
     * Preparing, Playing and Stopped.
     */
    private BlinkHelper blinkTask = new BlinkHelper(new Runnable()
    {
        @Override
        public final void run()
        {
            // The time view may not have been looked up yet; until setTimeText finds it, each
            // blink tick does nothing.
            if (timeCurrentView != null)
            {
                // Starting from blinkVisible false, the first tick hides the view, the second
                // shows it, and so on, because the flag is flipped after it has been applied.
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for its position and reposts itself once a second while the service
     * reports playing. The chain ends by itself on the first run where the service is not playing,
     * because nothing is reposted then.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has none; the text then falls back to
                    // 0:00 instead of a formatted time.
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Reposting on the seek bar ties the timer to that view. The branch below
                        // reposts on the time view instead when there is no seek bar.
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else
                {
                    // seekBar is only looked up when a Stopped broadcast arrives, and onStop
                    // clears it, so this branch runs whenever that lookup has not happened since
                    // the last stop.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * statusText is saved even when no title view exists, so the text still goes into
     * onSaveInstanceState and is restored by onCreate.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        // The view is cached after the first lookup. onStop and playTrack clear the cache, so the
        // next call finds the view again.
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Finds and caches the current-time view on first use. Unlike the title view, this cache is
     * not cleared in onStop.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Acts only when the service is playing this screen's list; otherwise title, time and buttons
     * are left as they are.
     */
    private void updateProgressDisplay()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The now-playing title is written only when the title view is not cached. onStop
                // and playTrack clear that cache; at other times the broadcast handlers keep the
                // title current.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1)
                {
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    setTimeText("0:00");
                }
                // Starts progressUpdater, which then reposts itself each second while playback
                // continues.
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            // Runs whether or not the service has a track, so the buttons always reflect the
            // service's playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Views are looked up on first use and cached; seekBar and trackTitleView are cleared again in
     * onStop.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Found in onCreate and wired to onClick. updatePlayPauseButtons shows exactly one of play and
     * pause.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The refresh action item, captured in onCreateOptionsMenu only when needRefreshAction is set.
     * showRefreshItem and hideRefreshItem expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction keeps the refresh item in the menu. progressPending records a request to
     * show refresh progress that arrived before the menu existed, so onCreateOptionsMenu can
     * replay it. Both survive rotation through the saved instance state.
     */
    private boolean needRefreshAction;
    private boolean progressPending;

    /**
     * playlistExpandable is computed from the track type and file arrays. It decides whether the
     * list is loaded and expanded through the playlist manager or built directly in onCreate.
     * retainingInstance is set when the instance is retained for a configuration change and
     * cleared in onPause.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Row of the track waiting for a permission, paired with pendingPermissionRequest; -1 means
     * nothing is waiting.
     */
    private int pendingItemIndex = -1;
    /**
     * Overwritten in onStart with the mode stored by PodcastPreferences.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * These flags decide which entries onCreateTrackMenu adds and whether onContextItemSelected
     * acts on them. With the values set here, sharing is the only one of the ringtone,
     * notification, alarm and share entries that is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;

    /**
     * shareEnabled controls the per-track share entry; shareMenuEnabled controls whether the
     * toolbar share item stays in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The current phase of the blink; see blinkTask.
     */
    private boolean blinkVisible = false;

    /**
     * Created together with the activity, so it is bound to the main thread's looper. Runnables
     * posted from the track-info callbacks therefore run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * The last text given to setTrackTitle. It is compared with the no-track string so that stop
     * handling only blanks a real title.
     */
    private String statusText;


    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The row position is stored as each entry's item ID and the action as its group ID.
     * onContextItemSelected reads them back the same way, so both sides must change together.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            // An item that exists gets its title as the menu header and the track info entry
            // (group 6). A null item gets only the generic header and no info entry.
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones are offered only when hasTelephony agrees; it treats a missing
            // TelephonyManager as a phone being present.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio224262_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sParentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. The permission is checked again directly instead of relying
     * on resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // User should have done something on the system settings screen.
            if (canWriteSettings())
            {
                // Resumes the ringtone, notification or alarm save with the action and row stored
                // before the settings screen opened. saveTrackWithPermission may still ask for
                // storage permission as the next step.
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
                {
                    // Resume saving audio item.
                    saveTrackWithPermission(pendingPermissionRequest, pendingItemIndex);
                }
            }
            else
            {
                // User did not approve the request, abort pending action.
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        // Every request code, including 50, is also passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Registered in onStart for the service's five broadcast actions and unregistered in onStop.
     * Every broadcast is ignored unless the service is playing this screen's list, so playback of
     * another list never changes this display.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist())
            {
                if ("com.belnono.broadcast.STATE_CHANGED".equals(action))
                {
                    // The state extra must be the name of an AudioService.PlayerState constant,
                    // such as "Paused".
                    String stateName = intent.getStringExtra("com.belnono.extra.STATE");
                    intent.getIntExtra("com.belnono.extra.PLAYER_TYPE", 0);

                    // A broadcast whose state is missing or not a PlayerState name is ignored.
                    AudioService.PlayerState state;
                    try
                    {
                        state = AudioService.PlayerState.valueOf(stateName);
                    }
                    catch (IllegalArgumentException | NullPointerException e)
                    {
                        return;
                    }
                    // Preparing and Stopped reset the time to 0:00. Preparing and Playing show the
                    // pause button, and Paused and Stopped show play. Only Paused starts the
                    // blink; the other three stop it and force the time visible.
                    switch (state)
                    {
                        case Preparing:
                        {
                            // Show the current track title.
                            if (audioService != null)
                            {
                                // Preparing is the first point at which the new track's title is
                                // known, so the title is set here rather than waiting for a
                                // now-playing text broadcast.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        case Playing:
                        {
                            // Restores the title if needed, sets the time and restarts progress
                            // polling for the track that is now playing.
                            updateProgressDisplay();
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinkTask != null)
                            {
                                blinkTask.start();
                            }
                            break;
                        }
                        case Stopped:
                        {
                            // The seek bar is looked up here if it has not been found before; this
                            // is the only place it is looked up.
                            if (seekBar == null)
                            {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it holds something other than the
                            // no-track message, so that message stays visible after a stop.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }
                    // recyclerView is used without a null check here. It is assigned in onCreate,
                    // before onStart registers this receiver.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        // Make sure the current track/the loading track/the playing track is shown in the highlighted state.
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.belnono.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position extra defaults to 0 when it is missing, so the display then
                        // shows the start of the track.
                        int seekPos = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        int seekPos = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String playingText = intent.getStringExtra("com.belnono.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no-track message. When the service is
                    // stopped, new text is replaced by an empty title, unless the current title is
                    // null or already the no-track message.
                    if (playingText == null || playingText.length() == 0)
                    {
                        playingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            playingText = "";
                        }
                    }
                    setTrackTitle(playingText);
                }
                else if ("com.belnono.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.belnono.broadcast.ERROR".equals(action))
                {
                    // An error message replaces the title; a broadcast without a message leaves
                    // the title unchanged.
                    String errorMessage = intent.getStringExtra("com.belnono.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered and unregistered together with the other receivers in onStart and onStop.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belnono.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.belnono.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's outcomes. A load either delivers a list or triggers
     * expansion, and an expansion delivers a newly built list. The list itself is read from the
     * manager's static getCurrentPlaylist rather than from the intent.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belnono.Radio224262.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service list with the
                // old screen list. The service is resynced below only if it had no list or held
                // the same track set as the old list.
                boolean shouldSyncWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The loaded list takes the saved repeat mode and order.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                // Retrieve the loaded playlist from the PlaylistManager instance.
                // This value can be null.
                Playlist receivedPlaylist = Radio224262_PlaylistManager.getCurrentPlaylist();
                // A null list leaves the screen, the service and the saved file unchanged.
                if (receivedPlaylist != null)
                {
                    // Store playlist.
                    playlist = receivedPlaylist;
                    // Apply local settings.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    // applyPlaylist may already hand the list to the service. The explicit set
                    // below also covers the case where applyPlaylist returned early because the
                    // track sets differed.
                    applyPlaylist(playlist);
                    // Update the track list view.
                    updatePlaylistView();

                    // Saves the list just loaded, with the local repeat mode and order applied,
                    // through the manager's SAVE action.
                    savePlaylistFile();

                    if (shouldSyncWithService)
                    {
                        // Apply everything to the audio service instance.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the display against the new list, because isPlayingThisPlaylist
                    // may now give a different answer.
                    updateProgressDisplay();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.belnono.Radio224262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist was not loaded, so expand it.
                expandPlaylist();
            }
            else if ("com.belnono.Radio224262.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Follows the same steps as the load case, except that nothing is saved here;
                // expandPlaylist already asked the manager to save after expanding.
                boolean shouldSyncWithService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                // Retrieve the expanded playlist from the PlaylistManager instance.
                // This value can be null.
                Playlist receivedPlaylist = Radio224262_PlaylistManager.getCurrentPlaylist();
                if (receivedPlaylist != null)
                {
                    // Store playlist.
                    playlist = receivedPlaylist;
                    // Apply local settings.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    applyPlaylist(playlist);
                    // Update the track list view.
                    updatePlaylistView();

                    if (shouldSyncWithService)
                    {
                        // Apply everything to the audio service instance.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no list came back, so the refresh progress started by
                // expandPlaylist always stops on this broadcast.
                hideRefreshItem();
            }
            else if ("com.belnono.Radio224262.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.belnono.Radio224262.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local statusText hides the activity field of the same name; this branch
                // never touches the title text.
                String statusText = intent.getStringExtra("com.belnono.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    // Only an expansion failure is handled, by stopping the refresh progress that
                    // expandPlaylist started; other statuses are ignored.
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the transport and indicator buttons. Play, pause and stop send intents to the bound
     * service's class. Prev and next go to the service only when it is playing this list;
     * otherwise they just move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Update the service playlist to make sure the service is in sync.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    String actionName = audioService.getPlayAction();
                    Intent intent = new Intent(actionName, null, this, audioService.getClass());
                    // The service starts at the list's current index, or at 0 when there is no
                    // list; an index of -1 is passed through unchanged.
                    intent.putExtra("com.belnono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belnono.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingThisPlaylist also proves audioService is non-null before it is used
                // here.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Without a service playing this list, prev and next only move the highlighted
                    // row; nothing starts playing.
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
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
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
            else if (id == R.id.indicator_shuffle)
            {
                // Any order other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // The next repeat mode is one step on from the saved one, along the cycle OFF,
                // ONE_TRACK, ALL_TRACKS.
                switch (getRepeatMode())
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handles the track context menu. Groups 1 to 4 and 6 are the ones onCreateTrackMenu adds, and
     * any unhandled group goes to the base class. Handled groups return true even when their flag
     * is off and nothing happened.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item)
    {
        // The item ID carries the position of the list row item.
        // An invalid item is an unknown item.
        int position = item.getItemId();
        // An item ID of -1 goes to the base class before its group is examined.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        // The group is the menu group ID which is used as an action identifier.
        switch (item.getGroupId())
        {
            case 1:
            {
                // The sound actions need write-settings access first. With it they go straight to
                // the storage-permission step; without it, requestWriteSettingsPermission stores
                // the action and row, and onActivityResult resumes from there.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveTrackWithPermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveTrackWithPermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveTrackWithPermission(3, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4:
            {
                if (shareEnabled)
                {
                    // Set up an intent to share what is being listened to.
                    Intent shareIntent = null;
                    // The share text comes from the selected row's item. When that text is empty,
                    // the station name is shared instead; without a list or an item, an error
                    // toast is shown and nothing is shared.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String shareText = getNowPlayingText(audioItem);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppUtils.stationName(this, stationNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                    // Allow the user to choose whatever application will receive the text.
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Stores the item for onPrepareDialog, which starts the info lookup when
                        // dialog 3, the progress dialog, is prepared.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Only downloadable, non-live items are cached. The connected service is
                        // called directly; otherwise an AudioCacheService DOWNLOAD intent carries
                        // the URI and the autoplay flag, which is true for this group.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            Intent intent;
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                intent = new Intent("com.belnono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belnono.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            }
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            Intent intent;
                            if (audioCacheService != null)
                            {
                                // Same as group 11 except that autoplay is off, and no analytics
                                // event name is built.
                                audioCacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                intent = new Intent("com.belnono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belnono.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling needs the connected cache service; unlike download and delete, there
                // is no intent fallback.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            {
                // Select the track in the list view.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15:
            {
                // Select the track in the list view.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause (group 16) and stop (group 17) apply only to the row the service is
                    // currently playing from this list; any other row is consumed without effect.
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String actionName = audioService.getPauseAction();
                        Intent intent = new Intent(actionName, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        String actionName = audioService.getStopAction();
                        Intent intent = new Intent(actionName, null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean purged = false;
                    // For the row that is playing, playback is reset before its cached length is
                    // set to 0. Other rows only need the length reset, which requires the cache
                    // service. The rows are redrawn only when a purge happened.
                    boolean itemPlaying = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                    if (itemPlaying)
                    {
                        // Stop the audio service from trying to play anything.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setLength(playlist.getUri(position), 0);
                        }
                        purged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setLength(playlist.getUri(position), 0);
                        purged = true;
                    }

                    if (purged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        Intent intent;
                        if (audioCacheService != null)
                        {
                            // Deleting falls back to an AudioCacheService DELETE intent when the
                            // cache service is not connected.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.belnono.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Reached by every handled group, so the menu event counts as consumed.
        return true;
    }

    /**
     * The order of steps matters: the controls are inflated from the stub before the buttons are
     * looked up, recyclerView exists before any playlist is shown, and saved state is restored
     * before deciding whether to load, expand or build the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio224262_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            // With NO_ID the inflated view keeps whatever ID its layout root declares instead of
            // taking an ID from the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // onClick tells these views apart by their IDs.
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

        // recyclerView is used without null checks here and in several handlers, so the layout
        // must provide this ID.
        recyclerView = findViewById(R.id.recycler);
        // If all item view heights are the same, this can help perf.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 means it has not been looked up yet.
        if (stationNameId == -1)
        {
            stationNameId = AppUtils.getStationNameId(this);
        }

        boolean resumingTrackInfo = false;

        // The keys read here mirror those written in onSaveInstanceState, including
        // "LastBad7Html", so renaming a key on one side requires the same change on the other.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running when the state was saved; this
            // forces an immediate playlist load (maximum age 0) below.
            if (pendingTrackItem != null)
            {
                resumingTrackInfo = true;
            }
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
                // Restoring the title before the service binds keeps the last text visible until a
                // broadcast replaces it.
                setTrackTitle(statusText);
            }

            // playlistExpandable is recomputed below when the manager is idle, and
            // needRefreshAction is then set to true if the list is expandable; progressPending
            // keeps its saved value.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;
        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // nothing new is started. Otherwise expandable lists are loaded through the manager, and
        // fixed lists are built right here on the main thread.
        if (!Radio224262_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio224262_track_types, R.array.Radio224262_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Passes a maximum age of 0 as the manager's MAX_AGE_MILLISECS extra while the
                // track info dialog is showing or being fetched; otherwise it passes one day
                // (86,400,000 ms).
                loadPlaylist(showingTrackInfo || resumingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Must match the URI set in expandPlaylist so isSameAs treats both builds as
                // the same list.
                builder.source = "Radio224262/radio_playlist_771434_700909_224262";
                // Builds the list from the same files, titles, descriptions and types arrays that
                // expandPlaylist hands to the manager.
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Radio224262_track_files, R.array.Radio224262_track_titles, R.array.Radio224262_track_descriptions, R.array.Radio224262_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.playbackOrder = getPlaylistMode();
                // Repeat starts OFF here, while the playback order comes from the saved
                // preference.
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.className = getClass().getName();
                // The list is shown at once. With pendingAutoPlay just cleared, updatePlaylistView
                // does not start playback.
                playlist = trackBuilder.build();
                updatePlaylistView();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, the expandable flag is computed here
            // because no saved state supplied it; after a recreation the saved values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio224262_track_types, R.array.Radio224262_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio224262_PlaylistManager.isExpanding(this))
            {
                // Shows refresh progress, or records the request in progressPending if the menu
                // has not been built yet.
                showRefreshItem();
            }
        }

        // Pass hardware volume key strokes to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, findViewById(R.id.contentAdLayout));

        // Orientation-based behavior.

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the text color from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Uses the managed-dialog API. Id 2 is the track info dialog and id 3 the indeterminate
     * progress dialog shown while info is being fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                // The view is kept in trackInfoView because onPrepareDialog fills it every time
                // the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int id)
                            {
                                // Clearing showingTrackInfo on OK or cancel stops
                                // onSaveInstanceState from saving the dialog's scroll offset, and
                                // stops onCreate from forcing an immediate playlist load.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog interrupts the running lookup and removes
                        // the dialog, so the next request creates a fresh one. With no task
                        // running, nothing is cleared here.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing enabled, the toolbar share item is forced to always show, with the share
        // icon; otherwise it is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured only when a refresh action is needed. A progress request
        // made before this point is replayed now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running track info lookup and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // If there is a still running request to get track info, cancel it before destroying the activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean consumedSelf = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The scroll position is saved before expansion replaces the list, so
                // updatePlaylistView can scroll back to it when PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                consumedSelf = true;
                break;
            }
            case R.id.goto_current_track:
            {
                // This item only shows a message; it never scrolls to a track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumedSelf = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    String actionName = audioService.getStopAction();
                    Intent intent = new Intent(actionName, null, this, audioService.getClass());
                    startService(intent);
                }
                consumedSelf = true;
                break;
            }
            case R.id.share:
            {
                // Builds the text from the service's now-playing title followed by the current
                // item's URI. For example, title "News" and URI "stream.mp3" give the listening_to
                // text for "News", then a space and "stream.mp3". A title that equals the no-track
                // message is left out.
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null)
                    {
                        if (nowPlaying.hasUri())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText += " ";
                            }
                            shareText += nowPlaying.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem current = playlist.getCurrentItem();
                    shareText = getNowPlayingText(current);
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppUtils.stationName(this, stationNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                consumedSelf = true;
                break;
            }
            // The shuffle choices do not set consumedSelf, so the base class also receives them.
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            }
            // The repeat choices need a playlist; without one they fall through to the base class
            // unhandled.
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumedSelf = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumedSelf = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumedSelf = true;
                }
                break;
            }
        }

        return consumedSelf || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position, player state and current index every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;

    }

    /**
     * Runs every time a managed dialog is shown. For id 2 it fills the info view from the
     * trackInfo fields; for id 3 it starts the lookup for pendingTrackItem. Preparing dialog 3 is
     * what launches the background task, so showDialog(3) triggers every info request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    // A missing or empty title shows the track_has_no_title text rather than
                    // hiding the row.
                    TextView line = trackInfoView.findViewById(R.id.title_text);
                    if (line != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            line.setText(trackInfoTitle);
                        }
                        else
                        {
                            line.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional section (artist, album, year, stream stats, description) shows
                    // its heading, divider and text together only when its text is non-empty, and
                    // hides all three otherwise.
                    View labelArtist = trackInfoView.findViewById(R.id.artist_heading);
                    View verticalLineArtist = trackInfoView.findViewById(R.id.artist_line);
                    line = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (labelArtist != null)
                        {
                            labelArtist.setVisibility(View.VISIBLE);
                        }
                        if (verticalLineArtist != null)
                        {
                            verticalLineArtist.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setText(trackInfoArtist);
                            line.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelArtist != null)
                        {
                            labelArtist.setVisibility(View.GONE);
                        }
                        if (verticalLineArtist != null)
                        {
                            verticalLineArtist.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                    }
                    View labelAlbum = trackInfoView.findViewById(R.id.album_heading);
                    View verticalLineAlbum = trackInfoView.findViewById(R.id.album_line);
                    line = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (labelAlbum != null)
                        {
                            labelAlbum.setVisibility(View.VISIBLE);
                        }
                        if (verticalLineAlbum != null)
                        {
                            verticalLineAlbum.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setText(trackInfoAlbum);
                            line.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelAlbum != null)
                        {
                            labelAlbum.setVisibility(View.GONE);
                        }
                        if (verticalLineAlbum != null)
                        {
                            verticalLineAlbum.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                    }
                    View labelYear = trackInfoView.findViewById(R.id.year_heading);
                    View verticalLineYear = trackInfoView.findViewById(R.id.year_line);
                    line = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (labelYear != null)
                        {
                            labelYear.setVisibility(View.VISIBLE);
                        }
                        if (verticalLineYear != null)
                        {
                            verticalLineYear.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setText(trackInfoYear);
                            line.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelYear != null)
                        {
                            labelYear.setVisibility(View.GONE);
                        }
                        if (verticalLineYear != null)
                        {
                            verticalLineYear.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                    }
                    View labelShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View verticalLineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                    line = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (labelShoutcast != null)
                        {
                            labelShoutcast.setVisibility(View.VISIBLE);
                        }
                        if (verticalLineShoutcast != null)
                        {
                            verticalLineShoutcast.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setText(trackInfoShoutcast);
                            line.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelShoutcast != null)
                        {
                            labelShoutcast.setVisibility(View.GONE);
                        }
                        if (verticalLineShoutcast != null)
                        {
                            verticalLineShoutcast.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                    }
                    View labelDescription = trackInfoView.findViewById(R.id.description_heading);
                    View verticalLineDescription = trackInfoView.findViewById(R.id.description_line);
                    line = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (labelDescription != null)
                        {
                            labelDescription.setVisibility(View.VISIBLE);
                        }
                        if (verticalLineDescription != null)
                        {
                            verticalLineDescription.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setText(trackInfoDescription);
                            line.setVisibility(View.VISIBLE);

                            // Apply the scroll back...
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the description just set has
                            // been laid out, restoring the offset saved across rotation.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (labelDescription != null)
                        {
                            labelDescription.setVisibility(View.GONE);
                        }
                        if (verticalLineDescription != null)
                        {
                            verticalLineDescription.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Live streams query stream statistics unless their URL already failed. Asset items
            // read metadata through a file descriptor from the app's assets. Everything else is
            // fetched remotely by URI.
            final AudioItem requestedItem = pendingTrackItem;
            if (requestedItem != null)
            {
                if (requestedItem.type.isLiveStream())
                {
                    // For a live stream, the item's URI is the address that gets queried.
                    String html = requestedItem.uri;
                    // False when this URL equals lastBadHtml, which the Shoutcast callback sets on
                    // error codes -1 and -3.
                    boolean notKnownBad = hasNewBadHtml(html);
                    if (notKnownBad)
                    {
                        pendingTrackItem = requestedItem;
                        Radio224262_ShoutcastInfoCallback callback = new Radio224262_ShoutcastInfoCallback(this, requestedItem);
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{html});
                    }
                    else
                    {
                        // Skip the lookup for a URL that already failed.
                        showTrackInfo(requestedItem, TrackInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = requestedItem;

                    Radio224262_TrackInfoCallback callback = new Radio224262_TrackInfoCallback(this, requestedItem);
                    if (requestedItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        AssetFileDescriptor afd = null;
                        try
                        {
                            String audioUri = requestedItem.uri;
                            // Asset paths are prefixed with the playlist folder when there is one;
                            // for example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName))
                            {
                                audioUri = folderName + "/" + audioUri;
                            }
                            afd = getAssets().openFd(audioUri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fallback is posted to the
                            // handler so it runs after this prepare call returns. It shows the
                            // dialog with only the item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Radio224262_AssetInfoFallback(this, requestedItem));
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;

                        task.execute(new String[]{requestedItem.uri});
                    }
                }
            }
            else
            {
                // There is no track to get the info for.
                if (handler != null)
                {
                    // Posted so it runs after this prepare call returns; it removes dialog 3 and
                    // shows a failure toast.
                    handler.post(new Radio224262_TrackInfoFailure(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the action codes passed to requestPermissions. They map to
     * RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4), so code 3 is
     * passed on as 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        boolean accepted;
        switch (requestCode)
        {
            case 1:
            {
                // An empty grantResults array counts as denied.
                accepted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (accepted)
                {
                    // The permission is granted. Resume saving audio item.
                    setTrackAsSound(pendingItemIndex, 1);
                }
                break;
            }
            case 2:
            {
                accepted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (accepted)
                {
                    setTrackAsSound(pendingItemIndex, 2);
                }
                break;
            }
            case 3:
            {
                accepted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (accepted)
                {
                    setTrackAsSound(pendingItemIndex, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, granted or not, so a later result can never resume a
        // stale row.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Coming back from a stop, an expandable list is expanded again if the manager last
        // reported EXPANDED, or reloaded with a one-day age limit if it reported SAVED. Any other
        // status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio224262_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as retained through a configuration change; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup is waiting, which makes onCreate force an
        // immediate load after recreation.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is saved, and onCreate reads the default of 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service and registers the three receivers. onStop reverses each step, and
     * the null and flag checks stop a repeated onStart from binding or registering twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        if (!serviceBound && !serviceBindRequested)
        {
            // Playback service.
            serviceBindRequested = true;
            String action = "com.belnono.audio.action.START";
            Intent intent = new Intent(action, null, this, AudioService.class);
            // Preselect the player type that will be used by this activity.
            intent.putExtra("com.belnono.extra.PLAYER_TYPE", 3);
            // Binding alone does not start playback; the PLAY action is sent only by onClick and
            // playTrack.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belnono.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belnono.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belnono.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belnono.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belnono.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belnono.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belnono.Radio224262.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belnono.Radio224262.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belnono.Radio224262.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belnono.Radio224262.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belnono.Radio224262.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Shows the current state right away when audioService is still set from an earlier
        // connection; otherwise the connection callback does it.
        updateProgressDisplay();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Local changes to an expandable list are saved on stop, unless the manager is already
        // saving or expanding.
        if (playlistExpandable)
        {
            // Apply local changes on the playlist to the saved playlist file.
            if (!Radio224262_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null)
        {
            // Cancelling with interruption lets the task's per-item isCancelled check stop further
            // cache updates.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Stop monitoring the playback service state.
        // A bind that has not connected yet, or whose service disconnected, is released too.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            // Unregistering on stop means broadcasts sent while the screen is hidden are not
            // received; onStart's updateProgressDisplay catches the display up afterwards.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next lookup after a restart finds them again;
        // timeCurrentView is kept.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears progressPending.
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int generalBarColor, int secondaryColor)
    {
        // A value of -1 for either color means no swatch value. generalBarColor paints the
        // controls strip, and secondaryColor becomes the control text color.
        if (generalBarColor != -1)
        {
            toolbarColor = generalBarColor;
            // The controls container is looked up by the stub's ID; if no view has that ID, only
            // the theme colors are applied.
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void savePlaylistFile()
    {
        // The list reaches the manager through its static setCurrentPlaylist before the SAVE
        // intent starts; the intent itself carries only the file name.
        String actionName = "com.belnono.Radio224262.PlaylistManager.action.SAVE";
        Intent intent =
                new Intent(actionName, null, this, Radio224262_PlaylistManager.class);
        intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224262_playlist.json");
        Radio224262_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Writes the order to both the screen list and the service list, which may be different
     * objects, then saves it under PLAYLIST_MODE so getPlaylistMode prefers it from then on.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder mode, String message)
    {
        if (playlist != null)
        {
            playlist.playbackOrder = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.playbackOrder = mode;
        }

        // Save the new mode as a persistent preference.
        SharedPreferences preferences = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty message, as the options-menu path passes, changes the mode without a
        // toast.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service receives the mode first, then this screen's list, and the mode is persisted for
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Save the new mode as a persistent preference.
        SharedPreferences preferences = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Asks the manager to load the saved JSON list. PlaylistManagerReceiver handles
     * PLAYLIST_LOADED by adopting the list and PLAYLIST_NOT_LOADED by calling expandPlaylist.
     */
    private void loadPlaylist(long maxExpandableAgeInMilliseconds)
    {
        String actionName = "com.belnono.Radio224262.PlaylistManager.action.LOAD";
        Intent intent =
                new Intent(actionName, null, this, Radio224262_PlaylistManager.class);
        intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224262_playlist.json");
        intent.putExtra("com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpandableAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Accepts only the three RingtoneManager type constants; any other value throws
     * IllegalArgumentException. Callers must therefore pass converted types, not the 1 to 3 menu
     * action codes, since action code 3 is not TYPE_ALARM.
     */
    private String getSoundTypeName(int audioType)
    {
        String typeName = null;
        switch (audioType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + audioType);
            }
        }
        return typeName;

    }

    /**
     * Pause is shown only when the caller reports playing and the service is playing this list. In
     * every other case play is shown; for example, updatePlayPauseButtons(true) while the service
     * plays another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Make sure that the right button is shown.
        boolean display = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (display)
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
            if (display)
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
     * "Radio".toLowerCase() + "_event" always gives "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    // Private variables.

    private CacheSyncTask cacheSyncTask;

    /**
     * Walks the playlist in the background and brings each item's cache record in line with the
     * cache settings and with playback. It clears flags on items whose file is not being kept,
     * starts queued downloads when auto-download is on, and stops PLAYING or STREAMING records
     * that are not current. It also marks the current item PLAYING, STREAMING or PAUSED, and
     * onPostExecute refreshes the rows if anything changed.
     */
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The owning activity; the task reads its playlist, both services and recyclerView through
         * this field.
         */
        Radio224262 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean keepCacheSettings = CacheSettings.isAutoDeleteEnabled();
                boolean preCacheSettings = CacheSettings.isAutoDownload();
                if (activity.audioService != null)
                {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // If the current playlist is not the service's playlist, there can be no current track.
                    AudioItem currentTrack = isServicePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop stops it
                    // between items.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            // When the service plays another list, currentTrack is the empty item,
                            // so no row counts as current.
                            boolean current = audioItem.isSameAs(currentTrack);
                            if (activity.audioCacheService.isLoaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged)
                                {
                                    boolean keepFlag = false;
                                    // A flag survives only when auto-delete is enabled and the
                                    // cached file still exists on disk.
                                    if (keepCacheSettings && activity.hasCachedFile(uri))
                                    {
                                        keepFlag = true;
                                    }
                                    if (!keepFlag)
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on. In
                                // that case the else branch is skipped, so a queued item is never
                                // reset to STOPPED.
                                if (preCacheSettings && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        // If the item is enqueued for caching and it is not live,
                                        // do the caching operation.
                                        activity.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                }
                                else
                                {
                                    boolean cacheActive = cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING;
                                    // A PLAYING or STREAMING record on any item other than the
                                    // service's current one is reset to STOPPED.
                                    if (cacheActive &&
                                            (!isServicePlaylist || !current))
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // This check sits outside the isLoaded test, so the current item's
                            // status is set even when isLoaded returned false.
                            if (isServicePlaylist && current)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the flag clean-up runs, and cache states are left as
                    // they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isLoaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged)
                                {
                                    boolean keepFlag = false;
                                    if (keepCacheSettings)
                                    {
                                        if (activity.hasCachedFile(uri))
                                        {
                                            keepFlag = true;
                                        }
                                    }
                                    if (!keepFlag)
                                    {
                                        activity.audioCacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Boolean updated)
        {
            // A cancelled task leaves the list untouched; only a reported change triggers a full
            // adapter refresh.
            if (!isCancelled())
            {
                if (updated && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        // Make sure the current track/the loading track/the playing track is shown in the highlighted state.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Builds an empty list with the same source, expand mode, order, repeat mode and class name as
     * the direct build in onCreate, and hands it to the manager. The extras name the track files,
     * titles, descriptions and types arrays, give the JSON file name, and ask for a save after
     * expanding.
     */
    private void expandPlaylist()
    {
        final String actionName = "com.belnono.Radio224262.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(actionName, null, getApplicationContext(), Radio224262_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.source = "Radio224262/radio_playlist_771434_700909_224262";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = getClass().getName();
        // The template list reaches the manager through its static slot, not through the intent.
        Radio224262_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belnono.PlaylistManager.extra.FILES_RES_ID", R.array.Radio224262_track_files);
        intent.putExtra("com.belnono.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio224262_track_titles);
        intent.putExtra("com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio224262_track_descriptions);
        intent.putExtra("com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio224262_track_types);
        intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224262_playlist.json");
        intent.putExtra("com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The progress started here is stopped by hideRefreshItem on PLAYLIST_EXPANDED, on an
        // ERROR_EXPANDING status or in onStop.
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its list. It then scrolls to the row
     * saved by savePlaybackState (0 if none) and finally runs any pending autoplay.
     */
    private void updatePlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio224262));
            }
            else
            {
                TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay starts track 0 when the service is stopped, or when it is paused on a
            // different list; a service paused on this list stays paused. The flag is cleared
            // either way.
            if (pendingAutoPlay && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The order saved by setPlaylistMode comes first; without one, the list's own order.
     */
    private Playlist.PlaybackOrder getPlaylistMode()
    {
        String saved = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
        Playlist.PlaybackOrder currentMode = saved != null ? Playlist.PlaybackOrder.valueOf(saved) : null;

        if (currentMode == null)
        {
            if (playlist != null)
            {
                currentMode = playlist.playbackOrder;
            }
            else if (audioService != null && audioService.getPlaybackOrder() != null)
            {
                currentMode = audioService.getPlaybackOrder();
            }
            else
            {
                currentMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return currentMode;
    }

    /**
     * The repeat mode saved by setRepeatMode, OFF until one is saved.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Selects position in the screen list. If the adapter has an item there and the service is
     * bound, the service adopts the list and receives a PLAY intent with TRACK_INDEX. Without a
     * service nothing plays, but the selection stays.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;
        // The adapter, not the playlist field, decides whether the position holds an item that can
        // be played.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                String actionName = audioService.getPlayAction();
                Intent intent = new Intent(actionName, null, this, audioService.getClass());
                intent.putExtra("com.belnono.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes updateProgressDisplay write the now-playing
                // title again.
                trackTitleView = null;
                // When not bound, the same PLAY intent is also used to bind, and the connection
                // callback refreshes the display.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateProgressDisplay();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible) in the activity-private
     * preferences that updatePlaylistView reads. With a list, it also stores the player state name
     * and the current index. Nothing is saved without a layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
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

    /**
     * If the menu item does not exist yet, the request is kept in progressPending and replayed by
     * onCreateOptionsMenu; once the item is expanded, the flag is cleared.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even without a menu item, so a later menu build does not show
     * stale progress.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * With a title, the text is the title, then the non-empty artist, album and year in
     * parentheses joined by ", ", then a space and the URI if the item has one. For example, title
     * "Song", artist "Band" and year "1999" with no album give "Song (Band, 1999)". The result is
     * always wrapped in the listening_to string, even when it is empty.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String playingText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                playingText = title;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveMeta = false;
                boolean artistAvailable = false;
                boolean albumAvailable = false;
                boolean yearAvailable = false;
                if (artist != null && artist.length() > 0)
                {
                    artistAvailable = true;
                }
                if (album != null && album.length() > 0)
                {
                    albumAvailable = true;
                }
                if (year != null && year.length() > 0)
                {
                    yearAvailable = true;
                }
                if (artistAvailable || albumAvailable || yearAvailable)
                {
                    haveMeta = true;
                }
                if (haveMeta)
                {
                    playingText += " (";
                    if (artistAvailable)
                    {
                        playingText += artist;
                        if (albumAvailable)
                        {
                            playingText += ", " + album;
                        }
                        if (yearAvailable)
                        {
                            playingText += ", " + year;
                        }
                        // Artist, Album, Year
                        // Artist, Album
                        // Artist, Year
                        // Artist
                    }
                    else if (albumAvailable)
                    {
                        playingText += album;
                        if (yearAvailable)
                        {
                            playingText += ", " + year;
                        }
                        // Album, Year
                        // Album
                    }
                    else if (yearAvailable)
                    {
                        playingText += year;
                        // Year
                    }
                    playingText += ")";
                }

                if (audioItem.hasUri())
                {
                    if (playingText.length() > 0)
                    {
                        playingText += " ";
                    }
                    playingText += audioItem.uri;
                }
            }
            else
            {
                // An item without a title falls back to its raw URI, or to empty text when that is
                // missing as well.
                String fileOrUrl = audioItem.uri;
                if (fileOrUrl != null && fileOrUrl.length() > 0)
                {
                    playingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, playingText);
    }

    // Shows the track info dialog once the stream statistics are known.
    void showTrackInfo(final AudioItem item, final TrackInfo stats)
    {
        // The task and item are cleared at once on the calling thread. The dialog work is posted
        // to the main-thread handler, so it runs on the UI thread whichever thread calls this.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed first and the fields are filled next; dialog
                    // 2 is shown last, so onPrepareDialog reads the new values with the scroll
                    // reset to the top.
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo stats)
    {
        // Compared by identity with TrackInfo.empty(), so only that exact instance means no stats.
        // With stats, the stream's song title goes under the item title after a blank line, and
        // status, listener counts, peak, maximum and bitrate fill the stream section one per line.
        if (stats != null && stats != TrackInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(stats.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners),
                            Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(lineSeparator).append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so those sections stay hidden for stream
        // info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // True when the URL differs from the last one whose stats lookup failed.
    private boolean hasNewBadHtml(String url)
    {
        // A null URL also returns false, so no stream lookup starts for it.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean hasCachedFile(String uri)
    {
        // Checks for the file on disk at the cache service's path for this URI. It returns false
        // when the cache service is not connected or the URI is null or empty.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * audioType is the menu action code (1 ringtone, 2 notification, 3 alarm) and is stored with
     * the row so a permission result can resume the save. With storage permission already granted,
     * the code is converted to the RingtoneManager type and the save starts at once.
     */
    private void saveTrackWithPermission(int audioType, int position)
    {
        pendingPermissionRequest = audioType;
        pendingItemIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Shows the app's explanation first when the system asks for one. Its OK button then
            // requests the permission, using the stored action code as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The user has denied this permission in the past.
                // Show a dialog with a rationale for requesting the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The listener runs later, so it reads pendingPermissionRequest,
                                // which still holds audioType unless another request replaced it.
                                ActivityCompat.requestPermissions(Radio224262.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            // Cancel, and any other button value, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            }
            else
            {
                // Request the permission directly, showing the system dialog.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, audioType);
            }
        }
        else
        {
            // The permission has already been granted.
            switch (audioType)
            {
                case 1:
                {
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Stores the action and row, then asks through a confirm dialog before opening the system
     * write-settings screen with request code 50; onActivityResult resumes the save from there.
     */
    private void requestWriteSettingsPermission(int audioType, int position)
    {
        pendingPermissionRequest = audioType;
        pendingItemIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens for this fixed package name, which must equal
                        // the app's own package for the toggle to apply to it.
                        String packageName = "com.belnono";
                        Uri uri = Uri.parse("package:" + packageName);
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Only a PHONE_TYPE_NONE report counts as no telephony; a null TelephonyManager counts as
     * having it.
     */
    private boolean hasTelephony()
    {
        boolean canSetRingtone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                canSetRingtone = false;
            }
        }
        return canSetRingtone;
    }

    /**
     * Requires mounted external storage, a list, a valid row and a non-live item; ringtones also
     * need telephony. On success, the item, the list's folder and the type go to
     * SetRingtoneService. soundType must be a RingtoneManager type, because the error messages
     * pass it to getSoundTypeName.
     */
    private void setTrackAsSound(int position, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem audioItem = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belnono.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.belnono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belnono.SetRingtoneService.RINGTONE_TYPE", soundType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Settings.System.canWrite is called only on API 23 and later; earlier versions are treated as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Reuses one Toast and replaces its text, so repeated calls show only the newest message.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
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
     * OK and Cancel share one click listener, which tells them apart by the which value;
     * dismissing with back or an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * True only when both exist and the service holds a list with the same tracks according to
     * isSameAs, which need not be the same object. Nearly all broadcast handling depends on this
     * result.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The pending action code 1 to 3, or -1 when no save is waiting; it also serves as the
     * permission request code.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Null while unregistered. onStart creates and registers each receiver only when it is null,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The last URL whose statistics lookup failed. It is volatile so a write from the Shoutcast
     * callback is seen by the UI thread, and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * The item whose info is being fetched. It is package-visible so the callback classes can
     * clear it, and it is saved across recreation as a Parcelable.
     */
    AudioItem pendingTrackItem;
    /**
     * The track info dialog's contents and scroll offset. setTrackInfo and the callback classes
     * write them, onPrepareDialog reads them, and all are saved in onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while dialog 2 is up; it controls whether the scroll offset is saved and forces an
     * immediate playlist load after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup; it is cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoJob trackInfoTask;

    /**
     * -1 until onCreate resolves it through AppUtils; it is used for the station-name share text.
     */
    private int stationNameId = -1;
    /**
     * The last toolbar swatch color, painted on the controls strip.
     */
    private int toolbarColor;

    /**
     * Starting colors, used until applyThemeColors replaces them.
     */
    private int themeTextColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Set in onCreate; CacheSyncTask reaches it through its activity field.
     */
    protected RecyclerView recyclerView;

    // TrackItems-related
    protected LinearLayoutManager layoutManager;
}
