/*
 * Runs a soundboard screen that lists the tracks of one Playlist, starts, pauses and stops them
 * through a bound AudioService, and offers per-track actions for ringtones, sharing, caching and
 * track info. The playlist is either built at once from four resource arrays or loaded and
 * expanded asynchronously by the companion PlaylistManager service, whose results come back as
 * local broadcasts to PlaylistManagerReceiver. onStart binds the player and cache services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, so every
 * service call must tolerate a null audioService or cacheService. Context-menu actions carry the
 * track index as the menu item id and the action as the group id, and ringtone actions pass
 * through two permission steps that share the pendingType and pendingPosition fields. Playback is
 * stopped when the user leaves the screen, except during a configuration change such as a
 * rotation.
 */
package com.zalralia.rantaudenpanjauah.djminangapps6;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1593234926_012a5ff1b4 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextListener
{
	/**
	 * Application id used to look up the app name for the default share text; -1 means not looked
	 * up yet, and onCreate fills it from AppInfo.
	 */
	int appId = -1;

	private static boolean firstLaunch = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" theme is active.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	/**
	 * Last status message shown in the track title view, kept so it can be saved under
	 * "StatusText" and shown again after recreation.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Overwritten in onStart with the value from PodcastPreferences, so the initial STREAM only
	 * holds until the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast that setRepeatMode reuses, so quick repeat-mode changes replace the visible
	 * text instead of queueing several toasts.
	 */
	private Toast toast = null;

	private int positionX = -536870913;
	private int positionY = -536870913;
	private int toolbarColor;

	/**
	 * The list shown on screen; it may be swapped for the service's own instance when the service
	 * already holds the same playlist, or for a freshly loaded one from the PlaylistManager.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * serviceBound becomes true in onServiceConnected; serviceBinding marks a bindService call
	 * made but not yet answered, and onStart checks both so it never binds twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private SeekBar seekBar;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; all three receivers are registered on it in onStart and removed in
	 * onStop.
	 */
	private LocalBroadcastManager localBroadcaster;

	/**
	 * Show Set Ringtone option when this activity is used
	 */
	private boolean showRingtoneOption = true;

	/**
	 * Show Set Notification Sound option when this activity is used
	 */
	private boolean showNotificationOption = true;

	/**
	 * Show Set Alarm Sound option when this activity is used
	 */
	private boolean showAlarmOption = true;

	/**
	 * Shows Share option when this activity is used
	 */
	private boolean showShareOption = true;

	/**
	 * Shows Share action when this activity is used
	 */
	private boolean showShareAction = true;

	/**
	 * Visibility the blink runnable applies on its next run; the runnable flips it after each run,
	 * so successive runs alternately show and hide the time.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each run sets timeCurrentView to the stored visibility and then inverts it, producing a
	 * blink of the elapsed-time label; nothing happens until the view has been found.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private TextView timeCurrentView;
	private TextView trackTitleView;

	/**
	 * Static helper that looks the time view up lazily and caches it in the activity; when the
	 * layout has no such view, the text is silently dropped.
	 */
	private static void setTimeText(Audioplayer_1593234926_012a5ff1b4 that, String text)
	{
		if (that.timeCurrentView == null) {
			that.timeCurrentView = that.findViewById(R.id.time_current);
		}
		if (that.timeCurrentView != null) {
			that.timeCurrentView.setText(text);
		}
	}

	/**
	 * Reads the playback position from the service, shows it on the seek bar and as formatted
	 * time, and reposts itself every 1000 ms only while the service is playing, so it stops on its
	 * own after a pause or stop. A position of -1 still goes to the seek bar but the time reads
	 * "0:00".
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar == null)
				return;

			int seekPosition = audioService.getCurrentPosition();
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setTimeText(Audioplayer_1593234926_012a5ff1b4.this, TimeFormatter.format(seekPosition));
			} else {
				seekBar.setProgress(seekPosition);
				setTimeText(Audioplayer_1593234926_012a5ff1b4.this, "0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Builds the share or now-playing text. For example title "Song", artist "A", no album, year
	 * "2001" gives "Song (A, 2001)", and a remote item adds a space and its uri. Without a title
	 * the uri alone is used, or "" if that is empty. The result always goes through the
	 * listening_to format string, so even an empty input is wrapped.
	 */
	private String buildTrackText(AudioItem item)
	{
		String nowPlayingText = null;

		if (item != null) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			boolean hasTitle = title != null && title.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if (hasTitle) {
				nowPlayingText = title;
				// Parentheses are added only when at least one of artist, album or year is
				// present; a title alone stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText +=  item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				} else {
					nowPlayingText = "";
				}
			}
		} else {
			nowPlayingText = "";
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	/**
	 * Dispatches the transport buttons by view id. Each command becomes an Intent with the
	 * service's own action string, sent with startService, so the service does the work; while the
	 * service is not yet bound, play, pause and stop return without doing anything.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The activity's playlist is handed to the service before the play command, so the
				// TRACK_INDEX extra refers to this list; with no playlist index 0 is sent.
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.PLAYER_TYPE", 1);
				startService(playIntent);
				getEventName();
				getActivityTitleForAnalytics();
			} else {
				return;
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			} else {
				return;
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			} else {
				return;
			}
		} else if (id == R.id.prev) {
			// When the service is playing this same playlist, the service changes track; otherwise
			// only the local playlist cursor moves and the list is redrawn to show the new
			// selection.
			if (isPlayingPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					// MANUAL marks the move as a user action for the Playlist, as opposed to an
					// automatic advance.
					playlist.next(Playlist.ChangeSource.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				String toastText = getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				String toastText = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode applies, stores
			// and announces each new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Negative indexes, such as a position the adapter could not resolve, are ignored.
	 */
	@Override
	public void onTrackClick(int itemIndex)
	{
		if (itemIndex < 0)
			return;
		playTrack(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills the track's context menu; the track index is stored as each item's id and the action
	 * as its group id (1 ringtone, 2 notification sound, 3 alarm sound, 4 share), which
	 * onContextItemSelected decodes. An invalid index leaves the menu empty.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
	{
		if (playlist == null || !playlist.isValidIndex(itemIndex))
			return;
		AudioItem item = playlist.getItem(itemIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only when isNonPhoneDevice returns true, that is when there
		// is no TelephonyManager or the phone type is not NONE.
		if (showRingtoneOption && isNonPhoneDevice())
			menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (showNotificationOption)
			menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (showAlarmOption)
			menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (showShareOption)
			menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only or missing card returns false.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * From API 23 (M) writing system settings is a special permission granted on a system settings
	 * screen; earlier versions grant it at install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * The action (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
	 * answer; -1 means nothing is pending, and every dialog or permission outcome resets both.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	/**
	 * First permission step: explains why write-settings access is needed, and on OK opens the
	 * system screen for this package with request code 50, whose return is handled in
	 * onActivityResult. Cancel, back or touching outside clears the pending action.
	 */
	private void requestWriteSettingsPermission(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalralia.rantaudenpanjauah.djminangapps6"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		});
	}

	/**
	 * On return from the write-settings screen the grant is read again with canWriteSettings
	 * rather than from resultCode; if granted and an action is still pending, the storage
	 * permission step continues with the saved type and index.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingPosition != -1)
						checkStoragePermission(pendingType, pendingPosition);
				} else {
					pendingType = -1;
					pendingPosition = -1;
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
	 * Second permission step. With WRITE_EXTERNAL_STORAGE already granted, the sound is set at
	 * once and the pending values cleared. Otherwise the permission is requested using the action
	 * type (1 to 3) as the request code, so onRequestPermissionsResult knows which sound to set;
	 * when the system asks for a rationale, an explanation dialog comes first.
	 */
	private void checkStoragePermission(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingType as request code, matching the cases
								// handled in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(
										Audioplayer_1593234926_012a5ff1b4.this,
										new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Types map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
			// type sets nothing but still clears the pending state.
			switch (type) {
				case 1:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * The request code is the action type chosen earlier; only a first result of
	 * PERMISSION_GRANTED sets the sound for pendingPosition. An empty grantResults array, as for
	 * an interrupted request, counts as a refusal, and the pending values are cleared whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back and outside touches, which fire neither button.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Decodes the context menu: item id is the track index, group id is the action. Groups 1 to 3
	 * go through the permission chain, 4 shares, 11 to 19 and 6 drive downloads, playback and
	 * track info, and unknown groups or an id of -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemIndex = menuItem.getItemId();
		if (itemIndex == -1)
			return super.onContextItemSelected(menuItem);

		int groupId = menuItem.getGroupId();
		switch (groupId) {
			case 1:
				// The option flags are checked again so a disabled option does nothing even if its
				// entry somehow exists.
				if (showRingtoneOption) {
					// Without write-settings access, requestWriteSettingsPermission runs first and
					// resumes with checkStoragePermission from onActivityResult; with access the
					// chain starts at the storage step.
					if (canWriteSettings()) {
						checkStoragePermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						checkStoragePermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						checkStoragePermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				if (showShareOption) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							String text = buildTrackText(item);
							// When the built text is empty, the app name takes its place in the
							// listening_to text.
							if (text.length() == 0) {
								// If no text is available send default text
								text = getString(R.string.listening_to,
										AppInfo.getAppName(this, appId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT,
									text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 11:
				// Downloads the track and then plays it: a play Intent carrying the index,
				// playlist id, manager prefix, optional title and a PendingIntent that reloads the
				// saved playlist file is wrapped in a PendingIntent that the cache service fires
				// after the download. Items that are not downloadable or are live streams are
				// skipped.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item == null
							|| !item.isDownloadable()
							|| item.type.isLiveStream()) {
						break;
					}
					// Each of the two PendingIntents built here gets its own code from
					// RequestCodes.next().
					int playRequestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					Intent playIntent = new Intent("com.zalralia.rantaudenpanjauah.djminangapps6.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TRACK_INDEX", itemIndex);
					playIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.PLAYER_TYPE", 1);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.PLAYLIST_MANAGER_PREFIX",
							Audioplayer_1593234926_012a5ff1b4_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TITLE", title);
					}
					Intent loadIntent = Audioplayer_1593234926_012a5ff1b4_PlaylistManager.createLoadIntent(this,
							"Audioplayer_1593234926_012a5ff1b4_playlist.json");
					playIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
					if (autoplayIntent != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD Intent with the autoplay extras, starting the
						// service if needed.
						if (cacheService != null) {
							cacheService.requestDownload(item.uri, false, true, autoplayIntent);
						} else {
							Intent requestIntent = new Intent("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							requestIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI",
									item.uri);
							requestIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY", true);
							requestIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY_INTENT",
									autoplayIntent);
							startService(requestIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12:
				// Plain download without autoplay, with the same skip rules and the same Intent
				// fallback when the cache service is not bound.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item == null
							|| !item.isDownloadable()
							|| item.type.isLiveStream()) {
						break;
					}
					if (cacheService != null) {
						cacheService.downloadFile(item.uri);
					} else {
						Intent downloadIntent = new Intent("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI",
								item.uri);
						downloadIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing is sent.
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
				}
				break;
			// Both groups play the chosen track and record analytics names in the same way as a
			// tap on the row.
			case 14:
			case 15:
				playTrack(itemIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause is sent only when the service holds this same playlist and the chosen item
				// is its current track; resume-pending is cleared so the paused track stays
				// paused.
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 1;
					audioService.setResumePending(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				// Stop follows the same rule as pause: only the service's current track of this
				// playlist can be stopped from its menu.
				if (audioService != null && playlist != null
						&& playlist.isSame(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 1;
					audioService.setResumePending(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case 18:
				// Restarts a track from the beginning: the current track is sought to 0, and the
				// stored progress for the item's uri is reset to 0 in the cache service; the list
				// is redrawn only when one of these happened.
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 1;
						audioService.setResumePending(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						}
						refresh = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(itemIndex), 0);
						refresh = true;
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				// Deletes the cached file for the item, directly through the bound cache service
				// or by a DELETE Intent otherwise.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent deleteIntent = new Intent("com.zalralia.rantaudenpanjauah.djminangapps6.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.FROM_URI",
									item.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			case 6:
				// Stores the item and shows progress dialog 3; onPrepareDialog for that id then
				// starts the actual lookup.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}
		// Every handled group returns true, even when its guard conditions meant nothing was done.
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Keeps the text for state saving and shows it in the track title view, which is looked up
	 * lazily; playTrack and onStop drop the cached view so the next call looks it up again.
	 */
	private void setStatusText(String msg) {
		statusText = msg;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(msg);
		}
	}

	/**
	 * Set by cacheConnection; cacheService stays null until the cache service binding connects, so
	 * every use checks it.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Cancelled and dropped in onStop so no sync result reaches a stopped activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Moves the playlist cursor first, so the selection changes even when playback cannot start.
	 * The item is read through the adapter; with no item or no bound service the method stops
	 * there. Otherwise the playlist is handed to the service and a play Intent with the explicit
	 * index is sent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;

		if (item == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 1;
		audioService.setResumePending(false);
		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.TRACK_INDEX", position);

		startService(playIntent);

		// Dropping the cached view makes the next setStatusText look it up again.
		trackTitleView = null;

		// If the player connection is gone, the play Intent is also used to bind again, and
		// serviceBinding records the pending bind.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index names an
	 * item, the item is not a live stream, and, for a ringtone, that isNonPhoneDevice is true;
	 * each failure shows its own toast. The item, playlist folder and RingtoneManager type are
	 * then passed to SetRingtoneService, which reports back by broadcast.
	 */
	private void setAsRingtone(int position, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(type)),
					Toast.LENGTH_LONG
			).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									ringtoneTypeName(type)),
							Toast.LENGTH_LONG
					).show();
					return;
				}
				if (!isNonPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG
					).show();
					return;
				}
				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.SetRingtoneService.AUDIO_ITEM", item);
				setRingtoneIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true when no TelephonyManager is available or the reported phone type differs from
	 * PHONE_TYPE_NONE; the ringtone menu entry and setAsRingtone both depend on it.
	 */
	private boolean isNonPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
	 * IllegalArgumentException, so callers must pass one of these constants.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		int typeNameResId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(typeNameResId);
	}

	/**
	 * Produces "soundboard_event".
	 */
	private static String getEventName()
	{
		return "Soundboard".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audioplayer_1593234926_012a5ff1b4_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Soundboard";
	}

	/**
	 * The parent activity is reachable only under the "material" theme.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.isTheme(this, "material");
	}

	/**
	 * Cleared when the cache service disconnects.
	 */
	private Playlist.PlaylistStorage playlistLoader;
	/**
	 * True when the track resources need expanding by the PlaylistManager; the playlist is then
	 * loaded from and saved to a JSON file instead of being built directly, and the flag is saved
	 * across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready; refreshList or
	 * onServiceConnected consumes it. onCreate sets it false.
	 */
	private boolean autoPlayFirst;
	/**
	 * Set in onRetainCustomNonConfigurationInstance so onDestroy and onUserLeaveHint keep playback
	 * running across a configuration change; onPause resets it.
	 */
	private boolean configChanging;
	/**
	 * The refresh menu item whose action view shows loading progress; null before the menu exists
	 * or when no refresh action is needed.
	 */
	private MenuItem refreshItem;
	private boolean needRefreshAction;
	/**
	 * Remembers that the refresh progress should start once the menu exists, because
	 * showRefreshAction may run before onCreateOptionsMenu.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Installs an adapter on the first call and later hands the new playlist to the existing
	 * adapter, then restores the scroll position. With a playlist and a bound service, a pending
	 * autoPlayTrack wins over autoPlayFirst, and playback starts only when the service is stopped,
	 * or paused on another playlist, so a running track of this list is not cut off. The pending
	 * track is cleared even when it was not played.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audioplayer_1593234926_012a5ff1b4));
		} else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * The stored preference wins; loadRepeatPreference yields null only when no preferences object
	 * is returned, and only then do the playlist, the service or OFF supply the mode, in that
	 * order.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatPreference();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * The starting value SEQUENTIAL is not null, so SEQUENTIAL is what every caller receives.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads "REPEAT_MODE" from a private preferences file, defaulting to the name of OFF; a stored
	 * string that is not a RepeatMode constant name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatPreference()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sp = getSharedPreferences("com.zalralia.rantaudenpanjauah.djminangapps6.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	/**
	 * Applies the mode to the service and the playlist when present, stores its name with a
	 * synchronous commit, and shows the text in the shared toast. A null or empty text, as passed
	 * from the options menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText)
	{
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences sp = getSharedPreferences("com.zalralia.rantaudenpanjauah.djminangapps6.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0 && toastText != null && toastText.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Maps the cache path through the cache service and checks that the file exists; false without
	 * a cache service or for a null or empty path.
	 */
	private static boolean isFileCached(Audioplayer_1593234926_012a5ff1b4 activity, String filePath)
	{
		return activity.cacheService != null
				&& filePath != null && filePath.length() > 0
				&& new File(activity.cacheService.getFilePath(filePath)).exists();
	}

	/**
	 * Asks the PlaylistManager to read the saved JSON playlist, passing the age limit as
	 * MAX_AGE_MILLISECS; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
	 * latter leads to startPlaylistExpand.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs)
	{
		Intent loadIntent = new Intent("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.action.LOAD", null,
				this, Audioplayer_1593234926_012a5ff1b4_PlaylistManager.class);
		loadIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILENAME",
				"Audioplayer_1593234926_012a5ff1b4_playlist.json");
		loadIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(loadIntent);
	}

	/**
	 * Publishes an empty playlist template (path, manual order, current shuffle and repeat modes,
	 * owning class) through the manager's static slot, passes the four track resource array ids,
	 * and asks for the result to be saved after expanding. PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status later hides the refresh progress started here.
	 */
	private void startPlaylistExpand()
	{
		Intent expandIntent = new Intent("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audioplayer_1593234926_012a5ff1b4_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audioplayer_1593234926_012a5ff1b4/playlist_3";
		builder.sortOrder = Playlist.SortOrder.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		// setCurrent is a static slot shared with the manager; the receiver reads the finished
		// list back with getCurrent.
		Audioplayer_1593234926_012a5ff1b4_PlaylistManager.setCurrent(builder.build());
		expandIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1593234926_012a5ff1b4_track_files);
		expandIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1593234926_012a5ff1b4_track_titles);
		expandIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1593234926_012a5ff1b4_track_descriptions);
		expandIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1593234926_012a5ff1b4_track_types);
		expandIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILENAME",
				"Audioplayer_1593234926_012a5ff1b4_playlist.json");
		expandIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Expands the refresh action view as a loading indicator; before the menu exists the request
	 * is deferred through startProgressWhenReady.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null) {
			// Set state to loading
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred flag, so a menu created later does not start the indicator again.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The playlist is placed in the manager's static slot before the SAVE Intent is sent, because
	 * the manager saves whatever that slot holds.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.action.SAVE", null,
				this, Audioplayer_1593234926_012a5ff1b4_PlaylistManager.class);
		saveIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.FILENAME",
				"Audioplayer_1593234926_012a5ff1b4_playlist.json");
		Audioplayer_1593234926_012a5ff1b4_PlaylistManager.setCurrent(playlist);
		startService(saveIntent);
	}

	/**
	 * Replaces the service's playlist with a newly loaded one while keeping the playing track and
	 * position. If the service list differs from the activity's list and is not the same playlist
	 * as the new one, the service is left alone. Otherwise the old current index is kept when its
	 * item still equals the service's current item; else the current item is searched in the new
	 * list by item and then by uri, e.g. a track moved from index 2 to 5 is found at 5. The
	 * service's playlist position is copied over.
	 */
	private static void mergePlaylist(Audioplayer_1593234926_012a5ff1b4 that, Playlist newPlaylist)
	{
		if (that.audioService == null || newPlaylist == null)
			return;

		Playlist serviceList = that.audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.checkState();

			if (!serviceList.matches(that.playlist)) {
				if (!serviceList.isSame(newPlaylist))
					return;
				int oldTrack = serviceList.getCurrentIndex();

				// An index of -1 or a slot now holding a different item means the old index cannot
				// be trusted, so the track is searched by identity instead.
				if (oldTrack == -1
						|| !AudioItem.same(serviceList.getItem(oldTrack), that.audioService.getCurrentItem())) {
					AudioItem trackItem = that.audioService.getCurrentItem();
					if (trackItem != null) {
						oldTrack = newPlaylist.indexOf(trackItem);
						if (oldTrack == -1) {
							oldTrack = newPlaylist.indexOf(trackItem.uri);
						}
					} else {
						oldTrack = -1;
					}
				}
				// A search that found nothing (-1) leaves the new list's own current index
				// unchanged.
				if (newPlaylist.isValidIndex(oldTrack))
					newPlaylist.setCurrentIndex(oldTrack);
			}
			newPlaylist.position = that.audioService.getPlaylistPosition();
		}
		that.audioService.setPlaylist(newPlaylist);
		that.audioService.playerType = 1;
	}

	/**
	 * Track index requested through the "AutoPlayTrack" Intent extra; -1 means none, and it is
	 * consumed once both the playlist and the service are ready.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True while the track info dialog is open; it is saved with the state and forces a zero age
	 * limit on the next playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * Sets up the list, restores saved state, reads the autoplay request, then either starts an
	 * asynchronous playlist load (expandable lists) or builds the playlist from resources and
	 * shows it at once. When the manager is already loading or expanding, no new request is made
	 * and the result arrives through the receiver registered in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcaster = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1593234926_012a5ff1b4_activity_title);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1)
			appId = AppInfo.getAppId(this);

		// Set when a lookup item was saved, meaning the info lookup must resume; it also forces
		// the zero age limit below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Check intent
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		if (!Audioplayer_1593234926_012a5ff1b4_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1593234926_012a5ff1b4_track_types,
					R.array.Audioplayer_1593234926_012a5ff1b4_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// One day is the maximum age passed for the stored playlist. 0 is passed instead when
				// the track info dialog was showing or pending.
				long ttl = (!showingTrackInfo && !trackInfoPending)
						? DateUtils.DAY_IN_MILLIS : 0;
				startPlaylistLoad(ttl);
			} else {
				// Non-expandable lists need no service: the playlist is built here from the file,
				// title, description and type arrays and shown immediately.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audioplayer_1593234926_012a5ff1b4/playlist_3";
				Playlist.PlaylistBuilder resourceBuilder = builder
						.fromResources(this,
								R.array.Audioplayer_1593234926_012a5ff1b4_track_files,
								R.array.Audioplayer_1593234926_012a5ff1b4_track_titles,
								R.array.Audioplayer_1593234926_012a5ff1b4_track_descriptions,
								R.array.Audioplayer_1593234926_012a5ff1b4_track_types
						);
				resourceBuilder.sortOrder = Playlist.SortOrder.MANUAL;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.className = getClass().getName();
				this.playlist = resourceBuilder.build();

				refreshList();
			}
		} else {
			// Only a fresh start recomputes these flags; after recreation the saved values already
			// hold.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1593234926_012a5ff1b4_track_types,
						R.array.Audioplayer_1593234926_012a5ff1b4_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion still running from before shows its loading indicator again.
			if (Audioplayer_1593234926_012a5ff1b4_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Lets the hardware volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

		// Rotation at creation time, compared in onPause to tell a rotation from leaving the
		// screen.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * True only when the service is bound and holds this same playlist; prev, next and every
	 * AudioServiceReceiver broadcast depend on it.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null
				&& playlist.isSame(audioService.getPlaylist());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is captured only while it is showing; otherwise the last
		// stored scrollY is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", scrollY);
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
	 * Binds to SoundboardService with a START action and player type 1, unless already bound or
	 * binding, and binds the cache service. Binding answers arrive later in the connection
	 * callbacks, while the three local receivers are registered at once; a null receiver field
	 * means it is not registered.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent startIntent = new Intent("com.zalralia.rantaudenpanjauah.djminangapps6.soundboard.action.START", null,
					this, SoundboardService.class);
			startIntent.putExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.PLAYER_TYPE", 1);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalralia.rantaudenpanjauah.djminangapps6.broadcast.STATE_CHANGED");
			filter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcaster.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalralia.rantaudenpanjauah.djminangapps6.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcaster.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcaster.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
	 * drops cached views and the refresh indicator.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable) {
			if (!Audioplayer_1593234926_012a5ff1b4_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcaster.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcaster.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcaster.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Stops playback when the activity is really going away, but not during a configuration
	 * change, and cancels any running track info lookup.
	 */
	@Override
	public void onDestroy()
	{
		if (audioService != null && !configChanging && audioService.isPlaying()) {
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	private int displayRotation = -1;

	/**
	 * Stops playback while playing when the display rotation equals the one seen in onCreate, so
	 * leaving the screen stops the sound while a rotation lets it continue. For example created at
	 * rotation 0 and still 0 here means stop; rotation 1 means keep playing. The list position is
	 * then saved.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				if (displayRotation == display.getRotation()) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
		}
		saveListPosition();
		configChanging = false;
	}

	/**
	 * The share item is shown as an always-visible action with its icon, or removed when sharing
	 * is off. The refresh item is kept only when needRefreshAction is set, and a deferred loading
	 * indicator starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens and checks the repeat submenu entry for the current mode, with
	 * OFF as the default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = submenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu. Refresh saves the list position and re-expands the playlist. Share
	 * uses the service's now-playing text, skipped when it equals the no_track string, plus a
	 * remote uri; without an active service it uses the playlist's current item, and otherwise the
	 * app name. Repeat entries need a playlist and pass a null toast text, so they show no toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		String toastText = null;
		Playlist.RepeatMode repeatMode = null;
		switch (item.getItemId()) {
			case R.id.refresh:
				saveListPosition();
				startPlaylistExpand();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.isActive()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0) {
						if (!trackName.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, trackName);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null
							&& currentItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildTrackText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					// If no text is available send default text
					text = getString(R.string.listening_to,
							AppInfo.getAppName(this, appId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						text);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode1 = Playlist.ShuffleMode.SHUFFLE;
				break;

			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, toastText);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, toastText);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, toastText);
					handled = true;
				}
				break;

		}
		// Items not handled here go to the superclass.
		if (handled)
			return true;
		if (super.onOptionsItemSelected(item))
			return true;
		else
			return false;
	}

	/**
	 * Track info state: the running lookup task, the item being looked up (non-null while a lookup
	 * is pending, and saved so it restarts after recreation), and the texts that dialog 2 shows.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoGenre;
	String trackInfoComment;
	/**
	 * Scroll offset of the info dialog's text, restored when it is shown and reset to 0 for newly
	 * fetched info.
	 */
	int scrollY;

	/**
	 * Creates the managed dialogs: 2 is the info dialog, whose inflated view is kept in
	 * trackInfoView for onPrepareDialog to fill, and 3 is an indeterminate progress dialog.
	 * Closing dialog 2 clears showingTrackInfo; cancelling dialog 3 cancels the lookup and removes
	 * the dialog so the next request creates it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
		case 2: // Track info
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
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
	 * Called when a lookup finishes; the task references are dropped at once, and the UI work is
	 * posted to the handler so the progress dialog closes and dialog 2 opens on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final DataResult trackInfo)
	{
		// No longer get or keep task reference
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, trackInfo);
					scrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The lookup is over: the task and its item are no longer kept.
	 */
	void resetState()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * An empty title is replaced by the no-title text that the info dialog shows for it.
	 */
	void updateTitle()
	{
		if (trackInfoTitle == null || trackInfoTitle.length() == 0)
			trackInfoTitle = getString(R.string.track_has_no_title);
	}

	/**
	 * Uri of the last live stream whose info lookup failed; the same uri then skips the network
	 * lookup. It is written in a lookup callback and saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True for a non-null uri that differs from the last failed one; e.g. after a failure on uri
	 * X, X returns false and any other uri true.
	 */
	private boolean isNewBadHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * With real broadcast data, the title becomes the item title, two line breaks and the stream's
	 * content title, and a summary lists online state, current and HTTP listeners, peak, maximum
	 * and bitrate, one per line. Otherwise only the item title is set and the summary is empty,
	 * which hides its section. Artist, album and year are cleared here and filled afterwards by
	 * metadata callbacks.
	 */
	private void fillTrackInfo(AudioItem item, DataResult trackInfo)
	{
		String broadcastInfo;
		// DataResult.empty() is the value passed on failure, so it is compared by identity and
		// treated like null.
		if (trackInfo != null && trackInfo != DataResult.empty()) {
			String line = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getContentTitle().length() > 0
						? (item.title + line + line + trackInfo.getContentTitle()) : item.title;

			broadcastInfo = getString(trackInfo.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)
					+ line + getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.httpListeners) + line
					+ getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners) + line
					+ getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners) + line
					+ getString(R.string.metadata_bitrate,
								trackInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			broadcastInfo = "";
		}
		trackInfoShoutcast = broadcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Runs on every show of a managed dialog. For dialog 2 each section (artist, album, year,
	 * broadcast info, description) shows its heading, divider and text only when its text is
	 * non-empty, and hides all three otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		AudioItem item;

		switch (id) {
		case 2:
			if (!showingTrackInfo || trackInfoView == null)
				break;

			TextView title = trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				title.setText(
						trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null
					&& trackInfoArtist.length() > 0) {
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null
					&& trackInfoAlbum.length() > 0) {
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null
					&& trackInfoYear.length() > 0) {
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null
					&& trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is posted to the ScrollView so it runs after the new text has
					// been applied, using the saved scrollY.
					final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, scrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null)
					descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}

			break;
		// Starts the lookup for the stored item: live streams use ShoutcastInfoTask unless their
		// uri failed before, assets read their metadata through AssetInfoTask, and other uris use
		// StreamInfoTask. With no stored item the progress dialog is just removed.
		case 3:
			item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						// The item stays stored while the task runs, so a recreation during the
						// lookup saves and restarts it.
						trackInfoItem = item;
						final AudioItem liveItem = item;
						ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
							@Override
							public void onInfoReady(DataResult trackInfo)
							{
								showTrackInfo(liveItem, trackInfo);
							}

							@Override
							public void onInfoFailed(String failedUri)
							{
								// Recording the failed uri sends the next request for it straight
								// to the empty-info path.
								lastBadHtml = failedUri;
								showTrackInfo(liveItem, DataResult.empty());
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, DataResult.empty());
					}
					break;
				}

				trackInfoItem = item;
				final AudioItem metaItem = item;
				TrackInfoTask.MetadataListener metadataListener = new TrackInfoTask.MetadataListener() {
					@Override
					public void onMetadataReady(final AudioMetadata metadata)
					{
						trackInfoTask = null;
						trackInfoItem = null;
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								removeDialog(3);
								fillTrackInfo(metaItem, null);
								if (metadata != null) {
									if (metadata.title != null && metadata.title.length() > 0)
										trackInfoTitle = metadata.title;
									trackInfoArtist = metadata.artist;
									trackInfoAlbum = metadata.album;
									trackInfoYear = metadata.year;
								}
								scrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}

					@Override
					public void onMetadataFailed()
					{
						showTrackInfo(metaItem, null);
					}
				};

				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					trackInfoTask = assetTask;
					try {
						String filename = item.uri;
						// Asset paths are the playlist folder plus the uri, e.g. folder "sounds"
						// and uri "a.wav" give "sounds/a.wav"; a null or empty folder leaves the
						// uri alone.
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						AssetFileDescriptor assetFd = getAssets().openFd(filename);
						assetTask.execute(new AssetFileDescriptor[] { assetFd });
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									// Show what is known about the track without file metadata
									removeDialog(3);
									fillTrackInfo(metaItem, null);
									scrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				} else {
					StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
					trackInfoTask = streamTask;
					streamTask.execute(new String[] { item.uri });
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Leaving by the user's own choice, such as the Home key, stops playback unless a
	 * configuration change is in progress.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (audioService != null && !configChanging && audioService.isPlaying()) {
			Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
	}

	/**
	 * On connect, a service already holding a non-empty copy of this same playlist has its
	 * instance adopted, so activity and service share the current index and position; a service
	 * with no or an empty list receives ours. A non-empty different list is left playing. Then a
	 * pending autoPlayTrack, or else autoPlayFirst, starts once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSame(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 1;
						audioService.setResumePending(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setResumePending(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at its data file and asked to load this screen's own
	 * cache file; a disconnect clears the bound flag and the playlist loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestLoad("Audioplayer_1593234926_012a5ff1b4_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistLoader = null;
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent broadcast)
		{
		}
	}

	/**
	 * Ignores every service broadcast unless the service is playing this playlist. STATE_CHANGED
	 * redraws the list, POSITION_CHANGED moves the seek bar and time label, and ERROR shows the
	 * message in the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent broadcast)
		{
			String action = broadcast.getAction();

			if (!isPlayingPlaylist())
				return;

			if ("com.zalralia.rantaudenpanjauah.djminangapps6.broadcast.STATE_CHANGED".equals(action)) {
				String oldState = broadcast.getStringExtra(
						"com.zalralia.rantaudenpanjauah.djminangapps6.extra.STATE");
				int playerType = broadcast.getIntExtra(
						"com.zalralia.rantaudenpanjauah.djminangapps6.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.zalralia.rantaudenpanjauah.djminangapps6.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = broadcast.getIntExtra("com.zalralia.rantaudenpanjauah.djminangapps6.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(Audioplayer_1593234926_012a5ff1b4.this, TimeFormatter.format(seekPosition));
				}
			} else if ("com.zalralia.rantaudenpanjauah.djminangapps6.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.zalralia.rantaudenpanjauah.djminangapps6.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.zalralia.rantaudenpanjauah.djminangapps6.broadcast.ERROR".equals(action)) {
				String message = broadcast.getStringExtra(
						"com.zalralia.rantaudenpanjauah.djminangapps6.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent broadcast)
		{
			String action = broadcast.getAction();

			if (!"com.zalralia.rantaudenpanjauah.djminangapps6.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zalralia.rantaudenpanjauah.djminangapps6.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED adopts the list from the manager's slot with the current repeat and shuffle modes,
	 * merges it into the service, redraws and saves it back; NOT_LOADED falls back to expansion.
	 * EXPANDED does the same merge without saving, since the expand request already asked for
	 * that, and hides the loading indicator. ERROR hides the indicator only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent broadcast)
		{
			String action = broadcast.getAction();
			// handToService is true when the service has no playlist or holds the same playlist.
			// In that case the loaded list is handed to the service as well. The current repeat
			// and shuffle modes override the values read from the file.
			if ("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so the service is compared with
				// the list shown until now.
				boolean handToService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1593234926_012a5ff1b4_PlaylistManager.getCurrent();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(Audioplayer_1593234926_012a5ff1b4.this, playlist);
					refreshList();
					savePlaylist();
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
			} else if ("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean handToService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1593234926_012a5ff1b4_PlaylistManager.getCurrent();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(Audioplayer_1593234926_012a5ff1b4.this, playlist);
					refreshList();
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				hideRefreshAction();
			} else if ("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.zalralia.rantaudenpanjauah.djminangapps6.Audioplayer_1593234926_012a5ff1b4.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = broadcast.getStringExtra(
						"com.zalralia.rantaudenpanjauah.djminangapps6.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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

	/**
	 * Runs while the activity is destroyed for a configuration change and before onDestroy, so the
	 * flag is set in time to keep playback running.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists depend on the manager, so only they are reloaded or re-expanded
		// after a restart; the ad loader is reset first.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audioplayer_1593234926_012a5ff1b4_PlaylistManager.getStatus(this);
			// EXPANDED re-runs the expansion. SAVED reloads the stored file with the same one-day
			// age.
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * -1 is taken as no swatch and leaves the previous toolbar color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
		}
	}

	/**
	 * Stores the first completely visible row in this activity's private preferences with a
	 * synchronous commit; NO_POSITION, as for an empty list or no fully visible row, is stored as
	 * 0.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			// Save the position
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the stored row, or to 0 when nothing was stored.
	 */
	private void restoreListPosition()
	{
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int oldPosition = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(oldPosition);
			}
		}
	}

	/**
	 * Brings the cache states of the playlist items in line with the files on storage
	 * and the current playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, because doInBackground reads it without a null check.
		 */
		Audioplayer_1593234926_012a5ff1b4 activity;

		/**
		 * Reconciles each playlist item known to the cache: a downloaded item whose file is gone
		 * becomes uncached, and a DOWNLOADED state is either confirmed as cached or reset to NONE.
		 * With the service bound it also starts queued downloads when auto-download is on, marks
		 * stale PLAYING or STREAMING items as STOPPED, and gives the current item STREAMING,
		 * PLAYING or PAUSED. The return value tells whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
					// For another playlist an empty item is used, so no item here counts as
					// current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.cacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (!(storageAvailable && isFileCached(activity, cacheItem.filePath))) {
										activity.cacheService.setItemCached(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
									if (storageAvailable && isFileCached(activity, cacheItem.filePath)) {
										activity.cacheService.setItemCached(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status state = cacheItem.state;
								if (autoDownload && state == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.cacheService.setItemState(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.Status newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.Status.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.Status.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps
									// whatever state the earlier steps gave it.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.Status.PAUSED;
								}
								service.setItemState(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isKnown(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (storageAvailable && isFileCached(activity, cacheItem.filePath)) {
										continue;
									}
									activity.cacheService.setItemCached(uri, false);
								} else {
									if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && isFileCached(activity, cacheItem.filePath)) {
										activity.cacheService.setItemCached(uri, true);
									} else {
										activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * The list is redrawn only when the task was not cancelled and some item changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
