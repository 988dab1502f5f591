package com.lordalin.apps.gsecotest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): launches LordalinActivity under Robolectric and writes a
 * screenshot of the screen to target/screenshot.png. Not a test; surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		LordalinActivity activity = AppHost.start();
		File shot = new File("target/screenshot.png");
		AppHost.screenshot(activity, shot);
		System.out.println("Screenshot: " + shot.getAbsolutePath());
	}
}
