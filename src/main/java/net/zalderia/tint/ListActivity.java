/*
 * Shows the list of geocaches with a backdrop of filter chips and a search field, filling the
 * shared App cache collections by parsing a GPX file from app storage. On resume it parses the
 * file when nothing is loaded or a new file is pending, and it registers for local
 * "location-update" broadcasts that refresh cache distances and re-sort the filtered list. Filter
 * flags and the search query are static fields on App. Each chip click or query change writes one
 * of them and asks the adapter to refilter, passing the shared count view. The filter flags are
 * read from this activity's preferences in onCreate and written back in onPause.
 */
package net.zalderia.tint;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.xmlpull.v1.XmlPullParserException;

import app.log.Log;

import net.zalderia.tint.cache.GeoCache;
import net.zalderia.tint.list.CacheListAdapter;
import net.zalderia.tint.list.GpxParser;

public class ListActivity extends AppCompatActivity {
    /**
     * Created in onCreate before restoreFilters runs; the chip listeners, the search listeners and
     * loadCaches all call into it.
     */
    private CacheListAdapter adapter;
    /**
     * Set only in onCreateOptionsMenu, so it stays null until the options menu exists, which is
     * why onResume checks it.
     */
    private SearchView searchView;
    private Toolbar toolbar;
    /**
     * Looked up in restoreFilters and passed to every applyFilter call, so the search, chip and
     * load paths all report to the same view.
     */
    private AppCompatTextView cacheCountView;
    /**
     * This activity's own preferences file, read by restoreFilters and written in onPause under
     * the same keys.
     */
    private SharedPreferences preferences;

    /**
     * Registered in onResume and unregistered in onPause, so distances refresh only while the list
     * is in front. The position is read from the service, not from the intent.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDistances(App.locationService.getLocation());
        }
    };

    /**
     * Recomputes each cache's data from the new location, then sorts App.filteredCaches by
     * GeoCache's natural order and redraws every row. App.caches itself is not re-sorted. Returns
     * early when no caches are loaded, so a broadcast before the first parse does nothing.
     */
    private void updateDistances(Location location) {
        if (App.caches == null || App.caches.size() <= 0) return;

        Log.info("updating distances ...");
        // All caches are updated, not only the visible ones, so a cache that a later filter change
        // shows again already has current data.
        for (GeoCache cache : App.caches) {
            cache.updateFromLocation(location);
        }
        Collections.sort(App.filteredCaches);
        adapter.notifyDataSetChanged();
        Log.info("distances updated");
    }

    /**
     * True while the backdrop filter menu is revealed. The toolbar navigation button toggles it,
     * and the app bar offset listener reads it.
     */
    private boolean menuOpen = false;

    /**
     * Loads each filter flag from preferences into App, then sets the matching chip's checked
     * state and gives it a listener that writes the flag back and refilters. By default,
     * traditional, multi and unknown caches are shown; the other types and the found, unavailable,
     * archived and own caches are hidden.
     */
    private void restoreFilters() {
        App.showTraditional = preferences.getBoolean("showTraditional", true);
        App.showMulti = preferences.getBoolean("showMulti", true);
        App.showUnknown = preferences.getBoolean("showUnknown", true);
        App.showWebcam = preferences.getBoolean("showWebcam", false);
        App.showVirtual = preferences.getBoolean("showVirtual", false);
        App.showEvent = preferences.getBoolean("showEvent", false);
        App.showLocationless = preferences.getBoolean("showLocationless", false);
        App.showLetterbox = preferences.getBoolean("showLetterbox", false);
        App.showWherigo = preferences.getBoolean("showWherigo", false);
        // The key here is "showFound", not the field name; onPause writes the same key.
        App.showFoundCaches = preferences.getBoolean("showFound", false);
        App.showUnavailable = preferences.getBoolean("showUnavailable", false);
        App.showArchived = preferences.getBoolean("showArchived", false);
        App.showMine = preferences.getBoolean("showMine", false);

        ChipGroup chipGroup = (ChipGroup) findViewById(R.id.backdrop_menu);
        cacheCountView = (AppCompatTextView)chipGroup.findViewById(R.id.filter_cache_count);

        final Chip chipTraditional = (Chip)chipGroup.findViewById(R.id.filter_traditional);
        chipTraditional.setChecked(App.showTraditional);
        // By the time the listener runs, the click has already toggled the chip, so isChecked
        // gives the new state. Every chip below follows this same store-and-refilter pattern.
        chipTraditional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.showTraditional = ((Chip)v).isChecked();
                adapter.applyFilter(cacheCountView);
            }
        });
        final Chip chipMulti = (Chip)chipGroup.findViewById(R.id.filter_multi);
        chipMulti.setChecked(App.showMulti);
        chipMulti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.showMulti = ((Chip)v).isChecked();
                adapter.applyFilter(cacheCountView);
            }
        });
        final Chip chipUnknown = (Chip)chipGroup.findViewById(R.id.filter_unknown);
        chipUnknown.setChecked(App.showUnknown);
        chipUnknown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.showUnknown = ((Chip)v).isChecked();
                adapter.applyFilter(cacheCountView);
            }
        });
        final Chip chipWebcam = (Chip)chipGroup.findViewById(R.id.filter_webcam);
        chipWebcam.setChecked(App.showWebcam);
        chipWebcam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.showWebcam = ((Chip)v).isChecked();
                adapter.applyFilter(cacheCountView);
            }
        });
        final Chip chipVirtual = (Chip)chipGroup.findViewById(R.id.filter_virtual);
        chipVirtual.setChecked(App.showVirtual);
        chipVirtual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.showVirtual = ((Chip)v).isChecked();
                adapter.applyFilter(cacheCountView);
            }
        });
        final Chip chipEvent = (Chip)chipGroup.findViewById(R.id.filter_event);
        chipEvent.setChecked(App.showEvent);
        chipEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.showEvent = ((Chip)v).isChecked();
                adapter.applyFilter(cacheCountView);
            }
        });
        final Chip chipLocationless = (Chip)chipGroup.findViewById(R.id.filter_locationless);
        chipLocationless.setChecked(App.showLocationless);
        chipLocationless.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.showLocationless = ((Chip)v).isChecked();
                adapter.applyFilter(cacheCountView);
            }
        });
        final Chip chipLetterbox = (Chip)chipGroup.findViewById(R.id.filter_letterbox);
        chipLetterbox.setChecked(App.showLetterbox);
        chipLetterbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.showLetterbox = ((Chip)v).isChecked();
                adapter.applyFilter(cacheCountView);
            }
        });
        final Chip chipWherigo = (Chip)chipGroup.findViewById(R.id.filter_wherigo);
        chipWherigo.setChecked(App.showWherigo);
        chipWherigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.showWherigo = ((Chip)v).isChecked();
                adapter.applyFilter(cacheCountView);
            }
        });
        final Chip chipFound = (Chip)chipGroup.findViewById(R.id.filter_found);
        chipFound.setChecked(App.showFoundCaches);
        chipFound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.showFoundCaches = ((Chip)v).isChecked();
                adapter.applyFilter(cacheCountView);
            }
        });
        final Chip chipUnavailable = (Chip)chipGroup.findViewById(R.id.filter_unavailable);
        chipUnavailable.setChecked(App.showUnavailable);
        chipUnavailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.showUnavailable = ((Chip)v).isChecked();
                adapter.applyFilter(cacheCountView);
            }
        });
        final Chip chipArchived = (Chip)chipGroup.findViewById(R.id.filter_archived);
        chipArchived.setChecked(App.showArchived);
        chipArchived.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.showArchived = ((Chip)v).isChecked();
                adapter.applyFilter(cacheCountView);
            }
        });
        final Chip chipMyOwn = (Chip)chipGroup.findViewById(R.id.filter_mine);
        chipMyOwn.setChecked(App.showMine);
        chipMyOwn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.showMine = ((Chip)v).isChecked();
                adapter.applyFilter(cacheCountView);
            }
        });
    }

    /**
     * Parses the GPX file from the app's files directory, applies the current filters and redraws
     * the list. On an I/O or XML error, including a missing file, it logs the error and opens
     * SettingsActivity instead.
     */
    private void loadCaches() {
        File gpx = new File(getFilesDir(), "gp.gpx");
        try {
            Log.info("loading caches from " + gpx.getAbsolutePath() + ", file length " + gpx.length());
            FileInputStream in = new FileInputStream(gpx);
            GpxParser.parse(in);
            adapter.applyFilter(cacheCountView);
            adapter.notifyDataSetChanged();
            in.close();
            // Cleared only after a successful parse. A failed load leaves the flag set, so the
            // next onResume empties the caches and tries again.
            App.hasPendingCache = false;
        }
        catch (IOException | XmlPullParserException ex) {
            Log.info(ex);
            Intent i = new Intent(this, SettingsActivity.class);
            startActivity(i);
        }
    }

    @Override
    public void onBackPressed() {
        // While a search text is set, Back clears the search instead of leaving the screen.
        // setQuery("", true) goes through the query listener, which resets App.cacheSearchQuery and
        // refilters.
        if (!App.cacheSearchQuery.isEmpty()) {
            searchView.setQuery("", true);
            searchView.setIconified(true);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Sets up the app bar, backdrop toggle, cache list and floating button, restores the filters,
     * and asks for location permission when either coarse or fine is missing. Caches are not
     * loaded here; onResume, which follows, does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity);

        AppBarLayout appBar = (AppBarLayout)findViewById(R.id.appbar);
        // While the backdrop is open, the chip group moves with the app bar's vertical offset, so
        // the chips track the collapsing bar. For example, an offset of -40 shifts them up 40
        // pixels. While the backdrop is closed, the chips are left where they are.
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (menuOpen) {
                    findViewById(R.id.backdrop_menu).setTranslationY(verticalOffset);
                }
            }
        });

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.menu);
        setSupportActionBar(toolbar);
        // Slides the list container down by the chip group's measured height to reveal the
        // filters, or back to 0 to hide them, and swaps the icon to match. For example, with a
        // 300-pixel chip group, opening animates the list to translationY 300.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuOpen = !menuOpen;
                toolbar.setNavigationIcon(menuOpen ? R.drawable.menu_close : R.drawable.menu);
                findViewById(R.id.cache_list_container).animate().translationY(menuOpen
                        ? findViewById(R.id.backdrop_menu).getMeasuredHeight() : 0);
            }
        });

        RecyclerView list = (RecyclerView) findViewById(R.id.cache_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CacheListAdapter(this);
        list.setAdapter(adapter);

        // getPreferences uses a file private to this activity, kept apart from the default
        // preferences that LocationService stores its track in.
        preferences = getPreferences(MODE_PRIVATE);
        restoreFilters();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // App.currentCache and App.openedMap are cleared before MapActivity opens, so no
                // earlier selection carries over through these shared fields.
                App.currentCache = null;
                App.openedMap = false;
                Intent i = new Intent(ListActivity.this, MapActivity.class);
                startActivity(i);
            }
        });

        // Both permissions are requested together with request code 1, which
        // onRequestPermissionsResult checks. If both are already granted, nothing is asked.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * Inflates the menu and wires up the search view. Every keystroke and every submit lowercases
     * the text into App.cacheSearchQuery and refilters. Opening search hides the settings and
     * about items and clears the title; closing search restores them.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView)searchMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.cache_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                App.cacheSearchQuery = query.toLowerCase();
                adapter.applyFilter(cacheCountView);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                App.cacheSearchQuery = query.toLowerCase();
                adapter.applyFilter(cacheCountView);
                return true;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menu.findItem(R.id.action_settings).setVisible(false);
                menu.findItem(R.id.action_about).setVisible(false);
                toolbar.setTitle("");
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                menu.findItem(R.id.action_settings).setVisible(true);
                menu.findItem(R.id.action_about).setVisible(true);
                toolbar.setTitle(R.string.app_name);
                // Returning false lets the search view go on with its default clear-and-collapse.
                return false;
            }
        });
        return true;
    }

    /**
     * Settings opens SettingsActivity. About shows a dialog that formats the long app name and a
     * fixed version string into app_version. Any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);

                return true;

            case R.id.action_about:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.about);
                builder.setTitle(R.string.app_name);
                builder.setMessage(getString(R.string.app_version, getString(R.string.app_name_long),
                        "1.2"));
                // With a null listener, OK just dismisses the dialog.
                builder.setPositiveButton(R.string.ok, null);

                AlertDialog alert_dialog = builder.create();
                alert_dialog.show();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops distance updates and saves every filter flag under the keys restoreFilters reads, so
     * the choices survive a restart. apply writes in the background.
     */
    @Override
    protected void onPause() {
        Log.info("onPause");
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putBoolean("showTraditional", App.showTraditional);
        prefsEditor.putBoolean("showMulti", App.showMulti);
        prefsEditor.putBoolean("showUnknown", App.showUnknown);
        prefsEditor.putBoolean("showWebcam", App.showWebcam);
        prefsEditor.putBoolean("showVirtual", App.showVirtual);
        prefsEditor.putBoolean("showEvent", App.showEvent);
        prefsEditor.putBoolean("showLocationless", App.showLocationless);
        prefsEditor.putBoolean("showLetterbox", App.showLetterbox);
        prefsEditor.putBoolean("showWherigo", App.showWherigo);
        prefsEditor.putBoolean("showFound", App.showFoundCaches);
        prefsEditor.putBoolean("showUnavailable", App.showUnavailable);
        prefsEditor.putBoolean("showArchived", App.showArchived);
        prefsEditor.putBoolean("showMine", App.showMine);
        prefsEditor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.info("onRequestPermissionsResult");
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                App.locationService.startLocationUpdates();
            }
        }
    }

    /**
     * Reloads when a new file is pending or nothing is loaded yet. Otherwise, when the filtered
     * list is as long as the full list (for example 50 of 50), it clears the search view, which
     * resets the query and refilters through the query listener. It registers for location
     * broadcasts last.
     */
    @Override
    protected void onResume() {
        Log.info("onResume " + App.caches.size() + " " + App.filteredCaches.size());
        super.onResume();

        if (App.hasPendingCache) {
            // Emptying the list sends the size check below into loadCaches.
            App.caches = new ArrayList<>();
        }
        if (App.caches.size() == 0) {
            loadCaches();
        }
        // The search view is there once the options menu is made, which comes after the first
        // onResume of a recreated activity.
        else if (App.caches.size() == App.filteredCaches.size() && searchView != null) {
            searchView.setQuery("", true);
        }

        // Paired with the unregister call in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter(
                "location-update"));
    }
}
