/*
 * Writes small map and marker files to temporary files, gzipped or plain, and reads them back
 * through CurveCompiler and MarkerCompiler. The map tests fix the relative offsets, the land flag,
 * how outlines close and how optimise thins points by a tolerance. The marker tests fix the
 * comment forms, latitude-first order, labels with links and degree-minute values.
 */
package talsaria.globe;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.zip.GZIPOutputStream;
import org.junit.Test;

/** The map and marker readers, on small files that each test writes. */
public class ReadersTest {

    static URL write(String text, boolean gzipped) throws Exception {
        // Each file is deleted when the JVM exits.
        File f = File.createTempFile("globe", gzipped ? ".gz" : ".txt");
        f.deleteOnExit();
        OutputStream out = new FileOutputStream(f);
        // Closing the writer writes the gzip trailer; the writer uses the platform's default
        // charset.
        try (Writer w = new OutputStreamWriter(gzipped ? new GZIPOutputStream(out) : out)) {
            w.write(text);
        }
        return f.toURI().toURL();
    }

    static String xyz(Curve c, int i) {
        Position p = (Position) c.positions.elementAt(i);
        return p.X + "," + p.Y + "," + p.Z;
    }

    @Test
    public void parseReadsOffsetsFlagsAndClosesEachOutline() throws Exception {
        // Each record is a point count, a flag, a first point in absolute X Y Z and offsets after
        // that, so 100,0,0 then +5,-2,0 then +1,1,1 gives 106,-1,1. Flag 1 marks land and 2 does
        // not. Only two curves come out, so neither the zero count nor the nine-point record cut
        // short after it adds a curve.
        CurveSet cs = new CurveCompiler().parse(
                write("3 1 100 0 0  5 -2 0  1 1 1\n2 2 7 8 9 1 1 1\n0\n9 1 0 0 0", true));
        assertEquals(2, cs.curves.size());
        Curve land = (Curve) cs.curves.elementAt(0);
        assertTrue(land.isLand);
        assertFalse(((Curve) cs.curves.elementAt(1)).isLand);
        assertEquals("100,0,0", xyz(land, 0));
        assertEquals("105,-2,0", xyz(land, 1));
        assertEquals("106,-1,1", xyz(land, 2));
        // The last position repeats the first, closing the outline.
        assertEquals("100,0,0", xyz(land, land.positions.size() - 1));
    }

    @Test
    public void optimiseKeepsPointsFartherThanTolAndTheLast() {
        Curve c = new Curve();
        // With a tolerance of 10, 6 is too close to 0 and dropped, 12 is kept; 18 is dropped and
        // 24 kept; 27 is within 10 of 24 but kept as the last point.
        for (int x : new int[] {0, 6, 12, 18, 24, 27}) c.positions.addElement(new Position(x, 0, 0));
        CurveSet cs = new CurveSet();
        cs.curves.addElement(c);
        Curve kept = (Curve) new CurveCompiler().optimise(cs, 10).curves.elementAt(0);
        assertEquals(4, kept.positions.size());
        assertEquals("12,0,0", xyz(kept, 1));
        assertEquals("24,0,0", xyz(kept, 2));
        assertEquals("27,0,0", xyz(kept, 3));
    }

    @Test
    public void markersReadLatitudeFirstLabelsAndLinksSkippingComments() throws Exception {
        URL file = write("# 1 2 \"hash\"\n10.5 20.25 \"Plain label\" // 3 4 \"slash\"\n"
                + "/* 5 6 \"star\" */ -1 -2 \"Home>>home.html\"\n", false);
        MarkerSet ms = new MarkerCompiler().get(file);
        assertEquals(2, ms.markers.size());
        Marker plain = (Marker) ms.markers.elementAt(0);
        assertEquals("Plain label", plain.desc);
        assertEquals(10.5, plain.pos.latitude, 0);
        assertEquals(20.25, plain.pos.longitude, 0);
        // A label without ">>" carries no link.
        assertNull(plain.url);
        Marker home = (Marker) ms.markers.elementAt(1);
        assertEquals("Home", home.desc);
        assertEquals(new URL(file, "home.html"), home.url);
    }

    @Test
    public void atValuesAreDegreesAndMinutes() throws Exception {
        // "@" marks degrees.minutes: 12.30 is 12° 30′, which is 12.5, and -0.30 keeps its sign as
        // -0.5.
        Marker m = (Marker) new MarkerCompiler().get(write("@12.30 @-0.30 \"M\"", false)).markers.elementAt(0);
        assertEquals(12.5, m.pos.latitude, 1e-9);
        assertEquals(-0.5, m.pos.longitude, 1e-9);
    }
}
