package net.zalderia.tint;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.preference.PreferenceManager;

import com.google.android.material.button.MaterialButton;

import com.squareup.picasso.PicassoProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import net.zalderia.tint.tasks.GeopeitusDownloadTask;
import net.zalderia.tint.tasks.GeopeitusLoginTask;

import okhttp3.HttpUrl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the parts of a device that Robolectric leaves out, for the start and the tests: the
 * network (the stand-in site of stubs/site, as a child process), a fresh process (App's statics,
 * the process lifecycle), the manifest's providers, the system's binding of LocationService,
 * activities brought to the front and back as the system does, and time passing while background
 * work ends. It decides nothing that the app decides.
 */
public final class Host {
    private static App previousApp;
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static PausedExecutorService background;
    public static final List<Intent> outside = new ArrayList<>();
    private static boolean away;

    private Host() {
    }

    /** Brings up the site and a fresh process of the app; returns the service that App binds. */
    public static LocationService start() {
        site();
        App app = (App) RuntimeEnvironment.getApplication();
        if (previousApp != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(previousApp);
        }
        previousApp = app;
        stack.clear();
        outside.clear();
        away = false;
        App.caches = new ArrayList<>();
        App.filteredCaches = new ArrayList<>();
        App.cachesById = new SparseArray<>();
        App.hasPendingCache = false;
        App.currentCache = null;
        App.openedMap = false;
        App.cacheSearchQuery = "";
        App.searchQuery = "";
        App.locationService = null;
        App.loggedIn = false;
        App.showFound = App.showNotFound = App.showComment = App.showMaintenance = true;
        App.showMaintenanceRequest = App.showArchivingRequest = true;
        App.cacheStore.saveFromResponse(HttpUrl.get("https://www.geopeitus.ee/"), new ArrayList<>());

        try {
            // once per process in the library; this is a new process
            Field initialized = Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
            initialized.setAccessible(true);
            ((AtomicBoolean) initialized.get(null)).set(false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        LocationService service = Robolectric.setupService(LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), service.onBind(null));
        return service;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * What Settings does before a first list: the account saved in the default preferences, and
     * the site's export written to files/gp.gpx by the app's own login and download tasks.
     */
    public static void export(String user, String password) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("gp_username", user).putString("gp_password", password).commit();
        new GeopeitusLoginTask(app(), null).execute(user, password);
        settle();
        MaterialButton button = new MaterialButton(new ContextThemeWrapper(app(), R.style.AppTheme));
        new GeopeitusDownloadTask(app(), button).execute();
        settle();
        Reference.reachabilityFence(button);
        if (!new File(app().getFilesDir(), "gp.gpx").exists()) {
            throw new IllegalStateException("no export for " + user);
        }
    }

    /**
     * A new process with location granted, after juku's export, the list's chips of a previous run
     * switched on (their preference keys).
     */
    public static void exported(String... chipsOn) {
        grantLocation();
        start();
        export("juku", "kala123");
        SharedPreferences.Editor chips = app().getSharedPreferences("ListActivity", Context.MODE_PRIVATE).edit();
        for (String chip : chipsOn) {
            chips.putBoolean(chip, true);
        }
        chips.commit();
    }

    /** The launcher activity of the manifest, started as the launcher starts it. */
    public static Activity launch() {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Starts the activity of the intent in front of the current one, as the system does. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) {
        ActivityController<? extends Activity> below = stack.isEmpty() || away ? null : stack.get(stack.size() - 1);
        away = false;
        if (below != null) {
            below.pause();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below != null) {
            below.stop();
        }
        settle();
        return front();
    }

    /**
     * Brings each of the app's own activities that it asked for to the front, in turn; intents for
     * other apps and the system (permission requests, browser, navigation) are kept in outside.
     * Returns the front activity.
     */
    public static Activity follow() {
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                launch(next);
            } else {
                outside.add(next);
            }
        }
        return front();
    }

    public static Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Presses Back on the front activity; a finished one goes and the one below comes back. */
    public static Activity back() {
        front().onBackPressed();
        settle();
        if (front().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().resume();
            }
        }
        settle();
        return front();
    }

    /** The user leaves the app: the front activity stops, and the process lifecycle follows. */
    public static void leave() {
        if (background == null || away) {
            return;
        }
        away = true;
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        settle();
    }

    /** The device turns: the activity in front is made anew for the other orientation, as the system does. */
    public static Activity turn() {
        Configuration turned = new Configuration(app().getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        stack.get(stack.size() - 1).configurationChange(turned).visible();
        settle();
        return front();
    }

    /** The user comes back to the app that they left. */
    public static Activity comeBack() {
        away = false;
        stack.get(stack.size() - 1).restart().resume();
        settle();
        return front();
    }

    /** A new fix of the device's GPS, a second after the one before. */
    public static void moveTo(double latitude, double longitude, float accuracy) {
        moveTo(latitude, longitude, accuracy, 0);
    }

    /** A new fix of the device's GPS, a second after the one before, heading the given way. */
    public static void moveTo(double latitude, double longitude, float accuracy, float bearing) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(LocationManager.class)).simulateLocation(location);
        settle();
    }

    /** Runs the main looper's due work once, then the AsyncTasks' background work that is waiting. */
    public static void step() {
        shadowOf(Looper.getMainLooper()).idle();
        background.runAll();
    }

    /** Lets the main looper and the AsyncTasks' background work run until nothing is left. */
    public static void settle() {
        await(() -> !background.hasQueuedTasks() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Lets the app run, time passing, until the condition holds (Picasso's own threads too). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts that the shown views of the activity in front hold, in layout order. */
    public static List<String> screen() {
        List<String> texts = new ArrayList<>();
        collect(front().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText && ((EditText) view).getText().length() == 0 && ((EditText) view).getHint() != null) {
            texts.add("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Starts the stand-in site once for this JVM, and ends it with the JVM. */
    private static void site() {
        if (System.getProperty("site.pid") != null) {
            return;
        }
        String dir = System.getProperty("site.dir");
        try {
            Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                    dir + "/Site.java", System.getProperty("site.keystore"), "stand-in", dir)
                    .redirectErrorStream(true).start();
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = output.readLine();
            if (!"ready".equals(line)) {
                process.destroy();
                throw new IllegalStateException("the stand-in site did not start: " + line);
            }
            Thread echo = new Thread(() -> output.lines().forEach(System.err::println));
            echo.setDaemon(true);
            echo.start();
            System.setProperty("site.pid", String.valueOf(process.pid()));
            Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.of(process.pid()).ifPresent(ProcessHandle::destroy)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
