/*
 * Drives the map's KMZ export through the running app under Robolectric. Each test stores points
 * or tracks with MapScreen, starts the app with AppHost, shows a list on the map, presses the
 * export button and fills the file-name dialog through enter. The written .kmz is then opened from
 * the GS Lordalin folder on external storage, and its .kml is either parsed or searched as text.
 * The helpers depend on order: the dialog exists only after the export button was pressed, and kml
 * can read the file only after enter has let the export run.
 */
package com.lordalin.apps.gsecotest.maplocalle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.lordalin.apps.gsecotest.AppHost;
import com.lordalin.apps.gsecotest.LordalinActivity;
import com.lordalin.apps.gsecotest.MapScreen;
import com.lordalin.apps.gsecotest.R;
import com.lordalin.apps.gsecotest.dbhelper.PointDataControl;
import com.lordalin.apps.gsecotest.dbhelper.TrackDataControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

@RunWith(RobolectricTestRunner.class)
public class MapExportManagerTest {

	/** Shows the points list on the map and presses the export button; returns the name dialog. */
	private static AlertDialog exportDialogOfPoints(LordalinActivity activity) {
		MapScreen.showOnMap(activity, MapScreen.POINTS_ROW, "PointResultFragment");
		MapScreen.click(activity, R.id.export_kmz);
		// findFragmentByTag gives null when no fragment has that tag, so a missing export dialog
		// shows up here as a NullPointerException rather than as a failed assertion.
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("export_file_name_dialog")).getDialog();
	}

	/**
	 * Fills both fields and confirms. The name sets the file names, so "Survey 1" yields Survey
	 * 1.kmz holding Survey 1.kml, and the comment becomes the Document's description.
	 */
	private static void enter(AlertDialog dialog, String name, String comment) {
		((EditText) dialog.findViewById(R.id.track_name_edit)).setText(name);
		((EditText) dialog.findViewById(R.id.text_comment_edit)).setText(comment);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work started by the positive button run before the caller reads the toast or
		// the files.
		AppHost.idle(500);
	}

	private static String child(Element parent, String tag) {
		// getElementsByTagName searches all descendants in document order. On a Document element
		// this returns the first matching tag anywhere below it, which is the Document's own name
		// or description only if it comes before any placemark's.
		return parent.getElementsByTagName(tag).item(0).getTextContent();
	}

	/** The text of the document's .kml in its .kmz. */
	private static String kml(String name) throws Exception {
		// The .kml inside is named after the .kmz, so one name finds both. Its bytes are read
		// whole and decoded as UTF-8, and try-with-resources closes the archive afterwards.
		try (ZipFile kmz = new ZipFile(new File(documents(), name + ".kmz"))) {
			return new String(kmz.getInputStream(kmz.getEntry(name + ".kml")).readAllBytes(), "UTF-8");
		}
	}

	private static File documents() {
		return new File(Environment.getExternalStorageDirectory(), "GS Lordalin");
	}

	@Test
	public void exportWritesAKmzOfTheShownPointsWithTheirStylesAndTheFourIcons() throws Exception {
		// Bravo sits at 0,0 and is expected to be left out of the export, which leaves two
		// placemarks.
		MapScreen.point(11, "Alpha", 50.40, 30.50, 0.2, "gamma", "2024/03/01 10:00:00");
		MapScreen.point(12, "Bravo", 0, 0, 0.3, "gamma", "2024/03/01 10:10:00");
		MapScreen.point(13, "Charlie", 50.46, 30.60, 150, "gamma", "2024/03/01 10:20:00");
		LordalinActivity activity = AppHost.start();

		enter(exportDialogOfPoints(activity), "Survey 1", "Morning walk");

		assertEquals(activity.getString(R.string.success_export_message2), ShadowToast.getTextOfLatestToast());
		// The working folder is zipped and removed; the .kmz is left.
		assertEquals(Arrays.asList("Survey 1.kmz"), Arrays.asList(documents().list()));
		Document kml;
		try (ZipFile kmz = new ZipFile(new File(documents(), "Survey 1.kmz"))) {
			Set<String> entries = new TreeSet<String>();
			for (ZipEntry entry : Collections.list(kmz.entries()))
				entries.add(entry.getName());
			// The archive must hold exactly the .kml plus four icon images; the TreeSets make the
			// comparison independent of entry order.
			assertEquals(new TreeSet<String>(Arrays.asList("Survey 1.kml", "annotation_green.png", "annotation_yellow.png",
					"annotation_orange.png", "annotation_red.png")), entries);
			kml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(kmz.getInputStream(kmz.getEntry("Survey 1.kml")));
		}
		Element document = (Element) kml.getElementsByTagName("Document").item(0);
		assertEquals("Survey 1", child(document, "name"));
		assertEquals("Morning walk", child(document, "description"));
		NodeList placemarks = kml.getElementsByTagName("Placemark");
		// Only Alpha and Charlie remain, in the order they were stored; Bravo at latitude and
		// longitude 0 got no placemark.
		assertEquals(2, placemarks.getLength());
		// Coordinates are written longitude first, so Alpha at 50.40, 30.50 becomes "30.5,50.4".
		// The value 0.2 takes the green style, 150 takes the orange one, and each description
		// shows its value with two decimals.
		List<String[]> expected = Arrays.asList(new String[] {"Alpha", "30.5,50.4", "#greenIcon", "0.20"},
				new String[] {"Charlie", "30.6,50.46", "#orangeIcon", "150.00"});
		for (int i = 0; i < 2; i++) {
			Element placemark = (Element) placemarks.item(i);
			assertEquals(expected.get(i)[0], child(placemark, "name"));
			assertEquals(expected.get(i)[1], child(placemark, "coordinates"));
			assertEquals(expected.get(i)[2], child(placemark, "styleUrl"));
			assertTrue(child(placemark, "description").contains(expected.get(i)[3]));
		}
	}

	@Test
	public void percentSignsInAPointsAndATracksCommentAreExportedAsTyped() throws Exception {
		MapScreen.point(11, "Alpha", 50.40, 30.50, 0.2, "gamma", "2024/03/01 10:00:00");
		MapScreen.track(101, "Ridge", "2024/03/02 10:00:00", 201, new double[] {50.41, 30.51, 0.3});
		PointDataControl points = new PointDataControl(MapScreen.app()).open();
		// Sets the point's comment to "50% done"; the exported text must carry the percent sign
		// unchanged.
		points.updateItem(11, "Alpha", null, null, "50% done", null, null, null, null);
		points.close();
		TrackDataControl tracks = new TrackDataControl(MapScreen.app()).open();
		// Does the same for track 101 created above, with "5% grade".
		tracks.updateItem(101, null, null, "5% grade", null, null, null, null, null, null);
		tracks.close();
		LordalinActivity activity = AppHost.start();

		enter(exportDialogOfPoints(activity), "Points", "");
		assertTrue(kml("Points").contains("50% done"));

		// The second export runs from the tracks section in the same activity and writes its own
		// file, so each export is checked separately.
		MapScreen.showOnMap(activity, MapScreen.TRACKS_ROW, "TrackResultFragment");
		MapScreen.click(activity, R.id.export_kmz);
		enter((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("export_file_name_dialog")).getDialog(), "Tracks", "");
		assertTrue(kml("Tracks").contains("5% grade"));
	}

	@Test
	public void anEmptyNameIsRefusedAndNothingIsWritten() {
		MapScreen.point(11, "Alpha", 50.40, 30.50, 0.2, "gamma", "2024/03/01 10:00:00");
		LordalinActivity activity = AppHost.start();
		AlertDialog dialog = exportDialogOfPoints(activity);

		// A name made only of spaces counts as empty: the error toast shows, the dialog stays open
		// and the GS Lordalin folder is never created.
		enter(dialog, "  ", "");

		assertEquals(activity.getString(R.string.name_empty_error), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertFalse(documents().exists());
	}
}
