/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the type,
 * item and folder extras. copy streams the audio into a file named from the item's title, insert
 * registers that file with MediaStore and returns its content URI, and that URI becomes the
 * default sound of the type. The steps must run in this order, since each needs the result of the
 * one before. Any exception in them, a missing item included, ends in the ERROR broadcast instead
 * of RINGTONE_SET.
 */
package com.pelvitix.mckekeloffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies an item's audio into the public Ringtones, Notifications or Alarms folder, adds it to
 * MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys and broadcast actions are all this prefix plus a short name, so senders and
     * receivers must build them the same way.
     */
    private static final String PREFIX = "com.pelvitix.mckekeloffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing type extra falls back to the ringtone type, which also sends copy to the
        // Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            File file = copy(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, insert(file, item.title, type));
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (Exception e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
        }
        // An IntentFilter matches only when it holds every category of the intent, so receivers of
        // these broadcasts must list CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // Assets are opened under the folder extra when it is non-empty, so folder "sounds" and
        // uri "bell.ogg" open "sounds/bell.ogg". URL items read the cached file when the cache has
        // it and it is still on disk, and read from the network otherwise. Any other item is read
        // as a file path parsed from its URI.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.isUrl()) {
            AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
            File cached = cache != null && cache.isAvailable(item.uri) ? new File(cache.getFilePath(item.uri)) : null;
            in = cached != null && cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        // Characters that file systems reject, and control characters, become underscores, so a
        // title "A/B: 1" gives "A_B_ 1"; a missing title, or one that trims to nothing, falls back
        // to "audio".
        String title = item.title != null ? item.title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim() : "";
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        // The extension comes from the last dot of the URI's last segment, else ".mp3". A uri
        // ending "bell.ogg" with the title "Bell" gives "Bell.ogg", and an existing file of that
        // name is overwritten.
        File file = new File(dir, (title.length() > 0 ? title : "audio") + (dot >= 0 ? name.substring(dot) : ".mp3"));
        // Declaring in as the first resource means it is closed too, also when opening the output
        // stream fails.
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    private Uri insert(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Removing any earlier row for the same path keeps repeated settings of one file from
        // piling up MediaStore rows.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        // Lower-casing with Locale.US maps "MP3" to "mp3" whatever the device locale; an extension
        // MimeTypeMap does not know falls back to audio/mpeg below.
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Only the flag of the requested type is true, and IS_MUSIC is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri inserted = resolver.insert(contentUri, values);
        // A null URI means the insert failed; throwing turns it into the ERROR broadcast.
        if (inserted == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return inserted;
    }
}
