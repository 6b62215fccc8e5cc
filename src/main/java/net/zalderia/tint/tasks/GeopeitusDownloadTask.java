package net.zalderia.tint.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import c.b0;
import c.w;
import c.z;

import com.google.android.material.button.MaterialButton;

import d.l;

import app.log.a_2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import net.zalderia.tint.App;
import net.zalderia.tint.R;

/**
 * Saves the site's GPX export (p=301, format=6) as gp.gpx in the app's files directory and returns
 * that file. Returns null when no response body came back.
 */
public class GeopeitusDownloadTask extends AsyncTask<String, Void, File> {
    public GeopeitusDownloadTask(Context context, MaterialButton buttonRef) {
        this.contextRef = new WeakReference<>(context);
        this.buttonRef = new WeakReference<>(buttonRef);
    }

    @Override
    protected void onPreExecute() {
        // The button stays disabled while the download runs, so a second download cannot be
        // started meanwhile.
        buttonRef.get().setText(R.string.downloading);
        buttonRef.get().setEnabled(false);
    }

    @Override
    protected File doInBackground(String... parameters) {
        a_2.a("download started");
        File gpx = null;

        w.b_2 builder = new w.b_2().a(App.cacheStore);
        final w client = builder.a();

        try {
            // TODO duplicate code
            z.a_2 br0 = new z.a_2();
            br0.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
            br0.b("https://www.geopeitus.ee/?p=301&format=6");
            b0 response = client.a(br0.a()).l();
            if (response.s() && response.l() != null) {
                // The same path is used every time.
                gpx = new File(contextRef.get().getFilesDir(), "gp" + ".gpx");
                d.d_2 sink = l.a(l.b(gpx));
                sink.a(response.l().n());
                sink.close();
            }
        } catch(IOException e){
            a_2.b(e);
        }
        return gpx;
    }

    @Override
    protected void onPostExecute(File gpx) {
        if (gpx != null) {
            a_2.c("GPX downloaded to " + gpx.getAbsolutePath() + " (file length " + gpx.length() + " bytes)");
        } else {
            a_2.b("GPX download failed");
        }
        Toast.makeText(contextRef.get(), gpx != null ? R.string.http_download_ok : R.string.http_download_failed, Toast.LENGTH_SHORT).show();
        // A new GPX is marked as pending only when a file came back.
        App.hasPendingCache = gpx != null;
        // The button is restored after both outcomes.
        buttonRef.get().setEnabled(true);
        buttonRef.get().setText(R.string.settings_gp_download_gpx);
    }

    private WeakReference<Context> contextRef;
    private WeakReference<MaterialButton> buttonRef;
}
