/*
 * Ends the site session with a GET to the logout URL through the shared App.cacheStore cookie jar,
 * then toasts the outcome and updates App.loggedIn. The result is true only when the reply page
 * shows the login form.
 */
package net.zalderia.tint.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.log.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

import net.zalderia.tint.App;
import net.zalderia.tint.R;

public class LogoutTask extends AsyncTask<Void, Void, Boolean> {
    public LogoutTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected Boolean doInBackground(Void... parameters) {
        // TODO duplicate code
        OkHttpClient.Builder builder = new OkHttpClient.Builder().cookieJar(App.cacheStore);
        final OkHttpClient client = builder.build();

        // Stays false on a non-2xx status, a null body or an IOException.
        boolean logoutOK = false;
        try {
            Request.Builder br0 = new Request.Builder();
            br0.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
            br0.url("https://www.geopeitus.ee/site/logout/");
            Response response = client.newCall(br0.build()).execute();
            if (response.isSuccessful() && response.body() != null) {
                String body = response.body().string();
                // a login form in the response means the session has ended
                if (body.contains("<form method=\"post\" action=\"/site/login\">")) {
                    logoutOK = true;
                } else {
                    Log.info(body);
                }
            }
            response.close();

        } catch(IOException e){
            Log.warn(e);
        }
        return logoutOK;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result == true) {
            Log.debug("Logged out from geopeitus.ee");
        } else {
            Log.warn("Logout from geopeitus.ee failed");
        }

        Context context = contextRef.get();
        Toast.makeText(context, result == true ? R.string.http_gp_logout_ok : R.string.http_gp_logout_failed,
                Toast.LENGTH_SHORT).show();

        // The flag is the inverse of the result: a confirmed logout clears it, while any failure
        // sets it to true, even if it was false before the task ran.
        App.loggedIn = result == false;
    }

    private WeakReference<Context> contextRef;
}
