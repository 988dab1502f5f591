/*
 * Copies the SQLite database file between the app's database path and a fixed file on external
 * storage. backupDatabase copies straight over any earlier backup. restoreDatabase checks that the
 * backup exists and asks the user; replaceDatabase then swaps the backup in through a temporary
 * file, and the settings activity is asked to restart the app. Every outcome is reported with a
 * long toast, and copyFile does the byte copying in both directions.
 */
package com.lordalin.apps.gsecotest.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Toast;

import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.dbhelper.DataBaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the database file to external storage (DATABASE_BACKUP_FOLDER) and back.
 */
public class BackupHelper {

	private static File getBackupFile() {
		// The path is built by plain string joining, so the folder constant must supply the
		// separators around it.
		return new File(Environment.getExternalStorageDirectory()
				+ DataBaseHelper.DATABASE_BACKUP_FOLDER + DataBaseHelper.DATABASE_NAME);
	}

	public static void backupDatabase(SettingsActivity a) {
		// Writing the backup needs storage that is mounted read-write.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			showToast(a, a.getString(R.string.storage_unavailable));
			return;
		}
		File database = a.getDatabasePath(DataBaseHelper.DATABASE_NAME);
		if (!database.exists()) {
			showToast(a, a.getString(R.string.backup_no_database));
			return;
		}
		File backup = getBackupFile();
		// The result is not checked; if the folder cannot be made, the copy throws and the failure
		// toast is shown.
		backup.getParentFile().mkdirs();
		try {
			copyFile(database, backup);
			showToast(a, a.getString(R.string.backup_done, backup.getAbsolutePath()));
		} catch (IOException e) {
			e.printStackTrace();
			showToast(a, a.getString(R.string.backup_failed));
		}
	}

	/**
	 * Asks first, because the backup replaces all stored data. After the replacement the
	 * settings screen closes and the main screen restarts.
	 */
	public static void restoreDatabase(final SettingsActivity a) {
		String state = Environment.getExternalStorageState();
		// Restoring only reads the backup, so a read-only mount is accepted as well.
		if (!Environment.MEDIA_MOUNTED.equals(state)
				&& !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			showToast(a, a.getString(R.string.storage_unavailable));
			return;
		}
		final File backup = getBackupFile();
		if (!backup.exists()) {
			showToast(a, a.getString(R.string.restore_no_backup, backup.getAbsolutePath()));
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(a);
		builder.setTitle(R.string.restore_confirm_title);
		builder.setMessage(R.string.restore_confirm_message);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (replaceDatabase(a, backup)) {
					showToast(a, a.getString(R.string.restore_done));
					a.sendRestartAction();
				} else {
					showToast(a, a.getString(R.string.restore_failed));
				}
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * The backup is first copied beside the database, so a failed copy leaves the current file
	 * in place.
	 */
	private static boolean replaceDatabase(SettingsActivity a, File backup) {
		File database = a.getDatabasePath(DataBaseHelper.DATABASE_NAME);
		File temp = new File(database.getPath() + ".restore");
		try {
			database.getParentFile().mkdirs();
			copyFile(backup, temp);
		} catch (IOException e) {
			e.printStackTrace();
			temp.delete();
			return false;
		}
		// SQLite could apply a journal left by the old file to the restored file the next time it
		// opens, so the journal is removed before the swap.
		new File(database.getPath() + "-journal").delete();
		// If the old file cannot be removed, the temporary copy is dropped and false is returned,
		// leaving the old database as it was.
		if (database.exists() && !database.delete()) {
			temp.delete();
			return false;
		}
		return temp.renameTo(database);
	}

	/**
	 * The nested finally blocks close both streams even when a read or write throws. Opening the
	 * output stream truncates an existing target.
	 */
	private static void copyFile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static void showToast(SettingsActivity a, String text) {
		// The application context is used because the settings activity can close right after a
		// restore while the toast is still showing.
		Toast.makeText(a.getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
}
