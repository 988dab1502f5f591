/*
 * Shows the details of one map marker in a PointInfoFragment, with the marker ID taken from the
 * launching Intent's "pointID" extra. The menu offers a delete item that ends the activity with
 * MapFragmentAPI2.DELETE_MARKER_CODE as the result code and the same ID as an extra, for the
 * caller to remove the marker.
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
import com.lordalin.apps.gsecotest.MapFragmentAPI2;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbview.PointInfoFragment;

public class PointInfoActivity extends SherlockFragmentActivity{
    private int pointID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsSupport.changeLocalization(getBaseContext());
        setContentView(R.layout.fragment_container_layout);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.point_info_title);

        PointInfoFragment pointInfo = (PointInfoFragment) getSupportFragmentManager().findFragmentByTag("PointInfoFragment");
        // The fragment is found by tag when the activity is recreated, such as after rotation, and
        // a new one is added only when none exists.
        if (pointInfo == null){
            pointInfo = new PointInfoFragment();

            // Without extras pointID stays 0 and the fragment gets no ID.
            if(getIntent().getExtras() != null){
                pointID = getIntent().getExtras().getInt("pointID");
                pointInfo.setPointID(pointID);
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.database_container, pointInfo, "PointInfoFragment");
            transaction.commit();
        }else{
            // A recreated activity starts with pointID at 0, so the ID is read again from the
            // Intent, defaulting to 0, and passed to the restored fragment.
            pointID = getIntent().getIntExtra("pointID", 0);
            pointInfo.setPointID(pointID);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.delete_marker_menu, menu);

        menu.findItem(R.id.delete_item);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }else if (item.getItemId() == R.id.delete_item){
            // The delete choice uses a custom result code rather than RESULT_OK, so the caller
            // must check for DELETE_MARKER_CODE to act on the returned pointID.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("pointID", pointID);
            setResult(MapFragmentAPI2.DELETE_MARKER_CODE, returnIntent);
            finish();
        }else{
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
