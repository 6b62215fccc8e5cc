/*
 * Shows caches on a Google map, grouped into clusters, with a circle for location accuracy, a
 * choice of three base layers, a scale bar, and buttons for zoom, follow mode, directions and
 * back. onCreate wires the views and requests the map. onResume restores the saved zoom and layer
 * choice into the chips, and onMapReady later builds the overlays, clustering, camera and circle
 * from those chip states. Between onResume and onPause a local "location-update" broadcast moves
 * the camera while centerOnLocation is set, and refreshes the caches, the open info window and the
 * circle. onPause saves the zoom and layer choice again.
 */
package net.zalderia.tint;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import net.zalderia.tint.cache.GeoCache;
import net.zalderia.tint.tiles.MaaametTileProvider;
import net.zalderia.tint.tiles.OsmTileProvider;

import java.util.Locale;
import java.util.Objects;

import app.log.Log;

/**
 * Implements OnMapReadyCallback for getMapAsync and the camera-move-started listener that ends
 * follow mode.
 */
public class MapActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener {
    // Discrete distances the scale bar displays
    private static final int[] SCALE_STEPS_M = {
            1, 2, 5,
            10, 20, 50,
            100, 200, 500,
            1000, 2000, 5000,
            10000, 20000, 50000
    };

    /**
     * map stays null until onMapReady, so every use from a location broadcast or onPause checks
     * it.
     */
    private GoogleMap map;
    private SharedPreferences prefs;
    private float zoomLevel;
    private FloatingActionButton directionsButton;
    private Circle locationCircle;
    private FloatingActionButton centerLocationButton;
    /**
     * selectedMarker is the marker whose info window was last built. Location updates re-show it
     * to refresh its text.
     */
    private Marker selectedMarker = null;
    /**
     * selectedCache is the cache whose data fills the info window, set by marker clicks and by the
     * renderer.
     */
    private GeoCache selectedCache = null;
    private TileOverlay landBoardOverlay;
    private TileOverlay osmOverlay;
    /**
     * centerOnLocation is true while the camera follows location updates. The center button shows
     * it in green, and grey means off.
     */
    private boolean centerOnLocation;
    private boolean layersExpanded = false;
    private Chip googleChip;
    private Chip landBoardChip;
    private Chip osmChip;
    private View scaleBar;
    private AppCompatTextView scaleBarText;

    /**
     * Builds a JSON map style that shows or hides points of interest and road labels together.
     * Labels are on only for the plain Google layer, so they do not clutter the tile overlays.
     */
    private String buildMapStyle(boolean showLabels) {
        String visibility = showLabels ? "on" : "off";
        return
            "[" +
            "{" +
            "\"featureType\":\"poi\"," +
            "\"stylers\":[" +
            "{" +
            "\"visibility\":\"" + visibility + "\"" +
            "}" +
            "]" +
            "}," +
            "{" +
            "\"featureType\":\"road\"," +
            "\"elementType\":\"labels\"," +
            "\"stylers\":[" +
            "{" +
            "\"visibility\":\"" + visibility + "\"" +
            "}" +
            "]" +
            "}" +
            "]";
    }

    /**
     * Measures how many meters one inch of screen covers (xdpi pixels) along the top edge. It
     * picks the largest step below that distance and sizes the bar to match. Example: xdpi 400
     * spanning 730 m passes 500 but stops at 1000, so the bar is 400 × 500 / 730 ≈ 273 px and
     * reads "500 m". map, scaleBar and scaleBarText must already be set, which happens in
     * onMapReady.
     */
    private void updateScaleBar() {
        float widthPixels = App.displayMetrics.xdpi;
        Projection projection = map.getProjection();
        LatLng left = projection.fromScreenLocation(new Point(0, 0));
        Location leftLoc = new Location("");
        leftLoc.setLatitude(left.latitude);
        leftLoc.setLongitude(left.longitude);
        LatLng right = projection.fromScreenLocation(new Point((int)widthPixels, 0));
        Location rightLoc = new Location("");
        rightLoc.setLatitude(right.latitude);
        rightLoc.setLongitude(right.longitude);
        // distanceTo gives the geodesic distance between the two projected corners, so the scale
        // matches the latitude on screen.
        float widthMeters = leftLoc.distanceTo(rightLoc);
        int scaleSizeMeters = SCALE_STEPS_M[0];
        // The steps ascend, so the loop stops at the first step not below widthMeters. At 2 m or
        // less the bar stays at 1 m, and beyond 50 km it stays at 50000.
        for (int i = 1; i < SCALE_STEPS_M.length; ++i) {
            if (widthMeters > SCALE_STEPS_M[i]) {
                scaleSizeMeters = SCALE_STEPS_M[i];
            } else {
                break;
            }
        }
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) scaleBar.getLayoutParams();
        layoutParams.width = (int)(widthPixels * scaleSizeMeters / widthMeters);
        scaleBar.setLayoutParams(layoutParams);
        // Every step of 1000 or more is a whole multiple of 1000, so integer division shows exact
        // kilometres.
        String scaleBarDistance =
            scaleSizeMeters >= 1000 ?
            String.format(Locale.getDefault(), "%d km", scaleSizeMeters / 1000) :
            String.format(Locale.getDefault(), "%d m", scaleSizeMeters);
        scaleBarText.setText(scaleBarDistance);
        // The bar is light over the land board tiles and dark on the other layers.
        int color =
            ContextCompat.getColor(
                this,
                landBoardChip.isChecked() ? R.color.material_gray_050 : R.color.material_gray_900);
        scaleBar.setBackgroundColor(color);
        scaleBarText.setTextColor(color);
    }

    /**
     * Draws each cache as a coloured pin and opens the info window of the cache the map was opened
     * for.
     */
    class CacheClusterRenderer extends DefaultClusterRenderer<GeoCache> {

        CacheClusterRenderer(Context context, GoogleMap map, ClusterManager<GeoCache> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onClusterItemRendered(GeoCache cache, Marker marker) {
            super.onClusterItemRendered(cache, marker);
            // Compares by reference with App.currentCache. selectedCache is set before
            // showInfoWindow because MarkerInfoAdapter reads it to fill the window.
            if (cache == App.currentCache) {
                selectedCache = cache;
                marker.showInfoWindow();
            }
        }

        @Override
        protected void onBeforeClusterItemRendered(GeoCache cache, MarkerOptions markerOptions) {
            // Marker hue in degrees: 240 for own caches, otherwise 120 if found, otherwise 0.
            // Ownership is checked first.
            markerOptions.icon(
                BitmapDescriptorFactory.defaultMarker(
                    cache.ownCache ? 240 :
                    cache.found ? 120 :
                    0));
        }
    }

    /**
     * Inflates one view and reuses it for every info window. The view is filled from selectedCache
     * rather than from the marker argument, so selectedCache must be set before any window opens.
     */
    class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {
        private View view;
        private AppCompatImageView iconView;
        private AppCompatTextView titleView;
        private AppCompatTextView snippetView;

        @SuppressLint("InflateParams")
        MarkerInfoAdapter() {
            // Inflated with no parent because the map draws the view itself; this is the reason
            // for the lint suppression.
            view = getLayoutInflater().inflate(R.layout.map_marker_info_window, null);
            iconView = view.findViewById(R.id.icon);
            titleView = view.findViewById(R.id.title);
            snippetView = view.findViewById(R.id.snippet);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Stored so that location updates can call showInfoWindow on it again and rebuild this
            // view.
            selectedMarker = marker;
            iconView.setImageResource(selectedCache.type.iconResId);
            titleView.setText(selectedCache.getTitle());
            snippetView.setText(selectedCache.getSnippet());
            return view;
        }

        /**
         * Returns null, but getInfoWindow never returns null, so the map does not ask for contents
         * and the whole custom window is drawn.
         */
        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Gestures and map-initiated animations, such as a marker click centring the map, end
        // follow mode. Camera moves the app itself starts count as developer animations, so they
        // keep it.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE
                || reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
            centerOnLocation = false;
            if (centerLocationButton != null) {
                centerLocationButton.setColorFilter(
                    ContextCompat.getColor(this, R.color.material_gray_050));
            }
        }
    }

    /**
     * Runs once the fragment's map exists and builds everything that needs it. It reads the chip
     * states and zoomLevel that onResume set.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.info("map ready");

        map = googleMap;

        map.setMapStyle(
            new MapStyleOptions(
                buildMapStyle(!landBoardChip.isChecked() && !osmChip.isChecked())));

        // Both tile overlays are always added, and switching layers only toggles their visibility.
        landBoardOverlay =
            map.addTileOverlay(
                new TileOverlayOptions().tileProvider(
                    new MaaametTileProvider(getFilesDir())));
        landBoardOverlay.setVisible(landBoardChip.isChecked());

        osmOverlay =
            map.addTileOverlay(
                new TileOverlayOptions().tileProvider(
                    new OsmTileProvider(getFilesDir())));
        osmOverlay.setVisible(osmChip.isChecked());

        UiSettings settings = map.getUiSettings();
        // The map's own location and zoom buttons are off because this activity supplies its own.
        settings.setMyLocationButtonEnabled(false);
        settings.setZoomControlsEnabled(false);

        map.setMinZoomPreference(7f);
        // The OSM layer is capped at zoom 19, the others at 21. The chip listeners change this cap
        // again when the layer changes.
        map.setMaxZoomPreference(osmChip.isChecked() ? 19f : 21f);
        try {
            // Without location permission this throws SecurityException. The exception is logged
            // so the map still loads without the location dot.
            map.setMyLocationEnabled(true);
        } catch (SecurityException exception) {
            Log.warn(exception);
        }
        map.setOnCameraMoveStartedListener(this);

        // Declared final so the marker click listener below can use it. Caches are added once from
        // App.filteredCaches, so later changes to that list do not reach this map.
        final ClusterManager<GeoCache> clusterManager = new ClusterManager<>(this, map);

        for (GeoCache cache : App.filteredCaches) {
            clusterManager.addItem(cache);
        }

        clusterManager.setRenderer(new CacheClusterRenderer(this, map, clusterManager));

        clusterManager.setAnimation(false);

        // Returning false leaves the click unconsumed, so the map still centres on the marker and
        // opens its info window, which uses the selectedCache set here.
        clusterManager.setOnClusterItemClickListener(
            new ClusterManager.OnClusterItemClickListener<GeoCache>() {
                @Override
                public boolean onClusterItemClick(GeoCache clickedCache) {
                    selectedCache = clickedCache;
                    return false;
                }
            });

        // Tapping an info window makes its cache current and opens its detail screen.
        clusterManager.setOnClusterItemInfoWindowClickListener(
            new ClusterManager.OnClusterItemInfoWindowClickListener<GeoCache>() {
                @Override
                public void onClusterItemInfoWindowClick(GeoCache clickedCache) {
                    App.currentCache = clickedCache;
                    startActivity(new Intent(MapActivity.this, CacheActivity.class));
                }
            });

        // The adapter goes on the marker collection. It takes effect because the map's adapter is
        // the marker manager, which passes each request on to that collection.
        clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new MarkerInfoAdapter());

        // The cluster manager re-clusters when the camera comes to rest.
        map.setOnCameraIdleListener(clusterManager);

        // Wraps the cluster manager's click handling to also show the directions button, and
        // passes its return value through.
        map.setOnMarkerClickListener(
            new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    directionsButton.show();
                    return clusterManager.onMarkerClick(marker);
                }
            });

        map.setOnInfoWindowClickListener(clusterManager);

        // Closing an info window hides the directions button again, so the button is shown only
        // while a window is open.
        map.setOnInfoWindowCloseListener(
            new GoogleMap.OnInfoWindowCloseListener() {
                @Override
                public void onInfoWindowClose(Marker marker) {
                    directionsButton.hide();
                }
            });

        map.setInfoWindowAdapter(clusterManager.getMarkerManager());

        // Opened for a specific cache, the map starts on that cache with follow mode off and the
        // button grey, matching the centerOnLocation set in onCreate. Otherwise it starts on the
        // user's location with follow mode on and the button green.
        if (App.openedMap) {
            if (centerLocationButton != null) {
                centerLocationButton.setColorFilter(
                    ContextCompat.getColor(this, R.color.material_gray_050));
            }
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(App.currentCache.getLatLng(), zoomLevel));
        } else {
            if (centerLocationButton != null) {
                centerLocationButton.setColorFilter(
                    ContextCompat.getColor(this, R.color.material_green_600));
            }
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(App.locationService.getLatLng(), zoomLevel));
        }

        // Converts a 2 dp stroke to pixels for the current display.
        float locationCircleStroke = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2, App.displayMetrics);

        // zIndex 1 draws the circle above tiles and shapes at the default index. Its radius is set
        // from the accuracy at the end of this method.
        locationCircle = map.addCircle(
            new CircleOptions()
                .center(App.locationService.getLatLng())
                .strokeWidth(locationCircleStroke)
                .strokeColor(ContextCompat.getColor(this, R.color.material_blue_600))
                .visible(true)
                .zIndex(1f));

        // The scale bar views are looked up only here, so updateScaleBar cannot run before
        // onMapReady.
        scaleBar = findViewById(R.id.scale_bar);
        scaleBarText = findViewById(R.id.scale_bar_text);

        map.setOnCameraMoveListener(
            new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    updateScaleBar();
                }
            });

        // Delay scale bar update at start of activity
        new Handler().postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    updateScaleBar();
                    scaleBar.setVisibility(View.VISIBLE);
                    scaleBarText.setVisibility(View.VISIBLE);
                }
            }, 1000);

        locationCircle.setRadius(App.locationService.getAccuracy());
    }

    /**
     * Sets up views and click listeners and starts the asynchronous map request. Chip fields are
     * read by the listeners only when they are clicked, by which point all of them are assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.map_activity);

        // Activity-private preferences, separate from the default preferences used by the settings
        // screen.
        prefs = getPreferences(MODE_PRIVATE);

        // requireNonNull fails fast if the layout has no map fragment. getMapAsync later calls
        // onMapReady on this activity.
        Objects.requireNonNull((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        centerOnLocation = !App.openedMap;

        centerLocationButton = findViewById(R.id.center_location);
        // Toggles follow mode and animates to the current location either way. This is a developer
        // animation, so onCameraMoveStarted does not cancel the mode just set.
        centerLocationButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    centerOnLocation = !centerOnLocation;
                    centerLocationButton.setColorFilter(
                        ContextCompat.getColor(
                            MapActivity.this,
                            centerOnLocation ? R.color.material_green_600 : R.color.material_gray_050));
                    map.animateCamera(CameraUpdateFactory.newLatLng(App.locationService.getLatLng()));
                }
            });

        FloatingActionButton chooseLayers = findViewById(R.id.choose_layers);
        chooseLayers.setOnClickListener(
            new View.OnClickListener() {
                @Override
                @SuppressLint("RestrictedApi")
                public void onClick(View v) {
                    // Expanding sets the chips transparent and visible before animating, so they
                    // fade in from nothing. They slide down one, two and three button heights to
                    // stack below the button.
                    layersExpanded = !layersExpanded;
                    if (layersExpanded) {
                        googleChip.setAlpha(0f);
                        landBoardChip.setAlpha(0f);
                        osmChip.setAlpha(0f);
                        googleChip.setVisibility(View.VISIBLE);
                        landBoardChip.setVisibility(View.VISIBLE);
                        osmChip.setVisibility(View.VISIBLE);
                        googleChip.animate().translationY(1f * v.getMeasuredHeight()).alpha(1f);
                        landBoardChip.animate().translationY(2f * v.getMeasuredHeight()).alpha(1f);
                        osmChip.animate().translationY(3f * v.getMeasuredHeight()).alpha(1f);
                    } else {
                        // Collapsing slides the chips back and fades them out, and sets them GONE
                        // only when each animation ends, so they stop taking taps without
                        // vanishing mid-fade.
                        googleChip.animate()
                            .translationY(0)
                            .alpha(0f)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    googleChip.setVisibility(View.GONE);
                                }
                            });
                        landBoardChip.animate()
                            .translationY(0)
                            .alpha(0f)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    landBoardChip.setVisibility(View.GONE);
                                }
                            });
                        osmChip.animate()
                            .translationY(0)
                            .alpha(0f)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    osmChip.setVisibility(View.GONE);
                                }
                            });
                    }
                }
            });

        googleChip = findViewById(R.id.google_chip);
        // The three chip listeners keep exactly one chip checked. Each also sets the label style,
        // zoom cap and overlay visibility for its layer, then redraws the scale bar, whose colour
        // depends on landBoardChip.
        googleChip.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    googleChip.setChecked(true);
                    landBoardChip.setChecked(false);
                    osmChip.setChecked(false);
                    map.setMapStyle(new MapStyleOptions(buildMapStyle(true)));
                    map.setMaxZoomPreference(21f);
                    landBoardOverlay.setVisible(false);
                    osmOverlay.setVisible(false);
                    updateScaleBar();
                }
            });

        landBoardChip = findViewById(R.id.land_board_chip);
        landBoardChip.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    googleChip.setChecked(false);
                    landBoardChip.setChecked(true);
                    osmChip.setChecked(false);
                    map.setMapStyle(new MapStyleOptions(buildMapStyle(false)));
                    map.setMaxZoomPreference(21f);
                    landBoardOverlay.setVisible(true);
                    osmOverlay.setVisible(false);
                    updateScaleBar();
                }
            });

        osmChip = findViewById(R.id.osm_chip);
        osmChip.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    googleChip.setChecked(false);
                    landBoardChip.setChecked(false);
                    osmChip.setChecked(true);
                    map.setMapStyle(new MapStyleOptions(buildMapStyle(false)));
                    map.setMaxZoomPreference(19f);
                    landBoardOverlay.setVisible(false);
                    osmOverlay.setVisible(true);
                    updateScaleBar();
                }
            });

        directionsButton = findViewById(R.id.directions);
        // Prefers the cache the map was opened for and falls back to the last selected marker. The
        // request is a Google Maps navigation intent to that point, restricted to the Google Maps
        // package.
        directionsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GeoCache cache = App.currentCache;
                        if (cache == null) {
                            cache = selectedCache;
                        }
                        if (cache != null) {
                            Uri request = Uri.parse(
                                    "google.navigation:q=" +
                                            cache.getLocation().getLatitude() + "," +
                                            cache.getLocation().getLongitude()
                            );
                            Intent intent = new Intent(Intent.ACTION_VIEW, request);
                            intent.setPackage("com.google.android.apps.maps");
                            startActivity(intent);
                        }
                    }
                });
        // The directions button starts visible only when the map was opened for a cache. Otherwise
        // it appears with an info window.
        if (App.openedMap) {
            directionsButton.show();
        } else {
            directionsButton.hide();
        }

        FloatingActionButton zoomInButton = findViewById(R.id.zoom_in);
        zoomInButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        map.animateCamera(CameraUpdateFactory.zoomIn());
                    }
                });

        FloatingActionButton zoomOutButton = findViewById(R.id.zoom_out);
        zoomOutButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        map.animateCamera(CameraUpdateFactory.zoomOut());
                    }
                });

        FloatingActionButton backButton = findViewById(R.id.back);
        // The back button is shown only in landscape.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            backButton.show();
        } else {
            backButton.hide();
        }
        backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
    }

    /**
     * Handles each "location-update" broadcast. It is registered only between onResume and
     * onPause.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.info("location update");

            // A fix can come before onMapReady, which then places the camera and the circle.
            if (centerOnLocation && map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLng(App.locationService.getLatLng()));
            }

            // Every cache in App.caches is updated, not just those shown on the map.
            for (GeoCache cache : App.caches) {
                cache.updateFromLocation(App.locationService.getLocation());
            }

            // Showing the window again makes the map call getInfoWindow, which refills the text
            // from selectedCache after the update above.
            if (selectedMarker != null && selectedMarker.isInfoWindowShown()) {
                selectedMarker.showInfoWindow();
            }

            // The circle is null until onMapReady creates it.
            if (locationCircle != null) {
                locationCircle.setCenter(App.locationService.getLatLng());
                locationCircle.setRadius(App.locationService.getAccuracy());
            }
        }
    };

    @Override
    protected void onPause() {
        Log.info("onPause");
        super.onPause();
        // Unregistering here pairs with the registration in onResume, so no broadcast arrives
        // while the activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        SharedPreferences.Editor editor = prefs.edit();
        // Before onMapReady there is no camera, and the saved zoom stays.
        if (map != null) {
            editor.putFloat("mapZoom", map.getCameraPosition().zoom);
        }
        // The Google layer is not stored. It is implied when both saved flags are false.
        editor.putBoolean("showLandBoard", landBoardChip.isChecked());
        editor.putBoolean("showOsm", osmChip.isChecked());
        editor.apply();
    }

    @Override
    protected void onResume() {
        Log.info("onResume");
        // Registered before the map may be ready, which is why the receiver checks map and
        // locationCircle for null.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                locationReceiver, new IntentFilter("location-update"));
        // The zoom defaults to 17 when none has been saved. onMapReady uses it for the first
        // camera position.
        zoomLevel = prefs.getFloat("mapZoom", 17.0f);
        boolean showLandBoard = prefs.getBoolean("showLandBoard", false);
        boolean showOsm = prefs.getBoolean("showOsm", false);
        // The Google chip is checked when neither other layer was saved.
        googleChip.setChecked(!showLandBoard && !showOsm);
        landBoardChip.setChecked(showLandBoard);
        osmChip.setChecked(showOsm);
        super.onResume();
    }
}
