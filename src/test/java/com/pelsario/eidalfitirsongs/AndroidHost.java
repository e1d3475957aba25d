/*
 * Lets JVM tests drive the real services without a device. Start intents the app sends are picked
 * up from the shadow application and fed to one ServiceController per class. Loopers are drained
 * until activity stops for 300 ms. Callers build one host per test, call send or run after
 * anything that starts work, read and clear broadcasts, and must call shutDown at the end.
 */
package com.pelsario.eidalfitirsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Android host's part under Robolectric, for the tests and the example: it runs each service
 * that was started as Android would (one instance a class, created on its first start, destroyed
 * once it stops itself), runs every looper until the work is done, and records every local
 * broadcast.
 */
class AndroidHost {

    /**
     * Short names joined with spaces and split once; the constructor prefixes each with the
     * package to form the full action.
     */
    private static final String[] BROADCASTS = (
            "AudioCache.broadcast.ALREADY_IN_CACHE AudioCache.broadcast.STATUS_CHANGE AudioCache.broadcast.DOWNLOADING"
            + " AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.DELETED AudioCache.broadcast.ERROR"
            + " AudioCache.broadcast.SAVED AudioCache.broadcast.LOADED AudioCache.broadcast.CANCELLED"
            + " FileDownloader.broadcast.DOWNLOADING FileDownloader.broadcast.PROGRESS FileDownloader.broadcast.DOWNLOADED"
            + " FileDownloader.broadcast.ERROR AudioCacheSaver.broadcast.SAVED AudioCacheSaver.broadcast.ERROR"
            + " AudioCacheLoader.broadcast.LOADED AudioCacheLoader.broadcast.FILE_NOT_FOUND AudioCacheLoader.broadcast.ERROR"
            + " AudioCacheUpdater.broadcast.SAVED AudioCacheUpdater.broadcast.ERROR").split(" ");

    final Application application = RuntimeEnvironment.getApplication();
    /**
     * Every recorded local broadcast in arrival order; tests read it and clear it between steps.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name, so a second start of a running service reuses its instance instead of
     * creating another.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Shared by all services and only increases, so each start gets a new id.
     */
    private int startId;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    AndroidHost() {
        final IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction("com.pelsario.eidalfitirsongs." + action);
        }
        // The services add CATEGORY_DEFAULT to every broadcast, and a filter must list every
        // category of an intent to match it. Without this line nothing would be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
    }

    /**
     * Ends the process: destroys the running services and stops recording. LocalBroadcastManager
     * is one per class loader, so receivers left registered would hear the next test's broadcasts.
     */
    void shutDown() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
    }

    /** What an app component does: starts AudioCacheService with this action; then runs the host. */
    AudioCacheService send(String action, String... extras) {
        final Intent intent = new Intent(application, AudioCacheService.class)
                .setAction("com.pelsario.eidalfitirsongs.AudioCache.action." + action);
        // Extras come as name, value pairs, with the package prefix added to each name; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra("com.pelsario.eidalfitirsongs.extra." + extras[i], extras[i + 1]);
        }
        application.startService(intent);
        run();
        // AudioCacheService must still be running after the run. If it had stopped itself, the
        // lookup would give null and get would throw.
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    /** Destroys a running service, as Android does when it stops. */
    void stop(Class<? extends Service> serviceClass) {
        // serviceClass must be running; the run afterwards lets work posted during destruction
        // finish.
        running.remove(serviceClass.getName()).destroy();
        run();
    }

    /** Runs started services and all loopers until nothing has happened for a while. */
    void run() {
        long quietSince = System.currentTimeMillis();
        // Loops until 300 ms pass with no looper work, no new start and no self-stop. This leaves
        // time for background threads to post their results. Loopers of threads that have ended
        // are skipped.
        while (System.currentTimeMillis() - quietSince < 300) {
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive() && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            for (Iterator<ServiceController<? extends Service>> i = running.values().iterator(); i.hasNext(); ) {
                final ServiceController<? extends Service> controller = i.next();
                // A service that called stopSelf is destroyed and forgotten, so its next start
                // creates a new instance.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    i.remove();
                    controller.destroy();
                }
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
                try {
                    // Sleeps briefly when idle, so the loop does not spin while other threads
                    // work.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void start(Intent intent) {
        final String className = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(className, controller);
        }
        // withIntent sets the intent the controller hands to onStartCommand, so each start sees
        // its own extras; flags are 0.
        controller.withIntent(intent).startCommand(0, ++startId);
    }
}
