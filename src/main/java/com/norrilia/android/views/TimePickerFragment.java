/*
 * Builds a TimePickerDialog seeded from time, in the 12- or 24-hour style the device is set to.
 * When the user confirms, it stores the result in time and passes it to parent through
 * RemindersController.taskTimeFormatter. parent must be set before the user confirms.
 */
package com.norrilia.android.views;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.norrilia.android.controllers.RemindersController;

import java.util.Calendar;
import java.util.Date;

/**
 * Time picker for the reminder dialog. It opens on time (now when null) and hands the picked
 * time to parent as "HH:mm".
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	public ReminderDialog.ReminderDialogListener parent;
	public Date time;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		if (time != null) {
			cal.setTime(time);
		}
		// is24HourFormat only changes how the dialog shows and asks for the hour; onTimeSet still
		// gets an hour from 0 to 23.
		return new TimePickerDialog(getActivity(), this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// The calendar starts at now, so time keeps today's date and the current seconds; only the
		// hour and the minute are replaced.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		time = cal.getTime();
		parent.onDialogTimeSet(RemindersController.taskTimeFormatter.format(time));
	}
}
