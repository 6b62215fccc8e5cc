package net.zalderia.tint.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import c.b0;
import c.q;
import c.w;
import c.z;

import app.log.a_2;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Objects;

import net.zalderia.tint.App;
import net.zalderia.tint.CacheActivity;
import net.zalderia.tint.R;

/**
 * Posts a new log entry for App.currentCache. Parameters are, in order, date, type, user name and
 * description, all sent as given.
 */
public class SubmitLogTask extends AsyncTask<String, Void, Boolean> {
    public SubmitLogTask(CacheActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(String... parameters) {
        Boolean submitOK;
        // TODO duplicate code
        w.b_2 builder = new w.b_2().a(App.cacheStore).a(false);
        final w client = builder.a();

        try {
            String date = parameters[0];
            String type = parameters[1];
            String userName = parameters[2];
            String description = parameters[3];

            z.a_2 br0 = new z.a_2();
            br0.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");

            br0.b("https://www.geopeitus.ee/logs/new/c/" + App.currentCache.numericId);
            q.a_2 fbl = new q.a_2();
            fbl.a("Event[date]", date);
            fbl.a("Event[type]", type);
            fbl.a("Event[user_name]", userName);
            fbl.a("Event[description_src]", description);
            br0.a(fbl.a());

            b0 response = client.a(br0.a()).l();
            submitOK = false;
            if (response.s() && response.r()) {
                // Success depends only on the Location header containing ?logok=.
                String redirectLocation = Objects.requireNonNull(response.a("Location", ""));
                if (redirectLocation.contains("?logok=")) {
                    submitOK = true;
                }
            }
            // Every failure that is not an exception logs the response body.
            if (!submitOK) {
                a_2.a(Objects.requireNonNull(response.l()).o());
            }
        } catch(IOException e) {
            a_2.b(e);
            // An IOException also counts as failure.
            submitOK = false;
        }
        return submitOK;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        a_2.a(result == true ? "post log ok" : "post log failed");
        CacheActivity activity = activityRef.get();
        Toast.makeText(activity, result ? R.string.http_log_post_ok : R.string.http_log_post_failed, Toast.LENGTH_SHORT).show();
        // A successful post reloads the cache page so the new log appears in the list and the
        // counts.
        if (result) {
            new CacheDownloadTask(activity).execute();
        }
    }

    private WeakReference<CacheActivity> activityRef;
}
