/*
 * Shows the app's preference screen from R.xml.prefs and connects each entry either to a
 * sub-screen activity or to a change handler. The threshold, auto-close and track entries start
 * other activities. The language entry switches the locale, broadcasts "locale" and closes the
 * screen. Backup and restore go through BackupHelper only while Receiver reports no open
 * connection, and the battery entries copy their new value into the shared ReceivedInfo singleton.
 * On every resume the screen re-reads the shutdown time and starts or stops the
 * AutomaticCloseSingleton timer, so the auto-close summary matches the timer.
 */
package com.lordalin.apps.gsecotest.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.SettingsSupport;
import com.lordalin.apps.gsecotest.receiver.ReceivedInfo;
import com.lordalin.apps.gsecotest.receiver.Receiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SettingsActivity extends SherlockPreferenceActivity{

	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// This runs before addPreferencesFromResource, so any locale change it makes to the base
    	// context is in place when the preference texts are read.
    	SettingsSupport.changeLocalization(getBaseContext());
    	
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.settings_menu);
		
    	addPreferencesFromResource(R.xml.prefs);
     
    	// The three threshold entries all open the same Porogu screen; the only difference between
    	// them is the "porogu_po" extra: "dose", "gamma" or "beta".
    	Preference porogu_po_dozi = findPreference("porogu_po_dozi");
    	// Each key looked up in onCreate must exist in R.xml.prefs, because the result is used
    	// without a null check.
    	porogu_po_dozi.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    	public boolean onPreferenceClick(Preference preference) {
        	Intent settings = new Intent(getBaseContext(), Porogu.class);
        	settings.putExtra("porogu_po", "dose");
        	startActivity(settings);
        	// Returning true marks the click as handled.
        	return true;
    		}
    	});
    	
    	Preference porogu_po_PED = findPreference("porogu_po_PED");
    	porogu_po_PED.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    	public boolean onPreferenceClick(Preference preference) {
    		Intent settings = new Intent(getBaseContext(), Porogu.class);
    		settings.putExtra("porogu_po", "gamma");
    		startActivity(settings);
        	return true;
    		}
    	});
    	
    	Preference porogu_po_PPB = findPreference("porogu_po_PPB");
    	porogu_po_PPB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    	public boolean onPreferenceClick(Preference preference) {
    		Intent settings = new Intent(getBaseContext(), Porogu.class);
    		settings.putExtra("porogu_po", "beta");
    	    startActivity(settings);
    		
        	return true;
    		}
    	});
    	
    	Preference automaticClose = findPreference("automatic_close_app");
    	automaticClose.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {
        		Intent settings = new Intent(getBaseContext(), AutomaticCloseActivity.class);
        		startActivity(settings);        		
            	return true;
        		}
    	
    	});
    	    	     	
    	Preference language = findPreference("language");
    	language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
	    	public boolean onPreferenceChange(Preference preference, Object object) {
	    	    // The new value is taken as a language code, for example "ru" gives Locale("ru").
	    	    // It becomes the JVM default and also the resource configuration of the base
	    	    // context.
	    	    Locale locale = new Locale(object.toString());
	    	    Locale.setDefault(locale);
	    	    Configuration config = new Configuration();
	    	    config.locale = locale;
	    	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    	    
	    	    // Other components hear about the switch through the "locale" broadcast; the
	    	    // screen then closes instead of redrawing its own texts.
	    	    Intent intent = new Intent();
	    	    intent.setAction("locale");
	    	    sendBroadcast(intent);
	    	    
	    	    finish();
	    	    // Returning true lets the preference store the chosen value.
	    	    return true;
	    		}
    	
    	});
    	
    	Preference automaticTrackSettings = findPreference("track_automatic_settings");
    	automaticTrackSettings.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@Override
    		public boolean onPreferenceClick(Preference arg0) {
    			Intent settings = new Intent(getBaseContext(), AutomaticTrackSettings.class);
            	startActivity(settings);
				return true;
    		}
    	});
    	
    	Preference dbBackup = findPreference("db_backup");
    	dbBackup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@Override
    		public boolean onPreferenceClick(Preference arg0) {
    			// When a connection is open, isActiveConnection has already shown the warning, so
    			// skipping the backup is all that is left to do here.
    			if (!isActiveConnection())
    				BackupHelper.backupDatabase(SettingsActivity.this);
				return true;
    		}
    	});

    	Preference dbRestore = findPreference("db_restore");
    	dbRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@Override
    		public boolean onPreferenceClick(Preference arg0) {
    			// This uses the same connection guard as backup, so a restore never starts while
    			// the Receiver is connected.
    			if (!isActiveConnection())
    				BackupHelper.restoreDatabase(SettingsActivity.this);
				return true;
    		}
    	});
    	
		// Both battery preferences share this one listener. The cast requires their values to be
		// Boolean, and the flag keeps only the value of whichever of the two changed last.
		Preference.OnPreferenceChangeListener batteryListener = new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue)
			{
				ReceivedInfo.getInstance().batterySettingsChanged = (Boolean)newValue;
				return true;
			}
		};
		
		Preference batterySignalizationPreference = findPreference("battery_signalization");
		batterySignalizationPreference.setOnPreferenceChangeListener(batteryListener);
		
		Preference batteryRepeatPreference = findPreference("battery_repeat");
		batteryRepeatPreference.setOnPreferenceChangeListener(batteryListener);
    	
    }
	
	@Override
	protected void onResume()
	{
		// This runs on every resume, not only in onCreate, so the summary and timer pick up any
		// change made while another screen, such as AutomaticCloseActivity, was in front.
		updateAutomaticShutdownInfo();
		super.onResume();
	}
	
	@Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
    	boolean result = true;
		switch(item.getItemId())
		{
	    	// This is the action-bar home button enabled in onCreate, and it behaves like Back.
	    	case android.R.id.home:
	    		super.onBackPressed();
	    		break;
	    	default:
	    		result = super.onOptionsItemSelected(item);
    	}
		return result;
    }
	
	/**
	 * Обновляет информацию в настройках времени автоматического закрытия
	 */
	private void updateAutomaticShutdownInfo()
	{
		Preference automaticClose = findPreference("automatic_close_app");
		Date shutdownTime = SettingsSupport.getShutdownTime(this.getApplicationContext());
		AutomaticCloseSingleton automaticShutdown = AutomaticCloseSingleton.getInstance(this); 
		
		// When shutdown is due, the timer is started and the summary shows the stored time as
		// hours:minutes followed by day.month.year. Otherwise the timer is stopped and the default
		// summary is restored.
		if (automaticShutdown.isShouldShutdown())
		{
			automaticShutdown.startTimer();
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd.MM.yyyy");
			String shutdownTimeString = dateFormat.format(shutdownTime);
			automaticClose.setSummary(shutdownTimeString);
		}
		else
		{
			automaticShutdown.stopTimer();
			automaticClose.setSummary(R.string.settings_auto_shutdown_summary);
		}
	}
	
 	/**
 	 * Sets all three threshold-changed flags on the shared ReceivedInfo, broadcasts
 	 * "database_restored" and closes the screen. It is public and not called anywhere in this
 	 * class.
 	 */
 	public void sendRestartAction()
 	{		
		ReceivedInfo receivedInfo = ReceivedInfo.getInstance(this.getApplicationContext());
		receivedInfo.doseThresholdChanged = true;
		receivedInfo.gammaThresholdChanged = true;
		receivedInfo.betaThresholdChanged = true;
		
 		Intent intent = new Intent();
 		intent.setAction("database_restored");
 		sendBroadcast(intent);

 		finish();
 	}
 	
    /**
     * Returns true when Receiver reports an open connection, after showing a non-cancelable notice
     * whose OK button only dismisses it. Otherwise it returns false and shows nothing.
     */
    private boolean isActiveConnection()
    {
    	boolean isConnected = false;
		Receiver receiver = Receiver.getInstance();
		if (receiver.isConnected())
		{
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setMessage(R.string.close_connection_dialog);
		    builder.setCancelable(false)
		    		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
				    {
				           public void onClick(DialogInterface dialog, int id)
				           {
				        	   // Do nothing
				           }
				    });
		
		    AlertDialog alert = builder.create();
		    alert.show();
	    
		    isConnected = true;
		}
		return isConnected;
    }
}
