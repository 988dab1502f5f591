/*
 * Drives CalculatorActivity under Robolectric and checks its three panels: dose from dose rate and
 * time, time from dose and dose rate, and dose rate from dose and time. Checking one panel's
 * checkbox shows that panel with a VisibilityAnimation and unchecks the panel shown before, so
 * only one stays visible once the animations end. The second test enters a lone point or minus
 * sign and expects zero results.
 */
package com.lordalin.apps.gsecotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lordalin.apps.gsecotest.animation.VisibilityAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

	@Test
	public void explicitIntentOpensThreePanelsThatShowOneAtATimeAndCompute() {
		// The "doseRateValue" extra of 0.5 fills the rate field of both the dose panel and the
		// time panel, shown with two decimals.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalculatorActivity.class)
				.putExtra("doseRateValue", 0.5);
		CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class, intent).setup().get();
		View doseView = calc.findViewById(R.id.dose_view);
		View timeView = calc.findViewById(R.id.time_view);
		View rateView = calc.findViewById(R.id.dose_rate_view);
		assertEquals("0.50", text(calc, R.id.dose_rate_value_dose));
		assertEquals("0.50", text(calc, R.id.dose_rate_value_time));
		assertEquals(View.GONE, doseView.getVisibility());

		// Dose: 0.5 µSv/h for one day = 0.012 mSv.
		((CheckBox) calc.findViewById(R.id.dose_checkbox)).setChecked(true);
		assertEquals(View.VISIBLE, doseView.getVisibility());
		assertTrue(doseView.getAnimation() instanceof VisibilityAnimation);
		// The button adds one day: 0.5 µSv/h × 24 h = 12 µSv, shown as 0.012 mSv with three
		// decimals.
		doseView.findViewById(R.id.day_plus_button).performClick();
		assertEquals("0.012 mSv", text(calc, R.id.dose_result));

		// Time: 1.25 mSv at 0.5 µSv/h = 2500 h; the dose panel closes.
		((CheckBox) calc.findViewById(R.id.time_checkbox)).setChecked(true);
		assertFalse(((CheckBox) calc.findViewById(R.id.dose_checkbox)).isChecked());
		assertEquals(View.VISIBLE, timeView.getVisibility());
		((EditText) calc.findViewById(R.id.dose_value_time)).setText("1.25");
		// 1.25 mSv is 1250 µSv, and 1250 / 0.5 = 2500 h, which is 104 days (2496 h) plus 4 h with
		// no minutes left.
		assertEquals("104 d 4 h 0 min", text(calc, R.id.time_result));

		// Dose rate: 0.012 mSv in one day = 0.5 µSv/h; the time panel closes.
		((CheckBox) calc.findViewById(R.id.dose_rate_checkbox)).setChecked(true);
		assertFalse(((CheckBox) calc.findViewById(R.id.time_checkbox)).isChecked());
		((EditText) calc.findViewById(R.id.dose_value_rate)).setText("0.012");
		// This day button is looked up inside rateView, so it sets the rate panel's time: 0.012
		// mSv / 24 h = 0.0005 mSv/h, shown as 0.50 µSv/h.
		rateView.findViewById(R.id.day_plus_button).performClick();
		assertEquals("0.50 µSv/h", text(calc, R.id.dose_rate_result));

		// Gives the closing animations of the dose and time panels a second to end; only after
		// that are those panels GONE.
		AppHost.idle(1000);
		assertEquals(View.GONE, doseView.getVisibility());
		assertEquals(View.GONE, timeView.getVisibility());
		assertEquals(View.VISIBLE, rateView.getVisibility());
	}

	@Test
	public void aLonePointOrSignInAFieldCountsAsZero() {
		// Built without the extra, so the rate fields start from the activity's own defaults.
		CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
		((CheckBox) calc.findViewById(R.id.dose_checkbox)).setChecked(true);
		((EditText) calc.findViewById(R.id.dose_rate_value_dose)).setText(".");
		// The lone "." must count as zero, so the result is 0 with three decimals rather than an
		// error.
		assertEquals("0.000 mSv", text(calc, R.id.dose_result));

		((CheckBox) calc.findViewById(R.id.time_checkbox)).setChecked(true);
		((EditText) calc.findViewById(R.id.dose_rate_value_time)).setText("-");
		((EditText) calc.findViewById(R.id.dose_value_time)).setText(".");
		assertEquals("0 d 0 h 0 min", text(calc, R.id.time_result));

		((CheckBox) calc.findViewById(R.id.dose_rate_checkbox)).setChecked(true);
		((EditText) calc.findViewById(R.id.dose_value_rate)).setText(".");
		assertEquals("0.00 µSv/h", text(calc, R.id.dose_rate_result));
	}

	/**
	 * Reads the shown text of any TextView in the activity by its id.
	 */
	private static String text(CalculatorActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
