/*
 * Drives a radio station screen: a RecyclerView of the station's tracks above play, pause and stop
 * controls, backed by a bound audio playback service and an audio cache service. The playlist is
 * either built straight from resource arrays or loaded and expanded by a playlist manager service
 * that reports back through broadcasts, which PlaylistManagerReceiver turns into the playlist
 * field and hands to the audio service when it is on the same list. AudioServiceReceiver and a
 * one-second progress runnable copy the service's state, title and position into the controls, but
 * only while the service plays this activity's playlist. Row context-menu actions go through a
 * settings and storage permission chain that parks the action in pendingType and pendingPosition
 * until the results come back. Track info is fetched by background tasks behind a progress dialog.
 * onStart binds the service and registers the receivers, and onStop undoes both and saves the
 * playlist, so the two must stay paired.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the transport buttons and its own listener for row
 * taps and row context menus from TrackListAdapter, so those events all arrive on the methods
 * below.
 */
public class Radio224523 extends AndromoActivity
	implements
		View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the state, now-playing text, position, track and error broadcasts,
	 * and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the service is playing this activity's playlist,
			// so a service busy with another list cannot overwrite this screen's controls.
			if (isPlayingCurrentPlaylist()) {
				if ("com.belnono.broadcast.STATE_CHANGED".equals(action)) {
					// Update player state.
					String stateName = intent.getStringExtra("com.belnono.extra.STATE");
					intent.getIntExtra("com.belnono.extra.PLAYER_TYPE", 0);
					// A broadcast whose state is missing or not a PlayerState name is ignored.
					AudioService.PlayerState state;
					try {
						state = AudioService.PlayerState.valueOf(stateName);
					} catch (IllegalArgumentException | NullPointerException e) {
						return;
					}
					// Each player state maps to one set of UI changes. The time label blinks while
					// Stopped or Preparing and holds steady while Playing or Paused.
					switch (state) {
						case Stopped:
							// seekBar is set to null in onStop, so it is looked up again here.
							// When the layout has no seek bar, only the time text is reset.
							if (seekBar == null)
								seekBar = findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							// Both the blinker and the time view must exist. The view is made
							// visible first so the blink starts from a shown label.
							if (progressBlinker != null && timeCurrentView != null) {
								progressBlinker.start();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							// A stopped player blanks the title, except when the title already
							// shows the no_track text, so that placeholder stays on screen.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						// Preparing shows the service's now-playing text at once and shows the
						// pause button while the track loads.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (progressBlinker != null && timeCurrentView != null) {
								progressBlinker.start();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						// updatePlaybackUi restarts the once-a-second progress loop. The blinker
						// is stopped and the time forced visible, so a label left hidden mid-blink
						// reappears.
						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (progressBlinker != null && timeCurrentView != null) {
								progressBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused only stops the blinker and switches to the play button. Unlike
						// Playing, it does not force the time label visible.
						case Paused:
							updatePlayPauseButtons(false);
							if (progressBlinker != null)
								progressBlinker.stop();
							break;
						default:
							break;
					}

					// Update track visualization.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// The whole list is redrawn on every state change so the row marking the
					// playing track follows the new state. recyclerView is assumed set, as it is
					// in onCreate.
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.belnono.broadcast.POSITION_CHANGED".equals(action)) {
					// Update player position.
					if (seekBar != null) {
						// The same value drives the seek bar progress and the formatted time
						// label, so both show the same point in the track.
						int position = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						int position = intent.getIntExtra("com.belnono.extra.SEEK_POSITION", 0);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Update track status text.
					String text = intent.getStringExtra("com.belnono.extra.NOW_PLAYING_TEXT");
					// Non-empty text is blanked while the player is stopped, unless the title is
					// already the no_track placeholder. Null or empty text becomes the no_track
					// placeholder. Example: with the service Stopped and the title showing a track
					// name, a broadcast text is shown as an empty title.
					if (text != null && text.length() != 0) {
						if (audioService != null
								&& audioService.getPlayerState() == AudioService.PlayerState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if ("com.belnono.broadcast.TRACK_CHANGED".equals(action)) {
					// Nothing to do.
				} else if ("com.belnono.broadcast.ERROR".equals(action)) {
					// A broadcast error message replaces the track title. A broadcast without a
					// message leaves the title alone.
					String error = intent.getStringExtra("com.belnono.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the playlist manager's loaded, not-loaded, saved, expanded and
	 * error broadcasts. It is the point where a manager result becomes the activity's playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belnono.Radio224523.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Capture whether the service is on this playlist before the field is replaced.
				// After the swap, isSameAs() would compare against the new object. A service with
				// no playlist counts as current, so it adopts the loaded one.
				boolean current = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio224523.this.playlist));
				// Update playlist.
				Playlist.RepeatMode repeat = getRepeatMode();
				// Repeat and order are read from preferences before the swap so the user's saved
				// choices override whatever the loaded playlist carried.
				Playlist.PlaybackOrder order = getShuffleMode();
				// The loaded list is fetched through the manager's static accessor, not from the
				// intent. A null result leaves the current playlist and UI unchanged.
				Playlist playlist = Radio224523_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio224523.this.playlist = playlist;
					Radio224523.this.playlist.repeatMode = repeat;
					Radio224523.this.playlist.playbackOrder = order;
					// syncPlaylists runs before updateList so the adapter is given a list whose
					// current index already matches the service's current track.
					syncPlaylists();
					updateList();
					// Only a freshly loaded playlist is saved here. The expanded path below relies
					// on the manager saving, because expandPlaylist sends SAVE_AFTER_EXPANDING.
					savePlaylist();
					// Only a service that was on the old playlist, or had none, is switched to the
					// new object. A service playing another station's list is left alone.
					if (current) {
						audioService.setPlaylist(Radio224523.this.playlist);
						// Each hand-over of this playlist to the service in this class sets
						// playerType to 3 alongside it.
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// After the UI refresh, a paused player on this list gets its blinker stopped
					// so the time label stays steady.
					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (progressBlinker != null)
							progressBlinker.stop();
					}
				}
			} else if ("com.belnono.Radio224523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand playlist.
				expandPlaylist();
			} else if ("com.belnono.Radio224523.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The expanded path mirrors the loaded path but does not save here. It stops the
				// refresh animation even when no playlist came back, so the spinner cannot stay
				// running.
				boolean current = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Radio224523.this.playlist));
				// Update playlist.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.PlaybackOrder order = getShuffleMode();
				Playlist playlist = Radio224523_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio224523.this.playlist = playlist;
					Radio224523.this.playlist.repeatMode = repeat;
					Radio224523.this.playlist.playbackOrder = order;
					syncPlaylists();
					updateList();
					if (current) {
						audioService.setPlaylist(Radio224523.this.playlist);
						audioService.playerType = 3;
					}
				}
				// Reached for both a null and a non-null expanded playlist.
				stopRefreshAnimation();
			} else if ("com.belnono.Radio224523.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.belnono.Radio224523.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Stop animation
				String stringStatus = intent.getStringExtra("com.belnono.PlaylistManager.extra.STATUS");
				// A manager error without a status string is ignored. Only ERROR_EXPANDING stops
				// the refresh animation, and other statuses leave it running.
				if (stringStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch (status) {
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.belnono.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.belnono.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's per-track state with what the audio
	 * service is doing. It returns whether any entry changed so the UI thread redraws the list
	 * only when needed. It reads the activity through its own activity field, and onStop cancels
	 * the task held in cacheTask.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio224523 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			// Set whenever a flag or status is written, and returned boxed so onPostExecute can
			// decide whether to redraw.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Both settings are read once per pass, so a setting change takes effect on the
				// next run.
				boolean keepCached = CacheSettings.isAutoDeleteEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					// When the service plays another list, the comparison item is
					// AudioItem.empty(), so the current-item branches below are gated on current
					// as well.
					boolean current = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = ( current ? activity.audioService.getCurrentItem() : AudioItem.empty() );
					for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
						// Checked per track so a cancel from onStop ends the loop at the next item
						// rather than after the whole list.
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean sameItem = item.isSameAs(currentItem);
							// Only tracks the cache service already tracks are touched. Others are
							// skipped until the service loads them.
							if (activity.cacheService.isLoaded(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								// A flagged entry keeps its flag only when keepCached is on and
								// the cached file exists. In every other case the flag is cleared.
								// Example: keepCached true with no file on disk clears the flag.
								if (cacheItem.flagged && !(keepCached && activity.isCachedFilePresent(path))) {
									activity.cacheService.setFlag(path, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued entries are started, but only for
								// downloadable tracks that are not live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.download(item.uri, false, false);
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark is reset to STOPPED on any row
									// that is not the service's current item on this list, so only
									// one row keeps a playing marker.
									if (!current || !sameItem) {
										activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item gets STREAMING or PLAYING while the service plays,
							// depending on isStreaming, and PAUSED while paused. A stopped service
							// leaves its status as the earlier steps set it.
							if (current && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the flag rule runs. No status is changed
					// because there is no player state to mirror.
					for (int i = 0, n = activity.playlist.size(); i < n; ++i) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.cacheService.isLoaded(path)) {
								CacheItem cacheItem = activity.cacheService.getItem(path);
								if (cacheItem.flagged && !(keepCached && activity.isCachedFilePresent(path))) {
									activity.cacheService.setFlag(path, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			// The result is read by onPostExecute, which runs on the UI thread.
			return Boolean.valueOf(changed);
		}
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task does not touch the views, which onStop may already have released.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Builds a share line from a track's tags: the title, then the available artist, album and
	 * year in parentheses, then the URL when hasUri allows it. The text is wrapped in the
	 * listening_to format string.
	 */
	private String describeTrack(AudioItem item) {
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
				// With only an album "B" it gives "Song (B)". With no tags it gives just "Song".
				if (hasArtist || hasAlbum || hasYear) {
					trackText = title + " (";
					if (hasArtist) {
						trackText += artist;
						if (hasAlbum)
							trackText += ", " + album;
						if (hasYear)
							trackText += ", " + year;
					} else {
						if (hasAlbum) {
							trackText += album;
							if (hasYear)
								trackText += ", " + year;
						} else {
							if (hasYear)
								trackText += year;
						}
					}
					trackText += ")";
				} else {
					trackText = title;
				}
				// The URL is appended after a space only for items that opt in with hasUri.
				if (item.hasUri()) {
					if (trackText.length() > 0) trackText += " ";
					trackText += item.uri;
				}
			} else {
				// With no title, the URL alone is used. With no URL either, the empty string is
				// passed into the listening_to format.
				if (item.uri != null && item.uri.length() > 0)
					trackText = item.uri;
			}
		}
		// The result is the listening_to format string applied to trackText, which may be empty.
		return getString(R.string.listening_to, trackText);
	}
	/**
	 * Sets a track as ringtone (type 1), notification (type 2) or alarm (type 3) once storage
	 * write permission is held. The type and row are parked first so a later permission result can
	 * finish the job.
	 */
	private void saveWithPermission(int type, int index) {
		pendingType = type;
		pendingPosition = index;
		// Without the permission, either a rationale dialog is shown first or the system request
		// is made at once. The result arrives in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okClick =
					new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is pendingType, so onRequestPermissionsResult
								// switches on the same 1, 2 and 3 action types.
								ActivityCompat.requestPermissions(Radio224523.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							default:
							// The default label falls into the negative case, so any button other
							// than OK clears the parked action.
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelClick =
					new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};
				showConfirmDialog(message, okClick, cancelClick);
			} else {
				// The request code is the action type, as in the dialog path above.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// The action type is mapped to a sound type before calling setAsSound: 1 stays 1, 2
			// stays 2, and 3 becomes 4. Other types do nothing.
			switch (type) {
				case 1:
					setAsSound(index, 1);
					break;
				case 2:
					setAsSound(index, 2);
					break;
				case 3:
					setAsSound(index, 4);
					break;
			}
			// Cleared after running immediately so a later settings or permission result does not
			// repeat the action.
			pendingType = -1;
			pendingPosition = -1;
		}
	}
	/**
	 * Loads the playlist immediately if it exists, or requests a playlist scan.
	 * @param maxAge the max age in milliseconds the file can have before
	 * a scan is requested.
	 */
	private void loadPlaylist(long maxAge) {
		// The outcome comes back through the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches of
		// PlaylistManagerReceiver. The not-loaded branch falls back to expandPlaylist.
		Intent intent = new Intent("com.belnono.Radio224523.PlaylistManager.action.LOAD",
			null, this, Radio224523_PlaylistManager.class);
		intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.belnono.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	/**
	 * The trackInfo fields hold the contents of the track info dialog. They are written in
	 * onSaveInstanceState and read back in onCreate so the dialog survives activity recreation
	 * with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackTitleInfo;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched. It is parcelled on save so a recreated activity knows
	 * a fetch was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoJob trackInfoTask;
	/**
	 * Holds the last URL whose stream statistics failed with code -3 or -1. It is saved across
	 * recreation, and isNewErrorPage compares against it so that URL is not queried again and the
	 * dialog opens with empty stats.
	 */
	volatile String lastErrorPage;
	/**
	 * Shows the track info dialog with the specified track info.
	 * @param item the track to show.
	 * @param stats the stream statistics, or null.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo stats) {
		// The task and pending item are cleared at once, while the dialog work is posted to the
		// handler so it runs on the thread that created the activity.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS);
					// TrackInfo.empty() marks "no stats", so the listener section is hidden.
					if (stats != null && stats != TrackInfo.empty()) {
						// With a song title in the statistics, the dialog title becomes the track
						// title, a blank line, then the song title.
						String separator = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0)
							trackTitleInfo = item.title + separator + separator + stats.getSongTitle();
						else
							trackTitleInfo = item.title;
						// The statistics text is five lines: the online or offline status, current
						// and unique listeners, peak listeners, the listener limit, and the
						// bitrate.
						trackShoutcast = (stats.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
							getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, stats.maxListeners ) + separator +
							getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackTitleInfo = item.title;
						trackShoutcast = "";
					}
					// Stream info has no tag data, so artist, album and year are blanked and their
					// dialog sections hide.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewErrorPage(item.uri);
				}
			});
		}
	}
	/**
	 * True only for a non-null URL that differs from the last recorded failing one. A null URL
	 * returns false.
	 */
	private boolean isNewErrorPage(String errorPage) {
		return (errorPage != null && !errorPage.equals(lastErrorPage));
	}

	/* Action types */
	final static int PLAY_RINGTONE = Menu.FIRST;
	/**
	 * These values are used as context-menu group ids, with the row position carried as the item
	 * id. With Menu.FIRST equal to 1, they are 1, 2, 3, 4 and 6, which stay apart from the numeric
	 * groups 11 to 19 handled in onContextItemSelected.
	 */
	final static int PLAY_NOTIFICATION = Menu.FIRST + 1;
	final static int PLAY_ALARM = Menu.FIRST + 2;
	final static int SHARE_TRACK = Menu.FIRST + 3;
	final static int TRACK_INFO = Menu.FIRST + 5;
	/* Dialogs */
	final static int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog mechanism.
	 */
	final static int DIALOG_PROGRESS = 3;
	/* Request codes */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	private static boolean initialized = true;
	/* Options menu */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu starts the spinner once the item is created. The flag is saved across
	 * recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Checked and cleared in updateList and in onServiceConnected, whichever can act first. It is
	 * reset to false in onCreate.
	 */
	private boolean autoPlayPending;
	/**
	 * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean refreshNeeded;
	/* Retaining properties */
	private static ActivityHelper parentChecker = new ActivityHelper();
	private boolean retainingInstance;
	/* Modes */
	boolean showingTrackInfo;
	/**
	 * Whether the playlist comes from the manager service rather than straight from resources. It
	 * decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/* Data */
	private Playlist playlist;
	/**
	 * File name the manager service uses for this station's saved playlist, sent with every load,
	 * save and expand request.
	 */
	private static final String FILENAME = "Radio224523_playlist.json";
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether the title may be blanked.
	 */
	private String statusText;
	private View trackInfoView;
	/* Services */
	private AudioService audioService;
	/**
	 * Set up when bindService in onStart or playTrack completes. It adopts or syncs the playlist
	 * with the service and replays a pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The service comes from the binder's reference, and get() may yield null, which the
			// checks below allow for.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (progressBlinker != null)
						progressBlinker.stop();
				}
			}
			// If the service has no playlist or an empty one, it takes the activity's. If it
			// already holds the same playlist, the activity switches to the service's object so
			// both share one current index and player state. A service on a different list is left
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Sync playlists
					playlist = servicePlaylist;
					// The adapter is pointed at the service's object so the rows show the
					// service's current track.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						((TrackListAdapter) adapter).setPlaylist(servicePlaylist);
				}
				// A pending auto-play starts playback from the first track once the service is
				// available.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		} @Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference, and onStop still
			// unbinds because bindPending stays set.
			serviceBound = false;
		}
	};

	private AudioCache audioCache;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Each connection points the cache service at this station's own cache file.
			cacheService.switchCache("Radio224523_cache.dat");
		} @Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCache = null;
		}
	};
	/**
	 * The pending cache sync task. onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;

	/* Views */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Each tick flips the time label between shown and hidden. blinkVisible is toggled after
	 * applying, so the next tick does the opposite.
	 */
	private BlinkHelper progressBlinker = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the service position and reposts itself after 1000 ms only while the service is
	 * playing, so pausing or stopping ends the loop without an explicit cancel.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position. It is still passed to the seek bar,
					// but the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The repost goes through the seek bar when there is one, otherwise through
					// the time label.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1)
						setCurrentTimeText(TimeFormatter.format(position));
					else
						setCurrentTimeText("0:00");
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/* Utility */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	int stationNameId = -1;
	/**
	 * The parked context-menu action, type 1 to 3, and its row while a permission is requested. -1
	 * in either field means nothing is pending, and each outcome path resets both.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * One Toast is reused so a new message replaces the shown text instead of queueing another
	 * toast.
	 */
	private Toast toast;

	/* Broadcasts */
	private AudioServiceReceiver audioServiceReceiver;
	private PlayerMode streamMode = PlayerMode.STREAM;
	private int iconColor = 0xDFFFFFFF;
	private int themeColor = 0xDFFFFFFF;
	private int toolbarColor;
	/* State */
	private boolean serviceBound;
	/**
	 * True from the bindService call until onStop. It stops onStart from binding twice before the
	 * connection callback arrives.
	 */
	private boolean bindPending;
	/**
	 * These three flags gate both the context-menu entries and the handling of their selections.
	 * They start false.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	/* Options */
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is shown as an action or removed.
	 */
	private boolean showShareAction = true;
	private boolean blinkVisible;
	/**
	 * Asks the manager service to write the playlist to FILENAME. The playlist itself travels
	 * through the manager's static setter, and the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.belnono.Radio224523.PlaylistManager.action.SAVE",
			null, this, Radio224523_PlaylistManager.class);
		intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", FILENAME);
		// Set before startService so the playlist is in place before the SAVE request is queued.
		Radio224523_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Syncs the activity playlist with the audio service's playlist.
	 */
	private void syncPlaylists() {
		// Brings the activity's playlist and the service's playlist into line, then hands the
		// activity's object to the service. Nothing happens when either is missing.
		if (audioService != null && playlist != null) {
			Playlist playlist = Radio224523.this.playlist;
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the lists already match, only the player state is copied. When they differ
				// but are the same list, the current index is repaired. When they are different
				// lists, the method returns without giving the service anything.
				if (!servicePlaylist.matches(Radio224523.this.playlist)) {
					if (servicePlaylist.isSameAs(playlist)) {
						// Sync current track index
						int servicePlaylistTrackIndex;
						servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
						// The service's index is trusted only if it points at the service's
						// current item. Otherwise the item is looked up in the activity's list,
						// first by identity and then by URI.
						if (servicePlaylistTrackIndex == -1 || !AudioItem.areSame(
							servicePlaylist.getItem(servicePlaylistTrackIndex), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								int index = playlist.indexOf(item);
								// Example: if the service's current track is at index 4 of the
								// activity's list, index 4 is used. If neither lookup finds it, -1
								// is used and the current index is left as it was.
								if (index == -1)
									index = playlist.indexOfUri(item.uri);
								servicePlaylistTrackIndex = index;
							} else {
								servicePlaylistTrackIndex = -1;
							}
						}
						if (playlist.isValidIndex(servicePlaylistTrackIndex))
							playlist.setCurrentIndex(servicePlaylistTrackIndex);
					} else {
						// A service playing some other list keeps that list.
						return;
					}
				}
				// Copied so the adapter and saveListState see the real player state.
				playlist.playerState = audioService.getPlayerState();
			}
			// From here the service and the activity share the same playlist object.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}
	/**
	 * Creates the adapter on first use, or hands the existing adapter the new playlist. It then
	 * restores the saved scroll row and carries out a pending auto-play.
	 */
	private void updateList() {
		if (recyclerView != null) {
			// The adapter receives the activity three times, as context and as both track
			// listeners.
			if (recyclerView.getAdapter() == null) {
				// Set the adapter
				recyclerView.setAdapter(
					new TrackListAdapter(
						this,
						this,
						this,
						playlist,
						R.layout.audio_list_row_radio224523));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Scrolls to the row saved by saveListState under listIndex, which is 0 when nothing
			// has been saved.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			// Auto-play needs both a playlist and a service. If either is missing, the flag stays
			// set for onServiceConnected to consume.
			if (autoPlayPending && playlist != null && audioService != null) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts at track 0 only if the service is stopped, or paused on a
				// different list. A service playing, or paused on this list, is not interrupted.
				// The flag is cleared either way.
				if (audioService.isStopped() ||
					audioService.isPaused() && !sameList) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	// The order saved by setShuffleMode comes first; without one, the list's own order.
	private Playlist.PlaybackOrder getShuffleMode() {
		// The preferences file and key are shared with setShuffleMode, and the repeat mode lives
		// in the same file.
		String saved = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// When nothing is saved, the order falls back to the playlist's, then to the service's,
		// then to SEQUENTIAL.
		Playlist.PlaybackOrder mode = saved != null ? Playlist.PlaybackOrder.valueOf(saved) : null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.playbackOrder;
			else if (audioService != null && audioService.getPlaybackOrder() != null)
				mode = audioService.getPlaybackOrder();
			else
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return mode;
	}

	/** The repeat mode saved by setRepeatMode, OFF until one is saved. */
	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE)
			.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state and current index. commit writes synchronously, so the values are
	 * stored before the activity goes further in pausing.
	 */
	private void saveListState() {
		if (layoutManager == null) return;
		int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstItem == RecyclerView.NO_POSITION)
			firstItem = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstItem);
				if (playlist != null) {
					// Player state and current track are written only when a playlist exists.
					// Otherwise the earlier values stay.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	/**
	 * True only when the service is bound, a playlist exists, and the service's list is the same
	 * list as the activity's. Most UI updates from the service depend on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * A file can only be found through the cache service's path mapping, so with no cache service,
	 * or a null or empty URL, the answer is false.
	 */
	private boolean isCachedFilePresent(String url) {
		return cacheService != null && url != null && url.length() > 0
			&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Builds "radio_event" from the activity type name.
	 */
	private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

	private int displayRotation = -1;

	/**
	 * Created with the activity on the main thread, so runnables posted here may touch dialogs and
	 * views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Below Android M there is no separate write-settings permission, so writing is treated as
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
	 * A device without a TelephonyManager is treated as having telephony. Only an explicit
	 * PHONE_TYPE_NONE counts as a device without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	/**
	 * Parks the action, explains the need in a dialog, and on OK opens the system screen for
	 * changing system settings. The result returns to onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingType = type;
		pendingPosition = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okClick =
			new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface di, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The package URI sends the user straight to this app's entry on the
						// settings screen.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.belnono"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelClick =
			new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface di) {
				pendingType = -1;
				pendingPosition = -1;
			}
		};
		showConfirmDialog(message, okClick, cancelClick);
	}

	/**
	 * Sets the current shuffle mode for the current playlist.
	 * @param order the new playback order.
	 * @param message the message to display to the user,
	 * or null to display no message.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder order, String message) {
		// Updates both playlist objects, which may be the same object after syncPlaylists. It then
		// persists the order so getShuffleMode returns it next time.
		if (playlist != null)
			playlist.playbackOrder = order;
		Playlist serviceList = null;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		if (serviceList != null)
			serviceList.playbackOrder = order;
		// Saved under PLAYLIST_MODE in the shared AudioActivity preferences, where getShuffleMode
		// looks first.
		SharedPreferences preferences = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the current repeat mode for the audio service and the current playlist.
	 * @param mode the new mode.
	 * @param message the message to display to the user,
	 * or null to display no message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The repeat mode goes to the service through its setter and to the playlist as a field,
		// then is persisted under REPEAT_MODE for getRepeatMode.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences preferences = getSharedPreferences("com.belnono.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shows a toast notification.
	 * @param message the message to display.
	 */
	private void showToast(String message) {
		// Null or empty messages are ignored, which lets callers pass null to change a mode
		// silently.
		if (message != null && message.length() > 0) {
			// The toast is built once with empty text, then reused by changing its text.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows pause instead of play only when the caller reports playing and the service is on this
	 * playlist. Example: isPlaying true while the service plays another station shows the play
	 * button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Show the pause button instead of the play button while
		// the audio service is playing the current playlist.
		boolean hide = (isPlaying && isPlayingCurrentPlaylist());
		// Update the play button visibility.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			if (hide)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		// Update the pause button visibility.
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			if (hide)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}

	/**
	 * Builds the options menu: the share item is promoted to an always-visible action or removed,
	 * and the refresh item is kept only for expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is given an explicit icon along with its action placement.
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
		// The refresh item is remembered so the spinner can be started and stopped. A spinner
		// requested before the menu existed is started here.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Repeat items act only when a playlist exists. Shuffle items change the mode but leave
	 * handled false, so they also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
		            setRepeatMode(Playlist.RepeatMode.OFF, null);
		            handled = true;
				}
				break;
			case R.id.repeat_mode_single:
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
			// Shuffle can be changed with no playlist, in which case it is only persisted and
			// applied to the service's list.
			case R.id.shuffle_mode_off:
	            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
	            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			// This item only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved before the re-expansion replaces the list, so
			// updateList can restore it afterwards.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// The share text prefers the service's now-playing text with the track URL
				// appended. It falls back to a description of the playlist's current track, then
				// to the station name.
				String title = "";
				// First check audio service
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, nowPlaying);
					}
					// The URL is appended only when the item allows it through hasUri, with a
					// space when text already precedes it.
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasUri()) {
						if (title.length() > 0)
							title += " ";
						title += audioItem.uri;
					}
				} else {
			        // Otherwise generate the message from the playlist.
			        if (playlist != null && playlist.getCurrentIndex() != -1) {
			            AudioItem audioItem = playlist.getCurrentItem();
			            title = describeTrack(audioItem);
			        }
				}
				// The fallback uses the listening_to string with the station name when there is no
				// track text.
				if (title.length() == 0)
					title = getString(R.string.listening_to, AppUtils.stationName(Radio224523.this, stationNameId));
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			// Stopping goes through the service's stop action intent, so it works the same as the
			// stop button.
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Builds a row's context menu. The group id names the action and the item id carries the row
	 * position, and onContextItemSelected reads both back. A null item still gets the other
	 * entries under a generic header.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(TRACK_INFO, position,
						0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also requires telephony, so devices without a phone do not
				// offer it.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(PLAY_RINGTONE, position,
						0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(PLAY_NOTIFICATION,
						position, 0,
						R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(PLAY_ALARM,
						position, 0,
						R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(SHARE_TRACK,
						position, 0,
						R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * The item id is the row position. NO_POSITION goes to the superclass, and each known group
	 * counts as handled even if nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		// Positions other than NO_POSITION are routed by group id.
		if (position != RecyclerView.NO_POSITION) {
			switch(item.getGroupId()) {
				// Showing the progress dialog triggers onPrepareDialog, which starts the actual
				// info fetch for pendingTrackItem.
				case TRACK_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				// Each sound action first needs the write-settings permission. Only when it is
				// held does saveWithPermission go on to the storage permission.
				case PLAY_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							saveWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case PLAY_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							saveWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case PLAY_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							saveWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				// Builds the share text from the row's track, falling back to the station name
				// when the description is empty. A missing item or playlist shows an error
				// instead.
				case SHARE_TRACK:
					if (shareAllowed) {
				        Intent intent = null;
				        String message;
				        if (playlist != null) {
				            AudioItem audioItem = playlist.getItem(position);
				            if (audioItem != null) {
				            	message = describeTrack(audioItem);
								if (message.length() == 0)
									message = getString(R.string.listening_to, AppUtils.stationName(Radio224523.this, stationNameId));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
			            	} else {
				                Toast.makeText(this,
				                    R.string.error_could_not_get_selected_item,
				                    Toast.LENGTH_LONG).show();
				            }
				        } else {
				            Toast.makeText(this,
				                R.string.error_no_playlist,
				                Toast.LENGTH_LONG).show();
				        }
				        if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Group 11 starts a download with the autoplay flag set. Without a bound cache
				// service, the same request is sent as a DOWNLOAD intent. Live streams and
				// non-downloadable tracks are skipped.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (Radio224523.this.cacheService != null)
									cacheService.download(audioItem.uri, false, true);
								else {
									Intent intent = new Intent("com.belnono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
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
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (Radio224523.this.cacheService != null)
									cacheService.download(audioItem.uri, false, false);
								else {
									Intent intent = new Intent("com.belnono.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.belnono.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service. There is no intent fallback here.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;
				// Groups 14 and 15 both play the chosen row.
				case 14:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause is sent only when the row is the current track of the list the service is
				// playing. The same check guards group 17's stop.
				case 16:
					if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(i);
					}
					break;
				case 17:
					if (audioService != null && playlist != null && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent i = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(i);
					}
					break;
				// On the playing row, playback is reset and the cached length is zeroed. On other
				// rows only the cached length is zeroed, and that needs the cache service. The
				// list is redrawn only if something changed.
				case 18:
					if (audioService != null && playlist != null) {
						if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPlayback();
							if (cacheService != null) {
								String url = playlist.getUri(position);
								cacheService.setLength(url, 0);
							}
							handled = true;
						} else if (cacheService != null) {
							String url = playlist.getUri(position);
							cacheService.setLength(url, 0);
							handled = true;
						}
						if (handled) {
							// Update track visualization.
							RecyclerView.Adapter adapter = Radio224523.this.recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deletes the row's cached file directly, or through a DELETE intent when the
				// cache service is not bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.belnono.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.belnono.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Reached by every group handled above, so the menu reports the event consumed whether
			// or not an action ran.
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other row starts
	 * playing.
	 */
	@Override
	public void onTrackClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Handles the transport buttons and the shuffle and repeat indicators. Play, pause and stop
	 * talk to the service only through intents.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
    		switch (v.getId()) {
    			case R.id.play:
    				if (audioService != null) {
                        // Pressing play always hands the activity's playlist to the service first,
                        // so play starts this station's list even if the service held another.
                        audioService.setPlaylist(playlist);
						audioService.playerType = 3;
                        Intent i = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
	    				// Plays the list's current index, or index 0 when there is no playlist.
	    				i.putExtra("com.belnono.extra.TRACK_INDEX",
	    		            (playlist != null ?
	         	               playlist.getCurrentIndex() :
	    		               0));
	    				i.putExtra("com.belnono.extra.PLAYER_TYPE",
		    	           3);
	    				startService(i);
						getEventName();
						getActivityTitleForAnalytics();
    				}
    				break;
    			case R.id.pause:
    				if (audioService != null) {
						Intent i = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
				        startService(i);
					}
    				break;
    			case R.id.stop:
	    			if (audioService != null) {
						Intent i = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(i);
					}
	    			break;
    			// When the service is on another list, previous only moves the activity's current
    			// index and redraws the rows. No playback starts. The next button mirrors this
    			// with advance.
    			case R.id.prev:
    				if (isPlayingCurrentPlaylist()) {
	    				Intent i = new Intent(audioService.getPrevAction(),
	    						null, this, audioService.getClass());
						startService(i);
    				} else {
    					if (playlist != null) {
    						playlist.previous();
    						RecyclerView.Adapter adapter = recyclerView.getAdapter();
    						if (adapter != null)
    							adapter.notifyDataSetChanged();
    					} else {
    						Toast.makeText(this, R.string.error_no_playlist,
    							Toast.LENGTH_LONG).show();
    					}
    				}
    				break;
    			case R.id.next:
    				if (isPlayingCurrentPlaylist()) {
    					Intent i = new Intent(audioService.getNextAction(),
	    						null, this, audioService.getClass());
	    				startService(i);
    				} else {
    					if (playlist != null) {
    						playlist.advance(Playlist.AdvanceReason.MANUAL);
    						RecyclerView.Adapter adapter = recyclerView.getAdapter();
    						if (adapter != null)
    							adapter.notifyDataSetChanged();
    					} else {
    						Toast.makeText(this, R.string.error_no_playlist,
    							Toast.LENGTH_LONG).show();
    					}
    				}
    				break;
    			// Toggles between SEQUENTIAL and SHUFFLE, with a toast saying which one is now on.
    			case R.id.indicator_shuffle:
    				if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
    					setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    				} else {
    					setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    				}
    				break;
    			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
    			// each step.
    			case R.id.indicator_repeat:
		            Playlist.RepeatMode mode = getRepeatMode();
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
		            break;
    		}
    	}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio224523_activity_title);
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

	/**
	 * Delegates to the shared static checker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/* Create/destroy */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Setup order: toolbar and control views, the list and its layout manager, restored dialog
        // and title state, then the playlist source, which depends on the restored flags.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio224523_activity_title);

        // The stub is inflated with the radio controls layout. NO_ID lets the inflated view keep
        // its own id. If inflation yields nothing, the stub is hidden.
        ViewStub v = findViewById(R.id.music_controls);
        if (v != null) {
	        v.setLayoutResource(R.layout.radio_controls);
	        v.setInflatedId(View.NO_ID);
        	if (v.inflate() == null)
        		v.setVisibility(View.GONE);
	    }
        // The buttons exist only after the stub has been inflated, so they are looked up after it.
        if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
	    	playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
	    	pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
			stopButton = findViewById(R.id.stop);
		if (stopButton != null) {
	    	stopButton.setOnClickListener(this);
		}

		// recyclerView is used without null checks elsewhere, so the layout must provide it.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The station name id is resolved once. -1 acts as the "unset" marker.
		if (stationNameId == -1)
			stationNameId = AppUtils.getStationNameId(Radio224523.this);
        // True when track info was showing or being fetched before the restart.
        boolean restoringTrackInfo;
        // Restores the dialog fields, the title, and the refresh flags written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastErrorPage = savedInstanceState.getString("LastBad7Html");
        	pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	// True if a fetch was pending or the dialog was showing. It decides the playlist load
        	// age below.
        	restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
        	trackTitleInfo = savedInstanceState.getString("TrackInfoTitle");
        	trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
	        progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	restoringTrackInfo = false;
        }
        // A restored activity does not auto-play.
        autoPlayPending = false;
		// The playlist is only set up here if the manager is not already loading. Otherwise its
		// broadcast will deliver the list.
		if (!Radio224523_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio224523_track_types, R.array.Radio224523_track_files);
			// Expandable lists are loaded through the manager with a one-day limit (86,400,000
			// ms). The limit is 0 while the track info dialog is restored or was showing.
			if (playlistExpandable) {
				refreshNeeded = true;
	    		loadPlaylist(((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0));
			} else {
				// Non-expandable lists are built directly from the resource arrays with the saved
				// order and repeat OFF, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio224523.this);
				builder.source = "Radio224523/radio_playlist_771434_700909_224523";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(Radio224523.this,
					R.array.Radio224523_track_files, R.array.Radio224523_track_titles,
					R.array.Radio224523_track_descriptions, R.array.Radio224523_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.playbackOrder = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.className = Radio224523.this.getClass().getName();
				playlist = resourceBuilder.build();
				updateList();
			}
		} else {
			// While the manager is busy, a fresh start still works out expandability. A running
			// expansion restarts the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio224523_track_types, R.array.Radio224523_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio224523_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
        // Control the volume for media, not ringtones.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attach(this, findViewById(R.id.contentAdLayout));
		// Records the rotation at creation time.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// White means "use the theme's toolbar colour" in applyToolbarColor.
		applyToolbarColor(Color.WHITE);
    }

	/**
	 * Builds the two dialogs. Both track info buttons clear showingTrackInfo so a recreated
	 * activity does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and clears its state, but only
				// while a task exists.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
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

	/**
	 * Runs before each display of a dialog. For track info it fills the title and shows each
	 * section only when its text is non-empty. For progress it starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				// An empty title is replaced by the track_has_no_title string.
				if (titleText != null) {
					if (trackTitleInfo != null && trackTitleInfo.length() > 0)
						titleText.setText(trackTitleInfo);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				// The artist, album, year, statistics and description sections follow the same
				// pattern: heading, divider and text are shown together or hidden together.
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position once laid out.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// Live streams get a statistics query unless their URL last failed, in which case
			// empty stats are shown straight away. Other tracks get tag metadata from an asset or
			// a remote task.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A URL recorded in lastErrorPage skips the query and opens the dialog with
					// TrackInfo.empty(), which hides the statistics section.
					if (isNewErrorPage(item.uri)) {
						pendingTrackItem = item;
						ShoutcastInfoTask statsTask = new ShoutcastInfoTask(new ShoutcastInfoTask.ShoutcastInfoCallback() {
							@Override
							public final void onTrackInfo(TrackInfo stats) {
								showTrackInfo(item, stats);
							}
							@Override
							public final void onError(String page, int code) {
								switch (code) {
									// Only codes -3 and -1 record the page, so other errors do not
									// stop later queries of the same URL.
									case -3:
									case -1:
										lastErrorPage = page;
										break;
									default:
										break;
								}
							}
						});
						trackInfoTask = statsTask;
						statsTask.execute(new String[] {item.uri});
					} else {
						// The empty stats go through showTrackInfo, which also removes the
						// progress dialog.
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					// The listener below fills the dialog fields from the metadata, or blanks them
					// when the metadata is null, and then opens the dialog.
					pendingTrackItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public final void onTrackInfoResult(TrackInfoResult metadata) {
							removeDialog(DIALOG_PROGRESS);
							pendingTrackItem = null;
							trackTitleInfo = item.title;
							if (metadata != null) {
								trackArtist = metadata.artist;
								trackAlbum = metadata.album;
								trackYear = metadata.year;
							} else {
								trackArtist = "";
								trackAlbum = "";
								trackYear = "";
							}
							trackShoutcast = "";
							trackDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					// Assets are opened as file descriptors relative to the playlist folder when
					// the playlist has one.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3". With a
							// null or empty folder, "a.mp3" is opened as is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							// If the asset cannot be opened, the dialog still opens with the title
							// and description only.
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_PROGRESS);
										pendingTrackItem = null;
										trackInfoTask = null;
										trackTitleInfo = item.title;
										trackArtist = "";
										trackAlbum = "";
										trackYear = "";
										trackShoutcast = "";
										trackDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						// Any other track is fetched from its URI by the remote task.
						RemoteInfoTask urlTask = new RemoteInfoTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[] {item.uri});
					}
				}
			} else if (handler != null) {
				// With no pending item, the progress dialog is removed and an error toast is
				// shown.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_PROGRESS);
						Toast.makeText(Radio224523.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Derives the control colours. White asks for the text colour of the toolbar theme, and any
	 * other value is used directly. themeColor is then blended from the theme when it exists.
	 */
	private void applyToolbarColor(int color) {
		int themeAttr;
		// If the theme attribute cannot be resolved, iconColor keeps its previous value.
		if (color == Color.WHITE) {
			themeAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
				iconColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, themeAttr));
		} else {
			iconColor = color;
		}
		themeColor = iconColor;
		// The theme is resolved a second time for the blend, so themeColor equals iconColor when
		// there is no theme.
		themeAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (themeAttr != 0)
			themeColor = ThemeAttrs.blendColor(ThemeAttrs.obtainTheme(this, themeAttr), iconColor);
		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(iconColor);
		TextView trackTime = findViewById(R.id.time_current);
		if (trackTime != null) trackTime.setTextColor(iconColor);
		ImageView stopIcon = findViewById(R.id.stop);
		if (stopIcon != null) stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * A non-white tint also becomes the background of the music controls. The swatch colour then
	 * feeds applyToolbarColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int tintColor, int swatchColor) {
		if (tintColor != Color.WHITE) {
			toolbarColor = tintColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColor(swatchColor);
	}

	/**
	 * Only the write-settings request is handled here. If the permission is now granted, the
	 * parked action continues to the storage step. Otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean request = false;
		switch (requestCode) {
			case REQUEST_CODE_WRITE_SETTINGS:
				request = true;
				break;
			default: break;
		}
		if (request) {
			if (canWriteSettings()) {
				// Both parked values must be set, which guards against a result arriving after the
				// action was cleared.
				if (pendingType != -1 && pendingPosition != -1)
					saveWithPermission(pendingType, pendingPosition);
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * The request code equals the action type from saveWithPermission, mapped to sound types 1, 2
	 * and 4. A denial, or an empty result when the request was cancelled, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If the request was cancelled, the result arrays are empty.
		switch (requestCode) {
		case 1: // Request for ringtone.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPosition, 1);
			}
			break;
		case 2: // Request for notification sound.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPosition, 2);
			}
			break;
		case 3: // Request for alarm sound.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPosition, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every outcome, including codes passed to the superclass.
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Stops a running info fetch and drops the service reference, so late callbacks find no task
	 * or service.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Writes the dialog and refresh state that onCreate reads back. The scroll offset is read from
	 * the live dialog view only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastErrorPage);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Otherwise TrackInfoScrollY is not written, and onCreate reads its default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitleInfo);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving it, cancels the cache
	 * pass, unbinds, and unregisters the three receivers registered in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Persist the playlist.
		if (playlistExpandable) {
			// Checking isSaving avoids queuing a second save behind one that is already running.
			if (!Radio224523_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		// Cancelled here so the background pass does not run on against released views.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind that has not connected yet, or whose service disconnected, is released too.
		// bindPending is cleared too, so onStart binds again.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
	    // Each receiver field is cleared after unregistering so onStart registers a fresh one.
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
		// The cached views are dropped so they are looked up again after restart. A null
		// trackTitleView also lets updatePlaybackUi reset the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The scroll row and player state are saved on every pause, not only on stop.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}
	/**
	 * Binds the audio service once per start and registers the three receivers that onStop
	 * removes, then refreshes the controls from any service already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
	    streamMode = PodcastPreferences.getPlayMode(this);
        // bindPending blocks a second bind while the first is still connecting.
        if (!serviceBound && !bindPending) {
        	bindPending = true;
	        Intent startIntent = new Intent("com.belnono.audio.action.START", null,
	        		this, AudioService.class);
	        // The bind intent carries the START action and playerType 3, matching the value set on
	        // the service elsewhere.
	        startIntent.putExtra("com.belnono.extra.PLAYER_TYPE", 3);
	        bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // Only the audio receiver is re-created when null. Each receiver is unregistered and
        // nulled in onStop.
        if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.belnono.broadcast.STATE_CHANGED");
	        filter.addAction("com.belnono.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.belnono.broadcast.POSITION_CHANGED");
	        filter.addAction("com.belnono.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnono.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            	registerReceiver(audioServiceReceiver, filter);
	    }
        if (ringtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.belnono.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.belnono.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            	registerReceiver(ringtoneReceiver, filter);
	    }
        if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.belnono.Radio224523.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.belnono.Radio224523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.belnono.Radio224523.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.belnono.Radio224523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.belnono.Radio224523.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null)
		        registerReceiver(playlistReceiver, filter);
	    }
        updatePlaybackUi();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The same handler serves OK and Cancel, and its switch on the button id tells them apart.
	 * Back or outside taps go to the cancel handler.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener choiceHandler,
			DialogInterface.OnCancelListener cancelHandler) {
		new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, choiceHandler).setNegativeButton(android.R.string.cancel, choiceHandler).setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * For expandable lists, an EXPANDED status re-expands the playlist and a SAVED status reloads
	 * the file with a one-day age limit. Other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// The status comes from the manager and reflects its last completed step.
			PlaylistStatus status = Radio224523_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// Reload the list
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Starts the refresh action.
	 */
	private void startRefreshAnimation() {
		// Without a menu item yet, the request is remembered in progressWhenReady for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Stops the refresh action.
	 */
	private void stopRefreshAnimation() {
		// progressWhenReady is cleared even without a menu item, so a spinner that is no longer
		// wanted is not started later.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Copies title, time and play/pause state from the service, but only while it plays this
	 * playlist.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is set only when trackTitleView is null, as after playTrack or onStop.
				// Otherwise the now-playing broadcasts keep it current.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
					setCurrentTimeText(TimeFormatter.format(position));
				else
					setCurrentTimeText("0:00");
				// The progress loop starts one second later through the time view and keeps itself
				// going while playing.
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Makes the row the playlist's current track, gives the service the playlist, and sends a play
	 * intent for that index. It also binds again if the service is not yet connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter, so without an adapter or a service nothing is played,
		// although the current index has already moved.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(
				audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.belnono.extra.TRACK_INDEX",
				index);
			startService(playIntent);
			trackTitleView = null; // Force the status text to refresh.
			// When not bound, the play intent doubles as the bind intent, and onServiceConnected
			// then refreshes the UI.
			if (!serviceBound) {
				bindPending = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the title can be restored after
	 * recreation.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}
	/**
	 * The view is looked up lazily because it lives in the inflated controls layout.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Asks the ringtone service to set the selected track as a ringtone,
	 * notification sound or alarm sound.
	 * @param position the playlist index of the track.
	 * @param ringtoneType the sound type (1, 2 or 4).
	 */
	private void setAsSound(int position, int ringtoneType) {
		// Sound setting needs mounted external storage. Otherwise a message naming the sound type
		// is shown.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
	            AudioItem audioItem = null;
	            if (playlist.isValidIndex(position))
	                audioItem = playlist.getItem(position);
				if (audioItem != null) {
	                // Live streams cannot become a sound. On a device without telephony, only the
	                // ringtone type is refused.
	                if (audioItem.type.isLiveStream()) {
		        		String message = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
		        		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			        } else {
		                // Otherwise the item, the playlist folder and the sound type are sent to
		                // the ringtone service.
		                if (!hasTelephony() && ringtoneType == 1) {
		            		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		                } else {
		            		Intent i = new Intent(this, SetRingtoneService.class);
		            		i.putExtra("com.belnono.SetRingtoneService.AUDIO_ITEM", audioItem);
		            		i.putExtra("com.belnono.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							i.putExtra("com.belnono.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		            		startService(i);
			        	}
					}
				} else {
            		Toast.makeText(this,
            			R.string.error_could_not_get_selected_item,
            			Toast.LENGTH_LONG).show();
				}
			} else {
        		Toast.makeText(this, R.string.error_no_playlist,
        		    Toast.LENGTH_LONG).show();
			}
		} else {
    		String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
    		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Maps the sound type codes 1, 2 and 4 to their display names.
	 */
	private String soundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
		}
		// Any other code throws, so callers pass only the mapped values.
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	/**
	 * Asks the playlist manager to expand and save the radio playlist.
	 */
	private void expandPlaylist() {
		// Uses the application context so the request does not hold on to this activity.
		Intent intent = new Intent("com.belnono.Radio224523.PlaylistManager.action.EXPAND",
			null,
			Radio224523.this.getApplicationContext(),
			Radio224523_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio224523.this);
		builder.source = "Radio224523/radio_playlist_771434_700909_224523";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.className = Radio224523.this.getClass().getName();
		// An unexpanded playlist with the saved order and repeat OFF is handed to the manager
		// through its static setter. The intent carries the resource ids used to expand it.
		Radio224523_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.belnono.PlaylistManager.extra.FILES_RES_ID", R.array.Radio224523_track_files);
		intent.putExtra("com.belnono.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio224523_track_titles);
		intent.putExtra("com.belnono.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio224523_track_descriptions);
		intent.putExtra("com.belnono.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio224523_track_types);
		intent.putExtra("com.belnono.PlaylistManager.extra.FILENAME", FILENAME);
		// The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
		// does not call savePlaylist itself.
		intent.putExtra("com.belnono.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
}
