/*
 * Checks SetRingtoneService by creating it and calling onHandleIntent directly, with the extras
 * named from PREFIX, then reading what it wrote and which local broadcasts it sent. The setup
 * stubs the media provider so the content resolver only records inserts, and registers a receiver
 * that appends each broadcast action to a list. The first test copies one asset as each of the
 * three sound types and checks the copied file, the recorded insert and the default sound URI; the
 * second checks that an unreadable asset gives only an error broadcast.
 */
package com.pelvitix.mckekeloffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and broadcast action the service uses is named by this prefix plus a suffix, so
     * the test only matches a service that builds its names the same way.
     */
    private static final String PREFIX = "com.pelvitix.mckekeloffline.SetRingtoneService.";

    /**
     * Broadcast actions in the order they arrived; JUnit makes a new instance for each test, so
     * the list starts empty every time.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void listen() {
        // Robolectric's media provider follows scoped storage (no DATA); this app targets SDK 28,
        // so the resolver only records the statements.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Both result actions feed one receiver, so a test can assert the whole sequence and catch
        // an error sent alongside a success.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Matching needs every category of the intent to be in the filter, so this lets a
        // broadcast that carries the default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    private SetRingtoneService start(AudioItem item, int type) {
        // The service is created but not started through the framework; onHandleIntent runs on the
        // test thread, so its work is finished when the call returns.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        Intent intent = new Intent(service, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", (String) null);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        service.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so idling it is what puts them
        // into actions before the caller reads the list.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Test
    public void setsAnAssetAsEachTypeOfSound() throws Exception {
        AudioItem item = new AudioItem("Audio469590/track1.mp3", "Tone: one", "", AudioItem.Type.ASSET);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int i = 0; i < types.length; i++) {
            SetRingtoneService service = start(item, types[i]);
            // The expected name shows how the title becomes a file name: "Tone: one" is saved as
            // "Tone_ one.mp3" in the public folder matching the type.
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "Tone_ one.mp3");
            byte[] asset;
            try (InputStream in = service.getAssets().open("Audio469590/track1.mp3")) {
                asset = in.readAllBytes();
            }
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));

            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(service.getContentResolver()).getInsertStatements();
            // Only the newest insert belongs to this pass, because the recorded statements build
            // up across the loop.
            ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(values.getAsBoolean(flags[i]));
            // The expected row id is the number of recorded inserts, so on the second pass the
            // default URI must end in "/2".
            assertEquals(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()) + "/" + inserts.size(),
                    String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(service, types[i])));
        }
        assertEquals(Arrays.asList(PREFIX + "RINGTONE_SET", PREFIX + "RINGTONE_SET", PREFIX + "RINGTONE_SET"), actions);
    }

    @Test
    public void anItemWhoseAudioCannotBeReadGivesAnError() {
        // No asset exists under this path, so opening it fails and the service must broadcast
        // ERROR and no RINGTONE_SET.
        start(new AudioItem("Audio469590/missing.mp3", "Missing", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals(Arrays.asList(PREFIX + "ERROR"), actions);
    }
}
