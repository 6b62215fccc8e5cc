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

import net.zalderia.tint.App;
import net.zalderia.tint.CacheActivity;
import net.zalderia.tint.R;

/**
 * Asks the site to remove the stored location of App.currentCache. On success the cache page is
 * downloaded again so the screen reflects the change.
 */
public class DeleteLocationTask extends AsyncTask<Void, Void, Boolean> {
    public DeleteLocationTask(CacheActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(Void... parameters) {
        // TODO duplicate code
        w.b_2 builder = new w.b_2().a(App.cacheStore);
        final w client = builder.a();

        boolean deleteOK = false;
        try {
            // TODO duplicate code
            z.a_2 br0 = new z.a_2();
            br0.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
            br0.b("https://www.geopeitus.ee/");
            q.a_2 fbl = new q.a_2();
            fbl.a("p", "4512");
            fbl.a("c", String.valueOf(App.currentCache.numericId));
            fbl.a("d", "Kustuta");
            br0.a(fbl.a());

            b0 response = client.a(br0.a()).l();
            if (response.s() && response.l() != null) {
                String body = response.l().o();

                // A reply page counts as success only if it contains an OK submit button. Any
                // other page is logged in full.
                if (body.contains("input type=\"submit\" value=\"OK\"")) {
                    deleteOK = true;
                } else {
                    a_2.a(body);
                }
            }
        } catch(IOException e){
            a_2.b(e);
        }
        return deleteOK;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        a_2.a(result == true ? "delete location ok" : "delete location failed");
        CacheActivity activity = activityRef.get();
        Toast.makeText(activity, result ? R.string.http_location_remove_ok : R.string.http_location_remove_failed, Toast.LENGTH_SHORT).show();
        // No local fields are cleared here. The fresh download rereads them from the server
        // instead.
        if (result) {
            new CacheDownloadTask(activity).execute();
        }
    }

    private WeakReference<CacheActivity> activityRef;
}
