/*
 * Shows the details of one track point in a TrackPointInfoFragment, with the point ID taken from
 * the launching Intent's "pointID" extra. Unlike the marker screen it offers no delete action and
 * sets no result; its menu comes from back_menu and the home button goes back.
 */
package com.lordalin.apps.gsecotest.maplocalle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbview.TrackPointInfoFragment;

public class TrackPointInfoActivity extends SherlockFragmentActivity{
    private int pointID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsSupport.changeLocalization(getBaseContext());
        setContentView(R.layout.fragment_container_layout);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.point_info_title);

        TrackPointInfoFragment trackPointInfoFragment = (TrackPointInfoFragment) getSupportFragmentManager().findFragmentByTag("TrackPointInfoFragment");
        // A new fragment is added only when none is found by tag; after recreation, such as
        // rotation, the existing one is reused.
        if (trackPointInfoFragment == null){
            trackPointInfoFragment = new TrackPointInfoFragment();

            if(getIntent().getExtras() != null){
                pointID = getIntent().getExtras().getInt("pointID");
                trackPointInfoFragment.setPointID(pointID);
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.database_container, trackPointInfoFragment, "TrackPointInfoFragment");
            transaction.commit();
        }else{
            // On recreation pointID is read again from the Intent, defaulting to 0, and handed to
            // the restored fragment.
            pointID = getIntent().getIntExtra("pointID", 0);
            trackPointInfoFragment.setPointID(pointID);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.back_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item acts as back and is consumed by returning true; any other item goes to the
        // superclass.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }else{
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
