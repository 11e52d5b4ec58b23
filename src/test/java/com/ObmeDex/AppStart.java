package com.ObmeDex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Starts the app under Robolectric, its host here, and does Android's part: it runs each service
 * that the app starts (one instance per service class, as Android keeps them) until none is left,
 * and idles the loopers. The README's start command runs {@link #start()}; the tests use it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Map<String, Service> services = new HashMap<>();
    private final List<ComponentName> bound = new ArrayList<>();
    private int startId;

    /**
     * Each start is a new process: the classes' static state, which Robolectric keeps from one
     * test to the next, is cleared.
     */
    public AppStart() throws ReflectiveOperationException {
        // LocalBroadcastManager keeps one static instance; clearing it drops the receivers that an
        // earlier test registered.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field caches = AudioCacheService.class.getDeclaredField("cachesByKey");
        caches.setAccessible(true);
        // Set to null so the service starts with no caches, as it would in a new process.
        caches.set(null, null);
        // The static playlists of the manager and of the audio service are reset to none.
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
    }

    @Test
    public void start() throws Exception {
        // Prints the titles that the launched app shows.
        for (String title : titles(launch().get())) {
            System.out.println(title);
        }
    }

    /** Launches the activity of the app's launcher intent and lets it settle. */
    ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // Made bindable before the activity is created, so that a bind during setup finds the
        // service.
        bind(AudioCacheService.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, launcher).setup();
        settle();
        return controller;
    }

    /** The service of the component, created the first time it is needed. */
    Service service(ComponentName component) throws ClassNotFoundException {
        Service service = services.get(component.getClassName());
        if (service == null) {
            // create() runs onCreate once, on first use; later starts and binds reach the same
            // instance.
            service = Robolectric.buildService(
                    Class.forName(component.getClassName()).asSubclass(Service.class)).create().get();
            services.put(component.getClassName(), service);
        }
        return service;
    }

    /** Makes the service bindable, as Android would, and returns it. */
    <T extends Service> T bind(Class<T> serviceClass) throws ClassNotFoundException {
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), serviceClass);
        Service service = service(component);
        bound.add(component);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                component, service.onBind(new Intent().setComponent(component)));
        return serviceClass.cast(service);
    }

    /** Runs the started services and idles the loopers until nothing is left to do. */
    void settle() throws ClassNotFoundException {
        Looper main = Looper.getMainLooper();
        // The loop stops only after three passes in a row find nothing to do, because work in one
        // pass, such as a posted message or a finished AsyncTask, can start more work in the next.
        for (int quiet = 0; quiet < 3; ) {
            boolean busy = false;
            busy |= runStartedServices();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowLooper shadow = shadowOf(looper);
                if (looper != main) {
                    // isIdle is read before idle(), so a pass that ran any message counts as busy.
                    busy |= !shadow.isIdle();
                    shadow.idle();
                }
            }
            busy |= !shadowOf(main).isIdle();
            // Advances the main looper's clock by 20 ms per pass, so delayed messages due within
            // that time also run.
            shadowOf(main).idleFor(java.time.Duration.ofMillis(20));
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // AsyncTask work runs on pool threads outside the loopers; an active or queued task
            // keeps the loop going.
            busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Hands each started service its start requests; returns whether there were any. */
    boolean runStartedServices() throws ClassNotFoundException {
        boolean started = false;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // Robolectric records a binding as a start too: a bound service is not started by it.
            if (intent.getAction() == null && bound.contains(intent.getComponent())) {
                continue;
            }
            // startId grows across all services, so each start request gets a new id.
            service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            started = true;
        }
        return started;
    }

    /** The titles that the activity's list shows. */
    static List<String> titles(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content view must be the RecyclerView, and each row a TextView,
        // or the cast fails.
        RecyclerView list = (RecyclerView) content.getChildAt(0);
        List<String> titles = new ArrayList<>();
        // Only the rows attached as child views are counted, which can be fewer than the adapter's
        // items.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }
}
