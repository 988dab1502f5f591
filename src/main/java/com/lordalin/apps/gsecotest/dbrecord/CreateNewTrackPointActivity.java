/*
 * Shows a fixed five-row summary of a manually entered measurement point, built from values passed
 * in the launching intent, and saves it through the shared TrackManager when the save menu item is
 * chosen. onCreate restores the text comment from saved state, reads the point's values from the
 * intent extras, and builds a CustomAdapter whose rows are drawn from the activity's fields by
 * position. Tapping the first row opens TextCommentActivity for result, and onActivityResult
 * stores the returned text and refreshes the list. recordPoint passes all fields to
 * TrackManager.saveManualMeasurements, sets result code 2 and finishes.
 */
package com.lordalin.apps.gsecotest.dbrecord;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbview.CustomTableAdapter;
import com.lordalin.apps.gsecotest.dbview.TableHelper;
import com.lordalin.apps.gsecotest.tracks.TrackManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CreateNewTrackPointActivity extends SherlockListActivity {
    public static final String TAG = "CreateNewPointActivity";

    /**
     * Result code sent back after a save. It differs from RESULT_OK (-1) and RESULT_CANCELED (0),
     * so the caller can tell a save apart from a back press.
     */
    private static final int EXIT_RESULT_CODE = 2;
    /**
     * Request code for the comment editor, matched again in onActivityResult.
     */
    private final int COMMENT_RESULT_POINT = 0;

    /**
     * Row positions in the list. The adapter gets exactly NUMBER_OF_CELLS placeholder items, so
     * positions 0 to 4 map one-to-one to these indices, with the header (2) before the date (3)
     * and the error (4).
     */
    private final int NUMBER_OF_CELLS = 5;
    private final int TEXT_COMMENT_INDEX = 0;
    private final int COORDS_INDEX = 1;
    private final int MEAS_HEADER_INDEX = 2;
    private final int MEAS_DATE_INDEX = 3;
    private final int STATISTICAL_ERROR_INDEX = 4;
    private CustomAdapter mAdapter;

    private TrackManager trackManager;

    private int trackID;
    private double pointValue = 0;
    private double statisticalError = 0;
    private String radiationType = "";
    private double coordsLatitude = 0;
    private double coordsLongitude = 0;
    private String deviceType = "";
    private String serialNumber = "";
    private double thresholdValue = 0;
    private boolean reliableInformation = false;
    private Date pointDateTime = null;
    private String pointTextComment = "";

    /**
     * Fixed record type passed with every save from this screen.
     */
    private final String recordType = "ManualRecord";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsSupport.changeLocalization(getBaseContext());
        setContentView(R.layout.list_view_fragment);
        trackManager = TrackManager.getInstance();

        // Only the comment is kept across recreation. Every other value is read again from the
        // intent below.
        if (savedInstanceState != null) {
            getSavedInstanceValues(savedInstanceState);
        }
        // Without extras, only the timestamp is set to now. The numbers stay 0 and the strings
        // stay empty.
        if (getIntent().getExtras() != null) {
            getIntentValues();
        } else {
            pointDateTime = new Date();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The items are just the strings "0" to "4". getView ignores them and draws each row by
        // position from the activity's fields.
        mAdapter = new CustomAdapter();
        for (int i = 0; i < NUMBER_OF_CELLS; i++) {
            mAdapter.addItem("" + i);
        }

        setListAdapter(mAdapter);

        ListView mainList = (ListView)findViewById(android.R.id.list);
        mainList.setOnItemClickListener(tableClickListener);
    }

    private void getSavedInstanceValues(Bundle savedInstanceState) {
        pointTextComment = savedInstanceState.getString("pointTextComment");
    }

    /**
     * Bundle getters return 0, false or null for absent keys, so a missing string extra leaves
     * that field null rather than empty. pointDateTime is rebuilt from epoch milliseconds.
     */
    private void getIntentValues() {
        trackID = getIntent().getExtras().getInt("trackID");
        pointValue = getIntent().getExtras().getDouble("pointValue");
        statisticalError = getIntent().getExtras().getDouble("statisticalError");
        radiationType = getIntent().getExtras().getString("radiationType");
        coordsLatitude = getIntent().getExtras().getDouble("coordsLatitude");
        coordsLongitude = getIntent().getExtras().getDouble("coordsLongitude");
        deviceType = getIntent().getExtras().getString("deviceType");
        serialNumber = getIntent().getExtras().getString("serialNumber");
        reliableInformation = getIntent().getExtras().getBoolean("reliableInformation");
        pointDateTime = new Date(getIntent().getExtras().getLong("pointDateTime"));
        thresholdValue = getIntent().getExtras().getDouble("thresholdValue");
    }

    /**
     * Only the comment row reacts to taps; the other rows are display-only.
     */
    AdapterView.OnItemClickListener tableClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case TEXT_COMMENT_INDEX:
                    showPointTextComment();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Sends the current comment so the editor starts from it. The edited text comes back through
     * onActivityResult under COMMENT_RESULT_POINT.
     */
    private void showPointTextComment() {
        Intent textComment = new Intent(this, TextCommentActivity.class);
        textComment.putExtra("textComment", pointTextComment);
        startActivityForResult(textComment, COMMENT_RESULT_POINT);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("pointTextComment", pointTextComment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as backing out of the editor, leaves the existing
        // comment untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case COMMENT_RESULT_POINT:
                    pointTextComment = data.getStringExtra("textComment");
                    // Redraws the rows so the comment row shows the new shortened text.
                    mAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;

        // Home goes back without saving, so nothing is recorded.
        if(item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        } else if(item.getItemId() == R.id.save_item) {
            recordPoint();
        } else {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the point and closes the screen. The comment is turned from null into empty because
     * the editor's returned extra may be absent. The statistical error is narrowed to float for
     * the save call.
     */
    public void recordPoint() {
        if (pointTextComment == null) {
            pointTextComment = "";
        }
        trackManager.saveManualMeasurements(
                recordType,
                coordsLatitude,
                coordsLongitude,
                pointTextComment,
                deviceType,
                pointDateTime,
                pointValue,
                radiationType,
                reliableInformation,
                serialNumber,
                (float)statisticalError,
                thresholdValue
        );

        // Must come before finish() so the caller receives code 2.
        setResult(EXIT_RESULT_CODE);
        finish();
    }

    /**
     * Draws the five rows from the outer activity's fields, choosing each row's layout by position
     * through TableHelper.
     */
    private class CustomAdapter extends CustomTableAdapter {

        /**
         * Returned by getViewTypeCount. ListView keeps a separate recycle pool per view type, so
         * this count must cover every value getItemViewType returns.
         */
        private static final int TYPE_MAX_COUNT = 5;

        private LayoutInflater mInflater;

        public CustomAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // The header row uses a two-detail layout for the value plus the threshold, and the
            // other four rows use a one-detail layout. TYPE_ONE_LINE applies only to positions
            // outside 0 to 4.
            int returnValue = TableHelper.TYPE_ONE_LINE;

            switch (position) {
                case TEXT_COMMENT_INDEX:
                case COORDS_INDEX:
                case STATISTICAL_ERROR_INDEX:
                case MEAS_DATE_INDEX:
                    returnValue = TableHelper.TYPE_ONE_DETAIL_LINE;
                    break;
                case MEAS_HEADER_INDEX:
                    returnValue = TableHelper.TYPE_TWO_DETAIL_LINE;
                    break;
                default:
                    break;
            }

            return returnValue;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            TableHelper.ViewHolder holder;

            // A new row view gets its holder built once and stored in its tag. A recycled view of
            // the same type reuses that holder instead of looking up its child views again.
            if (convertView == null) {
                holder = new TableHelper.ViewHolder();
                convertView = TableHelper.getConvertView(type, mInflater);
                holder = TableHelper.setupHolder(holder, convertView, type);

                convertView.setTag(holder);
            } else {
                holder = (TableHelper.ViewHolder)convertView.getTag();
            }

            switch (position) {
                case TEXT_COMMENT_INDEX:
                    holder.mainText.setText(R.string.text_comment_title);
                    String temp = "";
                    // Comments longer than six characters show their first six plus an ellipsis,
                    // so "Near the river" becomes "Near t...". Shorter ones show in full.
                    if (pointTextComment.length() > 6) {
                        temp = pointTextComment.substring(0, 6) + "...";
                    } else {
                        temp = pointTextComment;
                    }
                    holder.mainValueText.setText(temp);
                    break;

                case COORDS_INDEX:
                    holder.mainText.setText(R.string.coords_title);
                    // Each coordinate shows four decimals, so 55.751244 and 37.618423 show as
                    // "55.7512, 37.6184". The decimal mark follows the default locale.
                    holder.mainValueText.setText(String.format("%.4f, %.4f",
                            coordsLatitude, coordsLongitude));
                    break;

                case MEAS_HEADER_INDEX:
                    // Any type other than "gamma" is labelled beta. Gamma values show two decimals
                    // and others three, so 0.1234 shows as "0.12" or "0.123". The threshold uses
                    // the same precision.
                    boolean isGammaRadiation = radiationType.equals("gamma");

                    holder.mainText.setText(isGammaRadiation ? R.string.gamma_title : R.string.beta_title);
                    holder.mainValueText.setText(String.format(isGammaRadiation ? "%.2f" :
                            "%.3f",
                            pointValue));
                    holder.detailValueText.setText(String.format(isGammaRadiation ? "%.2f" :
                            "%.3f",
                            thresholdValue));
                    holder.detailText.setText(R.string.threshold_level);
                    break;

                case STATISTICAL_ERROR_INDEX:
                    holder.mainText.setText(R.string.statistical_error_title);
                    // The cast drops the fraction, so 12.7 shows as "12 %".
                    holder.mainValueText.setText((int)statisticalError + " %");
                    break;

                case MEAS_DATE_INDEX:
                    holder.mainText.setText(R.string.measured);
                    // The display leaves out seconds.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    holder.mainValueText.setText(dateFormat.format(pointDateTime));
                    break;

                default:
                    break;
            }

            return convertView;
        }
    }
}
