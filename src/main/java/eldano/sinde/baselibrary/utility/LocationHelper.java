/*
 * Tracks the device location through LocationManager as a single process-wide instance.
 * startLocation subscribes this object to every enabled provider on the main looper and at once
 * reports the newest last known fix, or -1/-1 if there is none. Each later fix goes through
 * onLocationChanged, which may add a Geocoder address before fanning out to the registered
 * callbacks. The withAddress flag is shared state, set by the most recent startLocation call.
 */
package eldano.sinde.baselibrary.utility;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reports the device location from the GPS and network providers to its listeners on the main
 * thread until stopLocation.
 */
public class LocationHelper implements LocationListener {

    private static LocationHelper instance;
    private final Context context;
    private final LocationManager locationManager;
    private final List<LocationCallback> listeners = new ArrayList<>();
    private boolean withAddress = false;

    private LocationHelper(Context context) {
        // Keeping only the application context means the singleton never holds on to the caller's
        // Context, such as an Activity.
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationHelper getInstance(Context context) {
        if (instance == null)
            instance = new LocationHelper(context);
        return instance;
    }

    public void addListener(LocationCallback callback) {
        // Adding the same callback twice is ignored, so it is notified once per fix.
        if (!listeners.contains(callback))
            listeners.add(callback);
    }

    /**
     * @param withAddress     also look the address up (Geocoder) for each fix
     * @param intervalSeconds least time between updates
     */
    public void startLocation(boolean withAddress, int intervalSeconds) {
        this.withAddress = withAddress;
        Location last = null;
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!locationManager.isProviderEnabled(provider))
                    continue;
                // The long multiply keeps large intervals from overflowing int; 3,000,000 s, for
                // example, would exceed it. Distance 0 means updates are not filtered by movement.
                locationManager.requestLocationUpdates(provider, intervalSeconds * 1000L, 0, this, Looper.getMainLooper());
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the newest of the providers' cached fixes by timestamp, so a stale GPS fix
                // loses to a newer network one.
                if (location != null && (last == null || location.getTime() > last.getTime()))
                    last = location;
            }
        } catch (SecurityException e) {
            // When a permission is missing the request fails here, but the code below still
            // reports. Listeners therefore always hear back once per startLocation.
            e.printStackTrace();
        }
        if (last != null)
            onLocationChanged(last);
        else
            notifyListeners(-1, -1, null);
    }

    public void stopLocation() {
        // Unsubscribes from every provider. The listeners and the withAddress flag remain, so a
        // later startLocation reports to the same callbacks.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        String address = null;
        // The lookup is synchronous on the delivering thread, which is the main looper for
        // subscribed updates. An IOException leaves address null.
        if (withAddress && Geocoder.isPresent()) {
            try {
                List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (list != null && !list.isEmpty())
                    address = list.get(0).getAddressLine(0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        notifyListeners(location.getLatitude(), location.getLongitude(), address);
    }

    private void notifyListeners(double lat, double lng, String address) {
        // Iterating a copy lets a callback call addListener during delivery without breaking the
        // loop.
        for (LocationCallback callback : new ArrayList<>(listeners))
            callback.onLocation(lat, lng, address);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
