package net.zalderia.tint.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.google.android.material.button.MaterialButton;

import okio.BufferedSink;
import okio.Okio;

import app.log.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import net.zalderia.tint.App;
import net.zalderia.tint.R;

/**
 * Saves the site's GPX export (p=301, format=6) as gp.gpx in the app's files directory and returns
 * that file. Returns null when no response body came back or it could not be written whole.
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
        Log.info("download started");
        File gpx = null;

        OkHttpClient.Builder builder = new OkHttpClient.Builder().cookieJar(App.cacheStore);
        final OkHttpClient client = builder.build();

        try {
            // TODO duplicate code
            Request.Builder br0 = new Request.Builder();
            br0.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
            br0.url("https://www.geopeitus.ee/?p=301&format=6");
            Response response = client.newCall(br0.build()).execute();
            if (response.isSuccessful() && response.body() != null) {
                // The same path is used every time.
                gpx = new File(contextRef.get().getFilesDir(), "gp.gpx");
                BufferedSink sink = Okio.buffer(Okio.sink(gpx));
                try {
                    sink.writeAll(response.body().source());
                } finally {
                    sink.close();
                }
            }
            response.close();
        } catch(IOException e){
            Log.warn(e);
            // A file that was not written whole is no export.
            gpx = null;
        }
        return gpx;
    }

    @Override
    protected void onPostExecute(File gpx) {
        if (gpx != null) {
            Log.debug("GPX downloaded to " + gpx.getAbsolutePath() + " (file length " + gpx.length() + " bytes)");
        } else {
            Log.warn("GPX download failed");
        }
        Toast.makeText(contextRef.get(), gpx != null ? R.string.http_download_ok : R.string.http_download_failed, Toast.LENGTH_SHORT).show();
        // A new GPX is marked as pending only when a file came back.
        App.hasPendingCache = gpx != null;
        // The button is restored after both outcomes, unless it went with its screen.
        MaterialButton button = buttonRef.get();
        if (button != null) {
            button.setEnabled(true);
            button.setText(R.string.settings_gp_download_gpx);
        }
    }

    private WeakReference<Context> contextRef;
    private WeakReference<MaterialButton> buttonRef;
}
