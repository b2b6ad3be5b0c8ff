package talsaria.globe;

public class Position {
    /**
     * Package-visible so code in talsaria.globe reads coordinates directly.
     */
    long X,Y,Z;
	
    public Position(long X, long Y, long Z) {
	this.X = X;
	this.Y = Y;
	this.Z = Z;
    }

}
