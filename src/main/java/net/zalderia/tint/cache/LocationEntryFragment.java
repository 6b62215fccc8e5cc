/*
 * Dialog for editing the current cache's coordinates with an on-screen keypad, previewing them on
 * a static map image, and saving or deleting them through background tasks. onCreateView fills
 * both fields from App.currentCache and sends every keypad button to onClick, which turns each
 * press into key events on the dialog or its focused field. After any change, updateMap parses
 * both fields again, enables Save and reloads the map. updateMap uses saveMenuItem, so it relies
 * on onCreateOptionsMenu having run first. Saving parses both fields and passes the two values to
 * SaveLocationTask.
 */
package net.zalderia.tint.cache;

import android.app.Dialog;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;

import java.util.Objects;

import app.log.Log;
import net.zalderia.tint.App;
import net.zalderia.tint.CacheActivity;
import net.zalderia.tint.CoordinateFormat;
import net.zalderia.tint.R;
import net.zalderia.tint.tasks.DeleteLocationTask;
import net.zalderia.tint.tasks.SaveLocationTask;
import net.zalderia.tint.tiles.MaaametTileProvider;

public class LocationEntryFragment extends DialogFragment implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Taken from getDialog() in onCreateView; cursor and delete keys are dispatched to it, and its
     * focused view receives typed characters.
     */
    private Dialog dialog;
    private CacheActivity activity;
    private TextInputEditText latitudeText;
    private TextInputEditText longitudeText;

    private AppCompatImageView staticMap;
    private MenuItem saveMenuItem;
    // coordinate display format, cycles through three values
    private int coordFormat;

    /**
     * Sends both a down event and an up event, so the focused field sees one complete press, as it
     * would from a hardware key.
     */
    private void sendKeyPress(int keyCode) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * Save is enabled even when the text did not change the parsed value; the tile URL is sized to
     * the map view's measured width and height.
     */
    private void updateMap() {
        saveMenuItem.setEnabled(true);
        double latitude = CoordinateFormat.parseCoordinate(Objects.requireNonNull(latitudeText.getText()).toString());
        double longitude = CoordinateFormat.parseCoordinate(Objects.requireNonNull(longitudeText.getText()).toString());
        // The inflated layout may have no static_map view, so both map loads check for null.
        if (staticMap != null) {
            Picasso.get().load(MaaametTileProvider.getStaticTileUrl(latitude, longitude, staticMap.getMeasuredWidth(),
                    staticMap.getMeasuredHeight())).into(staticMap);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View layout = inflater.inflate(R.layout.location_entry_dialog, container, false);
        activity = (CacheActivity) requireActivity();
        // FLAG_ALT_FOCUSABLE_IM on the focusable activity window stops it from interacting with
        // the soft input method, so input comes from the dialog's keypad.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog = getDialog();

        Toolbar toolbar = layout.findViewById(R.id.toolbar);
        // In portrait the cache name goes into a subtitle; in landscape it is joined to the title
        // with " - ".
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            toolbar.setTitle(R.string.location_entry_title);
            toolbar.setSubtitle(App.currentCache.name);
        } else {
            toolbar.setTitle(getString(R.string.location_entry_title) + " - " + App.currentCache.name);
        }
        // The toolbar is installed before activity.getSupportActionBar() is read, since that result
        // is null-checked.
        activity.setSupportActionBar(toolbar);
        Objects.requireNonNull(activity.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Without this, onCreateOptionsMenu is never called and saveMenuItem stays null, which
        // updateMap and onCreateOptionsMenu's callers depend on.
        setHasOptionsMenu(true);

        final Location cacheLocation = App.currentCache.getLocation();

        staticMap = layout.findViewById(R.id.static_map);
        if (staticMap != null) {
            // Posted so it runs after layout, when the measured width and height are no longer
            // zero; the tile URL is built from them.
            staticMap.post(new Runnable() {
                @Override
                public void run() {
                    Picasso.get().load(MaaametTileProvider.getStaticTileUrl(cacheLocation.getLatitude(),
                            cacheLocation.getLongitude(), staticMap.getMeasuredWidth(), staticMap.getMeasuredHeight())).into(staticMap);
                }
            });
        }

        latitudeText = layout.findViewById(R.id.latitude_text);
        latitudeText.setText(CoordinateFormat.formatCoordinate(cacheLocation.getLatitude(), coordFormat));
        latitudeText.setOnFocusChangeListener(this);
        latitudeText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        latitudeText.setTextIsSelectable(true);

        longitudeText = layout.findViewById(R.id.longitude_text);
        longitudeText.setText(CoordinateFormat.formatCoordinate(cacheLocation.getLongitude(), coordFormat));
        longitudeText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        longitudeText.setTextIsSelectable(true);
        longitudeText.setOnFocusChangeListener(this);

        final FloatingActionButton button = layout.findViewById(R.id.check_location);
        // Check starts disabled and is enabled only by a successful my-location press; its click
        // only logs.
        button.setEnabled(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.info("check");
            }
        });

        final FloatingActionButton button2 = layout.findViewById(R.id.my_location);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no location is returned, the press changes nothing: the fields, format, Check
                // and Save stay as they were.
                Location location = App.locationService.getLocation();
                if (location != null) {
                    latitudeText.setText(CoordinateFormat.formatCoordinate(location.getLatitude(), coordFormat));
                    longitudeText.setText(CoordinateFormat.formatCoordinate(location.getLongitude(), coordFormat));
                    // The format advances only after the fields are written, so successive presses
                    // use formats 0, 1, 2, then 0 again; from 2, (2 + 1) % 3 gives 0.
                    coordFormat = (coordFormat + 1) % 3;
                    button.setEnabled(true);
                    updateMap();
                }
            }
        });

        final FloatingActionButton button3 = layout.findViewById(R.id.delete_location);
        // Delete is offered only when the current cache is highlighted.
        button3.setEnabled(App.currentCache.highlighted);
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed right after the task starts, without waiting for its
                // result.
                new DeleteLocationTask(activity).execute();
                dismiss();
            }
        });

        // Each keypad key, cursor and delete keys included, is routed to this fragment's onClick,
        // which reads a MaterialButton's label for the character keys.
        View buttons[] = {
                (MaterialButton) layout.findViewById(R.id.num1),
                (MaterialButton) layout.findViewById(R.id.num2),
                (MaterialButton) layout.findViewById(R.id.num3),
                (MaterialButton) layout.findViewById(R.id.num4),
                (MaterialButton) layout.findViewById(R.id.num5),
                (MaterialButton) layout.findViewById(R.id.num6),
                (MaterialButton) layout.findViewById(R.id.num7),
                (MaterialButton) layout.findViewById(R.id.num8),
                (MaterialButton) layout.findViewById(R.id.num9),
                (MaterialButton) layout.findViewById(R.id.num0),
                (MaterialButton) layout.findViewById(R.id.point),
                (MaterialButton) layout.findViewById(R.id.degrees),
                (MaterialButton) layout.findViewById(R.id.minutes),
                (MaterialButton) layout.findViewById(R.id.seconds),
                (MaterialButton) layout.findViewById(R.id.delete),
                (MaterialButton) layout.findViewById(R.id.left),
                (MaterialButton) layout.findViewById(R.id.right)
        };

        for (View button4 : buttons) {
            button4.setOnClickListener(this);
        }
        // Set after the fields are filled, so on a recreated view the fields use the previous
        // index and the next my-location press starts from 0.
        coordFormat = 0;

        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any existing items, so only menu_location_entry's items remain on the shared
        // toolbar.
        menu.clear();
        activity.getMenuInflater().inflate(R.menu.menu_location_entry, menu);
        // Save must be the first item of menu_location_entry. It starts disabled, and updateMap
        // enables it.
        saveMenuItem = menu.getItem(0);
        saveMenuItem.setEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // Both fields are parsed again at save time, so the text as it stands is what gets
            // saved, however it was edited.
            double newLatitude = CoordinateFormat.parseCoordinate(Objects.requireNonNull(latitudeText.getText()).toString());
            double newLongitude = CoordinateFormat.parseCoordinate(Objects.requireNonNull(longitudeText.getText()).toString());
            new SaveLocationTask(activity).execute(newLatitude, newLongitude);
            dismiss();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL,
                R.style.TintDialog);
    }

    // keypad buttons: move the cursor, delete or type into the focused field
    @Override
    public void onClick(View v) {
        // Cursor moves leave the text unchanged, so they skip updateMap; delete and typed
        // characters do change it, so they refresh the map and the Save state.
        int keyCode;
        if (v.getId() == R.id.left) {
            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            sendKeyPress(keyCode);
        } else if (v.getId() == R.id.right) {
            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            sendKeyPress(keyCode);
        } else {
            if (v.getId() == R.id.delete) {
                keyCode = KeyEvent.KEYCODE_DEL;
                sendKeyPress(keyCode);
            } else {
                CharSequence charSequence = ((MaterialButton) v).getText();
                // This constructor builds an ACTION_MULTIPLE event that carries the label as
                // characters, so a multi-character or symbol label is inserted whole into the
                // focused view.
                KeyEvent keyEvent = new KeyEvent(SystemClock.uptimeMillis(), charSequence.toString(), -1, 0);
                (new BaseInputConnection(dialog.getCurrentFocus(), true)).sendKeyEvent(keyEvent);
            }
            updateMap();
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        Log.info("onFocusChange");
    }
}
