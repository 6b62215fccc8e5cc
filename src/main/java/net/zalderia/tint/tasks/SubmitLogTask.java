/*
 * Posts a new log for App.currentCache to the site's new-log URL, built from four String
 * parameters in the order date, type, user name and description. Redirects are not followed, so
 * the task inspects the first response: it succeeds only when that response is a redirect whose
 * Location contains ?logok=. On success onPostExecute toasts and starts a CacheDownloadTask, which
 * reloads the logs and counts from the site.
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
import java.util.Objects;

import net.zalderia.tint.App;
import net.zalderia.tint.CacheActivity;
import net.zalderia.tint.R;

public class SubmitLogTask extends AsyncTask<String, Void, Boolean> {
    public SubmitLogTask(CacheActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(String... parameters) {
        Boolean submitOK;
        // TODO duplicate code
        OkHttpClient.Builder builder = new OkHttpClient.Builder().cookieJar(App.cacheStore).followRedirects(false);
        final OkHttpClient client = builder.build();

        try {
            String date = parameters[0];
            String type = parameters[1];
            String userName = parameters[2];
            String description = parameters[3];

            Request.Builder br0 = new Request.Builder();
            br0.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");

            br0.url("https://www.geopeitus.ee/logs/new/c/" + App.currentCache.numericId);
            FormBody.Builder fbl = new FormBody.Builder();
            fbl.add("Event[date]", date);
            fbl.add("Event[type]", type);
            fbl.add("Event[user_name]", userName);
            fbl.add("Event[description_src]", description);
            br0.post(fbl.build());

            Response response = client.newCall(br0.build()).execute();
            submitOK = false;
            if (response.isRedirect()) {
                // The empty default means requireNonNull never throws here; a redirect without a
                // Location header simply fails the contains test.
                String redirectLocation = Objects.requireNonNull(response.header("Location", ""));
                if (redirectLocation.contains("?logok=")) {
                    submitOK = true;
                }
            }
            // Any response that did not pass the check has its body logged, redirects elsewhere
            // included.
            if (!submitOK) {
                Log.info(Objects.requireNonNull(response.body()).string());
            }
            response.close();
        } catch(IOException e) {
            Log.warn(e);
            submitOK = false;
        }
        return submitOK;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        Log.info(result == true ? "post log ok" : "post log failed");
        CacheActivity activity = activityRef.get();
        // Nothing to show once the screen that started this is gone.
        if (activity == null) {
            return;
        }
        Toast.makeText(activity, result ? R.string.http_log_post_ok : R.string.http_log_post_failed, Toast.LENGTH_SHORT).show();
        if (result) {
            // The new log appears only after this reload, which also recomputes the per-type
            // counts.
            new CacheDownloadTask(activity).execute();
        }
    }

    private WeakReference<CacheActivity> activityRef;
}
