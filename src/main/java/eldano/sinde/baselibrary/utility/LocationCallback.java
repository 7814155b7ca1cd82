/*
 * Receives each location fix from LocationHelper, with an optional address.
 */
package eldano.sinde.baselibrary.utility;

public interface LocationCallback {
    /**
     * lat and lng are -1 while there is no fix yet; address is null unless asked for and found.
     */
    void onLocation(double lat, double lng, String address);
}
