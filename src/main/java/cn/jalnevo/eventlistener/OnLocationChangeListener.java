package cn.jalnevo.eventlistener;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * 位置更新被监听，自定义监听对象
 */
public abstract class OnLocationChangeListener {

    /**
     * 位置更新监听器
     */
    private LocationListener gpsLocationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
        public void onLocationChanged(Location location) {
            Log.d("OnLocationChangeListener", "gps location changed");
            OnLocationChangeListener.this.onLocationChanged(location);
        }
    };

    /**
     * 位置更新监听器
     */
    private LocationListener networkLocationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
        public void onLocationChanged(Location location) {
            Log.d("OnLocationChangeListener", "network location changed");
            // Network fixes are passed on only while GPS is disabled or has no fix yet. GPS fixes
            // are always passed on.
            if (willUseNetworkLocation()) {
                OnLocationChangeListener.this.onLocationChanged(location);
            }
        }
    };

    /**
     * GPS状态监听器
     */
    private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            // Satellite-status events repeat during tracking. Skipping them keeps the last
            // started, stopped or first-fix event, which is what willUseNetworkLocation checks.
            if (GpsStatus.GPS_EVENT_SATELLITE_STATUS != event) {
                // gpsStatus starts at 0, which is not GPS_EVENT_FIRST_FIX, so network fixes are
                // used until GPS reports a fix.
                gpsStatus = event;
            }
        }
    };

    /**
     * 定位管理对象
     */
    private LocationManager locationManager;

    /**
     *GPS状态
     */
    private int gpsStatus;

    /**
     * Minimum time interval for location updates
     */
    private final int GPS_UPDATE_INTERVAL_TIME = 0;

    /**
     * Minimum distance for location updates
     */
    private final int GPS_UPDATE_INTERVAL_METER = 0;

    public static final String DEFAULT_DATUM = "WGS84";

    /**
     * Only the LocationManager is obtained here. Nothing is registered until startLocationUpdate.
     */
    public OnLocationChangeListener(Context context) {
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Register gps & network location providers.
     */
    public void startLocationUpdate() {
        Log.d("THETA LOG", "startLocationUpdate");

        // Register GPS status change listener
        locationManager.addGpsStatusListener(gpsStatusListener);

        // Providers are checked only at this point; one enabled later is not picked up until this
        // method runs again. A zero interval and distance pass on every update the provider
        // delivers. Without location permission these calls throw SecurityException.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Log.d("OnLocationChangeListener", "GPS is enabled");
            // Register gps location providers.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, GPS_UPDATE_INTERVAL_TIME,
                    GPS_UPDATE_INTERVAL_METER, gpsLocationListener);
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Log.d("OnLocationChangeListener", "Network location is enabled");
            // Register network location providers.
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, GPS_UPDATE_INTERVAL_TIME,
                    GPS_UPDATE_INTERVAL_METER, networkLocationListener);
        }
    }

    /**
     * Unregister gps & network location providers.
     */
    public void stopLocationUpdate() {
        // Removes all three registrations, including those for providers that were disabled at
        // start.
        Log.d("THETA LOG", "stopLocationUpdate");

        // Unregister GPS location providers.
        locationManager.removeUpdates(gpsLocationListener);

        // Unregister Network location providers.
        locationManager.removeUpdates(networkLocationListener);

        // Unregister GPS status change listener
        locationManager.removeGpsStatusListener(gpsStatusListener);
    }

    /**
     * Whether use Network location or not.
     * Use Network location while GPS has no fix (last status is not GPS_EVENT_FIRST_FIX).
     *
     * @return true(use network), false(not use network)
     */
    private boolean willUseNetworkLocation() {
        // In case that GPS is not enabled,
        // or GPS has no fix, use Network location.
        return !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                GpsStatus.GPS_EVENT_FIRST_FIX != gpsStatus;
    }

    /**
     * Updates arrive on the Looper of the thread that called startLocationUpdate.
     */
    public abstract void onLocationChanged(Location location);
}
