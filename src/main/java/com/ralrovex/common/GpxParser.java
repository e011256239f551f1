/*
 * Reads a GPX 1.1 document with a namespace-aware SAX parser and writes each wpt, rte and trk met
 * while no other feature is open into the host's feature store. GpxHandler walks the stream as a
 * small state machine: wpt, rte and trk open a feature, rtept and trkpt open a point within it,
 * and each closing tag stores the point or feature and moves the state back. A depth counter and a
 * stack of open element names pick out the child elements whose text matters (name, desc, sym,
 * time, ele and extension colors). Errors raised inside the handler travel out wrapped in
 * SAXException, and parse() turns them into a ParseResult.
 */
package com.ralrovex.common;

import android.util.Log;

import com.ralrovex.common.FeatureStore.FeatureType;
import com.ralrovex.common.PathGeometry.RoutePoint;

import java.io.InputStream;
import java.io.StringReader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GpxParser {
	
	/**
	 * Supplies the feature store that endElement writes each finished waypoint, route and track
	 * into.
	 */
	DialogHost host;
		
	public GpxParser(DialogHost host) {
		this.host = host;
	}
	
	/**
	 * Undefined lies between features; WayPoint, Route and Track are inside a feature; RoutePoint
	 * and TrackPoint are inside one point of a route or track. Only Undefined lets a new wpt, rte
	 * or trk begin.
	 */
	enum GpxState {
		GPX_Undefined, 
		GPX_WayPoint,
		GPX_Route,
		GPX_Track,
		GPX_RoutePoint,
		GPX_TrackPoint
	}

	/**
	 * Carries a ParseResult out of the SAX callbacks: the handler wraps it in a SAXException and
	 * parse() unwraps it. Only ParseError and NotGPX_1_1 are thrown; Success is only a return
	 * value of parse().
	 */
	public static class GpxException extends Exception {
		enum ParseResult {Success, ParseError, NotGPX_1_1}
		
		public final ParseResult result;
		public GpxException(ParseResult result) {
			super();
			this.result = result;
		}
	}
	
	public class GpxHandler extends DefaultHandler {

		GpxState state;

		/**
		 * Per-feature values; startElement clears them at each wpt, rte and trk, and endElement
		 * fills them from the feature's child elements.
		 */
		public String name = "";
		public String description = "";
		public String symbol = "";
		/**
		 * The point being read: a waypoint's position and time, or the latest rtept or trkpt.
		 * Route points are copied out of it at their end tag, while track points are stored as
		 * this object itself, so a new one is made for each trkpt.
		 */
		public TrackSaveDatabase.TrackPoint currentPoint;
		public List<RoutePoint> routePoints;
	    public AbstractList<TrackSaveDatabase.TrackPoint> trackPoints;
		/**
		 * Nesting count relative to the element that last set the state. setState makes it 0 for
		 * that element, and startElement raises it first, so a direct child opens at 1 and closes
		 * at 0 once endElement lowers it. In Undefined it is 1, so children of gpx open at 2 and
		 * get no text buffer.
		 */
		public int depth;
		/**
		 * Local names of the open elements. startElement pushes after its checks and endElement
		 * pops before its checks, so currentElement() gives the parent of the element being
		 * handled in both.
		 */
		public ArrayList<String> elementStack;

		/**
		 * Text of the current element, or null when its text is not wanted; characters() appends
		 * only while it is non-null.
		 */
		public StringBuffer text;

		/**
		 * Date of the current route or track; a route without its own time gets the moment its end
		 * tag is handled.
		 */
		Date time;
		/**
		 * Packed color of the current feature; starts as GeoUtils.packRgb(0, 0, 0xff) and is
		 * replaced by a color element whose parent is extensions.
		 */
		public int color;
				

		/**
		 * Gives the parent of the element being handled (see elementStack), or "" when the stack
		 * is empty, as at the root.
		 */
		private String currentElement() {
			if (elementStack.isEmpty()) return "";
			return elementStack.get(elementStack.size()-1);
		}

		/**
		 * Reads a coordinate attribute with no namespace. A missing attribute is reported as
		 * NotGPX_1_1 and unparsable text as ParseError; both are wrapped so they abort the SAX
		 * parse.
		 */
		private double parseCoordinate(Attributes atts, String name) throws SAXException {
			String valueText = atts.getValue("", name);
			if (valueText == null) throw new SAXException(new GpxException(GpxException.ParseResult.NotGPX_1_1));
			try {
				return Double.parseDouble(valueText);
			} catch (Exception ex){
				throw new SAXException(new GpxException(GpxException.ParseResult.ParseError));
			}
		}
		
		/**
		 * Trims the description field in place and returns at most its first 30 characters, so a
		 * 45-character description yields its first 30.
		 */
		String shortDescription() {
			description = description.trim();
			if (!description.isEmpty()) {
				return description.substring(0, Math.min(description.length(), 30));
			}
			return "";
		}
		
		/**
		 * Label for a feature: the trimmed name cut to 30 characters, else the description cut to
		 * 30, else the current date and time formatted in UTC. It trims the name field in place;
		 * it runs before shortDescription in each addX call, so the description may still carry
		 * spaces here.
		 */
		String shortName() {
			StringBuffer shortName = new StringBuffer();
			name = name.trim();
			if (!name.isEmpty()) {
				shortName.append(name.substring(0, Math.min(name.length(), 30)));
			} else if (description.length() > 0) {
				// shortName is still empty at this point, so the limit works out to 30 characters.
				shortName.append(description.substring(0, Math.max(0, Math.min(description.length(), 30-shortName.length()))));
			} else {
				shortName.append(GeoUtils.formatDateTimeUtc(new Date()));
			}
			return shortName.toString();
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			if (text != null)
				text.append(new String(ch, start, length));
		}

		void setState(GpxState state) {
			this.state = state;
          if (GpxState.GPX_Undefined == state) depth = 1;
          else depth = 0;
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			
			depth--;

			// Popped before the checks below so that currentElement() returns the parent of the
			// closing element.
			if (!elementStack.isEmpty()) {
				elementStack.remove(elementStack.size()-1);
			}
			
			// A waypoint is stored with its point's own time as both time arguments; a missing sym
			// becomes OTHER.
			if (localName.equalsIgnoreCase("wpt")) {
				if (time == null) time = new Date();
				if (symbol.isEmpty()) symbol = "OTHER";
				host.getFeatureStore().addFeature(shortName(), currentPoint.lat, currentPoint.lon, FeatureType.Point, currentPoint.localTime, currentPoint.localTime, 0.f, symbol, color, color, shortDescription());
				setState(GpxState.GPX_Undefined);
			} else if (localName.equalsIgnoreCase("rte")) {
				if (time == null) time = new Date();
				// The cast holds because routePoints is only ever created as an ArrayList.
				host.getFeatureStore().addRoute(shortName(), time, (AbstractList<RoutePoint>) routePoints, color, shortDescription());
				setState(GpxState.GPX_Undefined);
			} else if (localName.equalsIgnoreCase("trk")) {
				host.getFeatureStore().addTrack(shortName(), trackPoints, color, shortDescription());
				setState(GpxState.GPX_Undefined);
			}

			// A time directly inside a route or track dates that route or track. Inside a waypoint
			// or point it dates the current point. An unparsable time sets the current point to
			// the epoch; a route or track keeps no time from it.
			if (localName.equalsIgnoreCase("time") && depth == 0) {
				Date parsedTime = GeoUtils.parseIsoDate(text.toString());
				
				if (parsedTime == null) {
					Log.d("Ralrovex", "GPXParser parseError time:" + text.toString() + " in state:" + state);
					
					if (currentPoint != null && GpxState.GPX_Track != state && GpxState.GPX_Route != state) currentPoint.localTime = new Date(0);
				} else if (GpxState.GPX_Track == state || GpxState.GPX_Route == state) {
					time = parsedTime;
				} else {
					if (currentPoint != null) currentPoint.localTime = parsedTime;
				}
			}
			// Name, description, symbol and color count only for the feature itself; inside an
			// rtept or trkpt the state is RoutePoint or TrackPoint, so those values are ignored.
			if (GpxState.GPX_Route == state || GpxState.GPX_Track == state || GpxState.GPX_WayPoint == state) {
				if (localName.equalsIgnoreCase("name") && depth == 0) {
					name = text.toString();
				}
				if (localName.equalsIgnoreCase("desc") && depth == 0) {
					description = text.toString();
				}
				if (localName.equalsIgnoreCase("sym") && depth == 0) {
					symbol = text.toString();
				}
				// A color is taken under any extensions parent at any depth, as long as the state
				// is still Route, Track or WayPoint.
				if ("color".equalsIgnoreCase(localName) && "extensions".equalsIgnoreCase(currentElement())) {
					color = GeoUtils.parseColorHex(text.toString());
				}
			}
			if (GpxState.GPX_RoutePoint == state) {
				if (localName.equalsIgnoreCase("rtept")) {
					// A route keeps only the latitude, longitude and altitude of the point, not
					// its time.
					RoutePoint routePoint = new RoutePoint();
					routePoint.lat = currentPoint.lat;
					routePoint.lon = currentPoint.lon;
					routePoint.altitude = currentPoint.altitude;
					routePoints.add(routePoint);
					setState(GpxState.GPX_Route);
				}
			} else if (GpxState.GPX_TrackPoint == state) {
				if (localName.equalsIgnoreCase("trkpt")) {
					// The TrackPoint object itself is added; setState(Track) brings depth back to
					// 0 for the next trkpt.
					trackPoints.add(currentPoint);
					setState(GpxState.GPX_Track);
				}
				// Elevation of a track point; text that is not a number is printed and the
				// altitude stays as it was.
				if (localName.equalsIgnoreCase("ele") && depth == 0) {
					try {
						currentPoint.altitude = Double.valueOf(text.toString()).floatValue();
					} catch (NumberFormatException e) {
						System.out.println(e.getMessage());
					}
				}
			}
			// Characters after this end tag are not appended anywhere until another element asks
			// for text.
			text = null;
		}

		@Override
		public void startDocument() {
			// Depth starts at 1, so the gpx root opens at 2 and its text is not buffered.
			state = GpxState.GPX_Undefined;
			depth = 1;
			description = new String();
			elementStack = new ArrayList<String>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes atts) throws SAXException {
			// Clearing text here stops a parent's buffer from collecting text once a child element
			// starts.
			depth++;
			text = null;

			// Each new feature clears the per-feature fields. A waypoint reads its coordinates at
			// once; a route starts with a null time so its end tag can tell whether a time element
			// was seen.
			if (GpxState.GPX_Undefined == state) {
				if (localName.equalsIgnoreCase("wpt")) {
					name = "";
					description = "";
					color = GeoUtils.packRgb(0, 0, 0xff);
					symbol = "";
					routePoints = new ArrayList<RoutePoint>(1000);
					time = new Date();
					double lat = parseCoordinate(atts, "lat");
					double lon = parseCoordinate(atts, "lon");
					currentPoint = new TrackSaveDatabase.TrackPoint(lat, lon, 0);
					setState(GpxState.GPX_WayPoint);
				} else if (localName.equalsIgnoreCase("rte")) {
					name = "";
					description = "";
					color = GeoUtils.packRgb(0, 0, 0xff);
					symbol = "";
					time = null;
					routePoints = new ArrayList<RoutePoint>(1000);
					setState(GpxState.GPX_Route);
				} else if (localName.equalsIgnoreCase("trk")) {
					name = "";
					description = "";
					color = GeoUtils.packRgb(0, 0, 0xff);
					symbol = "";
					trackPoints = new ArrayList<TrackSaveDatabase.TrackPoint>(1000);
					setState(GpxState.GPX_Track);
				}
			}
			
			if (GpxState.GPX_Route == state) {
				if (localName.equalsIgnoreCase("rtept")) {
					// parseCoordinate aborts the whole parse when lat or lon is missing or
					// malformed.
					double lat = parseCoordinate(atts, "lat");
					double lon = parseCoordinate(atts, "lon");
					currentPoint = new TrackSaveDatabase.TrackPoint(lat, lon, 0);
					setState(GpxState.GPX_RoutePoint);
				}
			} else if (GpxState.GPX_Track == state) {
				if (localName.equalsIgnoreCase("trkpt")) {
					double lat = parseCoordinate(atts, "lat");
					double lon = parseCoordinate(atts, "lon");
					currentPoint = new TrackSaveDatabase.TrackPoint(lat, lon, 0);
					setState(GpxState.GPX_TrackPoint);
				}
			}
			
			// Only direct children of the current feature or point get a text buffer, and only for
			// the listed names.
			if (depth == 1) {
				if (localName.equalsIgnoreCase("time") ||
					localName.equalsIgnoreCase("name") || 
					localName.equalsIgnoreCase("desc") ||
					localName.equalsIgnoreCase("color") ||
					localName.equalsIgnoreCase("sym") ||
					localName.equalsIgnoreCase("ele")) {
					text = new StringBuffer(20);
				}
			}
			
			if (localName.equalsIgnoreCase("color") && "extensions".equalsIgnoreCase(currentElement())) {
				text = new StringBuffer(20);
			}

			// Pushed last so that the checks above saw the parent on top of the stack.
			elementStack.add(localName);
		}

		@Override
		public void startPrefixMapping(String prefix, String uri) throws SAXException {
			// A default namespace other than GPX 1.1 stops the parse with NotGPX_1_1.
			if (prefix.trim().isEmpty() && !"http://www.topografix.com/GPX/1/1".equalsIgnoreCase(uri)) {
				Log.d("Ralrovex", "ERROR: No GPX 1.1 !!!!");
				throw new SAXException(new GpxException(GpxException.ParseResult.NotGPX_1_1));
			}
		}

		@Override
		public void endPrefixMapping(String prefix) {
		}

		@Override
		public void fatalError(SAXParseException e) {
        	// Only logs; this override throws nothing itself.
        	Log.d("XML", "SAXXMLParser: fatalError():" + e);
		}
	}

	/**
	 * Parses a GPX stream into the host's feature store, one entry per wpt, rte and trk.
	 * NotGPX_1_1 is returned when it arrives as the cause of a SAXException. Any other
	 * failure gives ParseError, and entries stored before the failure remain.
	 */
	public GpxException.ParseResult parse(InputStream stream, String name) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// localName and the namespace check need namespace processing
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			// External entities resolve to empty content
			xmlReader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			GpxHandler gpxHandler = new GpxHandler();
			// Initial value only; the start of each wpt, rte and trk clears it again.
			gpxHandler.name = name;
			xmlReader.setContentHandler(gpxHandler);
			xmlReader.parse(new InputSource(stream));
			stream.close();
		} catch (SAXException saxE) {			
			// Handler errors arrive wrapped, and getException() returns the GpxException inside.
			if (saxE.getException() instanceof GpxException) {
				GpxException gpxException = (GpxException)saxE.getException();
				if (gpxException.result == GpxException.ParseResult.NotGPX_1_1) {
					return GpxException.ParseResult.NotGPX_1_1;
				}
			}
			// A wrapped ParseError and any other SAX error both end here.
			return GpxException.ParseResult.ParseError;
		} catch (Exception e) {
        	Log.d("XML", "SAXXMLParser: parse() failed:", e);
        	return GpxException.ParseResult.ParseError;
		}
		
		return GpxException.ParseResult.Success;
	}

}
