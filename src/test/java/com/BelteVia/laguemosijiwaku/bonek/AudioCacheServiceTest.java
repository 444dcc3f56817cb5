/*
 * Drives AudioCacheService under Robolectric against a local MediaServer that serves
 * src/main/assets. Each test sends actions through onStartCommand. Because Robolectric only
 * records started services, the test then runs the helper IntentService the cache started
 * (downloader, saver or loader) by hand. Finally it checks the cache state, the file on disk and
 * the last broadcast. A fresh server and cache are built before each test, and the server is
 * stopped after it.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.example.laguemosijiwaku.bonek.";

    private final Application app = RuntimeEnvironment.getApplication();
    private MediaServer server;
    private AudioCacheService cache;
    private String url;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through server.port().
        server = MediaServer.start(0, new File("src/main/assets"));
        url = "http://localhost:" + server.port() + "/sample.ogg";
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private void command(AudioCacheService service, String action, String uri) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        // No flags and startId 1, as a first start would deliver.
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs the helper service that the cache started last, as Android would, and delivers its broadcasts. */
    private void runStartedHelper(Class<? extends IntentService> helper) throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(helper.getName(), started.getComponent().getClassName());
        IntentService service = Robolectric.buildService(helper, started).create().get();
        // onHandleIntent is protected in IntentService, so it is reached through reflection. It
        // then runs synchronously on the test thread.
        Method handle = helper.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, started);
        // Idles the main looper so that work posted to it during the handler, such as broadcasts,
        // runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the newest broadcast's action is checked; this throws if nothing was sent.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void downloadThenAlreadyInCacheThenDelete() throws Exception {
        command(cache, "DOWNLOAD", url);
        // The item stays QUEUED until the downloader helper runs.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(url));
        runStartedHelper(FileDownloader.class);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url));
        assertTrue(cache.isCached(url));
        File file = new File(cache.getFilePath(url));
        assertEquals(new File("src/main/assets/sample.ogg").length(), file.length());
        assertEquals(PREFIX + "AudioCache.broadcast.DOWNLOADED", lastBroadcast());

        // A second download of a cached url answers ALREADY_IN_CACHE at once and starts no
        // downloader.
        command(cache, "DOWNLOAD", url);
        assertEquals(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE", lastBroadcast());
        assertEquals(null, shadowOf(app).peekNextStartedService());

        command(cache, "DELETE", url);
        // Deletion finishes off the test thread. The loop polls up to 100 times at 20 ms, about 2
        // s in all, idling the main looper on each pass so the DELETED broadcast is delivered.
        for (int i = 0; i < 100 && cache.isCached(url); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url));
        assertEquals(PREFIX + "AudioCache.broadcast.DELETED", lastBroadcast());
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillDeletesTheFile() throws Exception {
        command(cache, "DOWNLOAD", url);
        runStartedHelper(FileDownloader.class);
        File file = new File(cache.getFilePath(url));
        command(cache, "DELETE", url);
        // Destroying the service while the delete is under way must neither stop the file removal
        // nor lose its DELETED broadcast.
        cache.onDestroy();
        ScreenHost.waitFor(() -> !file.exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(PREFIX + "AudioCache.broadcast.DELETED", lastBroadcast());
    }

    @Test
    public void aMissingUrlEndsInError() throws Exception {
        String missing = "http://localhost:" + server.port() + "/missing.ogg";
        command(cache, "DOWNLOAD", missing);
        runStartedHelper(FileDownloader.class);
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(missing));
        assertFalse(cache.isCached(missing));
        // A failed download leaves no file at the cache path.
        assertFalse(new File(cache.getFilePath(missing)).exists());
        assertEquals(PREFIX + "AudioCache.broadcast.ERROR", lastBroadcast());
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        String stream = "http://localhost:" + server.port() + "/stream";
        command(cache, "DOWNLOAD", stream);
        Intent download = shadowOf(app).getNextStartedService();
        // Built by hand rather than through runStartedHelper, because it must run on its own
        // thread while the test cancels it.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // The stream never ends, so the download runs until it is cancelled
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        ScreenHost.waitFor(() -> cache.getStatus(stream) == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(stream);
        // cancelDownload starts the downloader again with a new intent. The test hands that intent
        // to the running instance's onStartCommand so the busy worker sees the cancel.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Waits at most 5 s for the worker to leave onHandleIntent.
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(stream));
        assertFalse(new File(cache.getFilePath(stream)).exists());
        // Neither the finished file nor its ".part" partial file may remain after a cancel.
        assertFalse(new File(cache.getFilePath(stream) + ".part").exists());
    }

    @Test
    public void saveCacheThenLoadCacheBringsTheMapBack() throws Exception {
        // The state, progress and flag set here are checked again after the file is reloaded into
        // a second service instance.
        cache.setItemState(url, 40, CacheItem.CacheState.PAUSED);
        cache.setItemFlag(url, true);
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "test_cache.dat");
        cache.onStartCommand(save, 0, 1);
        runStartedHelper(AudioCacheSaver.class);
        assertEquals(PREFIX + "AudioCache.broadcast.SAVED", lastBroadcast());

        // The second instance starts without the item, so anything it knows afterwards came from
        // the saved file.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(other.containsItem(url));
        other.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "test_cache.dat"), 0, 1);
        runStartedHelper(AudioCacheLoader.class);
        assertEquals(PREFIX + "AudioCache.broadcast.LOADED", lastBroadcast());
        assertEquals(CacheItem.CacheState.PAUSED, other.getStatus(url));
        assertTrue(other.isCached(url));
        assertEquals(40, other.getItem(url).progress);
    }
}
