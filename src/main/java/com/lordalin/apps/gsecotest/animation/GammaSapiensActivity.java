/*
 * Shows a frame animation sized to fit the screen, with two buttons. One button records in the
 * default shared preferences that the animation should stay off, and the other closes the screen
 * with a result code for the caller. The animation runs only while the window has focus.
 * ScaleImageView is a static helper that fits any view to the screen at the aspect ratio of a
 * reference frame.
 */
package com.lordalin.apps.gsecotest.animation;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;

/**
 * Plays the frame animation set as the image background, the same way TerraStoraActivity does.
 */
public class GammaSapiensActivity extends SherlockFragmentActivity {
	private SharedPreferences preferences;
	private ImageView animation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.animation_gamma_sapiens);

		animation = (ImageView) findViewById(R.id.imageAnimation);
		animation.setBackgroundResource(R.drawable.animation_gamma_sapiens);
		// anim_gs_01 is used only as the reference for the aspect ratio; the frames themselves
		// come from the background set on the line above.
		ScaleImageView(this, animation, R.drawable.anim_gs_01);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		Button show_animation = (Button) findViewById(R.id.show_animation);
		show_animation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// "Don't show again": the animation is no longer opened at start.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("animation", false);
				// commit() writes synchronously, so the flag is stored before the click returns.
				editor.commit();
			}
		});

		Button close = (Button) findViewById(R.id.close_gamma_sapiens);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 301 makes AnimationAction finish as well.
				setResult(LordalinActivity.ANIMATION_CLOSED);
				finish();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The cast holds because onCreate set the background from an animation-list resource.
		// Starting the animation in onCreate would be too early, because the drawable is not yet
		// attached to a window. Stopping it when focus is lost keeps frames from running behind a
		// dialog or another screen.
		AnimationDrawable frameAnimation = (AnimationDrawable) animation.getBackground();
		if (hasFocus) {
			frameAnimation.start();
		} else {
			frameAnimation.stop();
		}
	}

	/**
	 * Sizes the view to the largest size that fits the screen with the aspect ratio of the
	 * reference frame drawableRes.
	 */
	public static void ScaleImageView(Activity activity, ImageView view, int drawableRes) {
		Drawable frame = activity.getResources().getDrawable(drawableRes);
		int frameWidth = frame.getIntrinsicWidth();
		int frameHeight = frame.getIntrinsicHeight();
		// A drawable without an intrinsic size reports -1, so in that case the view keeps its
		// layout size.
		if (frameWidth <= 0 || frameHeight <= 0) {
			return;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Taking the smaller ratio keeps both sides on screen: a 480x800 frame on a 720x1280
		// screen gives min(1.5, 1.6) = 1.5, so the view becomes 720x1200.
		float scale = Math.min((float) metrics.widthPixels / frameWidth,
				(float) metrics.heightPixels / frameHeight);

		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(0, 0);
		}
		params.width = Math.round(frameWidth * scale);
		params.height = Math.round(frameHeight * scale);
		view.setLayoutParams(params);
	}
}
