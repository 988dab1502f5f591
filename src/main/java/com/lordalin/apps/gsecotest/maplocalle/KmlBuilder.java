/*
 * Builds a KML document as text in memory, with an Android XmlSerializer writing into a
 * StringWriter. The constructor writes the XML header and opens the kml root and its Document
 * element. The style and placemark methods then append children to that Document in the order they
 * are called. close ends the Document and kml elements, and getResultString then returns the text.
 * Placemarks point at styles through styleUrl, written as "#" plus the style id.
 */
package com.lordalin.apps.gsecotest.maplocalle;

import android.location.Location;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public class KmlBuilder {
	
	/**
	 * The serializer writes into writer, and the description methods also write raw text into
	 * writer directly, so the two outputs must be kept in step.
	 */
	private XmlSerializer serializer;
	private StringWriter writer;
	public String resultString;
	
	/**
	 * Exceptions during setup are printed and swallowed, so the caller gets an object either way.
	 */
	public KmlBuilder(String documentName, String documentDescription) {
		serializer = 	Xml.newSerializer();
		writer = new StringWriter();
		
		try {
			serializer.setOutput(writer);
			
			// Declares UTF-8 and standalone="yes" in the XML header.
			serializer.startDocument("UTF-8", true);
			
			serializer.startTag(null, "kml");
			serializer.attribute(null, "xmlns", "http://www.opengis.net/kml/2.2");
			
			serializer.startTag(null, "Document");
	
			serializer.startTag(null, "name");
			serializer.text(documentName);
			serializer.endTag(null, "name");
			
			serializer.startTag(null, "description");
			serializer.text(documentDescription);
			serializer.endTag(null, "description");
			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Call this once, after every style and placemark has been added. endDocument also flushes
	 * buffered serializer output into writer, so text read before close may be incomplete.
	 */
	public void close() throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.endTag(null,"Document");
		serializer.endTag(null,"kml");
		serializer.endDocument();
	}
	
	/**
	 * Returns everything in the writer so far and stores it in resultString.
	 */
	public String getResultString() {
		resultString = writer.toString();
		
		return resultString;
	}

	/**
	 * Writes one Style with a LineStyle (color and width) and a PolyStyle (color). The color
	 * strings are written as given.
	 */
	public void addLineStyle(String styleId, String lineColor, int lineWidth, String polyColor) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "Style");
		serializer.attribute(null, "id", styleId);
		
		serializer.startTag(null, "LineStyle");

		serializer.startTag(null, "color");
		serializer.text(lineColor);
		serializer.endTag(null, "color");
		
		serializer.startTag(null, "width");
		serializer.text(String.valueOf(lineWidth));
		serializer.endTag(null, "width");
		
		serializer.endTag(null,"LineStyle");
		
		serializer.startTag(null, "PolyStyle");
		
		serializer.startTag(null, "color");
		serializer.text(polyColor);
		serializer.endTag(null, "color");
		
		serializer.endTag(null,"PolyStyle");
		serializer.endTag(null,"Style");
	}
	
	public void addIconStyle(String styleId, String icon) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "Style");
		serializer.attribute(null, "id", styleId);
		
		serializer.startTag(null, "IconStyle");
		
		serializer.startTag(null, "Icon");		
		
		serializer.startTag(null, "href");
		serializer.text(icon);
		serializer.endTag(null, "href");
		
		serializer.endTag(null, "Icon");
		
		serializer.endTag(null, "IconStyle");

		serializer.endTag(null,"Style");
	}
	
	/**
	 * markerStyle should match an id passed earlier to addIconStyle.
	 */
	public void addPlacemark(String name, String description ,double longitude, double latitude, String markerStyle) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "Placemark");
		
		serializer.startTag(null, "name");
		serializer.text(name);
		serializer.endTag(null, "name");
		
		serializer.startTag(null, "description");
		// The flush pushes the serializer's pending output, including the start tag, into writer,
		// so the raw CDATA written next lands inside the description element. String.valueOf turns
		// a null description into "null".
		serializer.flush();
		// a "]]>" inside the text would end the CDATA section early, so it is split across two sections
		writer.write("<![CDATA[" + String.valueOf(description).replace("]]>", "]]]]><![CDATA[>") + "]]>");
		serializer.endTag(null, "description");

		serializer.startTag(null, "Point");
		
		serializer.startTag(null, "coordinates");
		// KML puts longitude first: longitude 30.5 and latitude 50.4 give "30.5,50.4".
		serializer.text(String.valueOf(longitude) + "," + String.valueOf(latitude));
		serializer.endTag(null, "coordinates");

		serializer.endTag(null,"Point");

		serializer.startTag(null, "styleUrl");
		serializer.text("#"+markerStyle);
		serializer.endTag(null, "styleUrl");

		serializer.endTag(null,"Placemark");
		
	}
	
	//дополнительное описание для точек
	public void addDescription(MapPoint point) {
		
	}

	/**
	 * Draws one LineString through the locations in list order; the list is only read.
	 */
	public void addLinePlacemark(String name, String description, String styleId, ArrayList<Location> coordinates) throws IllegalArgumentException, IllegalStateException, IOException {
		serializer.startTag(null, "Placemark");
		
		serializer.startTag(null, "name");
		serializer.text(name);
		serializer.endTag(null, "name");
		
		serializer.startTag(null, "description");
		serializer.flush();
		// a "]]>" inside the text would end the CDATA section early, so it is split across two sections
		writer.write("<![CDATA[" + String.valueOf(description).replace("]]>", "]]]]><![CDATA[>") + "]]>");
		serializer.endTag(null, "description");
		
		serializer.startTag(null, "styleUrl");
		serializer.text("#"+styleId);
		serializer.endTag(null, "styleUrl");
		
		serializer.startTag(null, "LineString");
		
		serializer.startTag(null, "extrude");
		serializer.text("1");
		serializer.endTag(null, "extrude");
		
		serializer.startTag(null, "tessellate");
		serializer.text("1");
		serializer.endTag(null, "tessellate");
		
		serializer.startTag(null, "altitudeMode");
		serializer.text("clampToGround");
		serializer.endTag(null, "altitudeMode");
		
		serializer.startTag(null, "coordinates");
		String coordStr = "";
		
		// Each location adds "lon,lat " with a trailing space, so two points give "30.5,50.4
		// 30.6,50.5 ". An empty list leaves the coordinates element empty.
		for (int i = 0; i < coordinates.size(); i++) {
			coordStr += (String.valueOf(coordinates.get(i).getLongitude()) + "," + String.valueOf(coordinates.get(i).getLatitude()) + " ");
		}
		serializer.text(coordStr);
		serializer.endTag(null, "coordinates");
		
		serializer.endTag(null,"LineString");
		
		serializer.endTag(null,"Placemark");
	}
	
}
