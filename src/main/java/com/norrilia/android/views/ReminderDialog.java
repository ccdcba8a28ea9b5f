/*
 * A DialogFragment that lets the user pick a reminder date, time and repeat option, and reports
 * the choice to its host activity through ReminderDialogListener. setSelected must run before the
 * dialog is shown, because it supplies the context and UserController that the quick-pick buttons
 * use, as well as the starting values. Date and time are kept as strings in the task formats of
 * RemindersController and shown in the display formats. Taps on the date and time fields do not
 * open pickers here; they hand the current value to the host.
 */
package com.norrilia.android.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.norrilia.android.base.R;
import com.norrilia.android.controllers.RemindersController;
import com.norrilia.android.controllers.UserController;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.models.Task;
import com.norrilia.android.utils.StringUtils;

import java.util.Calendar;
import java.util.Date;

public class ReminderDialog extends DialogFragment implements AdapterView.OnItemSelectedListener {

	/**
	 * Kept in RemindersController's task date and time formats and passed unchanged to
	 * onDialogSaveClick.
	 */
	public String selectedDate;
	public String selectedTime;
	String selectedRepeat;
	/**
	 * The five labels are in the same order as the indexes used by onItemSelected to look up
	 * Task.REPEAT_OPTIONS and by the selection mapping in onCreateDialog.
	 */
	String[] spinnerArray = new String[5];
	
	Button hour;
	Button tomorrow;
	Button week;
	
	EditText dueTime;
	EditText dueDate;
	
	Spinner repeat;

	Context context;
	UserController userController;
	
	/**
	 * Must be set before onCreateDialog runs for the Clear button to be added.
	 */
	public boolean isCreated = false;

	// parent must implement this callback interface to receive notifications about dialog events and update UI after it
	public interface ReminderDialogListener {
		void onDialogSaveClick(String date, String time, String repeat);
		void onDialogCancelClick();
		void onDialogDeleteClick();
        void onDialogDateClick(Date date);
		void onDialogTimeClick(Date date);
        void onDialogDateSet(String pickedDate);
        void onDialogTimeSet(String pickedDate);
	}

	/**
	 * Assigned in onAttach; every button and field handler calls through it.
	 */
	ReminderDialogListener mListener;

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        
		// use default build (no theme)
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
		builder.setTitle(R.string.page_reminder_title);

		// Add the buttons
		
		// handle Cancel button
		builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// notify listener
				mListener.onDialogCancelClick();
			}
		});
		
		// handle Save button
		builder.setPositiveButton(R.string.common_set, new DialogInterface.OnClickListener() {					
			public void onClick(DialogInterface dialog, int id) {
				mListener.onDialogSaveClick(selectedDate, selectedTime, selectedRepeat);
			}
		});

		// The Clear button only makes sense for an existing reminder, so it is added only when
		// isCreated is true.
		if (isCreated) {
			// if created set Clear button
			builder.setNeutralButton(R.string.menu_reminders_clear, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mListener.onDialogDeleteClick();
				}
			});
		}


		// customize dialog
		
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		// due date and time
		View view = inflater.inflate(R.layout.dialog_reminder, null);
		
		dueDate = (EditText)view.findViewById(R.id.dueDate); 
		// A null or unparseable selectedDate throws here, which leaves the field blank.
		try {
			Date dateDueDate = RemindersController.taskDateFormatter.parse(selectedDate);		
			String sDueDate = RemindersController.fullDisplayDateFormatter.format(dateDueDate);	
			dueDate.setText(sDueDate);
		} catch (Exception e){
            // no date selected
        }
		// disable keyboard, show calendar 
		dueDate.setInputType(InputType.TYPE_NULL);
		dueDate.setOnClickListener(new View.OnClickListener() {           
			@Override
			public void onClick(View v) {
				showDatePicker();
			}                           
		});
        // field needs to gain focus too 
		dueDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					showDatePicker();
				}
			}
		});		  
		
		dueTime = (EditText)view.findViewById(R.id.dueTime); 
		// A null or unparseable selectedTime likewise leaves the time field blank.
		try {
			Date dateDueTime = RemindersController.taskTimeFormatter.parse(selectedTime);		
			String sDueDateTime = RemindersController.fullDisplayTimeFormatter.format(dateDueTime);	
			dueTime.setText(sDueDateTime);	
		} catch (Exception e){
            // no time selected
        }
		// disable keyboard, show time picker
		dueTime.setInputType(InputType.TYPE_NULL);
		dueTime.setOnClickListener(new View.OnClickListener() {           
			@Override
			public void onClick(View v) {
				showTimePicker();
			}                           
		});
		// field needs to gain focus too 
		dueTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					showTimePicker();
				}
			}
		});
		
		repeat = (Spinner)view.findViewById(R.id.repeat);
		
		String sRepeat = getString(R.string.page_reminder_repeat) + ": "; 
		spinnerArray[0] = sRepeat + getString(R.string.page_reminder_none);
		spinnerArray[1] = sRepeat + getString(R.string.page_reminder_daily);
		spinnerArray[2] = sRepeat + getString(R.string.page_reminder_weekly);
		spinnerArray[3] = sRepeat + getString(R.string.page_reminder_monthly);
		spinnerArray[4] = sRepeat + getString(R.string.page_reminder_annually);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>( getActivity(), android.R.layout.simple_spinner_item, spinnerArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		repeat.setAdapter(adapter);	
		repeat.setOnItemSelectedListener(this);
		
		// Maps the stored repeat string to its spinner index; null or any unknown value falls back
		// to 0, the none entry. For example, "monthly" selects 3.
		int selected = 0;
		if (StringUtils.equals(selectedRepeat,"daily")) {
			selected = 1;
		} else if (StringUtils.equals(selectedRepeat,"weekly")) {
			selected = 2;
		} else if (StringUtils.equals(selectedRepeat,"monthly")) {
			selected = 3;
		} else if (StringUtils.equals(selectedRepeat,"annually")) {
			selected = 4;
		}
		// The spinner reports the selection through onItemSelected, which sets selectedRepeat
		// again from Task.REPEAT_OPTIONS at that index.
		repeat.setSelection(selected);
		
		hour = (Button) view.findViewById(R.id.menu_reminder_hour);
		hour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setDueDateHour();
			}
		});
		
		tomorrow = (Button) view.findViewById(R.id.menu_reminder_tomorrow);
		tomorrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setDueDateTomorrow();
			}
		});
		
		week = (Button) view.findViewById(R.id.menu_reminder_week);
		week.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setDueDateWeek();
			}
		});
		
		builder.setView(view);

		// create and return dialog
		return builder.create();
	}

    /**
     * Stores the context and creates the UserController before anything else, because
     * setDueDateTomorrow needs both. If either the date or the time is empty, both are replaced by
     * tomorrow's value; the repeat value is not affected.
     */
    public void setSelected(Context context, String selectedDate, String selectedTime, String selectedRepeat) {
		// set selection
		this.context = context;
		this.userController = new UserController(context);
		
		this.selectedDate = selectedDate;
		this.selectedTime = selectedTime;
		if (StringUtils.isEmpty(this.selectedDate) || StringUtils.isEmpty(this.selectedTime)) {
			setDueDateTomorrow();
		}
		this.selectedRepeat = selectedRepeat;
	}

	/**
	 * Updates the stored strings always, but updates the fields only if they exist: when called
	 * from setSelected before onCreateDialog, dueDate and dueTime are still null.
	 */
	private void setSelect(Date target) {
		this.selectedDate = RemindersController.taskDateFormatter.format(target);		
		this.selectedTime = RemindersController.taskTimeFormatter.format(target);

		if (dueDate!=null) {				
			String sDueDate = RemindersController.fullDisplayDateFormatter.format(target);	
			dueDate.setText(sDueDate);	
		}
		if (dueTime!=null) {				
			String sDueTime = RemindersController.fullDisplayTimeFormatter.format(target);	
			dueTime.setText(sDueTime);
		}
	}

	private void setDueDateHour() {
		ChecklistLogger.event(context,"reminder","hour",null,null);
		
		Calendar cal = Calendar.getInstance();
		// Adds one hour to the current time, keeping the minutes; at 23:30 this gives 00:30 of the
		// next day.
		cal.add(Calendar.HOUR_OF_DAY, 1);
		Date target = cal.getTime();

		setSelect(target);
	}

	private void setDueDateTomorrow() {
		ChecklistLogger.event(context,"reminder","tomorrow",null,null);

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, 1);
		// Moves one day ahead, then uses the calendar returned by
		// userController.updateWithDefaultNotificationTime as the target.
		Date target = userController.updateWithDefaultNotificationTime(cal).getTime();

		setSelect(target);
	}
	
	private void setDueDateWeek() {
		ChecklistLogger.event(context,"reminder","week",null,null);

		Calendar cal = Calendar.getInstance();
		// Same as tomorrow, but moved one week ahead.
		cal.add(Calendar.WEEK_OF_YEAR, 1);
		Date target = userController.updateWithDefaultNotificationTime(cal).getTime();
		
		setSelect(target);
	}
    
	private void showDatePicker() {
		Date date;
        // A missing or unparseable stored date falls back to the current date before the host is
        // asked to show its picker.
        try {
        	date = RemindersController.taskDateFormatter.parse(this.selectedDate);		
        } catch (Exception e){
        	date = new Date();
        }
        mListener.onDialogDateClick(date);
	}

	/**
	 * A missing or unparseable stored time falls back to now before it is handed to the host.
	 */
	private void showTimePicker() {
		Date time;
		try {
			time = RemindersController.taskTimeFormatter.parse(this.selectedTime);		
		} catch (Exception e){
			time = new Date();
		}
		mListener.onDialogTimeClick(time);		
	}	

	/**
	 * Fails fast with a ClassCastException naming the activity if the host does not implement
	 * ReminderDialogListener.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// verify the host activity implements the interface
		try {
			// instantiate interface and then communicate with host Activity
			mListener = (ReminderDialogListener) activity;
		} catch (ClassCastException e) {
			// Activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement ReminderDialogListener");
		}
	}

	/**
	 * If the position is outside Task.REPEAT_OPTIONS, the error is logged and selectedRepeat keeps
	 * its earlier value; the repeat event is logged in either case.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		try {
			selectedRepeat = Task.REPEAT_OPTIONS[position];
		}catch (Exception e){
			ChecklistLogger.exception("ReminderDialog.onItemSelected:"+position);
		}
		ChecklistLogger.event(context,"reminder","repeat",selectedRepeat,null);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}	
	
}
