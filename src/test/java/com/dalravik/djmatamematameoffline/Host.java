/*
 * Stands in for the host when tests run services. `running` holds one ServiceController for each
 * service class name, and lastStartId numbers the starts of each class. deliver drains
 * Robolectric's recorded started intents into onStartCommand. run repeatedly idles the main looper
 * and each IntentService's worker looper. await polls a condition while delivering. All static
 * state belongs to the current Robolectric application, and reset, which every entry point calls
 * first, clears it when that application changes. The other helpers start screens, lay out list
 * rows and collect local broadcasts.
 */
package com.dalravik.djmatamematameoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the host's part in the tests: Robolectric records startService without running it, so this
 * hands each started intent to the live instance of its service (an IntentService handles it on its
 * own worker thread) and destroys a service that stopped itself.
 */
final class Host {

    /**
     * The application that the static maps belong to; a different instance means a new test.
     */
    private static Application application;
    /**
     * Keyed by class name, so there is at most one live controller for each service class.
     */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The last start id given to each service, so that stopSelf(id) can be compared with the
     * latest start.
     */
    private static final Map<String, Integer> lastStartId = new HashMap<>();
    /**
     * Worker threads of destroyed IntentServices; run joins them so their remaining work ends
     * before the next round.
     */
    private static final List<Thread> finishing = new ArrayList<>();

    private Host() {
    }

    private static void reset() {
        // An identity check: each test gets a new application object, so the state is cleared once
        // per test.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            running.clear();
            lastStartId.clear();
            // The support library's singleton outlives a test, with the receivers of its services.
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
    }

    /** The live instance of a service, created as the host creates it. */
    static <T extends Service> T service(Class<T> type) {
        reset();
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            // create calls onCreate, as the host would; an IntentService sets up its worker looper
            // there.
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return type.cast(controller.get());
    }

    /** Hands the started intents to their services without waiting for their workers. */
    static void deliver() throws Exception {
        reset();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.filterEquals(new Intent(application, AudioCacheService.class))) {
                continue; // Robolectric records the screens' bindService among the started intents.
            }
            String name = intent.getComponent().getClassName();
            Service service = service(Class.forName(name).asSubclass(Service.class));
            // Start ids count from 1 for each class and keep rising until reset; for example, the
            // third intent sent to a service gets 3.
            int startId = lastStartId.containsKey(name) ? lastStartId.get(name) + 1 : 1;
            lastStartId.put(name, startId);
            // For an IntentService this only queues the intent on its worker.
            service.onStartCommand(intent, 0, startId);
            stopIfStopped(name);
        }
    }

    private static void stopIfStopped(String name) {
        ServiceController<? extends Service> controller = running.get(name);
        ShadowService shadow = shadowOf(controller.get());
        // The service is destroyed only if stopSelf had no id (recorded as 0) or the latest start
        // id; an older id means later starts are still pending.
        if (shadow.isStoppedBySelf() && ((shadow.getStopSelfId() == 0) || (shadow.getStopSelfId() == lastStartId.get(name)))) {
            running.remove(name);
            controller.destroy();
            if (controller.get() instanceof IntentService) {
                // Destroying quits the worker looper, whose thread may still be finishing, so its
                // thread is kept to join later.
                Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                finishing.add(looper.getThread());
            }
        }
    }

    /** Runs the started services and the main looper until nothing is left to do. */
    static void run() throws Exception {
        reset();
        // At most 50 rounds, which bounds services that keep starting each other.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            boolean worked = false;
            // Iterates over a copy because stopIfStopped removes entries.
            for (String name : new ArrayList<>(running.keySet())) {
                Service service = running.get(name).get();
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    // Idling the worker looper, read by field name, runs the intents queued on it.
                    shadowOf(looper).idle();
                    stopIfStopped(name);
                    worked = true;
                }
            }
            for (Thread thread : finishing) {
                // Waits up to 20 seconds for each thread.
                thread.join(20000);
            }
            finishing.clear();
            shadowOf(Looper.getMainLooper()).idle();
            // Ends once no IntentService was idled this round and no start intent waits; a live
            // IntentService keeps the loop going until it stops itself or 50 rounds pass.
            if (!worked && (shadowOf(application).peekNextStartedService() == null)) {
                return;
            }
        }
    }

    /** Runs the host until the condition holds, for work on other threads. */
    static void await(Callable<Boolean> condition) throws Exception {
        // A 20-second deadline, after which the wait fails with an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            // Delivering between checks passes on intents started meanwhile, such as a cancel,
            // while the workers keep running on their own threads.
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the activity that the given one started, as the system would, with the cache service to bind. */
    static Activity startNext(Activity from) throws Exception {
        reset();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The binding returns the live cache service's binder, so the screen binds to the same
        // instance that deliver and run use.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, AudioCacheService.class),
                service(AudioCacheService.class).onBind(intent));
        // setup creates, starts and resumes the screen; run then drains whatever the screen
        // started.
        Activity next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        run();
        return next;
    }

    /** The rows that a player screen lists, laid out as on a phone. */
    static List<TextView> tracks(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.tracks);
        // An exact 320 by 2000 measure and layout make the RecyclerView create its rows; without
        // them getChildCount is 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must be a TextView, or the cast throws.
            rows.add((TextView) list.getChildAt(i));
        }
        return rows;
    }

    /** Collects the local broadcasts of the given actions. */
    static List<Intent> listen(String... actions) {
        reset();
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Broadcasts that carry the default category still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is never unregistered; reset drops the manager instance, so later tests
        // start with no receivers.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The actions of the broadcasts received. */
    static List<String> actions(List<Intent> received) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            String action = intent.getAction();
            // Keeps the text after the last dot, e.g. a PROGRESS action yields "PROGRESS".
            actions.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return actions;
    }
}
