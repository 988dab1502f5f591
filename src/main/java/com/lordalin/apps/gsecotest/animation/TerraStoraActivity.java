/*
 * Plays a frame animation on an image view and offers two buttons. One stores false under the
 * "animation" key in the default shared preferences; the other returns ANIMATION_CLOSED and
 * finishes. The animation is set as the view's background in onCreate, and onWindowFocusChanged
 * starts and stops it, so it runs only while the window has focus.
 */
package com.lordalin.apps.gsecotest.animation;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;

public class TerraStoraActivity extends SherlockFragmentActivity {
	private SharedPreferences preferences;
	/**
	 * Assigned only when the show-animation button is pressed.
	 */
	private SharedPreferences.Editor editor;
	private ImageView animation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.animation_terra_stora);

		// find imageview, set the background for it
		animation = (ImageView) findViewById(R.id.imageAnimation);
		animation.setBackgroundResource(R.drawable.animation_terra_store);
		GammaSapiensActivity.ScaleImageView(this, animation, R.drawable.anim_01);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		Button show_animation = (Button) findViewById(R.id.show_animation);
		show_animation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editor = preferences.edit();
				// commit() writes synchronously, so the value is stored before the click handler
				// returns.
				editor.putBoolean("animation", false);
				editor.commit();
			}
		});

		Button close = (Button) findViewById(R.id.close_terra_stora);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(LordalinActivity.ANIMATION_CLOSED);
				finish();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The cast relies on the background set in onCreate being an AnimationDrawable; replacing
		// that background with any other drawable makes this line throw.
		AnimationDrawable frameAnimation = (AnimationDrawable) animation
				.getBackground();
		// Start the animation while the window has focus, stop it otherwise.
		if (hasFocus) {
			frameAnimation.start();
		} else {
			frameAnimation.stop();
		}
	}

}
