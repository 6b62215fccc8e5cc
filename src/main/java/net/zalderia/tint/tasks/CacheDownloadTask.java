/*
 * Fetches the page of App.currentCache from the site on a background thread and scrapes it with
 * plain string searches into that shared object: coordinates from a map link, a highlighted flag,
 * image ids, the log entries and a count per log type. The logs list is always rebuilt from
 * scratch, and filteredLogs is pointed at it whatever the outcome; image ids and counts are
 * rebuilt only when the page holds an eventlog block. The Boolean result is true only in that
 * case, and onPostExecute then asks the weakly held CacheActivity to redraw.
 */
package net.zalderia.tint.tasks;

import android.os.AsyncTask;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.log.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.zalderia.tint.App;
import net.zalderia.tint.CacheActivity;
import net.zalderia.tint.cache.LogEntry;
import net.zalderia.tint.cache.LogType;

public class CacheDownloadTask extends AsyncTask<Void, Void, Boolean> {
    public CacheDownloadTask(CacheActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(Void... parameters) {
        Log.info("downloading cache %s", App.currentCache.numericId);

        // Replaced before the request, so a failed or unparsable download leaves an empty list
        // rather than the earlier logs.
        App.currentCache.logs = new ArrayList<>();

        // The client is built on App.cacheStore, the same cookie jar every other task uses, so
        // this request carries whatever cookies that jar holds.
        OkHttpClient.Builder builder = new OkHttpClient.Builder().cookieJar(App.cacheStore);
        final OkHttpClient client = builder.build();

        boolean downloadOK = false;
        try {
            Request.Builder br0 = new Request.Builder();
            br0.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
            br0.url("https://www.geopeitus.ee/aare/" + App.currentCache.numericId);
            Response response = client.newCall(br0.build()).execute();
            if (response.isSuccessful() && response.body() != null) {
                String body = response.body().string();

                // Finding at least one eventlog block is the only test of a good page; any other
                // body is logged and the result stays false.
                if (body.contains("<div class=\"eventlog\">")) {
                    downloadOK = true;
                    int i = body.indexOf("google.com/maps?q=");
                    if (i >= 0) {
                        // Skips the 18 characters of the map-link marker, so i lands on the
                        // coordinate text; e.g. q=58.37,26.72"> gives the substring 58.37,26.72,
                        // split into 58.37 and 26.72.
                        i += 18;
                        String[] latLng = body.substring(i, body.indexOf("\">", i)).split(",");
                        App.currentCache.setCoordinates(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
                    } else {
                        i = 0;
                    }
                    // Re-evaluated on every good download, so the flag turns false again when the
                    // link is absent.
                    App.currentCache.highlighted = body.contains("p=4512&c=" + App.currentCache.numericId + "\"><img src='/ug/icons/pencil");

                    App.currentCache.imageIds = new ArrayList<>();
                    // image ids are searched from after the map link onwards
                    while((i = body.indexOf("<div class=\"cachepic\"", i)) >= 0) {
                        // The numeric id is read from 29 characters past the start of the
                        // 21-character cachepic marker, up to the next double quote; the next
                        // search resumes from there, so each match is taken once.
                        i += 29;
                        int imageIndex = Integer.parseInt(body.substring(i, body.indexOf("\"", i)));
                        Log.info("pic%s", imageIndex);
                        App.currentCache.imageIds.add(imageIndex);
                    }

                    // Counts are zeroed only inside the good-page branch, so a failed download
                    // leaves them at their previous values.
                    App.currentCache.foundCount = 0;
                    App.currentCache.notFoundCount = 0;
                    App.currentCache.commentCount = 0;
                    App.currentCache.maintenanceCount = 0;
                    App.currentCache.maintenanceRequestCount = 0;
                    App.currentCache.archivingRequestCount = 0;
                    int begin = body.indexOf("<div class=\"eventlog\">");
                    int end = body.indexOf("<div style=\"clear:left;\">", begin);
                    // begin must be above zero and a clear:left div must follow it; otherwise no
                    // entries are parsed and logs stays empty.
                    if (begin > 0 && end > 0) {
                        // Text after the first 22-character marker up to the clear div has its
                        // line breaks removed and is cut at every further marker, so each stanza
                        // holds one entry; three eventlog divs give three stanzas.
                        String[] stanzas = body.substring(begin + 22, end).replaceAll("\\r?\\n", "").split("<div class=\"eventlog\">");
                        for (String stanza : stanzas) {
                            LogEntry logEntry = new LogEntry(stanza);
                            App.currentCache.logs.add(logEntry);
                            // Entries of any other type are stored in logs but counted nowhere.
                            if (logEntry.type == LogType.FOUND) {
                                App.currentCache.foundCount++;
                            } else if (logEntry.type == LogType.NOT_FOUND) {
                                App.currentCache.notFoundCount++;
                            } else if (logEntry.type == LogType.COMMENT) {
                                App.currentCache.commentCount++;
                            } else if (logEntry.type == LogType.MAINTENANCE) {
                                App.currentCache.maintenanceCount++;
                            } else if (logEntry.type == LogType.MAINTENANCE_REQUEST) {
                                App.currentCache.maintenanceRequestCount++;
                            } else if (logEntry.type == LogType.ARCHIVING_REQUEST) {
                                App.currentCache.archivingRequestCount++;
                            }
                        }
                    } else {
                        Log.error("No logs found");
                    }
                } else {
                    Log.info(body);
                }
            }
            response.close();
        } catch(IOException e){
            Log.warn(e);
        }
        // Runs on every path, an IOException included, so filteredLogs and logs refer to the same
        // list object until something reassigns filteredLogs.
        App.currentCache.filteredLogs = App.currentCache.logs;
        return downloadOK;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.info(result == true ? "cache download ok" : "cache download failed");
        // Only a successful download refreshes the activity, if it is still there.
        CacheActivity activity = activityRef.get();
        if (result && activity != null) {
            activity.updateCacheInfo(true);
        }
    }

    /**
     * Weak, so the activity can be collected while the request is still running.
     */
    private WeakReference<CacheActivity> activityRef;
}
