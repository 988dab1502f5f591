/*
 * Draws an analog radiation dial: a layout of a scale background image, a rotating hand image, a
 * digital reading, a unit label and a ScaleDrawView for threshold marks, driven by a radiation
 * type ("gamma" or "beta") and a range of 1 to 4. rangeChange sets the range bounds, background,
 * unit label and colours, then redraws the threshold marks from the ReceivedInfo instance.
 * setValue writes the digital text, caps the value and animates the hand from prevAngle to the new
 * angle. getAngle maps a value onto the hand's span for the current display type. radiationType
 * must be set before rangeChange, drawThresholdLines or setValue runs, since each calls equals on
 * it.
 */
package com.lordalin.apps.gsecotest.scales;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.dbhelper.Threshold;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;
import com.lordalin.apps.gsecotest.views.ScaleDrawView;

import java.util.ArrayList;

public class ScaleWidget extends RelativeLayout {
    private ScaleDrawView drawView;
    private ImageView background;
    private ImageView hand;
    private TextView currentText;
    private TextView unitTypeText;
    /**
     * Top of the current range and the only bound that sets angles; rangeMinValue only filters
     * threshold marks.
     */
    private double rangeMaxValue;
    private double rangeMinValue;
    private double currentValue;
    private String radiationType;
    /**
     * Band index 1 to 4; writing this public field directly skips rangeChange, so images, bounds
     * and thresholds keep their old state.
     */
    public int range;
    private float scalePivotX;
    private float scalePivotY;

    /**
     * Each display type has two spans in degrees: the TOTAL span the hand sweeps over
     * 0..rangeMaxValue, and a slightly wider THRESHOLD span used to place threshold marks.
     */
    private final float TOTAL_ANGLE_NORMAL_MDPI = 254.4f;
    private final float THRESHOLD_ANGLE_NORMAL_MDPI = 258f;

    private final float TOTAL_ANGLE_NORMAL_HDPI = 257f;
    private final float THRESHOLD_ANGLE_NORMAL_HDPI = 260f;

    private final float TOTAL_ANGLE_NORMAL_XHDPI = 252f;
    private final float THRESHOLD_ANGLE_NORMAL_XHDPI = 257f;

    private final float TOTAL_ANGLE_LARGE = 254f;
    private final float THRESHOLD_ANGLE_LARGE = 256f;

    private final float TOTAL_ANGLE_XLARGE = 253f;
    private final float THRESHOLD_ANGLE_XLARGE = 258f;

    private final float TOTAL_ANGLE_TVDPI = 253f;
    private final float THRESHOLD_ANGLE_TVDPI = 258f;

    /**
     * Angle the hand was last sent to, used as the start of the next rotation; it starts at 0,
     * which is the midpoint of the scale.
     */
    private float prevAngle;

    /**
     * The XML-inflation constructor passes defStyle 0; the one-argument constructor comes here
     * with null attributes.
     */
    public ScaleWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleWidget(Context context) {
        this(context, null);
    }

    public ScaleWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as root attaches the inflated children to the widget, so findViewById on
        // the returned view finds them.
        View view = li.inflate(R.layout.round_scale_view, this);
        initComponents(view);
    }

    private void initComponents(View view) {
        drawView = (ScaleDrawView) view.findViewById(R.id.draw_line_view);
        background = (ImageView) view.findViewById(R.id.digital_backgroun);
        hand = (ImageView) view.findViewById(R.id.hand);
        currentText = (TextView) view.findViewById(R.id.digital_current_text);
        unitTypeText = (TextView) view.findViewById(R.id.digital_unit_type_text);

        // The cast is RelativeLayout.LayoutParams, inherited as a nested type; the hand's top
        // margin is passed so the threshold view can line up with it.
        LayoutParams lp = (LayoutParams) hand.getLayoutParams();
        int offsetY = lp.topMargin;
        drawView.setScaleParams(offsetY);

        // Defaults come first because setRadiationType below calls rangeChange with the current
        // range field.
        rangeMaxValue = 1;
        rangeMinValue = 0;
        range = 1;

        // radiationType is null until this call, so it must come before rangeChange, which calls
        // radiationType.equals.
        setRadiationType("gamma");
        rangeChange(1);
        BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.scale_analog_arrow);
        int bitMapHeight = bd.getBitmap().getHeight();
        // Integer division, so an odd bitmap width rounds the pivot down by half a pixel.
        scalePivotX = bd.getBitmap().getWidth() / 2;

        // vertical rotation pivot of the arrow bitmap depends on the display type
        if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.XLARGE_HDPI) {
            scalePivotY = (float) (bitMapHeight * 0.875);
        } else if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_XHDPI || LordalinActivity.DISPLAY_TYPE == LordalinActivity.XLARGE_MDPI) {
            scalePivotY = (float) (bitMapHeight * 0.87843);
        } else if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_XXHDPI) {
            scalePivotY = (float) (bitMapHeight * 0.86241);
        } else if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.LARGE_TVDPI) {
            scalePivotY = (float) (bitMapHeight * 0.87451);
        } else {
            scalePivotY = (float) (bitMapHeight * 0.863421);
        }
        // After the pivots, so that the hand turns about its own pivot from the start.
        setValue(0);
    }

    /**
     * Values of range outside 1 to 4 match no switch case: the background and, for gamma, both
     * bounds keep their previous values, and the text colours are left unchanged.
     */
    public void rangeChange(int range) {
        this.range = range;
        if (radiationType.equals("gamma")) {
            switch (this.range) {
                case 1:
                    background.setImageResource(R.drawable.scale_analog_1);
                    rangeMaxValue = 1;
                    rangeMinValue = 0;
                    break;
                case 2:
                    background.setImageResource(R.drawable.scale_analog_2);
                    rangeMaxValue = 100;
                    rangeMinValue = 1;
                    break;
                case 3:
                    background.setImageResource(R.drawable.scale_analog_3);
                    rangeMaxValue = 1000;
                    rangeMinValue = 100;
                    break;
                case 4:
                    background.setImageResource(R.drawable.scale_analog_4);
                    rangeMaxValue = 10000;
                    rangeMinValue = 1000;
                    break;
            }
            // Ranges 3 and 4 use the non-micro gamma unit, matching updateCurrentTextLayer, which
            // divides the reading by 1000 there.
            if (range > 2) {
                unitTypeText.setText(R.string.unit_type_gamma);
            } else {
                unitTypeText.setText(R.string.unit_type_gamma_micro);
            }
            unitTypeText.setTextSize(getResources().getDimension(R.dimen.round_scale_unit_type_label_gamma));

        } else if (radiationType.equals("beta")) {
            switch (this.range) {
                case 1:
                    background.setImageResource(R.drawable.scale_analog_1_beta);
                    rangeMaxValue = 0.1;
                    rangeMinValue = 0;
                    break;
                case 2:
                    background.setImageResource(R.drawable.scale_analog_2_beta);
                    rangeMaxValue = 1;
                    rangeMinValue = 0.1;
                    break;
                case 3:
                    background.setImageResource(R.drawable.scale_analog_3_beta);
                    rangeMaxValue = 10;
                    rangeMinValue = 1;
                    break;
                case 4:
                    background.setImageResource(R.drawable.scale_analog_4_beta);
                    rangeMaxValue = 100;
                    rangeMinValue = 10;
                    break;
            }

            // Overrides the maximum set above with 0.01 * 10^range; for range 1 to 4 this gives
            // 0.1, 1, 10 and 100, the same values as the switch.
            rangeMaxValue = 0.01 * Math.pow(10, range);

            unitTypeText.setText(R.string.unit_type_beta);
            unitTypeText.setTextSize(getResources().getDimension(R.dimen.round_scale_unit_type_label_beta));
        }
        // Reading and unit label share one colour per range.
        switch (range) {
            case 1:
                currentText.setTextColor(getResources().getColor(R.color.range_1));
                unitTypeText.setTextColor(getResources().getColor(R.color.range_1));
                break;
            case 2:
                currentText.setTextColor(getResources().getColor(R.color.range_2));
                unitTypeText.setTextColor(getResources().getColor(R.color.range_2));
                break;
            case 3:
                currentText.setTextColor(getResources().getColor(R.color.range_3));
                unitTypeText.setTextColor(getResources().getColor(R.color.range_3));
                break;
            case 4:
                currentText.setTextColor(getResources().getColor(R.color.range_4));
                unitTypeText.setTextColor(getResources().getColor(R.color.range_4));
                break;
        }
        drawThresholdLines();
    }

    public void setRadiationType(String radiation) {
        radiationType = radiation;
        rangeChange(range);
    }

    /**
     * Redraws the threshold marks for the current type and range; rangeChange calls it after every
     * change of bounds.
     */
    public void drawThresholdLines() {
        ReceivedInfo receivedInfo = ReceivedInfo.getInstance(getContext().getApplicationContext());
        ArrayList<Threshold> thresholds = new ArrayList<Threshold>();
        // Any type other than "beta" reads the gamma thresholds.
        if (radiationType.equals("beta")) {
            thresholds = receivedInfo.getBetaThresholds();
        } else {
            thresholds = receivedInfo.getGammaThresholds();
        }
        // When the list is null, the draw view is not updated and keeps the marks from before.
        if (thresholds != null) {
            ArrayList<Threshold> rangeVisThresholds = new ArrayList<Threshold>();
            for (Threshold t:
                    thresholds) {
                // Keeps a threshold only if min <= value < max and value is not 0; for gamma range
                // 2 (1..100), 50 is kept, while 100 and 0.5 are dropped.
                if (t.value < rangeMinValue) {
                    continue;
                } else if (!(t.value < rangeMaxValue)) {
                    continue;
                } else if (t.value != 0) {
                    rangeVisThresholds.add(t);
                }
            }
            float[] drawInfo = new float[rangeVisThresholds.size()];
            for (int i = 0; i < rangeVisThresholds.size(); i ++) {
                // Threshold angles use the wider THRESHOLD span, so a mark sits a little further
                // out than the hand would for the same value.
                drawInfo[i] = calculateThresholdAngle(rangeVisThresholds.get(i).value);
            }
            if (drawView != null) {
                drawView.setThresholdsAngle(drawInfo);
            }
        }

    }

    /**
     * Rotates from 0 to the given angle about a fixed pivot of (21, 126) pixels, not
     * scalePivotX/Y, and attaches the animation with setAnimation instead of starting it.
     */
    public void setAngle(int angle) {
        RotateAnimation an = new RotateAnimation(0, angle, 21, 126);
        an.setDuration(1000);               // animation duration in milliseconds
        an.setRepeatCount(0);                // animation repeat count
        an.setFillAfter(true);
        hand.setAnimation(an);
    }

    public void setValue(double value) {
        // The uncapped reading is kept for the re-entry from the animation listener, which caps it
        // again.
        final double reading = value;
        currentValue = value;
        // The text is written before the cap below, so it shows the uncapped reading.
        updateCurrentTextLayer();
        if (radiationType.equals("gamma")) {
            if (value > 10000) {
                value = 10000;
            }
        } else if (radiationType.equals("beta")) {
            if (value > 100) {
                value = 100;
            }
        }
        currentValue = value;
        // On NORMAL_MDPI with gamma range 1 (max 1), going from 0 to 1 means going from -127.2 to
        // +127.2 degrees, a swing of 254.4, so the hand first turns to the midpoint over 200 ms,
        // then from there to the target over 400 ms.
        if (Math.abs(calculateAngle(value) - prevAngle) >= 180) {
            // getAngle(max/2) is always 0, the upright midpoint, so the first leg ends upright.
            RotateAnimation an = new RotateAnimation(prevAngle, calculateAngle(rangeMaxValue/2), scalePivotX, scalePivotY);
            an.setDuration(200);               // animation duration in milliseconds
            an.setRepeatCount(0);                // animation repeat count
            an.setFillAfter(true);

            hand.startAnimation(an);
            an.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Re-enters with the reading once the first leg ends, turning on from the
                    // midpoint; the swing is then under 180 and this takes the else branch.
                    prevAngle = calculateAngle(rangeMaxValue/2);
                    setValue(reading);
                }
            });
        }else {
            RotateAnimation an = new RotateAnimation(prevAngle, calculateAngle(value), scalePivotX, scalePivotY);
            an.setDuration(400);               // animation duration in milliseconds
            an.setRepeatCount(0);                // animation repeat count
            an.setFillAfter(true);

            hand.startAnimation(an);
        }

        // Set straight away, before the animation ends; for a two-leg swing the listener later
        // resets it to the midpoint before the second call.
        prevAngle = calculateAngle(currentValue);
    }

    public void updateCurrentTextLayer() {
        double value = currentValue;
        // Gamma ranges 3 and 4 show thousandths of the raw value, for example 450 as "0.45";
        // String.format uses the default locale, so the decimal separator can differ.
        if (range > 2 && radiationType.equals("gamma")) {
            value = value / 1000;
        }
        if (radiationType.equals("gamma")) {
            currentText.setText(String.format("%.2f" ,value));
        } else {
            currentText.setText(String.format("%.3f" ,value));
        }
    }



    /**
     * Chooses the hand span for the display type; LARGE_MDPI and LARGE_HDPI share the LARGE span,
     * and unlisted types, including XLARGE_HDPI and NORMAL_XXHDPI, fall back to NORMAL_MDPI.
     */
    public float calculateAngle(double value) {
        float angle = 0;
        switch (LordalinActivity.DISPLAY_TYPE) {
            case LordalinActivity.NORMAL_MDPI:
                angle = getAngle(value, TOTAL_ANGLE_NORMAL_MDPI);
                break;
            case LordalinActivity.NORMAL_HDPI:
                angle = getAngle(value, TOTAL_ANGLE_NORMAL_HDPI);
                break;
            case LordalinActivity.NORMAL_XHDPI:
                angle = getAngle(value, TOTAL_ANGLE_NORMAL_XHDPI);
                break;
            case LordalinActivity.LARGE_MDPI:
                angle = getAngle(value, TOTAL_ANGLE_LARGE);
                break;
            case LordalinActivity.LARGE_TVDPI:
                angle = getAngle(value, TOTAL_ANGLE_TVDPI);
                break;
            case LordalinActivity.LARGE_HDPI:
                angle = getAngle(value, TOTAL_ANGLE_LARGE);
                break;
            case LordalinActivity.XLARGE_MDPI:
                angle = getAngle(value, TOTAL_ANGLE_XLARGE);
                break;
            default:
                angle = getAngle(value, TOTAL_ANGLE_NORMAL_MDPI);
                break;
        }
        return angle;
    }

    /**
     * Same choice of display type as calculateAngle, but it uses the threshold spans.
     */
    public float calculateThresholdAngle(double value) {
        float angle = 0;
        switch (LordalinActivity.DISPLAY_TYPE) {
            case LordalinActivity.NORMAL_MDPI:
                angle = getAngle(value, THRESHOLD_ANGLE_NORMAL_MDPI);
                break;
            case LordalinActivity.NORMAL_HDPI:
                angle = getAngle(value, THRESHOLD_ANGLE_NORMAL_HDPI);
                break;
            case LordalinActivity.NORMAL_XHDPI:
                angle = getAngle(value, THRESHOLD_ANGLE_NORMAL_XHDPI);
                break;
            case LordalinActivity.LARGE_MDPI:
                angle = getAngle(value, THRESHOLD_ANGLE_LARGE);
                break;
            case LordalinActivity.LARGE_TVDPI:
                angle = getAngle(value, THRESHOLD_ANGLE_TVDPI);
                break;
            case LordalinActivity.LARGE_HDPI:
                angle = getAngle(value, THRESHOLD_ANGLE_LARGE);
                break;
            case LordalinActivity.XLARGE_MDPI:
                angle = getAngle(value, THRESHOLD_ANGLE_XLARGE);
                break;
            default:
                angle = getAngle(value, THRESHOLD_ANGLE_NORMAL_MDPI);
                break;
        }
        return angle;
    }

    private float getAngle(double value, double angle) {
        float drawAngle = 0;

        // Maps 0..rangeMaxValue linearly onto -span/2..+span/2 and ignores rangeMinValue; with
        // span 254.4 and max 1000, the value 100 gives 25.44 - 127.2 = -101.76 degrees, and values
        // above the max go past +span/2.
        drawAngle = (float) ((((angle) / rangeMaxValue) * value) - (angle) / 2);

        return drawAngle;
    }
}
