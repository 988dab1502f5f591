/*
 * Shows a radiation reading only as formatted text with a unit label, coloured by range.
 * rangeChange stores the range, sets the colour and chooses the unit. setRadiationType chooses the
 * unit, and setValue formats the number using both the current range and type.
 */
package com.lordalin.apps.gsecotest.scales;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordalin.apps.gsecotest.R;

public class DigitalWidget extends RelativeLayout {

	private TextView currentText;
	private TextView unitTypeText;
	
	private int range;
	private String radiationType;
	
	public DigitalWidget(Context context) {
		this(context, null);
	}

	public DigitalWidget(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public DigitalWidget(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.digital_scale_view, this);
		
		initComponents(view);
	}
	
	private void initComponents(View view){
		currentText = (TextView)view.findViewById(R.id.digital_current_text);
		unitTypeText = (TextView)view.findViewById(R.id.digital_unit_type_text);
		// The type has to be set before rangeChange, because rangeChange calls
		// radiationType.equals and would fail on null. The range is still 0 here, so the micro
		// unit is chosen first.
		setRadiationType("gamma");
		rangeChange(1);
		setValue(0);
	}
	
	public void rangeChange(int newRange){
		range = newRange; 
		
		// Ranges outside 1 to 4 keep the previous colour but still update the unit.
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
		if (radiationType.equals("gamma")){
			if (range>2)
				unitTypeText.setText(R.string.unit_type_gamma);
			else
				unitTypeText.setText(R.string.unit_type_gamma_micro);
			
		} else if (radiationType.equals("beta")){
			unitTypeText.setText(R.string.unit_type_beta);
		}
	}
	
	public void setRadiationType(String radiation){
		radiationType = radiation;
		if (radiationType.equals("gamma")){
			if (range>2)
				unitTypeText.setText(R.string.unit_type_gamma);
			else
				unitTypeText.setText(R.string.unit_type_gamma_micro);
			
		} else if (radiationType.equals("beta")){
			unitTypeText.setText(R.string.unit_type_beta);
		}
	}
	
	public void setValue(double newValue){
		double value = newValue;
		// Gamma ranges 3 and 4 use the larger unit, so 1234 is shown as "1.23". Beta values get
		// three decimals, so 0.05 shows as "0.050". Nothing is clamped.
		if (range>2 && radiationType.equals("gamma"))
			value = value/1000;
		
		if (radiationType.equals("gamma"))
			currentText.setText(String.format("%.2f", value));
		else
			currentText.setText(String.format("%.3f", value));
	}

}
