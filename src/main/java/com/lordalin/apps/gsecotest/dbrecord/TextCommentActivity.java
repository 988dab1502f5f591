/*
 * Edits a free-text comment and hands it back to the caller. The starting text comes from the
 * "textComment" extra. About 100 ms after creation a synthetic tap focuses the field. Leaving by
 * back or by the home button always returns RESULT_OK with the current text, whether or not it
 * changed.
 */
package com.lordalin.apps.gsecotest.dbrecord;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;

public class TextCommentActivity extends SherlockActivity {
    private EditText textField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsSupport.changeLocalization(getBaseContext());     //Внедрение языка в приложение
        setContentView(R.layout.text_comment_layout);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        textField = (EditText) findViewById(R.id.text_field);
        String startText = getIntent().getStringExtra("textComment");
        // If the extra is absent, the field keeps the text from the layout.
        if (startText != null) {
            textField.setText(startText);
        }
        textField.setFocusable(true);
        setKeyboardFocus(textField);
    }

    /**
     * Функция реализации автоматического появления клавиатуры
     * @param primaryTextField поле, в котором разворачивается клавиатура
     */
    private static void setKeyboardFocus(final EditText primaryTextField) {
        // The delay lets the field be attached first. A press and release at (0,0) then act like a
        // tap, so the field takes focus.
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

    /**
     * Функция отработки нажатия на кнопки в ActionBar
     * @param item кнопка в ActionBar
     * @return boolean успешно найденная кнопка или нет
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button is routed through onBackPressed so it follows the same path that
                // returns the result.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        Intent resultData = new Intent();
        String resultStr = textField.getText().toString();
        resultData.putExtra("textComment", resultStr);
        // The result has to be set before super.onBackPressed finishes the activity, otherwise the
        // caller would not receive the text.
        setResult(RESULT_OK, resultData);
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
