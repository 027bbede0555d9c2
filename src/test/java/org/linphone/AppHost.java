package org.linphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.linphone.newstyle.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the device's part for the app under Robolectric, which only records what the app starts:
 * it creates and starts each service and activity the app asks for (keeping a back stack and the
 * manifest's launch modes), destroys those that finish or stop, and runs the main looper while
 * the app's background threads work, until nothing new has started for two seconds: then the
 * app waits for the user. AppStart and the tests' AppFixture use it.
 */
public final class AppHost {
    /** Each step runs 100 ms of the main looper's time while background threads get 50 ms. */
    private static final long STEP_MS = 100;
    private static final int QUIET_STEPS = 20;

    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private static int startId;
    private static final Map<Service, Integer> lastStartIds = new HashMap<>();

    private AppHost() {
    }

    /**
     * Starts LaunchActivity with the launcher intent, carrying data (a tel:, sip: or https link)
     * when given, and runs the app; returns the screen that waits for the user.
     */
    public static Activity launch(String data, Consumer<Activity> onScreen) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LaunchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (data != null && !data.isEmpty()) launcher.setData(Uri.parse(data));
        app.startActivity(launcher);
        return run(onScreen);
    }

    /** Runs the app until it waits for the user; onScreen (may be null) sees each screen that opens. */
    public static Activity run(Consumer<Activity> onScreen) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int quiet = 0; quiet < QUIET_STEPS; quiet++) {
            for (Intent intent; (intent = app.getNextStartedService()) != null; quiet = 0) startService(intent);
            for (Intent intent; (intent = app.getNextStoppedService()) != null; ) stopService(intent.getComponent().getClassName());
            closeSelfStopped();
            for (Intent intent; (intent = app.getNextStartedActivity()) != null; quiet = 0) startActivity(intent, onScreen);
            closeFinished();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            try {
                Thread.sleep(STEP_MS / 2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return top() == null ? null : top().get();
    }

    /** Destroys the activities and services still running, so that the next run starts afresh. */
    public static void stopAll() {
        while (!stack.isEmpty()) stack.remove(stack.size() - 1).close();
        for (ServiceController<? extends Service> service : services) service.destroy();
        services.clear();
        lastStartIds.clear();
    }

    private static ActivityController<? extends Activity> top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private static void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> running = find(name);
        if (running == null) {
            running = Robolectric.buildService(load(name).asSubclass(Service.class), intent).create();
            services.add(running);
        }
        running.withIntent(intent).startCommand(0, ++startId);
        lastStartIds.put(running.get(), startId);
    }

    private static void stopService(String name) {
        ServiceController<? extends Service> running = find(name);
        if (running != null) {
            services.remove(running);
            lastStartIds.remove(running.get());
            running.destroy();
        }
    }

    private static ServiceController<? extends Service> find(String name) {
        for (ServiceController<? extends Service> service : services) {
            if (service.get().getClass().getName().equals(name)) return service;
        }
        return null;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A live instance is reused for singleTask and CLEAR_TOP (clearing what is above it),
     * REORDER_TO_FRONT (moving it up) and singleTop or SINGLE_TOP (when on top); else a new one
     * goes on top of the stack.
     */
    private static void startActivity(Intent intent, Consumer<Activity> onScreen) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        if (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName)) {
            System.out.println("(outside the app) " + intent);
            return;
        }
        ActivityInfo info = resolved.activityInfo;
        int flags = intent.getFlags();
        ActivityController<? extends Activity> existing = null;
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass().getName().equals(info.name) && !c.get().isFinishing()) existing = c;
        }
        boolean clearTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (existing != null && (clearTop || (flags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 || singleTop && existing == top())) {
            if (existing != top()) {
                top().pause().stop();
                while (clearTop && top() != existing) stack.remove(stack.size() - 1).close();
                stack.remove(existing);
                stack.add(existing);
                existing.restart().newIntent(intent).resume();
            } else {
                existing.pause().newIntent(intent).resume();
            }
            return;
        }
        ActivityController<? extends Activity> below = top();
        if (below != null) below.pause();
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(load(info.name).asSubclass(Activity.class), intent);
        stack.add(opened);
        opened.create();
        if (!opened.get().isFinishing()) opened.start().postCreate(null).resume().visible();
        if (below != null) below.stop();
        shadowOf(Looper.getMainLooper()).idle();
        if (onScreen != null && !opened.get().isFinishing()) onScreen.accept(opened.get());
    }

    /** Destroys finished activities; the one below the top comes back first, with the top's result. */
    private static void closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            ActivityController<? extends Activity> closing = stack.remove(i);
            Activity done = closing.get();
            // As on a device, the one below resumes before the finished one stops and is destroyed.
            if (wasTop && top() != null && !top().get().isFinishing()) {
                top().restart();
                shadowOf(top().get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                top().resume();
            }
            closing.close();
        }
    }

    /** Destroys the services that stopped themselves, before the activities started since then open, as a device does. */
    private static void closeSelfStopped() {
        for (Iterator<ServiceController<? extends Service>> it = services.iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            // As on a device, stopSelf(id) stops only after the latest start (an IntentService
            // calls it after each of its queued intents).
            int stopId = shadowOf(service.get()).getStopSelfId();
            if (shadowOf(service.get()).isStoppedBySelf()
                    && (stopId == 0 || stopId == lastStartIds.get(service.get()))) {
                it.remove();
                lastStartIds.remove(service.get());
                service.destroy();
            }
        }
    }
}
