// Plain stand-in for Google Maps' LatLngBounds under Robolectric (Google Maps is a renderer, not rebuilt here).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public LatLng getCenter() {
		double lat = (southwest.latitude + northeast.latitude) / 2;
		double west = southwest.longitude;
		double east = northeast.longitude;
		// Bounds crossing the 180th meridian have east < west.
		if (east < west) east += 360;
		double lng = (west + east) / 2;
		if (lng > 180) lng -= 360;
		return new LatLng(lat, lng);
	}
}
