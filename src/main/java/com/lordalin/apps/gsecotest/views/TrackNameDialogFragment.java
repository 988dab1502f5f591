/*
 * Shows a dialog asking for a track name and a comment, with the name pre-filled, and starts
 * recording a track when the user confirms. OK does nothing unless the Receiver singleton reports
 * a connection. It then rejects an empty name with a toast. For a non-empty name it looks up an
 * existing track with the same trimmed name and starts recording through TrackManager only when
 * none is found. Cancel shows a toast saying recording did not start.
 */
package com.lordalin.apps.gsecotest.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.dbhelper.TrackDataControl;
import com.lordalin.apps.gsecotest.receiver.Receiver;
import com.lordalin.apps.gsecotest.tracks.TrackManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TrackNameDialogFragment extends SherlockDialogFragment {

	/**
	 * Prefix for the suggested name, which is this word, a space, and the current time in
	 * yyyy/MM/dd HH:mm:ss form.
	 */
	public static String TRACK_DEFAULT_NAME = "Track";
	private AlertDialog.Builder builder;
	private EditText textField;
	private EditText textCommentField;
	private Receiver receiver;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		receiver = Receiver.getInstance();
		builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.track_name_dialog_layout, null);
		setupComponents(view);
		builder.setView(view)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								positiveButtonPress();
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Toast.makeText(
										getActivity(),
										getResources().getString(
												R.string.track_rec_dont_start),
										Toast.LENGTH_SHORT).show();
								getDialog().cancel();
							}
						});

		return builder.create();
	}

	private void setupComponents(View view) {
		textField = (EditText) view.findViewById(R.id.track_name_edit);
		textCommentField = (EditText) view.findViewById(R.id.text_comment_edit);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy/MM/dd HH:mm:ss");
		String currentDateandTime = dateFormat.format(new Date());
		textField.setText(TRACK_DEFAULT_NAME + " " + currentDateandTime);
		// Focus comes from a delayed synthetic tap. The cursor is then placed at the end, so
		// typing appends to the suggested name.
		setKeyboardFocus(textField);
		textField.setSelection(textField.getText().length());
	}

	/**
	 * Returns false after a long toast when the lookup finds any row. The controller is closed
	 * before the cursor's count is read, and the cursor is closed at the end in either case.
	 */
	private boolean checkTrackName() {
		boolean valid = true;

		TrackDataControl trackController = new TrackDataControl(getActivity());
		trackController.open();
		Cursor trackData = trackController
				.fetchItemsByFullName(textField.getText().toString().trim());
		trackData.moveToFirst();
		trackController.close();
		if (trackData.getCount() != 0) {
			Toast.makeText(getActivity(),
					getResources()
							.getString(R.string.error_name_rec_track_toast),
					Toast.LENGTH_LONG).show();

			valid = false;
		}
		trackData.close();

		return valid;

	}

	private void positiveButtonPress() {
		if (receiver.isConnected()) {
			String trackName = textField.getText().toString();
			String textComment = textCommentField.getText().toString();
			// Length is checked on the untrimmed text while the lookup trims it. A duplicate name
			// matches neither branch here because its length is nonzero, and checkTrackName has
			// already shown its own toast.
			if (trackName.length() != 0 && checkTrackName()) {
				TrackManager recordTrack = TrackManager.getInstance(getActivity());
				recordTrack.startRecordTrack(trackName, textComment);
			} else if (trackName.length() == 0) {
				Toast toast = Toast.makeText(getActivity(), R.string.name_empty_error,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
	}
	
	/**
	 * Posts to a Handler on the calling thread's Looper. After 100 ms it sends a down and an up
	 * touch at (0,0) to the field, imitating a tap, then moves the cursor to the end.
	 */
	private static void setKeyboardFocus(final EditText primaryTextField) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				primaryTextField.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_DOWN, 0, 0, 0));
				primaryTextField.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP, 0, 0, 0));
				primaryTextField.setSelection(primaryTextField.getText()
						.length());
			}
		}, 100);
	}
}
