/*
 * Shows a battery level as a fill image, whose width is scaled to a percentage, next to a text
 * label. The constructor inflates the layout and records the fill drawable's intrinsic size once.
 * setEnergy then resizes the fill image against that stored size and updates the label, and
 * getEnergy returns the last value set.
 */
package com.lordalin.apps.gsecotest.scales;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordalin.apps.gsecotest.R;

public class BatteryWidget extends FrameLayout {

	private ImageView energyImage;
	private TextView energyLabel;
	private float energy;
	private float imageWidth;
	private float imageHeight;


	public BatteryWidget(Context context) {
		this(context, null);
	}

	public BatteryWidget(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public BatteryWidget(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.battery_widget_layout, this);

		energyImage = (ImageView)view.findViewById(R.id.battery_energy_full);
		energyLabel = (TextView)view.findViewById(R.id.battery_label);

		// The intrinsic size is read only once, here, so the width changes that setEnergy later
		// makes never feed back into the scale.
		imageWidth = energyImage.getDrawable().getIntrinsicWidth();
		imageHeight = energyImage.getDrawable().getIntrinsicHeight();
	}

	public void setEnergy(float energy){
		this.energy = energy;
		// About 8% of the image width (width / 12.5) is left out of the fill, so 100 fills only
		// the remainder. For example, a width of 100 reserves 8 px, and energy 50 gives (100 - 8)
		// / 100 * 50 = 46 px.
		int tmpWidth = (int)(imageWidth / 12.5);
		int valueWidth = (int)((imageWidth - tmpWidth) / 100*energy);
		energyImage.setLayoutParams(new FrameLayout.LayoutParams(valueWidth, (int)imageHeight));
		// The label truncates rather than rounds, so 49.9 shows as "49%".
		energyLabel.setText((int)energy+"%");
	}

	public float getEnergy(){
		return energy;
	}


}
