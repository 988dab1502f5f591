/*
 * Robolectric tests of the radiation calculators. The calculator menu stores the dose-rate and
 * dose norms through RadiationNormaDialogFragment into SettingsSupport. The dose, dose-rate, time
 * and combined calculators read those norms back, show them in norm rows, and colour each row grey
 * or the exceeded colour. setNorm drives a norm dialog, follow builds a started activity from its
 * recorded intent, text reads a view's text, and assertMarks checks each norm row's text,
 * visibility and colours. Other tests check input clamping, zero norms that hide rows, text that
 * is not a number, and dialog state across recreate.
 */
package com.lordalin.apps.gsecotest.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lordalin.apps.gsecotest.AppHost;
import com.lordalin.apps.gsecotest.CalculatorActivity;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RadiationCalculatorTest {

	@Test
	public void calculatorFromTheMenuStoresNormsAndItsThreeCalculatorsComputeAndMarkThem() {
		LordalinActivity main = AppHost.start();
		// This resource colour is what the single calculators use for a passed norm; the combined
		// calculator at the end is checked against Color.RED instead.
		int red = main.getResources().getColor(R.color.calculator_norma_exceeded);
		// The reading is set before the menu click so that the started intent carries 0.15 as
		// doseRateValue.
		main.receivedInfo.pointValue = 0.15;
		shadowOf(main).clickMenuItem(R.id.calculator_menu_item);
		Intent menuIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(0.15, menuIntent.getDoubleExtra("doseRateValue", -1), 0);
		RadiationCalculatorActivity menu = follow(menuIntent, RadiationCalculatorActivity.class);

		// Nothing is stored yet, so each dialog first shows zero: two decimals for the rate norm
		// and three for the dose norm.
		setNorm(menu, R.id.dose_rate_norm_button, "dose_rate_norm_dialog", "0.00", "0.3");
		setNorm(menu, R.id.dose_norm_button, "dose_value_norm_dialog", "0.000", "1");
		assertEquals(0.3f, SettingsSupport.getDoseRateNormaValue(menu), 0);
		assertEquals(1f, SettingsSupport.getDoseNormaValue(menu), 0);

		// Dose: 0.15 µSv/h for one day = 0.0036 mSv, above that day's share (0.00274) of the yearly norm.
		menu.findViewById(R.id.calc_dose_button).performClick();
		Activity dose = follow(shadowOf(menu).getNextStartedActivity(), DoseCalculatorActivity.class);
		assertEquals("0.15", text(dose, R.id.dose_rate_value_dose));
		dose.findViewById(R.id.day_plus_button).performClick();
		// One day is 24 h, so 0.15 × 24 / 1000 = 0.0036 mSv, shown to three decimals as 0.004.
		assertEquals("0.004 mSv", text(dose, R.id.dose_result));
		// The day's share of the yearly norm is 1 / 365 = 0.00274, shown as 0.003. The rate stays
		// grey because 0.15 is below 0.3, and the yearly row stays grey because 0.0036 is below 1.
		assertMarks(dose, "0.30 µSv/h", Color.GRAY, "0.003 mSv", red, "1.000 mSv", Color.GRAY);

		// Dose rate: 0.012 mSv in one day = 0.5 µSv/h, above the 0.3 norm.
		menu.findViewById(R.id.calc_dose_rate_button).performClick();
		Intent rateIntent = shadowOf(menu).getNextStartedActivity();
		// The dose-rate calculator is started with no extras, because it computes the rate instead
		// of taking it.
		assertNull(rateIntent.getExtras());
		Activity rate = follow(rateIntent, DoseRateCalculatorActivity.class);
		((EditText) rate.findViewById(R.id.dose_value_rate)).setText("0.012");
		rate.findViewById(R.id.day_plus_button).performClick();
		assertEquals("0.50 µSv/h", text(rate, R.id.dose_rate_result));
		// The rate row is red because 0.5 exceeds 0.3, the day's share is red because 0.012
		// exceeds 0.00274, and the yearly row is grey because 0.012 is below 1.
		assertMarks(rate, "0.30 µSv/h", red, "0.003 mSv", red, "1.000 mSv", Color.GRAY);

		// Time: 1 mSv at 0.15 µSv/h takes 6666.7 h; reaching the yearly norm counts as passing it.
		menu.findViewById(R.id.calc_time_button).performClick();
		Activity time = follow(shadowOf(menu).getNextStartedActivity(), TimeCalculatorActivity.class);
		assertEquals("0.15", text(time, R.id.dose_rate_value_time));
		((EditText) time.findViewById(R.id.dose_value_time)).setText("1");
		// 1000 / 0.15 = 6666.67 h; 277 days take 6648 h, and the remaining 18.67 h is 18 h 40 min;
		// each unit is followed by a space.
		assertEquals("277 d 18 h 40 min ", text(time, R.id.time_result));
		// The time's share of the yearly norm is 6666.67 / 8760 × 1 = 0.761 mSv, which a dose of 1
		// mSv passes.
		assertMarks(time, "0.30 µSv/h", Color.GRAY, "0.761 mSv", red, "1.000 mSv", red);

		// The 3-in-1 calculator reads the same norms: 0.004 mSv in a day and 0.5 µSv/h pass them.
		CalculatorActivity calc = follow(new Intent(menu, CalculatorActivity.class).putExtra("doseRateValue", 0.15),
				CalculatorActivity.class);
		((CheckBox) calc.findViewById(R.id.dose_checkbox)).setChecked(true);
		// The combined screen contains several calculator layouts that each have a
		// day_plus_button, so the lookup is scoped to the sub-view being driven.
		calc.findViewById(R.id.dose_view).findViewById(R.id.day_plus_button).performClick();
		((CheckBox) calc.findViewById(R.id.dose_rate_checkbox)).setChecked(true);
		((EditText) calc.findViewById(R.id.dose_value_rate)).setText("0.012");
		calc.findViewById(R.id.dose_rate_view).findViewById(R.id.day_plus_button).performClick();
		assertMarks(calc, "0.30 µSv/h", Color.RED, "0.003 mSv", Color.RED, "1.000 mSv", Color.RED);
	}

	@Test
	public void doseIsRateTimesHoursOverAThousandAndZeroNormsAreHiddenAndNeverMarked() {
		// No norm is stored in this test, so all three norms read as zero.
		Activity dose = Robolectric.buildActivity(DoseCalculatorActivity.class,
				new Intent().putExtra("doseRateValue", 2500.0)).setup().get();
		// Nothing stored: the norm rows stay hidden.
		assertEquals(View.GONE, dose.findViewById(R.id.dose_rate_norma_view).getVisibility());
		assertEquals(View.GONE, dose.findViewById(R.id.dose_value_norma_view).getVisibility());
		assertEquals(View.GONE, dose.findViewById(R.id.dose_year_norma_view).getVisibility());
		// With no time entered, the dose is zero.
		assertEquals("0.000 mSv", text(dose, R.id.dose_result));
		((EditText) dose.findViewById(R.id.hour_text)).setText("2");
		((EditText) dose.findViewById(R.id.minute_text)).setText("45");
		// 2 h 45 min is 2.75 h, and 2500 × 2.75 / 1000 = 6.875 mSv.
		assertEquals("6.875 mSv", text(dose, R.id.dose_result));
		// The rate is far above any norm, yet the row stays grey because a zero norm is never
		// marked as passed.
		assertEquals(Color.GRAY, ((TextView) dose.findViewById(R.id.dose_rate_norma)).getCurrentTextColor());
		// Rates above 999999 µSv/h are cut down to it.
		((EditText) dose.findViewById(R.id.dose_rate_value_dose)).setText("2000000");
		assertEquals("999999", text(dose, R.id.dose_rate_value_dose));
		// The clamped rate gives 999999 × 2.75 / 1000 = 2749.99725, shown to three decimals.
		assertEquals("2749.997 mSv", text(dose, R.id.dose_result));
	}

	@Test
	public void timeSplitsIntoYearsDaysHoursAndRoundsSixtyMinutesIntoTheHour() {
		Activity time = Robolectric.buildActivity(TimeCalculatorActivity.class,
				new Intent().putExtra("doseRateValue", 0.1)).setup().get();
		EditText dose = (EditText) time.findViewById(R.id.dose_value_time);
		// 1 mSv at 0.1 µSv/h: 9999.9998 h = 1 year (8760 h), 51 days, 15 h and 59.99 min shown as 16 h.
		dose.setText("1");
		// Units that come out as zero are left out, so no minutes part appears.
		assertEquals("1 y 51 d 16 h ", text(time, R.id.time_result));
		// 0.0002005 mSv: 2.005 h, whose 0.3 min rounds to none.
		dose.setText("0.0002005");
		assertEquals("2 h ", text(time, R.id.time_result));
		// Doses above 9999 mSv are cut down to it; text that is no number is cleared.
		dose.setText("12345");
		assertEquals("9999", dose.getText().toString());
		dose.setText(".");
		assertEquals("", dose.getText().toString());
		// An empty dose field leaves the result empty rather than showing zero.
		assertEquals("", text(time, R.id.time_result));
	}

	@Test
	public void doseRateWithoutTimeIsZeroAndAnEmptyNormDialogStoresZero() {
		// The norm is written before the activity is built, so the screen reads 0.5 on create.
		SettingsSupport.setDoseRateNormaValue(0.5f, RuntimeEnvironment.getApplication());
		Activity rate = Robolectric.buildActivity(DoseRateCalculatorActivity.class).setup().get();
		((EditText) rate.findViewById(R.id.dose_value_rate)).setText("5");
		// With no days, hours or minutes set, the rate shows 0.00.
		assertEquals("0.00 µSv/h", text(rate, R.id.dose_rate_result));
		// Grey because 0.00 does not pass the 0.5 norm.
		assertEquals(Color.GRAY, ((TextView) rate.findViewById(R.id.dose_rate_norma)).getCurrentTextColor());

		RadiationCalculatorActivity menu = Robolectric.buildActivity(RadiationCalculatorActivity.class).setup().get();
		// The dialog shows the stored 0.5 as "0.50", and pressing OK on empty text stores 0.
		setNorm(menu, R.id.dose_rate_norm_button, "dose_rate_norm_dialog", "0.50", "");
		assertEquals(0f, SettingsSupport.getDoseRateNormaValue(menu), 0);
	}

	@Test
	public void aNormDialogKeepsTheNormForTextThatIsNoNumberAndItsKindWhenTurned() {
		SettingsSupport.setDoseRateNormaValue(0.5f, RuntimeEnvironment.getApplication());
		ActivityController<RadiationCalculatorActivity> controller = Robolectric.buildActivity(RadiationCalculatorActivity.class).setup();
		// Text that does not parse as a number leaves the stored 0.5 unchanged.
		setNorm(controller.get(), R.id.dose_rate_norm_button, "dose_rate_norm_dialog", "0.50", ".");
		assertEquals(0.5f, SettingsSupport.getDoseRateNormaValue(controller.get()), 0);

		controller.get().findViewById(R.id.dose_rate_norm_button).performClick();
		AppHost.idle(200);
		// recreate rebuilds the activity while the dialog is open, so the fragment manager
		// restores the dialog under the same tag.
		controller.recreate();
		AppHost.idle(200);
		AlertDialog dialog = (AlertDialog) ((RadiationNormaDialogFragment) controller.get().getSupportFragmentManager()
				.findFragmentByTag("dose_rate_norm_dialog")).getDialog();
		EditText field = (EditText) dialog.findViewById(R.id.edit_text);
		// The restored dialog still shows the stored rate norm, which means it kept its kind
		// across the rebuild.
		assertEquals("0.50", field.getText().toString());
		field.setText("0.7");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(200);
		assertEquals(0.7f, SettingsSupport.getDoseRateNormaValue(controller.get()), 0);
		// Pressing OK on the restored dialog writes the rate norm only; the dose norm keeps its
		// zero.
		assertEquals(0f, SettingsSupport.getDoseNormaValue(controller.get()), 0);
	}

	/** Opens a norm dialog from the calculator menu, checks the stored norm it shows, types a value and presses OK. */
	private static void setNorm(RadiationCalculatorActivity menu, int button, String tag, String shown, String typed) {
		menu.findViewById(button).performClick();
		// Showing a dialog fragment commits a transaction later, so idling first lets
		// findFragmentByTag find it.
		AppHost.idle(200);
		RadiationNormaDialogFragment fragment = (RadiationNormaDialogFragment) menu.getSupportFragmentManager().findFragmentByTag(tag);
		AlertDialog dialog = (AlertDialog) fragment.getDialog();
		EditText field = (EditText) dialog.findViewById(R.id.edit_text);
		assertEquals(shown, field.getText().toString());
		field.setText(typed);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(200);
		// A successful OK dismisses the dialog.
		assertFalse(dialog.isShowing());
	}

	/**
	 * Checks that the intent targets the expected class, then builds that activity from the intent
	 * so it sees the intent's extras.
	 */
	private static <T extends Activity> T follow(Intent intent, Class<T> cls) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Checks the texts and colours of the dose-rate norm, the time's share of the dose norm and the yearly dose norm. */
	private static void assertMarks(Activity a, String rateNorm, int rateColor, String timeNorm, int timeColor,
			String yearNorm, int yearColor) {
		// Each row holds the value view id, the title view id and the colour both views must have.
		int[][] rows = {{R.id.dose_rate_norma, R.id.dose_rate_norma_title, rateColor},
				{R.id.dose_value_norma, R.id.dose_value_norma_title, timeColor},
				{R.id.dose_year_norma, R.id.dose_year_norma_title, yearColor}};
		String[] texts = {rateNorm, timeNorm, yearNorm};
		for (int i = 0; i < rows.length; i++) {
			assertEquals(texts[i], text(a, rows[i][0]));
			// Visibility is read from the value view's parent, the view that holds the whole row.
			assertEquals(View.VISIBLE, ((View) a.findViewById(rows[i][0]).getParent()).getVisibility());
			assertEquals(rows[i][2], ((TextView) a.findViewById(rows[i][0])).getCurrentTextColor());
			assertEquals(rows[i][2], ((TextView) a.findViewById(rows[i][1])).getCurrentTextColor());
		}
	}
}
