// Plain stand-in for Google Maps' CameraUpdate under Robolectric (Google Maps is a renderer, not rebuilt here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng target;
	private final Float zoom; // null keeps the current zoom

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	/** The camera position this update gives when applied to the current one. */
	public CameraPosition resultFrom(CameraPosition current) {
		return new CameraPosition(target, zoom != null ? zoom : current.zoom);
	}
}
