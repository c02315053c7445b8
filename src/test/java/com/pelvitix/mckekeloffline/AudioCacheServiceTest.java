/*
 * Exercises AudioCacheService as a black box under Robolectric. A local HttpServer on a free port
 * serves audio, an HTML page, a 404 and a file that stalls halfway. Each helper IntentService the
 * cache service starts is taken from the started-service queue and run by hand on the test thread.
 * Results are checked through the local broadcasts collected in received, the files on disk and
 * the cache entries. The main looper is idled after each step so that posted work and broadcasts
 * are delivered before assertions.
 */
package com.pelvitix.mckekeloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache jobs as the screens use them: intents and binder of AudioCacheService, with the helper
 * IntentServices driven by hand, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The action, broadcast and extra names are built from these prefixes plus a suffix such as
     * DOWNLOAD, DOWNLOADED or FROM_URI.
     */
    private static final String ACTION = "com.pelvitix.mckekeloffline.AudioCache.action.";
    private static final String BROADCAST = "com.pelvitix.mckekeloffline.AudioCache.broadcast.";
    private static final String EXTRA = "com.pelvitix.mckekeloffline.extra.";
    /**
     * 40000 zero bytes; a finished download must leave a file of exactly this length.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final List<String> received = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Only the suffix after the broadcast prefix is kept, so tests compare bare names such
            // as "DOWNLOADED".
            received.add(intent.getAction().substring(BROADCAST.length()));
        }
    };
    /**
     * Holds back the second half of /slow.mp3. It is counted down by the cancel test or by
     * tearDown, so no server thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; url() reads the real one back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/page")) {
                respond(exchange, 200, "text/html", "<html></html>".getBytes());
            } else if (path.equals("/missing")) {
                respond(exchange, 404, "audio/mpeg", new byte[1]);
            } else if (path.equals("/slow.mp3")) {
                // Half the file, then the rest once the test lets it go.
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The declared length is twice what is sent before the wait, so the client sees an
                // unfinished body and stays in its read loop.
                exchange.sendResponseHeaders(200, 2 * AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO);
                    out.flush();
                    // The wait is capped at 10 s, so the handler ends even if nothing releases it.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO);
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            } else {
                respond(exchange, 200, "audio/mpeg", AUDIO);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Registers every broadcast the tests look for; any other action would not reach received.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        // An intent filter only matches intents whose categories it contains, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = newService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: leave no receiver behind.
        for (ServiceController<AudioCacheService> controller : services) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Releases any slow response still waiting before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A created service, reached through its binder as the screens reach it. */
    private AudioCacheService newService() {
        // The controller is kept so that tearDown can destroy it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        AudioCacheService created = controller.get();
        LocalBinder binder = (LocalBinder) created.onBind(new Intent(app, AudioCacheService.class));
        // Tests use the instance held by the binder's reference, not the controller's object.
        return (AudioCacheService) binder.serviceReference.get();
    }

    private void send(AudioCacheService target, String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action, null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + extra, value);
        // onStartCommand is called directly with start id 1; idling then delivers what it posted
        // to the main looper.
        target.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started service of the given class; others started before it are skipped. */
    private Intent started(Class<?> serviceClass) {
        Intent intent;
        do {
            // getNextStartedService consumes the queue, so skipped entries are gone for later
            // calls; an empty queue fails with the class name.
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(serviceClass.getSimpleName() + " not started", intent);
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        return intent;
    }

    private void run(Class<? extends IntentService> serviceClass, Intent intent) {
        // handleIntent runs the service's work synchronously on the test thread, and the idle that
        // follows delivers its broadcasts.
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 10 ms, idling the main looper each round, and fails after 10 s. It is used where
     * work runs off the test thread.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private String download(String path) {
        String uri = url(path);
        send(service, "DOWNLOAD", "FROM_URI", uri);
        // The DOWNLOAD intent makes the service start a FileDownloader, which is run at once; the
        // uri is returned for the checks.
        run(FileDownloader.class, started(FileDownloader.class));
        return uri;
    }

    @Test
    public void downloadFetchesIntoCacheAndAutoplays() {
        String uri = url("/tone.mp3");
        Intent intent = new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT",
            PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        // While the download is pending, the service is in the foreground with the download
        // notification.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        run(FileDownloader.class, started(FileDownloader.class));

        assertTrue(received.contains("DOWNLOADED"));
        assertTrue(service.getItem(uri).downloaded);
        assertEquals(AUDIO.length, new File(service.getFilePath(uri)).length());
        // The autoplay PendingIntent is fired as a broadcast once the file is in the cache.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfCachedFileIsAlreadyInCache() {
        download("/tone.mp3");
        send(service, "DOWNLOAD", "FROM_URI", url("/tone.mp3"));
        assertTrue(received.contains("ALREADY_IN_CACHE"));
        // A cached file starts no FileDownloader at all.
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing is downloading, so the download notification is gone.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrHttpErrorIsErrorWithoutFile() {
        // An HTML content type and an HTTP 404 are both errors. Neither the final file nor the
        // ".part" file may remain.
        for (String path : new String[] {"/page", "/missing"}) {
            received.clear();
            String uri = download(path);
            assertTrue(path, received.contains("ERROR"));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(new File(service.getFilePath(uri) + ".part").exists());
        }
    }

    @Test
    public void cancelWhileDownloadingLeavesNoFile() throws Exception {
        String uri = url("/slow.mp3");
        send(service, "DOWNLOAD", "FROM_URI", uri);
        Intent request = started(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The download runs on its own thread because it blocks on the latch, and the test thread
        // must cancel meanwhile.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // DOWNLOADING shows that the first half is being read.
        await(() -> service.getItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);

        service.cancelDownload(uri);
        // The cancel starts another FileDownloader intent, which is handed to the running
        // downloader with start id 2 while its worker is still busy.
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        // Releasing the rest of the body lets the worker's read return, so it can act on the
        // cancel and finish.
        release.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(new File(service.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        String uri = download("/tone.mp3");
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());
        send(service, "DELETE", "FROM_URI", uri);
        await(() -> received.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).downloaded);
    }

    @Test
    public void savedCacheIsLoadedByNewService() {
        // setCurrentFile picks the file name the cache is saved under.
        service.setCurrentFile("save_test.dat");
        service.setItemProgressStatus("http://example.invalid/a.mp3", 42, CacheItem.CacheStatus.PAUSED);
        Intent save = new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class);
        // ONLY_IF_CHANGED is set, so the save depends on the progress change just made marking the
        // map as changed.
        save.putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        run(AudioCacheSaver.class, started(AudioCacheSaver.class));
        assertTrue(received.contains("SAVED"));
        assertTrue(app.getFileStreamPath("save_test.dat").exists());

        // A new process: nothing of the file is in memory.
        AudioCacheService.putCache("save_test.dat", null);
        AudioCacheService second = newService();
        send(second, "LOAD_CACHE", "FILENAME", "save_test.dat");
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        // The loader has already run, so switching the second service to the file uses the loaded
        // map.
        second.setCurrentFile("save_test.dat");
        CacheItem item = second.getItem("http://example.invalid/a.mp3");
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheStatus.PAUSED, item.status);
    }

    @Test
    public void mergeAndDeleteTakesInOtherCacheFile() throws Exception {
        // The old cache file is written directly with AudioCacheMap.write into the app's files
        // directory.
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setFilename("http://example.invalid/old.mp3", "old.mp3");
        old.setDownloaded("http://example.invalid/old.mp3", true);
        File oldFile = app.getFileStreamPath("merge_old.dat");
        try (FileOutputStream out = new FileOutputStream(oldFile)) {
            old.write(out);
        }
        service.setCurrentFile("merge_current.dat");
        // Setting the current file starts a loader, which must run before entries are added to the
        // current map.
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        service.setItemProgress("http://example.invalid/current.mp3", 5);

        service.mergeAndDelete("merge_old.dat");
        // mergeAndDelete starts another loader. The old file is removed off the test thread, so
        // the test waits for it.
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        await(() -> !oldFile.exists());
        assertTrue(received.contains("LOADED"));
        assertTrue(service.getItem("http://example.invalid/old.mp3").downloaded);
        // The merge keeps what the current map held.
        assertEquals(5, service.getItem("http://example.invalid/current.mp3").progress);
    }

    @Test
    public void downloadForFormerCacheFileIsWrittenByUpdater() throws Exception {
        // The download is requested while former.dat is current, and the test switches to
        // latter.dat before the downloader runs.
        service.setCurrentFile("former.dat");
        String uri = url("/tone.mp3");
        service.download(uri);
        Intent request = started(FileDownloader.class);
        service.setCurrentFile("latter.dat");
        run(FileDownloader.class, request);
        // Because the current file changed, the result goes through AudioCacheUpdater, which
        // writes it into former.dat.
        run(AudioCacheUpdater.class, started(AudioCacheUpdater.class));

        assertTrue(received.contains("DOWNLOADED"));
        AudioCacheMap former;
        try (FileInputStream in = new FileInputStream(app.getFileStreamPath("former.dat"))) {
            // The file is read back with capacity 16 to show the entry was saved as downloaded.
            former = AudioCacheMap.read(in, 16);
        }
        assertTrue(former.isAvailable(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, former.getStatus(uri));
        assertTrue(new File(former.getFilePath(uri)).exists());
    }

    @Test
    public void failedDownloadForFormerCacheFileEndsTheNotification() {
        service.setCurrentFile("former.dat");
        String uri = url("/missing");
        service.download(uri);
        Intent request = started(FileDownloader.class);
        service.setCurrentFile("latter.dat");
        run(FileDownloader.class, request);

        // Even when it fails for a file that is no longer current, the download ends the
        // foreground notification and leaves nothing pending.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.isPending(uri));
    }
}
