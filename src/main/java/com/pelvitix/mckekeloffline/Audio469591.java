/*
 * Shows a playlist of audio tracks, drives playback through a bound player service and keeps
 * per-track download records in step through a bound cache service. On create, the playlist is
 * either built at once from resource arrays or loaded or expanded by a playlist manager service,
 * which reports back by local broadcast; the result is passed to the list adapter and, where the
 * player is on the same list, to the player. Player state reaches the activity in three ways:
 * local broadcasts, the service binding callback, and a one-second poll of the position while a
 * track plays. The cache records are rechecked on a background task each time the cache service
 * connects or broadcasts. Both service references and all four receivers are set up in onStart and
 * released in onStop, so anything using audioService or cacheService must allow for null.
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
import android.content.res.Resources;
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

public class Audio469591 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemMenuListener
        {
	/**
	 * Background pass over the playlist that brings each cache record in line with the files on
	 * disk and with the player's state. It returns a Boolean that says whether any record changed,
	 * and onPostExecute redraws the rows only in that case. The activity field must be set before
	 * execute(); updateCache does this, and it also cancels any earlier run so that only one task
	 * is live at a time.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
		
		/**
		 * Back reference through which the background thread reads the playlist, the player and
		 * the cache service. It is assigned by updateCache before the task starts.
		 */
		Audio469591 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

			// Set by each branch below that writes to a cache record, and returned as the task
			// result.
			boolean isDirty = false;
			
			// With no playlist or no bound cache service, no record is touched and the result is
			// false.
			if (activity.playlist == null || activity.cacheService == null) {
				
				if (activity.playlist != null) {
					
					AudioCacheService service = activity.cacheService;
				}
				
			} else {

				// Both network checks are read once per pass. When offline, the file checks below
				// are skipped, so a record flagged as downloaded keeps its flag only when the
				// device is online and the file exists.
				boolean online = NetworkChecker.isOnline();
				boolean queueEnabled = NetworkChecker.canDownload();
				
				// With a bound player the pass also rewrites playback statuses. The else branch
				// further down reconciles only the download flags.
				if (activity.audioService != null) {
					
					// When the player is on a different playlist, currentItem is AudioItem.empty()
					// rather than the player's own item, so the isSameAs checks below do not tie
					// any row here to a track from another list.
					boolean playingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// isCancelled() is checked on every step, so cancel(true) from updateCache or
					// onStop stops the loop partway through. AsyncTask then calls onCancelled
					// instead of onPostExecute.
					for (int i = 0, count = activity.playlist.size(); ! isCancelled() && i < count; ++i) {

						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {
							String mediaUri = item.uri;
							boolean thisIsCurrentItem = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(mediaUri)) {
								
								CacheItem cacheItem = activity.cacheService.getItem(mediaUri);

								// First case: the record claims a finished download. Example:
								// online, fileName "a.mp3", and getFilePath names a file that
								// exists, so the flag stays. Offline, or with an empty fileName,
								// the flag is cleared and the pass is marked dirty.
								if (cacheItem.downloaded) {
									
									boolean resetDownloadFlag = true;
									
									if (online &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
										
										String fullFileName = activity.cacheService.getFilePath(cacheItem.fileName);
										File mediaFile = new File(fullFileName);
										
										if (mediaFile.exists()) {
											resetDownloadFlag = false;
										}
									}
				
									if (resetDownloadFlag) {
										activity.cacheService.setItemDownloaded(mediaUri, false);
										isDirty = true;
									}
									
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									
									boolean mediaFileExists = false;
									
									if (online &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
										
										String fullFileName = activity.cacheService.getFilePath(cacheItem.fileName);
										File mediaFile = new File(fullFileName);
										
										if (mediaFile.exists()) {
											mediaFileExists = true;
										}
									}
									
									if (mediaFileExists) {
										activity.cacheService.setItemDownloaded(mediaUri, true);
									} else {
										activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheStatus.NONE);
									}

									isDirty = true;
								}
									
								// The status is taken from the cacheItem fetched at the top of
								// this row, so it is read once per row.
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
									
								// A queued track starts downloading only when the network check
								// allows downloads, the item is downloadable, and it is not a live
								// stream.
								if (queueEnabled &&
										
									cacheStatus == CacheItem.CacheStatus.QUEUED) {
																		
									if (item.isDownloadable()) {
									
										if (! item.type.isLiveStream()) {
											
											activity.cacheService.download(item.uri);
										}
									}
									
								} else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
											cacheStatus == CacheItem.CacheStatus.STREAMING) {
										
									if (! playingCurrentPlaylist || ! thisIsCurrentItem) {
										
										activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheStatus.STOPPED);
										isDirty = true;
									}
									
								}
									
							}

							// Only the row the player is currently on gets a playback status, and
							// it mirrors the player. A streaming player gives STREAMING, playback
							// from a file gives PLAYING, and a paused player gives PAUSED. In any
							// other player state the continue skips both the write and the dirty
							// flag.
							if (playingCurrentPlaylist) {
								
								if (thisIsCurrentItem) {

									AudioCacheService service;
									CacheItem.CacheStatus newCacheStatus;

									if (activity.audioService.isPlaying()) {

										if (activity.audioService.isStreaming()) {
											
											service = activity.cacheService;
											newCacheStatus = CacheItem.CacheStatus.STREAMING;
										} else {
											
											service = activity.cacheService;
											newCacheStatus = CacheItem.CacheStatus.PLAYING;
										}
										
									} else if (activity.audioService.isPaused()) {

										service = activity.cacheService;
										newCacheStatus = CacheItem.CacheStatus.PAUSED;	
									} else
										continue;
									
									service.setItemStatus(mediaUri, newCacheStatus);
									isDirty = true;
								}
							}
						}
					}
					
				} else {
					
					// Without a bound player, only the download flags are reconciled, with the
					// same two cases as above. Playback statuses are left as they are.
					for (int i = 0, count = activity.playlist.size(); ! isCancelled() && i < count; ++i) {

						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {
							String mediaUri = item.uri;

							if (activity.cacheService.hasItem(mediaUri)) {
								
								CacheItem cacheItem = activity.cacheService.getItem(mediaUri);

								if (cacheItem.downloaded) {
									
									boolean resetDownloadFlag = true;
									
									if (online &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
										
										String fullFileName = activity.cacheService.getFilePath(cacheItem.fileName);
										File mediaFile = new File(fullFileName);
										
										if (mediaFile.exists()) {
											resetDownloadFlag = false;
										}
									}
				
									if (resetDownloadFlag) {
										activity.cacheService.setItemDownloaded(mediaUri, false);
										isDirty = true;
									}
									
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									
									boolean mediaFileExists = false;
									
									if (online &&
										activity.cacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
										
										String fullFileName = activity.cacheService.getFilePath(cacheItem.fileName);
										File mediaFile = new File(fullFileName);
										
										if (mediaFile.exists()) {
											mediaFileExists = true;
										}
									}
									
									if (mediaFileExists) {
										activity.cacheService.setItemDownloaded(mediaUri, true);
									} else {
										activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheStatus.NONE);
									}

									isDirty = true;
								}
					
							}
						}
					}
				}
			}

			// Boxed because the task's result type is Object. onPostExecute unboxes it.
			return Boolean.valueOf(isDirty);
		}
		
		/**
		 * On cancellation no rows are redrawn. The next task started by updateCache does that.
		 */
		@Override
		protected final void onCancelled() {

		}
		
		@Override
		protected final void onPostExecute(Object result) {

			Boolean isDirty = (Boolean) result;
			
			// Rows are redrawn only when the pass changed a record and was not cancelled in the
			// meantime.
			if (! isCancelled() && isDirty.booleanValue()) {
				
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
    /**
     * Helper shared by every instance and created once in the static block. isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper;
    
    private static boolean enabled;
    
    static
    {
        enabled = true;
        activityHelper = new AndromoActivity.ActivityHelper();
    }

    /**
     * Last toolbar swatch colour. It is also applied to the music control panel's background.
     */
    private int toolbarColor;
    
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and code elsewhere
     * compares it with the no_track string to decide whether the title line needs new text.
     */
    private String statusText;
    
    /**
     * Local broadcast manager through which all four receivers are registered. It is set first
     * thing in onCreate because onStart relies on it.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
	/**
	 * Null until audioConnection connects, and set back to null in onDestroy. Every use checks it
	 * first.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is true from the bindService call until the connection arrives, and
	 * serviceBound is true from then on. onStop unbinds if either is set, so a bind still in
	 * flight is released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	private AudioCacheService cacheService;
	/**
	 * Holds the value bindService returned, so it is true as soon as the bind request is accepted,
	 * before cacheService is filled in.
	 */
	private boolean cacheBound;
	
	/**
	 * At most one reconcile task runs at a time. updateCache cancels the old one before starting a
	 * new one, and onStop cancels it.
	 */
	private CacheUpdateTask cacheTask;
	
    /**
     * State of the track info dialog. It survives recreation through onSaveInstanceState and
     * onCreate. trackInfoItem is non-null while a fetch for that item is pending.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL whose stream metadata fetch last failed, or null. It is written from the fetch callbacks
     * and read in isNewUrl, which skips a second fetch of the same URL.
     */
    volatile String lastBadUrl;
    private View trackInfoView;
    
    /**
     * True when Playlist.isExpandable says the track list must be built or refreshed by the
     * playlist manager rather than read straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * Records a request for the refresh animation made before the refresh menu item existed.
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressOnReady;
    /**
     * True on a fresh launch that did not come from a notification. It asks for track 0 to play
     * once the playlist and the player are both ready, and it is cleared when that is first
     * attempted.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether the options menu keeps its refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private boolean paused;
    
    protected LinearLayoutManager layoutManager;
    
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    private Playlist playlist;
    private AudioCacheApi cacheHolder;
    
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
    private int highlightColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Id handed to AppLabel for the share text. It stays -1 until onCreate fills in the default.
     */
    int sourceId = -1;
    /**
     * Together with pendingItemIndex, this holds a set-sound request across permission dialogs and
     * result callbacks. -1 in either field means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerMode streamType = PlayerMode.STREAM;
    
    /**
     * True while the track info dialog is meant to be up. The dialog's OK and cancel listeners
     * clear it, and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private Toast toast = null;
    
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
     
    /**
     * The three ids 1 to 3 serve both as runtime permission request codes and as markers of which
     * kind of sound to set. onRequestPermissionsResult uses them to pick the sound type.
     */
    static final int RINGTONE_SET_PERMISSION_ID = 1;
    static final int NOTIFICATION_SET_PERMISSION_ID = 2;
    static final int ALARM_SET_PERMISSION_ID = 3;
    /**
     * Request code for startActivityForResult on the system write-settings screen.
     * onActivityResult matches on it.
     */
    static final int ACTION_MANAGE_WRITE_SETTINGS = 50;
    
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids: each says which action a menu entry stands for. Groups 12 to 19 are
     * written as bare numbers in both onCreateItemContextMenu and onContextItemSelected, and the
     * two places must agree.
     */
    static final int CONTEXT_GROUP_SET_RINGTONE = 1;
    static final int CONTEXT_GROUP_SET_NOTIFICATION_SOUND = 2;
    static final int CONTEXT_GROUP_SET_ALARM_SOUND= 3;
    static final int CONTEXT_GROUP_SHARE = 4;
    static final int CONTEXT_GROUP_SHOW_TRACK_INFO = 6;
    static final int CONTEXT_GROUP_DOWNLOAD = 11;
    
    /**
     * Created during construction on the main thread, so runnables posted to it run there. The
     * track info callbacks depend on that.
     */
    private final Handler handler = new Handler();
    
    /**
     * Screen rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * refreshAdapter or audioConnection runs it first resets it to -1.
     */
    private int autoPlayTrack = -1;
    
    /**
     * The next visibility the blinker applies to the current-time label. It flips on every tick.
     */
    private boolean blinkVisible = false;
    
    // Toggles the current time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // The time label is looked up lazily, so ticks before setCurrentTime has found it do
            // nothing.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Returns "audio_event": the lower-cased type name with a suffix.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. A title gets the artist, album and year that are
     * present, in parentheses and comma separated. Example: title "Song", artist "A", no album,
     * year "2001" gives "Song (A, 2001)". A URL item gets its uri appended after a space. With no
     * title the uri alone is used, and with neither the empty string is passed into the
     * listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
    	
    	String nowPlaying = "";
    	
    	if (item != null) {
    		
    		String trackTitle = item.title;
        	
        	if (trackTitle != null && trackTitle.length() > 0) {
        		
            	String artist = item.artist;
            	String album = item.album;
            	String year = item.year;
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			
    			if (hasArtist || hasAlbum || hasYear) {
    				
    				trackTitle = trackTitle + " (";
    				
    				if (hasArtist) {
    					
    					trackTitle = trackTitle + artist;
    					
    					if (hasAlbum) {
    						trackTitle = trackTitle + ", " + album;
    					}
    					
    					if (hasYear) {
    						trackTitle = trackTitle + ", " + year;
    					}
    					
    				} else if (hasAlbum) {
    					
    					trackTitle = trackTitle + album;
    					
    					if (hasYear) {
    						trackTitle = trackTitle + ", " + year;
    					}
    					
    				} else if (hasYear) {
    					
    					trackTitle = trackTitle + year;
    				}

    				trackTitle = trackTitle + ")";
    			}
    			
        		nowPlaying = trackTitle;

                if (item.isUrl()) {

                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    
                	nowPlaying += item.uri;
                }

        	} else {
        		
                String mediaUri = item.uri;
                
                if (mediaUri != null && mediaUri.length() > 0) {

                	nowPlaying = item.uri;
                }
        	}
    	}
    	
		return getString(R.string.listening_to, nowPlaying);
		
    }
    
    /**
     * The named preferences file holds the shuffle and repeat modes. The list position is kept
     * apart, in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {

		return getSharedPreferences("com.pelvitix.mckekeloffline.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * A missing key yields SEQUENTIAL, and valueOf never returns null, so the fallbacks in
     * getShuffleMode are reached only when prefs is null. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
    	
    	Playlist.ShuffleMode savedMode = null;
    	
		SharedPreferences prefs = getPrefs();

    	if (prefs != null) {
    		savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));	
    	}
    	
    	return savedMode;
    }
    
    /**
     * As for shuffle: a missing key yields OFF, and a stored value that is not a RepeatMode name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
    	
    	Playlist.RepeatMode savedMode = null;
    	
		SharedPreferences prefs = getPrefs();

    	if (prefs != null) {
    		savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));	
    	}
    	
    	return savedMode;
    }
    
    /**
     * Order of sources: the saved preference, then the playlist, then the player, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	// First see if the user has set a mode with the indicator
    	Playlist.ShuffleMode mode = loadSavedShuffleMode();
    	if (mode == null) {
    		// If no saved state, see if the playlist has one
        	if (playlist != null) {
        		mode = playlist.shuffleMode;
        	} else {
        		// If no playlist, see if the player knows about a mode
        		if (audioService != null) {
        			mode = audioService.getShuffleMode();
        		} else {
        			// If we don't know about a mode, use the default
        			mode = Playlist.ShuffleMode.SEQUENTIAL;
        		}
        	}
    	}
    	return mode;
    }
    
    /**
     * Same order as getShuffleMode, with OFF as the final default.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	// First see if the user has set a mode with the indicator
    	Playlist.RepeatMode mode = loadSavedRepeatMode();
    	if (mode == null) {
    		// If no saved state, see if the playlist has one
        	if (playlist != null) {
        		mode = playlist.repeatMode;
        	} else {
        		// If no playlist, see if the player knows about a mode
        		if (audioService != null) {
        			mode = audioService.getRepeatMode();
        		} else {
        			// If we don't know about a mode, use the default
        			mode = Playlist.RepeatMode.OFF;
        		}
        	}
    	}
    	return mode;
    }
    
    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

    	if (prefs != null) {
    		int listIndex = prefs.getInt("listIndex", 0);
    		if (layoutManager != null)
    			layoutManager.scrollToPosition(listIndex);
    	}
    }

    /**
     * Stores the first fully visible row, with 0 for NO_POSITION on an empty or unlaid list.
     * Player state and current track are stored too when a playlist exists. commit() writes before
     * returning.
     */
    private void saveListState() {

    	if (layoutManager != null) {
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (listIndex == RecyclerView.NO_POSITION)
    			listIndex = 0;
    		
    		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    		if (prefs != null) {
    			SharedPreferences.Editor edit = prefs.edit();
    			if (edit != null) {
    				edit.putInt("listIndex", listIndex);
    				if (playlist != null) {
    					edit.putString("playerState", playlist.playerState.name());
    					edit.putInt("currentTrack", playlist.getCurrentIndex());
    				}
    				edit.commit();
    			}
    		}
    	}
    }
    
    /**
     * The playlists are compared with isSameAs, not by reference, so a reloaded copy of the same
     * list still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
    	// Returns true if a track from the current playlist is playing
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
	
    private static boolean isExternalStorageMounted() {
    	// Returns true if public external storage is available for media output
    	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
   
    /**
     * Before Android M, writing system settings needs no runtime grant, so the result is true.
     * From M onward Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
    	boolean result = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		result = Settings.System.canWrite(this);
    	}
    	return result;
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu has run. Until then the request is
     * stored in startProgressOnReady and replayed there.
     */
    private void startRefreshAnimation() {
    	
    	if (refreshItem != null) {
    		MenuItemCompat.expandActionView(refreshItem);
    		startProgressOnReady = false;
    		
    	} else {
    		startProgressOnReady = true;
    	}
    }
    
    private void stopRefreshAnimation()
	{
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

    	startProgressOnReady = false;
	}
    
    /**
     * Sets the playlist's current index, then fetches the item through the adapter. The player
     * gets the playlist, plays from offset 0 without restoring a saved position, and receives a
     * play intent carrying the index. The player must already be bound for anything to be sent.
     */
    private void playTrack(int trackIndex) {

    	if (playlist != null) {

            playlist.setCurrentIndex(trackIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		
		if (item != null) {
			
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.startOffset = 0;
				audioService.setRestorePosition(false);

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio469591.this, audioService.getClass());
				serviceIntent.putExtra("com.pelvitix.mckekeloffline.extra.TRACK_INDEX", trackIndex);
				startService(serviceIntent);

				// Nulling the cached title view makes updateSeekBar push the player's now-playing
				// text into the title again.
				trackTitleView = null;
				
				// If the player is not yet bound, the same intent is used to bind it, and
				// audioConnection refreshes the seek bar when it connects. Otherwise the refresh
				// happens here.
				if (serviceBound == false) {
					serviceBinding = true;
					bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
				} else {

					updateSeekBar();
				}
			}
		}
    }

    /**
     * Puts the bar and the time label at zero. The bar is looked up again if onStop cleared it.
     */
    private void resetSeekBar() {
    	
    	if (seekBar == null)
    		seekBar = (SeekBar) findViewById(R.id.seekbar);
    	
    	if (seekBar != null)
    		seekBar.setProgress(0);
    	
    	setCurrentTime("0:00");
    }
    
    /**
     * Draws the player's state into the seek bar, the times, the title and the play/pause buttons.
     * When the player is prepared on this playlist, the bar's maximum is the track duration and
     * the position poll starts. In any other case the controls reset to "no track".
     */
    private void updateSeekBar() {

    	seekBar = (SeekBar) findViewById(R.id.seekbar);

    	if (seekBar != null) {
    		if (audioService != null && isPlayingCurrentPlaylist()) {

				seekBar.setEnabled(true);
	    		if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
		    		// The title is replaced only when none is shown yet, or when it still reads
		    		// no_track, so a status or error text set elsewhere is kept.
		    		if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
		    			setTrackTitle(audioService.getNowPlayingText());
		    		}

		    		int position = audioService.getCurrentPosition();
		    		
		    		String currentPosition;
		    		
		    		// -1 means the player has no position, and it is shown as 0:00.
		    		if (position != -1) {
		    			seekBar.setProgress(position);
		    			currentPosition = TimeFormatter.format(position);
		    		} else {
		    			seekBar.setProgress(0);
		    			currentPosition = "0:00";
		    		}
		    		
		    		setCurrentTime(currentPosition);
	
		    		int duration = audioService.getDuration();
		    		
		    		String totalRunningTime;
		    		
		    		if (duration != -1) {
		    			totalRunningTime = TimeFormatter.format(duration);
		    		} else {
		    			totalRunningTime = "0:00";
		    		}
		    		
		    		setTotalTime(totalRunningTime);
			        
					// Starts the one-second poll in progressUpdater. The poll reschedules itself
					// for as long as the player is playing.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
	    		} else {
	    			seekBar.setProgress(0);
	    		}
				
				// A new listener replaces the old one on every call, so at most one is attached.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
		    		
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

						// Only drags by the user seek. The setProgress calls from the poll and
						// from the broadcasts come through with fromUser false. The player seeks
						// only when it is on this playlist, but the time label follows the drag in
						// every case.
						if (fromUser) {
							if (audioService != null) {
			        			
								if (isPlayingCurrentPlaylist()) {
			        				audioService.seekTo(progress);
			        			}
			        			setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
		    		
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}
		    		
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
				
    		} else {

				// Not playing this playlist: every control shows the idle state and the blinker
				// stops. The rows are redrawn so that they reflect the player.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
	    		updatePlayPauseButtons(false);
    			setCurrentTime("0:00");
    			setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
    		}
		}
    }
    
    /**
     * True for any non-null URL other than the one that last failed. Example: with lastBadUrl "u",
     * isNewUrl("u") is false, so onPrepareDialog shows empty stream info instead of fetching
     * again.
     */
    private boolean isNewUrl(String url) {

    	boolean newUrl = false;
    	
		if (url != null && ! url.equals(lastBadUrl)) {

			newUrl = true;
		}
		
		return newUrl;
    }
    
    /**
     * OK on the track info dialog clears showingTrackInfo, so a later recreation does not reopen
     * it.
     */
    private Dialog.OnClickListener trackInfoClicked = new Dialog.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

	    	showingTrackInfo = false;
		}
    	
    };
    
    private Dialog.OnCancelListener trackInfoCanceled = new Dialog.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {

	    	showingTrackInfo = false;
		}
    	
    };
    
    /**
     * Cancelling the progress dialog cancels the running fetch and drops the pending item.
     * removeDialog discards the managed dialog, so the next showDialog builds a fresh one.
     */
    private Dialog.OnCancelListener getTrackInfoCanceled = new Dialog.OnCancelListener() {

		@Override
		public void onCancel(DialogInterface dialog) {

			if (trackInfoTask != null) {
				trackInfoTask.cancel(true);
				trackInfoTask = null;
				trackInfoItem = null;

				removeDialog(DIALOG_GETTING_TRACK_INFO);
			}
		}
    	
    };
    
    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
    	if (index < 0)
    		return;
    	
        playTrack(index);
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Saves the pending track info item, the last failed URL, the dialog's text and scroll offset,
     * and the refresh and expand flags. onCreate reads them back with the same keys. The scroll
     * offset is taken only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
    	if (trackInfoItem != null)
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);

    	outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Keeps the share item as an always-visible action when enabled, and removes it otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a refresh animation asked for
     * earlier is started once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
 
        if (showShareAction) {
        	
            MenuItem shareActionItem = menu.findItem(R.id.share);
        	
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        } else {
        	menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
        	
        	refreshItem = menu.findItem(R.id.refresh);
        	
        	if (startProgressOnReady) {
        		startRefreshAnimation();
        	}
        	
        } else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }

        // This is the base class's three-argument overload, which takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items the switch handles set handled to true. Any other item, including both shuffle
     * choices, falls through to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {
            // Saves the list position before the playlist is rebuilt, so the list can scroll back
            // once the new playlist reaches refreshAdapter.
            case R.id.refresh:

            	saveListState();
            	
				expandPlaylist();
                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                
                handled = true;
                break;

            case R.id.goto_current_track:
                
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                
                handled = true;
                break;
                
            // Share text sources in order: the prepared player's now-playing text plus its URL for
            // URL items; then the playlist's current item through getNowPlayingText; then the app
            // label. A player title equal to no_track is not used.
            case R.id.share:
            {
            	String nowPlaying = "";
            	
            	if (audioService != null && audioService.isPrepared()) {
	            	String trackTitle = audioService.getNowPlayingText();
	            	if (trackTitle != null && trackTitle.length() > 0) {
	                	
	                	if (! trackTitle.equals(getString(R.string.no_track))) {
	                		
	                		nowPlaying = getString(R.string.listening_to, trackTitle);
	                	}
	            	}

	            	AudioItem currentItem = audioService.getCurrentItem();
	            	
	            	if (currentItem != null) {
	            		if (currentItem.isUrl()) {

	            			if (nowPlaying.length() > 0) {
	            				nowPlaying += " ";
	            			}

	            			nowPlaying += currentItem.uri;
	            		}
	            	}

            	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
            		nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            	}

            	if (nowPlaying.length() == 0) {
					// If nothing is playing, use the activity title
	            	nowPlaying = getString(R.string.listening_to,
	            							AppLabel.getLabel(this, sourceId));
            	}
            	
            	Intent intent = new Intent(Intent.ACTION_SEND);
            	
            	intent.setType("text/plain");
            	intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            	
            	startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
            	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The repeat choices act only when a playlist exists. Without one, the item goes to
            // the base class.
            case R.id.repeat_mode_off:
            {
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.OFF, null);
            		handled = true;
            	}
                break;
            }
            case R.id.repeat_mode_single:
            {
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            		handled = true;
            	}
                break;
            }
            case R.id.repeat_mode_all:
            {
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            		handled = true;
            	}
                break;
            }
            // Stop is sent to the player when it is bound. The item counts as handled in either
            // case.
            case R.id.stop:
            {
            	if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
            		
            	}
                handled = true;
            	break;
            }
            default:
                break;
        }
        
        handled = handled || super.onOptionsItemSelected(item);
        
        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Every entry built in onCreateItemContextMenu uses the row position as its item id, so the
     * group id picks the action and the item id picks the row. An id of -1 and any unknown group
     * go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
{
    boolean processed = true;

    int index = item.getItemId();

    // Check the main menu item id
    if (index != -1) {

        // The item is not the main menu, check the context group item id to see which context menu was selected
        int contextItem = item.getGroupId();

        boolean trackEvent = false;

        switch (contextItem) {
            // Only stores the item and opens the progress dialog. The metadata fetch itself starts
            // in onPrepareDialog for that dialog.
            case CONTEXT_GROUP_SHOW_TRACK_INFO: {

                if (playlist != null) {

                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {

                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }
            // Setting a sound needs two grants in turn: write-settings, checked here, and then
            // storage, checked in setSoundWithPermission. Without the first, the user is sent to
            // the system screen, and onActivityResult carries on from there.
            case CONTEXT_GROUP_SET_RINGTONE: {
                if (! showRingtoneOption)
                    break;

            	if (canWriteSettings()) {
                	setSoundWithPermission(RINGTONE_SET_PERMISSION_ID, index);
            	} else {
            		requestWriteSettingsPermission(RINGTONE_SET_PERMISSION_ID, index);
            	}

                break;
            }
            case CONTEXT_GROUP_SET_NOTIFICATION_SOUND: {
                if (! showNotificationOption)
                    break;

            	if (canWriteSettings()) {
                	setSoundWithPermission(NOTIFICATION_SET_PERMISSION_ID, index);
            	} else {
            		requestWriteSettingsPermission(NOTIFICATION_SET_PERMISSION_ID, index);
            	}

                break;
            }
            case CONTEXT_GROUP_SET_ALARM_SOUND: {
                if (! showAlarmOption)
                    break;

            	if (canWriteSettings()) {
                	setSoundWithPermission(ALARM_SET_PERMISSION_ID, index);
            	} else {
            		requestWriteSettingsPermission(ALARM_SET_PERMISSION_ID, index);
            	}

                break;
            }
            // Shares the long-pressed row rather than the track now playing.
            case CONTEXT_GROUP_SHARE: {

                if (showShareOption) {

	            	Intent intent = null;

	                if (playlist != null) {

	                    AudioItem trackItem = playlist.getItem(index);

	                    if (trackItem != null) {

	                		String nowPlaying = getNowPlayingText(trackItem);

	                    	if (nowPlaying.length() == 0) {
								// If nothing is playing, use the activity title
	    	            		nowPlaying = getString(R.string.listening_to,
												AppLabel.getLabel(this, sourceId));
	                    	}

	                    	intent = new Intent(Intent.ACTION_SEND);

	                    	intent.setType("text/plain");
	                    	intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

	                    } else {

	                    	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                    }
	                } else {

	                	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                }

	                if (intent != null)
	                	startActivity(intent);
                }
                
                break;
            }
            // Download and then play. The PendingIntent built here later starts AudioService with
            // the play action, this row's index, the playlist id, and a nested PendingIntent that
            // reloads the playlist file. A new request code from IdGenerator.next() goes into each
            // PendingIntent, since the platform treats PendingIntents with equal intents and the
            // same request code as one.
            case CONTEXT_GROUP_DOWNLOAD: {

                if (playlist != null) {

                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;

                        Intent autoPlayIntent = new Intent("com.pelvitix.mckekeloffline.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.pelvitix.mckekeloffline.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            autoPlayIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        autoPlayIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYLIST_MANAGER_PREFIX", Audio469591_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty())
                            autoPlayIntent.putExtra("com.pelvitix.mckekeloffline.extra.TITLE", title);

                        Intent loadIntent = Audio469591_PlaylistManager.createLoadIntent(this, "Audio469591_playlist.json");
                        autoPlayIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                        if (pendingIntent != null) {

                            // A bound cache service gets the call directly. Otherwise a DOWNLOAD
                            // intent carries the same URI and auto-play intent to the service.
                            if (cacheService != null) {

                                cacheService.startDownload(trackItem.uri, false, true, pendingIntent);

                            } else {

                                Intent downloadIntent = new Intent("com.pelvitix.mckekeloffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            trackEvent = true;

                        } else {

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            // Download only. The same two routes are used, with auto-play false.
            case 12: {

                if (playlist != null) {

                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {

                        if (cacheService == null) {

                            Intent downloadIntent = new Intent("com.pelvitix.mckekeloffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY", false);
                            startService(downloadIntent);

                        } else {

                            cacheService.download(trackItem.uri);
                        }
                    }
                }

                break;
            }
            // Cancelling needs the bound cache service. Without one, nothing happens.
            case 13: {

                if (playlist != null && cacheService != null) {

                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }

                break;
            }
            // Both groups play the row through playTrack.
            case 14:
            case 15: {
                playTrack(index);
                trackEvent = true;
                break;
            }
            // Pause is sent only when the row is the player's current track in this same playlist.
            case 16: {

                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                    audioService.startOffset = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }

                break;
            }
            case 17: {

                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                    audioService.startOffset = 0;
                    audioService.setRestorePosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                break;
            }
            // Resets the saved position. On the player's current row it also seeks to 0. On other
            // rows only the cache progress is cleared, which needs the bound cache service. Rows
            // are redrawn only when something changed.
            case 18: {
                if (audioService == null)
                    break;

                if (playlist == null)
                    break;

                boolean changed = false;

                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                    audioService.startOffset = 0;
                    audioService.setRestorePosition(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(index), 0);
                    }

                    changed = true;

                } else if (cacheService != null) {

                    cacheService.setItemProgress(playlist.getUri(index), 0);
                    changed = true;
                }

                if (changed) {

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                break;
            }
            // Deletes the downloaded file, through the bound service or, failing that, a DELETE
            // intent.
            case 19: {

                if (playlist != null) {

                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null) {

                        if (cacheService == null) {

                            Intent deleteIntent = new Intent("com.pelvitix.mckekeloffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);

                        } else {

                            cacheService.deleteAudio(trackItem.uri);
                        }
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Only the play and download-and-play entries compute the analytics names.
        if (trackEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    } else {
        return super.onContextItemSelected(item);
    }

    return processed;
}

    /**
     * Builds the long-press menu for one row. The track info, sound and share entries depend only
     * on the option flags. The download, cancel, play, pause, stop, reset and delete entries
     * depend on the row's cache record and on whether the player is on this row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    	
        if (playlist != null && playlist.isValidIndex(position)) {

           	AudioItem item = playlist.getItem(position);
           	if (item != null) {
           		
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

           	} else {

           		menu.setHeaderTitle(R.string.audio_context_menu_title);
           	}

           	if (showRingtoneOption) {
           		// The ringtone entry also needs a phone radio, as reported by hasPhoneService.
           		if (hasPhoneService())
        			menu.add(CONTEXT_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
           	}
           	
           	if (showNotificationOption)
        		menu.add(CONTEXT_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
           	
           	if (showAlarmOption)
    			menu.add(CONTEXT_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
           	
           	if (showShareOption)
           		menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);

           	if (item == null)
           		return;

           	// The cache and playback entries are offered only where onContextItemSelected acts on
           	// this row.
           	CacheItem cacheItem = cacheService != null && cacheService.hasItem(item.uri) ? cacheService.getItem(item.uri) : null;
           	// A row counts as downloading while it is queued or in progress. Such a row gets
           	// cancel instead of the two download entries.
           	boolean downloading = cacheItem != null
           			&& (cacheItem.status == CacheItem.CacheStatus.QUEUED || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING);
           	boolean downloaded = cacheItem != null && cacheItem.downloaded;
           	if (item.isDownloadable() && !item.type.isLiveStream() && !downloaded && !downloading) {
           		menu.add(CONTEXT_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
           		menu.add(12, position, 0, R.string.audio_context_menu_download);
           	}
           	if (downloading)
           		menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

           	// playingRow is true only when the player is on this playlist and this row is its
           	// current index.
           	boolean playingRow = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
           	if (audioService != null && !(playingRow && audioService.isPlaying()))
           		menu.add(14, position, 0, R.string.audio_context_menu_play);
           	if (playingRow && audioService.isPlaying())
           		menu.add(16, position, 0, R.string.audio_context_menu_pause);
           	if (playingRow && !audioService.isStopped())
           		menu.add(17, position, 0, R.string.audio_context_menu_stop);
           	// Reset appears for the playing row, or for any row whose cache record keeps a
           	// progress above 0.
           	if (audioService != null && (playingRow || cacheItem != null && cacheItem.progress > 0))
           		menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
           	if (downloaded)
           		menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Stores the pending request, then checks the storage permission. If it is already granted,
     * the sound is set at once and the pending pair is cleared. If not, a rationale dialog or a
     * direct request follows, and onRequestPermissionsResult resumes with pendingItemIndex.
     */
    private void setSoundWithPermission(int itemId, int listIndex) {

        permissionRequestCode = itemId;
        pendingItemIndex = listIndex;
        
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String confirmation = getString(R.string.file_save_permission_request);
                showConfirmDialog(confirmation,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int choice) {
                            switch (choice) {
                            	
                            	case Dialog.BUTTON_POSITIVE:
                            		// The request code is the stored permissionRequestCode, so the
                            		// result callback can tell which sound type was asked for.
                            		ActivityCompat.requestPermissions(Audio469591.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                            		break;

                            	case Dialog.BUTTON_NEGATIVE:
                            		permissionRequestCode = -1;
                            		pendingItemIndex = -1;
                            		break;

                            	default:
                            		permissionRequestCode = -1;
                            		pendingItemIndex = -1;
                            		break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                	
                        @Override
						public void onCancel(DialogInterface dialog) {

                    		permissionRequestCode = -1;
                    		pendingItemIndex = -1;
						}
                    
                    });
                
            } else {

                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, itemId);
            }
            
        } else {
        	switch (itemId) {
			case RINGTONE_SET_PERMISSION_ID:
                startSetSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                break;
			case NOTIFICATION_SET_PERMISSION_ID:
                startSetSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
            	break;
			case ALARM_SET_PERMISSION_ID:
                startSetSound(listIndex, RingtoneManager.TYPE_ALARM);
            	break;
			}
    		permissionRequestCode = -1;
    		pendingItemIndex = -1;
        }
    }

    /**
     * Shows the write-settings explanation. OK opens the system screen for this package, and the
     * pending pair survives until onActivityResult retries it. Cancel, back or any other button
     * clears the pair.
     */
    private void requestWriteSettingsPermission(int itemId, int listIndex) {

        permissionRequestCode = itemId;
        pendingItemIndex = listIndex;
        
        String confirmation = getString(R.string.write_settings_permission_request);
        showConfirmDialog(confirmation,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int choice) {
                    switch (choice) {
                    	
                    	case Dialog.BUTTON_POSITIVE:
                    		Intent settingPermission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    		settingPermission.setData(Uri.parse("package:com.pelvitix.mckekeloffline"));
                    		startActivityForResult(settingPermission, ACTION_MANAGE_WRITE_SETTINGS);
                    		break;

                    	case Dialog.BUTTON_NEGATIVE:
                    		permissionRequestCode = -1;
                    		pendingItemIndex = -1;
                    		break;

                    	default:
                    		permissionRequestCode = -1;
                    		pendingItemIndex = -1;
                    		break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
            	
                @Override
				public void onCancel(DialogInterface dialog) {

            		permissionRequestCode = -1;
            		pendingItemIndex = -1;
				}
            
            });
                    
    }
    
    /**
     * Refuses, with a toast, when external storage is not mounted, when there is no playlist or no
     * valid row, for a live stream, and for a ringtone on a device with no phone. Otherwise it
     * hands the item, the playlist's folder and the sound type to SetRingtoneService. Success or
     * failure arrives later through SetRingtoneReceiver.
     */
    private void startSetSound(final int listIndex, int soundType) {
        
        if (! isExternalStorageMounted()) {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        	return;
        }

        if (playlist != null) {
        	
        	AudioItem item = null;
        	
        	if (playlist.isValidIndex(listIndex)) {

	        	item = playlist.getItem(listIndex);
        	}
        	
        	if (item != null) {

        		if (item.type.isLiveStream()) {
        			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        			return;
        		}
        		
                if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
        			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        			return;
                }
        			
	        	Intent serviceIntent = new Intent(this, SetRingtoneService.class);
	        	
	            serviceIntent.putExtra("com.pelvitix.mckekeloffline.SetRingtoneService.AUDIO_ITEM", item);
	            serviceIntent.putExtra("com.pelvitix.mckekeloffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	            serviceIntent.putExtra("com.pelvitix.mckekeloffline.SetRingtoneService.RINGTONE_TYPE", soundType);
	        	
	            startService(serviceIntent);
	            
            } else {

        		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
        	
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        
    }

    /**
     * Only the write-settings screen's result is handled. If the grant now holds and a request is
     * pending, the whole sound flow runs again from the storage check. If not, the pending pair is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {

        	if (canWriteSettings()) {
        		
	            if (permissionRequestCode != -1 && pendingItemIndex != -1) {
	        		setSoundWithPermission(permissionRequestCode, pendingItemIndex);
	            }

        	} else {

        		permissionRequestCode = -1;
        		pendingItemIndex = -1;
        	}
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the three RingtoneManager types have names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
    	int nameResId = -1;
    	switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			nameResId = R.string.ringtone;
            break;
		case RingtoneManager.TYPE_NOTIFICATION:
			nameResId = R.string.notification_sound;
        	break;
		case RingtoneManager.TYPE_ALARM:
			nameResId = R.string.alarm_sound;
        	break;
		default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
    	}
    	
    	return getString(nameResId);
    }
    
    /**
     * A grant for one of the three sound ids resumes with the stored row. A denial, or an empty
     * result array from an interrupted request, does nothing. The pending pair is cleared after
     * every outcome, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_SET_PERMISSION_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                
            case NOTIFICATION_SET_PERMISSION_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                
            case ALARM_SET_PERMISSION_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
                
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

		permissionRequestCode = -1;
		pendingItemIndex = -1;
    }

    /**
     * When the activity comes back, an expandable playlist is expanded again if the manager's
     * status is EXPANDED, or loaded with an age limit of 86,400,000 ms (24 hours) if the status is
     * SAVED.
     */
    @Override
    protected void onRestart() {
    	
    	super.onRestart();

		if (playlistExpandable) {
        	AdManager.refresh();

        	PlaylistStatus status = Audio469591_PlaylistManager.getStatus(this);

        	if (status == PlaylistStatus.EXPANDED) {

        		expandPlaylist();
        		
        	} else if (status == PlaylistStatus.SAVED) {

        		loadPlaylist(86400000L);
        	}
        }
        
    }

    /**
     * Binds the player with a START intent unless a bind exists or is in flight, registers the
     * four local receivers if they are not already registered, and binds the cache service. The
     * seek bar then shows whatever is known so far. audioConnection and cacheConnection finish the
     * setup once the services connect.
     */
    @Override
    public void onStart() {

    	super.onStart();
    	
    	streamType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
	    	
			serviceBinding = true;
			
			Intent intent = new Intent("com.pelvitix.mckekeloffline.audio.action.START", null, this, AudioService.class);
    		intent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0);
    		
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.mckekeloffline.broadcast.STATE_CHANGED");
            filter.addAction("com.pelvitix.mckekeloffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelvitix.mckekeloffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelvitix.mckekeloffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelvitix.mckekeloffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            	broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.mckekeloffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelvitix.mckekeloffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            	broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelvitix.mckekeloffline.Audio469591.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelvitix.mckekeloffline.Audio469591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelvitix.mckekeloffline.Audio469591.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelvitix.mckekeloffline.Audio469591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelvitix.mckekeloffline.Audio469591.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            	broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.broadcastFilter());
        }

        if (!cacheBound) {
            // The returned flag is kept, so onStop unbinds only a bind that was accepted.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
    	
        updateSeekBar();

    }
    
    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cache task is cancelled, both services are unbound, and all receivers are
     * removed. The cached view references are cleared so that later calls look them up again.
     */
    @Override
    public void onStop() {

    	super.onStop();
    	
        if (playlistExpandable && !Audio469591_PlaylistManager.isSavingOrExpanding(Audio469591.this)) {

			savePlaylist();
        }

        if (cacheTask != null) {
        	cacheTask.cancel(true);
        	cacheTask = null;
        }
        
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
    	
        if (audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
        	broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
        	broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    
    @Override
    public void onResume() {

    	super.onResume();
    }

    @Override
    public void onPause() {

    	super.onPause();
    	
    	// The list position is saved on every pause, so it also covers a process that is killed in
    	// the background.
    	saveListState();
    	
		paused = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

    	paused = true;
    	
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {

    }
    
    /**
     * Builds the two managed dialogs. Their contents are filled in onPrepareDialog each time they
     * are shown, not here.
     */
    @Override
  	protected Dialog onCreateDialog(int id) {

  		Dialog retval;

        Context context = this;
  		
  		switch (id) {
  		
        case DIALOG_TRACK_INFO:
        	
        	// The inflated view is kept in a field so that onPrepareDialog and onSaveInstanceState
        	// can reach its text fields and its scroll view.
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	
        	retval = new AlertDialog.Builder(context)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, trackInfoClicked)
				.setOnCancelListener(trackInfoCanceled)
				.create();
        	
      		break;

        case DIALOG_GETTING_TRACK_INFO:
        	
      		retval = new ProgressDialog(context);

        	ProgressDialog progressDialog = (ProgressDialog) retval;
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(getTrackInfoCanceled);
        	
      		break;
      		
        default:
            retval = super.onCreateDialog(id);
            break;
        }
        
        return retval;
  	}

    /**
     * For dialog 2, fills each section of the track info view and hides the heading, rule and text
     * of any empty field. For dialog 3, starts the metadata fetch that suits the pending item:
     * stream metadata for a live stream, a local parse for an asset, and a stream metadata task
     * for anything else.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
        case DIALOG_TRACK_INFO:

        	if (showingTrackInfo && trackInfoView != null) {
        	
	        	TextView textView;
	        	
		    	textView = (TextView) trackInfoView.findViewById(R.id.title_text);
		    	if (textView != null) {
		    		// A missing title shows the track_has_no_title text instead of a blank line.
		    		if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
		    			textView.setText(getString(R.string.track_has_no_title));
		    		} else {
		    			textView.setText(trackInfoTitle);
		    		}
		    	}
	        	
	        	View heading = trackInfoView.findViewById(R.id.artist_heading);
	        	View line = trackInfoView.findViewById(R.id.artist_line);
		    	textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

		    	boolean hide = trackInfoArtist == null || trackInfoArtist.length() == 0;

		    	if (! hide) {
		    		
		    		if (heading != null)
		    			heading.setVisibility(View.VISIBLE);
		    		
		    		if (line != null)
		    			line.setVisibility(View.VISIBLE);
		    		
					if (textView != null) {
						
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}

		    	} else {

		    		if (heading != null)
		    			heading.setVisibility(View.GONE);

		    		if (line != null)
		    			line.setVisibility(View.GONE);

		    		if (textView != null)
		    			textView.setVisibility(View.GONE);
		    	}
		    		
	        	heading = trackInfoView.findViewById(R.id.album_heading);
		    	line = trackInfoView.findViewById(R.id.album_line);
		    	textView = (TextView) trackInfoView.findViewById(R.id.album_text);

		    	hide = trackInfoAlbum == null || trackInfoAlbum.length() == 0;

		    	if (! hide) {
		    		
		    		if (heading != null)
		    			heading.setVisibility(View.VISIBLE);
		    		
		    		if (line != null)
		    			line.setVisibility(View.VISIBLE);

		    		if (textView != null) {
		    			
		    			textView.setText(trackInfoAlbum);
		    			textView.setVisibility(View.VISIBLE);
		    		}

		    	} else {

		    		if (heading != null)
		    			heading.setVisibility(View.GONE);

		    		if (line != null)
		    			line.setVisibility(View.GONE);

		    		if (textView != null)
		    			textView.setVisibility(View.GONE);
		    	}
		    		
	        	heading = trackInfoView.findViewById(R.id.year_heading);
		    	line = trackInfoView.findViewById(R.id.year_line);
		    	textView = (TextView) trackInfoView.findViewById(R.id.year_text);

		    	hide = trackInfoYear == null || trackInfoYear.length() == 0;

		    	if (! hide) {
		    		
		    		if (heading != null)
		    			heading.setVisibility(View.VISIBLE);
		    		
		    		if (line != null)
		    			line.setVisibility(View.VISIBLE);

		    		if (textView != null) {
		    			
				    	textView.setText(trackInfoYear);
				    	textView.setVisibility(View.VISIBLE);
		    		}

		    	} else {

		    		if (heading != null)
		    			heading.setVisibility(View.GONE);

		    		if (line != null)
		    			line.setVisibility(View.GONE);

		    		if (textView != null)
		    			textView.setVisibility(View.GONE);
		    	}
	        	
	        	heading = trackInfoView.findViewById(R.id.shoutcast_heading);
	        	line = trackInfoView.findViewById(R.id.shoutcast_line);
		    	textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

		    	hide = trackInfoShoutcast == null || trackInfoShoutcast.length() == 0;

		    	if (! hide) {
		    		
		    		if (heading != null)
		    			heading.setVisibility(View.VISIBLE);
		    		
		    		if (line != null)
		    			line.setVisibility(View.VISIBLE);

		    		if (textView != null) {
		    		
		    			textView.setText(trackInfoShoutcast);
		    			textView.setVisibility(View.VISIBLE);
		    		}

		    	} else {
		    		
		    		if (heading != null)
		    			heading.setVisibility(View.GONE);

		    		if (line != null)
		    			line.setVisibility(View.GONE);

		    		if (textView != null)
		    			textView.setVisibility(View.GONE);
		    	}
	        	
	        	heading = trackInfoView.findViewById(R.id.description_heading);
		    	line = trackInfoView.findViewById(R.id.description_line);
		    	textView = (TextView) trackInfoView.findViewById(R.id.description_text);

		    	hide = trackInfoDescription == null || trackInfoDescription.length() == 0;

		    	if (! hide) {
		    		
		    		if (heading != null)
		    			heading.setVisibility(View.VISIBLE);
		    		
		    		if (line != null)
		    			line.setVisibility(View.VISIBLE);

		    		if (textView != null) {
		    			
			    		textView.setText(trackInfoDescription);
			    		textView.setVisibility(View.VISIBLE);

				    	// The scroll is posted so that it runs after the dialog's layout has
				    	// measured the text. Scrolling earlier would have no height to scroll
				    	// into.
				    	final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

			    		if (scrollView != null) {
			    			scrollView.post(
			    					
			    					new Runnable()
			    					{
			    				        @Override
			    				        public void run()
			    				        {
			    				        	scrollView.scrollTo(0, trackInfoScrollY);
			    				        }
			    					}
			    				);
			    		}
		    		}

		    	} else {

		    		if (heading != null)
		    			heading.setVisibility(View.GONE);

		    		if (line != null)
		    			line.setVisibility(View.GONE);

		    		if (textView != null)
		    			textView.setVisibility(View.GONE);
		    	}
        	}
        	break;
            
        case DIALOG_GETTING_TRACK_INFO:
        	
        	// A final local copy for the callbacks, since the field is cleared before they may
        	// run.
        	final AudioItem trackInfoItem = this.trackInfoItem;
            if (trackInfoItem != null) {

                if (trackInfoItem.type.isLiveStream()) {
                    
                    boolean newUrl = isNewUrl(trackInfoItem.uri);
                    
                    // A URL that failed before is not fetched again. The dialog opens with empty
                    // stream info instead.
                    if (newUrl) {
                        MetadataFetchTask shoutcastFetcher = new MetadataFetchTask(new MetadataFetchTask.DownloadCallback() {

                            public void onInfoLoaded(ShoutcastInfo metadataInfo) {
                            	
                            	// A null result or the empty placeholder marks the URL as bad. Any
                            	// real result clears the mark.
                            	if (metadataInfo == null || metadataInfo == ShoutcastInfo.empty()) {
                            		
                            		lastBadUrl = trackInfoItem.uri;
                            	} else {
                            		
                            		lastBadUrl = null;
                            	}
                            	
                                showTrackInfo(trackInfoItem, metadataInfo);

                            }
                        
                            public void onLoadError(String url, int code) {
                            	
                                lastBadUrl = trackInfoItem.uri;
                            }
                        
                        });
                        trackInfoTask = shoutcastFetcher;

                        shoutcastFetcher.execute(new String[] { trackInfoItem.uri });
                    } else {

                        showTrackInfo(trackInfoItem, ShoutcastInfo.empty());

                    }
                    
                } else {
                    
                    InfoCallback metadataCallback = new Audio469591_TrackInfoCallback(this, trackInfoItem);
                    
                    // Asset items are parsed from the app's assets, so no network is needed.
                    if (trackInfoItem.isAsset()) {	
                    	
                        LocalMetadataTask metadataFetcher = new LocalMetadataTask(metadataCallback);
                        trackInfoTask = metadataFetcher;
						try {

							String mediaFileName = trackInfoItem.uri;
							// The asset path is the folder and file name joined with "/" when the
							// playlist has a non-empty folder. Example: folder "tracks" and uri
							// "a.mp3" give "tracks/a.mp3".
							String assetPath = mediaFileName;
							
			            	String folderName = playlist.folder;
			            	
			            	if (folderName != null) {
			            		if (! folderName.equals("")) {
									assetPath = folderName + "/" + mediaFileName;
			            		}
			            	}
			            	
			            	AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
							
	                        metadataFetcher.execute(new AssetFileDescriptor[] { assetFd });

						} catch (IOException e) {
							
							e.printStackTrace();

	                        // When the asset cannot be opened, the pending state is dropped and a
	                        // toast is shown. The removal of the progress dialog is posted, not
	                        // done here inside onPrepareDialog for that same dialog.
	                        trackInfoTask = null;
	                        Audio469591.this.trackInfoItem = null;

	                        if (handler != null) {
		                        handler.post(new Runnable() {
		                            @Override
		                            public void run() {

		                                removeDialog(DIALOG_GETTING_TRACK_INFO);
		                                
		                                Toast.makeText(Audio469591.this, getString(R.string.unable_to_get_metadata_offline), Toast.LENGTH_LONG).show();
		                            }
		                        }
		                    );
	                        }
						}
                    	
                    } else {
                    	
                        StreamMetadataTask metadataFetcher = new StreamMetadataTask(metadataCallback);
                        trackInfoTask = metadataFetcher;
                        metadataFetcher.execute(new String[] { trackInfoItem.uri });
                    }

                }

            } else {

            	// The progress dialog was opened with no pending item, for instance after a
            	// recreation that lost it, so it is closed with a toast.
            	if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            
                            Toast.makeText(Audio469591.this, getString(R.string.unable_to_get_metadata_no_track), Toast.LENGTH_LONG).show();
                        }
                    }
                        );
                }
            }
            break;
    	}
	}

    /**
     * Cancels any metadata fetch so that its callback does not reach a destroyed activity, and
     * drops the player reference. The binding itself was already released in onStop.
     */
    @Override
	public void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
    }

    // Called by the Audio469591_TrackInfoCallback and Audio469591_BasicTrackInfo callbacks around showing dialog 2.
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Resets the dialog's scroll so a newly shown track starts at the top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the views when dialog 2 is shown.
    void updateTrackInfoViews() {
    }

    /**
     * Called when stream metadata arrives, or when it is skipped. The pending state is cleared at
     * once. The dialog work is posted to the main-thread handler because the fetch callback may
     * run elsewhere.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        
        if (handler == null)
        	return;
        
        handler.post(new Runnable() {
            @Override
            public void run() {

        		removeDialog(DIALOG_GETTING_TRACK_INFO);
        		
                String trackTitle;
                String shoutcastInfo;
                
                // The empty placeholder is compared by reference, so only ShoutcastInfo.empty()
                // itself counts as "no info".
                if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                    
                    String newLine = System.getProperty("line.separator");

                    // A stream song title goes under the item title after a blank line. Example:
                    // "Radio" and "Song" give "Radio", two separators, then "Song".
                    if (trackInfo.getSongTitle().length() > 0) {
                		trackTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
	                } else {
	                	trackTitle = item.title;
	                }
                    
                    // A serverStatus of 0 reads as offline. The listener counts and the bitrate
                    // each get one line of the shoutcast section.
                    String status = getString(trackInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                    String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                    String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                    String bitRate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

                    shoutcastInfo = status + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitRate;
            	} else {
            		trackTitle = item.title;
            		shoutcastInfo = "";
            	}
                
                // Stream info has no artist, album or year, so those sections are blanked and
                // hidden by onPrepareDialog.
                trackInfoTitle = trackTitle;
                trackInfoShoutcast = shoutcastInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                
                showDialog(DIALOG_TRACK_INFO);
                isNewUrl(item.uri);
            }
        }
            );
    }
    
    /**
     * Checks the submenu entry that matches the current modes, worked out with the same fallbacks
     * as getShuffleMode and getRepeatMode. Any shuffle mode other than SEQUENTIAL checks "on".
     */
    @Override
  	public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
    		
        	SubMenu subMenu = shuffleMenuItem.getSubMenu();
    		if (subMenu != null) {
    			Playlist.ShuffleMode mode = getShuffleMode();
    			int itemId = R.id.shuffle_mode_off;
    			if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
    				itemId = R.id.shuffle_mode_on;
    			}
    			MenuItem subMenuItem = subMenu.findItem(itemId);
    			if (subMenuItem != null) {
    				subMenuItem.setChecked(true);
    			}
    		}
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
    		
        	SubMenu subMenu = repeatMenuItem.getSubMenu();
    		if (subMenu != null) {
    			Playlist.RepeatMode mode = getRepeatMode();
    			int itemId = R.id.repeat_mode_off;
    			switch (mode) {
        	    case ONE_TRACK:
        			itemId = R.id.repeat_mode_single;
        			break;
        	    case ALL_TRACKS:
        			itemId = R.id.repeat_mode_all;
        			break;
        	    default:
        	    	break;
        	    }
    			MenuItem subMenuItem = subMenu.findItem(itemId);
    			if (subMenuItem != null) {
    				subMenuItem.setChecked(true);
    			}
    		}
        }
        
        return super.onPrepareOptionsMenu(menu);
  	}

    /**
     * Asks the playlist manager to build the track list from the four resource arrays and save it
     * to the JSON file afterwards. An empty playlist, carrying the id, the modes and the owner, is
     * registered with the manager first, so the result is built on those settings. The refresh
     * animation runs until the EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
    	
        Intent serviceIntent = new Intent("com.pelvitix.mckekeloffline.Audio469591.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio469591_PlaylistManager.class);

        Playlist.Builder expander = new Playlist.Builder(this);
        expander.id = "Audio469591/playlist_898175_503402_469591";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        
        Audio469591_PlaylistManager.setLoadedPlaylist(expander.build());
        
        serviceIntent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469591_track_files);
        serviceIntent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469591_track_titles);
        serviceIntent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469591_track_descriptions);
        serviceIntent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469591_track_types);
        
        serviceIntent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILENAME", "Audio469591_playlist.json");
        serviceIntent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(serviceIntent);
        
        startRefreshAnimation();	
    }
    
    /**
     * Asks the manager to read the saved JSON file. staleThreshold goes along as the maximum age
     * in milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * second triggers an expansion.
     */
    private void loadPlaylist(long staleThreshold) {

        Intent serviceIntent = new Intent("com.pelvitix.mckekeloffline.Audio469591.PlaylistManager.action.LOAD", null, this, Audio469591_PlaylistManager.class);

        serviceIntent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILENAME", "Audio469591_playlist.json");
        serviceIntent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", staleThreshold);
        
        startService(serviceIntent);
    }

    /**
     * The current playlist goes to the manager through its static slot, not the intent, so it must
     * be set before startService.
     */
    private void savePlaylist() {
    	
        Intent serviceIntent = new Intent("com.pelvitix.mckekeloffline.Audio469591.PlaylistManager.action.SAVE", null, this, Audio469591_PlaylistManager.class);

        serviceIntent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILENAME", "Audio469591_playlist.json");
        Audio469591_PlaylistManager.setLoadedPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Creates the adapter on the first call and gives it the new playlist afterwards, then
     * restores the scroll position. Once both the playlist and the player exist, it runs the
     * launch auto-play: an explicit autoPlayTrack first, else track 0 if autoPlayPending. Either
     * runs only when the player is stopped, or paused on another playlist, so a track the user is
     * already playing here is not restarted.
     */
    private void refreshAdapter() {
    	
    	if (recyclerView == null)
    		return;
    	
    	if (recyclerView.getAdapter() == null) {

			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio469591));

    	} else {
    		
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        	if (adapter != null) {

        		adapter.setPlaylist(playlist);
        	}
        }
    	
    	restoreListIndex();
    	
    	// Without a playlist or a player, both auto-play flags are left as they are for
    	// audioConnection to use.
    	if (playlist == null || audioService == null)
    		return;
    	
    	if (autoPlayTrack >= 0) {

			boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			
			if (audioService.isStopped() || (audioService.isPaused() && ! playingCurrentPlaylist)) {
		    	playTrack(autoPlayTrack);
			}

	    	autoPlayTrack = -1;

    	} else {

    		if (! autoPlayPending)
    			return;

			boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && ! playingCurrentPlaylist)) {
				playTrack(0);
			}
    	}

		autoPlayPending = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Everything from here assumes that the base class has already set the content view
        // through setContentView().
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio469591_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The music controls are inflated into the stub. If inflation gives no view, the stub is
		// hidden rather than leaving an empty area.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Create the recycler view to hold the list of audio track titles
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size is declared because row changes do not alter the list's own bounds, which
        // saves layout passes.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (sourceId == -1)
        	sourceId = AppLabel.getDefaultId(this);

        // True when a track info dialog or fetch is being restored. The playlist load then gets a
        // maximum age of 0 instead of 24 hours.
        boolean getTrackInfo = false;

        if (savedInstanceState != null) {

        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	getTrackInfo = showingTrackInfo;

        	// The key must match the one written in onSaveInstanceState.
        	lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            	getTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	this.statusText = savedInstanceState.getString("StatusText");
        	if (this.statusText != null) {
        		
        		// A restored status text is shown before the player connects, so the title line is
        		// not blank meanwhile.
        		setTrackTitle(this.statusText);
        	}

        	startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        
        boolean fromNotification = false;
        
        if (intent != null) {
        	
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        
        // Auto-play only on a fresh start that did not come from a notification. A recreation or a
        // tap on a notification leaves the player as it is.
        autoPlayPending = savedInstanceState == null && ! fromNotification;
               
        // Unless the manager is already loading or expanding, an expandable playlist is loaded from
        // its saved file. A fixed playlist is built from the resource arrays on the spot and shown at
        // once.
        if (! Audio469591_PlaylistManager.isLoadingOrExpanding(Audio469591.this)) {

        	// Decided from the type and file arrays. It selects between the asynchronous manager
        	// path and building the playlist here at once.
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio469591_track_types, R.array.Audio469591_track_files);
        	
        	if (playlistExpandable) {
                		
                needRefreshAction = true;

                long maxAge = 0;
        	
                // The playlist is loaded with a maximum age of 86,400,000 ms (24 hours) unless a
                // track info dialog is being restored, in which case 0 is passed.
                if (! showingTrackInfo && !getTrackInfo)
	                maxAge = 86400000L;
                
                loadPlaylist(maxAge);
                
            } else {
            	
            	Playlist.Builder expander = new Playlist.Builder(this);
            	expander.id = "Audio469591/playlist_898175_503402_469591";
            	Playlist.Builder resourceExpander = expander.fromResources(this, R.array.Audio469591_track_files, R.array.Audio469591_track_titles, R.array.Audio469591_track_descriptions, R.array.Audio469591_track_types);
            	resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            	resourceExpander.shuffleMode = getShuffleMode();
            	resourceExpander.repeatMode = getRepeatMode();
            	resourceExpander.ownerClassName = this.getClass().getName();
            	playlist = resourceExpander.build();

                refreshAdapter();
            }
        	
        } else {
        	
        	// The manager is already busy, so the playlist will arrive by broadcast. On a fresh
        	// start the flags are worked out again here. After a recreation the restored flags
        	// stand.
        	if (savedInstanceState == null) {

            	playlistExpandable = Playlist.isExpandable(this, R.array.Audio469591_track_types, R.array.Audio469591_track_files);
        		
            	needRefreshAction = playlistExpandable;
        	}
        	
        	if (Audio469591_PlaylistManager.isExpanding(Audio469591.this)) {
        		startRefreshAnimation();
        	}
        }
        
        // The hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    	AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
        	lastRotation = display.getRotation();

		// -1 tells applyToolbarTheme to take colours from the toolbar theme until a swatch
		// arrives.
		applyToolbarTheme(-1);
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
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		
		super.onDelayedAdLoad();
		
    	LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    	AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public String[] getParentClassNamesArray() {

        Resources res = this.getResources();

		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		boolean reachable = activityHelper.isReachable(this, "material");
        
		return reachable;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio469591_activity_title);
	}

	/**
	 * The play button plays the playlist's current index, or 0 without a playlist. Previous and
	 * next go through the player when it is on this playlist. Otherwise they only move the local
	 * index and redraw. The shuffle button toggles, and the repeat button cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View view) {

	    if (view != null) {
			
			int id = view.getId();
				
			if (id == R.id.play) {
				
	        	if (audioService != null) {

					// The player is given this playlist before the play intent, so the index in
					// the intent refers to this list.
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio469591.this, audioService.getClass());
					
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

					serviceIntent.putExtra("com.pelvitix.mckekeloffline.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0); 
			        startService(serviceIntent);

			        getAnalyticsEventName();
			        getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {

				if (audioService != null) {
					
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio469591.this, audioService.getClass());
					startService(serviceIntent);	
				}
			
			} else if (id == R.id.stop) {

				if (audioService != null) {
					
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio469591.this, audioService.getClass());
					startService(serviceIntent);	
				}
			
			} else if (id == R.id.prev) {
			
				if (isPlayingCurrentPlaylist()) {
			        startService(new Intent(audioService.getPreviousAction(), null, Audio469591.this, audioService.getClass()));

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

				if (isPlayingCurrentPlaylist()) {
			        startService(new Intent(audioService.getNextAction(), null, Audio469591.this, audioService.getClass()));
				
				} else {

					if (playlist != null) {
				        
						playlist.next(Playlist.AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						
			        } else {

	            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			        }
				}
					
			} else if (id == R.id.indicator_shuffle) {

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
					
			} else if (id == R.id.indicator_repeat) {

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
	    		    
	    	    default:
	    	    	break;
	    	}
					
			}
		}
	}
	
    private void setIndicatorColor(ImageView view) {
    	
    	view.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Applies the mode to the activity's playlist and to the player's. The player's list is
     * shuffled again only when there is no local list, or when hasSameOrder says the two orders
     * differ. The mode is saved to preferences and an optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {

        if (playlist != null) {

        	playlist.shuffleMode = mode;
            
        	if (mode == Playlist.ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
        	}
        }

        Playlist servicePlaylist = null;
        
        if (audioService != null)
        	servicePlaylist = audioService.getPlaylist();
        
        if (servicePlaylist != null) {

        	servicePlaylist.shuffleMode = mode;
            
        	if (mode == Playlist.ShuffleMode.SHUFFLE) {

            	if (playlist == null || ! servicePlaylist.hasSameOrder(playlist)) {
            		
            		servicePlaylist.shuffle();
            	}
        	}
        }
        
        updateShuffleIndicator(mode);
        
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
        
        if (toast != null && toast.length() > 0) {

        	showToast(toast);
        }
    }
    
    /**
     * The repeat mode goes to the player through setRepeatMode and to the playlist by field. It is
     * saved to preferences so that getRepeatMode finds it first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
    	
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
    	
    	updateRepeatIndicator(mode);
        
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
    	
        if (toast != null && toast.length() > 0) {

        	showToast(toast);
        }
    }

    /**
     * One Toast object is reused and only its text changes, so repeated taps update one toast.
     */
    private void showToast(String text) {
		
    	if (text != null && text.length() > 0) {

    		if (toast == null)
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

    		if (toast != null) {
    			toast.setText(text);
    			toast.show();
    		}
    	}
	}
    
	/**
	 * The same listener handles both buttons and tells them apart by the which argument.
	 * Dismissing the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, Dialog.OnClickListener listener, Dialog.OnCancelListener cancelListener) {

    	new AlertDialog.Builder(this)
    			.setMessage(message)
    			.setPositiveButton(android.R.string.ok, listener)
    			.setNegativeButton(android.R.string.cancel, listener)
    			.setOnCancelListener(cancelListener)
    			.create()
    			.show();
    }

	/**
	 * showPlay is true only while this playlist is playing, and then the pause button is shown and
	 * play is hidden. Both buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		
  		boolean showPlay = false;
	
	  	if (playing && isPlayingCurrentPlaylist()) {
  		
        	showPlay = true;
	  	}
	    
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        
        if (playButton != null) {
        	if (showPlay) {
        		playButton.setVisibility(View.GONE);
        	} else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (pauseButton != null) {
        	if (showPlay) {
        		pauseButton.setVisibility(View.VISIBLE);
        	} else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }

	}
	
    /**
     * Shuffle on only tints the current icon with highlightColor. Off, and any other mode, resets
     * the icon and tints it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
        	switch (mode) {
    	    case SHUFFLE:
    	    	button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    		    break;
    	    case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    	    	button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    		    break;
    	    default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
    	    	button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    		    break;
        	}
        }
    }
    
    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS use the plain icon, inactive and
     * highlighted respectively.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {

        	switch (mode) {
        	case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        		break;
        	case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        		indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        		break;
        	case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        		indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        		break;
        	default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        		indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        }
    }

	/**
	 * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE. With no manager at all,
	 * the device is treated as having a phone.
	 */
	private boolean hasPhoneService() {
	
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Stops the blinker and leaves the time label visible, whatever the last tick did to it.
     */
    private void stopBlinking() {
    	
    	if (blinker != null && currentTimeView != null) {
        	
    		blinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }    
    
    private void setCurrentTime(String time) {
		
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeView != null) {
		
			currentTimeView.setText(time);
		}
    }
    
    private void setTotalTime(String time) {
		
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeView != null) {
		
			totalTimeView.setText(time);
		}
    }
    
    /**
     * The text is kept in statusText even when the view cannot be found yet, so
     * onSaveInstanceState still stores it.
     */
    private void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		
		if (trackTitleView != null) {
		
			trackTitleView.setText(title);
		}
    }
    
    @Override
    protected void setContentView() {

		setContentView(R.layout.audio_main);
	}
	
	/**
	 * A swatch of -1 leaves the panel background unchanged. The text colour is applied in either
	 * case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		if (swatchColor != -1) {
			
			toolbarColor = swatchColor;

		    LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
		    if (panel != null)
				panel.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(textColor);
	}
	
	/**
	 * With textColor -1, the highlight colour is the primary text colour of the toolbar theme. If
	 * the theme attribute is missing, the current value stays. The inactive colour is that theme's
	 * secondary text colour, or the highlight colour when there is no theme. The control icons and
	 * time labels are tinted to match.
	 */
	private void applyToolbarTheme(int textColor) {
		
		if (textColor == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
				highlightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
		} else {
			highlightColor = textColor;
		}
		
		inactiveColor = highlightColor;
		
		int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), highlightColor);
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			setIndicatorColor(imageView);
		
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			setIndicatorColor(imageView);
		
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(highlightColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(highlightColor);
		}
		
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
			setIndicatorColor(imageView);
		
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
			setIndicatorColor(imageView);
		
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		timeView = (TextView) findViewById(R.id.time_total);
		if (timeView != null) {
			timeView.setTextColor(highlightColor);
		}
		
	}

	// Keeps the position of the track that the player is on when a reloaded playlist replaces the service's playlist
	private void mergeLoadedPlaylist(Playlist loadedPlaylist) {

		// Callers assign the loaded list to playlist first, so the equals check compares the
		// player's list with the new one. If the player holds an unrelated playlist, nothing is
		// changed.
		if (audioService != null && loadedPlaylist != null) {

			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {


				if (! servicePlaylist.equals(playlist)) {

					if (! servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}

					// If the player's index no longer points at the item it plays, the item is
					// looked up in the new list, first as an item and then by uri. Example: the
					// player is on the item at index 4 of the old list, and the same uri sits at
					// index 6 of the reloaded list, so 6 becomes current.
					int trackIndex = servicePlaylist.getCurrentIndex();

					if (trackIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The player's state is copied even when no index could be matched. The player
				// then switches to the new list from offset 0.
				loadedPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.startOffset = 0;
		}
	}
	
	/**
	 * Reports the outcome of a SetRingtoneService request as a toast. All three sound types use
	 * the same ringtone texts.
	 */
	public class SetRingtoneReceiver
	    extends BroadcastReceiver {

	    public SetRingtoneReceiver() {
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if ("com.pelvitix.mckekeloffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
	            Toast.makeText(Audio469591.this, R.string.ringtone_set, Toast.LENGTH_LONG).show();
	        } else if ("com.pelvitix.mckekeloffline.SetRingtoneService.ERROR".equals(action)) {
	            Toast.makeText(Audio469591.this, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
	        }
	    }
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded playlist replaces the
	 * activity's own, keeps the user's shuffle and repeat modes, is merged with the player's
	 * position and shown. A loaded one is also saved. A failed load starts an expansion, and an
	 * expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver
	    extends BroadcastReceiver {

	    public PlaylistManagerReceiver() {
	    }

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // Taken before playlist is replaced, from the old list. It is also true when the
	        // player has no playlist yet, so the new list is handed to it.
	        boolean playingCurrentPlaylist = audioService != null
	        		&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
	        if ("com.pelvitix.mckekeloffline.Audio469591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		    	
		        Playlist.RepeatMode repeatMode = getRepeatMode();
		        Playlist.ShuffleMode shuffleMode = getShuffleMode();

			    Playlist loadedPlaylist = Audio469591_PlaylistManager.getLoadedPlaylist();
	    		if (loadedPlaylist != null) {
	        		
		        	playlist = loadedPlaylist;

		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;
		    		
	            	mergeLoadedPlaylist(playlist);

	    			refreshAdapter();
	    			
	    	        updateShuffleIndicator(getShuffleMode());
	    	        updateRepeatIndicator(getRepeatMode());

	    			savePlaylist();
	    		
		        	if (playingCurrentPlaylist) {

		        		audioService.setPlaylist(playlist);
		        		audioService.startOffset = 0;
		        	}
	        	
	            	updateSeekBar();
	            	
	            	// If the player is paused on this list, the time label starts blinking to show
	            	// it.
	            	if (audioService != null && isPlayingCurrentPlaylist()) {

			    		if (audioService.getState() == AudioService.PlayerState.Paused) {

		    		    	if (blinker != null) {
		    		    		blinker.start();
		    		    	}
			    		}
	            	}
	        	}
		        	
	        } else if ("com.pelvitix.mckekeloffline.Audio469591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

	        	// The playlist could not be loaded, so expand it
		        expandPlaylist();
	    	
	        } else if ("com.pelvitix.mckekeloffline.Audio469591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

		        Playlist.RepeatMode repeatMode = getRepeatMode();
		        Playlist.ShuffleMode shuffleMode = getShuffleMode();
		        
			    Playlist loadedPlaylist = Audio469591_PlaylistManager.getLoadedPlaylist();
	    		if (loadedPlaylist != null) {

		        	playlist = loadedPlaylist;

		    		playlist.repeatMode = repeatMode;
		    		playlist.shuffleMode = shuffleMode;

	            	mergeLoadedPlaylist(playlist);
	    			
	    			refreshAdapter();

	    	        updateShuffleIndicator(getShuffleMode());
	    	        updateRepeatIndicator(getRepeatMode());

		        	if (playingCurrentPlaylist) {
		        		
		        		audioService.setPlaylist(playlist);
		        		audioService.startOffset = 0;
		        	}
	        	}
		        
            	stopRefreshAnimation();

	        } else if ("com.pelvitix.mckekeloffline.Audio469591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

	        	// do nothing
	        
	        } else if ("com.pelvitix.mckekeloffline.Audio469591.PlaylistManager.broadcast.ERROR".equals(action)) {
	            
	            String statusText = intent.getStringExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.STATUS");
	            if (statusText != null) {
	            
				    // The STATUS extra must hold a PlaylistStatus name, since valueOf throws for
				    // any other string.
				    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
			    	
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        // The update task's own status changes come back as STATUS_CHANGE, so that one only
	        // redraws the rows.
	        if (! "com.pelvitix.mckekeloffline.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
	            updateCache();
	        }

	        // Every cache broadcast redraws the rows, so download progress shows as it arrives.
	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        if (adapter != null)
	            adapter.notifyDataSetChanged();
	    }
	}

	// Brings the cache records in line with the playlist, replacing an update still running.
	private void updateCache() {
	    if (cacheTask != null)
	        cacheTask.cancel(true);
	    // A new task object is needed on every run, because an AsyncTask instance can be executed
	    // only once.
	    cacheTask = new CacheUpdateTask();
	    cacheTask.activity = this;
	    cacheTask.execute();
	}
	
	/**
	 * Mirrors the player's broadcasts in the controls. Broadcasts are ignored unless the player is
	 * on this playlist, so a track playing from another list does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

	    @Override
	    public void onReceive(Context context, Intent intent) {

	        String action = intent.getAction();
	        
            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
	        
	        if (! playingCurrentPlaylist) {
	        	return;
	        }
	        
            if ("com.pelvitix.mckekeloffline.broadcast.STATE_CHANGED".equals(action)) {
                
                String stateText = intent.getStringExtra("com.pelvitix.mckekeloffline.extra.STATE");
                intent.getIntExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must hold a PlayerState name. valueOf throws for a missing or
                // unknown value.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateText);
                
                switch (playerState) {
                    case Stopped:
                        
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop, a real track title is blanked, but an existing no_track text is
                        // left in place.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        	
		    	    		setTrackTitle("");
                        }

                		break;
                    
                    case Playing:
                        
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        
                		break;

                    case Paused:
                        
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        	blinker.start();
                    	
                		break;
                    
                    // While preparing, the title shows the coming track and the pause button
                    // appears before the sound starts. The position resets to zero.
                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        	
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        	seekBar.setProgress(0);
                        	
                		setCurrentTime("0:00");

                		break;
                    	
                    default:
                        break;
                }

            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
                
            } else if ("com.pelvitix.mckekeloffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                
                String nowPlaying = intent.getStringExtra("com.pelvitix.mckekeloffline.extra.NOW_PLAYING_TEXT");
                
                // Empty text shows no_track. A stopped player that still shows a real title gets a
                // blank line, matching the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {

                	nowPlaying = getString(R.string.no_track);
                	
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                		
                		statusText != null && ! statusText.equals(getString(R.string.no_track))) {

                	nowPlaying = "";
                }
                
        		setTrackTitle(nowPlaying);
                
            } else if ("com.pelvitix.mckekeloffline.broadcast.POSITION_CHANGED".equals(action)) {
                
                // The broadcast position also moves the bar, so it stays current between polls.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.pelvitix.mckekeloffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                
            } else if ("com.pelvitix.mckekeloffline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pelvitix.mckekeloffline.broadcast.ERROR".equals(action)) {
                
                String statusText = intent.getStringExtra("com.pelvitix.mckekeloffline.extra.ERROR_MESSAGE");
                if (statusText != null) {
            		setTrackTitle(statusText);
                }
            }
	    }
	}

	/**
	 * Polls the player once per second and moves the bar and the time label. It reschedules itself
	 * only while the player is playing, so a pause or stop ends the loop and updateSeekBar starts
	 * it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
        @Override
        public void run()
        {
        	if (audioService == null)
        		return;
        	
        	if (seekBar == null)
        		return;

        	int newProgress = audioService.getCurrentPosition();

    		// A position of -1 shows 0:00, though the bar is still given -1.
    		if (newProgress != -1) {
	        	seekBar.setProgress(newProgress);
	            setCurrentTime(TimeFormatter.format(newProgress));
    		} else {
	        	seekBar.setProgress(newProgress);
	            setCurrentTime("0:00");
    		}
        	
    		if (audioService.isPlaying()) {
        		seekBar.postDelayed(progressUpdater, 1000);
    		}
        }
	};
	
	/**
	 * When the cache service connects, it is pointed at the shared cache file, the records in this
	 * screen's own file are merged into it, and a reconcile pass runs on the result. This order
	 * means the pass sees the merged records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            
            cacheService = (AudioCacheService) binder.serviceReference.get();

    		cacheBound = true;

    		cacheService.setCurrentFile("audio_cache.dat");
    		cacheService.mergeAndDelete("Audio469591_cache.dat");
    		updateCache();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHolder = null;
        }

	};

	private ServiceConnection audioConnection = new ServiceConnection()
	{
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            
            // The service keeps a reference to itself in the binder, which is how the activity
            // gets its methods without IPC.
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;
        	
        	updateSeekBar();

            if (audioService != null && isPlayingCurrentPlaylist()) {

	    		if (audioService.getState() == AudioService.PlayerState.Paused) {

    		    	if (blinker != null) {
    		    		blinker.start();
    		    	}
	    		}
        	}
            
            if (playlist != null && audioService != null) {

            	Playlist servicePlaylist = audioService.getPlaylist();
            	
            	// An empty player receives this playlist without restoring a position. If the
            	// player already holds the same list, the activity and the adapter adopt the
            	// player's copy, so both share one current index.
            	if (servicePlaylist == null || servicePlaylist.size() == 0) {

                	audioService.setPlaylist(playlist);
                	audioService.startOffset = 0;

                	audioService.setRestorePosition(false);

            	} else {
            		
                	if (playlist.isSameAs(servicePlaylist)) {
    		    		
	                	playlist = servicePlaylist;

	                	audioService.startOffset = 0;
	                	audioService.setRestorePosition(false);
        	        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    	if (adapter != null) {
    	                	adapter.setPlaylist(servicePlaylist);
                    	}
                	}
            	}

            	// An explicit track from the launch intent wins over the default auto-play of
            	// track 0. Both flags are cleared, so auto-play happens at most once per launch. As
            	// in refreshAdapter, it plays only when the service is stopped, or paused on another
            	// playlist.
            	boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
            	boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && ! playingCurrentPlaylist);
            	if (autoPlayTrack >= 0) {

            		if (mayPlay) playTrack(autoPlayTrack);

            		autoPlayTrack = -1;
            		autoPlayPending = false;

            	} else {

            		if (autoPlayPending) {

            			if (mayPlay) playTrack(0);
            			autoPlayPending = false;
            		}
            	}
            }
            
            // The indicators are drawn again here because the modes may now come from the player
            // when nothing is saved in preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());            
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }

	};
}
