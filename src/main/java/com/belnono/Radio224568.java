/*
 * An Android activity that shows one radio station's track list, binds to an audio service to play
 * it, and mirrors the service's state in the play and pause buttons, the title line and the
 * elapsed time. At creation it either builds a fixed playlist from resource arrays or asks a
 * playlist manager service to load or expand one; the manager answers by broadcast, and
 * PlaylistManagerReceiver installs the result, hands it to the audio service and refreshes the
 * list. onStart binds the service and registers three receivers, and onStop unbinds, unregisters
 * them and saves an expandable playlist. Ringtone-type context actions pass through a
 * settings-permission step and a storage-permission step, with pendingRequestCode and
 * pendingTrackIndex carrying the choice across dialogs and results. Track details are fetched by
 * background tasks behind progress dialog 3 and then shown in info dialog 2.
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

public class Radio224568 
	extends AndromoActivity 
	implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener 
{
	private static boolean autoStartEnabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable is the only
	 * use in this class.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Stays -1 until onCreate resolves it through AppUtils.getStationNameId; the share actions use
	 * it to name the station when no track text exists.
	 */
	int stationNameId;

	/**
	 * Set only by onToolbarSwatchReady when it gets a default colour other than -1, and then
	 * painted as the music controls background.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * with the instance state, and the Stopped and NOW_PLAYING_TEXT_CHANGED handling compares it
	 * with the no_track string.
	 */
	private String statusText;

	/**
	 * May be replaced by the service's own instance when the two are the same playlist, so later
	 * index and mode changes then affect both.
	 */
	private Playlist playlist;
	/**
	 * Set on connect and cleared in onDestroy, but kept across onStop; every use checks for null
	 * because it can be missing at any point.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCache audioCache;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheRefreshTask cacheTask;

	/**
	 * Item whose details progress dialog 3 is waiting for. It is saved as a parcelable so the
	 * fetch can restart after the activity is recreated.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch for track details, kept so onDestroy and the progress dialog's cancel can
	 * stop it.
	 */
	TrackInfoJob trackInfoTask;
	/**
	 * URI of the last live stream whose details fetch ended with code -1 or -3; isNewHtml skips
	 * fetching that URI again. Volatile, so a write is seen by any thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True while info dialog 2 is meant to be shown; cleared by its OK and cancel handlers, and
	 * saved so the dialog comes back after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog; reset to 0 whenever fresh details arrive.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * True between onServiceConnected and a disconnect or onStop; together with bindRequested it
	 * keeps onStart from binding twice.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	/**
	 * Set whenever bindService is called and cleared only in onStop, so a bind still pending or
	 * disconnected is still released there.
	 */
	private boolean bindRequested;
	/**
	 * Whether the playlist comes from the manager service rather than fixed resources; it decides
	 * the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track plays once the service connects or the list refreshes; onCreate
	 * sets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Records a refresh spinner that was asked for before the options menu existed, so
	 * onCreateOptionsMenu can show it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; without it onCreateOptionsMenu removes the item.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 when nothing is pending; otherwise 1, 2 or 3 for ringtone, notification or alarm,
	 * matching the context menu group ids.
	 */
	private int pendingRequestCode;
	/**
	 * Row position for the pending ringtone-type action, or -1.
	 */
	private int pendingTrackIndex;

	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlayerMode streamMode;

	/**
	 * Button and text views are looked up lazily; trackTitleView and progressBar are nulled in
	 * onStop and found again on next use.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the menu is created, or whenever the refresh item was removed from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * One toast is reused so quick repeated toggles replace the text instead of queueing several
	 * toasts.
	 */
	private Toast toast;
	
	/**
	 * Overwritten by applyToolbarColor, which onCreate calls at its end.
	 */
	private int textColor;
	private int tintColor;

	/**
	 * Set in the constructor: ringtone, notification and alarm entries off, share entry and share
	 * action on.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareActionEnabled;
	/**
	 * Flipped on every blink run; it decides whether the next run shows or hides the time view.
	 */
	private boolean blinkVisible;
	/**
	 * Created in the constructor with no looper argument, so it posts to the looper of the thread
	 * that constructs the activity.
	 */
	private final Handler handler;

	/**
	 * -1 until onCreate reads the display's rotation.
	 */
	private int rotation;

	/**
	 * On connect, reconciles the service's playlist with this activity's one: a service without a
	 * playlist gets ours, a matching one replaces ours, and a different one is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// serviceRef.get() can yield null, which is why the service is checked before each use
			// below.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;

			// Returns early unless the service already holds this playlist.
			updateNowPlaying();

			if (audioService != null)
			{
				// A service paused on this playlist stops the time from blinking, as the Paused
				// broadcast does.
				if (isPlayingThisPlaylist())
				{
					AudioService.PlayerState playerState = audioService.getPlayerState();

					if (playerState == AudioService.PlayerState.Paused)
					{
						if (blinkHelper != null)
						{
							blinkHelper.stop();
						}
					}
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					// An empty service playlist counts as none, so the service is given ours but
					// not told to play.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						// Initialize the service to the current playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else if (playlist.isSameAs(servicePlaylist))
					{
						// Adopts the service's instance so the activity and service share the
						// current index and player state.
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// The adapter must show the service's instance too, or the row
						// highlighting would follow the old object.
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}

					// Plays the first row once a service exists; the flag is cleared so a later
					// reconnect does not play again.
					if (pendingAutoPlay)
					{
						playTrack(0);
						pendingAutoPlay = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// bindRequested stays true, so onStart will not bind again but onStop still unbinds.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;

			// Points the cache service at this station's own data file.
			cacheService.switchCache("Radio224568_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// audioCache only lives while the cache service connection is up.
			audioCache = null;
		}
	};
	/**
	 * Each run shows the time view when blinkVisible is true and hides it otherwise, then flips
	 * the flag, so successive runs alternate.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() 
	{
		@Override 
		public final void run() 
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
	});
	/**
	 * Reads the service position and shows it; a position of -1 shows "0:00". It posts itself
	 * again after 1000 ms only while the service reports playing, so the loop ends on its own once
	 * playback stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (progressBar != null)
			{
				int playerPosition = audioService.getPosition();

				// -1 from getPosition means there is no position to show.
				if (playerPosition != -1)
				{
					progressBar.setProgress(playerPosition);
					setTimeText(TimeFormatter.format(playerPosition));
				}
				else
				{
					progressBar.setProgress(playerPosition);
					setTimeText("0:00");
				}

				// Keep UI up to date
				if (audioService.isPlaying())
				{
					// Posted on the seek bar when one exists, otherwise on the time view below.
					progressBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				int playerPosition = audioService.getPosition();

				if (playerPosition != -1)
				{
					setTimeText(TimeFormatter.format(playerPosition));
				}
				else
				{
					setTimeText("0:00");
				}

				// Keep UI up to date
				if (audioService.isPlaying())
				{
					// setTimeText just above looks up currentTimeView when it was not yet cached.
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}

		}
	};

	// Broadcast receiver for audio service
	public class AudioServiceReceiver 
		extends BroadcastReceiver 
	{
		/**
		 * Mirrors service broadcasts in the controls; every broadcast is ignored unless the
		 * service holds this activity's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.belnono.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.belnono.extra.STATE");
				// A broadcast whose state name is missing or unknown is ignored.
				AudioService.PlayerState playerState;
				try
				{
					playerState = AudioService.PlayerState.valueOf(stateName);
				}
				catch (IllegalArgumentException | NullPointerException e)
				{
					return;
				}

				// Each state sets the play and pause buttons and the blinking of the time view;
				// the list is redrawn afterwards in every case.
				switch (playerState)
				{
				// Stopped resets the bar and time, shows the play button and blinks the time. The
				// title is cleared unless it already shows the no_track message, which stays
				// visible.
				case Stopped:
					if (progressBar == null)
					{
						progressBar = findViewById(R.id.seekbar);
					}
					if (progressBar != null)
					{
						progressBar.setProgress(0);
					}

					setTimeText("0:00");
					updatePlayButtons(false);

					if (blinkHelper != null && currentTimeView != null)
					{
						blinkHelper.start();
			            currentTimeView.setVisibility(View.VISIBLE);
					}

					if (statusText != null)
					{
						if (!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;
				// Preparing shows the service's now-playing text and the pause button and resets
				// the time to "0:00" until positions arrive.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayButtons(true);

					if (blinkHelper != null && currentTimeView != null)
					{
						blinkHelper.start();
			            currentTimeView.setVisibility(View.VISIBLE);
					}

					if (progressBar != null)
					{
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// Playing refreshes title and time from the service and restarts the progress loop
				// through updateNowPlaying.
				case Playing:

					updateNowPlaying();
					updatePlayButtons(true);

					if (blinkHelper != null && currentTimeView != null)
					{
						blinkHelper.start();
			            currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused keeps the time steady by stopping the blink.
				case Paused:

					updatePlayButtons(false);

					if (blinkHelper != null)
					{
						blinkHelper.stop();
					}
					break;
				}

				// Update play status icons in list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				// Redraws every row so the play-status icons follow the new state.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.belnono.broadcast.POSITION_CHANGED".equals(action))
			{
				// Current track position changed, update UI

				if (progressBar != null)
				{
					// A missing position extra counts as 0, which shows as the start of the track.
					int playerPosition = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);

					progressBar.setProgress(playerPosition);
					setTimeText(TimeFormatter.format(playerPosition));
				}
				else
				{
					int playerPosition = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(playerPosition));
				}
			}
			else if ("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text turns into the no_track message. While the service is stopped and
				// the title is not already that message, the text is blanked: stopped with
				// statusText "Song" and new text "Song" leaves an empty title.
				String text = intent.getStringExtra("com.belnono.extra.NOW_PLAYING_TEXT");

				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
				}

				setTrackTitle(text);
			}
			else if ("com.belnono.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.belnono.broadcast.ERROR".equals(action))
			{
				// Error messages take the title line; a broadcast without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.belnono.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Broadcast receiver for ringtone service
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

	// Broadcast receiver for audio cache service
	public class AudioCacheServiceReceiver 
		extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Broadcast receiver for playlist manager service
	public class PlaylistManagerReceiver 
		extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Handles the manager's answers to LOAD, EXPAND and SAVE requests. Loaded and expanded
			// playlists both take the saved repeat mode and order, go to the service and refresh
			// the list.
			String action = intent.getAction();

			if ("com.belnono.Radio224568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares against the old
				// playlist: the service gets the new one only if it had none or held the old one.
				boolean serviceOwnsPlaylist = false;

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
					{
						serviceOwnsPlaylist = true;
					}
				}

				// A loaded playlist takes the saved repeat mode and the order from getPlaylistMode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaylistMode();

				// The manager hands over its playlist through a static getter; a null result
				// leaves the current playlist in place.
				Playlist loadedPlaylist = Radio224568_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					// Keeps the service's current track as the current row of the new playlist,
					// where it can be found.
					restoreServicePlaylist(playlist);

					refreshList();

					// Writes the freshly loaded playlist, with its new modes, back to the
					// manager's file.
					savePlaylist();

					if (serviceOwnsPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Title, time and buttons are refreshed only if the service holds this
					// playlist.
					updateNowPlaying();

					if (audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							AudioService.PlayerState playerState = audioService.getPlayerState();

							if (playerState == AudioService.PlayerState.Paused)
							{
								if (blinkHelper != null)
								{
									blinkHelper.stop();
								}
							}
						}
					}
				}
			}
			else if ("com.belnono.Radio224568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is built again from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.belnono.Radio224568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same install steps as for a loaded playlist but without savePlaylist, since
				// expandPlaylist already asks the manager to save after expanding.
				boolean serviceOwnsPlaylist = false;

				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.isSameAs(playlist))
					{
						serviceOwnsPlaylist = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder playbackOrder = getPlaylistMode();

				Playlist expandedPlaylist = Radio224568_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playbackOrder;

					restoreServicePlaylist(playlist);

					refreshList();

					if (serviceOwnsPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Stops the refresh spinner even when the manager produced no playlist.
				hideRefreshItem();
			}
			else if ("com.belnono.Radio224568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.belnono.Radio224568.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING stops the spinner; other status names are ignored.
				String status = intent.getStringExtra("com.belnono.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws on a status name that is not a PlaylistStatus constant.
					PlaylistStatus statusCode = PlaylistStatus.valueOf(status);

					switch (statusCode)
					{
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Sets the defaults the rest of the class relies on, including -1 for the fields that mean
	 * "not set yet".
	 */
	public Radio224568()
	{
		serviceBound = false;
		cacheBound = false;
		bindRequested = false;
		ringtoneMenuEnabled = false;
		notificationMenuEnabled = false;
		alarmMenuEnabled = false;
		shareMenuEnabled = true;
		shareActionEnabled = true;
		blinkVisible = false;
		handler = new Handler();
		// -1 marks the rotation, station name and pending permission fields as not yet set.
		rotation = -1;
		stationNameId = -1;
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		streamMode = PlayerMode.STREAM;
		toast = null;
		// Placeholders until applyToolbarColor runs at the end of onCreate.
		textColor = 0xdfffffff;
		tintColor = 0xdfffffff;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share and "listening to" text. Title "Song", album "A" and year "1999" with a URI
	 * give "Song (A, 1999) " followed by the URI, passed through the listening_to string. A null
	 * item, or one without title and URI, gives an empty text, so callers use the station name.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";

		if (item != null)
		{
			String trackTitle = item.title;

			if (trackTitle != null && trackTitle.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				// Empty strings count as missing, the same as null.
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				nowPlaying = trackTitle;

				// Title "Song" with artist "Band" and year "1999" but no album gives "Song (Band,
				// 1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					// Title followed by "(album, artist, year)", leaving out what's missing
					nowPlaying += " (";

					if (hasAlbum)
					{
						nowPlaying += album;

						if (hasArtist)
						{
							nowPlaying += ", " + artist;
						}

						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasArtist)
					{
						nowPlaying += artist;

						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				// The URI follows after a space, so "Song (A)" with a URI becomes "Song (A) " plus
				// the URI.
				if (item.hasUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			}
			else
			{
				// No track title, so add whatever URI we have
				nowPlaying = item.uri != null && item.uri.length() > 0 ? item.uri : "";
			}
		}

		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio224568_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Asks the manager service to read the saved playlist file; the answer arrives at
	 * PlaylistManagerReceiver as a loaded or not-loaded broadcast.
	 */
	private void loadPlaylist(long maxAgeForReload)
	{
		// Read playlist datafile for a saved playlist

		Intent intent = new Intent("com.belnono.Radio224568.PlaylistManager.action.LOAD", null, this, Radio224568_PlaylistManager.class);

		intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224568_playlist.json");
		// onCreate passes 0 when track details are pending or shown and one day otherwise;
		// onRestart passes one day.
		intent.putExtra("com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeForReload);

		startService(intent);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Shows the refresh item's expanded action view. Before the menu exists it only sets
	 * startProgressWhenReady, and onCreateOptionsMenu calls back here once it does.
	 */
	private void showRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// Menu isn't created yet, so show progress once it is
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag in both cases, so a spinner requested before the menu existed is
	 * not shown later.
	 */
	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the answer is always
	 * true there.
	 */
	private boolean canWriteSettings()
	{
		boolean writeSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			writeSettings = Settings.System.canWrite(this);
		}

		return writeSettings;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is forced into the action bar with its own icon when the action is
		// enabled and removed otherwise.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for an expandable playlist, and a spinner deferred by
		// showRefreshItem is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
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
	 * The bound service is released in onStop; this only stops a running details fetch and drops
	 * the references.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancel any pending track info request
		if (trackInfoTask != null)
		{
			// cancel(true) may interrupt the fetch thread; the reference is dropped so later code
			// sees no task.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Saves the list position and player state before the activity may be stopped.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePreferences();

		retainingConfig = false;
	}

	/**
	 * The order saved by setPlaylistMode comes first; without one, the list's own order.
	 */
	private Playlist.PlaybackOrder getPlaylistMode()
	{
		String saved = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// valueOf throws on a stored name that is not a PlaybackOrder constant.
		Playlist.PlaybackOrder playbackOrder = saved != null ? Playlist.PlaybackOrder.valueOf(saved) : null;

		// Without a saved order, the playlist's own order comes next, then the service's, then
		// SEQUENTIAL.
		if (playbackOrder == null)
		{
			if (playlist != null)
			{
				playbackOrder = playlist.playbackOrder;
			}
			else if (audioService != null && audioService.getPlaybackOrder() != null)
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

	/**
	 * The repeat mode saved by setRepeatMode, OFF until one is saved.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE)
			.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Saves the top fully visible row, the player state and the current track index in this
	 * activity's preferences; refreshList reads listIndex back to restore the scroll.
	 */
	private void savePreferences()
	{
		if (layoutManager == null)
		{
			return;
		}

		// Returns -1 when no row is fully visible, for example an empty list, and that is stored
		// as row 0.
		int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (topIndex == -1)
		{
			topIndex = 0;
		}

		// getPreferences is private to this activity. Repeat and shuffle use the shared
		// "com.belnono.AudioActivity" file instead.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs == null)
		{
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
		{
			return;
		}

		editor.putInt("listIndex", topIndex);

		if (playlist != null)
		{
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}

		// commit writes synchronously, so the values are stored before the method returns.
		editor.commit();
	}

	/**
	 * Only an expandable playlist is refreshed on restart; a fixed one stays as built in onCreate.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			// EXPANDED makes the manager expand again from resources, SAVED loads the file with a
			// one-day age limit, and any other status does nothing.
			PlaylistStatus loadStatus = Radio224568_PlaylistManager.readStatus(this);

			if (loadStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (loadStatus == PlaylistStatus.SAVED)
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

	/**
	 * Records that the activity is being recreated for a configuration change; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate needs to restore the details dialog, the refresh spinner and the
	 * title after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
		{
			// Saved only while a fetch is pending, so onCreate can restart it.
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save scroll position for track info
		if (showingTrackInfo && trackInfoView != null)
		{
			// The scroll position is read from the live dialog only while it is shown; otherwise
			// the last stored value is not saved.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Without a bound cache service it starts the service with a DOWNLOAD intent carrying the URI
	 * and autoplay flag, and forBackground is not passed; with one it calls download directly.
	 */
	private void downloadItem(String fromUri, boolean forBackground, boolean playWhenReady)
	{
		if (cacheService == null)
		{
			Intent intent = new Intent("com.belnono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

			intent.putExtra("com.belnono.extra.FROM_URI", fromUri);
			intent.putExtra("com.belnono.extra.AUTOPLAY", playWhenReady);
			startService(intent);
		}
		else
		{
			cacheService.download(fromUri, forBackground, playWhenReady);
		}
	}

	/**
	 * Row taps play that row; a negative position such as RecyclerView.NO_POSITION is ignored.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row's context menu: the item id is the row position and the group id names the
	 * action, which onContextItemSelected reads back.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if (playlist == null)
		{
			return;
		}
		// Invalid positions get no menu entries at all, not even a header.
		if (!playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);

			// Track info
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio; notification, alarm and share do not.
		boolean hasTelephony = hasTelephony();

		if (ringtoneMenuEnabled && hasTelephony)
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Maps a RingtoneManager type to its label for messages; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int ringtoneType)
	{
		String name = null;

		switch (ringtoneType)
		{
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
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * Checks in order external storage, playlist, selected item, live stream and, for ringtones,
	 * telephony, with a toast for the first failure. Only when all pass does it start
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setAsRingtoneType(int listIndex, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// An out-of-range index gives no item and the could-not-get message.
		AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;

		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		}
		else
		{
			// The result comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
			Intent intent = new Intent(this, SetRingtoneService.class);

			intent.putExtra("com.belnono.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.belnono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.belnono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
	}

	/**
	 * Request codes 1, 2 and 3 are the ones requestStoragePermission uses for ringtone,
	 * notification and alarm; a denial simply does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// pendingTrackIndex holds the row position. The request code alone picks the type.
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending choice is cleared after every result, including codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Records the pending choice first, since the permission answer arrives later in
	 * onRequestPermissionsResult. When the permission is already granted, the action runs at once
	 * and the pending fields are cleared.
	 */
	private void requestStoragePermission(final int requestCode, final int listIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = listIndex;

		// Without the grant it either explains first in a confirm dialog or asks straight away, as
		// the platform's rationale check decides.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, which still equals
								// requestCode unless another request replaced it meanwhile.
								ActivityCompat.requestPermissions(Radio224568.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// Already have the permission
			switch (requestCode)
			{
			// An unknown request code runs nothing but still clears the pending choice below.
			case 1:
				setAsRingtoneType(listIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtoneType(listIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtoneType(listIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the user to confirm, then opens the system screen for writing settings for this
	 * package; onActivityResult with code 50 continues to the storage step.
	 */
	private void requestSettingsPermission(final int requestCode, final int listIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = listIndex;

		// Have to request WRITE_SETTINGS for Marshmallow and later
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// Prompt user to handle system settings permission by launching special activity
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:com.belnono"));

						// 50 is the code onActivityResult checks for this screen.
						startActivityForResult(intent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument; dismissing
	 * by back or outside tap goes to cancelListener.
	 */
	private void showConfirmDialog(String text,
		DialogInterface.OnClickListener callback,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.app.AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, callback)
			.setNegativeButton(android.R.string.cancel, callback)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Created once with empty text, then only its text is changed and it is shown again.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Returning from the settings screen: if writing settings is now allowed and a choice is still
	 * pending, the storage permission step follows; otherwise the choice is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
			switch (requestCode)
			{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						// User got to settings screen & potentially granted WRITE_SETTINGS permission
						requestStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The item id carries the row position and the group id the action. An id of -1 goes straight
	 * to the superclass, and all handled groups return true even when their feature flag is off.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		final int listIndex = menuItem.getItemId();

		if (listIndex == -1)
		{
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId())
		{
		case 1:
			// Ringtone
			{
				// Writing system settings comes first; without it the settings screen is requested
				// and the storage step follows on return.
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, listIndex);
					}
					else
					{
						requestSettingsPermission(1, listIndex);
					}
				}
			}
			break;
		case 2:
			// Notification sound
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, listIndex);
					}
					else
					{
						requestSettingsPermission(2, listIndex);
					}
				}
			}
			break;
		case 3:
			// Alarm sound
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, listIndex);
					}
					else
					{
						requestSettingsPermission(3, listIndex);
					}
				}
			}
			break;
		// Groups 14 and 15 both play the row.
		case 14:
			playTrack(listIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 15:
			playTrack(listIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause the current track
			if (audioService != null)
			{
				if (playlist != null)
				{
					// Pause, like stop below, only acts when the row is the current track of this
					// playlist in the service.
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
					if (isCurrent)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
							Radio224568.this, audioService.getClass());

						startService(intent);
					}
				}
			}
			break;
		case 17:
			// Stop the current track
			if (audioService != null)
			{
				if (playlist != null)
				{
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
					if (isCurrent)
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
							Radio224568.this, audioService.getClass());

						startService(intent);
					}
				}
			}
			break;
		case 18:
			// Reset the saved position
			if (audioService != null && playlist != null)
			{
				// For the current track it also resets the service's playback. The cached length
				// is zeroed whenever a cache service is bound, and the list is redrawn if anything
				// changed.
				boolean refresh = false;
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex);
				if (isCurrent)
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.resetPlayback();
					if (cacheService != null)
					{
						cacheService.setLength(playlist.getUri(listIndex), 0);
					}
					refresh = true;
				}
				else
				{
					if (cacheService != null)
					{
						cacheService.setLength(playlist.getUri(listIndex), 0);
						refresh = true;
					}
				}
				if (refresh)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 4:
			// Share
			if (shareMenuEnabled)
			{
				// The share text comes from getNowPlayingText; an empty one falls back to the
				// station name.
				Intent intent = null;

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(listIndex);

					if (item != null)
					{
						String nowPlaying = getNowPlayingText(item);

						if (nowPlaying.length() == 0)
						{
							nowPlaying = getString(R.string.listening_to, AppUtils.stationName(this, stationNameId));
						}

						intent = new Intent(Intent.ACTION_SEND);

						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

				if (intent != null)
				{
					startActivity(intent);
				}
			}
			break;
		case 11:
			// Download and play
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(listIndex);

				// Live streams and items that are not downloadable are skipped; group 11 also asks
				// for playback when ready, group 12 does not.
				if (item != null && item.isDownloadable() && !item.type.isLiveStream())
				{
					downloadItem(item.uri, false, true);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case 12:
			// Download only
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(listIndex);

				if (item != null && item.isDownloadable() && !item.type.isLiveStream())
				{
					downloadItem(item.uri, false, false);
				}
			}
			break;
		case 13:
			// Cancel download
			if (playlist != null && cacheService != null)
			{
				// Cancelling needs a bound cache service; without one the entry does nothing.
				AudioItem item = playlist.getItem(listIndex);

				if (item != null)
				{
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		case 19:
			// Delete downloaded file
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(listIndex);

				if (item != null)
				{
					// Without a bound cache service the delete is sent as a DELETE intent instead.
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(item.uri);
					}
					else
					{
						Intent intent = new Intent("com.belnono.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra("com.belnono.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
			}
			break;
		case 6:
			// Track info
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(listIndex);

				if (item != null)
				{
					// Showing dialog 3 runs onPrepareDialog, which starts the fetch for this item.
					pendingTrackInfoItem = item;

					// Show dialog with an indeterminate progress bar until we have the track information
					showDialog(3);
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * A newTextColor of -1 means the toolbar theme's text colour; if that theme can't be resolved,
	 * the previous textColor stays. The result recolours the play, pause and stop icons with
	 * SRC_IN and the title and time text.
	 */
	private void applyToolbarColor(int newTextColor)
	{
		// Recolor PlayButton, PauseButton, TrackTitleView and CurrentTimeView
		if (newTextColor == -1)
		{			
			int themeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				textColor = ThemeAttrs.getTextColor( ThemeAttrs.obtainTheme(this, themeResId) );
			}
		}
		else
		{
			textColor = newTextColor;
		}

		// tintColor is the text colour blended by the toolbar theme when one resolves, and the
		// plain text colour otherwise.
		tintColor = textColor;

		int toolbarThemeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

		if (toolbarThemeResId != 0)
		{
			tintColor = ThemeAttrs.blendColor(ThemeAttrs.obtainTheme(this, toolbarThemeResId), textColor);
		}

		ImageView playButton = findViewById(R.id.play);

		if (playButton != null)
		{
			// Set icon colors
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		// Set text colors
		TextView trackTitleView = findViewById(R.id.track_title);

		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(textColor);
		}

		TextView timeView = findViewById(R.id.time_current);

		if (timeView != null)
		{
			timeView.setTextColor(textColor);
		}

		ImageView stopButton = findViewById(R.id.stop);

		if (stopButton != null)
		{
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A default colour of -1 leaves the controls background unchanged; the text colour is applied
	 * in every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int defaultColor, int newTextColor)
	{
		if (defaultColor != -1)
		{
			toolbarColor = defaultColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(newTextColor);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();

		if (id == R.id.play)
		{
			// Play hands this playlist to the service and asks it to play the playlist's current
			// track, or track 0 when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
					Radio224568.this, audioService.getClass());

				playIntent.putExtra("com.belnono.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.belnono.extra.PLAYER_TYPE", 3);

				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
					Radio224568.this, audioService.getClass());

				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
					Radio224568.this, audioService.getClass());

				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist the command goes to the service; otherwise only
			// the local current index moves and the rows are redrawn.
			if (isPlayingThisPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPrevAction(), null,
					Radio224568.this, audioService.getClass());

				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();

				// Force rebind of all list items to see current track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(Radio224568.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null,
					Radio224568.this, audioService.getClass());

				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				// Force rebind of all list items to see current track
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(Radio224568.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle indicator button
			Playlist.PlaybackOrder playbackOrder = getPlaylistMode();

			// Toggles between SEQUENTIAL and SHUFFLE based on the effective order from
			// getPlaylistMode.
			if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL)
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
			// Repeat indicator button; one step on from the saved mode
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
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

	/**
	 * Applies the mode to the service and the playlist and stores it for getRepeatMode. The
	 * options menu passes null, so those changes show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Stored in the shared "com.belnono.AudioActivity" file, which other audio screens using that
		// name also read.
		SharedPreferences prefs = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE);

		// commit writes synchronously, so getRepeatMode sees the new value at once.
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Sets the order on both the activity's and the service's playlist, which can be the same
	 * object, then stores it for getPlaylistMode.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder playbackOrder, String toast)
	{
		if (playlist != null)
		{
			playlist.playbackOrder = playbackOrder;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = playbackOrder;
		}

		SharedPreferences prefs = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	// Hands a newly loaded playlist to the audio service, keeping the service's current track where possible
	private void restoreServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
		{
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();

		// A playlist exists in the service...
		if (servicePlaylist != null)
		{
			Playlist.prepare();

			// A service playlist that does not match is only adopted if it isSameAs the new one;
			// otherwise the service keeps its own playlist and nothing changes.
			if (!servicePlaylist.matches(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
				{
					return;
				}

				// Same playlist, so resume where we left off
				int playlistIndex = servicePlaylist.getCurrentIndex();

				// Make sure the service and playlist match
				if (playlistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem()))
				{
					// If not, see if the service item still exists in the playlist at a different index
					AudioItem serviceItem = audioService.getCurrentItem();

					// The service's current item is looked up in the new playlist by item first
					// and then by URI; if neither finds it the index stays -1 and the current
					// index is left as it was.
					if (serviceItem != null)
					{
						playlistIndex = newPlaylist.indexOf(serviceItem);
						if (playlistIndex == -1)
						{
							// Look for same URI instead
							playlistIndex = newPlaylist.indexOfUri(serviceItem.uri);
						}
					}
					else
					{
						playlistIndex = -1;
					}
				}

				// Example: service index 3 no longer holds the service's item but the new playlist
				// has it at 5, so row 5 becomes current.
				if (newPlaylist.isValidIndex(playlistIndex))
				{
					newPlaylist.setCurrentIndex(playlistIndex);
				}
			}

			// The new playlist takes the service's player state, so the rows show the right play
			// status.
			newPlaylist.playerState = audioService.getPlayerState();
		}

		// Notify the player of new playlist
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Creates the adapter on first use and otherwise only swaps its playlist, then scrolls to the
	 * saved listIndex and handles a pending autoplay.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// Use custom adapter for recycler list view
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio224568);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		// Autoplay needs a playlist and a service; otherwise the flag stays set for
		// onServiceConnected.
		if (pendingAutoPlay && playlist != null && audioService != null)
		{
			boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

			// Start playing from first item if idle, or paused on a different playlist
			if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
			{
				playTrack(0);
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * Describes the playlist to build and starts the manager's EXPAND request with the resource
	 * arrays, asking it to save the result; the refresh spinner runs until an EXPANDED or ERROR
	 * broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.belnono.Radio224568.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio224568_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		// Set up Radio224568 playlist
		builder.source = "Radio224568/radio_playlist_771434_700909_224568";
		// The repeat mode starts OFF here and is replaced by the saved one when the EXPANDED
		// broadcast installs the playlist.
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = this.getClass().getName();

		// Set on the manager class before the intent is sent, so it is in place when the request
		// is started.
		Radio224568_PlaylistManager.setPlaylist(builder.build());

		// Assign items to expand
		intent.putExtra("com.belnono.PlaylistManager.extra.FILES_RES_ID", R.array.Radio224568_track_files);
		intent.putExtra("com.belnono.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio224568_track_titles);
		intent.putExtra("com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio224568_track_descriptions);
		intent.putExtra("com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio224568_track_types);
		intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224568_playlist.json");

		intent.putExtra("com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Before the menu exists this only sets startProgressWhenReady.
		showRefreshItem();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the current playlist only when the manager is not already saving or expanding.
		if (playlistExpandable && !Radio224568_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// cancel(true) may interrupt the refresh thread; onPostExecute does not redraw for a
		// cancelled task.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind that has not connected yet, or whose service disconnected, is released too.
		// Clearing bindRequested lets the next onStart bind again.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Dropping these views makes the next setTrackTitle or Stopped broadcast look them up
		// again.
		trackTitleView = null;
		progressBar = null;

		// Also clears a deferred spinner so it is not shown after the restart.
		hideRefreshItem();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Builds dialog 3, an indeterminate progress dialog, and dialog 2, the details view; other ids
	 * go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		case 3:
			// Progress dialog
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog stops the fetch and removes the dialog, so
					// the next showDialog(3) builds a new one.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;

						removeDialog(3);
					}
				}
			});
			break;
		case 2:
			// Track info dialog
			LayoutInflater inflater = LayoutInflater.from(this);

			// Kept in a field because onPrepareDialog and onSaveInstanceState read the same view.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// OK and cancel both clear the flag so the dialog is not restored
							// after recreation.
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
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
		// fetch for pendingTrackInfoItem.
		if (id == 2)
		{
			// The title line is always shown, with the no-title text when empty.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Title heading is always visible, so no "Title:" text

				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist, album, year, stream and description sections each show heading, rule and
				// text only when their value is non-empty, and hide all three with GONE otherwise.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistHLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistHLine != null) artistHLine.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistHLine != null) artistHLine.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumHLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumHLine != null) albumHLine.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumHLine != null) albumHLine.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearHLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearHLine != null) yearHLine.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearHLine != null) yearHLine.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastHLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastHLine != null) shoutcastHLine.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastHLine != null) shoutcastHLine.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionHLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionHLine != null) descriptionHLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the view has taken the new text,
						// not before.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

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
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionHLine != null) descriptionHLine.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Live streams fetch stream server data unless their URI last failed; other items read
			// tags from an asset file or from their URI.
			final AudioItem item = pendingTrackInfoItem;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A URI equal to lastBadHtml is not fetched again; the dialog shows the item's
					// own fields at once.
					if (isNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;

						// Live streams get their metadata from the stream server
						ShoutcastInfoTask.ShoutcastInfoCallback callback = new ShoutcastInfoTask.ShoutcastInfoCallback() 
						{
							@Override
							public final void onTrackInfo(TrackInfo metadata) 
							{
								showTrackInfo(item, metadata);
							}

							@Override
							public final void onError(String uri, int responseCode) 
							{
								// Codes -1 and -3 record the URI so the next request for it skips
								// the fetch; other codes record nothing.
								switch (responseCode)
								{
									case -3:
									case -1:
										// Remember what couldn't be fetched
										lastBadHtml = uri;
										break;
									default:
										break;
								}
							}
						};
						// Stored before execute so cancelling the progress dialog or onDestroy can
						// stop it.
						ShoutcastInfoTask infoTask = new ShoutcastInfoTask(callback);
						trackInfoTask = infoTask;
						infoTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;

					// Shared by the asset and remote paths: closes dialog 3, copies the item's
					// title and description, and opens dialog 2.
					TrackInfoCallback trackInfoCallback = new TrackInfoCallback()
					{
						@Override
						public final void onTrackInfoResult(TrackInfoResult trackInfo)
						{
							removeDialog(3);

							pendingTrackInfoItem = null;
							trackInfoTitle = item.title;

							// A null result leaves artist, album and year empty, so their sections
							// are hidden.
							if (trackInfo != null)
							{
								trackInfoArtist = trackInfo.artist;
								trackInfoAlbum = trackInfo.album;
								trackInfoYear = trackInfo.year;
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

							// Show track info dialog
							showDialog(2);
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
						trackInfoTask = task;

						try
						{
							// Read track info from the asset file
							String assetFileName = item.uri;
							// A restored dialog can run before the playlist is loaded; it has no folder then.
							String assetSubFolder = playlist != null ? playlist.folder : null;

							if (assetSubFolder != null && !"".equals(assetSubFolder))
							{
								// Example: folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
								assetFileName = assetSubFolder + "/" + assetFileName;
							}

							// openFd throws IOException when the asset is missing, which goes to
							// the catch below.
							AssetFileDescriptor afd = getAssets().openFd(assetFileName);

							task.execute(afd);
						}
						catch (IOException ioe)
						{
							// On failure the dialog still opens, posted to the handler, showing
							// only title and description.
							ioe.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable() 
								{ 
									@Override 
									public final void run() 
									{
										removeDialog(3);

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

										// Show track info dialog
										showDialog(2);
									}
								});
							}
						}
					}
					else
					{
						// Read track info from the item's URI
						RemoteInfoTask task = new RemoteInfoTask(trackInfoCallback);
						// Stored before execute so it can be cancelled.
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// No pending track info item
				if (handler != null)
				{
					// Have to post UI code to handler
					// because lifecycle could be one of several states here
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(3);

							Toast.makeText(Radio224568.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;

		switch (menuItem.getItemId())
		{
		// Refresh saves the scroll position first, then rebuilds the playlist through the manager.
		case R.id.refresh:
			{
				savePreferences();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
			}
			break;
		// The shuffle items do not set handled, so they also reach the superclass; the repeat
		// items count as handled only when a playlist exists.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
			
		case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						Radio224568.this, audioService.getClass());

					startService(stopIntent);
				}
				handled = true;
			}
			break;
			
		case R.id.share:
			{
				String nowPlaying = "";

				// With a track in the service, the text is the service's now-playing line plus the
				// item's URI; without one, it is built from the playlist's current item.
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getNowPlayingText();

					// The no_track placeholder is never shared; only the URI is added then.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null)
					{
						if (currentItem.hasUri())
						{
							if (nowPlaying.length() > 0)
							{
								nowPlaying += " ";
							}

							nowPlaying += currentItem.uri;
						}
					}
				}
				else
				{
					// No playing track
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();

						nowPlaying = getNowPlayingText(currentItem);
					}
				}
				// Example: with nothing playing and no current item, the text names the station
				// through listening_to.
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppUtils.stationName(this, stationNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(intent);

				handled = true;
			}
			break;
		// Always answers with the no-current-track toast.
		case R.id.goto_current_track:
			// No current track, so show alert instead
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds the audio service unless a bind is already up or pending, and registers the three
	 * receivers that onStop unregisters and nulls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayMode(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.belnono.audio.action.START", null,
				Radio224568.this, AudioService.class);

			// Player type 3 matches the playerType value set on the service everywhere in this
			// class.
			intent.putExtra("com.belnono.extra.PLAYER_TYPE", 3);

			// Start audio service and bind to it
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only when missing, so a second onStart without onStop does not
		// register twice.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belnono.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.belnono.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.belnono.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.belnono.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belnono.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.belnono.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.belnono.Radio224568.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.belnono.Radio224568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.belnono.Radio224568.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.belnono.Radio224568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.belnono.Radio224568.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// audioService keeps its value across onStop, so on a restart this can refresh from the
		// service before the new connection arrives.
		updateNowPlaying();
	}

	/**
	 * Fills title, time and buttons from the service, only when it holds this playlist, and starts
	 * the progress loop after one second while it plays.
	 */
	private void updateNowPlaying()
	{
		if (audioService == null || !isPlayingThisPlaylist())
		{
			return;
		}

		if (audioService.hasTrack())
		{
			// A null title view means the title was dropped by onStop or playTrack; setTrackTitle
			// looks the view up and sets it.
			if (trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			int playerPosition = audioService.getPosition();

			if (playerPosition != -1)
			{
				setTimeText(TimeFormatter.format(playerPosition));
			}
			else
			{
				setTimeText("0:00");
			}

			// Keep UI up to date
			if (audioService.isPlaying())
			{
				if (currentTimeView != null)
				{
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
		else
		{
			// Clear current time
			setTimeText("0:00");
		}

		// The buttons follow isPlaying even when the service has no track.
		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * Looks the time view up on first use and caches it; without the view nothing is shown.
	 */
	private void setTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * A playing service only counts when it holds this playlist; the play button is then GONE and
	 * the pause button VISIBLE, and the other way round otherwise.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		if (isPlaying)
		{
			isPlaying = isPlayingThisPlaylist();
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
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
			if (isPlaying)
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
	 * True whenever the service holds a playlist that isSameAs this one, whatever the player
	 * state.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private void setTrackTitle(String titleText)
	{
		// Stored before the view check, so the text is saved with the instance state even without
		// a view.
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
	 * Puts the current playlist on the manager class, then asks the manager to write it to the
	 * station's file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.belnono.Radio224568.PlaylistManager.action.SAVE", null, this, Radio224568_PlaylistManager.class);

		intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", "Radio224568_playlist.json");

		Radio224568_PlaylistManager.setPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Moves the current index even when nothing plays; the service gets the playlist and a play
	 * request only when the adapter has an item at that row and a service exists.
	 */
	private void playTrack(int playIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(playIndex);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(playIndex) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());

			intent.putExtra("com.belnono.extra.TRACK_INDEX", playIndex);

			startService(intent);

			// Dropped so updateNowPlaying rewrites the title for the new track.
			trackTitleView = null;

			// Without a connection, the play intent itself is used to bind, and onServiceConnected
			// then refreshes the controls.
			if (!serviceBound)
			{
				bindRequested = true;

				// Start audio service and bind to it
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Update player title info
				updateNowPlaying();
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Background pass over the playlist that brings the cache service's entries in line with the
	 * player; the Boolean result tells onPostExecute whether to redraw the list.
	 */
	final class CacheRefreshTask 
		extends AsyncTask 
	{
		/**
		 * Must be set before execute; doInBackground reads the playlist and services through it.
		 */
		Radio224568 owner;

		@Override
		protected final Object doInBackground(Object[] params) 
		{
			boolean cacheChanged = false;

			if (owner.playlist != null && owner.cacheService != null)
			{
				// A flagged entry keeps its flag only when isAutoDeleteEnabled is true and its
				// file exists at getFilePath; otherwise the flag is cleared.
				boolean keepCache = CacheSettings.isAutoDeleteEnabled();
				boolean resumeQueued = CacheSettings.isAutoDownload();

				if (owner.audioService != null)
				{
					boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() is used as
					// currentItem so that no row matches the service's item.
					AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int playlistSize = owner.playlist.size();

					// The loop checks isCancelled on every step so onStop's cancel ends it early.
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem playlistItem = owner.playlist.getItem(i);

						if (playlistItem != null)
						{
							String itemUri = playlistItem.uri;
							boolean isCurrentItem = playlistItem.isSameAs(currentItem);
							boolean isCached = owner.cacheService.isLoaded(itemUri);

							if (isCached)
							{
								CacheItem cacheFile = owner.cacheService.getItem(itemUri);
								boolean isPinned = cacheFile.flagged;

								if (isPinned)
								{
									// Is this file in the cache folder?
									boolean fileExists = false;

									if (keepCache)
									{
										if (owner.cacheService != null && itemUri != null && itemUri.length() > 0)
										{
											String filePath = owner.cacheService.getFilePath(itemUri);

											fileExists = (new File(filePath)).exists();
										}
									}
									if (!(keepCache && fileExists))
									{
										// If file isn't in cache folder, delete from collection
										owner.cacheService.setFlag(itemUri, false);

										cacheChanged = true;
									}
								}

								// Queued entries are downloaded again when auto download is on;
								// PLAYING or STREAMING entries that are not the service's current
								// item are set to STOPPED.
								CacheItem.CacheState cacheState = cacheFile.state;

								// Resume downloads that are still queued
								if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
									{
										owner.cacheService.download(playlistItem.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && 
									(!samePlaylist || !isCurrentItem))
								{
									owner.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);

									cacheChanged = true;
								}
							}
							// The current item's status is set from the service whether or not it
							// is already cached.
							if (samePlaylist && isCurrentItem)
							{
								if (owner.audioService.isPlaying())
								{
									// Playing or streaming
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);

										cacheChanged = true;
									}
									else
									{
										owner.cacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);

										cacheChanged = true;
									}
								}
								else if (owner.audioService.isPaused())
								{
									// Paused
									owner.cacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);

									cacheChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// No audio service bound yet
					int playlistSize = owner.playlist.size();

					// Without a service only the flag check runs; no status is changed.
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem playlistItem = owner.playlist.getItem(i);

						if (playlistItem != null)
						{
							String itemUri = playlistItem.uri;
							boolean isCached = owner.cacheService.isLoaded(itemUri);

							if (isCached)
							{
								CacheItem cacheFile = owner.cacheService.getItem(itemUri);
								boolean isPinned = cacheFile.flagged;

								if (isPinned)
								{
									// Is this file in the cache folder?
									boolean fileExists = false;

									if (keepCache)
									{
										if (owner.cacheService != null && itemUri != null && itemUri.length() > 0)
										{
											String filePath = owner.cacheService.getFilePath(itemUri);

											fileExists = (new File(filePath)).exists();
										}
									}
									if (!(keepCache && fileExists))
									{
										// If file isn't in cache folder, delete from collection
										owner.cacheService.setFlag(itemUri, false);

										cacheChanged = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() 
		{
		}

		@Override
		protected final void onPostExecute(Object result) 
		{
			Boolean cacheChanged = (Boolean)result;

			// Refresh list if any cache state changed
			if (!isCancelled() && cacheChanged)
			{
	            // Redraws only when the task finished uncancelled and changed something.
	            if (owner.recyclerView != null)
	            {
	            	RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
	            	if (adapter != null)
	            	{
	    				adapter.notifyDataSetChanged();
	            	}
	            }
			}
		}
	}

	/**
	 * False for a null URI, so such an item is never fetched.
	 */
	private boolean isNewHtml(String uri)
	{
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Clears the fetch fields at once, then on the handler closes dialog 3, fills the details
	 * fields and opens dialog 2.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo stats)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() 
			{ 
				@Override 
				public final void run() 
				{
					removeDialog(3);

					String newline = System.getProperty("line.separator");

					// TrackInfo.empty() is compared by identity, so only that exact object means
					// no server data.
					if (stats != null && stats != TrackInfo.empty())
					{
						// Station metadata that can change per song
						if (stats.getSongTitle().length() > 0)
						{
							// The song title goes two lines below the station title, with a blank
							// line between.
							trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Five lines: online or offline, current and unique listeners, peak,
						// maximum and bitrate.
						String shoutcastInfo = 
								(stats.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
								getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline +
								getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
								getString(R.string.metadata_max_listeners, stats.maxListeners) + newline + 
								getString(R.string.metadata_bitrate, stats.bitrate);

						trackInfoShoutcast = shoutcastInfo;
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Static metadata that doesn't change
					trackInfoArtist = "";
					// Live streams never show artist, album or year.
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// Show track info dialog
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the controls and list, restores saved state, then either starts a playlist load or
	 * expansion through the manager or builds a fixed playlist at once, and finally applies
	 * colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Radio224568_activity_title);
		// Inflate play and stop controls
		ViewStub musicControlStub = findViewById(R.id.music_controls);
		if (musicControlStub != null)
		{
			musicControlStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id the inflated layout already has.
			musicControlStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlStub.inflate();
			if (musicControls == null)
			{
				musicControlStub.setVisibility(View.GONE);
			}
		}
		// Initialize buttons
		if (playButton == null)
		{
			// Buttons are wired to onClick here; prev, next and the shuffle and repeat indicators
			// are not wired in this method.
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

		// Initialize recycler view
		RecyclerView recyclerView = findViewById(R.id.recycler);
		this.recyclerView = recyclerView;

		// The list's own size does not change with its content, so the RecyclerView skips relayout
		// for that.
		recyclerView.setHasFixedSize(true);

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		this.layoutManager = layoutManager;

		recyclerView.setLayoutManager(layoutManager);

		// Only resolved while still -1, so an existing value is kept.
		if (stationNameId == -1)
		{
			stationNameId = AppUtils.getStationNameId(this);
		}

		boolean needTrackInfo = false;

		// Restore saved state, for example, on device rotation
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch still pending or a shown dialog means the playlist is reloaded with age 0
			// below.
			needTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

			// Get track info related values
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore status text for current track
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown before the service is back.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Flag so activity onRestart method knows whether playlist supports expanding
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// When the manager is idle, an expandable playlist is loaded from its file and a fixed one
		// is built from the resource arrays and shown at once. When the manager is busy, its
		// broadcast will deliver the playlist.
		pendingAutoPlay = false;

		// Load playlist
		if (!Radio224568_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Determine whether playlist can expand
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio224568_track_types, R.array.Radio224568_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Reload right away when track info is pending or shown
				long maxAge = needTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;

				// The loaded playlist comes back through PLAYLIST_LOADED; PLAYLIST_NOT_LOADED
				// leads to expandPlaylist.
				loadPlaylist(maxAge);
			}
			// Playlist is static
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.source = "Radio224568/radio_playlist_771434_700909_224568";
				builder = builder.withResources(this, R.array.Radio224568_track_files, R.array.Radio224568_track_titles, R.array.Radio224568_track_descriptions, R.array.Radio224568_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.playbackOrder = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.className = this.getClass().getName();
				// A fixed playlist is never sent to the manager; its repeat mode starts OFF.
				playlist = builder.build();
				// Refresh list of tracks and scroll to last position
				refreshList();
			}
		}
		else
		{
			// After recreation the restored flags are kept; on a fresh start they are worked out
			// again from the resources.
			if (savedInstanceState == null)
			{
				// Determine whether playlist can expand
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio224568_track_types, R.array.Radio224568_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner while an expansion runs; PLAYLIST_EXPANDED or an ERROR_EXPANDING
			// status hides it.
			if (Radio224568_PlaylistManager.isExpanding(this))
			{
				// Wait for the PLAYLIST_EXPANDED broadcast
				showRefreshItem();
			}
		}

		// Hardware volume buttons control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attach(this, findViewById(R.id.contentAdLayout));

		// Stores the current display rotation in the rotation field.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 makes the colours come from the toolbar theme.
		applyToolbarColor(-1);
	}

}
