/*
 * Shows a quick help screen in the language stored under the "language" preference. onCreate first
 * applies that locale to the process default and to the base context's resources. Only then does
 * it inflate the layout and read string resources, so the texts come out in the chosen language.
 * It fills two title-and-text pairs by joining resource lines, and it builds two tappable HTML
 * links, the second pointing at a path chosen by language.
 */
package com.lordalin.apps.gsecotest;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.Locale;

public class HelpQuickActivity extends Activity {
	private TextView firstHelpTitle;
	private TextView firstHelpText;
	private TextView connectHelpTitle;
	private TextView connectHelpText;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Apply the language chosen in the preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns "default" when the key was never written, which keeps the current default
        // locale. A stored null becomes "en", so lang is never null below.
        String lang = prefs.getString("language", "default");
        if (lang == null) {
			lang = "en";
		}
        // Any other stored code, such as "uk", builds new Locale("uk"), while "default" keeps the
        // current default locale.
        Locale locale = lang.equals("default") ? Locale.getDefault() : new Locale(lang);
        Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// This must run before setContentView and the getString calls below, or those resources
		// would resolve with the old configuration.
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        
        setContentView(R.layout.help_quick_activity);
        setTitle(R.string.help_quick_activity_help_quick_title_string);
        
        firstHelpTitle = (TextView) findViewById(R.id.help_quick_activity_textView_title);
        firstHelpTitle.setText(R.string.help_quick_activity_help_quick_first_title);
        
        firstHelpText = (TextView) findViewById(R.id.help_quick_activity_textView_first_help);
        String first_line = getString(R.string.help_quick_activity_help_quick_first_help_1_line);
        String second_line = getString(R.string.help_quick_activity_help_quick_first_help_2_line);
        // The lines are joined with no separator, so any spacing or line breaks must be part of
        // the resource strings themselves.
        firstHelpText.setText(first_line + second_line);
        
        connectHelpTitle = (TextView) findViewById(R.id.help_quick_activity_textView_connect_title);
        connectHelpTitle.setText(R.string.help_quick_activity_help_quick_connect_title);
        
        connectHelpText = (TextView) findViewById(R.id.help_quick_activity_textView_connect_help);
        String con_1_line = getString(R.string.help_quick_activity_help_quick_connect_1_line);
        String con_2_line = getString(R.string.help_quick_activity_help_quick_connect_2_line);
        String con_3_line = getString(R.string.help_quick_activity_help_quick_connect_3_line);
        String con_4_line = getString(R.string.help_quick_activity_help_quick_connect_4_line);
        String con_5_line = getString(R.string.help_quick_activity_help_quick_connect_5_line);
        String con_6_line = getString(R.string.help_quick_activity_help_quick_connect_6_line);
        // The six connect lines are concatenated the same way, in order, with no separator added.
        connectHelpText.setText(con_1_line + 
        		con_2_line +
        		con_3_line +
        		con_4_line +
        		con_5_line +
        		con_6_line);
        
        TextView more_link = (TextView) findViewById(R.id.more_link);
        String more_text = getResources().getString(R.string.help_quick_activity_more);
        String more_address = getResources().getString(R.string.help_quick_activity_more_link);        
        // Html.fromHtml turns the anchor into a link span, and the LinkMovementMethod set next is
        // what makes it respond to taps.
        more_link.setText(Html.fromHtml("<b><a href=\"" + more_address + "\">" + more_text + "</a></b>"));
        more_link.setMovementMethod(LinkMovementMethod.getInstance());

        TextView all_about_link = (TextView) findViewById(R.id.all_about_link);
        String all_about_text = getResources().getString(R.string.help_quick_activity_all_about_link);
        String lang_ext = "en";
        if (lang.equals("default") || lang.equals("ja")){
			lang_ext = "en";
		} else if(lang.equals("uk")){
			lang_ext = "ua";
        } else if(lang.equals("ru")){
			lang_ext = "ru";
		}
        // The same resource string serves both as the host part of the address and as the visible
        // link text.
        all_about_link.setText(Html.fromHtml("<b><a href=\"http://" + all_about_text + "/android/" + lang_ext + "/\">" + all_about_text + "</a></b>"));
        all_about_link.setMovementMethod(LinkMovementMethod.getInstance());
                       
    }
}
