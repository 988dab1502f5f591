/*
 * Draws a radiation reading as a hand that slides along a horizontal scale, with threshold markers
 * drawn by a LinearDrawView overlay. The scale length in pixels is fixed at construction from the
 * screen class and density. The range and radiation type then set the background, the unit, the
 * colours and the rangeMaxValue that converts values to positions. setRadiationType funnels into
 * rangeChange, which also redraws the thresholds, and setValue animates the hand from its last
 * stored position to the new one.
 */
package com.lordalin.apps.gsecotest.scales;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.dbhelper.Threshold;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;
import com.lordalin.apps.gsecotest.views.LinearDrawView;

import java.util.ArrayList;

public class LinearWidget extends RelativeLayout {

	private ImageView background;
	private ImageView hand;
	private TextView currentText;
	private TextView unitTypeText;
	private LinearDrawView drawView;

	/**
	 * Default for screens that match none of the cases in initComponents.
	 */
	private float lineWidthDp = 151; // length of scale line in dp
	private float lineWidth;
	private float scale;

	private double currentValue;
	private float prevPosition;

	/**
	 * Assigning these public fields directly skips the background, unit and threshold refresh that
	 * rangeChange performs.
	 */
	public int range;
	public String radiationType;
	private double rangeMaxValue;
	private double rangeMinValue;

	public LinearWidget(Context context) {
		this(context, null);
	}

	public LinearWidget(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public LinearWidget(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.linear_scale_view, this);
		initComponents(view);
	}

	private void initComponents(View view){
		scale = getResources().getDisplayMetrics().density;

		// Cases are tested in order, so a large screen with density 1.5 gets 200 dp before the
		// general large-screen case can give it 299 dp.
		if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.XLARGE_HDPI) {
			lineWidthDp = 265;
		} else if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE && this.getResources().getDisplayMetrics().density == 1.5) {
			lineWidthDp = 200;
		} else if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
			lineWidthDp = 299;
		} else if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE){
			lineWidthDp = 400;
		} else if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_XXHDPI) {
			lineWidthDp = 190;
		} else if (LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_560 || LordalinActivity.DISPLAY_TYPE == LordalinActivity.NORMAL_640 || LordalinActivity.DISPLAY_TYPE == LordalinActivity.LARGE_560) {
			lineWidthDp = 190;
		}
        // Converts dp to px with half-pixel rounding. For example, 151 dp at density 2.0 gives
        // 302.5 px.
        lineWidth = (lineWidthDp * scale + 0.5f);

		rangeMaxValue = 1.0;
		rangeMinValue = 0.0;
		// range must already be 1 here, because setRadiationType calls rangeChange(range) and the
		// views it touches must already be looked up.
		range = 1;
		prevPosition = 0;

		drawView = (LinearDrawView)view.findViewById(R.id.draw_line_view);
		background = (ImageView)view.findViewById(R.id.digital_backgroun);
		hand = (ImageView)view.findViewById(R.id.hand);
		currentText = (TextView)view.findViewById(R.id.digital_current_text);
		unitTypeText = (TextView)view.findViewById(R.id.digital_unit_type_text);
		setRadiationType("gamma");
		rangeChange(1);
		setValue(0);
	}

	public void rangeChange(int newRange){
		range = newRange;

		if (radiationType.equals("gamma")){
			switch (range) {
			case 1:
				background.setImageResource(R.drawable.scale_linear_1);
				rangeMaxValue = 1.0;
				rangeMinValue = 0.0;
				break;
			case 2:
				background.setImageResource(R.drawable.scale_linear_2);
				rangeMaxValue = 100.0;
				rangeMinValue = 1.0;
				break;
			case 3:
				background.setImageResource(R.drawable.scale_linear_3);
				rangeMaxValue = 1000.0;
				rangeMinValue = 100.0;
				break;
			case 4:
				background.setImageResource(R.drawable.scale_linear_4);
				rangeMaxValue = 10000.0;
				rangeMinValue = 1000.0;
				break;
			}
			if (range>2)
				unitTypeText.setText(R.string.unit_type_gamma);
			else
				unitTypeText.setText(R.string.unit_type_gamma_micro);
		}else if(radiationType.equals("beta")){
			switch (range) {
			case 1:
				background.setImageResource(R.drawable.scale_linear_1_beta);
				rangeMaxValue = 0.1;
				rangeMinValue = 0.0;
				break;
			case 2:
				background.setImageResource(R.drawable.scale_linear_2_beta);
				rangeMaxValue = 1.0;
				rangeMinValue = 0.1;
				break;
			case 3:
				background.setImageResource(R.drawable.scale_linear_3_beta);
				rangeMaxValue = 10.0;
				rangeMinValue = 1.0;
				break;
			case 4:
				background.setImageResource(R.drawable.scale_linear_4_beta);
				rangeMaxValue = 100.0;
				rangeMinValue = 10.0;
				break;
			}
			// 0.01 * 10^range reproduces the switch maxima (0.1, 1, 10, 100) for ranges 1 to 4.
			rangeMaxValue = 0.01*(Math.pow(10, range));
			unitTypeText.setText(R.string.unit_type_beta);
		}

		switch (newRange) {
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

		// Marker positions depend on rangeMaxValue, so they are recomputed after every range or
		// type change.
		drawThresholdLines();

	}

	public void setRadiationType(String radiation){
		radiationType = radiation;
		rangeChange(range);
	}

	public void drawThresholdLines(){
		ReceivedInfo receivedInfo = ReceivedInfo.getInstance(getContext().getApplicationContext());
		ArrayList<Threshold> pointThresholds = new ArrayList<Threshold>();
		if (radiationType.equals("beta"))
			pointThresholds = receivedInfo.getBetaThresholds();
		else
			pointThresholds = receivedInfo.getGammaThresholds();

		if (pointThresholds != null){
			ArrayList<Threshold> pointsToDraw = new ArrayList<Threshold>();
			for (Threshold threshold : pointThresholds){
				// Keeps nonzero thresholds within [rangeMinValue, rangeMaxValue), truncates their
				// pixel positions to int, and leaves the markers unchanged when the list is null.
				if (!(threshold.value < rangeMinValue) && threshold.value < rangeMaxValue)
					if (threshold.value != 0){
						pointsToDraw.add(threshold);
					}
			}

			int[] drawInfo = new int[pointsToDraw.size()];
			for(int i = 0; i < pointsToDraw.size(); i++){
				drawInfo[i] = (int)calculatePosition(pointsToDraw.get(i).value);
			}
			drawView.setThresholdsPos(drawInfo);
		}
	}

	public void setValue(double newValue){
		currentValue = newValue;
		// The text shows the reading before it is clamped to the 10000 gamma or 100 beta limit.
		updateCurrentTextLayer();
		if (radiationType.equals("gamma") && newValue >10000)
			newValue = 10000;
		else if (radiationType.equals("beta") && newValue > 100)
			newValue = 100;
		currentValue = newValue;
		// The animation starts from prevPosition, and setFillAfter keeps the hand at the end
		// point. Storing the new position lets the next reading continue from there.
		Animation rotate = new TranslateAnimation(prevPosition, calculatePosition(currentValue), 0, 0);
		rotate.setDuration(400);
		rotate.setRepeatCount(0);
		rotate.setFillAfter(true);
		hand.startAnimation(rotate);
		prevPosition = calculatePosition(currentValue);
	}

	public void updateCurrentTextLayer(){
		double value = currentValue;
		if (range>2 && radiationType.equals("gamma"))
			value = value/1000;

		if (radiationType.equals("gamma"))
			currentText.setText(String.format("%.2f", value));
		else
			currentText.setText(String.format("%.3f", value));
	}

	public float calculatePosition(double value){
		// Positions are measured from the line start, not from rangeMinValue. For example, with a
		// 302.5 px line in gamma range 2 (maximum 100), a value of 50 maps to 151.25 px, and
		// values above the maximum map beyond the line.
		float position = (float)(lineWidth / rangeMaxValue * value);
		return position;
	}

}
