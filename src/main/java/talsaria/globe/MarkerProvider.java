package talsaria.globe;

import java.net.URL;

/**
 * interface for something that returns a MarkerSet given a URL
 *
 */
public interface MarkerProvider {
    /**
     * Implementations decide how the URL is read and turned into a MarkerSet.
     */
    public MarkerSet get(URL url);
}
