/*
 * An applet that reads its settings from applet parameters, loads curve and marker data on a
 * background thread, then starts a daemon thread that draws a new frame every rotateDelay
 * milliseconds. Each frame rotates the stored curves, markers and north-pole reference by
 * centeredOn and renders them into an off-screen image. It then swaps that image and its
 * LabelPlane in for paint and right-clicks to use. Frame drawing, clicks and stop() share the
 * applet's monitor, and the paints counter holds back a new frame until paint has shown the
 * previous one.
 */
package talsaria.globe;

import talsaria.sort.VectorRandomiser;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A little program to display a rotating globe, featuring some html hyperlinks.
 */
public class Globe2 extends Applet implements Runnable {

    //---State 

    long rotateDelay = 10000; // delay in milliseconds in between frames.
    /**
     * Longitude step in degrees applied by every rotator frame; each frame replaces the stored
     * curves and markers with rotated copies, so the steps add up (10 gives 10, 20, 30 degrees
     * over three frames).
     */
    int rotateAngle = 0;
    /**
     * Latitude step for each frame; no applet parameter sets it.
     */
    int rotateAngleLat = 0;
    /**
     * When true, the marker order is shuffled before every frame, which changes which of two
     * overlapping labels gets drawn.
     */
    private boolean randomizeEachFrame = false;
    private boolean randomizeFirstFrame = false;
    /**
     * When true, each curve gets a scanline fill before its outline.
     */
    private boolean filled = false;
    /**
     * Zero skips the optimise pass over the loaded curves.
     */
    private int optimiseLength = 0;
    /**
     * Frame name passed to showDocument; null opens links with the context's default.
     */
    private String target = null;
    /**
     * Text that paint shows while no frame has been rendered yet.
     */
    private String statusDisplay = "Please wait...";
    /**
     * Frames finished by thread_paint minus images drawn by paint; while positive, thread_paint
     * skips drawing.
     */
    int paints = 0;
    Thread renderThread;
    /**
     * Last completed frame; null until the first frame finishes, which switches paint from status
     * text to this image.
     */
    Image validBuffer = null;
    Thread rotatorThread;

    VectorRandomiser vectorRandomiser = new VectorRandomiser();

    //Colors
    Color globeColor = new Color(0, 0, 40);
    Color outlineSeaColor = new Color(40, 80, 128);
    Color outlineLandColor = new Color(40, 128, 40);
    /**
     * Label text colour for markers whose own colour is null.
     */
    Color markerColor = new Color(232, 200, 200);

    /**
     * Label rectangles of the frame on screen, searched by right-clicks; it starts empty, so
     * clicks before the first frame find nothing.
     */
    LabelPlane displayedLabelPlane = new LabelPlane();
    /**
     * Plane being filled while thread_paint draws labels; it becomes the displayed one only once
     * the frame is done.
     */
    LabelPlane labelPlane;
    /**
     * Side of the square drawing area, the smaller of width and height (400x300 gives 300).
     */
    int dimension;
    /**
     * Screen position = globe unit * scaledim / 60000 + dimension / 2, so with scaledim equal to
     * dimension the 30000-radius globe fills the square.
     */
    int scaledim; // to shrink the globe so that labels can be drawn a bit better.

    // Main lookup tables
    CurveSet curves = null;
    MarkerSet markers = null;
    /**
     * Marker at latitude 90 that is rotated with everything else each frame, so it shows where
     * north now lies.
     */
    Marker northpole = null;

    // Fonts
    Font markerFont = new Font("SansSerif", Font.PLAIN, 10);
    /**
     * Measured once and used to size every label box.
     */
    FontMetrics markerFontMetrics = getFontMetrics(markerFont);

    // Rotation...
    LongLat centeredOn = new LongLat(0,0);

    //---Applet initialisation code

    public void init() {
        // The overridden showStatus also stores the text and repaints while no frame exists, so
        // the message appears inside the applet.
        showStatus("Initialising...");
        try {
            // Each parameter sits in its own try: a missing value (null makes parseLong throw) or
            // malformed text keeps the field's default without affecting the others.
            rotateDelay = Long.parseLong(getParameter("rotateDelay"));
        } catch (Exception x) { }
        try {
            rotateAngle = Integer.parseInt(getParameter("rotateAngle"));
        } catch (Exception x) { }
        try {
            optimiseLength = Integer.parseInt(getParameter("optimiseLength"));
        } catch (Exception x) { }
        try {
            // Boolean.valueOf gives true only for "true" in any case; any other text sets false.
            if (null != getParameter("randomizeEachFrame")) {
                randomizeEachFrame = Boolean.valueOf(getParameter("randomizeEachFrame")).booleanValue();
            }
        } catch (Exception x) { }
        try {
            if (null != getParameter("randomizeFirstFrame")) {
                randomizeFirstFrame = Boolean.valueOf(getParameter("randomizeFirstFrame")).booleanValue();
            }
        } catch (Exception x) { }
        try {
            if (null != getParameter("target")) {
                target = getParameter("target");
            }
        } catch (Exception x) { }
        try {
            if (null != getParameter("filled")) {
                filled = Boolean.valueOf(getParameter("filled")).booleanValue();
            }
        } catch (Exception x) { }
        try {
            // getColorPref throws on a missing or non-hex value, leaving the default colour.
            globeColor = getColorPref("globeColor");
        } catch (Exception x) { }
        try {
            outlineSeaColor = getColorPref("outlineSeaColor");
        } catch (Exception x) { }
        try {
            outlineLandColor = getColorPref("outlineLandColor");
        } catch (Exception x) { }
        try {
            markerColor = getColorPref("markerColor");
        } catch (Exception x) { }

        // Clicks are forwarded to the synchronized mouseClick, so they cannot interleave with a
        // frame being drawn.
        addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e) {
                mouseClick(e);
            }
        });

        // Loading and the first frame run on this thread through run(), keeping init short.
        renderThread = new Thread(this);
        renderThread.start();
    }


    /**
     * Sizes the drawing area, loads curves and markers from URLs resolved against the document
     * base, and optionally shuffles and optimises them; any load failure returns early with
     * markers still null, which run() checks.
     */
    public void thread_init() {

        // setup state fields

        Dimension d = getSize();

        dimension = (d.height < d.width) ? d.height : d.width;
        // Starts unzoomed; shift and control clicks later scale this value.
        scaledim = dimension;

        // Load up some data

        CurveCompiler c = new CurveCompiler();
        MarkerProvider cm = new MarkerCompiler();

        // Establish the reference from where the markers "North" of themselves will be measured
        northpole = new Marker(null, new LongLat(0, 90), null, null);
                
        try {
            showStatus("Loading map");
            curves = c.parse(new URL(getDocumentBase(), getParameter("mapdata")));
            showStatus("Loading markers");
            markers = cm.get(new URL(getDocumentBase(), getParameter("markerdata")));

            if (randomizeFirstFrame) {
                // Shuffling the loaded list decides which labels are placed first and keep their
                // space when boxes overlap.
                vectorRandomiser.randomise(markers.markers);
            }

            showStatus("Map & Markers loaded");
        } catch (Exception e) {
            System.err.println("Got an exception: "+e);
            showStatus("Exception: "+e);
            return;
        }

        if (optimiseLength != 0) {
            showStatus("Optimising map");
            // The optimised set replaces the loaded curves for every later frame.
            curves = c.optimise(curves, optimiseLength);
        }
                
        showStatus("Finished preprocessing");

    }

    public void run() {
        thread_init();
        // Without a map and markers there is nothing to draw; the status keeps the exception.
        if (markers == null) return;
        // Loops forever: sets centeredOn from the step angles, draws and repaints under the lock,
        // then sleeps.
        rotatorThread = new Thread() {
            public void run() {
                for(;;) {
                    centeredOn = new LongLat(rotateAngle, rotateAngleLat);
                    // Frames are drawn under the applet's lock, so a click or stop() can only
                    // suspend this thread between frames.
                    synchronized (Globe2.this) {
                        thread_paint();
                        repaint();
                    }
                    // A delay of zero or less draws frames back to back; interrupts are swallowed
                    // and the loop continues.
                    if (rotateDelay > 0) {
                        try { Thread.sleep(rotateDelay); } catch (InterruptedException x) { }
                    }
                }
            }
        };
        // Daemon status keeps this endless loop from holding the JVM open.
        rotatorThread.setDaemon(true);
        rotatorThread.start();
        // Draws one frame straight away; thread_paint is synchronized, so it runs one at a time
        // with the rotator's frames.
        thread_paint();
        showStatus("");
    }

    //--- Geometry code

    /**
     * Finds the rotation needed to keep the given marker "north" after
     * centering the globe on the given position.
     */
    public LongLat FindNorthangle(Marker m, LongLat centre) {
        // Rotates the marker by the centre without any final roll (a "to" longitude of 0 leaves x
        // and y unchanged), then measures the angle of its screen position clockwise from straight
        // up; feeding that angle back as the roll turns the marker onto the +Y axis. For example,
        // a pole landing at (1000, 1000) gives 45 degrees, and rolling by 45 moves it to (0,
        // 1414).
        Position p = cartesian(rotateMarkerTo(m, centre, new LongLat(0,0)).pos);
        double angle;
        // A pole exactly at the screen centre has no direction, so no roll is applied.
        if (p.X == 0 && p.Y == 0) {
            angle = 0;
        } else {
            angle = Math.atan2(p.X, p.Y);
        }
        // Converts radians to degrees; only the longitude is used, as the roll in rotatePosition.
        return new LongLat(angle/(2.0*Math.PI) * 360.0, 0);
    }

    /**
     * Builds a new set of rebuilt markers that keep text, link and colour; the input set is left
     * as it was.
     */
    public MarkerSet rotateTo(MarkerSet mt, LongLat from, LongLat to) {
        MarkerSet result = new MarkerSet();
        Enumeration e = mt.markers.elements();
        while (e.hasMoreElements()) {
            Marker m = rotateMarkerTo((Marker)e.nextElement(), from, to);
            result.markers.addElement(m);
        }
        return result;
    }

    public CurveSet rotateTo(CurveSet ct, LongLat from, LongLat to) {
        CurveSet result = new CurveSet();
        Enumeration e = ct.curves.elements();
        while (e.hasMoreElements()) {
            Curve c = rotateCurveTo((Curve)e.nextElement(), from, to);
            result.curves.addElement(c);
        }
        return result;
    }

    /**
     * Longitude 0, latitude 0 maps to (0, 0, 30000), facing the viewer on +Z with Y up; longitude
     * 90 on the equator gives (30000, 0, 0). Coordinates are truncated to whole units.
     */
    public Position cartesian(LongLat l) {
        double radius = 30000.0;
        double x = radius*l.lat_cos*l.long_sin;
        double y = radius*l.lat_sin;
        double z = radius*l.lat_cos*l.long_cos;
        return new Position((long)x, (long)y, (long)z);
    }

    /**
     * Inverse of cartesian; asin only gives longitudes within ±90, so the sign of Z picks the
     * front or back half.
     */
    public LongLat polar(Position p) {
        double radius = 30000.0;
        double latitude = Math.asin(p.Y/radius);
        double longitude = Math.asin(p.X/radius/Math.cos(latitude));
        double lat = latitude/(2.0*Math.PI) * 360.0;
        double lon = longitude/(2.0*Math.PI) * 360.0;
        // points behind the globe are on the far side of the longitude range
        if (p.Z < 0) {
            // Example: (15000, 0, -25980) gives asin 0.5 = 30 degrees, and Z < 0 turns it into 180
            // - 30 = 150, which cartesian maps back to that point.
            if (lon > 0) {
                lon = 180 - lon;
            } else {
                lon = -180 - lon;
            }
        }
        return new LongLat(lon, lat);
    }

    public Marker rotateMarkerTo(Marker m, LongLat from, LongLat to) {
        // Round-trips through cartesian and polar so the result is again a longitude and latitude
        // for the drawing code.
        LongLat pos = polar(rotatePosition(cartesian(m.pos), from, to));
        return new Marker(m.desc, pos, m.url, m.color);
    }

    public Curve rotateCurveTo(Curve c, LongLat from, LongLat to) {
        Curve result = new Curve();
        result.isLand = c.isLand;
        Enumeration e = c.positions.elements();
        while (e.hasMoreElements()) {
            Position p = (Position)e.nextElement();
            result.positions.addElement(rotatePosition(p, from, to));
        }
        return result;
    }

    /**
     * Applies three rotations in turn: about Y by from.longitude, about X by from.latitude, then
     * about Z by to.longitude; to.latitude is not used. The result is truncated to whole units.
     */
    Position rotatePosition(Position p, LongLat from, LongLat to) {
        // rotate about the Y axis by the longitude
        double x1 = p.X*from.long_cos + p.Z*from.long_sin;
        // With from.longitude 90, (0, 0, 30000) becomes (30000, 0, 0): longitude 90 becomes the
        // new centre.
        double y1 = p.Y;
        double z1 = p.X*from.long_sin*-1.0 + p.Z*from.long_cos;
        // then about the X axis by the latitude
        double x2 = x1;
        double y2 = y1*from.lat_cos + z1*from.lat_sin;
        double z2 = y1*from.lat_sin*-1.0 + z1*from.lat_cos;
        // then about the Z axis by the target angle
        double x3 = x2*to.long_cos - y2*to.long_sin;
        double y3 = x2*to.long_sin + y2*to.long_cos;
        // The rotation about Z leaves depth unchanged, so z2 is carried over.
        return new Position((long)x3, (long)y3, (long)z2);
    }

    //--- Rendering code

    public void update(Graphics g) {
        // Skips the default background clear and paints directly over the previous content.
        paint(g);
    }

    public void paint(Graphics g) {
        // Before the first frame, only the status text is shown on white.
        if (validBuffer == null) {
            g.setColor(Color.white);
            g.fillRect(0, 0, getSize().width, getSize().height);
            g.setColor(Color.black);
            g.drawString(statusDisplay, 50, 50);
        } else {
            g.drawImage(validBuffer, 0, 0, null);
            // Each time the image is drawn, one outstanding frame counts as shown.
            synchronized(this) { paints--; }
        }
    }

    /**
     * Draws a full frame off-screen; it must not run before thread_init has loaded curves and
     * markers.
     */
    public synchronized void thread_paint() {

        // Skipping happens before any rotation, so the globe does not advance during a skipped
        // frame.
        if (paints > 0) {
            System.err.println("Outstanding paints:"+paints);
            repaint();
            return;
        }

        // A new image each frame lets paint keep drawing the old, complete one until the swap
        // below.
        Image buffer = createImage(dimension, dimension);
        Graphics offScreen = buffer.getGraphics();

        // Fill the background
        offScreen.setColor(Color.white);
        offScreen.fillRect(0, 0, dimension, dimension);
        drawGlobeOutline(offScreen);
        labelPlane = new LabelPlane();

        // rotate all structures, to reflect geographic nature of map.
        LongLat rn = FindNorthangle(northpole, centeredOn);
        // Each rotated set replaces the stored one, so the next frame starts from this
        // orientation.
        northpole = rotateMarkerTo(northpole, centeredOn, rn);
        curves = rotateTo(curves, centeredOn, rn);
        markers = rotateTo(markers, centeredOn, rn);

        // Draw the land masses
        drawCurves(offScreen, curves);
        if (randomizeEachFrame) {
            // The list is shuffled in place, so the labels of this same frame use the new order.
            vectorRandomiser.randomise(markers.markers);
        }
        // All dots are drawn before any label, so label boxes can cover dots of other markers.
        drawMarkerDots(offScreen, markers);
        drawMarkerLabels(offScreen, markers);
        offScreen.dispose();
        
        // The image and its label plane are published together only after drawing has finished.
        validBuffer = buffer;
        displayedLabelPlane = labelPlane;
        // Re-entering the monitor is allowed because the thread already holds it.
        synchronized(this) { paints++; }
        System.gc();
        repaint();
    }

    private void drawCurves(Graphics g, CurveSet ct) {
        Enumeration e = ct.curves.elements();
        while (e.hasMoreElements()) {
            Curve c = (Curve) e.nextElement();
            // The fill goes first so the outline is drawn on top of it.
            if (filled) {
                drawFilledCurve(c,g);
            }
            drawOutlineCurve(c,g);
        }
    }

    void drawMarkerDots(Graphics g, MarkerSet mt) {
        Enumeration e = mt.markers.elements();
        while (e.hasMoreElements()) {
            drawMarkerDot((Marker)e.nextElement(), g);
        }
    }

    void drawMarkerLabels(Graphics g, MarkerSet mt) {
        Enumeration e = mt.markers.elements();
        while (e.hasMoreElements()) {
            drawMarkerLabel((Marker)e.nextElement(), g);
        }
    }

    private void drawMarkerDot(Marker m, Graphics g) {
        //We're only interested in the front side of the world.
        if (m.pos.longitude > 90 || m.pos.longitude < -90) return;
        // Uses the same projection as cartesian; a marker at longitude 90 on the equator gets pox
        // = scaledim/2 + dimension/2, the right rim when unzoomed.
        double x = (0.30*100000)*m.pos.lat_cos*m.pos.long_sin;
        double y = (0.30*100000)*m.pos.lat_sin;
        // Screen Y grows downward, hence the negative divisor for y.
        int pox = (int)x*scaledim/60000 + dimension/2;
        int poy = (int)y*scaledim/-60000 + dimension/2;
        g.setColor(Color.red);
        g.drawOval(pox-1, poy-1, 3,3);
    }

    private void drawMarkerLabel(Marker m, Graphics g) {
        //We're only interested in the front side of the world.
        if (m.pos.longitude > 90 || m.pos.longitude < -90) return;
        double x = (0.30*100000)*m.pos.lat_cos*m.pos.long_sin;
        double y = (0.30*100000)*m.pos.lat_sin;
        int pox = (int)x*scaledim/60000 + dimension/2;
        int poy = (int)y*scaledim/-60000 + dimension/2;
        // The box runs from ascent above the baseline to descent below it, centred on the dot,
        // with 2 extra pixels of width: text 40 wide at pox 100 gives left 80, right 120, width
        // 42.
        int bottom = poy + markerFontMetrics.getDescent();
        int left = pox - markerFontMetrics.stringWidth(m.desc)/2;
        int right = pox + markerFontMetrics.stringWidth(m.desc)/2;
        int top = poy - markerFontMetrics.getAscent();
        Rectangle rect = new Rectangle(left, top, (right-left)+2, bottom-top);
        // A label is drawn only if its box overlaps none placed earlier in this frame; skipped
        // labels get no clickable area.
        if (!labelPlane.checkAllocated(rect)) {
            g.setColor(Color.black);
            g.fillRect(rect.x, rect.y, rect.width+1, rect.height);
            g.setColor(Color.blue);
            g.drawRect(rect.x, rect.y, rect.width+1, rect.height);
            if (null != m.color) {
                g.setColor(m.color);
            } else {
                g.setColor(markerColor);
            }
            g.setFont(markerFont);
            // The baseline sits on the dot's row, 2 pixels in from the box's left edge.
            g.drawString(m.desc, left+2, poy);
            g.setColor(Color.red);
            // Registering the box with the marker's link (which may be null) keeps later labels
            // out of it and makes it clickable.
            labelPlane.allocate(rect, m.url);
            // Draw the blob
            g.drawOval(pox-1, poy-1, 3,3);
        }
    }

    /**
     * Fills the disc row by row: each row is mapped to globe y, and the half-width comes from x² +
     * y² = 30000². With dimension and scaledim 300, row 150 gives y 0 and a line from 300 to 0.
     */
    private void drawGlobeOutline(Graphics g) {
        g.setColor(globeColor);
        for (int i = 0; i < dimension; i++) {
            int y = (i - dimension/2);
            long ny = y* -60000/scaledim;
            // Rows outside the radius are skipped, which matters when zoomed out.
            if (Math.abs(ny) <= 100000*0.3) {
                double xr = Math.sqrt(Math.pow(100000*0.3,2)-Math.pow(ny,2));
                int sx = (int)xr*scaledim/60000 + dimension/2 ;
                int ex = (int)xr*scaledim/-60000 + dimension/2;
                g.drawLine(sx, i, ex, i);
            }
        }
    }

    /**
     * Joins consecutive positions with lines, drawing a segment only when both ends are on the
     * front half (Z > 0).
     */
    private void drawOutlineCurve(Curve c, Graphics g) {
        Enumeration e = c.positions.elements();
        if (c.isLand) {
            g.setColor(outlineLandColor);
        } else {
            g.setColor(outlineSeaColor);
        }
        // A curve needs at least one position; nextElement on an empty enumeration throws.
        Position b = (Position)e.nextElement();
        while (e.hasMoreElements()) {
            Position a = b; b = (Position)e.nextElement();
            // draw a from (x, y) to b (x, y) if both points are reachable.
            if (a.Z > 0 && b.Z > 0) {
                g.drawLine((int)a.X*scaledim/60000 + dimension/2 , (int)a.Y*scaledim/-60000 + dimension/2,
                           (int)b.X*scaledim/60000 + dimension/2 , (int)b.Y*scaledim/-60000 + dimension/2
                           );
            }
        }
    }

    /**
     * Scanline fill: for each row, every front-side segment spanning the row gives one crossing
     * with a direction, and the sorted crossings are walked with a nesting counter to decide which
     * spans to draw.
     */
    private void drawFilledCurve(Curve c, Graphics g) {
        if (c.isLand) {
            g.setColor(Color.red);
        } else {
            g.setColor(Color.cyan);
        }
        // lets look at a horizontal line through the globe.
        for (int i = 0; i < dimension; i++) {
            // find the minimum and maximum values of x for the perimeter line of this curve on this scanline
            // if there aren't two values, then the curve isn't there!
            // Each segment crosses the row at most once.
            double crossings[] = new double[c.positions.size()];
            boolean direction[] = new boolean[c.positions.size()]; //true = up, false = down
            int items = 0;
            // Row to globe y: with dimension and scaledim 300, row 0 gives (0 - 150) * -200 =
            // 30000, the top.
            long y = (long)((i - dimension/2.0)* -60000.0/scaledim);
            Vector interested = new Vector();
            Enumeration e = c.positions.elements();
            Position b = (Position)e.nextElement();
            while (e.hasMoreElements()) {
                Position a = b; b = (Position)e.nextElement();
                // find the intersection points with this plane.
                if ((a.Z >= 0 && b.Z >= 0)
                    && (b.Y <= y || a.Y <= y)
                    && (b.Y >= y || a.Y >= y)
                    && a.Y != b.Y
                    ) {
                    // Segment qualifies when both ends have Z >= 0, the row lies between their Y
                    // values, and it is not horizontal (which would divide by zero). The stored
                    // value is minus the interpolated x: a=(0,0), b=(1000,1000), y=500 gives
                    // 1000*500/1000 - 1000 = -500 for x = 500, and the negative divisor below
                    // turns it back.
                    crossings[items] = (double)(b.X - a.X) * (b.Y - y) / (b.Y - a.Y)  - b.X;
                    direction[items] = a.Y > b.Y;
                    items++;
                }
            }
            if (items != 0) {
                //get sorting!
                sort(crossings, direction, items);
                // Checks ascending order; any out-of-order pair aborts the frame with a
                // RuntimeException.
                double last = crossings[0];
                for (int x = 1; x < items; x++) {
                    if (crossings[x] < last) {
                        throw new RuntimeException("Sort returned unsorted data");
                    }
                    last = crossings[x];
                }
                // Half-width of the globe at this row; the initial draw point is the right rim.
                double min = Math.sqrt(30000.0*30000.0 - y*y);
                int drawpoint = (int)min*scaledim/60000 + dimension/2;
                // Because stored values are negated x, ascending order walks the row from right to
                // left.
                int inout = 0;
                for (int x = 0; x < items; x++) {
                    if (direction[x] == true && inout > 0) {
                        // close existing line
                        g.drawLine(drawpoint, i, (int)crossings[x]*scaledim/-60000 + dimension/2, i);
                        inout--;
                    } else if (direction[x] == false && inout <= 0) {
                        // open new line
                        drawpoint = (int)crossings[x]*scaledim/-60000 + dimension/2;
                        inout++;
                    } else if (direction[x] == true && inout <= 0) {
                        // ignore rising edge
                        inout--;
                    } else if (direction[x] == false && inout > 0) {
                        // restart line
                        drawpoint = (int)crossings[x]*scaledim/-60000 + dimension/2;
                        inout++;
                    } else {
                        throw new RuntimeException("Uncovered case in big if ??");
                    }
                }
                // A span still open after the last crossing runs to the left rim.
                if (inout > 0) {
                    g.drawLine(drawpoint, i, (int)min*scaledim/-60000 + dimension/2, i);
                }
            }
        }
    }

    /**
     * Selection sort of the first items entries, swapping direction at the same indices so each
     * direction stays with its crossing.
     */
    private void sort(double crossings[], boolean direction[], int items) {
        for (int i = 0; i < items; i++) {
            int minat = i;
            for (int j = i+1; j < items; j++) {
                if (crossings[j] < crossings[minat]) {
                    minat = j;
                }
            }
            // swap elements i & minat
            double t = crossings[i];
            crossings[i] = crossings[minat];
            crossings[minat] = t;
            // swap direction elements as well
            boolean b = direction[i];
            direction[i] = direction[minat];
            direction[minat] = b;
        }
    }

    Color getColorPref(String parameter) {
        // Parses hex text: "FF8000" gives red 255, green 128, blue 0. A missing parameter makes
        // parseInt throw.
        int rgbval = Integer.parseInt(getParameter(parameter), 16);
        return new Color(rgbval);
    }

    /*
     * Control/Standard methods
     */

    public void start() {
        // Resumes threads suspended by stop or a click; threads not yet created or already
        // finished are skipped.
        if (renderThread != null && renderThread.isAlive())
            renderThread.resume();
        if (rotatorThread != null && rotatorThread.isAlive())
            rotatorThread.resume();
    }

    /**
     * The lock makes this wait for any frame in progress; the render thread can still be suspended
     * anywhere in loading.
     */
    public synchronized void stop() {
        if (renderThread != null && renderThread.isAlive())
            renderThread.suspend();
        if (rotatorThread != null && rotatorThread.isAlive())
            rotatorThread.suspend();
    }
    
    /**
     * Clearing the references leaves start nothing to resume afterwards.
     */
    public void destroy() {
        if (renderThread != null) {
            renderThread.stop();
            renderThread = null;
        }
        if (rotatorThread != null) {
            rotatorThread.stop();
            rotatorThread = null;
        }
    }
    
    public void showStatus(String status) {
       statusDisplay = status;
       super.showStatus(statusDisplay);
       // Once a frame exists, paint shows the image, so repainting for the text is only needed
       // before that.
       if (validBuffer == null) this.repaint();
    }

    public synchronized void mouseClick(MouseEvent e) {
        //Query the renderbuffer for an annotation.
        if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK) {
            // Right button: follows the link of the label under the pointer, if any.
            System.err.println("Mouse right-clicked... looking for point "+e.getPoint());
            // Searches the displayed frame's plane, not the one being built.
            URL u = (URL)displayedLabelPlane.getAnnotationFor(e.getPoint());
            if (u != null) {
                System.err.println("Going to "+u);
                if (target != null) {
                    getAppletContext().showDocument(u, target);
                } else {
                    getAppletContext().showDocument(u);
                }
            }
        } else if (e.isShiftDown()) {
            // The compound assignment truncates the double product back to an int.
            scaledim *= 1.2;
            // This redraw also applies the current centeredOn rotation.
            thread_paint();
        } else if (e.isControlDown()) {
            scaledim /= 1.2;
            thread_paint();
        } else {
            // Null when the click falls outside the disc.
            Point p = anglesofPoint(e.getPoint());
            System.err.println("Mouse clicked once... looking for point "+e.getPoint());
            if (p != null) {
                // The rotator stays suspended after a recentring click until start() resumes it.
                rotatorThread.suspend();
                // Negated angles rotate the clicked point to the centre: a click at longitude 20
                // gives a Y rotation of -20, bringing that meridian to x = 0.
                centeredOn = new LongLat(-1*p.x, -1*p.y);
                thread_paint();
                // Resetting means a later zoom click redraws without turning the globe again.
                centeredOn = new LongLat(0,0);
            }
        }
    }

    /** Given 2-d point on screen, calculate X and Y
     *  coordinates for globe, and then transform this to a longitude and latitude point,
     *  and return the result.
     */
    private Point anglesofPoint(Point where) {
        // Inverts the screen projection with integer arithmetic and returns whole degrees as
        // (longitude, latitude).
        double longitude,latitude;
        // convert the position of "where" into dimension coordinates.
        int x = where.x;
        int y = where.y;
        int X=0,Y=0;

        // With dimension and scaledim 300, a click at (225, 150) gives X = 15000, Y = 0, so
        // longitude asin(0.5) = 30 and latitude 0.
        Y = ((y - dimension/2) * -60000 / scaledim);
        X = ((x - dimension/2) * 60000 / scaledim);
        // Points on or beyond the 30000 radius are off the globe.
        if (Math.sqrt(Math.pow(X,2)+Math.pow(Y,2)) >= 100000*0.3) {
            return null;
        } else {
            latitude = Math.asin(Y/30000.0f);
            longitude = Math.asin(
                                  (X/30000.0f) /
                                  Math.cos(latitude)
                                  );
            // convert from radians to degrees
            latitude = latitude/(2.0*Math.PI) * 360.0;
            longitude = longitude/(2.0*Math.PI) * 360.0;
        }

        // asin keeps longitude within ±90, so only the front half can be picked.
        return new Point((int)(float)longitude, (int)(float)latitude);
    }

    
    
}// eof: klass Globe2
