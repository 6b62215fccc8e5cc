/*
 * Opens a date picker from LogEntryFragment's date chip, starting at the fragment's calendar date,
 * which is also the latest date that can be picked. It hands itself to DateSetListener, which then
 * reaches back to the same chip and fragment.
 */
package net.zalderia.tint.cache;

import android.app.DatePickerDialog;
import android.view.View;

import com.google.android.material.chip.Chip;

import java.util.Calendar;

class DateClickListener implements View.OnClickListener {

    final LogEntryFragment owner;
    final Chip chip;

    DateClickListener(LogEntryFragment owner, Chip chip) {
        this.owner = owner;
        this.chip = chip;
    }

    @Override
    public void onClick(View v) {
        DatePickerDialog d = new DatePickerDialog(owner.activity, new DateSetListener(this),
                owner.calendar.get(Calendar.YEAR), owner.calendar.get(Calendar.MONTH), owner.calendar.get(Calendar.DAY_OF_MONTH));
        d.getDatePicker().setMaxDate(owner.calendar.getTimeInMillis());
        d.show();
    }
}
