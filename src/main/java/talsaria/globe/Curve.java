package talsaria.globe;

import java.util.Vector;

/**
 * Contains the positions needed to draw one coast outline.
 */

public class Curve {
/** Each element is a Position holding 3D coordinates, as read by CurveCompiler. */
Vector positions = new Vector();
/** Fortunately, our source data tell us whether the land or the sea is to one side. */
boolean isLand;
}//end Curve
