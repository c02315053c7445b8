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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * The activity is the click listener for the control buttons and, through refreshList, both the
 * item click and the item menu listener of its PlaylistAdapter, which is why it passes itself to
 * the adapter constructor more than once.
 */
public class Audio469590 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemMenuListener
{
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio469590_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so every instance of this activity shares the one helper.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    // Analytics event name for this activity type.
    private static String getEventName() {
        // The result is always "audio_event": "Audio" lower-cased plus the suffix. The call sites
        // below invoke it next to getActivityTitleForAnalytics without using the returned value.
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean showControls = true;

    // Request permission to write external storage before setting a ringtone.
    private void setRingtoneWithPermission(int requestCode, int index) {
        // The pair is stored before anything else so the rationale dialog callbacks and
        // onRequestPermissionsResult, which run later, know which action and row the request was
        // for. requestCode here is the context menu group: 1 ringtone, 2 notification sound, 3
        // alarm.
        pendingRequestCode = requestCode;
        pendingIndex = index;

        // Without the storage permission nothing is set in this call; the request goes out with
        // the same code, and onRequestPermissionsResult finishes the job using pendingIndex.
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user first sees an
            // explanation and the permission is only requested after OK.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons. OK requests the permission
                                // with the stored code; Cancel and any other button clear the pair
                                // so a later result cannot act on an old row.
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        return;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio469590.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        return;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            return;
        }

        // Permission already held: the request code maps straight to a RingtoneManager type, e.g.
        // code 3 from the alarm menu entry calls setRingtone with TYPE_ALARM. Any other code does
        // nothing.
        switch(requestCode) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The request is complete on this path, so the pending pair is cleared just as the
        // asynchronous paths clear it.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    // Convert a RingtoneManager type to a user-visible name.
    private String getTypeName(int audioType) {
        int resId;
        // Alarm is tested first; of the remaining values only ringtone and notification have a
        // name, and any other type throws IllegalArgumentException, so callers must pass one of
        // these three RingtoneManager constants.
        if (audioType != RingtoneManager.TYPE_ALARM) {
            switch(audioType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: " + audioType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    // Text shown in the track info dialog.
    String trackTitle;
    /**
     * All six fields are written to the saved instance state and read back in onCreate, so an open
     * info dialog keeps its text across recreation.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Holds the multi-line stream statistics built by fillTrackInfo, or an empty string for items
     * without stream metadata; an empty value hides that section in onPrepareDialog.
     */
    String trackShoutcast;
    String trackDescription;

    // These fields are for getting track info.
    AudioItem infoItem;
    /**
     * infoItem is non-null only while a fetch is pending and infoTask is the running fetch; the
     * progress dialog's cancel listener and onDestroy cancel it, and both are cleared when a
     * result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * Written from the metadata fetch error callback and read by isNewUrl; a live stream whose
     * fetch failed with code -1 or -3 is not fetched again. Saved in and restored from the
     * instance state.
     */
    volatile String lastBadUrl;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True when the resource arrays describe a playlist that Audio469590_PlaylistManager must
     * expand; then loading, refreshing and saving go through that service instead of being built
     * here, and onStop and onRestart act on it.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from the notification, and used up once by
     * refreshList or the service connection, whichever can play first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    // The data that we show on screen.
    private Playlist currentPlaylist;

    // The request and item that a pending permission request is for.
    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means no request is pending; each dialog, permission and settings path
     * that finishes or is abandoned resets them to -1.
     */
    private int pendingIndex = -1;

    // The text shown in the track title field, kept so it can be restored.
    private String statusText;

    private PlayerMode playerMode = PlayerMode.STREAM;

    // Reused so that toasts do not stack on top of each other.
    private Toast toast = null;

    /**
     * Stays -1 until onCreate fills it from AppLabel.getDefaultId; the share actions pass it to
     * AppLabel.getLabel when no track text is available.
     */
    int fallbackId = -1;

    // Which entries appear in the item context menu and the options menu.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share entry entirely instead of pinning it as an
     * action.
     */
    private boolean shareAsAction = true;

    /**
     * Set in onCreate; several methods, including playTrack and the receivers, call getAdapter on
     * it without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playback controls along the bottom of the screen.
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * bindRequested is set as soon as bindService is called and serviceBound only once the
     * connection arrives; onStop unbinds when either is set, so a bind that has not connected yet
     * is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // The background service for playing audio.
    private AudioService service;

    /**
     * Each receiver field is created and registered in onStart only when null, and unregistered
     * and set back to null in onStop, which keeps each receiver registered at most once.
     */
    private AudioServiceReceiver serviceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Local, in-process broadcasts only; set first thing in onCreate because onStart registers the
     * receivers through it.
     */
    private LocalBroadcastManager broadcastManager;

    // Background task that brings the cache state in line with the playlist.
    private CacheSyncTask cacheSyncTask;

    // Use this service for local caching.
    private boolean cacheBound;
    /**
     * cacheBound holds the return of bindService and cacheService is set when the connection
     * arrives; the context menu actions and CacheSyncTask fall back to intents or skip work while
     * cacheService is null.
     */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;

    /**
     * An untyped AsyncTask whose background pass compares every playlist row with its cache entry,
     * fixes entries that disagree with the files on disk or with the player, and returns a Boolean
     * telling onPostExecute whether to redraw the list. syncCache sets activity before execute and
     * is the only place shown that starts it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio469590 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is done, and false is returned, until both a playlist and the bound cache
            // service exist.
            Playlist playlist = activity.currentPlaylist;
            boolean result = false;

            if(playlist != null && activity.cacheService != null) {
                // Both network checks are taken once per pass, so every row in one pass is judged
                // by the same answer.
                boolean cacheAllowed = NetworkChecker.isCacheAllowed();
                boolean downloadAllowed = NetworkChecker.canDownload();

                // With the player service bound, rows are also matched against what is playing;
                // the else branch only checks files.
                if(activity.service != null) {
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty() and weAreCurrent stays false, so the playback branches
                    // below, which all require weAreCurrent, do not fire for any row.
                    boolean weAreCurrent = activity.currentPlaylist.isSameAs(activity.service.getPlaylist());
                    AudioItem currentItem = weAreCurrent ? activity.service.getCurrentItem() : AudioItem.empty();

                    int count = activity.currentPlaylist.size();
                    // The loop tests isCancelled on every row because syncCache cancels a running
                    // pass before starting a new one.
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if(item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // Rows the cache does not know skip the file checks, though the current
                        // row can still reach the playback step below.
                        if(activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // Make sure that the cached files are there.
                            if(cacheItem.downloaded) {
                                // A row marked downloaded loses that mark when caching is no
                                // longer allowed or cachedFileExists finds no file at its cache
                                // path.
                                if (!(cacheAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    result = true;
                                }
                            } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if(cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;

                            // Queued rows start downloading only when downloading is allowed right
                            // now; live streams and rows that are not downloadable stay queued.
                            if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!weAreCurrent || !isCurrentItem)) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item is set to STOPPED, e.g. the previous
                                // track after the player has moved on.
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                result = true;
                            }
                        }

                        // Reflect the playback state of the current item in the cache.
                        if(weAreCurrent && isCurrentItem) {
                            // The current row's cache status follows the player: playing gives
                            // STREAMING or PLAYING by isStreaming, paused gives PAUSED, and any
                            // other state leaves the status as it is through the continue.
                            CacheItem.CacheStatus status;
                            if (activity.service.isPlaying()) {
                                if (activity.service.isStreaming()) {
                                    status = CacheItem.CacheStatus.STREAMING;
                                } else {
                                    status = CacheItem.CacheStatus.PLAYING;
                                }
                            } else {
                                if (!activity.service.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.CacheStatus.PAUSED;
                            }
                            activity.cacheService.setItemStatus(uri, status);
                            result = true;
                        }
                    }
                } else {
                    // Without the player only file presence is reconciled; no playback status is
                    // touched.
                    int count = activity.currentPlaylist.size();
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if(item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if(activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // Make sure that the cached files are there.
                            if(cacheItem.downloaded) {
                                // The same file checks as above, written as early continues: a
                                // downloaded row whose file is in place, or any other row not in
                                // DOWNLOADED status, needs no change.
                                if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemDownloaded(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemDownloaded(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            }

            // True when any entry was changed in this pass.
            return result;
        }

        /**
         * Empty so that a cancelled pass leaves the list as it is.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Every path of doInBackground returns a Boolean, which is what this cast expects. The
            // list is redrawn only for a pass that changed something and was not cancelled, and
            // only once the RecyclerView exists.
            Boolean refresh = (Boolean) o;
            if(!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // The background color of the playback controls.
    private int toolbarColor;

    // Active color is used for text and active elements, inactive color for static elements.
    private int activeColor = 0xdfffffff;
    /**
     * Both start as the same ARGB value, white with alpha 0xdf, and keep it until applyColors sets
     * them from a hint or the theme.
     */
    private int inactiveColor = 0xdfffffff;

    @Override
    protected void onToolbarSwatchReady(int color, int hintColor) {
        // -1 means no swatch color; the controls then keep their background and only the text and
        // icon colors are refreshed.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // hintColor may also be -1, in which case applyColors takes the color from the toolbar
        // theme.
        applyColors(hintColor);
    }

    private void applyColors(int bodyHintColor)
    {
        // If -1, derive the color from the toolbar theme.
        if (bodyHintColor == -1) {
            // When the theme has no toolbar_theme attribute the id is 0 and activeColor keeps its
            // previous value.
            int themeTint = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeTint != 0)
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeTint));
        } else {
            activeColor = bodyHintColor;
        }

        // Without a toolbar theme the inactive color equals the active one, so the on and off
        // states of shuffle and repeat get the same tint.
        inactiveColor = activeColor;
        int themeTint = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeTint != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeTint), activeColor);
        }

        // Each view is looked up by id and skipped when the layout lacks it. Shuffle and repeat
        // get the inactive color here; updateShuffleIndicator and updateRepeatIndicator retint
        // them by mode afterwards.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(activeColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    @Override
    protected void setContentView() {
        // The layout has to provide the recycler view, the music_controls stub and the content ad
        // container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry is added with its action code as group id and the row position as item id,
        // and onContextItemSelected reads both back. Codes: 1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info, 11 to 19 download and playback.
        Playlist p = currentPlaylist;
        if (p == null || !p.isValidIndex(position)) {
            return;
        }

        AudioItem item = p.getItem(position);
        // Track info needs an item; without one the header is generic and only the ringtone and
        // share entries can follow.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only when ringtones are enabled and the device has telephony,
        // the same check setRingtone repeats later.
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // Download and playback entries all need the item, so the menu ends here without one.
        if (item == null) {
            return;
        }

        // The cache and playback entries are offered only where onContextItemSelected acts on
        // this row.
        CacheItem cacheItem = cacheService != null && cacheService.hasItem(item.uri)
                ? cacheService.getItem(item.uri) : null;
        // downloading covers both a queued and a running download. Example: a queued item gets
        // Cancel download but not the two download entries; a downloaded item gets Delete download
        // instead.
        boolean downloading = cacheItem != null && (cacheItem.status == CacheItem.CacheStatus.QUEUED
                || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING);
        boolean downloaded = cacheItem != null && cacheItem.downloaded;
        // Download entries are offered only for downloadable items that are not live streams and
        // are neither downloaded nor in progress.
        if (item.isDownloadable() && !item.type.isLiveStream() && !downloaded && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }

        // playingRow means this row is the selected item of the playlist the service is playing.
        // Because isCurrentPlaylist requires a service, the calls guarded only by playingRow
        // cannot meet a null service. Play shows unless this row is playing, Pause only while it
        // is, Stop while it is not stopped.
        boolean playingRow = isCurrentPlaylist() && p.isCurrentIndex(position);
        if (service != null && !(playingRow && service.isPlaying())) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (playingRow && service.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playingRow && !service.isStopped()) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Reset position is offered for the service's current row, or for any row whose cached
        // progress is above 0.
        if (service != null && (playingRow || cacheItem != null && cacheItem.progress > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        if (downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position; -1 means we were not called from the list.
        int listItemId = item.getItemId();
        if(listItemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Dispatch is on the group id set in onCreateItemContextMenu, with the item id as the row.
        int groupId = item.getGroupId();

        // Track info.
        if (groupId == 6) {
            // Track info is two-step: the row is stored in infoItem and progress dialog 3 is
            // shown, whose onPrepareDialog starts the fetch that later opens dialog 2.
            if (currentPlaylist != null) {
                AudioItem trackItem = currentPlaylist.getItem(listItemId);
                if (trackItem != null) {
                    infoItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Ringtone, notification and alarm share one path: the enable flag is checked again, then
        // on Android 6.0 (API 23) and later the app must be allowed to write system settings
        // first. requestWriteSettings keeps the code and row, and onActivityResult continues with
        // setRingtoneWithPermission.
        switch(groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, listItemId);
                    } else {
                        requestWriteSettings(1, listItemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, listItemId);
                    } else {
                        requestWriteSettings(2, listItemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, listItemId);
                    } else {
                        requestWriteSettings(3, listItemId);
                    }
                }
                break;

            case 4:
            {
                if (shareEnabled) {
                    // share stays null when no item or playlist is available, so only a toast is
                    // shown in those cases.
                    Intent share = null;
                    if (currentPlaylist != null) {
                        AudioItem itemToShare = currentPlaylist.getItem(listItemId);
                        if (itemToShare != null) {
                            String nowPlaying = buildNowPlayingText(itemToShare);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppLabel.getLabel(this, fallbackId));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }

            // Download and play when done.
            case 11:
            {
                if (currentPlaylist != null) {
                    AudioItem newItem = currentPlaylist.getItem(listItemId);
                    if (newItem != null && newItem.isDownloadable() && !newItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so a new
                        // one does not match and reuse an earlier pending intent to the same
                        // service.
                        int requestId = IdGenerator.next();
                        Playlist thisPlaylist = currentPlaylist;
                        String audioTitle = newItem.title;

                        // The PLAY intent carries what the service needs to start this row later:
                        // track index, player type 0, playlist id, the playlist manager prefix,
                        // the title when present, and a nested PendingIntent that loads the saved
                        // playlist file.
                        Intent playIntent = new Intent("com.pelvitix.mckekeloffline.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.pelvitix.mckekeloffline.extra.TRACK_INDEX", listItemId);
                        playIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0);
                        if (thisPlaylist != null) {
                            playIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        playIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio469590_PlaylistManager.getPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.pelvitix.mckekeloffline.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Audio469590_PlaylistManager.createLoadIntent(this, "Audio469590_playlist.json");
                        playIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // This PLAY intent is what the cache service receives as the autoplay
                        // intent for the download; a null result only shows a toast.
                        PendingIntent pending = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (pending != null) {
                            // With the cache service bound the download starts by a direct call;
                            // otherwise the same request goes out as a DOWNLOAD intent with the
                            // autoplay flag and intent, which also starts the cache service.
                            if (cacheService != null) {
                                cacheService.startDownload(newItem.uri, false, true, pending);
                            } else {
                                Intent download = new Intent("com.pelvitix.mckekeloffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", newItem.uri);
                                download.putExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY", true);
                                download.putExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY_INTENT", pending);
                                startService(download);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only.
            case 12:
            {
                if (currentPlaylist != null) {
                    AudioItem newItem = currentPlaylist.getItem(listItemId);
                    if (newItem != null && newItem.isDownloadable() && !newItem.type.isLiveStream()) {
                        // Same two routes as download and play, but with autoplay false and no
                        // play intent.
                        if (cacheService == null) {
                            Intent download = new Intent("com.pelvitix.mckekeloffline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", newItem.uri);
                            download.putExtra("com.pelvitix.mckekeloffline.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            cacheService.download(newItem.uri);
                        }
                    }
                }
                break;
            }

            // Cancel a download.
            case 13:
            {
                // Cancelling needs the bound cache service; there is no intent route for it here.
                if(currentPlaylist != null && cacheService != null) {
                    AudioItem newItem = currentPlaylist.getItem(listItemId);
                    if(newItem != null) {
                        cacheService.cancelDownload(newItem.uri);
                    }
                }
                break;
            }

            // playTrack selects the row, hands the playlist to the service and sends PLAY.
            case 14:
            case 15:
                playTrack(listItemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause.
            case 16:
                // Pause and Stop act only when the row is the service's current item, the same
                // condition under which the menu offered them. Before the action is sent the start
                // offset is zeroed and position restoring is turned off.
                if(service != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(service.getPlaylist()) && currentPlaylist.isCurrentIndex(listItemId)) {
                    service.startOffset = 0;
                    service.setRestorePosition(false);
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
                break;

            // Stop.
            case 17:
                if(service != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(service.getPlaylist()) && currentPlaylist.isCurrentIndex(listItemId)) {
                    service.startOffset = 0;
                    service.setRestorePosition(false);
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                break;

            // Reset the playback position.
            case 18:
            {
                // For the service's current row the player seeks to 0 and the cached progress is
                // cleared; for any other row only the cached progress is cleared, which needs the
                // cache service. The list is redrawn only when something was reset.
                if(service != null && currentPlaylist != null) {
                    boolean resetProgress = false;
                    if (currentPlaylist.isSameAs(service.getPlaylist()) && currentPlaylist.isCurrentIndex(listItemId)) {
                        service.startOffset = 0;
                        service.setRestorePosition(false);
                        service.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getUri(listItemId), 0);
                        }
                        resetProgress = true;
                    } else if(cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getUri(listItemId), 0);
                        resetProgress = true;
                    }

                    if(resetProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete the cached file.
            case 19:
            {
                if(currentPlaylist != null) {
                    AudioItem newItem = currentPlaylist.getItem(listItemId);
                    if(newItem != null) {
                        // Without the bound cache service the delete goes out as a DELETE intent
                        // instead of a direct call.
                        if(cacheService == null) {
                            Intent delete = new Intent("com.pelvitix.mckekeloffline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.pelvitix.mckekeloffline.extra.FROM_URI", newItem.uri);
                            startService(delete);
                        } else {
                            cacheService.deleteAudio(newItem.uri);
                        }
                    }
                }
                break;
            }

            default:
                // Group ids not handled here, such as those of other menus, go to the base
                // activity.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void setRingtone(int itemIndex, int audioType) {
        // Checks run in this order, each with its own toast: storage mounted, playlist present,
        // valid row, not a live stream, and telephony for the ringtone type only. Notification and
        // alarm sounds can be set on devices without a phone.
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(audioType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (currentPlaylist != null) {
            // The index can come from saved pending state as well as from the menu, so it is
            // validated before getItem.
            AudioItem item = currentPlaylist.isValidIndex(itemIndex) ? currentPlaylist.getItem(itemIndex) : null;
            if (item != null) {
                // Don't allow setting a live stream as ringtone.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(audioType)),
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // Don't allow setting a ringtone on a device without a phone.
                if (!hasPhone() && audioType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // The sound is set by SetRingtoneService; this activity hears the outcome as a
                // local broadcast and shows it in SetRingtoneReceiver.
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.pelvitix.mckekeloffline.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.pelvitix.mckekeloffline.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                ringtoneIntent.putExtra("com.pelvitix.mckekeloffline.SetRingtoneService.RINGTONE_TYPE", audioType);
                startService(ringtoneIntent);
                return;
            }

            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG
        ).show();
    }

    private void showConfirmDialog(String message,
                          DialogInterface.OnClickListener onClick,
                          DialogInterface.OnCancelListener onCancel) {
        // Both buttons get the same click listener, which tells them apart by its which argument;
        // dismissing by back or an outside touch goes to onCancel instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    // Ask the user to allow this app to modify system settings.
    private void requestWriteSettings(int audioType, int index) {
        // The value stored here is the request code 1, 2 or 3 from onContextItemSelected, the same
        // code later passed to setRingtoneWithPermission.
        pendingRequestCode = audioType;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                return;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                // OK opens the system page for this package; its result returns to
                                // onActivityResult under code 50, where canWriteSettings is asked
                                // again instead of reading the result code.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelvitix.mckekeloffline"));
                                startActivityForResult(intent, 50);
                                return;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
    }

    // Result of the request to allow writing system settings.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If writing settings is now allowed, the pending action continues with the storage
        // permission step; if not, the pending pair is dropped. A pair already cleared to -1 does
        // nothing.
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio469590_activity_title);

        // The controls live in a ViewStub inflated here; if inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not yet known; the activity handles all their clicks in
        // onClick.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // The prev, next, shuffle and repeat buttons are not kept in fields, only wired to
        // onClick.
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; it gets its adapter later from refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(fallbackId == -1) {
            fallbackId = AppLabel.getDefaultId(this);
        }

        // True if the track info dialog is showing or being prepared.
        boolean getInfo;
        // Restores from the keys written in onSaveInstanceState, so both sides must use the same
        // key strings. getInfo ends up true when the info dialog was showing or a fetch was
        // pending.
        if(savedInstanceState != null) {
            getInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = getInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch item alone is enough to treat the info dialog as in progress.
            if(infoItem != null) {
                getInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is written straight back into the controls.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These let onCreateOptionsMenu rebuild the refresh item and its spinner after
            // recreation.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            getInfo = false;
        }

        boolean fromNotification;

        Intent intent = getIntent();
        if(intent != null)
        {
            // -1 when the launch intent names no track; refreshList and the service connection
            // treat a value of 0 or more as a row to play once.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Start playing automatically on a fresh launch that did not come from the notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Unless the manager is already loading or expanding, expandable playlists are loaded by
        // the playlist manager in the background and arrive by broadcast. All others are built
        // here from the resource arrays at once.
        if(!Audio469590_PlaylistManager.isLoading(this)) {
            // Whether the playlist is expandable is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio469590_track_types, R.array.Audio469590_track_files);

            if(playlistExpandable) {
                needRefresh = true;
                // Loads the saved playlist with a maximum age of 86400000 ms, that is 24 hours;
                // while the info dialog is showing or a fetch is pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !getInfo ? 86400000L : 0L);
            }
            else {
                // Build the track list from resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                // The id is the same string expandPlaylist gives its builder, so both ways of
                // building yield a playlist with this id.
                builder.id = "Audio469590/playlist_898175_503402_469590";
                Playlist.Builder filled = builder.fromResources(this, R.array.Audio469590_track_files,
                        R.array.Audio469590_track_titles,
                        R.array.Audio469590_track_descriptions,
                        R.array.Audio469590_track_types);
                // Shuffle and repeat come from getShuffleMode and getRepeatMode, which read the
                // saved preferences first.
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                currentPlaylist = filled.build();

                // refreshList attaches the adapter and may start auto-play if the service happens
                // to be connected already.
                refreshList();
            }
        }
        else {
            // On recreation playlistExpandable came from the saved state; on a fresh launch it is
            // computed here, and needRefresh follows it so the refresh item exists only for
            // expandable playlists.
            if(savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio469590_track_types, R.array.Audio469590_track_files);
            }

            // If the manager is still expanding, the spinner is shown (or queued until the menu
            // exists).
            if(Audio469590_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current rotation of the device.
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(d != null) {
            lastRotation = d.getRotation();
        }

        // -1 selects the theme colors; onToolbarSwatchReady may replace them later.
        applyColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private SharedPreferences getPrefs()
    {
        // This named file holds REPEAT_MODE and PLAYLIST_MODE; the list position lives separately
        // in getPreferences.
        return getSharedPreferences("com.pelvitix.mckekeloffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The preference wins. Since getString falls back to OFF, readRepeatPref returns null only
        // when getPrefs does, and only then do the playlist, service and OFF fallbacks apply.
        // Example: a stored ONE_TRACK gives ONE_TRACK even if the playlist says ALL_TRACKS.
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if(repeatMode == null) {
            if(currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if(service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last
        // fallback.
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if(shuffleMode == null) {
            if(currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if(service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readRepeatPref()
    {
        SharedPreferences prefs = getPrefs();
        // The stored name must be a RepeatMode constant; valueOf throws IllegalArgumentException
        // for any other text.
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readShufflePref()
    {
        SharedPreferences prefs = getPrefs();
        // The stored name must be a ShuffleMode constant; valueOf throws IllegalArgumentException
        // for any other text.
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    // Scroll back to the last remembered list position.
    private void restoreListIndex()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            // Defaults to 0, the top of the list, when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListIndex()
    {
        if(layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which
            // is saved as 0.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if(edit != null){
                    edit.putInt("listIndex", firstIndex);

                    if(currentPlaylist != null) {
                        // The playlist's player state and selected track are saved along with the
                        // position.
                        edit.putString("playerState", currentPlaylist.playerState.name());
                        edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylist()
    {
        // True only when the service is bound and plays a playlist isSameAs ours; most controls
        // and receivers check this before acting.
        return service != null && currentPlaylist != null && currentPlaylist.isSameAs(service.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Below Android 6.0 (API 23) there is no such permission, and writing is treated as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
        // phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted()
    {
        // Setting a sound requires external storage in the mounted state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True while dialog 2 is up; cleared by its OK button or cancel, and saved in the instance
     * state.
     */
    boolean showingTrackInfo;
    /**
     * Set when the spinner was requested before the refresh menu item existed.
     */
    private boolean refreshPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item.
     */
    private boolean needRefresh;

    /**
     * The refresh menu item, or null while the menu is not built or has no refresh entry.
     */
    private MenuItem refreshItem;

    // Start the refresh indicator, or remember to start it once the menu item exists.
    private void startRefreshing() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            // onCreateOptionsMenu checks this flag and starts the spinner once the item exists.
            refreshPending = true;
        }
    }

    private void stopRefreshing() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared even without a menu item, so a queued start does not fire later.
        refreshPending = false;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton icon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(icon == null) {
            return;
        }

        int color;
        // SEQUENTIAL resets the drawable and uses the inactive color, SHUFFLE keeps the current
        // drawable with the active color; any other value resets the icon to inactive and returns.
        switch(shuffleMode) {
            case SEQUENTIAL: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            }

            case SHUFFLE: {
                color = activeColor;
                break;
            }

            default: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Our playlist always takes the mode, and a SHUFFLE request reshuffles it.
        if(currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        // The service's playlist also takes the mode, but is reshuffled only when its order
        // differs from ours, so a playlist already in our order is not shuffled a second time.
        Playlist activePlaylist = service != null ? service.getPlaylist() : null;
        if(activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    !(currentPlaylist != null && activePlaylist.hasSameOrder(currentPlaylist))) {
                activePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Saved as PLAYLIST_MODE, which getShuffleMode reads first from now on.
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        // The options menu passes null, so only the shuffle button shows a toast.
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if(icon == null) {
            return;
        }

        int color;
        // OFF is inactive with the plain icon, ONE_TRACK active with the repeat-one icon,
        // ALL_TRACKS active with the plain icon; the tint set after the switch applies to all
        // three.
        switch(repeatMode) {
            case OFF: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            }

            case ONE_TRACK: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            }

            case ALL_TRACKS: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            }

            default: {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service gets the mode through its setter and our playlist through its field; the
        // saved REPEAT_MODE then makes getRepeatMode return it.
        if(service != null) {
            service.setRepeatMode(repeatMode);
        }
        if(currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Fill the track info fields from the item and its stream metadata.
    private void fillTrackInfo(AudioItem trackItem, ShoutcastInfo info) {
        String shoutcast;
        // Stream info counts only when present and not the shared empty instance, which is
        // compared by reference.
        if(info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // The stream's current song is appended after a blank line, for example title "Radio"
            // and song "Jazz" give "Radio", an empty line, then "Jazz".
            trackTitle = info.getSongTitle().length() > 0
                    ? trackItem.title + newLine + newLine + info.getSongTitle() : trackItem.title;
            // Five lines: online or offline by serverStatus, current and unique listeners, peak,
            // maximum, and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(newLine)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackTitle = trackItem.title;
            shoutcast = "";
        }

        // Stream metadata carries no artist, album or year, so those sections are hidden by
        // onPrepareDialog.
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = trackItem.description;
    }

    // Show the track info dialog for an item.
    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {
        // Clearing the fetch state first keeps onSaveInstanceState from storing an item whose
        // fetch has finished.
        infoTask = null;
        infoItem = null;

        // The dialog switch is posted to the main-thread handler in this order: close progress
        // dialog 3, fill the fields, reset the scroll, mark the info as showing, then show dialog
        // 2, which onPrepareDialog fills.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(trackItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(trackItem.uri);
                }
            });
        }
    }

    // Forgets a finished fetch, so a later state save does not restart it.
    void clearTrackInfo() {
        infoTask = null;
        infoItem = null;
    }

    // The views are filled by onPrepareDialog when dialog 2 is shown.
    void updateTrackInfoViews() {
    }

    void prepareTrackInfo() {
        // A new track's description starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    private void refreshList()
    {
        // Returns before onCreate has set up the recycler view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its three listeners; later
        // calls only swap the playlist.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio469590));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(listAdapter != null) {
                listAdapter.setPlaylist(currentPlaylist);
            }
        }

        // The remembered scroll position is applied after every refresh.
        restoreListIndex();

        // Start a pending automatic playback once the service is available.
        if(currentPlaylist != null && service != null) {
            // An explicit track from the launch intent takes precedence over auto-play of the
            // first track; either plays only when the player is stopped, or paused on another
            // playlist. Example: paused on this same playlist, nothing restarts but the request is
            // still used up.
            if(autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = currentPlaylist.isSameAs(service.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused and not on our
                // playlist.
                if(service.isStopped() || service.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // No pending auto-play, so there is nothing more to do.
                if(!autoPlayPending) {
                    return;
                }

                boolean isCurrentPlaylist = currentPlaylist.isSameAs(service.getPlaylist());
                if(service.isStopped() || service.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }

            // The auto-play request is spent once the service was available, whether or not
            // playback started.
            autoPlayPending = false;
        }
    }

    private int lastRotation = -1;

    /**
     * Row to play once after launch, from the AutoPlayTrack extra; -1 for none.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Vertical scroll of dialog 2's content, saved with the instance state and applied when the
     * description is shown.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
     * null until that dialog was first created.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info, 3 the progress while info is fetched. Each is
        // created once per id and reused until removeDialog, while onPrepareDialog runs on every
        // showDialog.
        Dialog dialog;

        switch(id) {
            // Track info.
            case 2:
            {
                // Inflated without a parent because the AlertDialog becomes its container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both only clear showingTrackInfo; the dialog itself stays managed.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            // Progress while getting track info.
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch, forgets the item and removes the dialog, so the next
                // showDialog(3) creates it again and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For dialog 2 the views are filled from the track fields; for dialog 3 the fetch that
        // leads to dialog 2 is started.
        super.onPrepareDialog(id, dialog);

        if(id == 2) {
            // Views are filled only while the info is marked as showing and the content view
            // exists.
            if(showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if(textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    textView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, stream info and description each follow the same rule:
                // heading, divider and text are all shown when the text is non-empty and all gone
                // otherwise. Example: tags with an artist but no year show the artist section
                // only.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if(trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling right away could be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Dialog 3 picks a fetch by item kind: live streams query stream metadata, assets read
            // tags from the packaged file, and other items read tags from the URI. Each path ends
            // in dialog 2.
            final AudioItem trackItem = infoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Live streams: fetch stream metadata unless this URL already failed.
                    if (isNewUrl(trackItem.uri)) {
                        // infoItem stays set while the fetch runs so the pending state survives a
                        // recreation.
                        infoItem = trackItem;
                        MetadataFetchTask.DownloadCallback shoutcastListener = new MetadataFetchTask.DownloadCallback() {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(trackItem, info);
                            }

                            @Override
                            public void onLoadError(String url, int code) {
                                // No response (-1) or no status page (-3) marks the URL as bad.
                                if (code == -3 || code == -1) {
                                    lastBadUrl = url;
                                }
                            }
                        };
                        // infoTask is kept so cancelling the progress dialog or destroying the
                        // activity can cancel the fetch.
                        MetadataFetchTask task = new MetadataFetchTask(shoutcastListener);
                        infoTask = task;
                        task.execute(new String[] { trackItem.uri });
                        return;
                    }
                    // A URL that already failed skips the network and shows the info without
                    // stream metadata.
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }

                infoItem = trackItem;
                // Tag results replace the title only when non-empty, so null info or an empty tag
                // title falls back to the item title. Example: tags with artist X and no title
                // show the item title and artist X. Album, artist and year are empty when info is
                // null.
                InfoCallback tagListener = new InfoCallback() {
                    @Override
                    public void onTrackInfoReady(TrackInfo info) {
                        String title = info != null ? info.title : null;
                        String album = info != null ? info.album : "";
                        String artist = info != null ? info.artist : "";
                        String year = info != null ? info.year : "";
                        infoTask = null;
                        infoItem = null;
                        removeDialog(3);
                        trackTitle = title != null && title.length() > 0 ? title : trackItem.title;
                        trackAlbum = album;
                        trackArtist = artist;
                        trackYear = year;
                        trackShoutcast = "";
                        trackDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                if (trackItem.isAsset()) {
                    LocalMetadataTask task = new LocalMetadataTask(tagListener);
                    infoTask = task;
                    try {
                        String path = trackItem.uri;
                        String folder = currentPlaylist.folder;
                        // Assets in a folder are opened under it: folder music and uri a.mp3 give
                        // music/a.mp3; with no folder the uri is used as it is.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened the fetch is abandoned and the dialog
                        // opens without tags, posted like the other results.
                        e.printStackTrace();
                        infoTask = null;
                        infoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets have their tags read from the
                // URI.
                StreamMetadataTask task = new StreamMetadataTask(tagListener);
                infoTask = task;
                task.execute(new String[] { trackItem.uri });
                return;
            }

            // No item.
            if (handler != null) {
                // Nothing to fetch: the progress dialog is removed, posted so it happens after
                // this preparation has finished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a pending fetch stores its item; onCreate treats its presence as a pending info
        // request.
        if(infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }

        // Stored even when null, so the failed URL is remembered across recreation.
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is up; otherwise the
        // key is absent and onCreate reads 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // Refresh state and the expandable flag let onCreate and onCreateOptionsMenu rebuild the
        // refresh item without recomputing.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All state is restored in onCreate from the same bundle; nothing extra happens here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is either pinned to the action bar with its icon or removed.
        if(shareAsAction) {
            MenuItem share = menu.findItem(R.id.share);
            if(share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only while needRefresh is set; a spinner requested before the
        // menu existed starts now.
        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshPending) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Check the current shuffle and repeat modes in their submenus.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                // There are only two shuffle entries, so every mode other than SEQUENTIAL checks
                // the on entry.
                MenuItem shuffle = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffle != null) {
                    shuffle.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat off is checked unless the mode is ONE_TRACK or ALL_TRACKS.
                int repeatId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeat = subMenu.findItem(repeatId);
                if (repeat != null) {
                    repeat.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // Each case sets handled; anything not handled falls through to the base activity.
        switch(item.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
            {
                // The scroll position is saved before the playlist is expanded again, so
                // refreshList can return to it when the new playlist arrives.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                // The repeat entries need a playlist; without one the item goes to the base
                // activity.
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if(currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                // The share text prefers the service's now-playing text while it is prepared,
                // ignoring the no_track text, and URL items add their URI after a space. Otherwise
                // the text is built from the playlist's selected item, and with nothing at all the
                // app label is used. Example: text Song on a URL item gives the listening_to text
                // for Song, a space, then the URI.
                String nowPlaying = "";

                if (service != null && service.isPrepared()) {
                    String titleText = service.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, titleText);
                    }

                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }

                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppLabel.getLabel(this, fallbackId)) : nowPlaying;

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // The shuffle entries report unhandled, so the base activity also sees them after
                // the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                // Stop is sent as a service intent, and only when the service is bound.
                if(service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, player state and selected track are saved every time the activity
        // leaves the foreground.
        saveListIndex();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are those passed to requestPermissions by setRingtoneWithPermission; a
        // grant sets the sound for pendingIndex. A denial or an empty result array does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-sync on return: an EXPANDED status expands again, SAVED
        // reloads with the 24 hour maximum age, and any other status does nothing beyond the ad
        // refresh.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio469590_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A running metadata fetch is cancelled; the service binding itself was already released
        // in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        service = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // A late ad is loaded into the same container onCreate used.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player mode is read from preferences each time the activity becomes visible.
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the audio service so that we can interact with it.
        if(!serviceBound && !bindRequested) {
            // Marked before binding so a second onStart before the connection arrives does not
            // bind twice.
            bindRequested = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startIntent = new Intent("com.pelvitix.mckekeloffline.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The player reports state, now-playing text, position, track changes and errors;
        // AudioServiceReceiver handles them.
        if(serviceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.pelvitix.mckekeloffline.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.pelvitix.mckekeloffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.pelvitix.mckekeloffline.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.pelvitix.mckekeloffline.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.pelvitix.mckekeloffline.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, serviceFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter ringtonePlayerFilter = new IntentFilter("com.pelvitix.mckekeloffline.SetRingtoneService.RINGTONE_SET");
            ringtonePlayerFilter.addAction("com.pelvitix.mckekeloffline.SetRingtoneService.ERROR");
            ringtonePlayerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtonePlayerFilter);
            }
        }

        // The playlist manager reports loaded, not loaded, saved, expanded and error;
        // PlaylistManagerReceiver handles them.
        if(playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // The cache receiver uses the filter the cache service provides.
        if(cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.broadcastFilter());
        }

        if(!cacheBound) {
            // A failed bind leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Until a player is connected this shows the empty state; the connection calls it again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only while the manager is not busy with a load, expand or save.
        if(playlistExpandable && !Audio469590_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        // A running cache pass is cancelled because the cache receiver and binding go away below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is also called for a bind that has not connected yet.
        if(serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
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

        // Cached views are dropped so setTrackTitle and updateSeekBar look them up again.
        titleView = null;
        seekBar = null;

        // Stops the spinner and drops any queued start.
        stopRefreshing();
    }

    // Connection to the audio player service.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a LocalBinder holding a reference to the service; if that reference
            // yields null, service stays null and the checks below skip their work.
            service = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            // The controls are brought in line with the player first.
            updateSeekBar();

            // A player paused on our playlist makes the current time blink, as the Paused
            // broadcast does.
            if(service != null && isCurrentPlaylist() && service.getState() == AudioService.PlayerState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            // Give the service our playlist, or adopt the one it already has.
            if(currentPlaylist != null && service != null) {
                Playlist activePlaylist = service.getPlaylist();
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    // A service playlist with the same identity replaces ours, so the list and the
                    // player share one object and one selection. A different non-empty playlist
                    // stays with the service untouched.
                    if(currentPlaylist.isSameAs(activePlaylist)) {
                        currentPlaylist = activePlaylist;
                        service.startOffset = 0;
                        service.setRestorePosition(false);

                        PlaylistAdapter selectionAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (selectionAdapter != null) {
                            selectionAdapter.setPlaylist(activePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is given ours.
                    service.setPlaylist(currentPlaylist);
                    service.startOffset = 0;
                    service.setRestorePosition(false);
                }

                // A pending auto-play is used only once; both flags are cleared after it is tried. As
                // in refreshList, it plays only when the player is stopped, or paused on another list.
                boolean mayPlay = service.isStopped() || service.isPaused() && !currentPlaylist.isSameAs(service.getPlaylist());
                if(autoPlayTrack >= 0) {
                    if(mayPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    if(mayPlay) playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed here because getShuffleMode and getRepeatMode can now
            // fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; the service reference and the binding remain until onStop or
            // onDestroy.
            serviceBound = false;
        }
    };

    // Connection to the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Once bound, the cache service gets setCurrentFile with the shared file name, then
            // mergeAndDelete with this activity's own file name, and a first sync runs now that
            // the cache can be queried.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio469590_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    // Play the item the user tapped in the playlist.
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void setCurrentTime(String text)
    {
        // The view is looked up once and kept; onStop does not clear this one.
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // Set the field that shows what the user is listening to.
    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so the saved state and the title
        // checks elsewhere see the latest text.
        statusText = text;

        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Flipped on every blinker tick so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so work posted to it runs there.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time view.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (service != null && seekBar != null) {
                // -1 means the player has no position; the time then reads 0:00.
                int pos = service.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (service.isPlaying()) {
                    // Reposts itself once a second only while playing, so it stops by itself after
                    // a pause or stop.
                    seekBar.postDelayed(Audio469590.this.progressRunnable, 1000L);
                }
            }
        }
    };

    private void playTrack(int index) {
        // The selection moves even when no service is bound, so the list shows the chosen row.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter; with no item or no service nothing is sent.
        AudioItem item = listAdapter != null ? (AudioItem) listAdapter.getItem(index) : null;
        if (item != null && service != null) {
            service.setPlaylist(currentPlaylist);
            service.startOffset = 0;
            service.setRestorePosition(false);

            // The playlist and start offset are given to the service before the PLAY intent with
            // the index is sent.
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.pelvitix.mckekeloffline.extra.TRACK_INDEX", index);

            startService(intent);
            // The title view is looked up again on the next setTrackTitle.
            titleView = null;
            // If the binding is gone, bind again with the same intent; updateSeekBar then waits
            // for the connection.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play restarts the selected row of our playlist, or row 0 without a playlist, after
            // giving the playlist to the service.
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(currentPlaylist);
                    service.startOffset = 0;

                    Intent intent = new Intent(service.getPlayAction(), null,
                            this, service.getClass());
                    intent.putExtra("com.pelvitix.mckekeloffline.extra.TRACK_INDEX", currentPlaylist != null ?
                            currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise they
                // only move the selection and redraw, without playing anything.
                if (isCurrentPlaylist()) {
                    startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylist()) {
                    startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            // Toggle shuffle mode.
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            // Cycle through the repeat modes.
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
                switch (repeatMode) {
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
     * Receives the player's local broadcasts and updates the controls and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't mix reports between playlists.
            if(!isCurrentPlaylist()) {
                // Reports are ignored while the service is unbound or plays another playlist.
                return;
            }

            if("com.pelvitix.mckekeloffline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelvitix.mckekeloffline.extra.STATE");
                intent.getIntExtra("com.pelvitix.mckekeloffline.extra.PLAYER_TYPE", 0);
                // The STATE extra is parsed with valueOf, so it must hold the exact name of an
                // AudioService.PlayerState constant.
                switch(AudioService.PlayerState.valueOf(state)) {
                    // Preparing: the title shows the new track, the pause button appears, and
                    // position and time reset to 0.
                    case Preparing:
                    {
                        if(service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopBlinking();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // The seek bar may have been dropped by onStop, so it is looked up again.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        stopBlinking();

                        // A real title is cleared on stop while the no_track text stays. Example:
                        // Song becomes an empty title.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // updateSeekBar sets the duration and starts the once-a-second progress
                    // updates.
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused: the play button is shown and the current time blinks until another
                    // state stops it.
                    case Paused:
                    {
                        updatePlayButtons(false);

                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows so their play state is current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if("com.pelvitix.mckekeloffline.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position extra uses the same unit as the seek bar maximum, which
                    // updateSeekBar sets from getDuration.
                    int positionMillis = intent.getIntExtra("com.pelvitix.mckekeloffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionMillis);
                    setCurrentTime(TimeFormatter.format(positionMillis));
                }
                return;
            }

            if("com.pelvitix.mckekeloffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.pelvitix.mckekeloffline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track text. A non-empty text while the
                // player is stopped is blanked unless the title currently shows no_track. Example:
                // text Song arrives after a stop while the title reads Song, and the title becomes
                // empty.
                if (title != null && title.length() != 0) {
                    if (service != null && service.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }

                setTrackTitle(title);
                return;
            }

            // The condition holds only for ERROR; TRACK_CHANGED is in the filter but changes
            // nothing here. A present error message replaces the title.
            if(!"com.pelvitix.mckekeloffline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelvitix.mckekeloffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.pelvitix.mckekeloffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The sync task's own status changes come back as STATUS_CHANGE, so that one only
            // redraws the rows.
            if(!"com.pelvitix.mckekeloffline.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction())) {
                syncCache();
            }

            // Every cache broadcast, STATUS_CHANGE included, redraws the rows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the outcome SetRingtoneService broadcasts; other actions are ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if("com.pelvitix.mckekeloffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio469590.this, R.string.ringtone_set, Toast.LENGTH_LONG).show();
            } else if("com.pelvitix.mckekeloffline.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio469590.this, R.string.unable_to_set_ringtone, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Adopts playlists the manager has loaded or expanded, keeping the user's repeat and shuffle
     * modes, and stops the spinner when expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before currentPlaylist is replaced, so it compares the service with the
                // old playlist: the service is handed the new one when it had none or was playing
                // ours.
                boolean resetPlayer = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes the playlist through a static accessor; when it holds
                // none, nothing changes.
                Playlist p = Audio469590_PlaylistManager.getCurrentPlaylist();
                if(p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back at once through the manager.
                    savePlaylist();

                    if(resetPlayer) {
                        service.setPlaylist(currentPlaylist);
                        service.startOffset = 0;
                    }

                    updateSeekBar();
                    if(service != null && isCurrentPlaylist() && service.getState() == AudioService.PlayerState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            // No saved playlist could be loaded, so build it again.
            if("com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be loaded, so it is built again; that ends in
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
                return;
            }

            // Same adoption as for a loaded playlist but without saving here, since expandPlaylist
            // asked the manager to save after expanding. The spinner stops even when no playlist
            // came back.
            if("com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resetPlayer = service != null && (service.getPlaylist() == null || service.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio469590_PlaylistManager.getCurrentPlaylist();
                if(p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(resetPlayer) {
                        service.setPlaylist(currentPlaylist);
                        service.startOffset = 0;
                    }
                }

                stopRefreshing();
                return;
            }

            // Only ERROR passes this test. An ERROR_EXPANDING status stops the spinner and other
            // statuses are ignored; the status text must be a PlaylistStatus name for valueOf.
            if(!"com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hand a newly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist playlist) {
        // With no service or no playlist nothing happens; with no service playlist the new one is
        // handed over directly.
        if (service != null && playlist != null) {
            // The checks below decide whether the service may take the new playlist and which row
            // it keeps selected.
            Playlist activePlaylist = service.getPlaylist();
            if (activePlaylist != null) {
                // When the service's playlist equals currentPlaylist by equals, no selection has
                // to be moved.
                if (!activePlaylist.equals(currentPlaylist)) {
                    // A service playing a different playlist keeps it; the method returns without
                    // handing anything over.
                    if (!activePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The selection follows the service's current item: the service playlist's
                    // index is used when it points at that item, otherwise the item is searched in
                    // the new playlist, first as an item, then by URI. Example: a track at index 3
                    // of the old list and index 5 of the new one selects 5.
                    int selected = activePlaylist.getCurrentIndex();
                    if (selected == -1 || !AudioItem.areSame(activePlaylist.getItem(selected), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            selected = playlist.indexOf(currentItem);
                            if (selected == -1) {
                                selected = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            selected = -1;
                        }
                    }
                    // A result of -1 leaves the new playlist's selection as it was.
                    if (playlist.isValidIndex(selected)) {
                        playlist.setCurrentIndex(selected);
                    }
                }
                // The new playlist takes the player's state before being handed over.
                playlist.playerState = service.getState();
            }
            service.setPlaylist(playlist);
            service.startOffset = 0;
        }
    }

    // Brings the cache entries in line with the playlist, replacing a sync still running.
    private void syncCache() {
        // Only one pass runs at a time; the old one stops at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private boolean cachedFileExists(String fileName) {
        // A null or empty name, or no bound cache service, counts as missing.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewUrl(String url) {
        // True for any non-null URL other than the last one that failed, and false for null. With
        // no failure recorded, every non-null URL is new.
        return url != null && !url.equals(lastBadUrl);
    }

    private void savePlaylist() {
        // The SAVE intent carries only the file name; the playlist itself is placed in the
        // manager's static slot just before the service is started.
        Intent intent = new Intent("com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.action.SAVE", null,
                this, Audio469590_PlaylistManager.class);
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILENAME", "Audio469590_playlist.json");
        Audio469590_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    // Expand the playlist from the track resources.
    private void expandPlaylist() {
        // The manager expands from the four resource arrays into a playlist seeded here with the
        // same id, modes and owner as the one onCreate builds, and is asked to save it to the
        // playlist file afterwards.
        Intent intent = new Intent("com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio469590_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio469590/playlist_898175_503402_469590";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio469590_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469590_track_files);
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469590_track_titles);
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469590_track_descriptions);
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469590_track_types);
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILENAME", "Audio469590_playlist.json");
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshing();
    }

    private void loadPlaylist(long maxAge) {
        // The maximum age travels with the file name; PlaylistManagerReceiver handles the LOADED
        // and NOT_LOADED answers.
        Intent intent = new Intent("com.pelvitix.mckekeloffline.Audio469590.PlaylistManager.action.LOAD", null,
                this, Audio469590_PlaylistManager.class);
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.FILENAME", "Audio469590_playlist.json");
        intent.putExtra("com.pelvitix.mckekeloffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private String buildNowPlayingText(AudioItem item)
    {
        // Whatever the details turn out to be, they are wrapped in the listening_to text before
        // returning.
        String trackDetails = "";

        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Album, artist and year that are present go in parentheses in that order,
                // separated by commas. Example: title Song, album A, no artist, year 1999 gives
                // Song (A, 1999).
                if(haveAlbum || haveArtist || haveYear) {
                    String details = title + " (";
                    if(haveAlbum) {
                        details = details + album;
                        if(haveArtist) {
                            details = details + ", " + artist;
                        }
                        if(haveYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if(haveArtist) {
                        details = details + artist;
                        if(haveYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if(haveYear) {
                        details = details + year;
                    }

                    title = details + ")";
                }

                // URL items add the URI after the title and a space.
                if(item.isUrl()) {
                    trackDetails = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    trackDetails = title;
                }
            }
            else {
                // Fall back to the path.
                String path = item.uri;
                // An item without a title is described by its URI alone; with neither, the details
                // stay empty.
                if(path != null && path.length() > 0) {
                    trackDetails = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackDetails);
    }

    private void stopBlinking() {
        // Stopping needs a known view; afterwards the time is forced visible, since the blinker
        // may have stopped while it was hidden.
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop drops it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if( seekBar != null) {
            // Only a bound service playing our playlist enables the seek bar; otherwise the
            // controls show the empty state below.
            if( service != null && isCurrentPlaylist())
            {
                seekBar.setEnabled( true);
                if( service.isPrepared())
                {
                    // The maximum is the track duration, in the same unit as the positions.
                    seekBar.setMax( service.getDuration());
                    // The title is taken from the service only when the view is not yet known,
                    // nothing was shown, or it shows no_track; any other text stays.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int pos = service.getCurrentPosition();
                    String posText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTime(posText);
                    int duration = service.getDuration();
                    setTotalTime(duration != -1 ?
                            TimeFormatter.format(duration) : "0:00");

                    // While playing, the once-a-second progress updates are started.
                    if( service.isPlaying())
                        seekBar.postDelayed( progressRunnable, 1000L);
                }
                else
                {
                    seekBar.setProgress( 0);
                }

                // The listener is replaced on every call.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged( SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek the player; the progress updates set the bar with
                        // fromUser false, so they do not seek.
                        if(fromUser && service != null) {
                            if (isCurrentPlaylist()) {
                                service.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar bar) {
                    }
                });

                // The play and pause buttons follow the player state.
                updatePlayButtons(service.isPlaying());
                return;
            }

            // Not our playlist: seek bar disabled and reset, times zeroed, title set to no_track,
            // blinking stopped and the rows redrawn.
            seekBar.setEnabled( false);
            seekBar.setProgress( 0);

            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Show either the play or the pause button depending on whether music is playing.
    private void updatePlayButtons(boolean isPlaying)
    {
        // Pause is shown only when playing and the service plays our playlist, play in every other
        // case, so exactly one of the two is visible.
        boolean thisPlaylistIsPlaying = isPlaying && isCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(thisPlaylistIsPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(thisPlaylistIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast is created with empty text and reused; setting new text on it replaces the
            // message instead of queuing another toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
