/*
 * Checks how LogEntry turns one log's HTML from the cache page into a date, a LogType, a user name
 * and a text. It also checks how CacheDetailAdapter.applyFilters narrows App.currentCache.logs
 * into filteredLogs. The log helper builds that HTML from four pieces, so each test changes only
 * the piece it is about. The filter test works through static App fields and puts searchQuery and
 * showComment back when it ends.
 */
package net.zalderia.tint.cache;

import static org.junit.Assert.assertEquals;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.zalderia.tint.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogRulesTest {
    /** One log stanza as the cache page gives it. */
    private static LogEntry log(String date, String label, String user, String text) {
        return new LogEntry("<div class=\"eventhead\"><b>" + date + "</b>&nbsp;" + label + "&nbsp;<a href=\"/kasutaja/1\">"
                + user + "</a>&nbsp;[#1]</div><p>" + text + "</p></div>");
    }

    @Test
    public void headerGivesEstonianDateTypeAndUser() {
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        // Dates use the page's day, Estonian month name and year, with a leading space before a
        // one-digit day.
        assertEquals("05.05.2019", day.format(log(" 5 mai 2019", "leidis", "juku", "").date));
        assertEquals("12.12.2020", day.format(log("12 detsember 2020", "leidis", "juku", "").date));
        // Parallel arrays: labels[i] must give types[i], and peitis is expected as UNSPECIFIED.
        String[] labels = {"kommenteeris", "leidis", "ei leidnud", "hooldas", "soovis hooldamist", "soovis arhiveerimist", "peitis"};
        LogType[] types = {LogType.COMMENT, LogType.FOUND, LogType.NOT_FOUND, LogType.MAINTENANCE,
                LogType.MAINTENANCE_REQUEST, LogType.ARCHIVING_REQUEST, LogType.UNSPECIFIED};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(types[i], log(" 1 mai 2019", labels[i], "juku", "").type);
        }
        // After a user name, the closing link and premium image are expected to give way to a star
        // span.
        assertEquals("anu<span style=\"color:#fbc02d\">\u2605</span>",
                log(" 1 juuni 2019", "leidis", "anu</a><img alt=\"\" src=\"/ug/premium.png\" /><a>", "").userName);
    }

    @Test
    public void textLosesMarkupAndItsPicturesGetWholeAddresses() {
        // The bold tags are dropped, a br goes before the picture, and the root-relative thumbnail
        // path gains the site's https address.
        assertEquals("Found it! <br><img src=\"https://www.geopeitus.ee/thumbs/t3102.jpg\" />",
                log(" 5 mai 2019", "leidis", "juku", "<b>Found</b> it! <img src=\"/thumbs/t3102.jpg\" />").text);
    }

    @Test
    public void logFilterKeepsTypesThatAreOnAndMatchesUserOrText() {
        App.username = "juku";
        Location place = new Location("");
        App.currentCache = new GeoCache(1, "", "Kivi", new Date(0), place, CacheType.TRADITIONAL, ContainerSize.SMALL,
                1, 1, "mari", 1, "Mari", null, null, true, false, false);
        LogEntry found = log(" 1 mai 2019", "leidis", "Juku", "nice");
        LogEntry comment = log(" 2 mai 2019", "kommenteeris", "mari", "Juku was here");
        LogEntry archive = log(" 3 mai 2019", "soovis arhiveerimist", "anu", "gone");
        LogEntry other = log(" 4 mai 2019", "peitis", "mari", "hidden");
        App.currentCache.logs = List.of(found, comment, archive, other);
        // Only these three types are on, so the peitis log, typed UNSPECIFIED, is expected to drop
        // out even with an empty query.
        App.showFound = App.showComment = App.showArchivingRequest = true;
        App.searchQuery = "";
        CacheDetailAdapter filter = new CacheDetailAdapter(null);

        filter.applyFilters();
        assertEquals(List.of(found, comment, archive), App.currentCache.filteredLogs);
        // juku matches the user Juku and the text "Juku was here", so case is ignored and both
        // user and text are searched; anu's log drops out.
        App.searchQuery = "juku";
        filter.applyFilters();
        assertEquals(List.of(found, comment), App.currentCache.filteredLogs);
        App.showComment = false;
        filter.applyFilters();
        assertEquals(List.of(found), App.currentCache.filteredLogs);
        // Static fields are put back so that later tests don't inherit this query or hidden
        // comments.
        App.searchQuery = "";
        App.showComment = true;
    }
}
