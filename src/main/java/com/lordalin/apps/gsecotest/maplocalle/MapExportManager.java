/*
 * Exports map points or tracks as a KMZ archive on external storage and reports the outcome to a
 * Handler. exportData builds the KML text with KmlBuilder. It then writes that text and four
 * marker PNGs into a folder named after the document under the app folder, zips the folder into a
 * .kmz beside it, and deletes the folder. Each step catches its own exceptions and returns only a
 * flag. Those flags decide whether the Handler gets a SUCCESS or an ERROR message.
 */
package com.lordalin.apps.gsecotest.maplocalle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MapExportManager {
	
	/**
	 * This path is relative to the external storage root; every file of one export goes under this
	 * path plus documentName.
	 */
	private final String APP_DOCUMENTS_PATH = "/GS Lordalin/";

	private List<MapPoint> points;
	private ArrayList<MapTrack> tracks;
	private String documentName;
	private String documentDescription;
	private Context context;

	/**
	 * Placed in Message.arg1 to tell the Handler how the export ended.
	 */
	public final static int ERROR = 0;
	public final static int SUCCESS = 1;

	public MapExportManager() {

	}

	public MapExportManager(List<MapPoint> points, ArrayList<MapTrack> tracks, String documentName, String documentDescription, Context context) {

		this.context = context;
		this.points = points;
		this.tracks = tracks;
		this.documentName = documentName;
		this.documentDescription = documentDescription;
	}

	/**
	 * Does all of its file I/O on the calling thread, then posts one message to the handler if the
	 * handler is not null.
	 */
	public void exportData(Handler handler) {
		
		KmlBuilder builder = new KmlBuilder(documentName, documentDescription);

		//icon file names
		String greenIcon = "annotation_green.png";
		// These names serve both as the href of each icon style and as the PNG file names written
		// next to the KML, so the styles refer to files inside the archive.
		String yellowIcon = "annotation_yellow.png";
		String orangeIcon = "annotation_orange.png";
		String redIcon = "annotation_red.png";
		
		boolean isBuilt = false;
		try {
			//create line style			
			builder.addLineStyle("yellowLineGreenPoly", "7f00ffff", 4, "7f00ff00");
			//create mark style
			builder.addIconStyle("greenIcon", greenIcon);
			// These style ids equal the MapPoint.MARKER_STYLE_* values that points carry in
			// markerStyle.
			builder.addIconStyle("yellowIcon", yellowIcon);
			builder.addIconStyle("orangeIcon", orangeIcon);
			builder.addIconStyle("redIcon", redIcon);

			// Tracks take precedence: when tracks is not null, points is ignored even if it is
			// set.
			if (tracks != null) {
				// A single list is reused for every track. It is cleared for each track, and
				// addLinePlacemark reads it at once, so no track gets another track's locations.
				ArrayList<Location> points_loc = new ArrayList<Location>();
				ArrayList<MapPoint> track_points;

				for (int i = 0; i < tracks.size(); i++) {
					MapTrack mt = tracks.get(i);
					track_points = mt.pointsList;

					points_loc.clear();
					for (int k=0; k<track_points.size(); k++) {

						// Points with both coordinates nonzero become line vertices. Points with
						// both coordinates zero are removed from the track's own list, and k--
						// keeps the index on the element that shifts into their place, so they get
						// no marker. Points with exactly one zero coordinate keep their marker but
						// are not part of the line.
						if (track_points.get(k).latitude != 0 && track_points.get(k).longitude != 0) {
							Location location = new Location("point_loc");
							location.setLatitude(track_points.get(k).latitude);
							location.setLongitude(track_points.get(k).longitude);
							points_loc.add(location);
						} else if (track_points.get(k).latitude == 0 && track_points.get(k).longitude == 0) {
							track_points.remove(k);
							k--;
						}
					}

					//описание для линии трека
					builder.addLinePlacemark(mt.trackName, mt.getKmzDescription(context), "yellowLineGreenPoly", points_loc);

					//добавляем маркеры на точках
					for (MapPoint point : track_points) {
						// Each marker is named by the point's position number on its track.
						builder.addPlacemark(String.valueOf(point.numberOnTrack), point.getKmzDescription(context), point.longitude, point.latitude, point.markerStyle);
					}
				}

			} else if (points != null) {

				for (MapPoint point : points) {
					builder.addPlacemark(point.name, point.getKmzDescription(context), point.longitude, point.latitude, point.markerStyle);
				}
			}
			
			builder.close();
			// Reached only when close finished without an exception.
			isBuilt = true;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The file is written only from a complete document; after a caught exception the export
		// reports an error.
		boolean isGenerated = isBuilt && createFile(builder.getResultString(), documentName + ".kml");

		// The icon files are written even when the KML step failed; generateIconFile reports
		// nothing back to this method.
		Bitmap src = BitmapFactory.decodeResource(context.getResources(), MapPoint.MARKER_ID_GREEN);
		generateIconFile(src, greenIcon);

		src = BitmapFactory.decodeResource(context.getResources(), MapPoint.MARKER_ID_YELLOW);
		generateIconFile(src, yellowIcon);

		src = BitmapFactory.decodeResource(context.getResources(), MapPoint.MARKER_ID_ORANGE);
		generateIconFile(src, orangeIcon);

		src = BitmapFactory.decodeResource(context.getResources(), MapPoint.MARKER_ID_RED);
		generateIconFile(src, redIcon);

		// The archive is made only after the KML file was written, and its result decides which
		// message is sent.
		if (isGenerated)
			isGenerated = makeKmz();

		if (handler != null && isGenerated) {
			sendSuccessMessage(handler, documentName);
		} else {
			if (handler != null) {
				sendErrorMessage(handler, documentName);
			}
		}
	}
	
	/**
	 * Returns false, without an exception, when the storage root is not writable. The file always
	 * goes into the documentName folder, whatever fileName is. FileWriter replaces any earlier
	 * content of a file with the same name.
	 */
	public boolean createFile(String result, String fileName) {
		boolean isGenerated = false;
		try {
            File root = Environment.getExternalStorageDirectory();
            if (root.canWrite()) {
            	String filePath = APP_DOCUMENTS_PATH + documentName;
                File dataFolder = new File(root, filePath);
                if (!dataFolder.exists()) {
                	dataFolder.mkdirs();
                }
                File kml = new File(dataFolder, fileName);
                kml.createNewFile();
                FileWriter kmlWriter = new FileWriter(kml);
                try {
                    kmlWriter.write(result);
                } finally {
                    kmlWriter.close();
                }
                isGenerated = true;
            }
        } catch(Exception e) {
        	
        	e.printStackTrace();
        } 
		
		return isGenerated;
	}
	
	/**
	 * Saves src as a PNG in the export folder; the quality value does not affect PNG output.
	 * Errors are only printed.
	 */
	private void generateIconFile(Bitmap src, String iconName) {
		File root = Environment.getExternalStorageDirectory();
        String filePath = APP_DOCUMENTS_PATH + documentName;
        File dataFolder = new File(root, filePath);
        File icon = new File(dataFolder, iconName);
        try {
            FileOutputStream out = new FileOutputStream(icon);
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Zips every file in the export folder into documentName.kmz in the app folder, then deletes
	 * the export folder. Returns true only if all of this ran without an exception. If the folder
	 * does not exist, nothing is done and the result is false.
	 */
	private boolean makeKmz() {
		boolean isGenerated = false;
		File rootFolder = Environment.getExternalStorageDirectory();
		String folderPath = APP_DOCUMENTS_PATH + documentName;
		File folderForZip = new File(rootFolder, folderPath);
		if (folderForZip.exists()) {
			File rootToGSFolder = new File(rootFolder, APP_DOCUMENTS_PATH);
			String zipFile = rootToGSFolder.getAbsolutePath() + "/" + documentName + ".kmz";
			try {
			    FileOutputStream dest = new FileOutputStream(zipFile);
			    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
			            dest));
			    zip(folderForZip, folderForZip, out);
			    out.close();
			    deleteRecursive(folderForZip);
			    isGenerated = true;
			} catch(Exception e) {
			    e.printStackTrace();
			}
		}
	    
	    return isGenerated;
	}
	
	/**
	 * Subfolders are handled recursively with the same baseDir, so nested files keep their
	 * subfolder path in the entry name.
	 */
	private void zip(File dir, File baseDir, ZipOutputStream out) throws IOException {
        File[] files = dir.listFiles();
        // One 8 KB buffer is reused for every file copied in this call.
        byte [] data = new byte[8192]; 
        for (int i=0, n=files.length; i < n; i++) {
                if(files[i].isDirectory()){
                    zip(files[i], baseDir, out);
                }
                else {
                    FileInputStream in = new FileInputStream(files[i]);
                    // The entry name is the path relative to baseDir. For base ".../GS
                    // Lordalin/Doc" and file ".../GS Lordalin/Doc/a.kml" it is "a.kml"; the +1 drops
                    // the separator.
                    ZipEntry entry = new ZipEntry(files[i].getPath().substring(baseDir.getPath().length()+1));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = in.read(data)) != -1) 
                        out.write(data, 0, count);
                    in.close();
                }
            }
    }
	
	 /**
	  * Children are deleted first because File.delete does not remove a directory that still has
	  * contents.
	  */
	 private void deleteRecursive(File fileOrDirectory) {
		    if (fileOrDirectory.isDirectory())
		        for (File child : fileOrDirectory.listFiles())
		            deleteRecursive(child);

		    fileOrDirectory.delete();
	}
	 
	 /**
	  * Message.obtain takes a Message from the shared pool; obj carries the document name to the
	  * receiver.
	  */
	 private static void sendSuccessMessage(Handler handler, Object msg) {
			Message message = Message.obtain();
			message.arg1 = SUCCESS;
			message.obj = msg;
			handler.sendMessage(message);
		}
		
		private static void sendErrorMessage(Handler handler, Object msg) {
			Message message = Message.obtain();
			message.arg1 = ERROR;
			message.obj = msg;
			handler.sendMessage(message);			
		}

}
