/*
 * Robolectric tests of the start-up animation chain. The main screen starts the animation menu for
 * a result. The menu starts a child screen with request code 301. A child that closes with result
 * 301 makes the menu finish with 301 as well, while the main screen stays open. The "animation"
 * default preference decides whether a fresh start opens the menu. The open helper builds each
 * child from the intent the menu recorded and checks that its frame animation runs once the window
 * has focus.
 */
package com.lordalin.apps.gsecotest.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;

import com.lordalin.apps.gsecotest.AppHost;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class StartAnimationTest {

	@Test
	public void freshStartPlaysTheAnimationUntilDontShowAgain() {
		// Robolectric only records startActivityForResult, so each screen further down the chain
		// is built by hand from the intent and request code taken from the shadow.
		LordalinActivity main = AppHost.start();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AnimationAction.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(LordalinActivity.ANIMATION_CLOSED, started.requestCode);
		// Building from started.intent gives the menu the same component and extras that the main
		// screen sent.
		AnimationAction menu = Robolectric.buildActivity(AnimationAction.class, started.intent).setup().get();

		menu.findViewById(R.id.terra_stora).performClick();
		IntentForResult child = shadowOf(menu).getNextStartedActivityForResult();
		TerraStoraActivity terra = open(child, TerraStoraActivity.class);
		terra.findViewById(R.id.show_animation).performClick();
		// The default of true means a false here can only come from a value that the
		// show_animation click wrote.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(terra).getBoolean("animation", true));
		// Turning the preference off does not close the screen; only the close button does.
		assertFalse(terra.isFinishing());
		terra.findViewById(R.id.close_terra_stora).performClick();

		// Close: 301 goes up the chain, the menu closes too and the main screen stays.
		assertTrue(terra.isFinishing());
		assertEquals(301, shadowOf(terra).getResultCode());
		// Results are not delivered automatically, so receiveResult passes the child's 301 into
		// the menu's onActivityResult, which finishes the menu with the same code.
		shadowOf(menu).receiveResult(child.intent, 301, null);
		assertTrue(menu.isFinishing());
		assertEquals(301, shadowOf(menu).getResultCode());
		shadowOf(main).receiveResult(started.intent, 301, null);
		// The main screen is the root of the chain and ignores the 301 it receives.
		assertFalse(main.isFinishing());

		// The next fresh start opens no animation.
		LordalinActivity again = AppHost.start();
		// A fresh start may open no activity at all, or one that is not the menu, so the next line
		// accepts either case.
		Intent next = shadowOf(again).getNextStartedActivity();
		assertTrue(next == null || !AnimationAction.class.getName().equals(next.getComponent().getClassName()));
	}

	@Test
	public void gammaSapiensPlaysAndClosesTheMenuWhileBackLeavesTheMenuOpen() {
		AnimationAction menu = Robolectric.buildActivity(AnimationAction.class).setup().get();
		menu.findViewById(R.id.gamma_sapiens).performClick();
		IntentForResult child = shadowOf(menu).getNextStartedActivityForResult();

		// Back from a child gives no 301: the menu stays.
		shadowOf(menu).receiveResult(child.intent, Activity.RESULT_CANCELED, null);
		// Back yields RESULT_CANCELED, and the menu only reacts to 301.
		assertFalse(menu.isFinishing());

		GammaSapiensActivity gamma = open(child, GammaSapiensActivity.class);
		gamma.findViewById(R.id.close_gamma_sapiens).performClick();
		assertEquals(301, shadowOf(gamma).getResultCode());
		shadowOf(menu).receiveResult(child.intent, 301, null);
		assertTrue(menu.isFinishing());
		// Unlike the show_animation button, closing this child leaves the preference unset or
		// true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(menu).getBoolean("animation", true));

		// The menu's own close.
		AnimationAction other = Robolectric.buildActivity(AnimationAction.class).setup().get();
		other.findViewById(R.id.close_animation).performClick();
		// The menu's own close button sets 301 itself, so its caller closes the chain in the same
		// way.
		assertEquals(301, shadowOf(other).getResultCode());
		assertTrue(other.isFinishing());
	}

	/** Starts the child screen as the menu asked and checks that its frame animation runs while it has focus. */
	private static <T extends Activity> T open(IntentForResult child, Class<T> cls) {
		assertEquals(cls.getName(), child.intent.getComponent().getClassName());
		assertEquals(301, child.requestCode);
		// The animation is only checked after the controller reports window focus, so that a frame
		// animation started on focus is already running.
		T screen = Robolectric.buildActivity(cls, child.intent).setup().windowFocusChanged(true).get();
		assertTrue(((AnimationDrawable) screen.findViewById(R.id.imageAnimation).getBackground()).isRunning());
		return screen;
	}
}
