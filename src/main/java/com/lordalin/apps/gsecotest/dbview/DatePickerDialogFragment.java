/*
 * Builds either a date picker or a 24-hour time picker dialog, chosen by which constructor created
 * the fragment. The picked values go to the listener passed to that constructor. The no-argument
 * constructor leaves type at DATE_PICKER with the default values and no listener.
 */
package com.lordalin.apps.gsecotest.dbview;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class DatePickerDialogFragment extends SherlockDialogFragment {
	/**
	 * onCreateDialog compares type against these two values.
	 */
	public static int DATE_PICKER = 0;
	public static int TIME_PICKER = 1;
	
	private int year = 2012;
	private int month = 1;
	private int day = 1;
	private int hour = 0;
	private int minute = 0;
	private int type = DATE_PICKER;
	private DatePickerDialog.OnDateSetListener dateListener;
	private TimePickerDialog.OnTimeSetListener timeListener;
	
	public DatePickerDialogFragment() {
		
	}
	
	@SuppressLint("ValidFragment")
	public DatePickerDialogFragment(DatePickerDialog.OnDateSetListener listener, int year, int month, int day) {
		this.type = DATE_PICKER;
		this.dateListener = listener;
		this.year = year;
		// DatePickerDialog takes a zero-based month, so the default of 1 opens on February.
		this.month = month;
		this.day = day;
	}
	
	@SuppressLint("ValidFragment")
	public DatePickerDialogFragment(TimePickerDialog.OnTimeSetListener listener, int hour, int minute) {
		this.type = TIME_PICKER;
		this.timeListener = listener;
		this.hour = hour;
		this.minute = minute;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog datePickerDialog = null;
		
		if (this.type == DATE_PICKER) {
			datePickerDialog = new DatePickerDialog(getActivity(), this.dateListener, this.year, this.month, this.day);
		} else if (this.type == TIME_PICKER) {
			// The last argument true selects the 24-hour clock.
			datePickerDialog = new TimePickerDialog(getActivity(), this.timeListener, this.hour, this.minute, true);
		}
		// Null when type matches neither constant.
		return datePickerDialog;
	}
}
