/*
 * Holds a start and end moment for a time-range search as separate year, month, day, hour and
 * minute fields, lets the user edit each half through date and time picker dialogs, and hands the
 * result to the owning list fragment. The picker listeners change only the int fields and the
 * button labels. The Date fields change only when Done is pressed, when setStartDate or setEndDate
 * is called, or when saved state is restored. The panel is inflated hidden in onCreateView, shown
 * by showTimeSearch (which relabels all four buttons from the fields first) and hidden again by
 * Done. Saved state keeps the two Dates as formatted strings, and onCreate parses them back into
 * both forms.
 */
package com.lordalin.apps.gsecotest.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockListFragment;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.dbview.DatePickerDialogFragment;
import com.lordalin.apps.gsecotest.dbview.TimeSearch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeSearchView extends SherlockFragment {

	/**
	 * Last committed range. It stays null until Done, a setter or a restore sets it, and until
	 * then getStartDate and getEndDate fall back to the current time.
	 */
	private Date startDate;
	private Date endDate;

	private Button startTimeButton;
	private Button startDateButton;
	private Button endTimeButton;
	private Button endDateButton;
	private Button doneButton;
	/**
	 * Picker-side values for each end. Months use Calendar's zero-based numbering, and every label
	 * adds one before printing.
	 */
	private int startYear;
	private int endYear;
	private int startMonth;
	private int endMonth;
	private int startDay;
	private int endDay;
	private int startHour;
	private int endHour;
	/**
	 * -1 means no range has been set or restored yet. onActivityCreated fills in the default range
	 * only while it is still -1, and a successful restore or setStartDate replaces it with a real
	 * minute.
	 */
	private int startMinute = -1;
	private int endMinute;

	private DatePickerDialog.OnDateSetListener startDateListener;
	private DatePickerDialog.OnDateSetListener endDateListener;
	private TimePickerDialog.OnTimeSetListener startTimeListener;
	private TimePickerDialog.OnTimeSetListener endTimeListener;
	/**
	 * Receiver of the finished range: set by setContext, cleared in onDestroy, and notified only
	 * if it implements TimeSearch.
	 */
	private SherlockListFragment context;
	private  View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores only when both strings are present. onSaveInstanceState writes nulls when
		// either Date was unset, so this block is skipped.
		if (savedInstanceState != null) {

			SimpleDateFormat dateFormatter = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			String startStr = savedInstanceState.getString("startDate");
			String endStr = savedInstanceState.getString("endDate");

			if (startStr != null && endStr != null) {
				try {

					// If either parse throws, none of the int fields below are assigned and
					// startMinute stays -1, so onActivityCreated applies the default range.
					startDate = dateFormatter.parse(startStr);
					endDate = dateFormatter.parse(endStr);

					// One Calendar is reused for both ends, reading each Date in the default time
					// zone, the same zone the formatter parsed it in.
					Calendar dateCalendar = Calendar.getInstance();
					dateCalendar.setTime(startDate);
					startYear = dateCalendar.get(Calendar.YEAR);
					startMonth = dateCalendar.get(Calendar.MONTH);
					startDay = dateCalendar.get(Calendar.DAY_OF_MONTH);
					startHour = dateCalendar.get(Calendar.HOUR_OF_DAY);
					startMinute = dateCalendar.get(Calendar.MINUTE);

					dateCalendar.setTime(endDate);
					endYear = dateCalendar.get(Calendar.YEAR);
					endMonth = dateCalendar.get(Calendar.MONTH);
					endDay = dateCalendar.get(Calendar.DAY_OF_MONTH);
					endHour = dateCalendar.get(Calendar.HOUR_OF_DAY);
					endMinute = dateCalendar.get(Calendar.MINUTE);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		startDateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// monthOfYear is zero-based, so March arrives as 2 and prints as 03. The stored
				// field keeps the raw 2 for the Calendar built on Done.
				startDateButton.setText(String.format("%04d/%02d/%02d", year,
						monthOfYear + 1, dayOfMonth));
				startYear = year;
				startMonth = monthOfYear;
				startDay = dayOfMonth;
			}
		};

		endDateListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				endDateButton.setText(String.format("%04d/%02d/%02d", year,
						monthOfYear + 1, dayOfMonth));
				endYear = year;
				endMonth = monthOfYear;
				endDay = dayOfMonth;
			}
		};

		startTimeListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Updates only the label and the int fields; startDate keeps its old value until
				// Done rebuilds it.
				startTimeButton.setText(String.format("%02d:%02d", hourOfDay,
						minute));
				startHour = hourOfDay;
				startMinute = minute;
			}
		};

		endTimeListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				endTimeButton.setText(String.format("%02d:%02d", hourOfDay,
						minute));
				endHour = hourOfDay;
				endMinute = minute;
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.time_search_layout, container,
				false);
		rootView = view.findViewById(R.id.root_layout);
		
		// Each click delegates to a private handler below. The buttons must be looked up here
		// before any setter or showTimeSearch writes their labels.
		doneButton = (Button) view.findViewById(R.id.done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doneButtonClick();
			}
		});

		startTimeButton = (Button) view.findViewById(R.id.start_time_button);
		startTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startTimeButtonClick();
			}
		});

		startDateButton = (Button) view.findViewById(R.id.start_date_button);
		startDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDateButtonClick();
			}
		});

		endTimeButton = (Button) view.findViewById(R.id.end_time_button);
		endTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				endTimeButtonClick();
			}
		});

		endDateButton = (Button) view.findViewById(R.id.end_date_button);
		endDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				endDateButtonClick();
			}
		});

		// The panel starts hidden and appears only after showTimeSearch is called.
		hideTimeSearch();

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Default range runs from one day back to now, at the current time. On the 14th at 09:30
		// it gives the 13th 09:30 to the 14th 09:30, and on the 1st it starts on the last day of
		// the month before.
		if (startMinute == -1) {
			Calendar date = Calendar.getInstance();
			endYear = date.get(Calendar.YEAR);
			endMonth = date.get(Calendar.MONTH);
			endDay = date.get(Calendar.DATE);
			endHour = date.get(Calendar.HOUR_OF_DAY);
			endMinute = date.get(Calendar.MINUTE);

			// add rolls the month and year when needed, so the start day comes from the shifted
			// Calendar while hour and minute are copied from the end.
			date.add(Calendar.DATE, -1);
			startYear = date.get(Calendar.YEAR);
			startMonth = date.get(Calendar.MONTH);
			startDay = date.get(Calendar.DATE);
			startHour = endHour;
			startMinute = endMinute;
		}

	}

	@Override
	public void onDestroy() {
		// Releases the owner reference that setContext stored.
		context = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the committed Dates, not the int fields, so picker changes not yet confirmed with
		// Done are not carried over.
		if (startDate != null && endDate != null) {

			SimpleDateFormat dateFormatter = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");

			outState.putString("startDate", dateFormatter.format(startDate));
			outState.putString("endDate", dateFormatter.format(endDate));

		} else {
			outState.putString("startDate", null);
			outState.putString("endDate", null);
		}
	}

	public void setContext(SherlockListFragment fragment) {
		context = fragment;
	}

	/**
	 * Stores the Date and copies its parts into the start fields and labels. The buttons must
	 * already exist, so this works only after onCreateView.
	 */
	public void setStartDate(Date date) {
		startDate = date;

		Calendar dateCalendar = Calendar.getInstance();
		dateCalendar.setTime(startDate);
		startYear = dateCalendar.get(Calendar.YEAR);
		startMonth = dateCalendar.get(Calendar.MONTH);
		startDay = dateCalendar.get(Calendar.DAY_OF_MONTH);
		startHour = dateCalendar.get(Calendar.HOUR_OF_DAY);
		startMinute = dateCalendar.get(Calendar.MINUTE);

		startTimeButton.setText(String.format("%02d:%02d", startHour,
				startMinute));

		startDateButton.setText(String.format("%04d/%02d/%02d", startYear,
				startMonth + 1, startDay));

	}

	/**
	 * Same as setStartDate for the end fields, and it likewise needs onCreateView to have run.
	 */
	public void setEndDate(Date date) {
		endDate = date;
		Calendar dateCalendar = Calendar.getInstance();
		dateCalendar.setTime(endDate);
		endYear = dateCalendar.get(Calendar.YEAR);
		endMonth = dateCalendar.get(Calendar.MONTH);
		endDay = dateCalendar.get(Calendar.DAY_OF_MONTH);
		endHour = dateCalendar.get(Calendar.HOUR_OF_DAY);
		endMinute = dateCalendar.get(Calendar.MINUTE);

		endTimeButton
				.setText(String.format("%02d:%02d", endHour, endMinute));

		endDateButton.setText(String.format("%04d/%02d/%02d", endYear,
				endMonth + 1, endDay));

	}

	/**
	 * Falls back to a new Date for the current time, so before any commit both getters return
	 * about the same moment.
	 */
	public Date getStartDate() {
		return (startDate != null) ? startDate : new Date();
	}

	public Date getEndDate() {
		return (endDate != null) ? endDate : new Date();
	}

	/**
	 * Relabels all four buttons from the int fields before showing, so the labels show picker
	 * edits and the default range even if Done was never pressed.
	 */
	public void showTimeSearch() {
		startTimeButton.setText(String.format("%02d:%02d", startHour,
				startMinute));

		startDateButton.setText(String.format("%04d/%02d/%02d", startYear,
				startMonth + 1, startDay));

		endTimeButton
				.setText(String.format("%02d:%02d", endHour, endMinute));

		endDateButton.setText(String.format("%04d/%02d/%02d", endYear,
				endMonth + 1, endDay));

		rootView.setVisibility(View.VISIBLE);	
	}

	public void hideTimeSearch() {
		if (rootView!=null)
			rootView.setVisibility(View.GONE);
	}
	
	public boolean isRootVisible(){
		// True only for VISIBLE; both INVISIBLE and GONE give false.
		return (rootView.getVisibility()!=View.GONE) && (rootView.getVisibility()==View.VISIBLE) ? true : false;
	}

	/**
	 * Commits the picker fields: hides the panel, rebuilds both Dates and passes them to the owner
	 * when it implements TimeSearch.
	 */
	private void doneButtonClick() {
		rootView.setVisibility(View.GONE);

		// getInstance starts from the current moment, and every field from year down to second is
		// then overwritten with the picker values.
		Calendar startDateCalendar = Calendar.getInstance();
		startDateCalendar.set(Calendar.YEAR, startYear);
		startDateCalendar.set(Calendar.MONTH, startMonth);
		startDateCalendar.set(Calendar.DAY_OF_MONTH, startDay);
		startDateCalendar.set(Calendar.HOUR_OF_DAY, startHour);
		startDateCalendar.set(Calendar.MINUTE, startMinute);
		// Seconds are zeroed, so a range set to 09:30 starts at 09:30:00 rather than at the
		// current second.
		startDateCalendar.set(Calendar.SECOND, 0);

		Calendar endDateCalendar = Calendar.getInstance();
		endDateCalendar.set(Calendar.YEAR, endYear);
		endDateCalendar.set(Calendar.MONTH, endMonth);
		endDateCalendar.set(Calendar.DAY_OF_MONTH, endDay);
		endDateCalendar.set(Calendar.HOUR_OF_DAY, endHour);
		endDateCalendar.set(Calendar.MINUTE, endMinute);
		endDateCalendar.set(Calendar.SECOND, 0);

		startDate = startDateCalendar.getTime();
		endDate = endDateCalendar.getTime();

		if (context instanceof TimeSearch) {
			((TimeSearch) context).timeSearchDone(startDate, endDate);
		}
	}

	/**
	 * Hands the start listener and the current start date fields to a DatePickerDialogFragment,
	 * and the choice comes back through startDateListener. All four dialogs share the tag
	 * "dialog".
	 */
	private void startDateButtonClick() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		DatePickerDialogFragment dialog = new DatePickerDialogFragment(
				startDateListener, startYear, startMonth, startDay);
		dialog.show(ft, "dialog");
	}

	private void endDateButtonClick() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		DatePickerDialogFragment dialog = new DatePickerDialogFragment(
				endDateListener, endYear, endMonth, endDay);
		dialog.show(ft, "dialog");
	}

	/**
	 * Uses the hour-and-minute constructor of the same dialog fragment class with a time listener,
	 * so time picks also return through the listeners built in onCreate.
	 */
	private void startTimeButtonClick() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		DatePickerDialogFragment dialog = new DatePickerDialogFragment(
				startTimeListener, startHour, startMinute);
		dialog.show(ft, "dialog");
	}

	private void endTimeButtonClick() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		DatePickerDialogFragment dialog = new DatePickerDialogFragment(
				endTimeListener, endHour, endMinute);
		dialog.show(ft, "dialog");
	}
}
