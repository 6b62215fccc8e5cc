/*
 * Logs in to the site by posting the username and password, the first two String parameters, to
 * the login URL through App.cacheStore, the cookie jar the other tasks also use. A successful
 * response without the text errorMessage counts as a login. onPostExecute, on the UI thread, logs
 * and toasts the outcome, stores it in App.loggedIn and then calls the optional LoginCallback.
 */
package net.zalderia.tint.tasks;

import android.content.Context;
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
import net.zalderia.tint.R;

public class GeopeitusLoginTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Called once per run whatever the result, after App.loggedIn has been set; it gets no
     * argument, so a listener that needs the outcome has to read App.loggedIn.
     */
    public interface LoginCallback {
        public void onLoginDone();
    }

    public GeopeitusLoginTask(Context context, LoginCallback listener) {
        this.contextRef = new WeakReference<>(context);
        // Held strongly, unlike the context, so the listener stays reachable until the task
        // finishes; null means no callback.
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... parameters) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().cookieJar(App.cacheStore);
        final OkHttpClient client = builder.build();

        boolean loginOK = false;
        try {
            Request.Builder br0 = new Request.Builder();
            br0.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");

            br0.url("https://www.geopeitus.ee/site/login/");
            FormBody.Builder fbl = new FormBody.Builder();
            fbl.add("LoginForm[username]", parameters[0]);
            fbl.add("LoginForm[password]", parameters[1]);
            br0.post(fbl.build());

            Response response = client.newCall(br0.build()).execute();
            if (response.isSuccessful() && response.body() != null) {
                String body = response.body().string();
                // A non-2xx status, a null body or an IOException also leaves loginOK false.
                if (!body.contains("errorMessage")) {
                    loginOK = true;
                } else {
                    Log.info(body);
                }
            }
            response.close();
        } catch(IOException e){
            Log.warn(e);
        }
        return loginOK;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result == true) {
            Log.debug("Logged in to geopeitus.ee");
        } else {
            Log.warn("Login to geopeitus.ee failed");
        }

        Context context = contextRef.get();
        Toast.makeText(context, result == true ? R.string.http_gp_login_ok : R.string.http_gp_login_failed,
                Toast.LENGTH_SHORT).show();

        // The logged-in flag follows the login result.
        App.loggedIn = result;

        if (listener != null) {
            listener.onLoginDone();
        }
    }

    private WeakReference<Context> contextRef;
    private LoginCallback listener;
}
