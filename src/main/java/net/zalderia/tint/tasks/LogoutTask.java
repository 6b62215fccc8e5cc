package net.zalderia.tint.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import c.b0;
import c.w;
import c.z;

import app.log.a_2;

import java.io.IOException;
import java.lang.ref.WeakReference;

import net.zalderia.tint.App;
import net.zalderia.tint.R;

/**
 * Logs out from the site and reports the outcome in a toast.
 */
public class LogoutTask extends AsyncTask<Void, Void, Boolean> {
    public LogoutTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    protected Boolean doInBackground(Void... parameters) {
        // TODO duplicate code
        w.b_2 builder = new w.b_2().a(App.cacheStore);
        final w client = builder.a();

        boolean logoutOK = false;
        try {
            z.a_2 br0 = new z.a_2();
            br0.a("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.106 Safari/537.36");
            br0.b("https://www.geopeitus.ee/site/logout/");
            b0 response = client.a(br0.a()).l();
            if (response.s() && response.l() != null) {
                String body = response.l().o();
                // a login form in the response means the session has ended
                if (body.contains("<form method=\"post\" action=\"/site/login\">")) {
                    logoutOK = true;
                } else {
                    // The whole unexpected page is logged.
                    a_2.a(body);
                }
            }

        } catch(IOException e){
            a_2.b(e);
        }
        return logoutOK;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result == true) {
            a_2.c("Logged out from geopeitus.ee");
        } else {
            a_2.b("Logout from geopeitus.ee failed");
        }

        Context context = contextRef.get();
        Toast.makeText(context, result == true ? R.string.http_gp_logout_ok : R.string.http_gp_logout_failed,
                Toast.LENGTH_SHORT).show();

        // This is the inverse of the login task. The flag is cleared after a successful logout and
        // set to true when logout fails.
        App.cacheListLoaded = result == false;
    }

    private WeakReference<Context> contextRef;
}
