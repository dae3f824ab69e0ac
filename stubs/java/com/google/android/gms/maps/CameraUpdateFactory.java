// Plain stand-in for Google Maps' CameraUpdateFactory under Robolectric (Google Maps is a renderer, not rebuilt here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	/** Centres on the bounds; the zoom is a rough fit of the longitude span (padding ignored). */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		double span = bounds.northeast.longitude - bounds.southwest.longitude;
		if (span < 0) span += 360;
		float zoom = 21f;
		if (span > 0) {
			zoom = (float) (Math.log(360 / span) / Math.log(2));
			zoom = Math.max(2f, Math.min(21f, zoom));
		}
		return new CameraUpdate(bounds.getCenter(), zoom);
	}

	/** Moves the target, zoom unchanged. */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, null);
	}
}
