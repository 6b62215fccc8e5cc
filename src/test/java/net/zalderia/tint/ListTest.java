/*
 * Robolectric tests for the cache list screen. Each test starts from the export that Host.exported
 * writes, with a chosen set of saved filter chips, and then drives ListActivity through Host. The
 * helpers read the RecyclerView back as one list of cache names, so a whole expected order can be
 * compared at once. The tests cover name and distance sorting, row colours and strike-through,
 * surviving a rotation, chip persistence across starts, the backdrop menu, search with Back, and
 * the toolbar and button actions.
 */
package net.zalderia.tint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ListTest extends AppTest {
    /**
     * Set by openList and replaced after Host.turn, so every helper reads whichever ListActivity
     * instance is current.
     */
    private ListActivity list;

    /** The list after juku's export, with the chips of the previous run (null: none saved). */
    private void openList(String... chipsOn) {
        // Each argument is a chip preference key such as showFound; with none, the list opens on
        // its default filter, which chipsFilterAtOnceAndComeBackOnTheNextStart expects to show
        // only Piirikivi.
        Host.exported(chipsOn);
        list = (ListActivity) Host.launch();
    }

    private RecyclerView rows() {
        return list.findViewById(R.id.cache_list);
    }

    private TextView row(int position, int id) {
        // findViewHolderForAdapterPosition returns null for a position that has no laid-out
        // holder, so this throws unless that row is bound in the current layout.
        return rows().findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private List<String> names() {
        Host.settle();
        List<String> names = new ArrayList<>();
        // Goes through every adapter position in order, so the result is the filtered list as
        // displayed; with six caches all rows are expected to be laid out.
        for (int i = 0; i < rows().getAdapter().getItemCount(); i++) {
            names.add(row(i, R.id.cache_name).getText().toString());
        }
        return names;
    }

    private int color(int id) {
        // Resolves the colour resource to an ARGB int so it can be compared directly with
        // TextView.getCurrentTextColor.
        return ContextCompat.getColor(list, id);
    }

    @Test
    public void listShowsTheExportAndLocationUpdatesSortByDistance() {
        // Every chip on shows all six caches, and with no location known yet they come in name
        // order.
        openList("showFound", "showUnavailable", "showArchived", "showMine", "showVirtual", "showLetterbox");
        assertEquals(List.of("Emajõe kallas", "Kadunud koobas", "Piirikivi", "Raekoja plats", "Toomemägi",
                "Vana vallikraav"), names());
        assertEquals("6 caches", ((TextView) list.findViewById(R.id.filter_cache_count)).getText().toString());
        // Row 4 is Toomemägi, the cache that the found chip adds in the chip test; it is the one
        // drawn green.
        assertEquals(color(R.color.material_green_600), row(4, R.id.cache_name).getCurrentTextColor());
        assertEquals(color(R.color.colorPrimary), row(0, R.id.cache_name).getCurrentTextColor());
        assertEquals(color(R.color.material_red_600), row(5, R.id.cache_name).getCurrentTextColor());
        // Only the strike-through bit is masked out, since other paint flags may be set as well;
        // row 1 is struck through, row 4 is not.
        assertTrue((row(1, R.id.cache_name).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertFalse((row(4, R.id.cache_name).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(58.3806);
        here.setLongitude(26.7200);
        // A bearing of 90 is given so that the direction arrow's rotation depends on the device
        // heading as well as on where the cache lies.
        here.setBearing(90);
        here.setTime(System.currentTimeMillis());
        shadowOf(list.getSystemService(LocationManager.class)).simulateLocation(here);
        Host.settle();
        // Once a location arrives, the order switches from names to distance, nearest first.
        assertEquals(List.of("Raekoja plats", "Vana vallikraav", "Toomemägi", "Emajõe kallas", "Kadunud koobas",
                "Piirikivi"), names());
        assertEquals("150m", row(0, R.id.cache_distance).getText().toString());
        // The nearest cache is 150m away, and the next row's arrow must be visible and turned
        // about 267.6 degrees, within one degree, for a device heading 90.
        View arrow = rows().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.cache_direction);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        assertEquals(267.6f, arrow.getRotation(), 1f);
    }

    @Test
    public void turningTheDeviceKeepsTheLoadedList() {
        openList("showFound", "showUnavailable", "showArchived", "showMine", "showVirtual", "showLetterbox");
        // Host.turn recreates the activity as a rotation would; the six rows must still be there
        // without a new launch.
        list = (ListActivity) Host.turn();
        assertEquals(6, names().size());
    }

    @Test
    public void chipsFilterAtOnceAndComeBackOnTheNextStart() {
        // No chips saved, so the default filter leaves a single cache.
        openList();
        assertEquals(List.of("Piirikivi"), names());
        list.findViewById(R.id.filter_found).performClick();
        assertEquals(List.of("Piirikivi", "Toomemägi"), names());
        // Clearing the traditional chip hides both remaining caches, and the counter text follows
        // at once to 0.
        list.findViewById(R.id.filter_traditional).performClick();
        assertEquals(List.of(), names());
        assertEquals("0 caches", ((TextView) list.findViewById(R.id.filter_cache_count)).getText().toString());

        // Leaving with Back is when the chip states are written to the activity's own preferences,
        // under the same keys that openList takes.
        Host.back();
        SharedPreferences saved = list.getPreferences(Context.MODE_PRIVATE);
        assertTrue(saved.getBoolean("showFound", false));
        assertFalse(saved.getBoolean("showTraditional", true));
        // A fresh launch must read those keys back into the chips' checked states.
        ListActivity next = (ListActivity) Host.launch();
        assertTrue(((Chip) next.findViewById(R.id.filter_found)).isChecked());
        assertFalse(((Chip) next.findViewById(R.id.filter_traditional)).isChecked());
    }

    @Test
    public void menuButtonOpensAndClosesTheBackdrop() {
        openList();
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        View listContainer = list.findViewById(R.id.cache_list_container);
        View menuButton = null;
        // The navigation button is found as an ImageButton child of the toolbar; if there were
        // several, the last one would be used.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                menuButton = toolbar.getChildAt(i);
            }
        }
        menuButton.performClick();
        // Idling the main looper for a second lets the backdrop animation reach its end before the
        // translation is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(listContainer.getTranslationY() > 0);
        // Open means the list container slides down by exactly the backdrop menu's measured
        // height.
        assertEquals(list.findViewById(R.id.backdrop_menu).getMeasuredHeight(), listContainer.getTranslationY(), 0);
        assertEquals(R.drawable.menu_close, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        menuButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, listContainer.getTranslationY(), 0);
        assertEquals(R.drawable.menu, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
    }

    @Test
    public void searchFiltersByNameAndBackClearsItFirst() {
        openList("showFound");
        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // The search view has to be expanded before setQuery; passing false filters as the user
        // types, without submitting.
        search.setIconified(false);
        search.setQuery("Toome", false);
        assertEquals(List.of("Toomemägi"), names());
        search.setQuery("Tartu", false);
        assertEquals(List.of(), names());

        // The first Back only clears the search and stays on the list, so the same activity comes
        // back, both found-on caches return and the title is the app name again.
        assertSame(list, Host.back());
        assertEquals(List.of("Piirikivi", "Toomemägi"), names());
        assertEquals("Tint", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        Host.back();
        // The second Back, with no search left to clear, finishes the activity.
        assertTrue(list.isFinishing());
    }

    @Test
    public void menuOpensSettingsAndAboutAndButtonsOpenTheMapAndACache() {
        openList();
        Toolbar toolbar = list.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_about, 0);
        assertEquals("Tint for geopeitus.ee, version 1.2", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertTrue(Host.follow() instanceof SettingsActivity);
        Host.back();

        // A cache is chosen first so the test can check that opening the map from the list clears
        // it, along with App.openedMap.
        App.currentCache = App.caches.get(0);
        list.findViewById(R.id.fab).performClick();
        assertTrue(Host.follow() instanceof MapActivity);
        assertNull(App.currentCache);
        assertFalse(App.openedMap);
        Host.back();

        // Tapping a row sets App.currentCache to that row's cache before CacheActivity opens.
        rows().findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(Host.follow() instanceof CacheActivity);
        assertEquals("Piirikivi", App.currentCache.name);
    }
}
