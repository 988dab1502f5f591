/*
 * Draws a radiation reading as seven vertical bars that scroll right, one step per reading, with
 * the newest bar in the leftmost column. A range number (1 to 4) and a radiation type ("gamma" or
 * "beta") together pick the background, the unit text, the text colour, the bar image and the
 * [rangeMinValue, rangeMaxValue] window. Bar heights and threshold line heights are scaled into
 * that window. rangeChange and setRadiationType must run before any setValue so that the window
 * and the bar image exist. Threshold lists come from the shared ReceivedInfo instance and are
 * handed to the ColumnDrawView overlay.
 */
package com.lordalin.apps.gsecotest.scales;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.dbhelper.Threshold;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;
import com.lordalin.apps.gsecotest.views.ColumnDrawView;

import java.util.ArrayList;

public class ColumnWidget extends RelativeLayout {

	private ImageView[] columns;
	private ImageView background;
	private TextView currentText;
	private TextView unitTypeText;

	private ColumnDrawView drawView;

	private double currentValue;
	private Drawable currentColumnDrawable;
	/**
	 * The pixel size of the full bar image: a value equal to rangeMaxValue maps to columnHeight.
	 */
	private int columnHeight;
	private int columnWidth;

	private int range;
	private String radiationType;
	private double rangeMaxValue;
	private double rangeMinValue;

	public ColumnWidget(Context context) {
		this(context, null);
	}

	public ColumnWidget(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public ColumnWidget(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.column_scale_view, this);
		initComponents(view);
	}
	
	private void initComponents(View view){
		range = 1;
		rangeMaxValue = 1.0;
		rangeMinValue = 0.0;

		drawView = (ColumnDrawView)view.findViewById(R.id.draw_line_view);

		columns = new ImageView[7];
		columns[0] = (ImageView)view.findViewById(R.id.column1);
		columns[1] = (ImageView)view.findViewById(R.id.column2);
		columns[2] = (ImageView)view.findViewById(R.id.column3);
		columns[3] = (ImageView)view.findViewById(R.id.column4);
		columns[4] = (ImageView)view.findViewById(R.id.column5);
		columns[5] = (ImageView)view.findViewById(R.id.column6);
		columns[6] = (ImageView)view.findViewById(R.id.column7);

		background = (ImageView)view.findViewById(R.id.digital_backgroun);
		currentText = (TextView)view.findViewById(R.id.digital_current_text);
		unitTypeText = (TextView)view.findViewById(R.id.digital_unit_type_text);

		BitmapDrawable bitmapDraw = (BitmapDrawable)getResources().getDrawable(R.drawable.scale_equalizer_column_1);
		currentColumnDrawable = getResources().getDrawable(R.drawable.scale_equalizer_column_1);
		columnHeight = bitmapDraw.getBitmap().getHeight();
		columnWidth = bitmapDraw.getBitmap().getWidth();
		// The range is already 1, so this call sets the gamma range-1 window before rangeChange
		// applies the range-1 colours and bar image.
		setRadiationType("gamma");
		rangeChange(1);
	}

	public void rangeChange(int newRange){
		range = newRange;
		// Old bars were scaled to the previous window, so the history is cleared before the new
		// window is applied. setRadiationType is then re-run with the current type to reload the
		// background, the bounds and the threshold lines for the new range.
		downAllToZero();
		setRadiationType(radiationType);

		// A range outside 1 to 4 matches no case and keeps the previous colours and bar image.
		switch (newRange) {
		case 1:
			currentText.setTextColor(getResources().getColor(R.color.range_1));
			unitTypeText.setTextColor(getResources().getColor(R.color.range_1));
			currentColumnDrawable = getResources().getDrawable(R.drawable.scale_equalizer_column_1);
			break;
		case 2:
			currentText.setTextColor(getResources().getColor(R.color.range_2));
			unitTypeText.setTextColor(getResources().getColor(R.color.range_2));
			currentColumnDrawable = getResources().getDrawable(R.drawable.scale_equalizer_column_2);
			break;
		case 3:
			currentText.setTextColor(getResources().getColor(R.color.range_3));
			unitTypeText.setTextColor(getResources().getColor(R.color.range_3));
			currentColumnDrawable = getResources().getDrawable(R.drawable.scale_equalizer_column_3);
			break;
		case 4:
			currentText.setTextColor(getResources().getColor(R.color.range_4));
			unitTypeText.setTextColor(getResources().getColor(R.color.range_4));
			currentColumnDrawable = getResources().getDrawable(R.drawable.scale_equalizer_column_4);
			break;
		}

	}

	public void downAllToZero(){
		BitmapDrawable bitmap = (BitmapDrawable)getResources().getDrawable(R.drawable.scale_equalizer_column_1);
		// Bitmap.createBitmap rejects a zero height, so an empty bar is a one-pixel-high strip of
		// the base image.
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap.getBitmap(), 0, 0, columnWidth, 1);
		for(int i = 0; i < columns.length; i++){
				columns[i].setImageBitmap(resizedBitmap);
		}
	}

	public void setRadiationType(String radiation){
		radiationType = radiation;
		if (radiationType.equals("gamma")){
			switch (range) {
			case 1:
				background.setImageResource(R.drawable.scale_equalizer_1);			
				rangeMaxValue = 1.0;
				rangeMinValue = 0.0;
				break;
			case 2:
				background.setImageResource(R.drawable.scale_equalizer_2);
				rangeMaxValue = 100.0;
				rangeMinValue = 1.0;
				break;
			case 3:
				background.setImageResource(R.drawable.scale_equalizer_3);
				rangeMaxValue = 1000.0;
				rangeMinValue = 100.0;
				break;
			case 4:
				background.setImageResource(R.drawable.scale_equalizer_4);
				rangeMaxValue = 10000.0;
				rangeMinValue = 1000.0;
				break;
			}
			// Ranges 3 and 4 switch to the larger gamma unit, which matches the division by 1000
			// in updateCurrentTextLayer.
			if (range>2)
				unitTypeText.setText(R.string.unit_type_gamma);
			else
				unitTypeText.setText(R.string.unit_type_gamma_micro);
		}else if(radiationType.equals("beta")){
			switch (range) {
			case 1:
				background.setImageResource(R.drawable.scale_equalizer_1_beta);
				rangeMaxValue = 0.1;
				rangeMinValue = 0.0;
				break;
			case 2:
				background.setImageResource(R.drawable.scale_equalizer_2_beta);
				rangeMaxValue = 1.0;
				rangeMinValue = 0.1;
				break;
			case 3:
				background.setImageResource(R.drawable.scale_equalizer_3_beta);
				rangeMaxValue = 10.0;
				rangeMinValue = 1.0;
				break;
			case 4:
				background.setImageResource(R.drawable.scale_equalizer_4_beta);
				rangeMaxValue = 100.0;
				rangeMinValue = 10.0;
				break;
			}
			// 0.01 * 10^range gives 0.1, 1, 10 and 100 for ranges 1 to 4, the same values as the
			// switch, and it also sets a maximum for any other range number.
			rangeMaxValue = 0.01*(Math.pow(10, range));
			unitTypeText.setText(R.string.unit_type_beta);
		}
		drawThresholdLines();
	}

	public void setValue(double newValue){
		currentValue = newValue;
		// The text is updated before clamping, so it shows the raw reading while the bar uses the
		// clamped one.
		updateCurrentTextLayer();
		if (radiationType.equals("gamma") && newValue >10000)
			newValue = 10000;
		else if (radiationType.equals("beta") && newValue > 100)
			newValue = 100;
		currentValue = newValue;
		// shift every column one step to the right
		for(int i = columns.length-1; i > 0; i--){
			Bitmap bitmap = ((BitmapDrawable)columns[i-1].getDrawable()).getBitmap();		
			columns[i].setImageBitmap(bitmap);
		}
		
		float height = (float)calculateHeight(currentValue);
		
		// calculateHeight returns 0 for values above the window, and createBitmap needs a height
		// of at least 1.
		if (height < 1) {
			height = 1;
		}
		
		BitmapDrawable bitmap = (BitmapDrawable)currentColumnDrawable;
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap.getBitmap(), 0, 0, columnWidth, (int)height);
		columns[0].setImageBitmap(resizedBitmap);
		drawView.setValueLineHeight(height, range);
	}

	public double calculateHeight(double value){
		// Values above rangeMaxValue yield 0, not a full bar. Heights are measured from 0, not
		// from rangeMinValue. For example, in gamma range 2 (maximum 100), a value of 50 gives
		// half of columnHeight.
		double height = 0;
		if (value <= rangeMaxValue)
			height = value/rangeMaxValue * columnHeight;
		return height;
	}

	public void updateCurrentTextLayer(){
		double value = currentValue;
		// In gamma ranges 3 and 4, 2500 is displayed as "2.50". String.format uses the default
		// locale, so the decimal separator may be a comma.
		if (range>2 && radiationType.equals("gamma"))
			value = value/1000;

		if (radiationType.equals("gamma"))
			currentText.setText(String.format("%.2f", value));
		else
			currentText.setText(String.format("%.3f", value));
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
				// Only nonzero thresholds with rangeMinValue <= value < rangeMaxValue are kept,
				// and they are converted to pixel heights with the same scale as the bars. A null
				// list leaves the previously drawn lines unchanged.
				if (!(threshold.value < rangeMinValue) && threshold.value < rangeMaxValue)
					if (threshold.value != 0){
						pointsToDraw.add(threshold);
					}
			}

			float[] drawInfo = new float[pointsToDraw.size()];
			for(int i = 0; i < pointsToDraw.size(); i++){
				drawInfo[i] = (float)calculateHeight(pointsToDraw.get(i).value);
			}
			drawView.setThresholdsHeights(drawInfo);
		}
	}
}
