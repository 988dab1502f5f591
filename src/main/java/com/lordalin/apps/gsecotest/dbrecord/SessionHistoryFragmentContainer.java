/*
 * Hosts the dose-history list for one session. On first creation it builds a DoseResultFragment,
 * gives it the sessionID extra and adds it under the tag "DoseHistory". After recreation the
 * fragment manager already holds that tag, so the lookup finds it and no second copy is added.
 */
package com.lordalin.apps.gsecotest.dbrecord;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbview.DoseResultFragment;

public class SessionHistoryFragmentContainer extends SherlockFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsSupport.changeLocalization(getBaseContext());
        setContentView(R.layout.session_history_layout);

        //Создание ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        DoseResultFragment doseHistory = (DoseResultFragment) getSupportFragmentManager().findFragmentByTag("DoseHistory");
        if (doseHistory == null) {
            doseHistory = new DoseResultFragment();
            int sessionID = getIntent().getExtras().getInt("sessionID");
            // The ID is set before the transaction commits, so the fragment has it when it
            // attaches.
            doseHistory.setSessionID(sessionID);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.database_container, doseHistory, "DoseHistory");
            transaction.commit();
        }
    }
}
