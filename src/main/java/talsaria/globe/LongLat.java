package talsaria.globe;

/** It's implementation is immutable to make things easy for ourselves, ie,
 *  you create a new LongLat, and once it's constructed, it's just fixed that way.
 *  This might be a little more expensive, but streamlines the using code a
 *  bit.
 */
public class LongLat {
    public final double longitude;
    public final double latitude;
    public final double long_sin,long_cos;
    public final double lat_sin,lat_cos;
    
    /**
     * Latitude is folded into -90..90, adding 180 to longitude at each fold. Longitude is then
     * wrapped into -180..180, e.g. (10, 100) becomes latitude 80, longitude 190, then -170.
     */
    public LongLat(double longitude, double latitude) {
        while (latitude > 90) {
            latitude = 180 - latitude;
            longitude += 180;
        }
        while (latitude < -90) {
            latitude = -180 - latitude;
            longitude += 180;
        }
        while (longitude < -180) {
            longitude += 360;
        }
        while (longitude > 180) {
            longitude -= 360;
        }
        this.longitude = longitude;
        this.latitude = latitude;
        //Evaluate Sine & Cosine for the Longitude and Latitude because we'll
        //be using them alot.
        double longitude_radians = longitude/360d*2d*Math.PI;
        double latitude_radians = latitude/360d*2d*Math.PI;
        this.long_sin = Math.sin(longitude_radians);
        this.long_cos = Math.cos(longitude_radians);
        this.lat_sin = Math.sin(latitude_radians);
        this.lat_cos = Math.cos(latitude_radians);
    }

}
