/*
 * Shows an audio playlist in a RecyclerView with a bar of play, pause, seek and mode controls, and
 * drives playback by sending intents to a bound AudioService. onStart binds the player and cache
 * services and registers local broadcast receivers for player, ringtone, playlist-manager and
 * cache events. onStop saves an expandable playlist, unbinds both services and unregisters every
 * receiver. The playlist is either built here from resource arrays or delivered by
 * Audio469593_PlaylistManager, whose LOADED and EXPANDED broadcasts replace the playlist field and
 * hand it to the service. Shuffle and repeat modes are stored in shared preferences and copied
 * onto both the activity's and the service's playlist, while context-menu actions set sounds,
 * share, download or show track metadata.
 */
package com.pelvitix.mckekeloffline;

import android.Manifest;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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

public class Audio469593 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener
{
	private static boolean defaultFlag = true;

	///////////////////////////////////////////////////////////////
	//                  Static Initializer                       //
	///////////////////////////////////////////////////////////////
	static private AndromoActivity.ActivityHelper parentResolver;
	/**
	 * One helper serves every instance of the activity, and isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	static
	{
		parentResolver = new AndromoActivity.ActivityHelper();
	}

	///////////////////////////////////////////////////////////////
	//                     Instance Fields                       //
	///////////////////////////////////////////////////////////////
	private AudioService audioService;
	/**
	 * Each receiver field is registered in onStart only while it is null and is set back to null
	 * in onStop, so null means "not registered" and a second onStart never registers twice.
	 */
	private AudioServiceReceiver playerReceiver;
	/**
	 * Holds the return value of bindService from onStart, so it is already true while the
	 * connection is still pending; onStop unbinds whenever it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	/**
	 * At most one sync runs at a time: syncCache cancels the previous task before starting a new
	 * one, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, written in onSaveInstanceState while that dialog
	 * shows and reapplied by onPrepareDialog once the description row is filled.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed dialog 2 through onPrepareDialog; a null or empty value hides
	 * that row, and all of them survive recreation through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata dialog 3 is fetching; a non-null value restored in onCreate marks the
	 * state as restored, which changes the playlist load age.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task, kept so that cancelling dialog 3 or destroying the activity can
	 * cancel it with interruption.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL whose metadata fetch last failed with code -3 or -1; dialog 3 skips the network
	 * fetch for that URL. It is saved under the key "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resource arrays call for the playlist manager; it gates the reload in
	 * onRestart and the save in onStop.
	 */
	private boolean playlistIsExpandable;
	/**
	 * True only for a fresh create that was not opened from a notification; refreshList or
	 * onServiceConnected consumes it once, whichever first sees both a playlist and a service.
	 */
	private boolean shouldAutoPlay;
	private boolean isRetainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item; it is null before the options menu exists or when needRefreshAction
	 * removed it, and then startRefreshAnimation only records the request in
	 * startProgressWhenReady.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when the spinner was asked for while refreshItem was still null; onCreateOptionsMenu
	 * starts it once the item exists, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is up; its OK button and cancel listener clear it, and
	 * onSaveInstanceState stores the dialog scroll offset only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Replaced in onServiceConnected by the service's own list object when both describe the same
	 * list, and by the manager's list on LOADED or EXPANDED.
	 */
	private Playlist playlist;
	private AudioCacheApi cacheTask;
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing; it is saved
	 * and shown again after recreation.
	 */
	private String statusText;

	/**
	 * Index handed to AppLabel.getLabel when share text comes out empty; onCreate sets it only
	 * while it is still -1.
	 */
	int fallbackIndex = -1;
	/**
	 * Sound type awaiting permission, 1 ringtone, 2 notification or 3 alarm, with -1 meaning none;
	 * it is always set and reset together with pendingItemIndex.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;
	/**
	 * One toast is reused, so a quick series of mode changes updates a single toast's text instead
	 * of stacking new toasts.
	 */
	private Toast toast = null;
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested is set as soon as
	 * bindService is called, so onStart does not bind again while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags are checked both when the context menu is built and when an entry is handled, so
	 * turning one off removes the entry and ignores it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Flips on each blinker tick, alternating the current-time label between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * A Handler built with no arguments uses the looper of the thread constructing the activity;
	 * metadata callbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, with -1 meaning none; it overrides the plain
	 * auto-play flag and is cleared once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The player connection first refreshes the control bar, then reconciles the activity's
	 * playlist with the service's list, and finally runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
			// serviceBound is set even if the reference yields null; the checks that follow test
			// audioService itself.
			serviceBound = true;

			// The bar is refreshed against the activity's list as it stands before adoption; a
			// paused track of this list also restarts the blinking time label.
			updatePlaybackUi();
			if (audioService != null && isPlayingPlaylistTrack() && audioService.getState() == AudioService.PlayerState.Paused && blinker != null)
			{
				blinker.start();
			}

			// If the service already holds a non-empty list with the same id, the activity
			// adopts the service's Playlist object, so both share one current index and state.
			// Otherwise the service is given this activity's list. In both cases startOffset is
			// reset to 0 and saved-position loading is turned off.
			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0)
				{
					boolean sameTrackList = playlist.isSameAs(serviceList);
					if (sameTrackList)
					{
						playlist = serviceList;
						audioService.startOffset = 0;
						audioService.setRestorePosition(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							// update list items (but don't refresh list)
							adapter.setPlaylist(serviceList);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					audioService.setRestorePosition(false);
				}

				// An explicit AutoPlayTrack index wins over the plain auto-play flag. Both are
				// consumed here, so a later reconnect in the same activity does not start playback
				// again. As in refreshList, it plays only when the service is stopped, or paused on
				// another list.
				boolean playingList = playlist.isSameAs(audioService.getPlaylist());
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playingList);
				if (autoPlayTrack >= 0)
				{
					if (mayPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					shouldAutoPlay = false;
				}
				else if (shouldAutoPlay)
				{
					if (mayPlay) playTrack(0);
					shouldAutoPlay = false;
				}
			}

			// Both indicators read the stored preference first, so they show the saved modes
			// rather than the service's.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getCurrentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared here; audioService keeps its last value until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is pointed at audio_cache.dat, given the activity-specific
	 * cache file name to merge, and a cache sync is started.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio469593_" + "cache.dat");
			// CacheSyncTask does nothing without cacheService, so the sync that matters is the one
			// started here once the service exists.
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// cacheBound is cleared, so the next onStart binds again.
			cacheTask = null;
		}
	};

	/**
	 * Each tick toggles the current-time label to flash the position while playback of this list
	 * is paused; stopBlinking ends it and leaves the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so a pause or stop ends
	 * the loop after one more tick; onStop nulls seekBar, which also stops it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					String position = TimeFormatter.format(currentPosition);
					setCurrentTimeText(position);
				}
				else
				{
					// A -1 position is passed to setProgress unchanged, while the label shows
					// "0:00".
					seekBar.setProgress(currentPosition);
					String position = "0:00";
					setCurrentTimeText(position);
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex)
	{
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the track index as its item id and the action as its group id: 1 ringtone,
	 * 2 notification sound, 3 alarm, 4 share, 6 track info, 11 to 19 the cache and playback actions.
	 * onContextItemSelected decodes them the same way.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		// Nothing is added for an index outside the playlist, so the menu stays empty.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem selectedFile = playlist.getItem(trackIndex);
			if (selectedFile != null)
			{
				String title = selectedFile.title;
				menu.setHeaderTitle(title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only where isPhoneDevice holds, matching the ringtone
			// check in setAsSound.
			if (ringtoneMenuEnabled && isPhoneDevice())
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
			// Without an item there is no uri to look up in the cache, so only the sound and share
			// entries are offered.
			if (selectedFile == null)
			{
				return;
			}

			// The cache and playback entries are offered only where onContextItemSelected acts on
			// this row.
			CacheItem cacheItem = cacheService != null && cacheService.hasItem(selectedFile.uri) ? cacheService.getItem(selectedFile.uri) : null;
			// A queued or running download offers Cancel instead of the two download entries.
			boolean downloading = cacheItem != null
					&& (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING);
			boolean downloaded = cacheItem != null && cacheItem.downloaded;
			if (selectedFile.isDownloadable() && !selectedFile.type.isLiveStream() && !downloaded && !downloading)
			{
				menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
			}
			if (downloading)
			{
				menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
			}
			// playingRow is true only when the service holds this list and this row is its current
			// index, which also implies a non-null audioService for the tests below.
			boolean playingRow = isPlayingPlaylistTrack() && playlist.isCurrentIndex(trackIndex);
			// Play is offered whenever a service exists, except for the row that is currently
			// playing; a paused current row therefore gets Play as well as Stop.
			if (audioService != null && !(playingRow && audioService.isPlaying()))
			{
				menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
			}
			if (playingRow && audioService.isPlaying())
			{
				menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
			}
			if (playingRow && !audioService.isStopped())
			{
				menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
			}
			// Reset position applies to the playing row, or to any row whose cache entry records
			// progress above 0.
			if (audioService != null && (playingRow || cacheItem != null && cacheItem.progress > 0))
			{
				menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_position);
			}
			if (downloaded)
			{
				menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio469593_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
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

	/**
	 * The "material" key is passed to the shared helper to decide whether the parent activity is
	 * reachable.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettings; once it is granted,
	 * the flow continues to the storage-permission step with the saved type and index, otherwise
	 * both are dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// Both values must still be set, because the dialog's Cancel button or its cancel
				// listener clears them.
				if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
				{
					saveWithPermission(pendingPermissionRequest, pendingItemIndex);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Transport buttons send start-service intents to the service class; prev and next fall back
	 * to moving only the list's cursor when the service is not on this list.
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
					// Play always hands this playlist to the service and restarts from offset 0 at
					// the list's current index, sending 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.pelvitix.mckekeloffline.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0);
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
				// Only when the service plays this list does prev reach the player; otherwise the
				// cursor moves and the rows are redrawn without starting playback.
				if (isPlayingPlaylistTrack())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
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
			else if (id == R.id.next)
			{
				if (isPlayingPlaylistTrack())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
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
				// Shuffle toggles between its two modes, and the string passed along becomes the
				// toast text.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode currentMode = getCurrentRepeatMode();
				switch (currentMode)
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

	/**
	 * Decodes the entries built by onCreateItemContextMenu: the item id is the track index and the
	 * group id is the action. An id of -1 or an unknown group goes to super, and every handled
	 * group returns true even when its guards let nothing happen.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			Intent intent = null;
			boolean needRefresh = false;
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Sound entries need WRITE_SETTINGS first and storage permission next; the group
				// number is reused as the sound type and as the permission request code.
				case 1:
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							saveWithPermission(1, trackIndex);
						}
						else
						{
							requestWriteSettings(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							saveWithPermission(2, trackIndex);
						}
						else
						{
							requestWriteSettings(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							saveWithPermission(3, trackIndex);
						}
						else
						{
							requestWriteSettings(3, trackIndex);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								String nowPlaying = getNowPlayingText(audioItem);
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, AppLabel.getLabel(this, fallbackIndex));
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
				// Download-and-play wraps a PLAY intent for AudioService in a PendingIntent. It
				// carries the track index, playlist id, manager prefix, title and a second
				// PendingIntent that loads the saved playlist JSON, and it goes to the cache
				// service as its autoplay intent.
				case 11:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets a fresh request code; with flags 0, a
							// PendingIntent matching an existing one by request code and intent
							// filter would keep the old extras, so new codes keep these extras
							// current.
							int requestCode = IdGenerator.next();
							String title = audioItem.title;
							Intent playTrackIntent = new Intent("com.pelvitix.mckekeloffline.audio.action.PLAY", null, this, AudioService.class);
							playTrackIntent.putExtra("com.pelvitix.mckekeloffline.extra.TRACK_INDEX", trackIndex);
							playTrackIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0);
							if (playlist != null)
							{
								playTrackIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYLIST_ID", playlist.id);
							}
							String prefix = Audio469593_PlaylistManager.getPackagePrefix();
							playTrackIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYLIST_MANAGER_PREFIX", prefix);
							if (title != null && !title.isEmpty())
							{
								playTrackIntent.putExtra("com.pelvitix.mckekeloffline.extra.TITLE", title);
							}
							Intent loadIntent = Audio469593_PlaylistManager.createLoadIntent(this, "Audio469593_playlist.json");
							PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playTrackIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);
							if (pendingIntent != null)
							{
								// A bound cache service takes the request directly; otherwise the
								// same data goes as a DOWNLOAD intent with AUTOPLAY true to a
								// started AudioCacheService.
								if (cacheService != null)
								{
									cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.pelvitix.mckekeloffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY_INTENT", pendingIntent);
									this.startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// A plain download uses the same two routes with no autoplay intent, sending
				// AUTOPLAY false when the service is not bound.
				case 12:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							Intent downloadIntent = null;
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri);
							}
							else
							{
								downloadIntent = new Intent("com.pelvitix.mckekeloffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancel needs a bound cache service; without one, nothing happens.
				case 13:
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Group 15 is never added by onCreateItemContextMenu but shares the play path with
				// 14.
				case 14:
				case 15:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause, stop and the playing-row reset act only when the service holds this list
				// and the row is its current track, and they clear any start offset and position
				// restore first.
				case 16:
					if (audioService != null && playlist != null)
					{
						boolean allowPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (allowPause)
						{
							audioService.startOffset = 0;
							audioService.setRestorePosition(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null)
					{
						boolean allowStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (allowStop)
						{
							audioService.startOffset = 0;
							audioService.setRestorePosition(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// On the playing row the player seeks to 0 and the cached progress is cleared; on
				// any other row only the cached progress is cleared, and only while the cache
				// service is bound.
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean allowReset = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if (allowReset)
						{
							audioService.startOffset = 0;
							audioService.setRestorePosition(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							}
							needRefresh = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							needRefresh = true;
						}
						if (needRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							Intent deleteIntent = null;
							if (cacheService != null)
							{
								cacheService.deleteAudio(audioItem.uri);
							}
							else
							{
								deleteIntent = new Intent("com.pelvitix.mckekeloffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				// Track info stores the item and opens progress dialog 3; onPrepareDialog for that
				// dialog starts the actual fetch.
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Controls come from a lazily inflated stub, and listeners attach only to buttons that
		// exist in the inflated layout.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio469593_activity_title);

		// lazy inflate music controls
		ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of
			// taking one from the stub.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}
		// The button fields are declared near the end of the class and are looked up here only
		// when still null.
		if (playButton == null)
		{
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton ib = (ImageButton)this.findViewById(R.id.prev);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		ib = (ImageButton)this.findViewById(R.id.next);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		ib = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		ib = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (ib != null)
		{
			ib.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler, because recyclerView is used without a null check
		// here and in several handlers.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (fallbackIndex == -1)
		{
			fallbackIndex = AppLabel.getDefaultId(this);
		}
		boolean stateRestored;
		// A restore counts as one when dialog 2 was showing or a metadata fetch was in progress;
		// either case loads the playlist with a max age of 0 instead of 86400000 ms (24 h).
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			stateRestored = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				stateRestored = true;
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
				setTrackTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			stateRestored = false;
		}

		boolean isOpenByNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// The auto-play index is read on every create, while plain auto-play is allowed only
			// on a fresh start not opened from a notification.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			isOpenByNotification = intent.getBooleanExtra("fromNotification", false);
		}
		shouldAutoPlay = savedInstanceState == null && !isOpenByNotification;

		// When the manager is already loading or expanding, its broadcast will deliver the list,
		// so only the flags and the spinner are set up here.
		if (!Audio469593_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio469593_track_types, R.array.Audio469593_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				long maxAge = (!showingTrackInfo && !stateRestored) ?
						86400000L :
						0L;
				startPlaylistLoad(maxAge);
			}
			else
			{
				// A fixed list is built from four resource arrays under the same id string that
				// expandPlaylist uses, with the current modes and this class as owner.
				Playlist.Builder expander = new Playlist.Builder(this);
				expander.id = "Audio469593/playlist_898175_503402_469593";
				expander = expander.fromResources(this, R.array.Audio469593_track_files, R.array.Audio469593_track_titles, R.array.Audio469593_track_descriptions, R.array.Audio469593_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getCurrentRepeatMode();
				expander.ownerClassName = getClass().getName();
				this.playlist = expander.build();
				// A new activity instance has no service yet, since binding starts in onStart, so
				// refreshList only sets the adapter here and onServiceConnected performs any
				// auto-play.
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// The chained assignment sets both needRefreshAction and playlistIsExpandable to
				// the same value.
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio469593_track_types, R.array.Audio469593_track_files);
			}
			// The spinner starts only while the manager is expanding, not while it is just
			// loading.
			if (Audio469593_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load ad unit(s)
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// With -1, the control colors come from the toolbar theme rather than from a swatch.
		applyThemeColors(-1);
	}

	/**
	 * Dialogs created through showDialog are kept and re-prepared on each show; removeDialog(3)
	 * discards the progress dialog, so the next showDialog(3) rebuilds it and onPrepareDialog
	 * starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so that onPrepareDialog can fill its
				// rows every time dialog 2 is shown.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel also discards the dialog and the pending item only while a task
						// is running; otherwise the dialog simply closes.
						if (trackInfoTask != null)
						{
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Sharing is shown as an always-visible action with its own icon when enabled, and removed
		// from the menu otherwise.
		if (shareActionVisible)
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

		// The refresh item is kept only for expandable playlists; if a refresh started before the
		// menu existed, its spinner starts now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// The metadata task is cancelled with interruption, and the item and service references
		// are dropped.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// superChecked true means this method handled the item; the shuffle cases, and the repeat
		// cases without a playlist, set it false so super also sees the selection.
		boolean superChecked = true;
		switch (item.getItemId())
		{
			case R.id.share:
				String nowPlaying = "";
				// While the service is prepared, its now-playing text is shared even if it plays
				// another list, with a URL item's uri appended after a space.
				if (audioService != null && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder is not treated as a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrl())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				}
				else
				{
					// Without a prepared service, the text comes from the list's current item, and
					// only if the list has a current index.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						nowPlaying = getNowPlayingText(audioItem);
					}
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppLabel.getLabel(this, fallbackIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
			break;
			case R.id.refresh:
				// The scroll position is saved first so the expanded list can return to the same
				// row.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
			break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				superChecked = false;
			break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				superChecked = false;
			break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					superChecked = false;
				}
			break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					superChecked = false;
				}
			break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					superChecked = false;
				}
			break;
			// This entry always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
			default:
				superChecked = false;
			break;
		}

		return superChecked || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves the first fully visible row and the player state on every pause, and clears the
		// retain flag.
		saveScrollPosition();
		isRetainingInstance = false;
	}

	/**
	 * Case 2 fills and hides rows of the track-info view; case 3 starts the metadata fetch each
	 * time the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		String title = null;
		String artist = null;
		String album = null;
		String year = null;
		String shoutcast = null;
		String description = null;
		switch (id)
		{
			case 2:
				// Each row is a heading, a divider line and a text view, hidden together when its
				// value is null or empty. The year row reads trackInfoYear, which is saved
				// under "TrackInfoYear".
				if (showingTrackInfo && trackInfoView != null)
				{
					// The title row is always shown, falling back to the track_has_no_title
					// string.
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							title = trackInfoTitle;
						}
						else
						{
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						artist = trackInfoArtist;
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(artist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						album = trackInfoAlbum;
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(album);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						year = trackInfoYear;
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(year);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						shoutcast = trackInfoShoutcast;
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(shoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						description = trackInfoDescription;
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(description);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the description's
							// height is known; it is applied only when a description is present.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			break;
			case 3:
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					// Live streams fetch stream info through MetadataFetchTask, while other items
					// use LocalMetadataTask for assets or StreamMetadataTask for the rest, both
					// reporting to an InfoCallback.
					if (item.type.isLiveStream())
					{
						// A stream whose URL equals lastBadUrl skips the network fetch and is
						// shown with empty stream info.
						boolean doCheck = isDifferentFromLastBad(item.uri);
						if (doCheck)
						{
							MetadataFetchTask.DownloadCallback callback = new MetadataFetchTask.DownloadCallback()
							{
								@Override
								public void onInfoLoaded(ShoutcastInfo info)
								{
									showTrackInfo(item, info);
								}

								@Override
								public void onLoadError(String url, int code)
								{
									// Keep the URL for error codes -3 and -1.
									if (code == -3 || code == -1)
									{
										lastBadUrl = url;
									}
								}
							};
							// The task is kept in trackInfoTask so cancelling the progress dialog
							// can stop it.
							MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
							trackInfoTask = fetchTask;
							fetchTask.execute(new String[]{item.uri});
						}
						else
						{
							// With no fetch, the dialog still opens with the item's title and
							// description, and the stream row stays hidden.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						InfoCallback callback = new InfoCallback()
						{
							@Override
							public void onTrackInfoReady(final TrackInfo result)
							{
								trackInfoTask = null;
								// Missing fields become the "unknown" or "not available" strings,
								// so their rows still show. Only a null result ends
								// in the error toast. The title falls back to the item's own
								// title.
								trackInfoTitle = result != null && result.title != null ? result.title : item.title;
								trackInfoShoutcast = "";
								if (result != null)
								{
									trackInfoAlbum = result.album != null ? result.album : getString(R.string.unknown);
									trackInfoArtist = result.artist != null ? result.artist : getString(R.string.unknown);
									trackInfoYear = result.year != null ? result.year : getString(R.string.unknown);
									if (result.description != null)
									{
										trackInfoDescription = result.description;
									}
									else
									{
										trackInfoDescription = getString(R.string.not_available);
									}
								}
								else
								{
									trackInfoAlbum = getString(R.string.unknown);
									trackInfoArtist = getString(R.string.unknown);
									trackInfoYear = getString(R.string.unknown);
									trackInfoDescription = getString(R.string.not_available);
								}
								trackInfoItem = null;
								// The dialog switch is posted through the handler so it runs on
								// that handler's thread whatever thread delivered the result.
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											if (result != null)
											{
												showingTrackInfo = true;
												showDialog(2);
											}
											else
											{
												Toast.makeText(Audio469593.this, R.string.error_could_not_get_track_metadata, Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							}
						};
						// Asset paths are prefixed with the playlist folder when it is non-empty;
						// for example, folder "music" and uri "a.mp3" give "music/a.mp3".
						if (item.isAsset())
						{
							LocalMetadataTask localTask = new LocalMetadataTask(callback);
							trackInfoTask = localTask;
							try
							{
								String file = item.uri;
								String localFolder = playlist.folder;
								String localPath = localFolder != null && !"".equals(localFolder) ? localFolder + "/" + file : file;
								// openFd throws for a missing asset, and also for one stored
								// compressed in the package, which ends in the error toast below.
								localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(localPath)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											Toast.makeText(Audio469593.this, R.string.error_could_not_get_track_metadata, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else
						{
							StreamMetadataTask streamTask = new StreamMetadataTask(callback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no item to fetch, the progress dialog is closed through the handler and
					// the error toast is shown.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								Toast.makeText(Audio469593.this, R.string.error_could_not_get_track_metadata, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			break;
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes; an unmatched
	 * repeat mode leaves "off" checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				int newId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subitem = sub.findItem(newId);
				if (subitem != null)
				{
					subitem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu sub = item.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
				int newId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						newId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						newId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subitem = sub.findItem(newId);
				if (subitem != null)
				{
					subitem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types sent by saveWithPermission; a grant continues with
	 * setAsSound for the pending index. The pending values are cleared after every result,
	 * including codes handled by super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists reload on restart: an EXPANDED status expands again, a SAVED
		// status loads the file with a 24 h (86400000 ms) max age, and any other status does
		// nothing.
		if (playlistIsExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio469593_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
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

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set when a non-configuration instance is handed over, and cleared again in onPause.
		isRetainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Keys match those read in onCreate; the scroll offset is written only while dialog 2
		// shows, otherwise onCreate falls back to 0.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player mode is read from the podcast preferences on every start.
		playerMode = PodcastPreferences.getPlayerMode(this);

		// The bind intent uses the START action with player type 0; bindRequested keeps a second
		// start from binding again while the first connection is still pending.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.pelvitix.mckekeloffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so they get only broadcasts sent inside this
		// process.
		if (playerReceiver == null)
		{
			// We register for player events.
			IntentFilter filter = new IntentFilter("com.pelvitix.mckekeloffline.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvitix.mckekeloffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvitix.mckekeloffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvitix.mckekeloffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvitix.mckekeloffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playerReceiver = new AudioServiceReceiver();
			if (playerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playerReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// We register for ringtone events.
			IntentFilter filter = new IntentFilter("com.pelvitix.mckekeloffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelvitix.mckekeloffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			// We register for PlaylistManager events.
			IntentFilter filter = new IntentFilter("com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		if (cacheReceiver == null)
		{
			// We register for cache events.
			cacheReceiver = new AudioCacheServiceReceiver();
			// The cache receiver takes its filter from AudioCacheService.broadcastFilter, so its
			// actions are defined by the cache service.
			localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.broadcastFilter());
		}

		// bindService's result is stored, so a failed bind leaves cacheBound false and the next
		// onStart tries again.
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// The bar is refreshed again here because audioService may still hold a reference from
		// before the last stop.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The list is saved only while the manager is neither saving nor expanding it.
		if (playlistIsExpandable && !Audio469593_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding happens even while only a bind request is pending, and both flags are then
		// cleared.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (playerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Dropping seekBar ends the progress loop at its next tick, and the lookup helpers find
		// trackTitleView again on next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor)
	{
		// A swatch of -1 leaves the control bar background unchanged, but the text and icon colors
		// are still applied.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text inside listening_to: the title, then artist, album and year in
	 * parentheses when present, then the uri for URL items. For example, title "Song", artist "A",
	 * no album, year "1999" and a non-URL item give "Song (A, 1999)". Without a title the uri is
	 * used alone, and with neither the argument is empty.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String args = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
						{
							title += ", ";
							title += album;
						}
						if (haveYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveYear)
						{
							title += ", ";
							title += year;
						}
					}
					else if (haveYear)
					{
						title += year;
					}
					title += ")";
				}
				if (audioItem.isUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += audioItem.uri;
				}
				args = title;
			}
			else
			{
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					args = audioItem.uri;
				}
			}
		}
		String nowPlaying = getString(R.string.listening_to, args);
		return nowPlaying;
	}

	/**
	 * Storage permission is checked before setting the sound; when missing, either a rationale
	 * dialog or a direct request is used, with the sound type as request code so
	 * onRequestPermissionsResult can resume. When already granted, types 1, 2 and 3 map to the
	 * RingtoneManager constants.
	 */
	private void saveWithPermission(int ringtoneType, int itemIndex)
	{
		pendingPermissionRequest = ringtoneType;
		pendingItemIndex = itemIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface
						.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The field is read here because the dialog button runs later,
								// after saveWithPermission has returned.
								ActivityCompat.requestPermissions(Audio469593.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
							break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
							break;
							default:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else
		{
			switch (ringtoneType)
			{
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
				default:
				break;
			}
			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load the playlist JSON; the max age travels as an extra and the
	 * answer arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.action.LOAD", null, this, Audio469593_PlaylistManager.class);
		intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILENAME", "Audio469593_playlist.json");
		intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Clears the fetch state at once, then on the handler's thread closes the progress dialog and
	 * fills the stream fields for dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String shoutcast;
					// ShoutcastInfo.empty() is compared by reference, so only that exact object
					// counts as no info.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							// A song title is shown under the item title after a blank line, for
							// example "Radio X", a blank line, then "Tune".
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Any non-zero serverStatus shows the online label.
						String statusLabel = info.serverStatus != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						String onlineLabel = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakLabel = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxLabel = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrateLabel = getString(R.string.metadata_bitrate, info.bitrate);
						shoutcast = statusLabel + lineSeparator +
								onlineLabel + lineSeparator +
								peakLabel + lineSeparator +
								maxLabel + lineSeparator +
								bitrateLabel;
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Drops the running task and the pending item without cancelling anything.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Resets the dialog scroll offset to the top.
	 */
	void prepareTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	void updateTrackInfoViews()
	{
	}

	// Carries the service's playing position over to a freshly loaded playlist
	// and hands the playlist to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Callers assign playlist = newPlaylist first, so the equals test compares the service's
		// list with the new one. When they are distinct objects for the same list, the service's
		// current track is located in the new list by item, then by uri; for example, a track at
		// index 4 that moved to index 2 makes 2 current.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				if (!servicePlaylist.equals(playlist))
				{
					// If the service is playing another playlist, it keeps that list
					// untouched.
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The index is searched again when the service list has no current index or
					// its current entry no longer matches the item the service is playing.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// find by item, then by uri
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied even when no index was found.
				newPlaylist.playerState = audioService.getState();
			}
			// The new list goes to the service whenever its list is null or holds this same list.
			audioService.setPlaylist(newPlaylist);
			audioService.startOffset = 0;
		}
	}

	// Brings the cache entries in line with the playlist, replacing a sync still running.
	private void syncCache()
	{
		// Cancel without waiting: the old task may still run briefly, but its onPostExecute checks
		// isCancelled and skips the redraw.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private boolean cachedFileExists(String fileName)
	{
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service gives for that name.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * When the service is missing or plays another list, the bar is reset to "0:00" and the
	 * no_track title and the rows are redrawn; otherwise it takes duration, position and title
	 * from the service and starts the progress loop while playing.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || (isPlayingPlaylistTrack() == false))
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseVisibility(false);
				String position = "0:00";
				setCurrentTimeText(position);
				setTotalTimeText(position);

				String textToSet = getString(R.string.no_track);
				setTrackTitleText(textToSet);
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					int currentMax = audioService.getDuration();
					seekBar.setMax(currentMax);
					// The title is replaced only when no text is shown yet or the placeholder is,
					// so status and error text from broadcasts stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						String textToSet = audioService.getNowPlayingText();
						setTrackTitleText(textToSet);
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						String position = TimeFormatter.format(currentPosition);
						setCurrentTimeText(position);
					}
					else
					{
						seekBar.setProgress(0);
						String position = "0:00";
						setCurrentTimeText(position);
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						String totalTime = TimeFormatter.format(duration);
						setTotalTimeText(totalTime);
					}
					else
					{
						String totalTime = "0:00";
						setTotalTimeText(totalTime);
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is set again on each refresh and seeks only while the service plays
				// this list; the label follows the drag in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// The user changed the SeekBar's progress
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylistTrack())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				boolean showPause = audioService.isPlaying();
				updatePlayPauseVisibility(showPause);
			}
		}
	}

	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on a background thread, reading the activity's fields to reconcile cache entries with
	 * files on disk and with the player's state. It returns whether any entry changed so that
	 * onPostExecute can redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio469593 activity;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean updateList = false;

			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Both network checks are made once per run and apply to every row.
				boolean cacheAvailable = NetworkChecker.isCacheAllowed();
				boolean downloadAllowed = NetworkChecker.canDownload();
				if (activity.audioService != null)
				{
					boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int playlistIndex = 0, playlistSize = activity.playlist.size(); playlistIndex < playlistSize && isCancelled() == false; playlistIndex++)
					{
						AudioItem audioItem = activity.playlist.getItem(playlistIndex);
						if (audioItem != null)
						{
							String audioUri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(playingItem);
							if (activity.cacheService.hasItem(audioUri))
							{
								CacheItem item = activity.cacheService.getItem(audioUri);
								// An entry marked downloaded is unmarked when caching is not
								// allowed or its file is gone.
								if (item.downloaded)
								{
									if (!(cacheAvailable && activity.cachedFileExists(item.fileName)))
									{
										activity.cacheService.setItemDownloaded(audioUri, false);
										updateList = true;
									}
								}
								else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (cacheAvailable && activity.cachedFileExists(item.fileName))
									{
										activity.cacheService.setItemDownloaded(audioUri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(audioUri, CacheItem.CacheStatus.NONE);
									}
									updateList = true;
								}
								// The status comes from the entry read before the updates above,
								// so a reset made in this pass does not affect the checks below.
								CacheItem.CacheStatus status = item.status;
								// Queued downloads are restarted only when downloading is allowed
								// and the item is a downloadable non-live file.
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.download(audioItem.uri);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (playingThisList == false || isCurrentItem == false))
								{
									activity.cacheService.setItemStatus(audioUri, CacheItem.CacheStatus.STOPPED);
									updateList = true;
								}
							}
							// The current item's status mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (playingThisList && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(audioUri, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(audioUri, CacheItem.CacheStatus.PLAYING);
									}
									updateList = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(audioUri, CacheItem.CacheStatus.PAUSED);
									updateList = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player service, only the file checks run and play statuses are
					// left unchanged.
					for (int playlistIndex = 0, playlistSize = activity.playlist.size(); playlistIndex < playlistSize && isCancelled() == false; playlistIndex++)
					{
						AudioItem audioItem = activity.playlist.getItem(playlistIndex);
						if (audioItem != null)
						{
							String audioUri = audioItem.uri;
							if (activity.cacheService.hasItem(audioUri))
							{
								CacheItem item = activity.cacheService.getItem(audioUri);
								if (item.downloaded)
								{
									if (!(cacheAvailable && activity.cachedFileExists(item.fileName)))
									{
										activity.cacheService.setItemDownloaded(audioUri, false);
										updateList = true;
									}
								}
								else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (cacheAvailable && activity.cachedFileExists(item.fileName))
									{
										activity.cacheService.setItemDownloaded(audioUri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(audioUri, CacheItem.CacheStatus.NONE);
									}
									updateList = true;
								}
							}
						}
					}
				}
			}

			return updateList;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean needNotifyResult)
		{
			// The rows are redrawn only when some entry changed and the task was not cancelled.
			if (isCancelled() == false && needNotifyResult && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Every player event is dropped unless the service currently holds this activity's list.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String event = intent.getAction();
			// only handle events for current track
			boolean playingThisList = isPlayingPlaylistTrack();
			if (playingThisList == false)
			{
				return;
			}
			if ("com.pelvitix.mckekeloffline.broadcast.STATE_CHANGED".equals(event))
			{
				String stateName = intent.getStringExtra("com.pelvitix.mckekeloffline.extra.STATE");
				intent.getIntExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state)
				{
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
					}
					break;
					case Paused:
					{
						updatePlayPauseVisibility(false);
						if (blinker != null)
						{
							blinker.start();
						}
					}
					break;
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						String position = "0:00";
						setCurrentTimeText(position);
						updatePlayPauseVisibility(false);
						stopBlinking();
						// A stop clears the title unless it already shows the placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitleText("");
						}
					}
					break;
					case Preparing:
					{
						if (audioService != null)
						{
							String textToSet = audioService.getNowPlayingText();
							setTrackTitleText(textToSet);
						}
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						String position = "0:00";
						setCurrentTimeText(position);
					}
					break;
					default:
					break;
				}
				// The rows are redrawn after every state change, so their play markers follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pelvitix.mckekeloffline.broadcast.POSITION_CHANGED".equals(event))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.pelvitix.mckekeloffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String position = TimeFormatter.format(seekPosition);
					setCurrentTimeText(position);
				}
			}
			else if ("com.pelvitix.mckekeloffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event))
			{
				String nowPlayingText = intent.getStringExtra("com.pelvitix.mckekeloffline.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					String textToSet = getString(R.string.no_track);
					setTrackTitleText(textToSet);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitleText("");
				}
				else
				{
					setTrackTitleText(nowPlayingText);
				}
			}
			else if ("com.pelvitix.mckekeloffline.broadcast.ERROR".equals(event))
			{
				String errorMessage = intent.getStringExtra("com.pelvitix.mckekeloffline.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Any cache event other than STATUS_CHANGE triggers a new sync, and every event redraws the
	 * rows.
	 */
	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The sync task's own status changes come back as STATUS_CHANGE, so that one only
			// redraws the rows.
			if (!"com.pelvitix.mckekeloffline.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction()))
			{
				syncCache();
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows a toast for the result that SetRingtoneService broadcasts.
	 */
	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String event = intent.getAction();
			if ("com.pelvitix.mckekeloffline.SetRingtoneService.RINGTONE_SET".equals(event))
			{
				Toast.makeText(Audio469593.this, R.string.ringtone_set, Toast.LENGTH_LONG).show();
			}
			else if ("com.pelvitix.mckekeloffline.SetRingtoneService.ERROR".equals(event))
			{
				Toast.makeText(Audio469593.this, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * LOADED and EXPANDED both swap in the manager's current list with the present modes and hand
	 * it to the service; NOT_LOADED falls back to expanding, and an ERROR with status
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String event = intent.getAction();
			boolean playingThisList = false;
			if (event == null)
			{
				return;
			}
			else if (event.equals("com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.broadcast.PLAYLIST_LOADED"))
			{
				if (audioService != null)
				{
					// The check runs against the old list before it is replaced; a service with no
					// list also counts as playing this one.
					playingThisList = ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				}
				// Modes are read before the swap, so the new list keeps the user's saved modes
				// instead of its own.
				Playlist.RepeatMode previousRepeatMode = getCurrentRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio469593_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// restore repeat mode and shuffle mode on new playlist
					playlist = newPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getCurrentRepeatMode());
					// A loaded list is saved back to file; after expansion no save is sent,
					// because expandPlaylist already asked the manager to save after expanding.
					savePlaylistToFile();
					if (playingThisList)
					{
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylistTrack() && audioService.getState() == AudioService.PlayerState.Paused
							&& blinker != null)
					{
						blinker.start();
					}
				}
			}
			else if (event.equals("com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"))
			{
				expandPlaylist();
			}
			else if (event.equals("com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.broadcast.PLAYLIST_EXPANDED"))
			{
				if (audioService != null)
				{
					playingThisList = ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
				}
				Playlist.RepeatMode previousRepeatMode = getCurrentRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio469593_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// restore repeat mode and shuffle mode on new playlist
					playlist = newPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getCurrentRepeatMode());
					if (playingThisList)
					{
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if (event.equals("com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.broadcast.PLAYLIST_SAVED"))
			{
			}
			else if (event.equals("com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.broadcast.ERROR"))
			{
				String status = intent.getStringExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws if the status extra is not a PlaylistStatus name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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
	 * Registers a bare list with the manager, holding only id, modes and owner; the resource array
	 * ids travel as extras so the manager builds the list and saves it after expanding.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469593_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.id = "Audio469593/playlist_898175_503402_469593";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getCurrentRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio469593_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469593_track_files);
		intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469593_track_titles);
		intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469593_track_descriptions);
		intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469593_track_types);
		intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILENAME", "Audio469593_playlist.json");
		intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * With no refresh item yet, the request is only recorded, and onCreateOptionsMenu starts the
	 * spinner once the item exists.
	 */
	private void startRefreshAnimation()
	{
		startProgressWhenReady = refreshItem == null;
		if (!startProgressWhenReady)
		{
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Collapsing the item stops the spinner, and the pending start request is cleared in every
	 * case.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The manager's current list is set before the SAVE intent starts, so the service writes this
	 * activity's playlist to the JSON file.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.pelvitix.mckekeloffline.Audio469593.PlaylistManager.action.SAVE", null, this, Audio469593_PlaylistManager.class);
		intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILENAME", "Audio469593_playlist.json");
		Audio469593_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseVisibility(boolean showPause)
	{
		// Pause shows only while this list is the one playing, whatever the caller asked for.
		showPause = showPause && isPlayingPlaylistTrack();
		if (playButton == null)
		{
			playButton = (ImageButton)this.findViewById(R.id.play);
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
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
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

	private boolean isDifferentFromLastBad(String url)
	{
		// Null is never treated as different, so a null URL does not start a fetch.
		return url != null && !url.equals(lastBadUrl);
	}

	private boolean isPlayingPlaylistTrack()
	{
		// Compares lists with isSameAs, so a service list for the same playlist counts even when
		// it is a different object.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void setCurrentTimeText(String position)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(position);
		}
	}

	private void setTotalTimeText(String duration)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(duration);
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M), writing system settings needs no runtime grant, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean isPhoneDevice()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules the device out.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Both dialog buttons share one listener and are told apart by which; OK opens the system
	 * write-settings screen with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettings(int ringtoneType, int itemIndex)
	{
		pendingPermissionRequest = ringtoneType;
		pendingItemIndex = itemIndex;
		// need to request WRITE_SETTINGS permission
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelvitix.mckekeloffline"));
						startActivityForResult(intent, 50);
					break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					break;
					default:
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, positiveListener, cancelListener);
	}

	/**
	 * Refuses live streams and, on non-phone devices, ringtones; otherwise it sends the item,
	 * playlist folder and type to SetRingtoneService, whose result comes back to
	 * SetRingtoneReceiver.
	 */
	private void setAsSound(int itemIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String formatString =
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast t = Toast.makeText(this,
								formatString,
								Toast.LENGTH_LONG);
						t.show();
						return;
					}
					else if (isPhoneDevice() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast t = Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG);
						t.show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.pelvitix.mckekeloffline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.pelvitix.mckekeloffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.pelvitix.mckekeloffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast t = Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					t.show();
				}
			}
			else
			{
				Toast t = Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				t.show();
			}
		}
		else
		{
			Toast t = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG);
			t.show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		String typeName;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
			break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
			break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	private void setTrackTitleText(String titleTextToSet)
	{
		// statusText is stored before the view lookup, so the text is kept even when the title
		// view is absent.
		statusText = titleTextToSet;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(titleTextToSet);
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its list, then restores the
	 * scroll and runs any pending auto-play under the same rule as onServiceConnected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		else if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio469593);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingList))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				shouldAutoPlay = false;
			}
			else if (shouldAutoPlay)
			{
				boolean playingList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingList))
				{
					playTrack(0);
				}
				shouldAutoPlay = false;
			}
		}
	}

	/**
	 * The saved value defaults to OFF when nothing is stored, so the playlist and service
	 * fallbacks apply only when getPrefs yields null.
	 */
	private Playlist.RepeatMode getCurrentRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				// default to playlist mode
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				// default to playlist mode
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		// valueOf throws if the stored string is not a RepeatMode name.
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode mode = preferences != null ?
			Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
			null;
		return mode;
	}

	private SharedPreferences getPrefs()
	{
		SharedPreferences preferences = getSharedPreferences("com.pelvitix.mckekeloffline.AudioActivity", MODE_PRIVATE);
		return preferences;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode mode = preferences != null ?
			Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
			null;
		return mode;
	}

	/**
	 * getPreferences uses a file named after this activity, separate from the file getPrefs opens.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the list's player state and
	 * current index; commit writes synchronously.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				if (playlist != null)
				{
					String state = playlist.playerState.name();
					editor.putString("playerState", state);
					int trackIndex = playlist.getCurrentIndex();
					editor.putInt("currentTrack", trackIndex);
				}
				editor.commit();
			}
		}
	}

	/**
	 * The list index moves in every case, but playback starts only when the adapter has an item at
	 * that index and a service exists. When not yet bound, the play intent also binds and the UI
	 * refresh waits for the connection.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startOffset = 0;
			audioService.setRestorePosition(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelvitix.mckekeloffline.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (serviceBound == false)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * SHUFFLE uses the primary color, while SEQUENTIAL resets the icon and uses the secondary
	 * color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		int newColor;
		ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					newColor = primaryColor;
				break;
				case SEQUENTIAL:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					newColor = secondaryColor;
				break;
				default:
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			ib.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The activity's list is shuffled first; the service list is shuffled only when its order
	 * differs from that result, so the same list object is never shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// With no activity playlist, the service list is always shuffled.
				if (playlist != null ? servicePlaylist.hasSameOrder(playlist) == false : true)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getPrefs();
		SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;
		if (editor != null)
		{
			editor.putString("PLAYLIST_MODE", shuffleMode.name());
			editor.commit();
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		int newColor;
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			switch (repeatMode)
			{
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The colorPrimary filter set here is replaced by the primaryColor filter
					// applied after the switch.
					iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					newColor = primaryColor;
				break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					newColor = primaryColor;
				break;
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					newColor = secondaryColor;
				break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			iv.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes to both the service and the activity list, then to the indicator and the
	 * preferences.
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
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPrefs();
		SharedPreferences.Editor editor = preferences != null ? preferences.edit() : null;
		if (editor != null)
		{
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
		// One listener serves both the OK and Cancel buttons, so callers branch on which.
		confirmDialogBuilder.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showToast(String toastText)
	{
		if (toastText != null && toastText.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * -1 means the primary color comes from the toolbar theme, and the secondary color is always
	 * derived from the primary one, falling back to it when the theme has no toolbar style.
	 */
	private void applyThemeColors(int primaryTextColor)
	{
		if (primaryTextColor == -1)
		{
			int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResource != 0)
			{
				Context themeContext = ThemeUtils.createThemedContext(this, themeResource);
				primaryColor = ThemeUtils.getPrimaryTextColor(themeContext);
			}
		}
		else
		{
			primaryColor = primaryTextColor;
		}
		secondaryColor = primaryColor;
		int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResource != 0)
		{
			Context themeContext = ThemeUtils.createThemedContext(this, themeResource);
			secondaryColor = ThemeUtils.getSecondaryTextColor(themeContext, primaryColor);
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
	}

	/**
	 * The view fields are found on demand by the helpers that use them; onStop clears seekBar and
	 * trackTitleView.
	 */
	private ImageButton playButton;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private ImageButton pauseButton;

	private TextView trackTitleView;
}
