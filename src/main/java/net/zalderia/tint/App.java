/*
 * Application that holds process-wide state in static fields for the activities: filter flags,
 * cache lists, the current cache, search text, credentials and an in-memory cookie jar. It
 * registers itself with the process lifecycle. On each process start it binds to LocationService
 * and, if stored credentials exist, starts a login task. On each stop it starts a logout task and
 * unbinds. The bound service reaches other classes through the static locationService field once
 * the connection reports it.
 */
package net.zalderia.tint;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;

import app.log.Log;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zalderia.tint.cache.GeoCache;
import net.zalderia.tint.tasks.GeopeitusLoginTask;
import net.zalderia.tint.tasks.LogoutTask;

public class App extends Application implements LifecycleObserver {
    public static DisplayMetrics displayMetrics;

    /**
     * Null until onServiceConnected runs after the first bind. Code that reads it sooner gets
     * null.
     */
    public static LocationService locationService;
    private ServiceConnection locationConnection;

    public static boolean showMine;
    public static boolean loggedIn;

    /**
     * Refilled from default shared preferences on every process start. An unset key becomes an
     * empty string, never null.
     */
    public static String username;
    public static String password;

    /**
     * Log-type filters start enabled. The cache-type flags below start false, the default for a
     * boolean field.
     */
    public static boolean 
        showFound = true,
        showNotFound = true,
        showComment = true,
        showMaintenance = true,
        showMaintenanceRequest = true,
        showArchivingRequest = true;

    public static boolean showTraditional;
    public static boolean showMulti;
    public static boolean showUnknown;
    public static boolean showWebcam;
    public static boolean showVirtual;
    public static boolean showEvent;
    public static boolean showLocationless;
    public static boolean showLetterbox;
    public static boolean showWherigo;
    public static boolean showFoundCaches;
    public static boolean showUnavailable;
    public static boolean showArchived;

    public static List<GeoCache> caches   = new ArrayList<>();
    public static List<GeoCache> filteredCaches = new ArrayList<>();
    /**
     * Keyed by an int id.
     */
    public static SparseArray<GeoCache> cachesById = new SparseArray<>();

    public static boolean          hasPendingCache = false;
    public static GeoCache currentCache = null;
    public static boolean          openedMap = false;

    public static String cacheSearchQuery = "";
    public static String searchQuery = "";

    /**
     * Cookies are kept in memory only, one list per url.host() key. Storing under an existing key
     * replaces the old list instead of merging with it.
     */
    public static CookieJar cacheStore = new CookieJar() {
        // Host to cookie list. Cookies are never persisted or expired here. The map lives as long
        // as the process.
        private final HashMap<String, List<Cookie>> entries = new HashMap<>();

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> entry = entries.get(url.host());
            if (entry == null) {
                // A fresh empty list for an unknown host, so callers never get null.
                return new ArrayList<>();
            }

            return entry;
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            entries.put(url.host(), cookies);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The process lifecycle gives a single ON_START when the first activity starts and a
        // single ON_STOP after the last one stops, not one per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Created here, before any ON_START, so onStart and onStop always have a connection object
        // to bind and unbind.
        locationConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                Log.info("onServiceConnected");
                // Assumes the binder comes from LocationService.
                locationService = ((LocationService.LocationBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // locationService keeps its last value after a disconnect.
                Log.info("onServiceDisconnected");
            }
        };

        displayMetrics = getResources().getDisplayMetrics();
        // Size in density-independent pixels. For example, 1080 px / 2.625 density = 411.4.
        float deviceWidth = displayMetrics.widthPixels / displayMetrics.density;
        float deviceHeight = displayMetrics.heightPixels / displayMetrics.density;
        Log.info(deviceWidth + " x " + deviceHeight);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onStart() {
        Log.info("onStart");
        Intent locationIntent = new Intent(this, LocationService.class);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(locationIntent, locationConnection, Context.BIND_AUTO_CREATE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        App.username = prefs.getString("gp_username", "");
        App.password = prefs.getString("gp_password", "");
        // With either value empty, login is skipped. The service bind above has already happened.
        if (App.username.isEmpty() || App.password.isEmpty()) {
            Log.error("geopeitus.ee user or password not set");
            return;
        }

        // The login task runs with the stored username and password as its arguments.
        new GeopeitusLoginTask(getApplicationContext(), null).execute(App.username, App.password);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop() {
        Log.info("onStop");
        // Logging out is queued before unbinding. Every onStop follows an onStart, so this unbind
        // always matches a bind.
        new LogoutTask(getApplicationContext()).execute();
        // Unbinding ends this process's hold on the service started by the bind in onStart.
        unbindService(locationConnection);
    }
}
