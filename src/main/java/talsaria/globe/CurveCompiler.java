package talsaria.globe;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

/**
 *  Reads a series of positions from a coastline file and converts them into Curves that
 * are simply lists of Positions for easy drawing into each tile.
 */
 
public class CurveCompiler {
public CurveCompiler() {} 

long totLen = 0;
long totSeg = 0;
/** Given a URL to a gzipped coastline file in flat format (3D coordinates, 
    respective of the underlying sphere) return a CurveSet. */
public CurveSet parse(URL url) throws IOException {

	CurveSet cs = new CurveSet();
	DataFileEnumeration dfe = new DataFileEnumeration(url, true);

	while (true) {
		
		Curve c = new Curve();
		int temp = dfe.nextInt();
		
		// a count of zero marks the end of the data
		if (temp == 0) {
			return cs;
		}
		
		int nPositions = temp;
		temp = dfe.nextInt();

		
		// Only a flag of exactly 1 marks land; any other value marks sea.
		if (temp == 1) {
			c.isLand = true;
		} else {
			c.isLand = false;
		}

		// The first position of each curve is absolute; every later triple is an offset from the
		// one before.
		long X = dfe.nextInt();
		long Y = dfe.nextInt();
		long Z = dfe.nextInt();

		Position p = new Position(X, Y, Z);
		c.positions.addElement(p);

		for (int i = 1; i < nPositions; i++) {

			long X1 = dfe.nextInt();
			long Y1 = dfe.nextInt();
			long Z1 = dfe.nextInt();

			// Offsets accumulate, e.g. start (100,0,0) plus offset (5,-2,0) gives (105,-2,0).
			X = X + X1;
			Y = Y + Y1;
			Z = Z + Z1;

			Position newP = new Position(X, Y, Z);
			c.positions.addElement(newP);
			totLen += Math.sqrt(X1*X1 + Y1*Y1 + Z1*Z1);
			totSeg++;
		}

		c.positions.addElement(new Position(X, Y, Z));
		// Appending the first position again closes the outline.
		c.positions.addElement(p);
		cs.curves.addElement(c);
	}
}
/** Remove points not farther than tol from the last kept point; the final point is always kept. */
public CurveSet optimise(CurveSet cSet, int tol) {
	
	long dX, dY, dZ;
	long dist;

	CurveSet newCS = new CurveSet();
	Enumeration e = cSet.curves.elements();
	
	while (e.hasMoreElements()) {

		Curve c = (Curve) e.nextElement();
		Curve newC = new Curve();
		newC.isLand = c.isLand;

		Enumeration e1 = c.positions.elements();
		// Curves from parse always hold at least three positions; an empty curve would throw here.
		Position lastPos = (Position) e1.nextElement();
		newC.positions.addElement(lastPos);

		while (e1.hasMoreElements()) {
			Position newPos = (Position) e1.nextElement();
			dX = newPos.X - lastPos.X;
			dY = newPos.Y - lastPos.Y;
			dZ = newPos.Z - lastPos.Z;
			//Dist = |(newPos.X,newPos.Y,newPos.Z) - (lastPos.X,lastPos.Y,lastPos.Z)|
			dist = (long) Math.sqrt(dX*dX+dY*dY+dZ*dZ);
			
			// Distance is from the last kept point: with tol 10 and steps of 6, every second point
			// survives.
			if ((dist > tol) || (!e1.hasMoreElements())) {
				newC.positions.addElement(newPos);
				lastPos = newPos;
			}
		}//next point

		newCS.curves.addElement(newC);
	}//next curve

	return newCS;
}//optimise

} //CurveCompiler
