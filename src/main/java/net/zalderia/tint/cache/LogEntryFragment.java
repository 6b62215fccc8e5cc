/*
 * Dialog for writing a log on the current cache, covering date, log type, user names and text, and
 * sending it through SubmitLogTask. The date chip opens a picker through DateClickListener, and
 * DateSetListener updates the chip text and dateString. The type chips work as a collapsible list:
 * one tap shows all five, and the next tap keeps only the tapped chip and records its index. A
 * global layout listener on the activity's decor view fits the dialog to the visible frame so it
 * tracks the soft keyboard; onDestroyView removes it. Send is enabled by the first text change.
 */
package net.zalderia.tint.cache;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Calendar;
import java.util.Objects;

import app.log.Log;
import net.zalderia.tint.App;
import net.zalderia.tint.CacheActivity;
import net.zalderia.tint.R;
import net.zalderia.tint.tasks.SubmitLogTask;

public class LogEntryFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Parallel to logTypeValues: the chip at index i sends logTypeValues[i], so both arrays must
     * keep the same order and length.
     */
    private final static int[] logTypeIds = {
            R.id.log_type_found,
            R.id.log_type_not_found,
            R.id.log_type_comment,
            R.id.log_type_maintenance,
            R.id.log_type_maintenance_request
    };

    /**
     * Numeric type codes posted with the log; for example the maintenance chip at index 3 sends 5,
     * and the default index 0, found, sends 1.
     */
    private final static int[] logTypeValues = {1, 2, 3, 5, 6};

    CacheActivity activity;
    /**
     * Sets both the picker's starting date and its upper limit. It is created with the fragment
     * and not changed by a pick, so it stays at the moment the fragment was created.
     */
    final Calendar calendar = Calendar.getInstance();
    /**
     * Initially the creation date; DateSetListener overwrites it on each pick, and it is sent
     * unchanged as the log date.
     */
    String dateString = (String)DateFormat.format("yyyy-MM-dd", calendar);
    private Chip[] typeChips = new Chip[logTypeIds.length];

    /**
     * True while all type chips are shown; each chip tap flips it.
     */
    private boolean typesExpanded = false;
    private TextInputEditText namesText;
    private TextInputEditText logText;
    private MenuItem sendMenuItem;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Index into logTypeIds and logTypeValues; it stays 0 until a chip is chosen from the expanded
     * list.
     */
    private int selectedTypeIndex = 0;

    @Override
    public void onDestroyView() {
        // The decor view outlives this dialog, so the listener is removed here; otherwise it would
        // keep calling back into this fragment after its view is gone.
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (CacheActivity) requireActivity();

        final View layout = inflater.inflate(R.layout.log_entry_dialog, container, false);

        Toolbar toolbar = layout.findViewById(R.id.toolbar);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            toolbar.setTitle(R.string.log_entry_title);
            toolbar.setSubtitle(App.currentCache.name);
        } else {
            toolbar.setTitle(getString(R.string.log_entry_title) + " - " + App.currentCache.name);
        }

        // make sure that the call precedes activity.getSupportActionBar().
        activity.setSupportActionBar(toolbar);
        Objects.requireNonNull(activity.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Without this, onCreateOptionsMenu is not called and sendMenuItem stays null when the
        // text watcher uses it.
        setHasOptionsMenu(true);

        Chip dateText = layout.findViewById(R.id.log_date);
        dateText.setText(DateFormat.getDateFormat(activity).format(calendar.getTime()));
        dateText.setOnClickListener(new DateClickListener(this, dateText));

        // All chips share this fragment's onClick, which tells them apart by view id.
        for (int i = 0; i < logTypeIds.length; i++) {
            typeChips[i] = layout.findViewById(logTypeIds[i]);
            typeChips[i].setOnClickListener(this);
        }

        namesText = layout.findViewById(R.id.names_text);
        logText = layout.findViewById(R.id.log_text);
        // Send becomes available on the first change of the log text.
        logText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit enables Send, even one that leaves the text empty, and nothing disables
                // it again.
                sendMenuItem.setEnabled(true);
            }
        });

        // get and adjust the dimensions of the log entry dialog
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs on every layout pass of the activity window, including when the soft keyboard
            // opens or closes and the visible frame shrinks or grows.
            public void onGlobalLayout() {
                Rect rect = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                Log.info("onGlobalLayout (" + rect.left + "," + rect.top + ")-(" + rect.right + "," + rect.bottom + ")");
                Dialog dialog = getDialog();
                if (dialog != null) {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        WindowManager.LayoutParams params = window.getAttributes();
                        // Pinned to the top and sized to the visible frame's right and bottom
                        // edges, so the dialog ends where the keyboard begins; for example, a
                        // frame of (0,0)-(1080,1200) gives a window 1080 by 1200.
                        params.gravity = Gravity.TOP;
                        window.setAttributes(params);
                        window.setLayout(rect.right, rect.bottom);
                    }
                }
            }
        };

        activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // toggleSoftInput with SHOW_FORCED shows the keyboard if it is hidden, which triggers the
        // layout listener above to fit the dialog.
        Objects.requireNonNull((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        requireActivity().getMenuInflater().inflate(R.menu.menu_log_entry, menu);
        sendMenuItem = menu.getItem(0);
        // Send is the first item of menu_log_entry. It starts disabled until the log text changes.
        sendMenuItem.setEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            String user = Objects.requireNonNull(namesText.getText()).toString();
            String entry = Objects.requireNonNull(logText.getText()).toString();
            Log.info("POST Event[date]=" + dateString + " Event[type]=" + logTypeValues[selectedTypeIndex] + " "
                    + "Event[user_name]=" + user + " Event[description_src]=" + entry);

            // The arguments are, in order, the date, the type code as a string, the user names and
            // the log text; for example, the comment chip at index 2 sends "3".
            new SubmitLogTask((CacheActivity) requireActivity()).execute(dateString, String.valueOf(logTypeValues[selectedTypeIndex]),
                    user, entry);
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

    @Override
    public void onClick(View v) {
        // The first tap expands the list and the next one collapses it; the tapped chip's height
        // sets the spacing, so chip i is shifted down by 1.2 * i * height, or 144 px for chip 3
        // with a 40 px chip.
        typesExpanded = !typesExpanded;
        for (int i = 0; i < logTypeIds.length; i++) {
            if (typesExpanded) {
                typeChips[i].setVisibility(View.VISIBLE);
                // setElevation exists only from Lollipop on, so older versions skip it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    typeChips[i].setElevation(2);
                }
                typeChips[i].setTranslationY(1.2f * i * v.getHeight());
            } else {
                // On collapse, the tapped chip becomes the selection and the only visible chip;
                // for example, tapping the third chip sets selectedTypeIndex to 2.
                boolean selected = v.getId() == logTypeIds[i];
                if (selected) {
                    selectedTypeIndex = i;
                }
                typeChips[i].setVisibility(selected ? View.VISIBLE : View.GONE);
                typeChips[i].setTranslationY(0f);
            }
        }
    }
}
