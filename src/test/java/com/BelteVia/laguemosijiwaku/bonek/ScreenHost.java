/*
 * The constructor binds the single AudioService instance and sets up the shadow media classes.
 * start builds an activity, then runServices idles the main looper and hands each queued service
 * intent to its instance until the queue is empty. Tests call runServices after every action that
 * may start a service, and call stop afterwards so the fixed port is free for the next host.
 */
package com.BelteVia.laguemosijiwaku.bonek;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import stubs.MediaServer;

/**
 * Plays the part of Android for a screen under Robolectric: the playback service is bound, the
 * playback and cache services are started as one instance each, the IntentServices that the screen starts run their
 * intents, and the stub media server stands in for the podcast host and the stream server.
 */
class ScreenHost {
    static final int PORT = 8765;
    /**
     * Expected URIs in the screen tests are built from this base, so it must match the port the
     * stub server listens on.
     */
    static final String SERVER = "http://localhost:" + PORT + "/";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * audio and cache are created once per host and receive every start intent for their classes,
     * so state carries from one command to the next as it would on a device.
     */
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    private MediaServer server;

    ScreenHost() {
        // Binding to AudioService returns this same instance's binder, so the screen and the tests
        // see one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        // The shadow MediaPlayer plays every track for 5 s, and the bundled track has tags
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Every file descriptor maps to the key "asset", so the tags added below are found for
        // whatever track is opened through a descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bonek sample");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bonek");
        // SILENT makes a call made in the wrong player state do nothing instead of throwing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.SILENT));
    }

    void startServer() throws IOException {
        startServer(new File("src/main/assets"));
    }

    void startServer(File folder) throws IOException {
        server = MediaServer.start(PORT, folder);
    }

    void stop() {
        // Clearing the field makes a second stop do nothing, since a test may stop the host
        // mid-test and the After method stops it again.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Builds the screen as Android would and runs what it starts. */
    <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        runServices();
        return controller;
    }

    /** Delivers each started service intent, and what those start in turn, until none is left. */
    void runServices() throws Exception {
        // The 100-round cap ends a chain of services that keep starting each other, and exceeding
        // it throws.
        for (int round = 0; round < 100; round++) {
            // Idling first runs posted work, so any service that work starts is queued before the
            // queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                cache.onStartCommand(intent, 0, round);
            } else if (AudioService.class.isAssignableFrom(type)) {
                audio.onStartCommand(intent, 0, round);
            } else {
                // Any other class is treated as an IntentService: a new instance per intent, with
                // onHandleIntent run synchronously on the test thread; getDeclaredMethod finds it
                // only if the class itself declares it.
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
        throw new IllegalStateException("The services never went quiet");
    }

    /** Waits for background work, such as an AsyncTask, to come back to the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 250 polls of 20 ms, about 5 s; on timeout it returns quietly and leaves the
        // caller's assertions to report the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lays the list out so that its rows exist. */
    static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        View root = screen.getWindow().getDecorView();
        // Measuring and laying out the window at 480x800 makes the RecyclerView create the rows
        // that fit.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return list;
    }
}
