/*
 * Listener passed to requestSingleUpdate in TransportHelper.getLocationCoordinates. Every callback
 * is empty, so the location is read only through getLastKnownLocation.
 */
package ru.caldevel.transport;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class NoOpLocationListener implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
}
