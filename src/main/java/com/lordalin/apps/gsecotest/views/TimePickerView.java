/*
 * A compound input for a duration in years, days, hours and minutes: it inflates a layout of four
 * text fields, each with a plus and a minus button. A button click steps its field through
 * formatTimeText and writes the result back. Any text change, whether typed or from a button, runs
 * that field's watcher, which normalizes the text with checkTimeText and then reports days, hours
 * and whole minutes to the delegate if one is set. The getters read each field's current text, and
 * getTime combines them into a number of hours.
 */
package com.lordalin.apps.gsecotest.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lordalin.apps.gsecotest.R;

public class TimePickerView extends LinearLayout {


    /**
     * Selectors that tell formatTimeText and checkTimeText which field's limits to apply.
     */
    private final int TIME_TYPE_YEAR = 3;
    private final int TIME_TYPE_DAY = 0;
    private final int TIME_TYPE_HOUR = 1;
    private final int TIME_TYPE_MINUTE = 2;

    /**
     * Hour and minute limits are exclusive, so 24 and 60 wrap to 0. Day and year limits are
     * inclusive, so 365 and 99 are allowed.
     */
    private final int MAX_MINUTE_VALUE = 60;
    private final int MAX_HOUR_VALUE = 24;
    private final int MAX_DAY_VALUE = 365;
    private final int MAX_YEAR_VALUE = 99;

    private TimePickerDelegate delegate;

    public TimePickerView(Context context) {
        this(context, null);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Inflating into this view makes the layout's fields reachable through this view's
        // findViewById.
        View view = li.inflate(R.layout.calculator_time_picker_big, this);

        initComponents(view);

    }

    public void setDelegate(TimePickerDelegate timeDelegate) {
        delegate = timeDelegate;
    }

    /**
     * Each getter parses the field's current text; the watchers keep that text non-empty, with "0"
     * at minimum.
     */
    public int getYears() {
        EditText yearText = (EditText) findViewById(R.id.year_text);
        return Integer.parseInt(yearText.getText().toString());
    }

    public int getDays() {
        EditText dayText = (EditText) findViewById(R.id.day_text);
        return Integer.parseInt(dayText.getText().toString());
    }

    public int getHours() {
        EditText hourText = (EditText) findViewById(R.id.hour_text);
        return Integer.parseInt(hourText.getText().toString());
    }

    public float getMinutes() {
        EditText minuteText = (EditText) findViewById(R.id.minute_text);
        return Float.parseFloat(minuteText.getText().toString());
    }

    /**
     * Total in hours: 1 year, 2 days, 3 hours and 30 minutes give 8760 + 48 + 3 + 0.5 = 8811.5.
     */
    public float getTime() {
        return getYears() * 24 * 365 + getDays() * 24 + getHours() + getMinutes() / 60;
    }

    /**
     * Steps a field value by one. Results below zero stay at 0, an hour, minute or day past its
     * limit wraps to 0, and a year above 99 stays at 99. Results are zero-padded to two digits, so
     * hour "23" plus gives "00" and minute "00" minus gives "00".
     */
    private String formatTimeText(String timeText, boolean isPlus, int timeType) {
        int current = Integer.parseInt(timeText);
        if (isPlus) {
            current++;
        }
        else {
            current--;
        }
        if (current < 0) {
            current = 0;
        }
        if ((timeType == TIME_TYPE_HOUR && current >= MAX_HOUR_VALUE) || (timeType == TIME_TYPE_MINUTE && current >= MAX_MINUTE_VALUE) || (timeType == TIME_TYPE_DAY && current > MAX_DAY_VALUE)) {
            current = 0;
        }
        if ((timeType == TIME_TYPE_YEAR && current > MAX_YEAR_VALUE)) {
            current = MAX_YEAR_VALUE;
        }
        return current < 10 ? "0" + current:"" + current;
    }

    private OnClickListener getTimeButtonListener(final EditText textField, final int timeType, final boolean isPlus) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text fires the field's watcher, so stepped values are also checked
                // and reported.
                textField.setText(formatTimeText(textField.getText().toString(), isPlus, timeType));
            }
        };
    }

    private void initComponents(View view) {

        EditText yearText = (EditText)findViewById(R.id.year_text);
        // Watchers are attached before the buttons are wired, and each button pair shares the
        // field and limits of its type.
        yearText.addTextChangedListener(yearTextWatcher);

        EditText dayText = (EditText)findViewById(R.id.day_text);
        dayText.addTextChangedListener(dayTextWatcher);
        EditText hourText = (EditText)findViewById(R.id.hour_text);
        hourText.addTextChangedListener(hourTextWatcher);
        EditText minuteText = (EditText)findViewById(R.id.minute_text);
        minuteText.addTextChangedListener(minuteTextWatcher);

        Button yearPlus = (Button)findViewById(R.id.year_plus_button);
        yearPlus.setOnClickListener(getTimeButtonListener(yearText, TIME_TYPE_YEAR, true));
        Button yearMinus = (Button)findViewById(R.id.year_minus_button);
        yearMinus.setOnClickListener(getTimeButtonListener(yearText, TIME_TYPE_YEAR, false));

        Button dayPlus = (Button)findViewById(R.id.day_plus_button);
        dayPlus.setOnClickListener(getTimeButtonListener(dayText, TIME_TYPE_DAY, true));
        Button dayMinus = (Button)findViewById(R.id.day_minus_button);
        dayMinus.setOnClickListener(getTimeButtonListener(dayText, TIME_TYPE_DAY, false));

        Button hourPlus = (Button)findViewById(R.id.hour_plus_button);
        hourPlus.setOnClickListener(getTimeButtonListener(hourText, TIME_TYPE_HOUR, true));
        Button hourMinus = (Button)findViewById(R.id.hour_minus_button);
        hourMinus.setOnClickListener(getTimeButtonListener(hourText, TIME_TYPE_HOUR, false));

        Button minutePlus = (Button)findViewById(R.id.minute_plus_button);
        minutePlus.setOnClickListener(getTimeButtonListener(minuteText, TIME_TYPE_MINUTE, true));
        Button minuteMinus = (Button)findViewById(R.id.minute_minus_button);
        minuteMinus.setOnClickListener(getTimeButtonListener(minuteText, TIME_TYPE_MINUTE, false));

    }

    TextWatcher yearTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Years are checked here but are not among the values the delegate receives.
            checkTimeText(s, TIME_TYPE_YEAR);
            if (delegate != null) {
                delegate.timeChanged(getDays(), getHours(), (int) getMinutes());
            }
        }
    };

    TextWatcher dayTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkTimeText(s, TIME_TYPE_DAY);
            if (delegate != null) {
                delegate.timeChanged(getDays(), getHours(), (int) getMinutes());
            }
        }
    };

    TextWatcher hourTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkTimeText(s, TIME_TYPE_HOUR);
            if (delegate != null) {
                delegate.timeChanged(getDays(), getHours(), (int) getMinutes());
            }
        }
    };

    TextWatcher minuteTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkTimeText(s, TIME_TYPE_MINUTE);
            if (delegate != null) {
                delegate.timeChanged(getDays(), getHours(), (int) getMinutes());
            }
        }

    };

    /**
     * Normalizes the field in place. Empty text becomes "0". A leading zero is dropped only when
     * the text is longer than two characters, so "007" becomes "07" but "05" stays. Values out of
     * range for hours, minutes or days become "0", and years above 99 become "99"; for example,
     * typing hour "25" resets it to "0".
     */
    private void checkTimeText(Editable s, int timeType)
    {
        if (s.toString().length() == 0) {
            // Each edit of s here fires the watcher again on the new text, which then passes
            // through the same checks.
            s.append("0");
        }
        if ((s.toString().length() > 2) && s.toString().substring(0, 1).equals("0")) {
            s.replace(0, 1, "");
        }
        // current is parsed before the replacements below, so both range checks test the typed
        // value.
        int current = Integer.parseInt(s.toString());
        if ((current < 0) || (timeType == TIME_TYPE_HOUR && current >= MAX_HOUR_VALUE) || (timeType == TIME_TYPE_MINUTE && current >= MAX_MINUTE_VALUE)
                || (timeType == TIME_TYPE_DAY && current > MAX_DAY_VALUE)) {
              s.replace( 0, s.length(), "0" );
        }
        if ((timeType == TIME_TYPE_YEAR && current > MAX_YEAR_VALUE)) {
            s.replace( 0, s.length(), String.valueOf(MAX_YEAR_VALUE) );
        }
    }

}
