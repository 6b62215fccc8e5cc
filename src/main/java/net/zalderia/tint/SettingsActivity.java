/*
 * Lets the user enter account credentials, kept in the default shared preferences, and start a
 * login followed by a download. The fields are saved on pause and when the download button is
 * tapped, and reloaded from preferences on resume. The download task starts only from the login
 * callback, and only when App.loggedIn is set.
 */
package net.zalderia.tint;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Objects;

import app.log.Log;

import net.zalderia.tint.tasks.GeopeitusDownloadTask;
import net.zalderia.tint.tasks.GeopeitusLoginTask;

public class SettingsActivity extends AppCompatActivity {
    private SharedPreferences prefs;
    private TextInputEditText usernameField;
    private TextInputEditText passwordField;
    private MaterialButton downloadButton;

    /**
     * Fields show an empty string when nothing has been saved.
     */
    private void loadCredentials() {
        usernameField.setText(prefs.getString("gp_username", ""));
        passwordField.setText(prefs.getString("gp_password", ""));
    }

    /**
     * A null field text is stored as an empty string, so the empty checks later never see null.
     */
    private void saveCredentials() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gp_username", usernameField.getText() != null ? usernameField.getText().toString() : "");
        editor.putString("gp_password", passwordField.getText() != null ? passwordField.getText().toString() : "");
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        usernameField = findViewById(R.id.gp_username_text);
        passwordField = findViewById(R.id.gp_password_text);
        downloadButton = findViewById(R.id.gp_download);

        // The listener reads prefs only when tapped, after onCreate has assigned prefs.
        downloadButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // apply() updates the in-memory preferences at once, so the reads just
                        // below see the values saved here.
                        saveCredentials();
                        App.username = prefs.getString("gp_username", "");
                        App.password = prefs.getString("gp_password", "");
                        // Both values must be non-empty, or only an error is logged and no task
                        // runs.
                        if (!App.username.isEmpty() && !App.password.isEmpty()) {
                            // Tasks get the application context rather than the activity. The
                            // credentials go in as the task's parameters.
                            new GeopeitusLoginTask(
                                    getApplicationContext(),
                                    new GeopeitusLoginTask.LoginCallback() {
                                        @Override
                                        public void onLoginDone() {
                                            // The download starts only after the login callback,
                                            // and only if the login succeeded. Otherwise the
                                            // login runs alone.
                                            if (App.loggedIn) {
                                                new GeopeitusDownloadTask(getApplicationContext(), downloadButton)
                                                        .execute();
                                            }
                                        }
                                    }
                            ).execute(App.username, App.password);
                        } else {
                            Log.error("geopeitus.ee user or password not set");
                        }
                    }
                });

        // Default preferences are shared across the app, unlike the map screen's activity-private
        // file.
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    protected void onPause() {
        Log.info("onPause");
        super.onPause();
        // Saving on pause keeps typed credentials even when the download button was never tapped.
        saveCredentials();
    }

    @Override
    protected void onResume() {
        Log.info("onResume " + App.caches.size() + " " + App.filteredCaches.size());
        super.onResume();
        // Reloading on resume restores the values onPause saved, so fields keep their text across
        // a pause and resume.
        loadCredentials();
    }
}
