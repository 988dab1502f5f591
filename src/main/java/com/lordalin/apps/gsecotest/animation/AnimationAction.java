/*
 * Shows a menu of two animation screens and a close button. Each animation screen is started for a
 * result. Whenever one of them returns ANIMATION_CLOSED, this activity sets that same result and
 * finishes. Closing an animation therefore closes this menu too and passes the signal back to
 * whatever started it.
 */
package com.lordalin.apps.gsecotest.animation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;

public class AnimationAction extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.animation);
		
		// set terra_stora animation button behaviour
		Button terra_stora = (Button) findViewById(R.id.terra_stora);
		terra_stora.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent settings = new Intent(getBaseContext(),
						TerraStoraActivity.class);
				// The request code is never checked in onActivityResult; only the result code
				// decides whether this menu closes.
				startActivityForResult(settings, LordalinActivity.ANIMATION_CLOSED);
			}
		});
		
		// set gamma_sapiens animation button behavior
		Button gamma_sapiens = (Button) findViewById(R.id.gamma_sapiens);
		gamma_sapiens.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent settings = new Intent(getBaseContext(),
						GammaSapiensActivity.class);
				startActivityForResult(settings, LordalinActivity.ANIMATION_CLOSED);
			}
		});
		
		// set close animation button behavior
		Button close = (Button) findViewById(R.id.close_animation);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(LordalinActivity.ANIMATION_CLOSED);
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code leaves this menu open for another choice.
		if (resultCode == LordalinActivity.ANIMATION_CLOSED) {
			setResult(LordalinActivity.ANIMATION_CLOSED);
			finish();
		}
	}
}
