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
 * Posts new coordinates for App.currentCache. Expects two parameters: x first, then y.
 */
public class SaveLocationTask extends AsyncTask<Double, Void, Boolean> {
    public SaveLocationTask(CacheActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Boolean doInBackground(Double... parameters) {
        // Kept in fields because onPostExecute applies them locally, and only after the server
        // accepted them.
        xCoord = parameters[0];
        yCoord = parameters[1];

        // TODO duplicate code
        w.b_2 builder = new w.b_2().a(App.cacheStore);
        final w client = builder.a();

        boolean saveOK = false;
        try {
            // TODO duplicate code
            z.a_2 br0 = new z.a_2();
            br0.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
            br0.b("https://www.geopeitus.ee/");
            q.a_2 fbl = new q.a_2();
            fbl.a("p", "4512");
            fbl.a("c", String.valueOf(App.currentCache.numericId));
            fbl.a("xd", String.valueOf(xCoord));
            fbl.a("yd", String.valueOf(yCoord));
            br0.a(fbl.a());

            b0 response = client.a(br0.a()).l();
            if (response.s() && response.l() != null) {
                String body = response.l().o();

                // Success is recognized by an OK submit button in the reply page. Anything else is
                // logged.
                if (body.contains("input type=\"submit\" value=\"OK\"")) {
                    saveOK = true;
                } else {
                    a_2.a(body);
                }
            }
        } catch(IOException e){
            a_2.b(e);
        }
        return saveOK;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        a_2.a(result == true ? "post location ok" : "post location failed");
        CacheActivity activity = activityRef.get();
        Toast.makeText(activity, result ? R.string.http_location_update_ok : R.string.http_location_update_failed, Toast.LENGTH_SHORT).show();
        if (result) {
            // Local coordinates and the highlighted flag are set before updateCacheInfo. That way
            // the refreshed screen shows them without a new download.
            App.currentCache.setCoordinates(xCoord, yCoord);
            App.currentCache.highlighted = true;
            activity.updateCacheInfo(true);
        }
    }

    private WeakReference<CacheActivity> activityRef;
    private double xCoord, yCoord;
}
