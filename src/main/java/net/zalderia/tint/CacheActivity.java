/*
 * Shows the details of App.currentCache in a list filled by CacheDownloadTask, with a search field
 * and a toolbar arrow pointing at the cache. Two sources drive the arrow. updateCacheInfo runs on
 * each local "location-update" broadcast and uses the cache's device bearing when it is positive.
 * Otherwise onSensorChanged fuses accelerometer and magnetometer readings with magnetic
 * declination, at most once a second. Receivers and sensors are registered in onResume and
 * released in onPause. App.locationService must already be bound when a broadcast or sensor event
 * arrives.
 */
package net.zalderia.tint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.Log;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import net.zalderia.tint.cache.CacheDetailAdapter;
import net.zalderia.tint.tasks.CacheDownloadTask;

/**
 * Shows App.currentCache with a compass arrow toward it. App.currentCache must be set before
 * launch, because onCreate dereferences it at once.
 */
public class CacheActivity extends AppCompatActivity implements SensorEventListener {
    /**
     * Public, so CacheDownloadTask, given this activity, can reach the list it fills.
     */
    public CacheDetailAdapter adapter;
    private Toolbar     toolbar;
    private SearchView  searchView;
    private MenuItem    bearingItem;
    /**
     * Time of the last sensor-driven arrow update, in milliseconds. It spaces those updates at
     * least 1000 ms apart.
     */
    private long lastUpdateTime = 0;

            /**
             * Registered only between onResume and onPause, for "location-update" intents. Each
             * one refreshes the distance without touching the list.
             */
            private BroadcastReceiver   locationReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateCacheInfo(false);
                }
            };
    /**
     * Nested into the saved instance state under the key "bundle".
     */
    private Bundle savedState;

    public void updateCacheInfo(boolean updateList) {
        // Recomputes distance and bearing from the service's latest location. The result depends
        // on updateFromLocation handling a null location.
        App.currentCache.updateFromLocation(App.locationService.getLocation());
        toolbar.setSubtitle(App.currentCache.getDistanceLabel());
        float bearing = App.currentCache.getDeviceBearing();
        // A positive getDeviceBearing() drives the arrow here, and then the sensor callbacks
        // return early. Zero or below leaves the arrow to onSensorChanged. The arrow is there
        // once onCreateOptionsMenu has run, and a fix can come first.
        if (bearing > 0 && bearingItem != null) {
            bearingItem.getActionView().setRotation(bearing);
        }

        if (updateList) {
            // Only when the caller asks. Location broadcasts pass false, so the list is not
            // redrawn on every fix.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // While the GPS bearing drives the arrow, accuracy changes are ignored, as in
        // onSensorChanged.
        if (App.currentCache.getDeviceBearing() > 0) {
            return;
        }

        if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) {
            return;
        }

        // Accuracy values not matched below stay red. For example, SENSOR_STATUS_UNRELIABLE falls
        // through to red, and HIGH gives green.
        int compareId = R.color.material_red_600;
        switch (accuracy) {
            case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                compareId = R.color.material_green_600;
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                compareId = R.color.material_lime_600;
                break;
            case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                compareId = R.color.material_amber_600;
                break;
        }
        int compareColor = ContextCompat.getColor(this, compareId);

        Log.info("onAccuracyChanged " + sensor.getName() + " " + accuracy + " " + compareColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String message = "onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ")";
        Log.info(message);
    }

    @Override
    public void onBackPressed() {
        // With a search active, back clears it instead of leaving. setQuery fires
        // onQueryTextChange, which resets App.searchQuery to "" and refilters, and then the view
        // collapses.
        if (!App.searchQuery.isEmpty()) {
            searchView.setQuery("", true);
            searchView.setIconified(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
            case Configuration.ORIENTATION_PORTRAIT:
                // Fills savedState through the override below. Its identity check stops savedState
                // from being put into itself.
                this.onSaveInstanceState(savedState);
                break;
            case Configuration.ORIENTATION_SQUARE:
            case Configuration.ORIENTATION_UNDEFINED:
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh bundle on every creation. Anything stored in an earlier instance is not carried
        // over here.
        savedState = new Bundle();
        setContentView(R.layout.cache_activity);
        toolbar = findViewById(R.id.toolbar);
        // Title, icon and subtitle come straight from App.currentCache.
        toolbar.setNavigationIcon(App.currentCache.type.iconResId);
        toolbar.setTitle(App.currentCache.name);
        toolbar.setSubtitle(App.currentCache.getDistanceLabel());
        setSupportActionBar(toolbar);

        RecyclerView recyclerView = findViewById(R.id.cache_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter exists before CacheDownloadTask starts, so the task has something to fill.
        adapter = new CacheDetailAdapter(this);
        recyclerView.setAdapter(adapter);

        FloatingActionButton mapFab = findViewById(R.id.fab);
        mapFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the shared flag before MapActivity starts, so that activity can read it.
                App.openedMap = true;
                startActivity(new Intent(CacheActivity.this, MapActivity.class));
            }
        });

        // Obtained here because onResume, which registers the listeners, always runs after
        // onCreate.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        new CacheDownloadTask(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cache, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.log_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Lowercased before it is stored, so the adapter's filter gets a query in lower
                // case.
                App.searchQuery = query.toLowerCase();
                adapter.applyFilters();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                App.searchQuery = s.toLowerCase();
                adapter.applyFilters();
                return true;
            }
        });

        // bearingItem stays null until the menu is built, which is why the arrow-update paths
        // check for null.
        bearingItem = menu.findItem(R.id.action_bearing);

        AppCompatImageView compassView = new AppCompatImageView(this);
        compassView.setImageResource(R.drawable.arrow_outline);
        compassView.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimaryInverse));
        // Padding in raw pixels, not dp, on all four sides.
        compassView.setPadding(20, 20, 20, 20);
        bearingItem.setActionView(compassView);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the arrow and titles while the search field is open. onClose restores them
                // from App.currentCache and returns false, so SearchView still collapses itself.
                bearingItem.setVisible(false);
                toolbar.setTitle("");
                toolbar.setSubtitle("");
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                bearingItem.setVisible(true);
                toolbar.setTitle(App.currentCache.name);
                toolbar.setSubtitle(App.currentCache.getDistanceLabel());
                return false;
            }
        });

        return true;
    }

    @Override
    protected void onPause() {
        Log.info("onPause");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        Bundle bundle = state.getBundle("bundle");
    }

    @Override
    protected void onResume() {
        Log.info("onResume");
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("location-update"));
        // Both sensors are needed: getRotationMatrix combines gravity with the magnetic field.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onConfigurationChanged saves into savedState itself, which must not hold itself.
        if (outState != savedState) {
            outState.putBundle("bundle", savedState);
        }
    }

    private SensorManager sensorManager;
    /**
     * Both start at zero, so results before each sensor has reported once are computed from zeros.
     */
    private final float[] gravity = {0f, 0f, 0f};
    private final float[] magneticField = {0f, 0f, 0f};
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    @Override
    public void onSensorChanged(SensorEvent event) {
        long curTime = System.currentTimeMillis();
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Each event updates only its own sensor's array. The other array keeps its last
            // reading.
            System.arraycopy(event.values, 0, gravity, 0, gravity.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magneticField, 0, magneticField.length);
        }
        SensorManager.getRotationMatrix(rotationMatrix, null, gravity, magneticField);
        SensorManager.getOrientation(rotationMatrix, orientation);

        // orientation[0] is the azimuth in radians, -π to π. In degrees that is -180 to 180, moved
        // into 0-360, so -90 becomes 270.
        float bearing = (float) Math.toDegrees(orientation[0]);
        // bearing must be in 0-360
        if (bearing < 0) {
            bearing += 360;
        }
        GeomagneticField geomagneticField;
        final float bearingToDestination;
        float declination = 0;
        Location location = App.locationService.getLocation();
        if (location != null) {
            // Declination at the current position and time, in degrees, positive east. Adding it
            // turns the magnetic heading into a true heading.
            geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), curTime);
            declination = geomagneticField.getDeclination();

            // Degrees east of true north, -180 to 180.
            bearingToDestination = location.bearingTo(App.currentCache.getLocation());
        } else {
            // Without a fix the target is treated as true north, so the arrow shows north.
            bearingToDestination = 0;
        }

        float degrees = bearing + declination;
        // The arrow angle is the target bearing minus the true heading. For example, heading 300 +
        // declination 5 = 305 and a target at 90 give 90 - 305 = -215, which wraps to 145.
        bearing = bearingToDestination - degrees;
        if (bearing <= -180) {
            bearing += 360;
        }

        // The angle is computed on every event, but the arrow is set only when no GPS bearing
        // applies and at least a second has passed. For example, events at 0, 400 and 1100 ms
        // update at 0 and 1100.
        if (App.currentCache.getDeviceBearing() > 0 || curTime - lastUpdateTime < 1000) {
            return;
        }

        lastUpdateTime = curTime;
        Log.info("degrees: " + degrees + ", declination: " + declination + ", bearing to cache: " + bearingToDestination + ", bearing: " + bearing);

        if (bearingItem != null) {
            bearingItem.getActionView().setRotation(bearing);
        }
    }
}
