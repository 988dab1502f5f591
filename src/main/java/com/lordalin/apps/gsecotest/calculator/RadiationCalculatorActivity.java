/*
 * Serves as the calculator menu. Three buttons open the dose, time and dose-rate calculators, and
 * two more show a RadiationNormaDialogFragment set to either the rate or the dose norm type. A
 * dose rate passed in the launching intent is kept in doseRateValue. It is forwarded under the
 * same "doseRateValue" key to the dose and time calculators, but not to the dose-rate calculator.
 */
package com.lordalin.apps.gsecotest.calculator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;

public class RadiationCalculatorActivity extends SherlockFragmentActivity {
	/**
	 * Stays 0 when the activity starts without extras; since the key is still forwarded,
	 * DoseCalculatorActivity then prefills "0.00".
	 */
	private double doseRateValue = 0;
	
	/*
	 * Initialize calculator menu view elements 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Change localization
	    SettingsSupport.changeLocalization(getBaseContext());
	    
	    // Setup ActionBar
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The localization change runs before the title and the layout are loaded.
		setTitle(R.string.calculator_menu_title);

		// Create content view
		setContentView(R.layout.radiation_calculator_layout);

		// Check intents data
		if (getIntent().getExtras() != null) {
			// getDouble returns 0.0 when extras exist but lack this key.
			doseRateValue = getIntent().getExtras().getDouble("doseRateValue");
		}
		
		// Setup action for buttons
		Button doseButton = (Button) findViewById(R.id.calc_dose_button);
		doseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDoseCalculator();
			}
		});
		Button timeButton = (Button) findViewById(R.id.calc_time_button);
		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTimeCalculator();
			}
		});
		
		Button doseRateButton = (Button) findViewById(R.id.calc_dose_rate_button);
		doseRateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDoseRateCalculator();
			}
		});
		
		Button doseRateNorm = (Button) findViewById(R.id.dose_rate_norm_button);
		doseRateNorm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadiationNormaDialogFragment doseNormDialog = new RadiationNormaDialogFragment();
				// 1: dose rate norma dialog
				doseNormDialog.setDialogType(RadiationNormaDialogFragment.DOSE_RATE_NORMA);
				// The two dialogs use distinct tags, so each can be looked up separately in the
				// fragment manager.
				doseNormDialog.show(getSupportFragmentManager(), "dose_rate_norm_dialog");
			}
		});
		
		Button doseValueNorm = (Button) findViewById(R.id.dose_norm_button);
		doseValueNorm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadiationNormaDialogFragment doseNormDialog = new RadiationNormaDialogFragment();
				// 0: dose value norma dialog
				doseNormDialog.setDialogType(RadiationNormaDialogFragment.DOSE_VALUE_NORMA);
				doseNormDialog.show(getSupportFragmentManager(), "dose_value_norm_dialog");
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up acts as back and returns to the previous screen.
			super.onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/*********************************************************************************/
	/* Private methods */
	/*********************************************************************************/
	
	private void showDoseCalculator() {
		Intent doseCalculate = new Intent(this, DoseCalculatorActivity.class);
		// DoseCalculatorActivity formats this value into its rate field, which immediately
		// triggers a calculation there.
		doseCalculate.putExtra("doseRateValue", doseRateValue);
		startActivity(doseCalculate);
	}

	private void startTimeCalculator() {
		Intent timeCalculate = new Intent(this, TimeCalculatorActivity.class);
		// Uses the same key as for the dose calculator.
		timeCalculate.putExtra("doseRateValue", doseRateValue);
		startActivity(timeCalculate);
	}
	
	private void startDoseRateCalculator() {
		Intent doseRateCalculate = new Intent(this, DoseRateCalculatorActivity.class);
		// No extras are attached; the dose-rate calculator reads none from its intent.
		startActivity(doseRateCalculate);
	}
}
