package talsaria.globe;

import java.awt.Color;
import java.io.IOException;
import java.net.URL;

/**
 * Reads a set of markers from a data file: latitude, longitude and the marker
 * text, which may carry a link after a ">>" mark.
 */
public class MarkerCompiler implements MarkerProvider {

    public MarkerCompiler() {
	}

    public MarkerSet get(URL which) {
        MarkerSet markers = new MarkerSet();
        try {
            DataFileEnumeration dfe = new DataFileEnumeration(which);
            while(true) {
                String desc;
                Color color = null;
                URL url = null;
                // The file gives latitude first, then longitude. LongLat takes longitude first, so
                // the order is swapped.
                double yCoord = dfe.nextDouble();
                double xCoord = dfe.nextDouble();
                desc = dfe.nextString();
                int i = desc.indexOf(">>");
                // Text after the first ">>" is a link resolved against the data file's URL, e.g.
                // "Home>>home.html" gives label "Home".
                if (-1 != i) {
                    // strip out the internal URL
                    System.out.println("Processing >> mark");
                    String urlstr = desc.substring(i+2);
                    desc = desc.substring(0,i);
                    url = new URL(which, urlstr);
                    System.out.println("Title:"+desc);
                    System.out.println("URLSTR:"+urlstr);
                    System.out.println("URL:"+url.toString());
                }
                // color is always null here, so every label uses the default color.
                markers.markers.addElement(new Marker(desc, new LongLat(xCoord, yCoord), url, color));
            }                
        } catch (IOException x) {
            // we get an EOF at the end of the data, so all is fine.
        } catch (Exception x) {
            // something went wrong, so we complain & ignore it.
            System.err.println("got an exception while sleeping... ignoring.");
        }
        return markers;
    }
    
}
