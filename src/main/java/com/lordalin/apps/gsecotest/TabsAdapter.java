package com.lordalin.apps.gsecotest;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lordalin.apps.gsecotest.dbview.DatabaseContainerFragment;
import com.lordalin.apps.gsecotest.dbview.ResultData;

import java.util.ArrayList;

/**
 * Pages of the ViewPager, one per action bar tab. Selecting a tab moves the pager and paging
 * selects the tab. Page fragments keep the pager's own tags
 * "android:switcher:" + pager id + ":" + position.
 */
public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	private final SherlockFragmentActivity activity;
	private final ViewPager viewPager;
	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

	private static final class TabInfo {
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(Class<?> clss, Bundle args) {
			this.clss = clss;
			this.args = args;
		}
	}

	public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		this.activity = activity;
		viewPager = pager;
		viewPager.setAdapter(this);
		viewPager.setOnPageChangeListener(this);
	}

	public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
		TabInfo info = new TabInfo(clss, args);
		tab.setTag(info);
		tab.setTabListener(this);
		tabs.add(info);
		activity.getSupportActionBar().addTab(tab);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = tabs.get(position);
		return Fragment.instantiate(activity, info.clss.getName(), info.args);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		activity.getSupportActionBar().setSelectedNavigationItem(position);
		// The database fragments are not pages, so their menus are rebuilt here.
		activity.supportInvalidateOptionsMenu();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Object tag = tab.getTag();
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i) == tag) {
				viewPager.setCurrentItem(i);
			}
		}
		// Back in the database tab, its list shows the rows saved meanwhile.
		Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.database_container);
		if (((TabInfo) tag).clss == DatabaseContainerFragment.class && shown instanceof ResultData) {
			((ResultData) shown).refreshData();
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
