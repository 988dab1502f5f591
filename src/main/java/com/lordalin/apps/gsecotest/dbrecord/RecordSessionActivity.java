/*
 * Shows a summary of the current recording session and saves it from the action bar. The seven
 * rows are accumulated dose, duration, start, end, an editable name, a text comment and a history
 * link. onCreate restores the comment and the name, reads the session and dose stores, then fills
 * the adapter. Tapping rows 5 and 6 opens the comment editor, whose reply arrives in
 * onActivityResult, or the history screen. Saving ends the current session in Receiver with the
 * typed name and comment, starts a new one and closes the screen. The name EditText belongs to the
 * adapter's row; nameField points to it and carries its text across recreation.
 */
package com.lordalin.apps.gsecotest.dbrecord;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.dbhelper.DoseDataControl;
import com.lordalin.apps.gsecotest.dbhelper.SessionControl;
import com.lordalin.apps.gsecotest.dbview.CustomTableAdapter;
import com.lordalin.apps.gsecotest.dbview.TableHelper;
import com.lordalin.apps.gsecotest.receiver.Receiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RecordSessionActivity extends SherlockListActivity {

    public static final String TAG = "RecordSessionActivity";

    private final int NUMBER_OF_ROWS = 7;

    /**
     * getItemViewType relies on this order: positions 0 to 3 and 5 are one-detail rows, 4 is the
     * text field and 6 is a one-line row.
     */
    private final int ACCUMULATED_DOSE_INDEX = 0;
    private final int ACCUMULATION_TIME_INDEX = 1;
    private final int STARTS_INDEX = 2;
    private final int ENDS_INDEX = 3;
    private final int NAME_INDEX = 4;
    private final int TEXT_COMMENT_INDEX = 5;
    private final int HISTORY_INDEX = 6;

    /**
     * Request code that onActivityResult matches to recognise the reply from the comment editor.
     */
    private static final int TEXT_COMMENT_CODE = 77;

    /**
     * After a restore this is a detached EditText used only to hold the saved text. getView copies
     * that text into the real row field, then points this reference at the row field.
     */
    private EditText nameField;

    private Date endDateTime;
    private Date startDateTime;
    private double maxAccumulatedDose;
    /**
     * Starts empty so the length check in getView works before any comment has been entered.
     */
    private String textComment = "";
    private int sessionID;

    private CustomAdapter mAdapter;

    /**
     * Becomes true only when a session row is found. Until then getView leaves every row unfilled,
     * since both dates are still null.
     */
    private boolean isSessionOK = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsSupport.changeLocalization(getBaseContext());     //Внедрение языка в приложение
        setContentView(R.layout.list_view_fragment);

        //Восстановление сохранённого состояния
        if (savedInstanceState != null) {
            textComment = savedInstanceState.getString("textComment");
            nameField = new EditText(this);
            nameField.setText(savedInstanceState.getString("nameFieldText"));
        }

        //получение данных о сессии начало конец и накопленная доза
        getCurrentSessionInfo();
        // Read once, so the shown dose does not change while this screen stays open.
        maxAccumulatedDose = getAccumulatedDose();

        //Создание ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Создание CustomAdapter
        mAdapter = new CustomAdapter();
        // The items only set the row count; getView draws each row from the activity fields by
        // position.
        for (int i = 0; i < NUMBER_OF_ROWS; i++) {
            mAdapter.addItem("" + i);
        }
        setListAdapter(mAdapter);

        //Обработка нажатия на последние 2
        ListView mainList = (ListView) findViewById(android.R.id.list);
        mainList.setOnItemClickListener(tableClickListener);
    }

    //Обработчик нажатия на строки Редактирование комментария и История сессии

    AdapterView.OnItemClickListener tableClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only rows 5 and 6 react; a tap on any other position matches no case and does
            // nothing.
            switch (position) {
                case TEXT_COMMENT_INDEX:
                    showTextComment();
                    break;
                case HISTORY_INDEX:
                    showHistory();
                    break;
            }
        }
    };

    //Функция для открытия активити комментария
    private void showTextComment() {
        Intent textComment = new Intent(this, TextCommentActivity.class);
        // The current comment is passed along so the editor opens with it already filled in.
        textComment.putExtra("textComment", this.textComment);
        startActivityForResult(textComment, TEXT_COMMENT_CODE);
    }

    //Функция для открытия активити отображения истории сессии
    private void showHistory() {
        Intent historyActivity = new Intent(this, SessionHistoryFragmentContainer.class);
        historyActivity.putExtra("sessionID", sessionID);
        startActivity(historyActivity);
    }

        /*Создание сохранения состояний для nameField и textComment*/

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("textComment", textComment);
        // Reads the name field, so nameField has to be set by then, either by the name row being
        // created or by a restored state.
        outState.putString("nameFieldText", nameField.getText().toString());
    }

    /*Получение комментария из TextCommentActivity*/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both checks must pass. TextCommentActivity returns RESULT_OK whenever it is left, so
        // backing out still updates the comment. The data-changed call redraws the truncated
        // preview in row 5.
        if (TEXT_COMMENT_CODE == requestCode && resultCode == RESULT_OK) {
            textComment = data.getStringExtra("textComment");
            mAdapter.notifyDataSetChanged();
        }
    }

    /*Функции создания вызова меню*/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.save_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /*Обработка нажатия на пункты меню в ActionBar*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {  //Нажатие кнопки home
            super.onBackPressed();
        } else if (item.getItemId() == R.id.save_item) {   //Нажатие кнопки сохранения
            // Returns true after this branch too, so the save item is marked as handled.
            recordSession();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /*Функция завершения текущей сессии, начала новой и закрытия этой активити*/
    private void recordSession() {
        Receiver receiver = Receiver.getInstance();
        // The name is read and passed to endCurrentSession before startNewSession is called, and
        // the screen finishes only after both calls return.
        SettingsSupport.setIsAllowDisconnect(true, this);
        receiver.endCurrentSession(nameField.getText().toString(), textComment);
        receiver.startNewSession();
        finish();
    }

    //    Функция получение id и startDateTime для текущей сессии
    public void getCurrentSessionInfo() {
        sessionID = SettingsSupport.getSessionID(this);
        SessionControl sessionController = new SessionControl(this);
        sessionController.open();
        Cursor data = sessionController.fetchItems(SettingsSupport.getSessionID(this));
        // On an empty cursor moveToFirst returns false and nothing is read, so the count check
        // below decides which branch runs.
        data.moveToFirst();

        // With no session row, an alert is shown, isSessionOK stays false and both dates stay
        // null.
        if (data.getCount() == 0) {    //Если сессия не началась
            showNoSessionAlert();
            data.close();
            sessionController.close();
        } else {
            String startDateStr = data.getString(data.getColumnIndex("startDateTime"));
            // The stored start time must match this layout exactly: four-digit year, month, day,
            // then 24-hour time with seconds.
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            try {
                startDateTime = format.parse(startDateStr);
            } catch (ParseException e) {
                e.printStackTrace();
                recreate();
            }
            // The end time is the moment this screen opened, so the duration row shows the time
            // elapsed up to then and is not a live timer.
            endDateTime = new Date();             //Задаем сессии время конца текущее
            data.close();
            sessionController.close();
            isSessionOK = true;
        }
    }

    /**
     * Функция вызывается в случае, если сессия не была начата
     */
    private void showNoSessionAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.session_not_started);
        // The dialog can't be cancelled, so its only exit is OK, which closes the screen.
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Функция для получения накопленной дозы текущей сессии
     *
     * @return накопленная доза
     */
    public double getAccumulatedDose() {
        DoseDataControl doseController = new DoseDataControl(this);
        doseController.open();
        // Only the first row of the cursor is read; which row comes first depends on how
        // fetchItemsForSessionID orders its results.
        Cursor data = doseController.fetchItemsForSessionID(SettingsSupport.getSessionID(this));
        double accumulatedDose;

        // With no dose rows the result is 0. The cursor and the controller are closed on both
        // branches.
        if (data.getCount() == 0) {    //Если нет данных о дозе
            accumulatedDose = 0;
            data.close();
            doseController.close();
        } else {
            data.moveToFirst();
            accumulatedDose = data.getDouble(data.getColumnIndex("doseValue"));
            data.close();
            doseController.close();
        }
        return accumulatedDose;
    }

    private class CustomAdapter extends CustomTableAdapter {

        private LayoutInflater mInflater;

        public CustomAdapter() {
            mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        //Получение типа строки в зависимости от его позиции
        @Override
        public int getItemViewType(int position) {
            // Example: positions 0 to 3 and 5 get the one-detail layout, 4 gets the text field and
            // 6 gets a one-line layout.
            return (position <= ENDS_INDEX || position == TEXT_COMMENT_INDEX) ? TableHelper.TYPE_ONE_DETAIL_LINE :
                    (position == NAME_INDEX) ? TableHelper.TYPE_TEXT_FIELD : TableHelper.TYPE_ONE_LINE;
        }

        //Заполнение адаптера данными в зависимости от типа данных
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            TableHelper.ViewHolder holder;

            if (convertView == null) {
                holder = new TableHelper.ViewHolder();
                convertView = TableHelper.getConvertView(type, mInflater);
                holder = TableHelper.setupHolder(holder, convertView, type);
                // The name field is hooked up only when its row is first inflated. Any earlier
                // text is copied in before the reference switches, so a typed or restored name
                // carries over.
                if (position == NAME_INDEX) {
                    if (nameField != null) {
                        holder.textField.setText(nameField.getText().toString());
                    }
                    nameField = holder.textField;
                    // The keyboard is raised each time the name row is freshly inflated.
                    setKeyboardFocus(nameField);
                }
                convertView.setTag(holder);
            } else {
                holder = (TableHelper.ViewHolder) convertView.getTag();
            }

            //Заполнение итемов в зависимости от их типа
            if (isSessionOK) {
                switch (position) {
                    case ACCUMULATED_DOSE_INDEX:
                        holder.mainText.setText(R.string.accumulated_dose_db_title);
                        holder.mainValueText.setText(String.format("%.3f %s",
                                maxAccumulatedDose,
                                getResources().getString(R.string.unit_type_dose)));
                        break;
                    case ACCUMULATION_TIME_INDEX:
                        holder.mainText.setText(R.string.accumulation_time_title);
                        // Example: 3725 s gives hours 1, min 2, sec 5, shown as "01:02:05". Hours
                        // are not capped at 24.
                        long diffInMs = endDateTime.getTime() - startDateTime.getTime();
                        long diff = TimeUnit.MILLISECONDS.toSeconds(diffInMs);
                        int hours = (int) (diff / 60 / 60);
                        int min = (int) (diff / 60 % 60);
                        int sec = (int) (diff - hours * 60 * 60 - min * 60);
                        holder.mainValueText.setText(String.format("%02d:%02d:%02d", hours, min, sec));
                        break;
                    case STARTS_INDEX:
                        holder.mainText.setText(R.string.session_begin_title);
                        String datePattern = "yyyy/MM/dd HH:mm";
                        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
                        holder.mainValueText.setText(sdf.format(startDateTime));
                        break;
                    case ENDS_INDEX:
                        holder.mainText.setText(R.string.session_end_title);
                        String datePattern2 = "yyyy/MM/dd HH:mm";
                        SimpleDateFormat sdf2 = new SimpleDateFormat(datePattern2);
                        holder.mainValueText.setText(sdf2.format(endDateTime));
                        break;
                    case TEXT_COMMENT_INDEX:
                        holder.mainText.setText(R.string.text_comment_title);
                        // Comments longer than six characters are cut to the first six plus "...",
                        // e.g. "Morning walk" becomes "Mornin...".
                        holder.mainValueText.setText(textComment.length() > 6 ? textComment.substring(0, 6) + "..." : textComment);
                        break;
                    case HISTORY_INDEX:
                        holder.mainText.setText(R.string.session_history_title);
                        break;
                    default:
                        break;
                }
            }
            return convertView;
        }
    }

    /**
     * Функция реализации автоматического появления клавиатуры
     *
     * @param primaryTextField поле, в котором разворачивается клавиатура
     */
    private static void setKeyboardFocus(final EditText primaryTextField) {
        // The Handler posts to the calling thread's looper. The 100 ms delay lets the field be
        // attached before a synthetic press and release at (0,0) act like a tap, which gives it
        // focus.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                primaryTextField.dispatchTouchEvent(
                        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
                primaryTextField.dispatchTouchEvent(
                        MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                MotionEvent.ACTION_UP, 0.0f, 0.0f, 0));
            }
        }, 100);
    }
}
