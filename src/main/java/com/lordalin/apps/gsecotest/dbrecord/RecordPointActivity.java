/*
 * Shows a just-taken measurement as a three-row table and lets the user save it as a new point or
 * add it to an existing one. onCreate reads the measurement from the intent extras into fields
 * once, and stamps the current time. Each button handler forwards those same values to the next
 * screen with startActivityForResult, sending the time as epoch milliseconds. When a started
 * screen returns result code 2, this activity finishes too, so the whole chain closes together.
 * The inner adapter maps row positions 0, 1 and 2 to the header, date and statistical-error rows.
 */
package com.lordalin.apps.gsecotest.dbrecord;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbview.CustomTableAdapter;
import com.lordalin.apps.gsecotest.dbview.TableHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordPointActivity extends SherlockListActivity {

    /**
     * Number of rows the adapter is filled with. It must match the cell indices handled in
     * getView, or the extra rows stay blank.
     */
    private final int NUMBER_OF_ROWS = 3;

    /**
     * Row positions shared by getItemViewType and the switch in getView. They must stay within
     * 0..NUMBER_OF_ROWS-1.
     */
    private final int HEADER_CELL_INDEX = 0;
    private final int DATE_CELL_INDEX = 1;
    private final int STATISTICAL_ERROR_CELL_INDEX = 2;
    /**
     * Result code a child screen sets to make this screen close as well. onActivityResult ignores
     * every other code, including RESULT_OK.
     */
    private static final int EXIT_RESULT_CODE = 2;

    //Данные измерения
    private double pointValue;
    private double statisticalError;
    private String radiationType;
    private double coordsLatitude;
    private double coordsLongitude;
    private String deviceType;
    private String serialNumber;
    private boolean reliableInformation;
    private double thresholdValue;
    /**
     * Set once in onCreate, so the date row and both forwarded intents carry the moment this
     * screen opened, not the moment a button was pressed.
     */
    private Date pointDateTime;

    private CustomAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsSupport.changeLocalization(getBaseContext());     //Внедрение языка в приложение
        setContentView(R.layout.record_point_layout);

        //Получение данных измерения из intent
        pointValue = getIntent().getExtras().getDouble("pointValue");
        statisticalError = getIntent().getExtras().getDouble("statisticalError");
        radiationType = getIntent().getExtras().getString("radiationType");
        coordsLatitude = getIntent().getExtras().getDouble("coordsLatitude");
        coordsLongitude = getIntent().getExtras().getDouble("coordsLongitude");
        deviceType = getIntent().getExtras().getString("deviceType");
        serialNumber = getIntent().getExtras().getString("serialNumber");
        reliableInformation = getIntent().getExtras().getBoolean("reliableInformation");
        thresholdValue = getIntent().getExtras().getDouble("thresholdValue");
        pointDateTime = new Date();         //Сохранение текущего времени


        //Создание ActionBar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //Создание CustomAdapter
        mAdapter = new CustomAdapter();
        // The item strings only give the adapter its row count; getView never reads them and draws
        // each row from the activity fields by position.
        for (int i = 0; i < NUMBER_OF_ROWS; i++) {
            mAdapter.addItem("" + i);
        }
        setListAdapter(mAdapter);

        //Логика работы кнопок
        Button createButton = (Button) findViewById(R.id.create_new_point_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showCreatePointView();  //Создание новой записи
            }
        });
        Button addButton = (Button) findViewById(R.id.add_to_exist_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showChoiceView();       //Выбор записи из существующих
            }
        });
    }

    //Функция отображения создания новой записи
    private void showCreatePointView() {
        Intent createNewPoint = new Intent(this, CreateNewPointActivity.class);
        // The flag is false on this path; the ChoicePointActivity launch below does not set it.
        createNewPoint.putExtra("isFromChoiceActivity", false);
        createNewPoint.putExtra("pointValue", pointValue);
        createNewPoint.putExtra("statisticalError", statisticalError);
        createNewPoint.putExtra("radiationType", radiationType);
        createNewPoint.putExtra("coordsLatitude", coordsLatitude);
        createNewPoint.putExtra("coordsLongitude", coordsLongitude);
        createNewPoint.putExtra("deviceType", deviceType);
        createNewPoint.putExtra("serialNumber", serialNumber);
        createNewPoint.putExtra("reliableInformation", reliableInformation);
        // The Date is sent as epoch milliseconds, so the receiving screen has to rebuild it from
        // the long value.
        createNewPoint.putExtra("pointDateTime", pointDateTime.getTime());
        createNewPoint.putExtra("thresholdValue", thresholdValue);
        // Both launches share request code 0. That is harmless because onActivityResult looks only
        // at the result code.
        startActivityForResult(createNewPoint, 0);
    }

    //Функция отображения выбора из существующих записей
    private void showChoiceView() {
        // Carries the same keys and values as showCreatePointView, apart from the flag; the two
        // key sets must be kept in step.
        Intent choiceActivity = new Intent(this, ChoicePointActivity.class);
        choiceActivity.putExtra("pointValue", pointValue);
        choiceActivity.putExtra("statisticalError", statisticalError);
        choiceActivity.putExtra("radiationType", radiationType);
        choiceActivity.putExtra("coordsLatitude", coordsLatitude);
        choiceActivity.putExtra("coordsLongitude", coordsLongitude);
        choiceActivity.putExtra("deviceType", deviceType);
        choiceActivity.putExtra("serialNumber", serialNumber);
        choiceActivity.putExtra("reliableInformation", reliableInformation);
        choiceActivity.putExtra("pointDateTime", pointDateTime.getTime());
        choiceActivity.putExtra("thresholdValue", thresholdValue);
        startActivityForResult(choiceActivity, 0);
    }

    //Закрытие активити при получении EXIT_RESULT_CODE
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child returning 2 closes this screen as well, while a plain back press from the child
        // (RESULT_CANCELED) leaves it open.
        if (resultCode == EXIT_RESULT_CODE) {
            finish();
        }
    }

    //Логика работы кнопки в ActionBar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //Адаптер для создания листа
    private class CustomAdapter extends CustomTableAdapter {

        private LayoutInflater mInflater;
        /**
         * ListView requires every value returned by getItemViewType to be below this count, so the
         * TableHelper type constants used here must stay under 3.
         */
        private static final int TYPE_MAX_COUNT = 3;

        public CustomAdapter() {
            mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // The header row uses the two-detail layout, showing the value and the threshold; the
            // date and error rows use the one-detail layout.
            return (position == HEADER_CELL_INDEX) ? TableHelper.TYPE_TWO_DETAIL_LINE : TableHelper.TYPE_ONE_DETAIL_LINE;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            int type = getItemViewType(position);
            TableHelper.ViewHolder holder;

            // A row is inflated and given a holder in its tag only the first time. Recycled rows
            // reuse that holder, which works because ListView hands back only views of the same
            // type.
            if (row == null) {
                holder = new TableHelper.ViewHolder();
                row = TableHelper.getConvertView(type, mInflater);
                holder = TableHelper.setupHolder(holder, row, type);
                row.setTag(holder);
            } else {
                holder = (TableHelper.ViewHolder) row.getTag();
            }

            //Задание данных для ViewHolder-а в зависимости от типа строки
            switch (position) {
                case HEADER_CELL_INDEX:
                    // Any type other than "gamma" is shown as beta with three decimals instead of
                    // two, e.g. 0.1234 becomes "0.12" for gamma and "0.123" otherwise; the decimal
                    // separator follows the default locale.
                    boolean isGamma = radiationType.equals("gamma");
                    holder.mainText.setText((isGamma) ?
                            (R.string.gamma_title) : (R.string.beta_title));
                    holder.mainValueText.setText(String.format((isGamma) ?
                            ("%.2f") : ("%.3f"), pointValue));
                    holder.detailValueText.setText(String.format((isGamma) ?
                            ("%.2f") : ("%.3f"), thresholdValue));
                    holder.detailText.setText((R.string.threshold_level));
                    break;
                case DATE_CELL_INDEX:
                    holder.mainText.setText((R.string.measured));
                    String datePattern = "yyyy/MM/dd HH:mm";
                    SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                    holder.mainValueText.setText(sdf.format(pointDateTime));
                    break;
                case STATISTICAL_ERROR_CELL_INDEX:
                    holder.mainText.setText((R.string.statistical_error_title));
                    // Rounds to a whole number and appends a literal percent sign, e.g. 12.6
                    // becomes "13 %".
                    holder.mainValueText.setText(String.format("%.0f %%", statisticalError));
                    break;
                default:
                    break;
            }
            return row;
        }
    }
}
