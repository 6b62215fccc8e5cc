/*
 * Asks the site to delete the stored location of App.currentCache with a form POST sent through
 * the shared App.cacheStore cookie jar. Success is read from the reply page alone: it must contain
 * an OK submit input. On success onPostExecute shows a toast and starts a CacheDownloadTask, so
 * the activity is refreshed from the site's page; on failure only the toast appears.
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

public class DeleteLocationTask extends AsyncTask<Void, Void, Boolean> {
    public DeleteLocationTask(CacheActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(Void... parameters) {
        // TODO duplicate code
        OkHttpClient.Builder builder = new OkHttpClient.Builder().cookieJar(App.cacheStore);
        final OkHttpClient client = builder.build();

        boolean deleteOK = false;
        try {
            // TODO duplicate code
            Request.Builder br0 = new Request.Builder();
            br0.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
            br0.url("https://www.geopeitus.ee/");
            FormBody.Builder fbl = new FormBody.Builder();
            // The p value and cache id are the same pair CacheDownloadTask looks for in its
            // highlighted link; the d field is added on top of them.
            fbl.add("p", "4512");
            fbl.add("c", String.valueOf(App.currentCache.numericId));
            fbl.add("d", "Kustuta");
            br0.post(fbl.build());

            Response response = client.newCall(br0.build()).execute();
            if (response.isSuccessful() && response.body() != null) {
                String body = response.body().string();

                // A successful HTTP status alone is not enough; without the OK button the body is
                // logged and false is returned.
                if (body.contains("input type=\"submit\" value=\"OK\"")) {
                    deleteOK = true;
                } else {
                    Log.info(body);
                }
            }
            response.close();
        } catch(IOException e){
            Log.warn(e);
        }
        return deleteOK;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.info(result == true ? "delete location ok" : "delete location failed");
        CacheActivity activity = activityRef.get();
        // Nothing to show once the screen that started this is gone.
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, result ? R.string.http_location_remove_ok : R.string.http_location_remove_failed, Toast.LENGTH_SHORT).show();
        if (result) {
            // Reloading through a new task lets CacheDownloadTask recompute coordinates,
            // highlighted and the logs from the page instead of clearing fields here.
            new CacheDownloadTask(activity).execute();
        }
    }

    private WeakReference<CacheActivity> activityRef;
}
