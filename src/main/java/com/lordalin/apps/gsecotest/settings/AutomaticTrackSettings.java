/*
 * Settings screen that stores an interval in seconds, a distance, and lists of threshold values
 * for four groups through SettingsSupport as soon as each one changes. onCreate opens
 * PoroguControl, then each create*View method finds its widgets, wires listeners and restores the
 * saved value, ticking the matching check box. That tick sends control through optionCheckListener
 * just as a user tap would. The listener shows or hides each option's panel and saves or clears
 * its value, while the buttons open SettingTimeIntervalDialog, a distance dialog or a multi-choice
 * threshold dialog. The four threshold groups share fullThresholdArray, selectedPositions and
 * changedThresholdArray, and each group remembers its ticked dialog rows as positions into the
 * values fetched for "gamma" or "beta".
 */
package com.lordalin.apps.gsecotest.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.animation.VisibilityAnimation;
import com.lordalin.apps.gsecotest.dbhelper.PoroguControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutomaticTrackSettings extends SherlockFragmentActivity {

	/**
	 * Smallest distance kept while the distance option is on. It is also the value saved when the
	 * option is ticked with no distance chosen or when the dialog field is left empty, and the
	 * label shown when the stored distance is 0.
	 */
	private static final int MIN_DISTANCE = 50;

	/**
	 * One check box per threshold group: ticking shows the group's panel, and unticking clears its
	 * saved values (see optionCheckListener).
	 */
	private CheckBox excThresholdYBox;
	private CheckBox excThresholdBBox;
	private CheckBox belThresholdYBox;
	private CheckBox belThresholdBBox;

	private View excThresholdYView;
	private View excThresholdBView;
	private View belThresholdYView;
	private View belThresholdBView;

	/**
	 * Each shows the prefix text followed by the group's saved values, and is rebuilt on restore
	 * and on dialog OK.
	 */
	private TextView excThresholdYText;
	private TextView excThresholdBText;
	private TextView belThresholdYText;
	private TextView belThresholdBText;

	private Button timeButton;
	private Button locationButton;

	/**
	 * Keys passed to SettingsSupport.getThreshold and setThreshold; they are also passed through
	 * the dialog so that the OK handler and the selection helpers can tell which group's list to
	 * use.
	 */
	private final String excThreshold_Y_Title = "exc_threshold_y";
	private final String excThreshold_B_Title = "exc_threshold_b";

	private final String belThreshold_Y_Title = "bel_threshold_y";
	private final String belThreshold_B_Title = "bel_threshold_b";

	/**
	 * Row positions ticked in the currently open threshold dialog, held as Integer values in an
	 * untyped list and created anew for each dialog; after OK it becomes that group's stored list.
	 */
	private ArrayList selectedPositions;
	/**
	 * Scratch string rebuilt from the prefix by each create*View method and by the dialog OK
	 * handler; it carries no value between them.
	 */
	private String thresholdText;
	private PoroguControl poroguControl;
	/**
	 * Values of every row from the last fetchItems call, in cursor order; index i here matches row
	 * i of the threshold dialog and the positions kept in the four selected lists.
	 */
	private List<Float> fullThresholdArray;
	/**
	 * Positions into fullThresholdArray for each group, restored in onCreate and used to pre-tick
	 * dialog rows.
	 */
	private List<Integer> selectedExcYArray;
	private List<Integer> selectedExcBArray;
	private List<Integer> selectedBelYArray;
	private List<Integer> selectedBelBArray;
	/**
	 * Values about to be saved for one group; it is emptied when a threshold dialog opens and by
	 * clearThresholdSettings.
	 */
	private List<Float> changedThresholdArray;
	/**
	 * Kept in fields because code outside the builder calls reaches the built dialogs through
	 * them: the focus listener for the distance dialog and checkCheckBoxGroup for the threshold
	 * dialog.
	 */
	private AlertDialog dialogLocation;
	private AlertDialog dialogThreshold;
	private Cursor data;
	/**
	 * Unit label appended to each dialog row; only "gamma" and "beta" set it, so any other string
	 * keeps the previous label.
	 */
	private String measurement;
	private Button excYChangeButton;
	private Button excBChangeButton;
	private Button belBChangeButton;
	private Button belYChangeButton;
	/**
	 * Current distance, where 0 means none; restored from settings and updated by saveDistance.
	 */
	private int selectedDistance = 0;
	private CheckBox changingDistanceBox;
	private CheckBox manualBox;
	private CheckBox timeIntervalBox;
	private View timeIntervalView;
	private boolean isFirst = true;
	private View changingPositionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SettingsSupport.changeLocalization(this);

		setContentView(R.layout.settings_track_automatic_layout);

		thresholdText = new String();

		getSupportActionBar().setDisplayShowHomeEnabled(true);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle(R.string.track_automatic_settings_title);

		// Opened here and used by every threshold lookup on this screen; closed in onDestroy.
		poroguControl = new PoroguControl(getBaseContext());

		poroguControl.open();

		// These lists must exist before the create*View calls below, which fill them while
		// restoring.
		fullThresholdArray = new ArrayList<Float>();
		selectedExcYArray = new ArrayList<Integer>();
		selectedExcBArray = new ArrayList<Integer>();
		selectedBelYArray = new ArrayList<Integer>();
		selectedBelBArray = new ArrayList<Integer>();
		changedThresholdArray = new ArrayList<Float>();

		// The manual box also uses the shared listener, which keeps it ticked.
		manualBox = (CheckBox) findViewById(R.id.check_box_manual);
		manualBox.setOnCheckedChangeListener(optionCheckListener);
		
		// Each of these restores saved state and may tick its box; for the time and distance
		// boxes, the listener then saves the restored value again.
		createTimeIntervalView();
		createChangingLocationView();
		createExcThresholdYView();
		createExcThresholdBView();
		createBelThresholdYView();
		createBelThresholdBView();
		// Stays true while the views above restore saved state, because each setChecked(true) they
		// make runs optionCheckListener; changedAutoParams checks this flag so those restores
		// raise no toast.
		isFirst = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the PoroguControl opened in onCreate; no threshold lookup may run after this.
		poroguControl.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Создание меню
		getSupportMenuInflater().inflate(R.menu.back_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Обработка событий меню
		boolean retVal = true;
		// The action bar home arrow acts as Back, and true is returned for it.
		if (item.getItemId() == android.R.id.home) {
			super.onBackPressed();
		} else
			retVal = super.onOptionsItemSelected(item);
		return retVal;
	}

	/**
	 * Reads the doze_value column of every row fetchItems returns for porogu_po, as floats in
	 * cursor order; an empty result gives an empty list. It uses the same float cast as
	 * createThresholdAlertDialog, so the positions found here index the same values the dialog
	 * lists.
	 */
	private List<Float> getAllThresholds(String porogu_po) {
		List<Float> allThresholdArray = new ArrayList<Float>();
		Cursor poroguData = poroguControl.fetchItems(porogu_po);
		// On an empty cursor isAfterLast is already true after moveToFirst, so the loop body never
		// runs.
		poroguData.moveToFirst();
		while (!poroguData.isAfterLast()) {
			allThresholdArray
					.add((float) poroguData.getDouble(poroguData
							.getColumnIndex("doze_value")));
			poroguData.moveToNext();
		}
		poroguData.close();
		return allThresholdArray;

	}

	private void createTimeIntervalView() {
		
		timeIntervalView = findViewById(R.id.time_interval_view);

		timeIntervalBox = (CheckBox) findViewById(R.id.check_box_interval);
		timeIntervalBox.setOnCheckedChangeListener(optionCheckListener);

		timeButton = (Button) findViewById(R.id.time_button);

		timeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				SettingTimeIntervalDialog timeIntervalDialog = new SettingTimeIntervalDialog();
				timeIntervalDialog.show(getSupportFragmentManager(),
						"time_interval_dialog");

			}
		});
		// A stored 0 means no interval, so the box stays unticked and the button keeps its layout
		// text. Otherwise the text is set before setChecked(true), because the listener parses it
		// back with timeTextToSeconds and saves it again.
		long timeInSeconds = SettingsSupport
				.getAutoSaveTimeInterval(getBaseContext());
		if (timeInSeconds != 0) {
			timeButton.setText(secondsToTextTime(timeInSeconds));
			timeIntervalBox.setChecked(true);
		}
	}

	public void createChangingLocationView() {
		
		changingPositionView = findViewById(R.id.changing_position_view);

		changingDistanceBox = (CheckBox) findViewById(R.id.check_box_changing_position);
		changingDistanceBox.setOnCheckedChangeListener(optionCheckListener);

		locationButton = (Button) findViewById(R.id.location_button);

		locationButton.setText("15" + " "
				+ getResources().getString(R.string.distance_text));

		locationButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				createLocationAlertDialog();

			}
		});
		// As with the interval, 0 means unset. selectedDistance is set before the box is ticked so
		// that the listener saves this value again rather than MIN_DISTANCE.
		int distance = SettingsSupport.getDistance(this);
		if (distance != 0) {
			locationButton.setText(String.valueOf(distance) + " "
					+ getResources().getString(R.string.distance_text));
			selectedDistance = distance;
			changingDistanceBox.setChecked(true);
		}

	}

	/**
	 * Wires the change button to the "gamma" dialog and restores saved values. Each value is
	 * appended to the label with two decimals, and its row position, when found, is kept in
	 * selectedExcYArray for pre-ticking. Example: saved [0.1, 0.5] with rows [0.1, 0.2, 0.5] gives
	 * positions [0, 2] and a label of the prefix, then 0.10 and 0.50, each followed by the
	 * unit_type_gamma_micro text and separated by ", ".
	 */
	private void createExcThresholdYView() {
		excThresholdYView = findViewById(R.id.track_exceeding_threshold_y);

		excThresholdYText = (TextView) findViewById(R.id.exc_y_text);
		excThresholdYBox = (CheckBox) findViewById(R.id.check_box_exc_threshold_y);
		excThresholdYBox.setOnCheckedChangeListener(optionCheckListener);

		excYChangeButton = (Button) findViewById(R.id.exc_y_button);

		excYChangeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createThresholdAlertDialog("gamma", excThreshold_Y_Title,
						excThresholdYText, excThresholdYBox);

			}
		});

		List<Float> array = SettingsSupport.getThreshold(excThreshold_Y_Title,
				getBaseContext());
		// The prefix is built even when nothing is saved, but it is only applied inside the if.
		thresholdText = getApplication().getResources().getString(
				R.string.track_thresholds)
				+ " ";
		if (array.size() != 0) {
			// Rows are loaded only when something is saved; the list then holds this group's rows
			// until the next load replaces it.
			fullThresholdArray.clear();
			fullThresholdArray = getAllThresholds("gamma");
			for (int i = 0; i < array.size(); i++) {
				thresholdText = thresholdText
						+ String.format("%.2f %s", array.get(i),
								getString(R.string.unit_type_gamma_micro));
				if (i != array.size() - 1)
					thresholdText = thresholdText + ", ";

				// A value no longer among the rows stays in the label but gets no position, so it
				// is not pre-ticked; when two rows hold the same value, indexOf picks the first.
				if (fullThresholdArray.indexOf(array.get(i)) != -1) {
					selectedExcYArray.add(fullThresholdArray.indexOf(array
							.get(i)));
				}
			}
			setThresholdtext(excThresholdYText, thresholdText);
			// Ticking after the text is set shows the panel through optionCheckListener; an empty
			// saved list leaves the box unticked and the text as it is in the layout.
			excThresholdYBox.setChecked(true);
		}
	}

	/**
	 * Same restore as the Y group, but for "beta" rows with three decimals and the unit_type_beta
	 * label, filling selectedExcBArray.
	 */
	private void createExcThresholdBView() {
		excThresholdBView = findViewById(R.id.track_exceeding_threshold_b);

		excThresholdBText = (TextView) findViewById(R.id.exc_b_text);
		excThresholdBBox = (CheckBox) findViewById(R.id.check_box_exc_threshold_b);
		excThresholdBBox.setOnCheckedChangeListener(optionCheckListener);

		excBChangeButton = (Button) findViewById(R.id.exc_b_button);

		excBChangeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createThresholdAlertDialog("beta", excThreshold_B_Title,
						excThresholdBText, excThresholdBBox);

			}
		});
		List<Float> array = SettingsSupport.getThreshold(excThreshold_B_Title,
				getBaseContext());
		thresholdText = getApplication().getResources().getString(
				R.string.track_thresholds)
				+ " ";
		if (array.size() != 0) {
			fullThresholdArray.clear();
			fullThresholdArray = getAllThresholds("beta");

			for (int i = 0; i < array.size(); i++) {
				thresholdText = thresholdText
						+ String.format("%.3f %s", array.get(i),
								getString(R.string.unit_type_beta));
				if (i != array.size() - 1)
					thresholdText = thresholdText + ", ";

				if (fullThresholdArray.indexOf(array.get(i)) != -1) {
					selectedExcBArray.add(fullThresholdArray.indexOf(array
							.get(i)));
				}

			}
			setThresholdtext(excThresholdBText, thresholdText);
			excThresholdBBox.setChecked(true);
		}
	}

	/**
	 * Same restore as createExcThresholdYView ("gamma", two decimals), for the bel Y key and
	 * selectedBelYArray.
	 */
	private void createBelThresholdYView() {
		belThresholdYView = findViewById(R.id.track_fall_below_threshold_y);

		belThresholdYText = (TextView) findViewById(R.id.bel_y_text);
		belThresholdYBox = (CheckBox) findViewById(R.id.check_box_fall_below_threshold_y);
		belThresholdYBox.setOnCheckedChangeListener(optionCheckListener);

		belYChangeButton = (Button) findViewById(R.id.bel_y_button);

		belYChangeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createThresholdAlertDialog("gamma", belThreshold_Y_Title,
						belThresholdYText, belThresholdYBox);

			}
		});

		List<Float> array = SettingsSupport.getThreshold(belThreshold_Y_Title,
				getBaseContext());
		thresholdText = getApplication().getResources().getString(
				R.string.track_thresholds)
				+ " ";
		if (array.size() != 0) {
			fullThresholdArray.clear();
			fullThresholdArray = getAllThresholds("gamma");

			for (int i = 0; i < array.size(); i++) {
				thresholdText = thresholdText
						+ String.format("%.2f %s", array.get(i),
								getString(R.string.unit_type_gamma_micro));
				if (i != array.size() - 1)
					thresholdText = thresholdText + ", ";

				if (fullThresholdArray.indexOf(array.get(i)) != -1) {
					selectedBelYArray.add(fullThresholdArray.indexOf(array
							.get(i)));
				}
			}

			setThresholdtext(belThresholdYText, thresholdText);
			belThresholdYBox.setChecked(true);

		}

	}

	/**
	 * Same restore as createExcThresholdBView ("beta", three decimals), for the bel B key and
	 * selectedBelBArray.
	 */
	private void createBelThresholdBView() {
		belThresholdBView = findViewById(R.id.track_fall_below_threshold_b);

		belThresholdBText = (TextView) findViewById(R.id.bel_b_text);
		belThresholdBBox = (CheckBox) findViewById(R.id.check_box_fall_below_threshold_b);
		belThresholdBBox.setOnCheckedChangeListener(optionCheckListener);

		belBChangeButton = (Button) findViewById(R.id.bel_b_button);

		belBChangeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				createThresholdAlertDialog("beta", belThreshold_B_Title,
						belThresholdBText, belThresholdBBox);

			}
		});
		List<Float> array = SettingsSupport.getThreshold(belThreshold_B_Title,
				getBaseContext());
		thresholdText = getApplication().getResources().getString(
				R.string.track_thresholds)
				+ " ";
		if (array.size() != 0) {
			fullThresholdArray.clear();
			fullThresholdArray = getAllThresholds("beta");
			for (int i = 0; i < array.size(); i++) {
				thresholdText = thresholdText
						+ String.format("%.3f %s", array.get(i),
								getString(R.string.unit_type_beta));
				if (i != array.size() - 1)
					thresholdText = thresholdText + ", ";

				if (fullThresholdArray.indexOf(array.get(i)) != -1) {
					selectedBelBArray.add(fullThresholdArray.indexOf(array
							.get(i)));
				}
			}
			setThresholdtext(belThresholdBText, thresholdText);
			belThresholdBBox.setChecked(true);
		}
	}
	
	/**
	 * Shared by every check box on the screen and switched on view id. It runs for user taps and
	 * for the setChecked calls made while restoring and after an empty threshold dialog. Ticking
	 * shows a panel, and for the time and distance options it also saves a value at once;
	 * unticking hides the panel and saves the off value or an empty threshold list.
	 */
	private OnCheckedChangeListener optionCheckListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.check_box_manual:
				// Ticks the manual box again on any change, so it cannot be cleared;
				// setChecked(true) on a box that is already ticked does not call the listener
				// again, so this does not loop.
				manualBox.setChecked(true);
				break;
			case R.id.check_box_interval:
				if (isChecked) {
					// The panel is made visible before its show animation starts; the hide branch
					// leaves the visibility change to VisibilityAnimation.
					timeIntervalView.setVisibility(View.VISIBLE);
					timeIntervalView
							.startAnimation(new VisibilityAnimation(
									timeIntervalView, 300, true));
					// Saves whatever the button shows; text not in digits:digits:digits form
					// parses as 60 seconds, which onSelectInterval then writes back as 00:01:00.
					onSelectInterval(timeTextToSeconds(timeButton.getText()
							.toString()));
					changedAutoParams();
				} else {
					timeIntervalView
							.startAnimation(new VisibilityAnimation(
									timeIntervalView, 300, false));
					// 0 is stored as off, and the button text is left alone so that ticking again
					// restores the previous interval.
					onSelectInterval(0);
					changedAutoParams();
				}
				break;
			case R.id.check_box_changing_position:
				if (isChecked) {
					changingPositionView.setVisibility(View.VISIBLE);
					changingPositionView
							.startAnimation(new VisibilityAnimation(
									changingPositionView, 300, true));
					// Ticking again after an untick finds selectedDistance at 0 and saves
					// MIN_DISTANCE.
					saveDistance((selectedDistance == 0) ? MIN_DISTANCE
							: selectedDistance);
					changedAutoParams();
				} else {
					changingPositionView
							.startAnimation(new VisibilityAnimation(
									changingPositionView, 300, false));
					changedAutoParams();
					// Stores 0 and resets selectedDistance, so the label shows MIN_DISTANCE.
					saveDistance(0);

				}
				break;
			case R.id.check_box_exc_threshold_y:
				if (isChecked) {
					excThresholdYView.setVisibility(View.VISIBLE);
					excThresholdYView
							.startAnimation(new VisibilityAnimation(
									excThresholdYView, 300, true));
					// Nothing is saved when a threshold box is ticked; values are stored only from
					// the dialog's OK.
					changedAutoParams();
				} else {
					excThresholdYView
							.startAnimation(new VisibilityAnimation(
									excThresholdYView, 300, false));

					// Saves an empty list for this key and forgets the ticked positions, so the
					// next dialog opens with nothing ticked.
					clearThresholdSettings(excThreshold_Y_Title,
							excThresholdYText, selectedExcYArray);
					changedAutoParams();
				}

				break;

			case R.id.check_box_exc_threshold_b:
				if (isChecked) {
					excThresholdBView.setVisibility(View.VISIBLE);
					excThresholdBView
							.startAnimation(new VisibilityAnimation(
									excThresholdBView, 300, true));
					changedAutoParams();
				} else {
					excThresholdBView
							.startAnimation(new VisibilityAnimation(
									excThresholdBView, 300, false));
					clearThresholdSettings(excThreshold_B_Title,
							excThresholdBText, selectedExcBArray);
					changedAutoParams();
				}
				break;
			case R.id.check_box_fall_below_threshold_y:
				if (isChecked) {
					belThresholdYView.setVisibility(View.VISIBLE);
					belThresholdYView
							.startAnimation(new VisibilityAnimation(
									belThresholdYView, 300, true));
					changedAutoParams();
				} else {
					belThresholdYView
							.startAnimation(new VisibilityAnimation(
									belThresholdYView, 300, false));

					clearThresholdSettings(belThreshold_Y_Title,
							belThresholdYText, selectedBelYArray);
					changedAutoParams();
				}
				break;
			case R.id.check_box_fall_below_threshold_b:
				if (isChecked) {
					belThresholdBView.setVisibility(View.VISIBLE);
					belThresholdBView
							.startAnimation(new VisibilityAnimation(
									belThresholdBView, 300, true));
					changedAutoParams();
				} else {
					belThresholdBView
							.startAnimation(new VisibilityAnimation(
									belThresholdBView, 300, false));
					clearThresholdSettings(belThreshold_B_Title,
							belThresholdBText, selectedBelBArray);
					changedAutoParams();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shows a long toast only when SettingsSupport reports a nonzero track ID and onCreate's
	 * restore has finished; it changes no setting.
	 */
	private void changedAutoParams() {
		if (SettingsSupport.getTrackID(getApplicationContext()) != 0
				&& !isFirst) {
			Toast toast = Toast.makeText(getBaseContext(),
					R.string.have_auto_params_toast_title, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.BOTTOM, 0, 0);
			toast.show();
		}
	}

	/**
	 * Runs from the unticked branches of the listener, including the one set off by an OK with no
	 * rows ticked. The label goes back to the prefix alone, without the trailing space the
	 * builders add.
	 */
	public void clearThresholdSettings(String thresholdTitle,
			TextView thresholdTextView, List<Integer> selectedItems) {
		// changedThresholdArray is emptied and then saved, so the key holds an empty list, which
		// the create*View methods read as unset.
		changedThresholdArray.clear();
		saveThresholds(thresholdTitle, changedThresholdArray);
		thresholdTextView.setText(getResources().getString(
				R.string.track_thresholds));
		// This may be the same object as selectedPositions after a confirmed dialog, so that list is
		// emptied too.
		selectedItems.clear();

	}

	/**
	 * Updates the label only for nonzero values but always stores the value, so 0 turns the
	 * interval off while keeping the last text.
	 */
	public void onSelectInterval(long timeInSeconds) {
		if (timeInSeconds != 0)
			timeButton.setText(secondsToTextTime(timeInSeconds));
		SettingsSupport.setAutoSaveTimeInterval(timeInSeconds,
				getApplicationContext());
	}

	/**
	 * Formats seconds as hours:minutes:seconds, each padded to at least two digits. For example,
	 * 3725 gives hour 1, remainder 125, minute 2 and second 5, so "01:02:05". Hours above 99 print
	 * with more digits.
	 */
	public String secondsToTextTime(long seconds) {
		String hourS;
		String minutesS;
		String secondsS;
		int hour;
		int minute;
		// The cast binds to seconds before the division, so the division is done in int.
		hour = (int) seconds / 3600;
		hourS = String.valueOf(hour);
		if (hourS.length() < 2) {
			hourS = "0" + hourS;
		}
		// Parsing the padded string gives the same number, since a leading zero does not change
		// parseInt's result.
		seconds = seconds - Integer.parseInt(hourS) * 3600;
		minute = (int) seconds / 60;
		minutesS = String.valueOf(minute);
		if (minutesS.length() < 2) {
			minutesS = "0" + minutesS;
		}
		secondsS = String.valueOf(seconds - Integer.parseInt(minutesS)
				* 60);
		if (secondsS.length() < 2) {
			secondsS = "0" + secondsS;
		}
		return hourS + ":" + minutesS + ":" + secondsS;
	}

	/**
	 * Inverse of secondsToTextTime: the whole string must match digits:digits:digits. For example,
	 * "01:02:05" gives 3600 + 120 + 5 = 3725. Fields are not range-checked, so "00:90:00" gives
	 * 5400.
	 */
	public long timeTextToSeconds(String time) {

		int hrs = 0;
		// With these defaults, text that does not match yields 60 seconds.
		int min = 1;
		int sec = 0;
		Pattern p = Pattern.compile("(\\d+):(\\d+):(\\d+)");
		Matcher m = p.matcher(time);
		if (m.matches()) {
			hrs = Integer.parseInt(m.group(1));
			min = Integer.parseInt(m.group(2));
			sec = Integer.parseInt(m.group(3));
		}
		// Computed in int, then widened to long on return.
		return hrs * 3600 + min * 60 + sec;

	}

	/**
	 * Builds a new dialog on every click; the edit box starts at selectedDistance, which can be 0.
	 */
	private void createLocationAlertDialog() {

		View dialogView = getLayoutInflater().inflate(
				R.layout.change_distance_dialog_layout, null);

		final EditText distanceEdit = (EditText) dialogView
				.findViewById(R.id.distance_edit);
		distanceEdit.setText(String.valueOf(selectedDistance));
		// Puts the cursor after the prefilled digits.
		distanceEdit.setSelection(distanceEdit.getText().length());
		// dialogLocation is read only when focus arrives, which happens after builder.create() has
		// assigned it below.
		distanceEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus)
					dialogLocation
							.getWindow()
							.setSoftInputMode(
									WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(
				AutomaticTrackSettings.this);
		builder.setTitle(R.string.save_location_summary);
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// An empty field saves MIN_DISTANCE; any number goes to saveDistance,
						// which raises 1 to 49 to MIN_DISTANCE, so 20 is stored as 50 with a
						// toast.
						if (distanceEdit.getText().toString().length() != 0)
							saveDistance(Integer.parseInt(distanceEdit
									.getText().toString()));
						else
							saveDistance(MIN_DISTANCE);
						dialog.dismiss();
					}

				}).setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Cancel saves nothing and leaves selectedDistance as it was.
						dialog.dismiss();
					}
				});
		dialogLocation = builder.create();
		dialogLocation.show();

	}

	private void saveDistance(Integer distance) {
		// Values from 1 to 49 become MIN_DISTANCE with a notice; 0 (off) and negative values are
		// stored as given.
		if (distance < MIN_DISTANCE && distance > 0) {
			distance = MIN_DISTANCE;
			Toast toast = Toast.makeText(getBaseContext(),
					R.string.distance_toast_text, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		selectedDistance = distance;
		// A stored 0 is labelled with MIN_DISTANCE, the value the box saves when it is next
		// ticked.
		locationButton.setText((distance != 0 ? String.valueOf(distance)
				: String.valueOf(MIN_DISTANCE))
				+ " " + getResources().getString(R.string.distance_text));
		SettingsSupport.setDistance(distance, getBaseContext());

	}

	/**
	 * Lists every row fetchItems returns for porogu_po as a multi-choice dialog and pre-ticks the
	 * group's stored positions. On OK it saves the ticked values under thresholdType, updates
	 * thresholdTextView and remembers the positions. OK with nothing ticked unticks
	 * selectedCheckBox instead, which clears the group through the listener.
	 */
	private void createThresholdAlertDialog(String porogu_po,
			final String thresholdType, final TextView thresholdTextView,
			final CheckBox selectedCheckBox) {

		int decimalPlaces = 0;

		CharSequence[] items;

		if (porogu_po.equals("gamma")) {
			measurement = getString(R.string.unit_type_gamma_micro);
			decimalPlaces = 2;
		} else if (porogu_po.equals("beta")) {
			measurement = getString(R.string.unit_type_beta);
			decimalPlaces = 3;
		}

		// fullThresholdArray and thresholdTextArray are filled in the same pass, so index i of
		// each refers to the same row; for example, a "beta" row of 0.125 becomes 0.125f and a
		// label with three decimals.
		data = poroguControl.fetchItems(porogu_po);
		fullThresholdArray.clear();

		final List<String> thresholdTextArray = new ArrayList<String>();
		data.moveToFirst();
		while (!data.isAfterLast()) {
			fullThresholdArray.add((float) data.getDouble(data
					.getColumnIndex("doze_value")));
			thresholdTextArray.add(String.format(
					"%." + decimalPlaces + "f %s",
					data.getDouble(data.getColumnIndex("doze_value")),
					measurement));
			data.moveToNext();
		}
		data.close();

		items = thresholdTextArray.toArray(new CharSequence[thresholdTextArray
				.size()]);

		// A new list for each dialog, so ticks from a cancelled dialog are not carried over; a
		// group's stored list changes only on OK.
		selectedPositions = new ArrayList();

		// Emptied here so that OK appends only this dialog's values.
		changedThresholdArray.clear();
		AlertDialog.Builder builder = new AlertDialog.Builder(
				AutomaticTrackSettings.this);
		// Set the dialog title

		builder.setTitle(R.string.save_threshold_summary);
		// null means no rows are ticked at build time; the stored ones are ticked after show().
		builder.setMultiChoiceItems(items, null,
				new DialogInterface.OnMultiChoiceClickListener() {

					// Keep track of the checked items

					@Override
					public void onClick(DialogInterface dialog,

					int indexSelected, boolean isChecked) {

						// Ticking adds the position and unticking removes it by value;
						// Integer.valueOf makes remove drop the matching element rather than the
						// element at that index.
						if (isChecked) {
							// If the user checked the item, add it to the
							// selected
							// items

							selectedPositions.add(indexSelected);
						} else if (selectedPositions.contains(indexSelected)) {
							// Else, if the item is already in the array,
							// remove it
							selectedPositions.remove(Integer.valueOf(indexSelected));
						}
					}
				})

				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {

								thresholdText = getApplication()
										.getResources().getString(
												R.string.track_thresholds)
										+ " ";

								// Sorted with the highest position first, so labels and saved
								// values run in descending row order; ticks at 0 and 2 save row
								// 2's value, then row 0's.
								Collections.sort(selectedPositions,
										Collections.reverseOrder());

								if (selectedPositions.size() != 0) {

									for (int i = 0; i < selectedPositions.size(); i++) {

										// Each position takes its value from fullThresholdArray,
										// which this dialog filled, and its label from
										// thresholdTextArray at the same index.
										changedThresholdArray.add(fullThresholdArray.get(((int) selectedPositions
												.get(i))));

										thresholdText += thresholdTextArray
												.get(((int) selectedPositions.get(i)));

										if (i != selectedPositions.size() - 1)
											thresholdText += ", ";
									}

									setThresholdtext(thresholdTextView,
											thresholdText);

									saveThresholds(thresholdType,
											changedThresholdArray);

									// The group's stored list becomes this same selectedPositions
									// object, so the next dialog pre-ticks these rows.
									setSelectedCheckBoxesFromAlertDialog(thresholdType);

								} else {
									// Unticking runs the listener's unticked branch, which saves
									// an empty list and resets the label.
									selectedCheckBox.setChecked(false);
								}
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Cancel saves nothing and leaves the group's stored positions
								// unchanged.
								dialog.dismiss();
							}
						});
		dialogThreshold = builder.create();
		dialogThreshold.show();

		// Runs after show() so the dialog's list exists. Pre-ticking rows with setItemChecked does
		// not call the multi-choice listener, so the positions are also added to selectedPositions
		// here, or pressing OK without touching them would drop them.
		checkCheckBoxGroup(getSelectedCheckBoxesFromAlertDialog(thresholdType));
	}

	/**
	 * Replaces the group's list by reference, not with a copy; an unknown key changes nothing.
	 */
	private void setSelectedCheckBoxesFromAlertDialog(String thresholdType) {

		if (thresholdType.equals(excThreshold_Y_Title))
			selectedExcYArray = selectedPositions;
		else if (thresholdType.equals(excThreshold_B_Title))
			selectedExcBArray = selectedPositions;
		else if (thresholdType.equals(belThreshold_Y_Title))
			selectedBelYArray = selectedPositions;
		else if (thresholdType.equals(belThreshold_B_Title))
			selectedBelBArray = selectedPositions;

	}

	/**
	 * Returns the group's stored list itself when it is not empty, and otherwise a new empty list;
	 * an unknown key also gives an empty list.
	 */
	private List<Integer> getSelectedCheckBoxesFromAlertDialog(
			String thresholdType) {

		List<Integer> array = new ArrayList<Integer>();
		if (thresholdType.equals(excThreshold_Y_Title)) {
			if (!selectedExcYArray.isEmpty())
				array = selectedExcYArray;

		} else if (thresholdType.equals(excThreshold_B_Title)) {
			if (!selectedExcBArray.isEmpty())
				array = selectedExcBArray;

		} else if (thresholdType.equals(belThreshold_Y_Title)) {
			if (!selectedBelYArray.isEmpty())
				array = selectedBelYArray;

		} else if (thresholdType.equals(belThreshold_B_Title)) {
			if (!selectedBelBArray.isEmpty())
				array = selectedBelBArray;
		}
		return array;
	}

	/**
	 * Ticks each stored position in the dialog's ListView and adds it to selectedPositions;
	 * positions must be below the number of rows just listed. selectedPositions was replaced
	 * before this runs, so it is never the list being iterated.
	 */
	private void checkCheckBoxGroup(List<Integer> selectedPositionsArray) {
		for (int i = 0; i < selectedPositionsArray.size(); i++) {
			dialogThreshold.getListView().setItemChecked(
					selectedPositionsArray.get(i), true);
			selectedPositions.add(selectedPositionsArray.get(i));
		}
	}

	private void setThresholdtext(TextView thresholdTextView, String text) {

		thresholdTextView.setText(text);

	}

	/**
	 * Stores the list under thresholdType through SettingsSupport; an empty list is what
	 * clearThresholdSettings saves.
	 */
	private void saveThresholds(String thresholdType,
			List<Float> thresholdArray) {

		SettingsSupport.setThreshold(thresholdType, thresholdArray,
				getBaseContext());

	}
}
