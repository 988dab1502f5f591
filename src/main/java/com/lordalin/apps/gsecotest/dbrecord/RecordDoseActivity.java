/*
 * Shows a just-measured dose in a four-row list and, when the save menu item is chosen, writes it
 * with an optional text comment to the dose table through DoseDataControl. onCreate reads the dose
 * values from the intent extras and stamps the record with the current time. Only the comment
 * survives recreation through saved state. Tapping the comment row opens TextCommentActivity for
 * result, and onActivityResult stores the edited text and refreshes the rows. On save, recordDose
 * picks an unused random dose ID, reads the session ID from settings, inserts the row and
 * finishes.
 */
package com.lordalin.apps.gsecotest.dbrecord;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import com.lordalin.apps.gsecotest.dbhelper.DoseDataControl;
import com.lordalin.apps.gsecotest.dbview.CustomTableAdapter;
import com.lordalin.apps.gsecotest.dbview.TableHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * Class <code>RecordDoseActivity</code> shows a measured dose and saves it to the database
 * together with an optional TextComment.
 *
 * This class use <code>DoseDataControl</code> and <code>CustomTableAdapter</code>
 *
 * @see DoseDataControl
 * @see CustomTableAdapter
 */
public class RecordDoseActivity extends SherlockListActivity {
    public static final String TAG = "RecordDoseActivity";

    private double coordsLongitude;
    private double coordsLatitude;
    private String deviceType;
    private String serialNumber;
    /**
     * Accumulation time in seconds. getView splits it into hours, minutes and seconds for display.
     */
    private int doseAccumulationTime;
    private Date doseDateTime;
    private double doseValue;
    /**
     * Set by getDoseID just before each insert.
     */
    private int doseID;
    private int sessionID;
    private double thresholdValue;

    /**
     * Request code for the comment editor, matched in onActivityResult.
     */
    private static final int TEXT_COMMENT_CODE = 201;

    /**
     * Row positions. The adapter holds exactly four items, so positions 0 to 3 map to these
     * indices, with the comment row last.
     */
    private final int NUMBER_OF_ROWS = 4;
    private final int DOSE_HEADER_INDEX = 0;
    private final int ACCUMULATION_TIME_INDEX = 1;
    private final int DATE_INDEX = 2;
    private final int TEXT_COMMENT_INDEX = 3;

    private String textComment = "";
    private CustomAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsSupport.changeLocalization(getBaseContext());
        setContentView(R.layout.list_view_fragment);

        // The comment is the only restored value. The dose values are read again from the intent
        // each time the activity is created.
        if (savedInstanceState != null) {
            textComment = savedInstanceState.getString("textComment");
        }

        // The intent is expected to carry extras. Absent numeric keys read as 0 and absent strings
        // as null.
        doseValue = getIntent().getExtras().getDouble("doseValue");
        doseAccumulationTime = getIntent().getExtras().getInt("doseAccumulationTime");
        deviceType = getIntent().getExtras().getString("deviceType");
        serialNumber = getIntent().getExtras().getString("serialNumber");
        coordsLongitude = getIntent().getExtras().getDouble("coordsLongitude");
        coordsLatitude = getIntent().getExtras().getDouble("coordsLatitude");
        thresholdValue = getIntent().getExtras().getDouble("thresholdValue");
        // The timestamp is taken whenever onCreate runs, so recreating the activity gives a new
        // time. It is not saved along with the comment.
        doseDateTime = new Date();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Placeholder items "0" to "3". getView draws each row by position rather than from these
        // items.
        mAdapter = new CustomAdapter();
        for (int i = 0; i < NUMBER_OF_ROWS; i++) {
            mAdapter.addItem("" + i);
        }
        setListAdapter(mAdapter);

        ListView mainList = (ListView)findViewById(android.R.id.list);
        mainList.setOnItemClickListener(tableClickListener);
    }

    /**
     * Only the comment row responds to taps.
     */
    AdapterView.OnItemClickListener tableClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case TEXT_COMMENT_INDEX:
                    showTextComment();
                    break;
                default:
                    break;
            }
        }
    };

    /*
     *  Shows stored Measurement comment and lets it to be changed .
     */
    private void showTextComment() {
        // Passes the current comment so the editor opens with it. The result returns under
        // TEXT_COMMENT_CODE.
        Intent textComment = new Intent(this, TextCommentActivity.class);
        textComment.putExtra("textComment", this.textComment);
        startActivityForResult(textComment, TEXT_COMMENT_CODE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("textComment", textComment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the editor keeps the previous comment.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TEXT_COMMENT_CODE:
                    textComment = data.getStringExtra("textComment");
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

        // Home leaves without writing anything.
        if(item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        } else if(item.getItemId() == R.id.save_item) {
            recordDose();
        } else {
            success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    /**
     * Picks a random ID from 0 to 999999 and queries the dose table for it. If a row already has
     * that ID, the method closes the cursor and controller and calls itself to try another. It
     * returns only once an unused ID is stored in doseID. Each attempt opens and closes its own
     * controller.
     */
    private void getDoseID() {
        int generatedID = new Random().nextInt(1000000);

        DoseDataControl doseController = new DoseDataControl(this);
        doseController.open();
        Cursor doseData = doseController.fetchItems(generatedID);
        doseData.moveToFirst();
        if (doseData.getCount() == 0) {
            doseID = generatedID;
            doseData.close();
            doseController.close();
        } else {
            doseData.close();
            doseController.close();
            getDoseID();
        }
    }

    /**
     * The ID must be chosen before the insert because addItem takes it as a column value. The
     * session ID comes from stored settings, and the null check covers an editor result with no
     * comment extra.
     */
    private void recordDose() {
        getDoseID();
        sessionID = SettingsSupport.getSessionID(this);

        if (textComment == null) {
            textComment = "";
        }

        DoseDataControl dosedataController = new DoseDataControl(this);
        dosedataController.open();
        // The stored time includes seconds, while the date row on screen shows only hours and
        // minutes.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String dateTimeStr = dateFormat.format(doseDateTime);
        dosedataController.addItem(coordsLatitude, coordsLongitude, deviceType, doseAccumulationTime,
                dateTimeStr, doseID, doseValue, serialNumber, sessionID, textComment, thresholdValue);
        dosedataController.close();

        // No result is set, so the caller gets the default RESULT_CANCELED even after a save.
        finish();
    }

    private class CustomAdapter extends CustomTableAdapter {

        /**
         * Returned as the number of row layouts, so ListView can keep a recycle pool for each type
         * that getItemViewType returns.
         */
        public static final int TYPE_MAX_COUNT = 3;

        private LayoutInflater mInflater;

        public CustomAdapter() {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // The header row uses a two-detail layout for the dose and the threshold, and rows 1
            // to 3 use a one-detail layout. TYPE_ONE_LINE is only a fallback for other positions.
            int returnValue = TableHelper.TYPE_ONE_LINE;

            switch (position) {
                case DOSE_HEADER_INDEX:
                    returnValue = TableHelper.TYPE_TWO_DETAIL_LINE;
                    break;
                case ACCUMULATION_TIME_INDEX:
                case DATE_INDEX:
                case TEXT_COMMENT_INDEX:
                    returnValue = TableHelper.TYPE_ONE_DETAIL_LINE;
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

        /*
         *  Loads view for each set of data.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            TableHelper.ViewHolder holder;

            // A new row builds its holder once and keeps it in its tag. A recycled view of the
            // same type reuses that holder.
            if (convertView == null) {
                holder = new TableHelper.ViewHolder();
                convertView = TableHelper.getConvertView(type, mInflater);
                holder = TableHelper.setupHolder(holder, convertView, type);

                convertView.setTag(holder);
            } else {
                holder = (TableHelper.ViewHolder)convertView.getTag();
            }

            switch (position) {
                case DOSE_HEADER_INDEX:
                    holder.mainText.setText(R.string.dose_de_title);
                    // The dose and the threshold both show three decimals followed by the dose
                    // unit string, so 0.1234 becomes "0.123" plus the unit.
                    holder.mainValueText.setText(String.format("%.3f %s",
                            doseValue, getResources().getString(R.string.unit_type_dose)));
                    holder.detailText.setText(R.string.threshold_level);
                    holder.detailValueText.setText(String.format("%.3f %s",
                            thresholdValue, getResources().getString(R.string.unit_type_dose)));
                    break;

                case ACCUMULATION_TIME_INDEX:
                    holder.mainText.setText(R.string.accumulation_time_title);
                    int timeInSeconds = doseAccumulationTime;
                    // The integer division happens before the value is stored as a double. So 3725
                    // seconds gives hours 1, minutes 62 % 60 = 2 and seconds 3725 - 3600 - 120 =
                    // 5, shown as "1:2:5" with no zero padding.
                    double hours = timeInSeconds / 60 / 60;
                    double minutes = (timeInSeconds / 60) % 60;
                    double seconds = timeInSeconds - hours * 60 * 60 - minutes * 60;
                    holder.mainValueText.setText(String.format("%.0f:%.0f:%.0f", hours, minutes,
                            seconds));
                    break;

                case DATE_INDEX:
                    holder.mainText.setText(R.string.recorded_title);
                    // The on-screen date leaves out seconds, unlike the string stored by
                    // recordDose.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    holder.mainValueText.setText(dateFormat.format(doseDateTime));
                    break;

                case TEXT_COMMENT_INDEX:
                    holder.mainText.setText(R.string.text_comment_title);
                    String temp = "";
                    // Comments longer than six characters are cut to six plus an ellipsis, so
                    // "Kitchen shelf" shows as "Kitche...".
                    if (textComment.length() > 6) {
                        temp = textComment.substring(0, 6) + "...";
                    } else {
                        temp = textComment;
                    }
                    holder.mainValueText.setText(temp);
                    break;

                default:
                    break;
            }

            return convertView;
        }
    }
}
