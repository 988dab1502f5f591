/*
 * Opens HelpQuickActivity from the main screen's help menu item and checks its title, headings,
 * body texts and two links against the string resources. Each link view must hold exactly one
 * URLSpan and use LinkMovementMethod so that the link can be tapped. The site link's path follows
 * the stored "language" preference, and with no stored language the activity leaves the JVM's
 * default locale as it was.
 */
package com.lordalin.apps.gsecotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpQuickActivityTest {

	@Test
	public void helpFromTheMenuShowsItsTextsAndLinks() {
		LordalinActivity main = AppHost.start();
		shadowOf(main).clickMenuItem(R.id.help_menu_item);
		// Under Robolectric the menu click only records the intent, so the test builds the help
		// activity from that intent itself.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpQuickActivity.class.getName(), intent.getComponent().getClassName());
		HelpQuickActivity help = Robolectric.buildActivity(HelpQuickActivity.class, intent).setup().get();

		assertEquals(help.getString(R.string.help_quick_activity_help_quick_title_string), help.getTitle().toString());
		assertEquals(help.getString(R.string.help_quick_activity_help_quick_first_title),
				text(help, R.id.help_quick_activity_textView_title).toString());
		// The first help body is the two line resources joined with nothing between them.
		assertEquals(help.getString(R.string.help_quick_activity_help_quick_first_help_1_line)
				+ help.getString(R.string.help_quick_activity_help_quick_first_help_2_line),
				text(help, R.id.help_quick_activity_textView_first_help).toString());
		assertEquals(help.getString(R.string.help_quick_activity_help_quick_connect_title),
				text(help, R.id.help_quick_activity_textView_connect_title).toString());
		// Only the ends of the connect help are checked: it must start with the first line and end
		// with the sixth.
		String connect = text(help, R.id.help_quick_activity_textView_connect_help).toString();
		assertTrue(connect.startsWith(help.getString(R.string.help_quick_activity_help_quick_connect_1_line)));
		assertTrue(connect.endsWith(help.getString(R.string.help_quick_activity_help_quick_connect_6_line)));

		assertLink(help, R.id.more_link, help.getString(R.string.help_quick_activity_more),
				help.getString(R.string.help_quick_activity_more_link));
		String site = help.getString(R.string.help_quick_activity_all_about_link);
		// With no stored language the site link's path ends in "/android/en/".
		assertLink(help, R.id.all_about_link, site, "http://" + site + "/android/en/");
	}

	@Test
	public void siteLinkFollowsTheStoredLanguage() {
		// commit() writes at once, so the activity built next already reads "uk", and the link's
		// path must end in "/android/ua/".
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("language", "uk").commit();
		HelpQuickActivity help = Robolectric.buildActivity(HelpQuickActivity.class).setup().get();
		String site = help.getString(R.string.help_quick_activity_all_about_link);
		assertLink(help, R.id.all_about_link, site, "http://" + site + "/android/ua/");
	}

	@Test
	public void withNoStoredLanguageTheCurrentLanguageStays() {
		// The default locale is JVM-wide, so it is saved here and restored in finally to keep it
		// from leaking into later tests.
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("ru"));
			HelpQuickActivity help = Robolectric.buildActivity(HelpQuickActivity.class).setup().get();
			assertEquals(new Locale("ru"), Locale.getDefault());
			// The title comes out in Russian, so the resources follow the unchanged default
			// locale.
			assertEquals("Начало работы", text(help, R.id.help_quick_activity_textView_title).toString());
		} finally {
			Locale.setDefault(before);
		}
	}

	private static CharSequence text(HelpQuickActivity help, int id) {
		return ((TextView) help.findViewById(id)).getText();
	}

	/**
	 * Fails unless the view shows the given text, holds exactly one URLSpan over that text with
	 * the given URL, and handles taps with LinkMovementMethod.
	 */
	private static void assertLink(HelpQuickActivity help, int id, String shown, String url) {
		TextView view = (TextView) help.findViewById(id);
		assertEquals(shown, view.getText().toString());
		URLSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.getText().length(), URLSpan.class);
		assertEquals(1, spans.length);
		assertEquals(url, spans[0].getURL());
		assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
	}
}
