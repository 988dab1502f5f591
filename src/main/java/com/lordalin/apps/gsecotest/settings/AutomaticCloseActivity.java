/*
 * Settings screen for closing the app automatically, either at an absolute date and time picked in
 * dialogs or after a number of hours and minutes from now, plus a signalization option. The two
 * mode check boxes exclude each other: checking one unchecks the other, whose listener then
 * animates its panel out. Changes to the mode boxes, pickers, text fields and plus/minus buttons
 * recompute the summary label through updateSummaryLabel. onCreate restores a saved future
 * shutdown time into absolute mode, or else prefills a default 30 minutes ahead. onPause writes
 * the chosen mode back through SettingsSupport, turning a relative offset into an absolute time at
 * that moment.
 */
package com.lordalin.apps.gsecotest.settings;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.animation.VisibilityAnimation;
import com.lordalin.apps.gsecotest.dbview.DatePickerDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AutomaticCloseActivity extends SherlockFragmentActivity {

    /**
     * Panels holding the controls of each mode, shown or hidden by the mode check box listeners.
     */
    private View absoluteTimeView;
    private View relativeTimeView;

    private CheckBox checkAbsoluteTime;
    private CheckBox checkRelativeTime;
    private CheckBox checkSignalization;
    private EditText hourText;
    private EditText minuteText;
    private Button timeButton;
    private Button dateButton;
    private Button hourPlusButton;
    private Button hourMinusButton;
    private Button minutePlusButton;
    private Button minuteMinusButton;
    private TextView summaryLabel;

    /**
     * Read from settings only to set the initial check state; saveToSettings reads the check box
     * itself.
     */
    private boolean isSignalization = false;
    /**
     * Target time for absolute mode; onCreate sets it on both of its paths, so the dialogs and the
     * absolute summary read a non-null value afterwards.
     */
    private Date shutdownTime;

    /**
     * Text change listener for hour and minute input fields
     * */
    TextWatcher timeFieldUpdate = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int before, int count) {
        }

        // An emptied field is refilled with "0" so Integer.parseInt on the hour and minute text
        // never sees empty text; the append re-enters this watcher, which then sees one character
        // and updates the summary.
        public void afterTextChanged(Editable s) {
            if (s.toString().length() > 0) {
                updateSummaryLabel();
            } else {
                s.append("0");
            }
        }
    };

    /**
     * Absolute time check listener
     * */
    private CompoundButton.OnCheckedChangeListener absoluteCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checking this mode unchecks the relative one, and that setChecked fires
            // relativeCheckListener, which animates the relative panel out, so only one panel
            // stays open.
            if (isChecked) {
                absoluteTimeView.setVisibility(View.VISIBLE);
                absoluteTimeView.startAnimation(new VisibilityAnimation(absoluteTimeView, 300, true));
                if (checkRelativeTime.isChecked()) {  // remove check state from relative time check box
                    checkRelativeTime.setChecked(false);
                }
            } else {
                absoluteTimeView.startAnimation(new VisibilityAnimation(absoluteTimeView, 300, false));
            }
            updateSummaryLabel();
        }
    };

    /**
     * Relative time check listener
     * */
    private CompoundButton.OnCheckedChangeListener relativeCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Same as absoluteCheckListener with the roles of the two modes swapped.
            if (isChecked) {
                relativeTimeView.setVisibility(View.VISIBLE);
                relativeTimeView.startAnimation(new VisibilityAnimation(relativeTimeView, 300, true));
                if (checkAbsoluteTime.isChecked()) {  // remove check state from absolute time check box
                    checkAbsoluteTime.setChecked(false);
                }
            } else {
                relativeTimeView.startAnimation(new VisibilityAnimation(relativeTimeView, 300, false));
            }
            updateSummaryLabel();
        }
    };

    /**
     * Date dialog listener
     * */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only year, month and day are replaced, so a time of day already chosen, e.g. 14:30,
            // stays 14:30 on the newly picked day; monthOfYear is zero-based, as Calendar.MONTH
            // expects.
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(shutdownTime == null ? new Date() : shutdownTime);

            dateCalendar.set(Calendar.YEAR, year);
            dateCalendar.set(Calendar.MONTH, monthOfYear);
            dateCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            shutdownTime = dateCalendar.getTime();

            dateButton.setText(new SimpleDateFormat("dd.MM.yyyy").format(shutdownTime));
            updateSummaryLabel();
        }
    };

    /**
     * Time dialog listener
     * */
    private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Only hour and minute are replaced, keeping the picked day; seconds and milliseconds
            // are kept from the base time.
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(shutdownTime == null ? new Date() : shutdownTime);

            dateCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            dateCalendar.set(Calendar.MINUTE, minute);
            shutdownTime = dateCalendar.getTime();

            timeButton.setText(new SimpleDateFormat("HH:mm").format(shutdownTime));
            updateSummaryLabel();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsSupport.changeLocalization(getBaseContext());

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.settings_close_app_layout);

        absoluteTimeView = findViewById(R.id.absolute_time_view);
        relativeTimeView = findViewById(R.id.relative_time_view);
        summaryLabel = (TextView) findViewById(R.id.summary_label);

        checkAbsoluteTime = (CheckBox) findViewById(R.id.check_box_absolute);
        checkAbsoluteTime.setOnCheckedChangeListener(absoluteCheckListener);
        checkRelativeTime = (CheckBox) findViewById(R.id.check_box_relative);
        checkRelativeTime.setOnCheckedChangeListener(relativeCheckListener);
        checkSignalization = (CheckBox) findViewById(R.id.check_box_signalization);
        // Saved signalization flag; saveToSettings stores it as true only while one of the modes
        // is active.
        isSignalization = SettingsSupport.isShutdownSignalization(getApplicationContext());
        checkSignalization.setChecked(isSignalization);

        timeButton = (Button) findViewById(R.id.time_button);
        timeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                timeButtonClick();
            }
        });

        dateButton = (Button) findViewById(R.id.date_button);
        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dateButtonClick();
            }
        });

        hourText = (EditText) findViewById(R.id.hour_edit_text);
        hourText.addTextChangedListener(timeFieldUpdate);
        minuteText = (EditText) findViewById(R.id.minute_edit_text);
        minuteText.addTextChangedListener(timeFieldUpdate);

        hourPlusButton = (Button) findViewById(R.id.hour_plus_button);
        hourPlusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hourText.setText(formatHourText(hourText.getText().toString(), true));
                updateSummaryLabel();
            }
        });
        hourMinusButton = (Button) findViewById(R.id.hour_minus_button);
        hourMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hourText.setText(formatHourText(hourText.getText().toString(), false));
                updateSummaryLabel();
            }
        });
        minutePlusButton = (Button) findViewById(R.id.minute_plus_button);
        minutePlusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                minuteText.setText(formatMinuteText(minuteText.getText().toString(), true));
                updateSummaryLabel();
            }
        });
        minuteMinusButton = (Button) findViewById(R.id.minute_minus_button);
        minuteMinusButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                minuteText.setText(formatMinuteText(minuteText.getText().toString(), false));
                updateSummaryLabel();
            }
        });

        // shutdownTime is assigned before hasTimeSaved checks the absolute box, because that check
        // can fire absoluteCheckListener, which reads shutdownTime for the summary. A saved time
        // already in the past is dropped in favour of the 30-minute default.
        shutdownTime = SettingsSupport.getShutdownTime(getApplicationContext());
        if (shutdownTime != null && !shutdownTime.before(new Date())) {
            hasTimeSaved();
        } else {
            noTimeSaved();
        }

        // This final refresh covers the case where no check state changed and so no listener
        // updated the label.
        updateSummaryLabel();
    }

    @Override
    protected void onPause() {
        // Saving on every pause stores the choice however the screen is left, including via the
        // home button or back.
        saveToSettings();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Plus or minus hour text and return new time value
     * */
    private String formatHourText(String timeText, boolean isPlus) {
        // Text that is not an integer makes parseInt throw. No upper limit is applied;
        // decrementing "00" gives -1, clamped to 0, and incrementing "09" gives "10".
        int current = Integer.parseInt(timeText);
        if (isPlus) {
            current++;
        } else {
            current--;
        }
        if (current <= 0) current = 0;
        return current < 10 ? "0" + current : "" + current;
    }

    /**
     * Plus or minus minute text and return new time value
     * */
    private String formatMinuteText(String timeText, boolean isPlus) {
        int current = Integer.parseInt(timeText);
        if (isPlus) {
            current++;
        } else {
            current--;
        }
        // Minutes may reach 60; one more step to 61 adds an hour to the hour field and restarts
        // minutes at 1. That hour text is not zero-padded, e.g. "00" becomes "1", and its setText
        // fires the text watcher. Decrementing below 0 clamps at 0 without borrowing an hour.
        if (current > 60) {
            hourText.setText("" + (Integer.parseInt(hourText.getText().toString()) + 1));
            current = 1;
        } else if (current <= 0) {
            current = 0;
        }

        return current < 10 ? "0" + current : "" + current;
    }

    /**
     * switch on the case, when no time was saved, default value of time to shutdown equals +30 min from current time
     * */
    private void noTimeSaved() {
        // Both modes start off, while the relative fields are prefilled with 00:30 to match the
        // shutdownTime default computed below.
        checkAbsoluteTime.setChecked(false);
        checkRelativeTime.setChecked(false);
        shutdownTime = new Date();
        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(shutdownTime);
        // Calendar is lenient, so minutes past 59 roll into the next hour, e.g. 14:45 plus 30
        // gives minute 75, which normalises to 15:15.
        dateCalendar.set(Calendar.MINUTE, dateCalendar.get(Calendar.MINUTE) + 30);
        shutdownTime = dateCalendar.getTime();
        timeButton.setText(new SimpleDateFormat("HH:mm").format(shutdownTime));
        dateButton.setText(new SimpleDateFormat("dd.MM.yyyy").format(shutdownTime));
        hourText.setText("00");
        minuteText.setText("30");
    }

    /**
     * switch on the case, when some time was saved, set date and time from previous save
     * */
    private void hasTimeSaved() {
        checkAbsoluteTime.setChecked(true);
        checkRelativeTime.setChecked(false);
        timeButton.setText(new SimpleDateFormat("HH:mm").format(shutdownTime));
        dateButton.setText(new SimpleDateFormat("dd.MM.yyyy").format(shutdownTime));
        // TimeUnit.SECONDS.toSeconds returns its argument unchanged, so difference is in
        // milliseconds, hence the extra division by 1000 below. For 5,400,000 ms the hours are 1.5
        // truncated to 1 and the minutes 90 % 60 = 30; minutes use %.0f, so a remainder of 29.6
        // shows as "30".
        double difference = TimeUnit.SECONDS.toSeconds(shutdownTime.getTime()) - TimeUnit.SECONDS.toSeconds(new Date().getTime());
        hourText.setText("" + String.format("%d", (int) ((difference / 60 / 60) / 1000)));
        minuteText.setText("" + String.format("%.0f", ((difference / 60) / 1000) % 60));
    }

    /**
     * Update label with summary and value
     * */
    private void updateSummaryLabel() {
        // Relative mode is computed from the current clock on each call, so the shown time moves
        // forward as time passes; e.g. at 22:50 with 01 hours and 20 minutes, the lenient Calendar
        // rolls hour 23 and minute 70 to 00:10 of the next day.
        if (checkRelativeTime.isChecked()) {
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(new Date());
            dateCalendar.set(Calendar.HOUR_OF_DAY, dateCalendar.get(Calendar.HOUR_OF_DAY) + Integer.parseInt(hourText.getText().toString()));
            dateCalendar.set(Calendar.MINUTE, dateCalendar.get(Calendar.MINUTE) + Integer.parseInt(minuteText.getText().toString()));
            summaryLabel.setText(getString(R.string.shutdown_app_at) + " " + new SimpleDateFormat("HH:mm").format(dateCalendar.getTime()));
        } else if (checkAbsoluteTime.isChecked()) {
            summaryLabel.setText(getString(R.string.shutdown_app_at) + " " + new SimpleDateFormat("HH:mm").format(shutdownTime));
        } else {
            // With neither mode checked, no shutdown is scheduled and the label stays empty.
            summaryLabel.setText("");
        }
    }

    /**
     * Show date dialog with current date in shutdownTime variable
     * */
    private void dateButtonClick() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Calendar dateCalendar = Calendar.getInstance();
        // shutdownTime is set by onCreate, so the dialog opens on that day; the chosen date comes
        // back through dateListener.
        dateCalendar.setTime(shutdownTime);

        DatePickerDialogFragment newFragment = new DatePickerDialogFragment(dateListener, dateCalendar.get(Calendar.YEAR),
                dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH));
        newFragment.show(ft, "dialog");
    }

    /**
     * Show time dialog with current time in shutdownTime variable
     * */
    private void timeButtonClick() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(shutdownTime);

        // The time dialog uses the same fragment class, given timeListener with the current hour
        // and minute, and reuses the "dialog" tag.
        DatePickerDialogFragment newFragment = new DatePickerDialogFragment(timeListener,
                dateCalendar.get(Calendar.HOUR_OF_DAY), dateCalendar.get(Calendar.MINUTE));
        newFragment.show(ft, "dialog");
    }

    /**
     * Save current inputted time value in settings
     * */
    private void saveToSettings() {
        // Absolute mode stores shutdownTime as chosen; relative mode turns the offset into an
        // absolute time at the moment of pausing, computed as in updateSummaryLabel; with no mode,
        // null is stored.
        if (checkAbsoluteTime.isChecked()) {
            SettingsSupport.setShutdownTime(shutdownTime, getApplicationContext());
        } else if (checkRelativeTime.isChecked()) {
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(new Date());
            dateCalendar.set(Calendar.HOUR_OF_DAY, dateCalendar.get(Calendar.HOUR_OF_DAY) + Integer.parseInt(hourText.getText().toString()));
            dateCalendar.set(Calendar.MINUTE, dateCalendar.get(Calendar.MINUTE) + Integer.parseInt(minuteText.getText().toString()));
            SettingsSupport.setShutdownTime(dateCalendar.getTime(), getApplicationContext());
        } else {
            SettingsSupport.setShutdownTime(null, getApplicationContext());
        }
        // Signalization is stored as false whenever no mode is active, whatever its check box
        // shows.
        SettingsSupport.setShutdownSignalization((checkAbsoluteTime.isChecked() || checkRelativeTime.isChecked()) ? checkSignalization.isChecked() : false, getApplicationContext());
    }
}
