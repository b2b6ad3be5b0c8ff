/*
 * Shuffles a Vector in place by swapping random pairs of positions, ten swaps per element.
 */
package talsaria.sort;

import java.util.Random;
import java.util.Vector;

public class VectorRandomiser {
    
    final public Random r = new Random();

    public void randomise(Vector v) {
	// An empty Vector runs no swaps, so the modulo below never divides by zero.
	for (int i = v.size() * 10; i > 0; i--) {
	    int ri0 = r.nextInt();
	    int ri1 = r.nextInt();
	    ri0 = ri0 < 0 ? -ri0 : ri0;
	    ri1 = ri1 < 0 ? -ri1 : ri1;
	    ri0 = ri0 % v.size();
	    ri1 = ri1 % v.size();
	    
	    Object o0 = v.elementAt(ri0);
	    v.setElementAt(v.elementAt(ri1), ri0);
	    v.setElementAt(o0, ri1);
	}
    }

}
