/*
 * Checks the small helpers without a display: how LongLat folds coordinates that are out of range,
 * how LabelPlane finds overlaps and looks up points, how MarkerSet finds a marker by label, and
 * how VectorRandomiser shuffles.
 */
package talsaria.globe;

import static org.junit.Assert.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;
import org.junit.Test;
import talsaria.sort.VectorRandomiser;

/** LongLat, LabelPlane, MarkerSet and VectorRandomiser, which the applet's frames rest on. */
public class HelpersTest {

    @Test
    public void longLatFoldsLatitudeOverThePolesAndWrapsLongitude() {
        // Longitude comes first. Latitude 100 passes over the pole to 80, and the longitude shifts
        // by 180, from 10 to 190, which wraps to -170.
        LongLat north = new LongLat(10, 100);
        assertEquals(80, north.latitude, 1e-9);
        assertEquals(-170, north.longitude, 1e-9);
        LongLat south = new LongLat(-20, -100);
        assertEquals(-80, south.latitude, 1e-9);
        assertEquals(160, south.longitude, 1e-9);
        // -190 only wraps by 360 to 170, since no pole is crossed.
        assertEquals(170, new LongLat(-190, 0).longitude, 1e-9);
    }

    @Test
    public void labelPlaneFindsOverlapsAndTheFirstRectangleHoldingAPoint() {
        LabelPlane lp = new LabelPlane();
        lp.allocate(new Rectangle(0, 0, 10, 10), "a");
        lp.allocate(new Rectangle(5, 5, 10, 10), "b");
        // a covers 0–9 and b covers 5–14 on each axis, so the first rectangle overlaps only b and
        // the second overlaps neither.
        assertTrue(lp.checkAllocated(new Rectangle(12, 12, 5, 5)));
        assertFalse(lp.checkAllocated(new Rectangle(20, 20, 5, 5)));
        // (7, 7) lies in both rectangles, and the one allocated first, a, is returned.
        assertEquals("a", lp.getAnnotationFor(new Point(7, 7)));
        assertEquals("b", lp.getAnnotationFor(new Point(12, 12)));
        assertNull(lp.getAnnotationFor(new Point(30, 30)));
    }

    @Test
    public void findMarkerFindsByLabelOrAnswersNull() {
        MarkerSet ms = new MarkerSet();
        Marker b = new Marker("B", new LongLat(0, 0), null, null);
        ms.markers.addElement(new Marker("A", new LongLat(0, 0), null, null));
        ms.markers.addElement(b);
        // Checks identity, not just equality.
        assertSame(b, ms.findMarker("B"));
        assertNull(ms.findMarker("C"));
    }

    @Test
    public void randomiserKeepsTheSameElementsAndTakesAnEmptyVector() {
        Vector v = new Vector();
        for (int i = 0; i < 20; i++) v.addElement(i);
        VectorRandomiser r = new VectorRandomiser();
        // Sorting the shuffled result must give back exactly 0 to 19, so nothing was lost or
        // duplicated.
        r.randomise(v);
        ArrayList sorted = new ArrayList(v);
        Collections.sort(sorted);
        for (int i = 0; i < 20; i++) assertEquals(i, sorted.get(i));
        Vector empty = new Vector();
        // An empty vector must be accepted without error.
        r.randomise(empty);
        assertTrue(empty.isEmpty());
    }
}
