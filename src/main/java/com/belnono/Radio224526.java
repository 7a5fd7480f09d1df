/*
 * Shows a radio playlist in a RecyclerView, plays it through a bound AudioService, caches tracks
 * through AudioCacheService and gets the playlist from Radio224526_PlaylistManager. onCreate
 * either builds the playlist from resource arrays at once or, when it is expandable, asks the
 * manager to load a saved file. The manager answers by broadcast: PlaylistManagerReceiver installs
 * the result, hands it to the service and redraws the list, and falls back to an expand from
 * resources when no file loads. AudioServiceReceiver and playerConnection keep the title, time
 * text, blinking and play/pause buttons in step with the service, but only while the service plays
 * this activity's playlist. The binding and the three receivers are set up in onStart and torn
 * down in onStop, and onDestroy nulls audioService, so every use of audioService here checks it
 * first. Playback order and repeat mode are kept in shared preferences and reapplied to each
 * playlist the activity installs.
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

public class Radio224526 extends
	AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
	TrackListAdapter.OnTrackMenuListener
{
	/**
	 * Starts as STREAM and is replaced from PodcastPreferences each time onStart runs.
	 */
	private PlayerMode playMode = PlayerMode.STREAM;

	/**
	 * Gives "radio_event": "Radio" lowercased to "radio", then "_event" appended.
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * -1 means not looked up yet; onCreate resolves it through AppUtils, and the share actions use
	 * it to name the station when a track yields no text.
	 */
	int stationNameId = -1;

	/**
	 * Builds the playlist synchronously from the four track resource arrays; onCreate uses it only
	 * when the playlist is not expandable. The order comes from getPlaylistOrder, which reads the
	 * saved preference first, while repeat is set to OFF here whatever mode was saved.
	 */
	private void preparePlaylist()
	{
		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(this);
		builder.source = "Radio224526/radio_playlist_771434_700909_224526";
		builder =
			builder.withResources(this, R.array.Radio224526_track_files, R.array.Radio224526_track_titles,
			R.array.Radio224526_track_descriptions,
			R.array.Radio224526_track_types);
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		playlist = builder.build();
	}

	/**
	 * These view references are found lazily by the setters that use them. onStop sets
	 * trackTitleView and seekBar back to null, so the next setter looks them up again in the
	 * current layout.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and nulls the field, so null means not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * onStop cancels this task and drops the reference.
	 */
	private CacheStatusTask cacheStatusTask;

	/**
	 * Registered in onStart for the two SetRingtoneService result actions; it is unregistered in
	 * onStop together with the other receivers.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.belnono.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.belnono.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED install the manager's current
	 * playlist, NOT_LOADED starts an expand from resources, and an ERROR carrying ERROR_EXPANDING
	 * hides the refresh indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.belnono.Radio224526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service with the
				// playlist this activity showed until now: true when the service has no playlist
				// or plays that one.
				boolean audioPlaying =
					audioService != null
						&& (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// Saved repeat mode and order are read before the swap and written onto the loaded
				// playlist, so the user's saved choices win over whatever the file held.
				Playlist.RepeatMode repeatMode =
					getRepeatMode();
				Playlist.PlaybackOrder playlistOrder =
					getPlaylistOrder();
				Playlist result =
					Radio224526_PlaylistManager.getCurrentPlaylist();
				// A null result leaves the current playlist and the list untouched.
				if (result != null)
				{
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playlistOrder;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					// Writes the freshly loaded playlist back through the manager, via
					// savePlaylistFile, so the file carries the reapplied repeat mode and order.
					savePlaylistFile();
					// The service is handed the new object only when it was idle or playing the
					// old copy of this playlist; a service playing another activity's playlist
					// keeps it.
					if (audioPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					updatePlaybackUi();
					// Get the blinker running if needed
					if (audioService != null
						&& isPlaybackActiveForPlaylist())
					{
						// A service already paused on this playlist gets the time display
						// blinking, the same signal the Paused broadcast gives.
						if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
					isCacheEnabled();
				}
			} else if ("com.belnono.Radio224526.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			} else if ("com.belnono.Radio224526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// Expand the playlist if it could not be loaded.
				loadPlaylistFromResources();
			} else if ("com.belnono.Radio224526.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Same capture as for PLAYLIST_LOADED: the comparison must see the old playlist
				// before it is replaced.
				boolean audioPlaying =
					audioService != null
						&& (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode =
					getRepeatMode();
				Playlist.PlaybackOrder playlistOrder =
					getPlaylistOrder();
				Playlist result =
					Radio224526_PlaylistManager.getCurrentPlaylist();
				if (result != null)
				{
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = playlistOrder;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					if (audioPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					// Saving is done by the playlist manager after expanding.
					isCacheEnabled();
				}
				// Runs whether or not a playlist came back, so the refresh indicator started by
				// loadPlaylistFromResources ends with the expand.
				hideRefreshIndicator();
			} else if ("com.belnono.Radio224526.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				// The extra carries a PlaylistStatus constant name; valueOf needs an exact match,
				// and a missing extra skips the switch.
				String statusName =
					intent
						.getStringExtra("com.belnono.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status =
						PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshIndicator();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors the player's broadcasts into the title, time text, buttons and list rows, but
	 * returns at once unless the service is playing this activity's playlist, so playback started
	 * from another screen leaves this one alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaybackActiveForPlaylist())
			{
				return;
			}
			if ("com.belnono.broadcast.STATE_CHANGED".equals(action))
			{
				// The state travels as the enum name of AudioService.PlayerState and is turned
				// back with valueOf below.
				String stateStr =
					intent
						.getStringExtra("com.belnono.extra.STATE");
				intent.getIntExtra("com.belnono.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state;
				try
				{
					state = AudioService.PlayerState.valueOf(stateStr);
				} catch (IllegalArgumentException | NullPointerException e)
				{
					// A broadcast whose state is missing or unknown is ignored.
					return;
				}
				switch (state)
				{
					// A new track is loading: the title is taken from the service, the buttons
					// show pause, blinking stops and the time resets to "0:00".
					case Preparing:
						if (audioService != null)
						{
							setTrackTitleText(audioService
								.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null
								&& timeCurrentView != null)
						{
							// The blinker may have stopped in its invisible phase, so the time
							// view is made visible again straight after stopping it.
							blinker.stop();
							timeCurrentView
								.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Playing refreshes the time text and schedules the progress updates
						// through updatePlaybackUi, then shows the pause button and stops any
						// blinking.
						isSeekBarEnabled();
						isTimeDisplayEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null
								&& timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView
								.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused shows the play button and starts the blinking time display;
						// Playing, Preparing and Stopped stop it again.
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					case Stopped:
						// The seek bar may not have been looked up yet when a stop arrives, so it
						// is found here before being reset to 0.
						if (seekBar == null)
						{
							seekBar =
								findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null
								&& timeCurrentView != null)
						{
							blinker.stop();
							timeCurrentView
								.setVisibility(View.VISIBLE);
						}
						// Clear the title text if it is not showing an error
						// message.
						if (statusText != null
								&& !statusText
									.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
						break;
					default:
						break;
				}
				// Every row is rebound so the list's per-track state follows the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.belnono.broadcast.POSITION_CHANGED"
				.equals(action))
			{
				// The position extra is formatted with TimeFormatter for the time text; without a
				// seek bar only the text changes.
				if (seekBar != null)
				{
					int seekPosition =
						intent
							.getIntExtra(
								"com.belnono.extra.SEEK_POSITION",
								0);
					seekBar.setProgress(seekPosition);
					String currentText =
						TimeFormatter.format(seekPosition);
					setCurrentTimeText(currentText);
				} else
				{
					isTimeDisplayEnabled();
					int seekPosition =
						intent
							.getIntExtra(
								"com.belnono.extra.SEEK_POSITION",
								0);
					String currentText =
						TimeFormatter.format(seekPosition);
					setCurrentTimeText(currentText);
				}
			} else if ("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action))
			{
				// An empty or missing text becomes the no_track string, which the Stopped checks
				// treat as an error message and leave in place.
				isNowPlayingTextEnabled();
				String text =
					intent
						.getStringExtra("com.belnono.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				} else
				{
					// If the player is stopped and the current text
					// is not an error message, clear the text.
					if (audioService != null
							&& audioService.getPlayerState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitleText(text);
			} else if ("com.belnono.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if ("com.belnono.broadcast.ERROR".equals(action))
			{
				// setTrackTitleText also records the message in statusText, so it is saved with
				// the instance state and survives rotation.
				String errMsg =
					intent
						.getStringExtra("com.belnono.extra.ERROR_MESSAGE");
				if (errMsg != null)
				{
					setTrackTitleText(errMsg);
				}
			}
		}
	}

	private AudioCache audioCache;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
	 * bindRequested stays true from the bindService call until onStop, so onStart and playTrack do
	 * not bind twice and onStop still unbinds a bind that never connected.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;
	/**
	 * On connect the activity takes the service object, refreshes the playback UI and reconciles
	 * playlists: an empty service gets this playlist, a service on the same playlist has its
	 * object adopted here, and a service on another playlist keeps it. A pending auto start then
	 * plays track 0.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service arrives through the binder's serviceRef; the null checks below cover a
			// null result from get().
			audioService =
				(AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			// Update UI with current state
			updatePlaybackUi();
			if (audioService != null
					&& isPlaybackActiveForPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused)
			{
				// Get blinker running if needed
				if (blinker != null)
				{
					blinker.start();
				}
			}
			// Reconciling needs both objects, so a connect before any playlist exists only
			// refreshes the UI.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist =
					audioService.getPlaylist();
				// Size 0 counts as empty, so a service holding a blank playlist is handed this
				// one.
				if (servicePlaylist == null
						|| servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				} else
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// Use the audio service's playlist for this activity.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						TrackListAdapter adapter =
							(TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				isCacheEnabled();
				// The flag is cleared right after starting, so the auto start happens once.
				if (autoStartPending)
				{
					playTrack(0);
					autoStartPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference and bindRequested stays
			// true, so onStop still calls unbindService.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * On connect the cache service is pointed at this activity's own cache file,
	 * Radio224526_cache.dat. A disconnect clears cacheBound and audioCache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService =
				(AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCache("Radio224526_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Dropping the cache with the connection avoids using cache state from a service that
			// is gone.
			audioCache = null;
			isCacheEnabled();
		}
	};

	/**
	 * Moves the playlist's current index first, so even without a service the list marks the
	 * chosen row. Playback starts only when the adapter has an item at that index and the service
	 * is bound: the service gets this playlist with auto play off and a play intent carrying
	 * TRACK_INDEX. If the connection has dropped, the same intent is used to bind again; otherwise
	 * the UI is refreshed at once.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter =
			(TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent =
				new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.belnono.extra.TRACK_INDEX",
				trackIndex);
			startService(playIntent);
			// Force the title text view to be looked up again
			trackTitleView = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent,
					playerConnection, Context.BIND_AUTO_CREATE);
			} else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Fixed feature switches: the seek bar is off, time display and now-playing text are on, and
	 * caching is off. The false from isCacheEnabled is the value passed to setAutoPlay in
	 * onServiceConnected.
	 */
	private static boolean isSeekBarEnabled()
	{
		return false;
	}

	private static boolean isTimeDisplayEnabled()
	{
		return true;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the cache service gives for that uri.
	 */
	private boolean isCachedFilePresent(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Fills in the title, time and buttons from the service's current state. It does nothing
	 * unless the service plays this playlist. A title is fetched only while trackTitleView is
	 * null, which is after onStop or playTrack reset it. A position of -1 shows "0:00".
	 */
	private void updatePlaybackUi()
	{
		if (audioService == null || !isPlaybackActiveForPlaylist())
		{
			return;
		}
		if (audioService.hasTrack())
		{
			if (trackTitleView == null)
			{
				setTrackTitleText(audioService
					.getNowPlayingText());
			}
			int seekPosition = audioService.getPosition();
			if (seekPosition != -1)
			{
				String currentText =
					TimeFormatter.format(seekPosition);
				setCurrentTimeText(currentText);
			} else
			{
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
			{
				if (timeCurrentView != null)
				{
					// progressUpdater posts itself again every 1000 ms while the service plays, so
					// this post only has to start the cycle.
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		} else
		{
			setCurrentTimeText("0:00");
		}
		boolean playing = audioService.isPlaying();
		updatePlayPauseButtons(playing);
	}

	/**
	 * The common guard: this playlist counts as active when it isSameAs the service's playlist,
	 * and false whenever either is missing.
	 */
	private boolean isPlaybackActiveForPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService
				.getPlaylist());
	}

	/**
	 * A playing flag counts only for this activity's playlist. Example: playing true with another
	 * screen's playlist in the service becomes false, so play shows and pause hides.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing && isPlaybackActiveForPlaylist())
		{
			playing = true;
		} else
		{
			playing = false;
		}
		if (playButton == null)
		{
			playButton =
				findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton =
				findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each run flips the time view between VISIBLE and INVISIBLE. Pause starts the blinker;
	 * Preparing, Playing, Stopped and onStop stop it, and each place that stops it while holding
	 * the view sets it VISIBLE, since it may stop in the hidden phase.
	 */
	private BlinkHelper blinker =
		new BlinkHelper(new Runnable()
		{

			@Override
			public void run()
			{
				if (timeCurrentView != null)
				{
					if (blinkOn)
					{
						timeCurrentView
							.setVisibility(View.VISIBLE);
					} else
					{
						timeCurrentView
							.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
	/**
	 * The phase the next blink run shows: true makes the time visible, and the run then flips it.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity on its main thread; showTrackInfo and the track-info error path
	 * post dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Reads the service's position and writes it to the seek bar and time text, then posts itself
	 * again after 1000 ms while the service plays. When not playing it is not reposted, and
	 * updatePlaybackUi starts it again. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater =
		new Runnable()
		{

			@Override
			public void run()
			{
				if (audioService == null)
				{
					return;
				}
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter
							.format(position));
					} else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Update every second while playing.
						seekBar.postDelayed(
							this, 1000);
					}
				} else
				{
					// No seek bar
					isTimeDisplayEnabled();
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter
							.format(position));
					} else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Update every second while playing.
						timeCurrentView.postDelayed(
							this, 1000);
					}
				}
			}
		};

	/**
	 * statusText is set even when no title view can be found, so the saved state and the
	 * error-message checks in AudioServiceReceiver still see the text.
	 */
	private void setTrackTitleText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView =
				findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The track-info dialog's content is kept in fields so that onPrepareDialog can rebuild the
	 * dialog and onSaveInstanceState can carry it across rotation. pendingTrack is the item whose
	 * info is being fetched while the progress dialog shows, and trackInfoTask is that fetch; both
	 * are cleared when it ends or is cancelled.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrack;
	TrackInfoJob trackInfoTask;

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		int index = item.getItemId();
		// Item id carries the track index and group id the action, as added in
		// onCreateTrackMenu; -1 means no track.
		if (index == -1)
		{
			result = super.onContextItemSelected(item);
		} else
		{
			switch (item.getGroupId())
			{
				// Ringtone, notification and alarm need two grants: write-settings first, through
				// requestWriteSettingsPermission and the system settings screen, then storage
				// through requestStoragePermissionFor. onActivityResult resumes the chain with the
				// same menu value and track index.
				case CONTEXT_MENU_ITEM_RINGTONE:
				{
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionFor(
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								CONTEXT_MENU_ITEM_RINGTONE, index);
						} else
						{
							requestWriteSettingsPermission(
								CONTEXT_MENU_ITEM_RINGTONE, index);
						}
					}
					break;
				}
				case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionFor(
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								CONTEXT_MENU_ITEM_NOTIFICATION_SOUND, index);
						} else
						{
							requestWriteSettingsPermission(
								CONTEXT_MENU_ITEM_NOTIFICATION_SOUND, index);
						}
					}
					break;
				}
				case CONTEXT_MENU_ITEM_ALARM_SOUND:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionFor(
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								CONTEXT_MENU_ITEM_ALARM_SOUND, index);
						} else
						{
							requestWriteSettingsPermission(
								CONTEXT_MENU_ITEM_ALARM_SOUND, index);
						}
					}
					break;
				}
				// intent stays null when sharing is off, the playlist is missing or the row has no
				// item, and then nothing is started.
				case CONTEXT_MENU_ITEM_SHARE:
				{
					Intent intent = null;
					if (shareMenuEnabled)
					{
						if (playlist != null)
						{
							AudioItem track =
								playlist.getItem(index);
							if (track != null)
							{
								String text =
									buildListeningToText(track);
								// An item with neither title nor uri gives an empty text, which
								// falls back to the station name.
								if (text.length() == 0)
								{
									text =
										getString(
											R.string.listening_to,
											AppUtils.stationName(
												this,
												stationNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT,
									text);
							} else
							{
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else
						{
							Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
					}
					if (intent != null)
					{
						startActivity(intent);
					}
					break;
				}
				case CONTEXT_MENU_ITEM_INFO:
				{
					if (playlist != null)
					{
						AudioItem track =
							playlist.getItem(index);
						if (track != null)
						{
							track.type.isLiveStream();
							// Show "Getting track info" dialog
							pendingTrack = track;
							// onPrepareDialog for PROGRESS_DIALOG_ID reads pendingTrack to choose
							// and start the fetch, so it has to be set before this call.
							showDialog(PROGRESS_DIALOG_ID);
						}
					}
					break;
				}
				// Only downloadable, non-live tracks are cached. A bound cache service is called
				// directly; otherwise a DOWNLOAD intent starts the service with the uri and
				// AUTOPLAY true. The third download argument, true here and false for QUEUE_CACHE,
				// matches that AUTOPLAY extra.
				case CONTEXT_MENU_ITEM_PLAY_CACHE:
				{
					if (playlist != null)
					{
						AudioItem track =
							playlist.getItem(index);
						if (track != null && track.isDownloadable())
						{
							if (!track.type.isLiveStream())
							{
								// Play the item after caching is complete
								if (audioCacheService != null)
								{
									audioCacheService.download(
										track.uri, false, true);
								} else
								{
									Intent cacheIntent =
										new Intent(
											"com.belnono.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheIntent
										.putExtra(
											"com.belnono.extra.FROM_URI",
											track.uri);
									cacheIntent
										.putExtra(
											"com.belnono.extra.AUTOPLAY",
											true);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_ITEM_QUEUE_CACHE:
				{
					if (playlist != null)
					{
						AudioItem track =
							playlist.getItem(index);
						if (track != null && track.isDownloadable())
						{
							if (!track.type.isLiveStream())
							{
								// Queue the item for caching but do not play it
								if (audioCacheService != null)
								{
									audioCacheService.download(
										track.uri, false, false);
								} else
								{
									Intent cacheIntent =
										new Intent(
											"com.belnono.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									cacheIntent
										.putExtra(
											"com.belnono.extra.FROM_URI",
											track.uri);
									cacheIntent
										.putExtra(
											"com.belnono.extra.AUTOPLAY",
											false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				}
				// Cancelling needs a bound cache service; unlike the download and delete actions
				// there is no intent fallback.
				case CONTEXT_MENU_ITEM_CANCEL_CACHE:
				{
					if (playlist != null && audioCacheService != null)
					{
						AudioItem track =
							playlist.getItem(index);
						if (track != null)
						{
							audioCacheService
								.cancelDownload(track.uri);
						}
					}
					break;
				}
				// Delete goes to a bound cache service directly, or otherwise by a DELETE intent
				// carrying the uri.
				case CONTEXT_MENU_ITEM_DELETE_FROM_CACHE:
				{
					if (playlist != null)
					{
						AudioItem track =
							playlist.getItem(index);
						if (track != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(track.uri);
							} else
							{
								Intent intent =
									new Intent(
										"com.belnono.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
									"com.belnono.extra.FROM_URI",
									track.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				// PLAY_TRACK and PLAY_THIS behave alike: both start the chosen row through
				// playTrack.
				case CONTEXT_MENU_ITEM_PLAY_TRACK:
				{
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_MENU_ITEM_PLAY_THIS:
				{
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing; any other row does nothing.
				case CONTEXT_MENU_ITEM_PAUSE_TRACK:
				{
					if (audioService != null && playlist != null
						&& isPlaybackActiveForPlaylist()
						&& playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent pauseIntent =
							new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case CONTEXT_MENU_ITEM_STOP_TRACK:
				{
					if (audioService != null && playlist != null
						&& isPlaybackActiveForPlaylist()
						&& playlist.isCurrentIndex(index))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent stopIntent =
							new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				// For the current track of the active playlist, playback is reset and the cached
				// length is zeroed; for any other row only the cached length is zeroed, and only
				// with a bound cache service. The list is redrawn when either happened.
				case CONTEXT_MENU_ITEM_CANCEL_PLAY:
				{
					boolean update = false;
					if (audioService != null && playlist != null)
					{
						if (isPlaybackActiveForPlaylist()
							&& playlist.isCurrentIndex(index))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.setLength(
									playlist.getUri(index), 0);
							}
							update = true;
						} else if (audioCacheService != null)
						{
							audioCacheService.setLength(
								playlist.getUri(index), 0);
							update = true;
						}
						if (update)
						{
							RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		return result;
	}

	/**
	 * The last uri whose stream-info fetch reported -1 or -3; hasNewHtml then refuses to fetch it
	 * again. It is saved with the instance state under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, the next connect or list refresh starts track 0; onCreate sets it to false.
	 */
	private boolean autoStartPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * showRefreshProgress remembers a request for the refresh indicator made before the menu item
	 * existed; onCreateOptionsMenu applies it. needRefreshAction decides whether the refresh item
	 * stays in the menu.
	 */
	private boolean showRefreshProgress;
	private boolean needRefreshAction;
	private boolean shareMenuItemShown = true;

	/**
	 * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * switch on them, so they must differ.
	 */
	private static final int PROGRESS_DIALOG_ID = 3;
	private static final int TRACKINFO_DIALOG_ID = 2;

	// Context menu sub-item group numbers. Must be unique per menu.
	static final int CONTEXT_MENU_ITEM_RINGTONE = 1;
	/**
	 * The ringtone, notification and alarm values also serve as permission request codes, which is
	 * how onRequestPermissionsResult knows which sound type to set.
	 */
	static final int CONTEXT_MENU_ITEM_NOTIFICATION_SOUND = 2;
	static final int CONTEXT_MENU_ITEM_ALARM_SOUND = 3;
	static final int CONTEXT_MENU_ITEM_SHARE = 4;
	static final int CONTEXT_MENU_ITEM_INFO = 6;
	static final int CONTEXT_MENU_ITEM_PLAY_CACHE = 11;
	static final int CONTEXT_MENU_ITEM_QUEUE_CACHE = 12;
	static final int CONTEXT_MENU_ITEM_CANCEL_CACHE = 13;
	static final int CONTEXT_MENU_ITEM_PLAY_THIS = 14;
	static final int CONTEXT_MENU_ITEM_PLAY_TRACK = 15;
	static final int CONTEXT_MENU_ITEM_PAUSE_TRACK = 16;
	static final int CONTEXT_MENU_ITEM_STOP_TRACK = 17;
	static final int CONTEXT_MENU_ITEM_CANCEL_PLAY = 18;
	static final int CONTEXT_MENU_ITEM_DELETE_FROM_CACHE = 19;
	private int displayRotation = -1;

	/**
	 * The menu action and track index waiting on a permission grant; -1 means none. They live
	 * across the rationale dialog, the settings screen and the permission result, and are reset
	 * when each path ends.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Kept for reuse by showToast, so rapid toggles change the text of one toast instead of making
	 * a new one each time.
	 */
	private Toast toast = null;
	/**
	 * Whatever the title last showed, including error messages; it is saved in the instance state
	 * and compared with no_track to tell an error apart from a track title.
	 */
	private String statusText;

	/**
	 * Builds "title (album, artist, year) uri" with only the parts present, then wraps it in
	 * listening_to. Example: title "A", artist "B", year "1999" gives "A (B, 1999)". With no title
	 * the URI alone is used, and with neither the result is empty.
	 */
	private String buildListeningToText(AudioItem track)
	{
		String text = "";
		if (track != null)
		{
			String title = track.title;
			if (title != null && title.length() > 0)
			{
				text = title;
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					text += " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
						{
							text += ", " + artist;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					} else if (hasArtist)
					{
						text += artist;
						if (hasYear)
						{
							text += ", " + year;
						}
					} else if (hasYear)
					{
						text += year;
					}
					text += ")";
				}
				// A title is followed by the uri after a space, e.g. "A (B, 1999) b.mp3"; without
				// a title the uri stands alone.
				if (track.hasUri())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += track.uri;
				}
			} else
			{
				String url = track.uri;
				if (url != null && url.length() > 0)
				{
					text = track.uri;
				}
			}
		}
		// Only non-empty text is wrapped, so callers can test for an empty result and fall back to
		// the station name.
		if (text.length() > 0)
		{
			text =
				getString(R.string.listening_to,
					text);
		}
		return text;
	}

	boolean showingTrackInfo;

	/**
	 * Stores the pending action first, because the dialog and system request paths finish later
	 * and read these fields. With the permission held it sets the sound at once and clears the
	 * pending state; otherwise it shows an explanation dialog when the system asks for one, or
	 * requests the permission directly. The answer arrives in onRequestPermissionsResult.
	 */
	private void requestStoragePermissionFor(String permission, final int requestCode, int trackIndex)
	{
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
		int hasPermission =
			ContextCompat
				.checkSelfPermission(
					this,
					permission);
		if (hasPermission != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, permission))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat
										.requestPermissions(
											Radio224526.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingPermissionCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionCode =
										-1;
									pendingTrackIndex =
										-1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { permission },
					requestCode);
			}
		} else
		{
			// Maps the menu value to a RingtoneManager type; any other code sets nothing but still
			// clears the pending state.
			switch (requestCode)
			{
				case CONTEXT_MENU_ITEM_RINGTONE:
					setRingtoneFromItem(trackIndex,
						RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND:
					setRingtoneFromItem(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ITEM_ALARM_SOUND:
					setRingtoneFromItem(trackIndex,
						RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * trackIndex is the track index from the menu, and ringtoneType the RingtoneManager type.
	 * Needs mounted external storage, a valid index and a non-live track; the copy itself is done
	 * by SetRingtoneService.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType)
	{
		boolean storageAvailable = false;
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState))
		{
			storageAvailable = true;
		}
		if (storageAvailable)
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else
					{
						boolean canSetRingtone = true;
						// Ringtones cannot be set on devices without telephony.
						if (!isTelephonyPresent() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							canSetRingtone = false;
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						if (canSetRingtone)
						{
							// The service receives the item, the playlist's folder and the
							// RingtoneManager type, and does the copying itself.
							Intent intent =
								new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.belnono.SetRingtoneService.AUDIO_ITEM",
								item);
							intent.putExtra("com.belnono.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							intent.putExtra("com.belnono.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
							startService(intent);
						}
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets the name of the ringtone type to display to the user.
	 * 
	 * @param ringtoneType
	 *            The type of ringtone to get the displayable name for.
	 * @return The ringtone type's name.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String result;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_ALARM:
			{
				result = getString(R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				result = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE:
			{
				result = getString(R.string.ringtone);
				break;
			}
			// setRingtoneFromItem's callers pass only the three RingtoneManager types above, so
			// anything else is a caller error and throws.
			default:
				throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}
		return result;
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button passed as which; back
	 * or a touch outside the dialog goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * Clears the task references at once, then posts the dialog work through handler, so
	 * removeDialog and showDialog run on the activity's main thread whichever thread delivers the
	 * result.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(PROGRESS_DIALOG_ID);
					// Null, or the TrackInfo.empty() instance itself by reference, means no stream
					// data: the title is shown alone and the stream section is left empty.
					if (info != null && info != TrackInfo
						.empty())
					{
						String lfcr =
							System
								.getProperty("line.separator");
						// A song title goes under the station title after a blank line: item "R"
						// and song "S" give "R", an empty line, then "S".
						if (info.getSongTitle()
							.length() > 0)
						{
							trackInfoTitle =
								item.title + lfcr
									+ lfcr
									+ info
										.getSongTitle();
						} else
						{
							trackInfoTitle =
								item.title;
						}
						// The stream section lists online or offline, current and unique
						// listeners, peak, maximum and bitrate, each on its own line.
						trackInfoShoutcast =
							((info.online != 0) ? getString(
								R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + lfcr
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								lfcr
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + lfcr
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + lfcr
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else
					{
						trackInfoTitle =
							item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACKINFO_DIALOG_ID);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Play uses the playlist's current index, or 0 without a playlist. Prev and next go to the
	 * service only while it plays this playlist; otherwise they just move the local current index
	 * and redraw, without starting playback.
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
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent =
						new Intent(audioService.getPlayAction(), null,
							Radio224526.this,
							audioService.getClass());
					int index =
						(playlist != null) ? playlist.getCurrentIndex()
							: 0;
					playIntent
						.putExtra("com.belnono.extra.TRACK_INDEX",
							index);
					playIntent.putExtra(
						"com.belnono.extra.PLAYER_TYPE",
						3);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent =
						new Intent(audioService.getPauseAction(), null,
							Radio224526.this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent =
						new Intent(audioService.getStopAction(), null,
							Radio224526.this,
							audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev)
			{
				if (isPlaybackActiveForPlaylist())
				{
					Intent serviceIntent =
						new Intent(audioService.getPrevAction(), null,
							Radio224526.this,
							audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next)
			{
				if (isPlaybackActiveForPlaylist())
				{
					Intent serviceIntent =
						new Intent(audioService.getNextAction(), null,
							Radio224526.this,
							audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) // The shuffle indicator button was clicked
			{
				// Toggles on the saved order, not the playlist's field: SEQUENTIAL turns shuffle
				// on, anything else turns it off.
				if (getPlaylistOrder() == Playlist.PlaybackOrder.SEQUENTIAL)
				{
					setPlaylistOrder(Playlist.PlaybackOrder.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else
				{
					setPlaylistOrder(Playlist.PlaybackOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat)
			{
				// Each click moves the saved repeat mode one step along OFF, ONE_TRACK, ALL_TRACKS.
				Playlist.RepeatMode repeat =
					getRepeatMode();
				switch (repeat)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, and saves its name under REPEAT_MODE
	 * where getRepeatMode reads it back. commit writes synchronously. The menu paths pass a null
	 * message, so only the indicator button shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings =
			getSharedPreferences("com.belnono.AudioActivity", 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(
					"REPEAT_MODE",
					repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Unlike setRepeatMode, the service is reached through its playlist's order field rather than
	 * a service method. The name saved under PLAYLIST_MODE is what getPlaylistOrder prefers.
	 */
	private void setPlaylistOrder(
		Playlist.PlaybackOrder order,
		String message)
	{
		if (playlist != null)
		{
			playlist.playbackOrder = order;
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.playbackOrder = order;
		}
		SharedPreferences settings =
			getSharedPreferences("com.belnono.AudioActivity", 0);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(
					"PLAYLIST_MODE",
					order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "",
					Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * TRACKINFO keeps the inflated view in trackInfoView, so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position; OK or cancel clears showingTrackInfo.
	 * Cancelling PROGRESS stops a running fetch and forgets the pending track.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case TRACKINFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
				dialog =
					new android.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(
									DialogInterface dialog,
									int which)
								{
									showingTrackInfo = false;
								}
							})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(
								DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case PROGRESS_DIALOG_ID:
			{
				ProgressDialog progressDialog =
					new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
			}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this,
			"material");
	}

	/**
	 * The manager saves whatever was set as its current playlist, so the playlist is set before
	 * the SAVE intent is started, under the name Radio224526_playlist.json.
	 */
	private void savePlaylistFile()
	{
		Intent intent =
			new Intent("com.belnono.Radio224526.PlaylistManager.action.SAVE", null,
				this, Radio224526_PlaylistManager.class);
		intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME",
			"Radio224526_playlist.json");
		Radio224526_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private Playlist playlist;

	/**
	 * The order saved by setPlaylistOrder comes first; without one, the playlist's own order.
	 */
	private Playlist.PlaybackOrder getPlaylistOrder()
	{
		String saved =
			getSharedPreferences("com.belnono.AudioActivity", 0).getString("PLAYLIST_MODE", null);
		Playlist.PlaybackOrder order = saved != null ? Playlist.PlaybackOrder.valueOf(saved) : null;
		if (order == null)
		{
			// Fallback order: the saved name, then the local playlist, then the service's order,
			// then SEQUENTIAL.
			if (playlist != null)
			{
				order = playlist.playbackOrder;
			} else if (audioService != null && audioService.getPlaybackOrder() != null)
			{
				order = audioService.getPlaybackOrder();
			} else
			{
				order = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * The repeat mode saved by setRepeatMode, the default one until one is saved.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.belnono.AudioActivity", 0)
			.getString("REPEAT_MODE", getDefaultRepeatMode().name()));
	}

	/**
	 * The manager is seeded with a playlist built without resources, which only carries source,
	 * order and class name; the resource array ids travel as extras. SAVE_AFTER_EXPANDING has the
	 * manager write the file, which is why the EXPANDED branch does not save. The refresh
	 * indicator stays up until EXPANDED or an ERROR_EXPANDING arrives.
	 */
	private void loadPlaylistFromResources()
	{
		Intent intent =
			new Intent("com.belnono.Radio224526.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio224526_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
			new Playlist.PlaylistBuilder(
				this);
		builder.source = "Radio224526/radio_playlist_771434_700909_224526";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = getClass().getName();
		Radio224526_PlaylistManager.setCurrentPlaylist(
			builder.build());
		intent.putExtra("com.belnono.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio224526_track_files);
		intent.putExtra("com.belnono.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio224526_track_titles);
		intent.putExtra("com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio224526_track_descriptions);
		intent.putExtra("com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio224526_track_types);
		intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME",
			"Radio224526_playlist.json");
		intent.putExtra(
			"com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		showRefreshIndicator();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 0 or
	 * DateUtils.DAY_IN_MILLIS as the maximum age.
	 */
	private void loadPlaylistFile(long maxAge)
	{
		Intent intent =
			new Intent("com.belnono.Radio224526.PlaylistManager.action.LOAD", null,
				this, Radio224526_PlaylistManager.class);
		intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME",
			"Radio224526_playlist.json");
		intent.putExtra(
			"com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		startService(intent);
	}

	/**
	 * Saves the first completely visible row, or 0 when none is fully visible, into the activity's
	 * private preferences; refreshPlaylistView scrolls back to it. Example: with row 7 first in
	 * full view, 7 is saved and later passed to scrollToPosition.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			int position =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
			if (sharedPref != null)
			{
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// Save the current state of the player.
						editor.putString("playerState", playlist.playerState.name());
						// Save the position within the playlist.
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Fixed switches for the track context menu and share action: the three sound items are off
	 * and sharing is on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * lastColor is the tint put on the controls; applyToolbarColor replaces the starting value on
	 * its first run from onCreate.
	 */
	private int lastColor = -536870913;
	private int toolbarTint = -536870913;
	private int toolbarColor;

	/**
	 * A swatch of -1 leaves the control bar's background as it is; the text color is applied
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout =
				findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * A textColor of -1 takes the text color from the toolbar theme attribute, when it resolves to
	 * a style. toolbarTint is the blend of that theme and lastColor, while the buttons and texts
	 * here get lastColor itself.
	 */
	private void applyToolbarColor(int textColor)
	{
		if (textColor == -1)
		{
			int style =
				ThemeAttrs
					.resolveAttr(this,
						R.attr.toolbar_theme);
			if (style != 0)
			{
				lastColor =
					ThemeAttrs
						.getTextColor(ThemeAttrs
							.obtainTheme(this, style));
			}
		} else
		{
			lastColor = textColor;
		}
		toolbarTint = lastColor;
		int style =
			ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (style != 0)
		{
			toolbarTint =
				ThemeAttrs
					.blendColor(ThemeAttrs.obtainTheme
						(this, style),
						lastColor);
		}
		ImageView image = null;
		image =
			findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(lastColor,
				PorterDuff.Mode.SRC_IN);
		}
		image =
			findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(lastColor,
				PorterDuff.Mode.SRC_IN);
		}
		TextView text =
			findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(lastColor);
		}
		text =
			findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(lastColor);
		}
		image =
			findViewById(R.id.stop);
		if (image != null)
		{
			image.setColorFilter(lastColor,
				PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle items leave result false, so the superclass also sees them. The repeat items
	 * work only with a playlist. Share prefers the service's now-playing text, unless it is
	 * no_track, plus the current item's uri, then the playlist's current item, then the station
	 * name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast
					.makeText(
						this,
						R.string.no_current_track,
						Toast.LENGTH_LONG)
					.show();
				result = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistOrder(
					Playlist.PlaybackOrder.SEQUENTIAL,
					null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistOrder(
					Playlist.PlaybackOrder.SHUFFLE,
					null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
						null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
					result = true;
				}
				break;
			}
			case R.id.refresh:
			{
				savePlaylistPosition();
				loadPlaylistFromResources();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent serviceIntent =
						new Intent(audioService.getStopAction(), null,
							Radio224526.this,
							audioService.getClass());
					startService(serviceIntent);
				}
				result = true;
				break;
			}
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.hasUri())
					{
						if (text.length() > 0)
						{
							text += " ";
						}
						text += track.uri;
					}
				} else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						AudioItem track = playlist.getCurrentItem();
						text = buildListeningToText(track);
					}
				}
				if (text.length() == 0)
				{
					text =
						getString(R.string.listening_to,
							AppUtils.stationName(this, stationNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				result = true;
				break;
			}
			default:
				break;
		}
		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the control stub, wires play, pause and stop, sets up the list, restores saved
		// dialog and status state, then either loads or builds the playlist, or waits for a load
		// or expand the manager already has running.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio224526_activity_title);
		ViewStub stub =
			findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// Inflate the stub to create our controls, or hide it.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton =
				findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(Radio224526.this);
		}
		if (pauseButton == null)
		{
			pauseButton =
				findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(Radio224526.this);
		}
		if (stopButton == null)
		{
			stopButton =
				findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton
				.setOnClickListener(Radio224526.this);
		}
		recyclerView =
			findViewById(R.id.recycler);
		// The list view is assumed present in the layout; it is used below without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		// use a linear layout manager
		recyclerView.setLayoutManager(layoutManager);
		if (stationNameId == -1)
		{
			stationNameId = AppUtils.getStationNameId(this);
		}
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must match the one onSaveInstanceState writes.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem trackEntry =
				(AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			pendingTrack = trackEntry;
			// A saved pending track means a fetch was running before the restart.
			if (trackEntry != null)
			{
				wasShowingTrackInfo = true;
			}
			trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
				savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription =
				savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY =
				savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			showRefreshProgress = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
				"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable");
		}
		// With the manager idle, an expandable playlist shows a refresh action and is loaded from
		// file, while a fixed one is built here and shown at once. With the manager busy, its
		// broadcast will deliver the playlist, and only a fresh start recomputes whether it is
		// expandable.
		autoStartPending = false;
		if (!Radio224526_PlaylistManager.isLoadingOrExpanding(
			this))
		{
			// The playlist is not being loaded or expanded.
			playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Radio224526_track_types,
					R.array.Radio224526_track_files);
			if (playlistExpandable)
			{
				// Load the playlist from storage, then expand it if
				// unable to load. The ui should indicate the refresh
				// operation.
				needRefreshAction = true;
				// A maximum age of 0 when the info dialog was showing or a fetch was pending, a
				// day otherwise.
				loadPlaylistFile(
					showingTrackInfo
						|| wasShowingTrackInfo ? 0L
						: DateUtils.DAY_IN_MILLIS);
			} else
			{
				preparePlaylist();
				refreshPlaylistView();
			}
		} else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Radio224526_track_types,
						R.array.Radio224526_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio224526_PlaylistManager.isExpanding(this))
			{
				showRefreshIndicator();
			}
		}
		// Makes the volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager
			.attach(this, findViewById(R.id.contentAdLayout));
		Display currentDisplay =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (currentDisplay != null)
		{
			displayRotation = currentDisplay.getRotation();
		}
		applyToolbarColor(-1);
	}

	/**
	 * The scroll position is read from the dialog only while it is showing; the other fields are
	 * saved as they stand. The keys must match those onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv =
				trackInfoView
					.findViewById(R.id.scrollview);
			if (sv != null)
			{
				// Get and save the correct scroll position
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when the activity is retained over a configuration change and cleared again in
		// onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For TRACKINFO, fills the dialog from the trackInfo fields. Each optional section, artist,
	 * album, year, stream data and description, shows its heading, line and text only when its
	 * string is non-empty. For PROGRESS, starts the fetch for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACKINFO_DIALOG_ID)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView =
					(TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// An empty or missing title shows the track_has_no_title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleView.setText(trackInfoTitle);
					} else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView textView =
					(TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView =
					(TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				headerView =
					trackInfoView.findViewById(R.id.description_heading);
				lineView =
					trackInfoView.findViewById(R.id.description_line);
				textView =
					(TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView sv =
							(ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (sv != null)
						{
							// Posted so the saved offset is applied after the description has been
							// laid out.
							sv.post(new Runnable()
							{
								@Override
								public void run()
								{
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else
				{
					if (headerView != null)
					{
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == PROGRESS_DIALOG_ID)
		{
			// Copied to a final local so the callbacks below still see this item after
			// pendingTrack is cleared.
			final AudioItem pending = pendingTrack;
			if (pending != null)
			{
				if (pending.type.isLiveStream())
				{
					// A live stream whose uri last failed is not fetched again; it goes straight
					// to showTrackInfo with empty data.
					if (hasNewHtml(
						pending.uri))
					{
						pendingTrack = pending;
						ShoutcastInfoTask.ShoutcastInfoCallback callback =
							new ShoutcastInfoTask.ShoutcastInfoCallback()
							{
								@Override
								public void onTrackInfo(TrackInfo result)
								{
									showTrackInfo(pending, result);
								}

								@Override
								public void onError(String uri,
									int statusCode)
								{
									// Only -3 and -1 mark the uri as bad; other codes leave it, so
									// a later request fetches it again.
									switch (statusCode)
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
						ShoutcastInfoTask shoutcastTask =
							new ShoutcastInfoTask(
								callback);
						trackInfoTask = shoutcastTask;
						shoutcastTask
							.execute(new String[] { pending.uri });
					} else
					{
						showTrackInfo(pending,
							TrackInfo.empty());
					}
				} else
				{
					pendingTrack = pending;
					TrackInfoCallback callback =
						new TrackInfoCallback()
						{
							@Override
							public void onTrackInfoResult(
								TrackInfoResult result)
							{
								removeDialog(PROGRESS_DIALOG_ID);
								pendingTrack = null;
								trackInfoTitle = pending.title;
								if (result != null)
								{
									trackInfoArtist = result.artist;
									trackInfoAlbum = result.album;
									trackInfoYear = result.year;
								} else
								{
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = pending.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								trackInfoTask = null;
								showDialog(TRACKINFO_DIALOG_ID);
							}
						};
					// Asset tracks are read from the app's assets through an AssetFileDescriptor;
					// any other track goes to RemoteInfoTask with its uri.
					if (pending.isAsset())
					{
						AssetInfoTask assetTask =
							new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String filename = pending.uri;
							// Asset tracks live under the playlist folder when one is set, e.g.
							// folder "a" and uri "b.mp3" give "a/b.mp3".
							// A playlist still loading (null) has no folder yet.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e)
						{
							// An asset that cannot be opened still gets an info dialog, built from
							// the item's title and description alone.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(PROGRESS_DIALOG_ID);
										pendingTrack = null;
										trackInfoTask = null;
										trackInfoTitle =
											pending.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription =
											pending.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACKINFO_DIALOG_ID);
									}
								});
							}
						}
					} else
					{
						RemoteInfoTask remoteTask =
							new RemoteInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { pending.uri });
					}
				}
			} else
			{
				// Without a pending track, as after a cancelled fetch, the progress dialog closes
				// and a toast says no info could be had.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(PROGRESS_DIALOG_ID);
							Toast.makeText(Radio224526.this,
								R.string.unable_to_get_track_info,
								Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * False for null and for the uri last recorded in lastBadHtml. Example: after an error for uri
	 * U, U gives false while any other uri gives true.
	 */
	private boolean hasNewHtml(String urlString)
	{
		return (urlString != null) && !urlString.equals(lastBadHtml);
	}

	/**
	 * Refreshes the playlist view. Creates the list adapter for the playlist,
	 * if needed. If the adapter already exists, its playlist reference is
	 * updated.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(
					new TrackListAdapter(
						this,
						this,
						this,
						playlist, R.layout.audio_list_row_radio224526));
			} else
			{
				TrackListAdapter adapter =
					(TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			// Scrolls back to the row that savePlaylistPosition stored, or the top when none was
			// saved.
			SharedPreferences settings =
				getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				int listIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			// A stopped service starts track 0; a paused one starts it only when it holds a
			// different playlist; a playing one is left alone. The flag is cleared either way.
			if (autoStartPending && playlist != null && audioService != null)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean startPlaying = false;
				if (audioService.isStopped())
				{
					startPlaying = true;
				} else if (audioService.isPaused())
				{
					if (!samePlaylist)
					{
						startPlaying = true;
					}
				}
				if (startPlaying)
				{
					playTrack(0);
				}
				autoStartPending = false;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean isTelephonyPresent()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
			TELEPHONY_SERVICE);
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Kept apart from the context-menu values, which serve as request codes for the storage
	 * permission.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Keeps the pending action, then asks the user through showPermissionDialog to open the system
	 * write-settings screen for this package. The screen's result comes back to onActivityResult
	 * under REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
	{
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
								.parse("package:com.belnono"));
							startActivityForResult(intent,
								REQUEST_CODE_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * The result code is not used: write access is checked again with canWriteSettings, and when
	 * it was granted the storage step follows with the pending action.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					if (pendingPermissionCode != -1 && pendingTrackIndex != -1)
					{
						requestStoragePermissionFor(Manifest.permission.WRITE_EXTERNAL_STORAGE,
							pendingPermissionCode, pendingTrackIndex);
					}
				} else
				{
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before Android M there is no separate write-settings grant, so access counts as granted.
	 */
	private boolean canWriteSettings()
	{
		boolean hasWriteSettingsPermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			hasWriteSettingsPermission = Settings.System.canWrite(this);
		}
		return hasWriteSettingsPermission;
	}

	/**
	 * Sets the sound when the first result is granted, using the stored track index. The pending
	 * state is cleared afterwards for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_ITEM_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_ITEM_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only an expandable playlist is refreshed: a manager status of EXPANDED expands again, SAVED
	 * reloads a file at most a day old, and any other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio224526_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				loadPlaylistFromResources();
			} else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the scroll position even when the activity is not stopped.
		savePlaylistPosition();
		retainingConfig = false;
	}

	/**
	 * Negative indices, such as a row without a position, are ignored.
	 */
	@Override
	public void onTrackClick(int trackIndex)
	{
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * An invalid index leaves the menu empty. Every item uses the action as its group and the
	 * track index as its id, which onContextItemSelected decodes. The ringtone item also needs
	 * telephony.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu contextMenu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(CONTEXT_MENU_ITEM_INFO,
					trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled)
			{
				if (isTelephonyPresent())
				{
					contextMenu.add(CONTEXT_MENU_ITEM_RINGTONE,
						trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled)
			{
				contextMenu.add(CONTEXT_MENU_ITEM_NOTIFICATION_SOUND,
					trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				contextMenu.add(CONTEXT_MENU_ITEM_ALARM_SOUND,
					trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				contextMenu.add(CONTEXT_MENU_ITEM_SHARE,
					trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Bind once: START with PLAYER_TYPE 3, skipped while a bind is connected or pending. The
		// three receivers are registered only while their fields are null, so repeated starts do
		// not register them twice.
		playMode = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent =
				new Intent("com.belnono.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.belnono.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belnono.broadcast.STATE_CHANGED");
			filter.addAction("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belnono.broadcast.POSITION_CHANGED");
			filter.addAction("com.belnono.broadcast.TRACK_CHANGED");
			filter.addAction("com.belnono.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, filter);
			}
		}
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
		if (playlistReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.belnono.Radio224526.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belnono.Radio224526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belnono.Radio224526.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belnono.Radio224526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belnono.Radio224526.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}
		// Does nothing until the service connects; onServiceConnected refreshes the UI again.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on leaving, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio224526_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound || bindRequested)
		{
			// A bind that has not connected yet, or whose service disconnected, is released too.
			unbindService(playerConnection);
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
		// The blinking stops with the screen; onServiceConnected starts it again while paused.
		blinker.stop();
		if (timeCurrentView != null)
		{
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		// The view references are dropped, so the next setters look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshIndicator();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancels a running info fetch, so its callback does not reach the destroyed activity's
		// dialogs.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(
			R.menu.radio_list_options_menu,
			menu);
		// Share is pinned to the action bar with its icon. The refresh item stays only when
		// needRefreshAction is set, and a refresh requested before the menu existed is shown now.
		if (shareMenuItemShown)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem
						.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress)
			{
				showRefreshIndicator();
			}
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * With the refresh item present its action view expands at once; otherwise showRefreshProgress
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		} else
		{
			showRefreshProgress = true;
		}
	}

	/**
	 * Also clears a recorded request, so the indicator does not appear when the menu is created
	 * later.
	 */
	private void hideRefreshIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshProgress = false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio224526_activity_title);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources()
			.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Gives the audio service the new playlist, carrying over the service's
	 * current track and player state when the service plays the same playlist.
	 */
	private void syncPlaylistWithService(
		Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist =
				audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// The service playlist is compared with this activity's previous playlist, not the
				// new one. When they do not match, the service must hold the same playlist as
				// newPlaylist, or the method returns without handing anything over.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// The service's index is kept when its item is the one the service is playing.
					// Otherwise the playing item is looked up in the new playlist, first as an
					// item and then by uri. Example: the service plays the item now at row 6 while
					// its index says 4, so indexOf gives 6. -1 leaves the index as it is.
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1
						|| !AudioItem.areSame(servicePlaylist
							.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// Look up the service's current item in the new playlist.
							position = newPlaylist.indexOf(item);
							if (position == -1)
							{
								position = newPlaylist.indexOfUri(item.uri);
							}
						} else
						{
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position))
					{
						newPlaylist.setCurrentIndex(position);
					}
				}
				// Whenever the service holds a playlist, its player state is copied so the new
				// playlist reports the same state.
				newPlaylist.playerState =
					audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Checks the cache state of every track in the playlist against the player
	 * and the files on storage.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * The activity whose playlist, services and list the task reads and updates.
		 */
		Radio224526 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Walks the playlist, stopping early when cancelled, and fixes each track's cache
			// record. A flagged record loses its flag unless storageAvailable is true and the
			// cached file exists. A queued, downloadable, non-live track is downloaded when auto
			// download is on. PLAYING or STREAMING on a track that is not current becomes STOPPED.
			// The current track takes STREAMING, PLAYING or PAUSED from the service.
			boolean changed;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean storageAvailable = CacheSettings.isAutoDeleteEnabled();
				boolean downloadAllowed = CacheSettings.isAutoDownload();
				if (activity.audioService != null)
				{
					boolean samePlaylist =
						activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current =
						samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (activity.audioCacheService.isLoaded(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.flagged
									&& !(storageAvailable && activity.isCachedFilePresent(uri)))
								{
									activity.audioCacheService.setFlag(uri, false);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING)
									&& (!samePlaylist || !isCurrent))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else
									{
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else
				{
					// Without a player only the flag check runs; no status is changed.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isLoaded(uri)
								&& activity.audioCacheService.getItem(uri).flagged
								&& !(storageAvailable && activity.isCachedFilePresent(uri)))
							{
								activity.audioCacheService.setFlag(uri, false);
								changed = true;
							}
						}
					}
				}
			} else
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			}
			// Tells onPostExecute whether any record changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and at least one record
			// changed.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
