// Plain stand-in for Google Maps' Marker under Robolectric (Google Maps is a renderer, not rebuilt here).
package com.google.android.gms.maps.model;

import java.util.concurrent.atomic.AtomicInteger;

public final class Marker {
	private static final AtomicInteger nextId = new AtomicInteger();

	private final String id;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private boolean removed;

	/** Made by GoogleMap.addMarker; GoogleMap drops removed markers from its list. */
	public Marker(MarkerOptions options) {
		this.id = "m" + nextId.getAndIncrement();
		this.position = options.getPosition();
		this.icon = options.getIcon();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	/** Takes the marker off its map. */
	public void remove() {
		removed = true;
	}

	public boolean isRemoved() {
		return removed;
	}
}
