package com.lordalin.apps.gsecotest.dbview;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.lordalin.apps.gsecotest.R;

/**
 * Page of the database tab. On normal screens database_container shows the section list
 * (DBViewFragment) and the chosen results replace it. On large and extra-large screens the list
 * sits in dblist_container beside database_container, which starts with the dose results.
 */
public class DatabaseContainerFragment extends SherlockFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.database_container_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The children belong to the activity's manager, which restores them itself.
		FragmentManager fm = getFragmentManager();
		if (fm.findFragmentByTag("DBViewFragment") == null) {
			int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			FragmentTransaction ft = fm.beginTransaction();
			if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
					|| screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				ft.add(R.id.dblist_container, new DBViewFragment(), "DBViewFragment");
				ft.add(R.id.database_container, new DoseResultFragment(), "DoseResultFragment");
			} else {
				ft.add(R.id.database_container, new DBViewFragment(), "DBViewFragment");
			}
			ft.commit();
		}
	}
}
