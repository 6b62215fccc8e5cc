/*
 * Takes the date picked in the dialog and writes it back to the fragment in two forms:
 * locale-formatted text on the chip, and the yyyy-MM-dd dateString sent with the log.
 */
package net.zalderia.tint.cache;

import android.app.DatePickerDialog;
import android.text.format.DateFormat;
import android.widget.DatePicker;

import java.util.Calendar;

class DateSetListener implements DatePickerDialog.OnDateSetListener {

    final DateClickListener dateClickListener;

    DateSetListener(DateClickListener dateClickListener) {
        this.dateClickListener = dateClickListener;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Months are zero-based in both DatePicker and Calendar, so month passes through
        // unchanged; the time of day stays at the current time.
        calendar.set(year, month, day);
        dateClickListener.chip.setText(DateFormat.getDateFormat(dateClickListener.owner.activity).format(calendar.getTime()));
        dateClickListener.owner.dateString = (String) DateFormat.format("yyyy-MM-dd", calendar);
    }
}
