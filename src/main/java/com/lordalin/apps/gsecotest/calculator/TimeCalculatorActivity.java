package com.lordalin.apps.gsecotest.calculator;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;

import java.util.Locale;

/*
 * Activity for calculate stay time exposure to radiation for avoiding the dose exceed of norm
 * Variables:
 * MAX_DOSE_RATE_VALUE - maximum value calculate dose rate
 * MAX_DOSE_VALUE - maximum value calculate dose value
 * doseRateNorma - dose rate norm in microSv/h. Get value from SettingsSupport
 * doseValueNorma - dose value norm in mSv/year. Get value from SettingsSupport
 */
public class TimeCalculatorActivity extends SherlockFragmentActivity {
	
	/**
	 * Upper limits enforced by checkValueText. Larger input is replaced by the limit, e.g. 12345
	 * in the dose field becomes 9999.
	 */
	private final double MAX_DOSE_RATE_VALUE = 999999;
	private final double MAX_DOSE_VALUE = 9999;
	/**
	 * Both norms are read once in onCreate. Zero means no norm is set: its rows are hidden and
	 * never marked as exceeded.
	 */
	private float doseRateNorma;
	private float doseValueNorma;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingsSupport.changeLocalization(getBaseContext());
		
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setTitle(R.string.calculate_time_title);
		setContentView(R.layout.calculate_time_layout);
		// Order matters. The norms load before any watcher runs, and the watchers are attached
		// before the intent value is set, so the setText below already triggers a calculation.
		setupDoseRateNorma();
		setupDoseValueNorma();
		setupToTimeCalculate();
		
		//Load data putting with intent
		if (getIntent().getExtras() != null) {
			EditText field = ((EditText)findViewById(R.id.dose_rate_value_time));
			// Bundle.getDouble gives 0.0 if the key is absent. Locale.ENGLISH keeps '.' so the
			// watcher can parse the text.
			field.setText(String.format(Locale.ENGLISH, "%.2f", getIntent().getExtras().getDouble("doseRateValue")));
			field.setSelection(field.getText().toString().length());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				super.onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * Get dose rate norma value from settings and initialize interface components for display value
	 */
	private void setupDoseRateNorma() {
		doseRateNorma = SettingsSupport.getDoseRateNormaValue(getApplicationContext());
		TextView view = (TextView) findViewById(R.id.dose_rate_norma);
		view.setText(String.format("%.2f %s", doseRateNorma, getString(R.string.unit_type_gamma_micro)));
		findViewById(R.id.dose_rate_norma_view).setVisibility(
				(doseRateNorma == 0) ? TextView.GONE : TextView.VISIBLE);
	}
	
	/*
	 * Get dose value norma value from settings and initialize interface components for display value
	 */
	private void setupDoseValueNorma() {
		doseValueNorma = SettingsSupport.getDoseNormaValue(getApplicationContext());
		TextView view = (TextView) findViewById(R.id.dose_year_norma);
		view.setText(String.format("%.3f %s", doseValueNorma, getString(R.string.unit_type_dose)));
		view = (TextView) findViewById(R.id.dose_value_norma);
		// Shows 0 until the first calculation replaces it.
		view.setText(String.format("%.3f %s", 0.f, getString(R.string.unit_type_dose)));
		findViewById(R.id.dose_value_norma_view).setVisibility(
				(doseValueNorma == 0) ? TextView.GONE : TextView.VISIBLE);
		findViewById(R.id.dose_year_norma_view).setVisibility(
				(doseValueNorma == 0) ? TextView.GONE : TextView.VISIBLE);
	}
	
	/*
	 * Initialize text field for input field, adding special listener for checking
	 * user input value and correct error input
	 */
	private void setupToTimeCalculate() {
		EditText field = ((EditText)findViewById(R.id.dose_rate_value_time));
		field.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Validation runs first, so calculateTime only ever parses empty or numeric text.
				checkValueText(s, MAX_DOSE_RATE_VALUE);
				calculateTime();
			}
		});
		
		field = ((EditText)findViewById(R.id.dose_value_time));
		field.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				checkValueText(s, MAX_DOSE_VALUE);
				calculateTime();
			}
		});
	}
	
	/*
	 * Method for checking user input value in source text to be a number
	 * not greater than max value; non-numbers are cleared, larger values are replaced by max
	 * Check is linked with input text field text watcher
	 */
	private void checkValueText(Editable s, double max) {
		// Empty text is left alone and counts as 0 later. Calling replace inside afterTextChanged
		// re-enters the watcher. The second pass sees empty text or exactly max, so it stops.
		if (s.toString().length() != 0) {
			double p = 0;
			try {
				p = Double.parseDouble(s.toString());
			} catch (NumberFormatException e) {
				s.replace(0, s.length(), "");
			}
			if (p > max) {
				s.replace(0, s.length(), String.format("%.0f", max));
			}
		}
	}

	/*
	 * Calculate time of exposure for dose equal to doseValue and with rate doseRateValue
	 * Dose rate is converted from microSv/h to mSv/h, so the time is in hours
	 */
	private void calculateTime() {
		EditText field = ((EditText)findViewById(R.id.dose_rate_value_time));
		double doseRateValue = 0;
		if (field.getText().toString().length() > 0) {
			doseRateValue = Float.parseFloat(field.getText().toString());
		}
		field = ((EditText)findViewById(R.id.dose_value_time));
		double doseValue = 0;
		if (field.getText().toString().length() > 0) {
			doseValue = Float.parseFloat(field.getText().toString());
		}
		final TextView view = (TextView) findViewById(R.id.time_result);
		
		// Exposure hours: the dose in mSv divided by the rate converted from µSv/h to mSv/h. For
		// example, 1 mSv at 0.5 µSv/h gives 1 / 0.0005 = 2000 h. A zero rate yields 0 and a blank
		// result.
		double allTime = (doseRateValue != 0) ? (doseValue / (doseRateValue / 1000)) : 0;

		// 8760 h is a 365-day year, and leap days are ignored. For example, 2000 h splits into 0
		// years, 83 days and 8 hours.
		double year = Math.floor(allTime / 8760);
		double day = Math.floor(allTime / 24) - year * 365;
		double hour = Math.floor(allTime) - year * 365 * 24 - day * 24;
		double minute = (allTime - Math.floor(allTime)) * 60;
		// Minutes are printed rounded, so 59.6 would show as "60". That case is moved into the
		// hour instead.
		if (Math.round(minute) == 60) {
			minute = 0;
			hour++;
		}
		
		String timeString = "";
		if (year != 0) {
			timeString += String.format("%.0f %s ", year, getString(R.string.year_unit));
		}
		if (day != 0) {
			timeString += String.format("%.0f %s ", day, getString(R.string.day_unit));
		}
		if (hour != 0) {
			timeString += String.format("%.0f %s ", hour, getString(R.string.hour_unit));
		}
		if (Math.round(minute) != 0) {
			timeString += String.format("%.0f %s ", minute, getString(R.string.minute_unit));
		}
		view.setText(timeString);
		
		checkDoseRateNorma(doseRateValue);
		checkDoseValueNorma(doseValue, allTime);
	}

	/*
	 * Compute the norm dose for the given time, display it and change colors
	 * of the labels according to comparing dose value with dose norma
	 */
	private void checkDoseValueNorma(double doseValue, double allTime) {
		// The yearly norm prorated to the exposure time. For example, 1 mSv/year over 2000 h gives
		// 1 / 8760 * 2000 ≈ 0.228 mSv.
		double comparedDose = doseValueNorma / 8760 * allTime;
		TextView view = (TextView) findViewById(R.id.dose_value_norma);
		view.setText(String.format("%.3f %s", comparedDose, getString(R.string.unit_type_dose)));
		int exceededColor = getResources().getColor(R.color.calculator_norma_exceeded);

		// allTime != 0 keeps the labels gray until a nonzero rate and dose are entered. Using >=
		// means reaching the norm counts as exceeded.
		int color = (doseValue >= comparedDose && allTime != 0) ? exceededColor : Color.GRAY;
		((TextView) findViewById(R.id.dose_value_norma)).setTextColor(color);
		((TextView) findViewById(R.id.dose_value_norma_title)).setTextColor(color);
		
		// Compared with the full yearly norm, whatever the exposure time.
		color = (doseValue >= doseValueNorma && allTime != 0) ? exceededColor : Color.GRAY;
		((TextView) findViewById(R.id.dose_year_norma)).setTextColor(color);
		((TextView) findViewById(R.id.dose_year_norma_title)).setTextColor(color);
	}
	
	/*
	 * Compare given dose rate value with dose rate norma and change color
	 * of the labels in order to compare result
	 */
	private void checkDoseRateNorma(double doseRateValue) {
		TextView[] fields = {
				(TextView) findViewById(R.id.dose_rate_norma),
				(TextView) findViewById(R.id.dose_rate_norma_title)
		};
		int color = getResources().getColor(R.color.calculator_norma_exceeded);

		// A zero norm never highlights, since it means no norm is set.
		color = (doseRateValue >= doseRateNorma && doseRateNorma != 0) ? color : Color.GRAY;
		for (TextView field: fields)
			field.setTextColor(color);
	}
}
