/*
 * Receives location updates and integer provider status codes.
 */
package cn.valbetor.tiny;

import android.location.Location;

public interface TinyLocationListener {
    void onLocationUpdate(Location location);
    void onProviderStatus(int gpsStatus);
}
