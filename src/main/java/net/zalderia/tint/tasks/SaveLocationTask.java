/*
 * Posts new coordinates for App.currentCache to the site, then on success applies them to the
 * local cache object and redraws the CacheActivity without downloading the page again. The two
 * Double parameters are kept in fields because onPostExecute needs them after doInBackground has
 * read them on the worker thread. AsyncTask runs onPostExecute only after doInBackground
 * completes, so the fields are already set there.
 */
package net.zalderia.tint.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import okhttp3.Response;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.log.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

import net.zalderia.tint.App;
import net.zalderia.tint.CacheActivity;
import net.zalderia.tint.R;

public class SaveLocationTask extends AsyncTask<Double, Void, Boolean> {
    public SaveLocationTask(CacheActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(Double... parameters) {
        // parameters[0] is sent as xd and parameters[1] as yd; both are unboxed into doubles here.
        xCoord = parameters[0];
        yCoord = parameters[1];

        // TODO duplicate code
        OkHttpClient.Builder builder = new OkHttpClient.Builder().cookieJar(App.cacheStore);
        final OkHttpClient client = builder.build();

        boolean saveOK = false;
        try {
            // TODO duplicate code
            Request.Builder br0 = new Request.Builder();
            br0.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
            br0.url("https://www.geopeitus.ee/");
            FormBody.Builder fbl = new FormBody.Builder();
            fbl.add("p", "4512");
            fbl.add("c", String.valueOf(App.currentCache.numericId));
            fbl.add("xd", String.valueOf(xCoord));
            fbl.add("yd", String.valueOf(yCoord));
            br0.post(fbl.build());

            Response response = client.newCall(br0.build()).execute();
            if (response.isSuccessful() && response.body() != null) {
                String body = response.body().string();

                // The same success test as DeleteLocationTask: the reply must contain an OK submit
                // input.
                if (body.contains("input type=\"submit\" value=\"OK\"")) {
                    saveOK = true;
                } else {
                    Log.info(body);
                }
            }
            response.close();
        } catch(IOException e){
            Log.warn(e);
        }
        return saveOK;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.info(result == true ? "post location ok" : "post location failed");
        CacheActivity activity = activityRef.get();
        // Nothing to show once the screen that started this is gone.
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, result ? R.string.http_location_update_ok : R.string.http_location_update_failed, Toast.LENGTH_SHORT).show();
        if (result) {
            // Applied locally because the page is not fetched again; highlighted is forced true
            // here rather than read from the page as CacheDownloadTask does.
            App.currentCache.setCoordinates(xCoord, yCoord);
            App.currentCache.highlighted = true;
            activity.updateCacheInfo(true);
        }
    }

    private WeakReference<CacheActivity> activityRef;
    /**
     * Written in doInBackground and read in onPostExecute only when the post succeeded.
     */
    private double xCoord, yCoord;
}
