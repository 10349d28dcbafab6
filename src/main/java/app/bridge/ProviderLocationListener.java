/*
 * Relays location updates for one pending StarFinderSensors request, completing it with either a
 * location map or a LOCATION_DISABLED error.
 */
package app.bridge;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

import app.plugin.task.PluginCall;

public final class ProviderLocationListener implements LocationListener {
    public final StarFinderSensors owner;
    public final PluginCall session;

    public ProviderLocationListener(StarFinderSensors owner, PluginCall session) {
        this.owner = owner;
        this.session = session;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Ignore updates once this listener no longer serves the active request.
        if (owner.pendingCallback != session || owner.locationListener != this || !owner.running || owner.destroyed) {
            return;
        }

        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();

        // Updates rejected by isFreshLocation are ignored and the request keeps waiting; the flag
        // passed on tells toLocationMap whether the fix's timestamp precedes fixStartNanos.
        if (StarFinderSensors.isFreshLocation(location, elapsedRealtimeNanos)) {
            owner.finishPending(null, owner.toLocationMap(
                location,
                location.getElapsedRealtimeNanos() < owner.fixStartNanos,
                elapsedRealtimeNanos
            ));
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only session and listener identity are checked here, and the error is sent only when
        // isLocationEnabled also returns false, so the request stays pending while it still
        // returns true.
        if (owner.pendingCallback == session && owner.locationListener == this && !owner.isLocationEnabled()) {
            owner.finishPending("LOCATION_DISABLED", null);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
