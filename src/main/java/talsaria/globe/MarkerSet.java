/*
 * Stores markers in a Vector and finds one by exact desc match, the first match winning.
 */
package talsaria.globe;

import java.util.Enumeration;
import java.util.Vector;

public class MarkerSet {
    Vector markers = new Vector();

    public Marker findMarker(String marker) {
	for (Enumeration e = markers.elements(); e.hasMoreElements();) {
	    Marker m = (Marker)e.nextElement();
	    if (m.desc.equals(marker))
		return m;
	}
	System.err.println("Error: Couldn't find marker matching: "
			   + marker);
	// Callers get null when no desc matches.
	return null;
    }

}
