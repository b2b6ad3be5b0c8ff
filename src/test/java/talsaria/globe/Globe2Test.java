/*
 * Drives a Globe2 applet end to end inside a real AWT Frame, with one dynamic proxy acting as both
 * its AppletStub and its AppletContext. start fills the parameter map, builds the proxy, fixes the
 * applet at 400 by 400 and calls init. The proxy records each showStatus and showDocument call in
 * statuses and shown, which the tests then read. Helpers poll with waitFor until the applet's
 * status is empty and its rotator thread sleeps, then count pixels in validBuffer or dispatch
 * synthetic mouse clicks. tearDown destroys the applet and disposes the frame after each test.
 */
package talsaria.globe;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/**
 * Globe2 as its host joins it: a stub and context of the test's own, the shipped map and markers,
 * a Frame to show it in. Needs a display (run under xvfb-run).
 */
public class Globe2Test {

    /**
     * Values the proxy returns from getParameter; a name with no entry yields null.
     */
    final Map<String, String> params = new HashMap<>();
    /**
     * Each showDocument call as its URL, followed by " in " and the target when a second argument
     * is passed.
     */
    final Vector<String> shown = new Vector<>();
    /**
     * Every showStatus message in call order; status() reads the last one.
     */
    final Vector<String> statuses = new Vector<>();
    Frame frame = new Frame();
    Globe2 g;

    /**
     * The defaults go in first, so name/value pairs from a test override them. Pairs are read two
     * at a time, so an odd count throws ArrayIndexOutOfBoundsException.
     */
    Globe2 start(String... nameValues) throws Exception {
        params.put("mapdata", "world.gz");
        params.put("markerdata", "markers.txt");
        for (int i = 0; i < nameValues.length; i += 2) params.put(nameValues[i], nameValues[i + 1]);
        // URLs built against this base, as the fill test does for world.gz, resolve inside the web
        // directory.
        URL page = new File("web/globe.jnlp").toURI().toURL();
        Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {AppletStub.class, AppletContext.class}, (proxy, m, a) -> {
            // Dispatches on the method name alone; any other method returns null. getAppletContext
            // returns the proxy itself, so context calls land here too.
            switch (m.getName()) {
            case "getParameter": return params.get(a[0]);
            case "getDocumentBase": case "getCodeBase": return page;
            case "getAppletContext": return proxy;
            case "isActive": return true;
            case "showStatus": statuses.add((String) a[0]); return null;
            case "showDocument": shown.add(a[0] + (a.length > 1 ? " in " + a[1] : "")); return null;
            default: return null;
            }
        });
        g = new Globe2();
        g.setStub((AppletStub) host);
        // A null layout with fixed bounds keeps the drawing area at exactly 400 by 400, which
        // pixels() scans and at() assumes.
        frame.setLayout(null);
        frame.add(g);
        g.setBounds(0, 0, 400, 400);
        frame.setSize(400, 400);
        frame.setVisible(true);
        g.init();
        return g;
    }

    /**
     * The last status message, or null before any has been shown.
     */
    String status() {
        return statuses.isEmpty() ? null : statuses.lastElement();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 300 rounds, about 15 seconds, then checks once more, so a
        // success on the final round still passes.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits until the first frames are drawn and painted and the rotator sleeps. */
    void waitForFrame() throws InterruptedException {
        // status() is null before any message arrives, so equals is called on the literal rather
        // than on the result.
        waitFor(() -> "".equals(status()) && g.paints <= 0
                && g.rotatorThread.getState() == Thread.State.TIMED_WAITING);
    }

    /** Where the marker with this label stands on screen, as drawMarkerLabel puts it. */
    Point at(String label) {
        // Projects the marker's rotated position orthographically. x comes from cos(lat)·sin(long)
        // and y from sin(lat), negated because screen y grows downward, each scaled to scaledim/2
        // around the centre. At latitude 0, longitude 0 with scaledim and dimension both 400, the
        // result is (200, 200).
        LongLat p = g.markers.findMarker(label).pos;
        return new Point((int) (30000 * p.lat_cos * p.long_sin) * g.scaledim / 60000 + g.dimension / 2,
                (int) (30000 * p.lat_sin) * g.scaledim / -60000 + g.dimension / 2);
    }

    /** How many pixels of the frame on screen have this RRGGBB colour. */
    int pixels(int rgb) {
        // Scans the fixed 400 by 400 area; the mask drops alpha so only RGB is compared.
        BufferedImage frameImage = (BufferedImage) g.validBuffer;
        int n = 0;
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                if ((frameImage.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
            }
        }
        return n;
    }

    void click(int modifiers, int button, Point p) {
        // dispatchEvent runs the listeners on this thread with a click count of 1, so they finish
        // before the assertion that follows.
        g.dispatchEvent(new MouseEvent(g, MouseEvent.MOUSE_CLICKED, 0, modifiers, p.x, p.y, 1, false, button));
    }

    @After
    public void tearDown() {
        // g is still null if the test failed before start created it.
        if (g != null) g.destroy();
        frame.dispose();
    }

    @Test
    public void drawsTheGlobeAndAnswersTheMouse() throws Exception {
        // Colours are RRGGBB hex; the target _blank should appear as the second part of each shown
        // link.
        start("globeColor", "203040", "outlineLandColor", "00FF00", "target", "_blank");
        waitForFrame();
        // Only the first five messages and their order are checked.
        assertEquals("[Initialising..., Loading map, Loading markers, Map & Markers loaded, Finished preprocessing]",
                statuses.subList(0, 5).toString());
        // At a scaledim of 400 the projection in at() reaches 200 pixels from the centre, so a
        // full disc covers about 125,000 pixels; the threshold leaves room for coastlines and
        // labels.
        assertTrue("disc in globeColor", pixels(0x203040) > 60000);
        assertTrue("coastlines in outlineLandColor", pixels(0x00FF00) > 500);
        // The corner lies outside the disc and must be the white background.
        assertEquals(Color.white.getRGB(), ((BufferedImage) g.validBuffer).getRGB(0, 0));

        // The next frame starts with a fresh plane; the click reads the one on screen.
        g.labelPlane = new LabelPlane();
        Point london = at("London");
        // A right click two pixels above London must find London's label and show its link in the
        // target window.
        click(InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3, new Point(london.x, london.y - 2));
        assertEquals("[https://en.wikipedia.org/wiki/London in _blank]", shown.toString());

        // Shift-click raises scaledim from 400 to 480 and Ctrl-click lowers it back, wherever the
        // click lands.
        click(InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON1, new Point(10, 10));
        assertEquals(480, g.scaledim);
        click(InputEvent.CTRL_DOWN_MASK, MouseEvent.BUTTON1, new Point(10, 10));
        assertEquals(400, g.scaledim);

        // Waits for a frame at the restored scale so that at() matches the drawn markers again.
        waitForFrame();
        // A plain click on London must rotate the globe until London sits within 2 degrees of
        // latitude 0, longitude 0.
        click(0, MouseEvent.BUTTON1, at("London"));
        LongLat centred = g.markers.findMarker("London").pos;
        assertEquals(0, centred.latitude, 2);
        assertEquals(0, centred.longitude, 2);
        MarkerSet before = g.markers;
        // A click at (2, 2), off the disc, must leave the very same marker set in place.
        click(0, MouseEvent.BUTTON1, new Point(2, 2));
        assertSame(before, g.markers);
    }

    /** The labels in the order that the next frame places them. */
    String order() {
        StringBuilder b = new StringBuilder();
        // Copies the vector in one call before iterating, so a later change to the live vector
        // cannot interrupt the loop. Every label, including the last, is followed by a comma.
        for (Object m : new Vector<Object>(g.markers.markers)) b.append(((Marker) m).desc).append(',');
        return b.toString();
    }

    @Test
    public void rotatesAndFollowsTheHostLifecycle() throws Exception {
        // Each frame should turn the globe by 10 degrees; the marker order is shuffled once, for
        // the first frame only.
        start("rotateDelay", "100", "rotateAngle", "10", "randomizeFirstFrame", "true");
        waitFor(() -> "".equals(status()));
        String shuffled = order();
        // Any other order passes; with 16 labels, a uniform shuffle matches this one with a chance
        // of 1 in 16!.
        assertNotEquals("London,New York,Tokyo,Sydney,Cape Town,Rio de Janeiro,Reykjavik,Cairo,Moscow,Mumbai,"
                + "Mexico City,Anchorage,Nairobi,Singapore,Lima,Honolulu,", shuffled);
        // The first 300 ms lets a frame already in progress finish; the next 500 ms, five rotate
        // delays, must produce no new marker set.
        g.stop();
        Thread.sleep(300);
        MarkerSet stopped = g.markers;
        Thread.sleep(500);
        assertSame(stopped, g.markers);
        g.start();
        // After start, rotation must resume, which shows up as a new MarkerSet instance.
        waitFor(() -> g.markers != stopped);
        LongLat from = stopped.findMarker("London").pos, to = g.markers.findMarker("London").pos;
        assertEquals(from.latitude, to.latitude, 0.01);
        // The change in longitude must be a multiple of 10 modulo 360; adding 360 keeps the
        // remainder non-negative. For example, 170 to -160 is -330, plus 360 gives 30, and 30 % 10
        // is 0.
        double turned = (to.longitude - from.longitude + 360) % 10;
        assertTrue("turned " + (to.longitude - from.longitude), turned < 0.01 || turned > 9.99);
        // The change must also be at least 1 degree, so at least one step was taken.
        assertNotEquals(from.longitude, to.longitude, 1);
        // The shuffle from the first frame must carry over to later frames unchanged.
        assertEquals(shuffled, order());
        // Held in a local so the join does not depend on the field after destroy.
        Thread rotator = g.rotatorThread;
        g.destroy();
        rotator.join(5000);
        assertFalse(rotator.isAlive());
    }

    @Test
    public void fillsThinsAndShufflesEachFrame() throws Exception {
        // optimiseLength thins the map, and randomizeEachFrame reshuffles the markers on every
        // frame.
        start("filled", "true", "optimiseLength", "2000", "randomizeEachFrame", "true", "rotateDelay", "100");
        waitFor(() -> "".equals(status()));
        assertTrue("land filled red", pixels(0xFF0000) > 10000);
        int parsed = 0, drawn = 0;
        // Parses the unthinned map from the same base URL to count its points.
        for (Object c : new CurveCompiler().parse(new URL(g.getDocumentBase(), "world.gz")).curves) {
            parsed += ((Curve) c).positions.size();
        }
        for (Object c : g.curves.curves) drawn += ((Curve) c).positions.size();
        assertTrue(drawn + " of " + parsed, drawn < parsed / 2);
        String first = order();
        // The order must change again within the waitFor limit.
        waitFor(() -> !first.equals(order()));

        // A curve that crosses one pixel row 80 times still fills.
        Curve saw = new Curve();
        // 81 points zigzag: X falls by 500 from 20000 to -20000, Y alternates between -5000 and
        // 5000, and Z stays at 20000. Repeating the first point closes the outline at 82 points.
        for (int k = 0; k <= 80; k++) {
            saw.positions.addElement(new Position(20000 - k * 500, k % 2 * 10000 - 5000, 20000));
        }
        saw.positions.addElement(saw.positions.firstElement());
        saw.isLand = true;
        CurveSet sawMap = new CurveSet();
        sawMap.curves.addElement(saw);
        // Swaps in the saw and paints only while holding g's monitor and when g.paints is not
        // positive; the assignment inside the if also ends the loop.
        for (boolean painted = false; !painted; Thread.sleep(50)) {
            synchronized (g) {
                if (painted = g.paints <= 0) {
                    g.curves = sawMap;
                    g.thread_paint();
                }
            }
        }
        assertTrue("saw filled red", pixels(0xFF0000) > 1000);
    }

    @Test(timeout = 20000)
    public void aClickStopsTheRotatorBetweenFrames() throws Exception {
        // A rotateDelay of 0 leaves the rotator no pause between frames.
        start("rotateDelay", "0");
        waitFor(() -> "".equals(status()));
        click(0, MouseEvent.BUTTON1, new Point(200, 200));
        // Right after the click, thread_paint must not be on the rotator's stack; the timeout
        // fails the test instead of letting it hang.
        for (StackTraceElement s : g.rotatorThread.getStackTrace()) assertNotEquals("thread_paint", s.getMethodName());
    }

    @Test
    public void aMissingMapShowsTheException() throws Exception {
        start("mapdata", "missing.gz");
        // String.valueOf turns a null status into "null", so startsWith is never called on null.
        waitFor(() -> String.valueOf(status()).startsWith("Exception: java.io.FileNotFoundException"));
    }
}
