package talsaria.globe;

import java.awt.Color;
import java.net.URL;

/**
 * Markers are a record describing a point on the globe, as well as a string to
 * be displayed next to the point.
 */
public class Marker {
    public final String desc;
    public final Color color;
    public final LongLat pos;
    public final URL url;
    /**
     * Constructs a Marker Object, with the relevant position, and text
     */
    public Marker(String desc, LongLat pos, URL url, Color color) {
        this.desc = desc;
        this.pos = pos;
        this.url = url;
        this.color = color;
    }
}
