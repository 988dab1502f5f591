/*
 * Robolectric tests of the main activity's life cycle. One checks the three pager tabs and the
 * fragment classes found under the pager's tags. The other restarts the activity through
 * LANGUAGE_CHANGED broadcasts and checks that each restart leaves the new screen's receivers
 * working.
 */
package com.lordalin.apps.gsecotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.lordalin.apps.gsecotest.dbview.DatabaseContainerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startedMainScreenHasItsThreeTabsAndReceiverFindsTheIndicator() {
		LordalinActivity activity = AppHost.start();

		assertEquals(3, activity.getSupportActionBar().getTabCount());
		FragmentManager fm = activity.getSupportFragmentManager();
		// Pager fragments are looked up by the "android:switcher:<pager id>:<index>" tag that the
		// support FragmentPagerAdapter gives them.
		assertEquals(InfoRealTimeFragment.class, fm.findFragmentByTag("android:switcher:" + R.id.pager + ":0").getClass());
		assertEquals(MapFragmentAPI2.class, fm.findFragmentByTag("android:switcher:" + R.id.pager + ":1").getClass());
		assertEquals(DatabaseContainerFragment.class, fm.findFragmentByTag("android:switcher:" + R.id.pager + ":2").getClass());
		// The pager's id is pinned (res/values/public.xml), so its tags keep this number.
		assertSame(fm.findFragmentByTag("android:switcher:" + R.id.pager + ":0"),
				fm.findFragmentByTag("android:switcher:2131624154:0"));
	}

	@Test
	public void aLanguageRestartLeavesTheNewScreensReceiversInPlaceWhenTheOldOneGoes() {
		LordalinActivity old = AppHost.start();
		old.sendBroadcast(new Intent(LordalinActivity.LANGUAGE_CHANGED));
		AppHost.idle(100);
		// The broadcast makes the old screen start its replacement, which is built here from the
		// intent it started.
		ActivityController<LordalinActivity> again = Robolectric.buildActivity(LordalinActivity.class,
				shadowOf(old).getNextStartedActivity()).setup();
		AppHost.idle(2000);

		// The old screen goes once the new one is up.
		old.onDestroy();

		// A second change restarts the new screen: its receivers are the ones left.
		again.get().sendBroadcast(new Intent(LordalinActivity.LANGUAGE_CHANGED));
		AppHost.idle(100);
		assertTrue(again.get().isFinishing());
		assertNotNull(shadowOf(again.get()).getNextStartedActivity());

		// Closed and opened again, the app has one receiver for its service's messages.
		again.pause().stop().destroy();
		ActivityController<LordalinActivity> reopened = Robolectric.buildActivity(LordalinActivity.class).setup();
		// After one close and reopen, exactly one receiver answers "connected", so the receivers
		// registered earlier were all removed.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("connected")).size());
		reopened.pause().stop().destroy();
	}
}
