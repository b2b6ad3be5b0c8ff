/*
 * Records the label rectangles placed in one frame, each with its annotation, in two parallel
 * lists filled together by allocate. New rectangles are tested for overlap against every earlier
 * one, and points are mapped back to annotations.
 */
package talsaria.globe;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

public class LabelPlane {

    private Vector allocated = new Vector();
    private Vector annotations = new Vector();

    public boolean checkAllocated(Rectangle r) {
        Enumeration e = allocated.elements();
        while (e.hasMoreElements()) {
            Rectangle s = (Rectangle) e.nextElement();
            if (s.intersects(r)) return true;
        }
        return false;
    }

    public Object getAnnotationFor(Point c) {
        // The first containing rectangle in placement order wins, even if its annotation is null.
        for (int i = 0; i < allocated.size() && i < annotations.size(); i++) {
            Rectangle r = (Rectangle)allocated.elementAt(i);
            if (annotations.elementAt(i) != null) {
                System.out.println("Checking: r="+r+" against p="+c);
            }
            if (r.contains(c)) {
                return annotations.elementAt(i);
            }
        }
        return null;
    }

    public void allocate(Rectangle r, Object metadata) {
        allocated.addElement(r);
        annotations.addElement(metadata);
    }

}// eof: klass LabelPlane
