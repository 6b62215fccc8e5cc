/*
 * Tests the cache page by driving the real app through Host. Each test starts a fresh process with
 * the account's export, taps a named cache in the list, and then works the page's recycler rows,
 * toolbar and dialogs. It checks both the screen and App.currentCache. Host.exported has to come
 * first because it resets App's statics. After each tap or task, Host.settle runs the main looper
 * and the paused AsyncTask executor, so results are in place before the asserts. Row 0 is the
 * details, row 1 is the log summary, and the logs start at row 2.
 */
package net.zalderia.tint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jsibbold.zoomage.ZoomageView;

import java.time.Duration;
import java.util.List;

import net.zalderia.tint.cache.LogType;
import net.zalderia.tint.tasks.CacheDownloadTask;
import net.zalderia.tint.tasks.DeleteLocationTask;
import net.zalderia.tint.tasks.LogoutTask;
import net.zalderia.tint.tasks.SaveLocationTask;
import net.zalderia.tint.tasks.SubmitLogTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

public class CachePageTest extends AppTest {
    /**
     * The cache activity under test; openCache sets it, and one test builds it by hand instead.
     */
    private CacheActivity page;

    /** From the list of juku's export (with found caches shown), the row of the named cache. */
    private void openCache(String name) {
        // chooseCache only leaves the start intent pending; follow launches it and returns the
        // page in front.
        chooseCache(name);
        page = (CacheActivity) Host.follow();
    }

    /** A tap on the row of the named cache in the list of juku's export (with found caches shown). */
    private void chooseCache(String name) {
        // Passing the chip's preference key switches that chip on before the list is launched, so
        // the list is built with it on.
        Host.exported("showFound");
        ListActivity list = (ListActivity) Host.launch();
        RecyclerView rows = list.findViewById(R.id.cache_list);
        // Nothing is scrolled here, so every cache row must already be laid out; otherwise
        // findViewHolderForAdapterPosition returns null and the loop fails with an exception.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            // contentEquals compares the row's CharSequence without building a String; every row
            // with the same name would be clicked.
            if (name.contentEquals(((TextView) row.findViewById(R.id.cache_name)).getText())) {
                row.performClick();
            }
        }
    }

    /**
     * A RecyclerView binds only rows near the screen, so it scrolls first and settles so the
     * layout pass runs before the holder is looked up.
     */
    private View row(int position) {
        RecyclerView rows = page.findViewById(R.id.cache_view);
        rows.scrollToPosition(position);
        Host.settle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Takes the first ClickableSpan of the text; a text with no link throws
     * ArrayIndexOutOfBoundsException.
     */
    private void clickLink(TextView view) {
        ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
    }

    /**
     * Each call takes the next intent the app asked to start from the shadow application's queue,
     * so calls must follow the order of the taps.
     */
    private Intent started() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    private DialogFragment dialog() {
        // Showing a DialogFragment commits a fragment transaction that runs later on the main
        // looper, so it settles before the lookup by tag.
        Host.settle();
        return (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private Toolbar toolbar() {
        return page.findViewById(R.id.toolbar);
    }

    @Test
    public void detailsComeFromTheCachePage() {
        openCache("Toomemägi");
        assertEquals("Toomemägi", toolbar().getTitle().toString());
        assertEquals(R.drawable.c1, shadowOf(toolbar().getNavigationIcon()).getCreatedFromResId());
        // No location fix has come yet, and this is the subtitle the page shows then.
        assertEquals("-1m ±0m 0°", toolbar().getSubtitle().toString());

        View details = row(0);
        assertEquals(List.of(3101, 3102), App.currentCache.imageIds);
        assertEquals("Found", text(details, R.id.cache_status));
        assertEquals("Placed 04.05.2015 by Mari Maasikas (owner mari)", text(details, R.id.cache_time_and_placed_by));
        assertEquals("Difficulty 1.5, terrain 2.0, small", text(details, R.id.cache_difficulty));
        // One coordinate in four forms, for example 0.3806° × 60 = 22.836' and 0.836' × 60 =
        // 50.16", then the L-EST97 grid values.
        assertEquals("58.380600° 26.714400°\n58°22.8360' 26°42.8640'\n58°22'50.16\" 26°42'51.84\"\n"
                + "L-EST97 N 6474337 E 658751", text(details, R.id.cache_location));

        // Each site link opens an outside browser intent with the cache's page address.
        clickLink(details.findViewById(R.id.cache_gp_link));
        assertEquals("https://www.geopeitus.ee/aare/1201", started().getDataString());
        clickLink(details.findViewById(R.id.cache_gc_link));
        assertEquals("https://coord.info/GC5T1A1", started().getDataString());

        TextView description = details.findViewById(R.id.cache_description);
        assertTrue(description.getText().toString().startsWith("A box by the old observatory."));
        // The description's first link and the second thumbnail both open the picture viewer with
        // an imageUrl extra built from the matching image id.
        clickLink(description);
        assertEquals("https://www.geopeitus.ee/pic/3101.jpg", started().getStringExtra("imageUrl"));
        ViewGroup images = details.findViewById(R.id.cache_images);
        assertEquals(2, images.getChildCount());
        images.getChildAt(1).performClick();
        assertEquals("https://www.geopeitus.ee/pic/3102.jpg", started().getStringExtra("imageUrl"));

        TextView hint = details.findViewById(R.id.cache_hint);
        assertEquals("Haqre gur ovt fgbar, 7 fgrcf abegu", hint.getText().toString());
        // Each tap on the hint switches between the stored text and the readable one, so the
        // second tap restores the first text.
        hint.performClick();
        assertEquals("Under the big stone, 2 steps north", hint.getText().toString());
        hint.performClick();
        assertEquals("Haqre gur ovt fgbar, 7 fgrcf abegu", hint.getText().toString());
    }

    @Test
    public void logsAreCountedFilteredByTypeAndSearched() {
        openCache("Toomemägi");
        View summary = row(1);
        assertEquals("1", text(summary, R.id.log_found_chip));
        assertEquals("1", text(summary, R.id.log_not_found_chip));
        assertEquals("1", text(summary, R.id.log_maintenance_chip));
        assertEquals("0", text(summary, R.id.log_archiving_request_chip));
        assertEquals("15.07.2020 mari", text(row(2), R.id.log_header));
        assertEquals("01.06.2019 anu\u2605", text(row(4), R.id.log_header));
        // Six items: the details row, the summary row and four logs, one for each type counted
        // above plus one comment.
        assertEquals(6, ((RecyclerView) page.findViewById(R.id.cache_view)).getAdapter().getItemCount());

        // Tapping the found chip switches found logs off and leaves the other three logs in their
        // list order.
        summary.findViewById(R.id.log_found_chip).performClick();
        assertEquals(List.of(LogType.MAINTENANCE, LogType.NOT_FOUND, LogType.COMMENT),
                App.currentCache.filteredLogs.stream().map(log -> log.type).toList());

        SearchView search = (SearchView) toolbar().getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        // The query narrows the chip-filtered logs further; each new query replaces the one before
        // rather than adding to it.
        search.setQuery("peeter", false);
        assertEquals(List.of(LogType.NOT_FOUND), App.currentCache.filteredLogs.stream().map(log -> log.type).toList());
        search.setQuery("logbook", false);
        assertEquals(List.of(LogType.MAINTENANCE), App.currentCache.filteredLogs.stream().map(log -> log.type).toList());

        // The first Back clears the search, so the chip filter alone gives three logs again; the
        // second Back leaves the page for the list.
        Host.back();
        assertEquals(3, App.currentCache.filteredLogs.size());
        assertTrue(Host.back() instanceof ListActivity);
    }

    @Test
    public void pictureViewerShowsThePictureAndItsButtonClosesIt() {
        openCache("Toomemägi");
        ((ViewGroup) row(0).findViewById(R.id.cache_images)).getChildAt(0).performClick();
        ImageActivity viewer = (ImageActivity) Host.follow();
        ZoomageView picture = viewer.findViewById(R.id.cache_image);
        // Picasso loads on its own threads, so this waits on the drawable instead of settling; the
        // served picture is 640 px wide.
        Host.await(() -> picture.getDrawable() != null);
        assertEquals(640, picture.getDrawable().getIntrinsicWidth());

        viewer.findViewById(R.id.back).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void compassShowsDistanceAndTurnsTheArrowAtMostOnceASecond() {
        // The two sensors are added before the cache is opened, so they already exist when the
        // page starts.
        SensorManager sensors = Host.app().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        openCache("Toomemägi");
        // The fix is 0.0006° of latitude south of the cache at the same longitude, about 66 m,
        // with 4 m accuracy.
        Host.moveTo(58.3800, 26.7144, 4);
        assertEquals("66m ±4m 0°", toolbar().getSubtitle().toString());

        View arrow = toolbar().getMenu().findItem(R.id.action_bearing).getActionView();
        // Gravity along z means the device lies flat; the wait lets the next reading through the
        // one-second limit.
        page.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {0, 0, 9.8f}).build());
        waitASecond();
        page.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[] {0, 20, -40}).build());
        float north = arrow.getRotation();
        // The field now points a quarter turn away, but this reading comes within the same second,
        // so the arrow must not move.
        page.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[] {-20, 0, -40}).build());
        assertEquals(north, arrow.getRotation(), 0.01);
        waitASecond();
        page.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(magnetometer).setValues(new float[] {-20, 0, -40}).build());
        // After the wait, the same reading turns the arrow 90° from north, give or take 1°.
        assertEquals(90, Math.abs(arrow.getRotation() - north), 1);
    }

    @Test
    public void aFixWithAHeadingBeforeTheMenuIsMadeMovesTheDistanceOnly() {
        // Only the tap is made here, which leaves the start intent pending for the hand-built
        // controller below.
        chooseCache("Toomemägi");
        // the page is being opened, and a fix comes before its window and menu are there
        ActivityController<CacheActivity> opening = Robolectric.buildActivity(CacheActivity.class, started()).create().start().resume();
        // The fix carries a bearing of 90°.
        Host.moveTo(58.3800, 26.7144, 4, 90);
        page = opening.get();
        assertEquals("66m ±4m 0°", toolbar().getSubtitle().toString());
        opening.visible();
        Host.settle();
        // The early fix's bearing is not applied to the arrow, which stays at 0° once the menu
        // exists.
        assertEquals(0, toolbar().getMenu().findItem(R.id.action_bearing).getActionView().getRotation(), 0);
        // The controller is not on Host's stack, so Host.leave would not stop it; the test ends it
        // itself.
        opening.pause().stop().destroy();
    }

    /** The compass keeps to the wall clock. */
    private static void waitASecond() {
        try {
            // 1001 ms rather than 1000 makes the gap strictly longer than a second; an interrupt
            // fails the test as an AssertionError.
            Thread.sleep(1001);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Native graphics mode is needed to draw the pencil drawable into a bitmap and read a real
     * pixel.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void correctedLocationIsTypedSavedAndDeleted() {
        openCache("Piirikivi");
        // The fix gives the dialog's my-location button a position to fill in.
        Host.moveTo(59.4, 28.2, 5);
        row(0).findViewById(R.id.cache_edit_location).performClick();
        View entry = dialog().getView();
        TextView latitude = entry.findViewById(R.id.latitude_text);
        // The dialog opens on the cache's own latitude in decimal form, and delete is off while no
        // corrected location is saved.
        assertEquals("59.377000°", latitude.getText().toString());
        assertFalse(entry.findViewById(R.id.delete_location).isEnabled());

        // The first tap fills in the fix, and each later tap cycles the form: 0.4° × 60 =
        // 24.0000', then 24'0.00", then decimal again.
        entry.findViewById(R.id.my_location).performClick();
        entry.findViewById(R.id.my_location).performClick();
        assertEquals("59°24.0000'", latitude.getText().toString());
        entry.findViewById(R.id.my_location).performClick();
        assertEquals("59°24'0.00\"", latitude.getText().toString());
        entry.findViewById(R.id.my_location).performClick();
        assertEquals("59.400000°", latitude.getText().toString());
        assertEquals("28.200000°", ((TextView) entry.findViewById(R.id.longitude_text)).getText().toString());

        // The view can take focus only in a window that has focus, and the key pad edits the
        // focused field at its cursor.
        latitude.getViewRootImpl().windowFocusChanged(true); // the window manager's part: the dialog has focus
        latitude.requestFocus();
        ((EditText) latitude).setSelection(latitude.length());
        // With the cursor at the end of "59.400000°", left moves before the degree sign, delete
        // removes the last 0, and 5 gives "59.400005°".
        entry.findViewById(R.id.left).performClick();
        entry.findViewById(R.id.delete).performClick();
        entry.findViewById(R.id.num5).performClick();
        Host.settle();
        assertEquals("59.400005°", latitude.getText().toString());

        ((Toolbar) entry.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        Host.settle();
        assertTrue(ShadowToast.showedToast("Location saved"));
        assertTrue(App.currentCache.highlighted);
        assertEquals(59.400005, App.currentCache.getLocation().getLatitude(), 1e-9);
        // Once a corrected location is saved, the pencil is tinted; it is drawn into a 16×16
        // bitmap and its centre pixel is compared with the green.
        Drawable pencil = ((ImageView) row(0).findViewById(R.id.cache_edit_location)).getDrawable();
        Bitmap drawn = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        pencil.setBounds(0, 0, 16, 16);
        pencil.draw(new Canvas(drawn));
        assertEquals(ContextCompat.getColor(page, R.color.material_green_600), drawn.getPixel(8, 8));

        // Going back to the list and opening the first cache again shows the saved latitude was
        // kept outside the page.
        Host.back();
        Host.follow();
        RecyclerView rows = Host.front().findViewById(R.id.cache_list);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        page = (CacheActivity) Host.follow();
        assertEquals(59.400005, App.currentCache.getLocation().getLatitude(), 1e-9);

        row(0).findViewById(R.id.cache_edit_location).performClick();
        View again = dialog().getView();
        // Delete is on now; pressing it restores the cache's own latitude of 59.377 and removes
        // the highlight.
        assertTrue(again.findViewById(R.id.delete_location).isEnabled());
        again.findViewById(R.id.delete_location).performClick();
        Host.settle();
        assertTrue(ShadowToast.showedToast("Location removed"));
        assertFalse(App.currentCache.highlighted);
        assertEquals(59.377, App.currentCache.getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void newLogIsSentAndShownOnThePage() {
        openCache("Piirikivi");
        row(1).findViewById(R.id.add_log).performClick();
        View entry = dialog().getView();
        Toolbar bar = entry.findViewById(R.id.toolbar);
        // Send stays off until the names and the log text are filled in.
        assertFalse(bar.getMenu().findItem(R.id.action_send).isEnabled());

        entry.findViewById(R.id.log_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's latest allowed date is now, within a minute.
        assertEquals(System.currentTimeMillis(), picker.getDatePicker().getMaxDate(), 60000);
        // DatePicker months count from 0, so this is 2 January 2026, shown in the short date form
        // "1/2/26".
        picker.updateDate(2026, 0, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("1/2/26", ((TextView) entry.findViewById(R.id.log_date)).getText().toString());

        // Choosing a type changes which other type buttons stay visible, as the next two asserts
        // show.
        entry.findViewById(R.id.log_type_found).performClick();
        assertEquals(View.VISIBLE, entry.findViewById(R.id.log_type_maintenance).getVisibility());
        entry.findViewById(R.id.log_type_comment).performClick();
        assertEquals(View.GONE, entry.findViewById(R.id.log_type_found).getVisibility());

        ((TextView) entry.findViewById(R.id.names_text)).setText("Juku & Mari");
        ((TextView) entry.findViewById(R.id.log_text)).setText("Windy here too.");
        assertTrue(bar.getMenu().findItem(R.id.action_send).isEnabled());
        bar.getMenu().performIdentifierAction(R.id.action_send, 0);
        Host.settle();
        assertTrue(ShadowToast.showedToast("Log sent"));
        assertNotNull(App.currentCache.logs);
        assertEquals("Windy here too.", App.currentCache.logs.get(0).text);
        assertEquals(LogType.COMMENT, App.currentCache.logs.get(0).type);
        // The sent log comes first in the logs, its header built from the picked date and the
        // names typed.
        assertEquals("02.01.2026 Juku & Mari", text(row(2), R.id.log_header));
        // The comment count rises to 2: the comment already there plus the new one.
        assertEquals("2", text(row(1), R.id.log_comment_chip));
    }

    @Test
    public void workThatEndsAfterThePageIsGoneStillReachesTheSite() {
        openCache("Piirikivi");
        // Back destroys the page, so each task below gets null, as its weak reference would then
        // read.
        Host.back();
        // what the tasks' weak reference reads once the page that started them is collected
        new SaveLocationTask(null).execute(59.4, 28.2);
        Host.settle();
        // A fresh download reads what the site now holds, so the saved location shows up in
        // App.currentCache.
        new CacheDownloadTask(null).execute();
        Host.settle();
        assertTrue(App.currentCache.highlighted);
        assertEquals(59.4, App.currentCache.getLocation().getLatitude(), 1e-9);

        new DeleteLocationTask(null).execute();
        Host.settle();
        // Logout, the log and the download are queued in this order and run by the next settle;
        // with the session ended, the log does not reach the site.
        new LogoutTask(Host.app()).execute();
        new SubmitLogTask(null).execute("2026-01-02", "3", "Juku", "Nobody will read this.");
        new CacheDownloadTask(null).execute();
        Host.settle();
        assertFalse(App.currentCache.highlighted);
        assertEquals(59.377, App.currentCache.getLocation().getLatitude(), 1e-9);
        assertFalse(App.currentCache.logs.stream().anyMatch(sent -> sent.text.contains("Nobody")));
    }

    @Test
    public void whenTheSessionHasEndedSavesAndLogsFailAndChangeNothing() {
        openCache("Piirikivi");
        // Ending the session first makes the save and the log below fail with a toast and leave
        // the cache as it was.
        new LogoutTask(page).execute();
        Host.moveTo(59.4, 28.2, 5);
        row(0).findViewById(R.id.cache_edit_location).performClick();
        View entry = dialog().getView();
        entry.findViewById(R.id.my_location).performClick();
        ((Toolbar) entry.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
        Host.settle();
        assertTrue(ShadowToast.showedToast("Saving the location failed"));
        assertFalse(App.currentCache.highlighted);
        assertEquals(59.377, App.currentCache.getLocation().getLatitude(), 1e-9);

        row(1).findViewById(R.id.add_log).performClick();
        View log = dialog().getView();
        ((TextView) log.findViewById(R.id.log_text)).setText("Nobody will read this.");
        ((Toolbar) log.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_send, 0);
        Host.settle();
        assertTrue(ShadowToast.showedToast("Sending the log failed"));
        assertFalse(App.currentCache.logs.stream().anyMatch(sent -> sent.text.contains("Nobody")));
    }
}
