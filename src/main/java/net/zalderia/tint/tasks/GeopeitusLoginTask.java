package net.zalderia.tint.tasks;

import android.content.Context;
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
import net.zalderia.tint.R;

/**
 * Logs in with the user name and password given as parameters 0 and 1. Afterwards it notifies an
 * optional callback.
 */
public class GeopeitusLoginTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Called on the UI thread once a login attempt ends, whether it succeeded or not.
     */
    public interface LoginCallback {
        public void onLoginDone();
    }

    public GeopeitusLoginTask(Context context, LoginCallback listener) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... parameters) {
        w.b_2 builder = new w.b_2().a(App.cacheStore);
        final w client = builder.a();

        boolean loginOK = false;
        try {
            z.a_2 br0 = new z.a_2();
            br0.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");

            br0.b("https://www.geopeitus.ee/site/login/");
            q.a_2 fbl = new q.a_2();
            fbl.a("LoginForm[username]", parameters[0]);
            fbl.a("LoginForm[password]", parameters[1]);
            br0.a(fbl.a());

            b0 response = client.a(br0.a()).l();
            if (response.s() && response.l() != null) {
                String body = response.l().o();
                // Any reply page that lacks the text errorMessage counts as logged in.
                if (!body.contains("errorMessage")) {
                    loginOK = true;
                } else {
                    a_2.a(body);
                }
            }
        } catch(IOException e){
            a_2.b(e);
        }
        return loginOK;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result == true) {
            a_2.c("Logged in to geopeitus.ee");
        } else {
            a_2.b("Login to geopeitus.ee failed");
        }

        Context context = contextRef.get();
        Toast.makeText(context, result == true ? R.string.http_gp_login_ok : R.string.http_gp_login_failed,
                Toast.LENGTH_SHORT).show();

        // The cache list flag follows the login result.
        App.cacheListLoaded = result;

        // The listener is held strongly, unlike the context, and is called after failures too.
        if (listener != null) {
            listener.onLoginDone();
        }
    }

    private WeakReference<Context> contextRef;
    private LoginCallback listener;
}
