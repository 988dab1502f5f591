package com.lordalin.apps.gsecotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v4.app.FragmentManager;

import com.lordalin.apps.gsecotest.dbview.DatabaseContainerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startedMainScreenHasItsThreeTabsAndReceiverFindsTheIndicator() {
		LordalinActivity activity = AppHost.start();

		assertEquals(3, activity.getSupportActionBar().getTabCount());
		FragmentManager fm = activity.getSupportFragmentManager();
		assertEquals(InfoRealTimeFragment.class, fm.findFragmentByTag("android:switcher:" + R.id.pager + ":0").getClass());
		assertEquals(MapFragmentAPI2.class, fm.findFragmentByTag("android:switcher:" + R.id.pager + ":1").getClass());
		assertEquals(DatabaseContainerFragment.class, fm.findFragmentByTag("android:switcher:" + R.id.pager + ":2").getClass());
		// Receiver looks the indicator up under the literal tag with the pinned pager id.
		assertSame(fm.findFragmentByTag("android:switcher:" + R.id.pager + ":0"),
				fm.findFragmentByTag("android:switcher:2131624154:0"));
	}
}
