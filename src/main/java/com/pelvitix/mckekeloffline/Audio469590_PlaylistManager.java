/*
 * Background service that loads, expands, saves and cancels playlists on request from intents, and
 * reports each outcome through local broadcasts. Each step writes a PlaylistStatus both to a
 * volatile field and to shared preferences, so other components can poll it with readStatus even
 * after the service has stopped. The working playlist lives in a static field shared by every
 * call. LOAD sets it, EXPAND replaces it with the expanded version, and SAVE writes it out.
 * IntentService handles queued intents one at a time on a worker thread, so cancellation is done
 * in onStartCommand on the main thread by flagging the running loader or expander.
 */
package com.pelvitix.mckekeloffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio469590_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.action.CANCEL";
	
	static final String EXTRA_FILENAME = "com.pelvitix.mckekeloffline.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.pelvitix.mckekeloffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.pelvitix.mckekeloffline.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.pelvitix.mckekeloffline.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelvitix.mckekeloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelvitix.mckekeloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelvitix.mckekeloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.pelvitix.mckekeloffline.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.pelvitix.mckekeloffline.PlaylistManager.extra.PLAYLIST_ID";

	static final String BROADCAST_PLAYLIST_LOADED = "com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_ERROR = "com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.broadcast.ERROR";

	static final String PREFS_NAME = "com.pelvitix.mckekeloffline.Audio469590.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	/**
	 * Mirror of the last status passed to setStatus, written on the worker thread and read on the
	 * main thread in onDestroy; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never cleared in this class, so it lasts for the life of
	 * this service instance.
	 */
	private volatile boolean cancelRequested = false;	/* signal loading threads to terminate when true */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; savePlaylist also stores its save-side loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives any one service instance: EXPAND and SAVE work on whatever playlist
	 * the last LOAD, EXPAND or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;

	public Audio469590_PlaylistManager() {
		super("Audio469590_PlaylistManager");
	}

	/**
	 * The returned prefix starts every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys,
	 * which lack the Audio469590 part.
	 */
	public static String getPrefix() {
		return "com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.";
	}

	/**
	 * Reads the persisted status, so the answer reflects the last value written, whether or not
	 * the service is still running; EXPANDING counts as loading as well as busy.
	 */
	static boolean isLoading(final ContextWrapper activity) {
		final PlaylistStatus status = Audio469590_PlaylistManager.readStatus(activity);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper activity) {
		return (Audio469590_PlaylistManager.readStatus(activity) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Unlike isLoading, a plain LOADING state is not busy here, while SAVING is.
	 */
	static boolean isBusy(final ContextWrapper activity) {
		final PlaylistStatus status = Audio469590_PlaylistManager.readStatus(activity);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A missing key gives UNKNOWN; a stored string that names no PlaylistStatus constant would
	 * make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sPrefs = contextWrapper.
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sPrefs != null) {
			if (sPrefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(sPrefs.getString(PREF_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age; without this extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio469590_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is delivered, since onCreate always precedes onStartCommand.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		/* ACTION_CANCEL is handled here, not only in onHandleIntent(Intent), */
		/* so that an active load or expansion can be stopped. */

		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				// The loader is cancelled by setting its state field, while the expander is
				// stopped through its cancel method.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		/* Cancel any loading or expanding still in progress. */
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Persisted before loading starts so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L /* one day */);

				// A null or empty name skips loading and reports ERROR_LOADING in an error
				// broadcast.
				if (fileName != null && !"".equals(fileName)) {

					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					
					// Cancellation is checked after loading returns and wins over any result: a
					// playlist that did load is discarded and the broadcast carries
					// CANCELLED_LOADING.
					if (cancelRequested || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(fileName, null);
					} else if (playlist != null) {

						if (playlist != null) {

							final Intent msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers that call getCurrentPlaylist on
							// the broadcast find the new playlist.
							setCurrentPlaylist(playlist);
							msgIntent.putExtra(EXTRA_FILENAME, fileName);
							msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(msgIntent);
						}
					} else {

						// Status here is whatever loadPlaylist left. For example, a file saved two
						// days ago with the default one-day limit gives STALE. A missing file
						// gives NOT_FOUND, and a failed loader without an exception leaves
						// LOADING.
						final Intent msgIntent = new Intent();
						msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						msgIntent.putExtra(EXTRA_STATUS, status.name());
						msgIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(msgIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				Playlist playlist = null;

				setStatus(PlaylistStatus.EXPANDING);

				// The current playlist is the collapsed source; its id is kept so error broadcasts
				// can name it even when expansion fails.
				final Playlist collapsedPlaylist = getCurrentPlaylist();
				String playlistId = (collapsedPlaylist == null) ? null : collapsedPlaylist.id;

				if (collapsedPlaylist != null) {
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test because "".equals(null) is false;
					// savePlaylist later rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpansion = (!"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before expansion ends the request here, without
					// building an expander.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, collapsedPlaylist.id);
						return;
					} else if (collapsedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {

							// Stored in the field so a cancel intent or onDestroy can stop this
							// expansion while it runs; metadata is copied over from the collapsed
							// playlist.
							expander = new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.title);
						
							if (expander != null) {

								final String[] files =
										resources.getStringArray(filesResId);
								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);

								expander.creator = collapsedPlaylist.creator;
								expander.info = collapsedPlaylist.info;
								expander.annotation = collapsedPlaylist.annotation;
								expander.image = collapsedPlaylist.image;
								expander.ownerClassName = collapsedPlaylist.ownerClassName;
								expander.context = this;

								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// As with loading, a cancelled expansion is reported as CANCELLED_EXPANDING
					// even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the collapsed playlist, not the expanded one.
						// Saving comes last, so status moves EXPANDED, then SAVING, then SAVED or
						// ERROR_SAVING.
						AudioService.onPlaylistExpanded(collapsedPlaylist);

						if (playlist != null) {

							final Intent msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(msgIntent);
						}
						if (saveAfterExpansion) {
							savePlaylist(playlist, saveFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					// No current playlist to expand; playlistId is null here, so the error
					// broadcast has no playlist id extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A null current playlist or missing file name makes savePlaylist report
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				/* Already handled in onStartCommand */
			}
		}
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file is
	 * fresh. With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
	 * the limit and status becomes STALE. A timestamp in the future gives a negative age, also
	 * STALE unless maxAgeMillis is 0 or less.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (final FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader held in the loader field, which is why onDestroy leaves
	 * that field alone while SAVING. Success returns early; any failed check or IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(fileName);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(fileName, null);
	}

	/**
	 * Updates the field used by broadcasts and the preference read by readStatus, in that order.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences sPrefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sPrefs != null) {
			final SharedPreferences.Editor editor = sPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// written before the next step runs.
				editor.commit();
			}
		}
	}

	/**
	 * Extras are added only when non-null, and the status name is the field's value at send time.
	 */
	private void sendErrorBroadcast(final String fileName, final String playlistId) {
		final Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			msgIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(msgIntent);
	}

	private void sendPlaylistSavedBroadcast(final String fileName) {
		final Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(msgIntent);
	}
}
