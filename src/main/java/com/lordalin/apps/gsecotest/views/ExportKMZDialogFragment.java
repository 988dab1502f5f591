/*
 * Builds an AlertDialog with a name field and a comment field, and fills the name with a timestamp
 * when the dialog is first created. onStart replaces the OK button's click handling so that
 * positiveButtonPress can refuse a bad name without closing the dialog. An accepted name and the
 * comment go to the map fragment of the host LordalinActivity, and only then is the dialog
 * dismissed.
 */
package com.lordalin.apps.gsecotest.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Asks for the name and comment of the KMZ file, then has the map export its points.
 */
public class ExportKMZDialogFragment extends SherlockDialogFragment {

	private static final String EXPORT_DEFAULT_NAME = "Map";
	private EditText textField;
	private EditText textCommentField;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.track_name_dialog_layout, null);
		textField = (EditText) view.findViewById(R.id.track_name_edit);
		textCommentField = (EditText) view.findViewById(R.id.text_comment_edit);

		// When the dialog is recreated, the fields keep their restored text instead of getting a
		// fresh default.
		if (savedInstanceState == null) {
			// The name becomes a folder and file name: no '/' or ':' in the default.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
			textField.setText(EXPORT_DEFAULT_NAME + " " + dateFormat.format(new Date()));
			// The cursor is placed at the end so that typing extends the default name.
			textField.setSelection(textField.getText().length());
		}

		// The OK listener is set in onStart, so that a refused name keeps the dialog open.
		builder.setTitle(R.string.export_kmz_title)
				.setView(view)
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		return builder.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			// getButton returns the button only after the dialog is shown, which is the case by
			// onStart. A listener set directly on the button View bypasses the dialog's automatic
			// dismiss.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							positiveButtonPress();
						}
					});
		}
	}

	private void positiveButtonPress() {
		String fileName = textField.getText().toString().trim();
		// The check runs on the trimmed name, so a name made only of spaces counts as empty.
		if (fileName.length() == 0 || fileName.indexOf('/') != -1) {
			Toast toast = Toast.makeText(getActivity(), R.string.name_empty_error,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		String comment = textCommentField.getText().toString();
		((LordalinActivity) getActivity()).getMapFragmentAPI2().exportKMZ(fileName, comment);
		dismiss();
	}
}
