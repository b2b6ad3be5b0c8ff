/*
 * Holds the Curves that CurveCompiler reads from one coastline file, in order.
 */
package talsaria.globe;

import java.util.Vector;

public class CurveSet {
Vector curves = new Vector();
}//end CurveSet
