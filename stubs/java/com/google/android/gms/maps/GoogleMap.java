// Plain stand-in for Google Maps' GoogleMap under Robolectric (Google Maps is a renderer, not rebuilt here).
// Nothing is drawn: it keeps the markers, camera, map type and padding, and calls the listeners.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private int mapType = MAP_TYPE_NORMAL;
	private int[] padding = new int[4];
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
	private OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;

	GoogleMap() {
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setPadding(int left, int top, int right, int bottom) {
		padding = new int[] { left, top, right, bottom };
	}

	/** left, top, right, bottom */
	public int[] getPadding() {
		return padding.clone();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/** Removes all markers. */
	public void clear() {
		for (Marker m : markers) {
			m.remove();
		}
		markers.clear();
	}

	/** The markers now on the map, in the order added. */
	public List<Marker> getMarkers() {
		markers.removeIf(Marker::isRemoved);
		return new ArrayList<Marker>(markers);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** Moves at once; the camera-change listener hears of it later, from the main looper. */
	public void moveCamera(CameraUpdate update) {
		final CameraPosition moved = update.resultFrom(cameraPosition);
		cameraPosition = moved;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(moved);
				}
			}
		});
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/** Acts as a tap on the marker: returns the listener's result, false when none is set. */
	public boolean clickMarker(Marker m) {
		if (markerClickListener == null) return false;
		return markerClickListener.onMarkerClick(m);
	}
}
