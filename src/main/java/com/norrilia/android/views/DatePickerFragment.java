/*
 * Builds a DatePickerDialog seeded from date and, when the user confirms, stores the chosen day
 * back into date and reports it to parent through RemindersController.taskDateFormatter. parent
 * must be set before the user confirms, because onDateSet calls it without a null check.
 */
package com.norrilia.android.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.norrilia.android.controllers.RemindersController;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker for the reminder dialog. It opens on date (today when null) and hands the picked
 * day to parent as "yyyy-MM-dd".
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	public ReminderDialog.ReminderDialogListener parent;
	public Date date;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		if (date != null) {
			cal.setTime(date);
		}
		// Calendar and DatePickerDialog both count months from 0, so the value passes through
		// unchanged: 5 March opens the dialog on month 2.
		return new DatePickerDialog(getActivity(), this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		// set keeps the current time of day from getInstance; only the year, month and day take
		// the picked values.
		cal.set(year, month, dayOfMonth);
		date = cal.getTime();
		parent.onDialogDateSet(RemindersController.taskDateFormatter.format(date));
	}
}
