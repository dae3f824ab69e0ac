/*
 * Computes the point reached by travelling d km from a start point along an initial bearing in
 * degrees. It uses the great-circle destination formula on a sphere of radius 6371 km, and returns
 * null if the calculation throws.
 */
package pook.picturesnearme.support;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

public class GetLatLngByDistanceAndBearing {

	private static double toRad(double deg) {
		return deg * Math.PI / 180.0;
	}

	private static double toDeg(double rad) {
		return rad * 180.0 / Math.PI;
	}

	// d is in KM
	public static com.google.android.gms.maps.model.LatLng destinationPoint(
			LatLng latLng, double brng, double d) {
		com.google.android.gms.maps.model.LatLng p2 = null;

		try {
			brng = toRad(brng);
			double lat1 = toRad(latLng.latitude);
			double lon1 = toRad(latLng.longitude);

			double R = 6371; // earth's mean radius in km
			// d / R is the angular distance in radians. Example: starting at 0,0 with bearing 90
			// and d = 111.195, d / R is about 0.01745 rad, which is 1 degree, so lat2 = 0 and lon2
			// = 1 degree.
			double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d / R)
					+ Math.cos(lat1) * Math.sin(d / R) * Math.cos(brng));
			// atan2 gives the longitude change, which depends on both the start latitude and the
			// new latitude.
			double lon2 = lon1
					+ Math.atan2(Math.sin(brng) * Math.sin(d / R)
							* Math.cos(lat1), Math.cos(d / R) - Math.sin(lat1)
							* Math.sin(lat2));
			p2 = new com.google.android.gms.maps.model.LatLng(toDeg(lat2),
					toDeg(lon2));
		} catch (Exception ex) {
			Log.e("PicturesNearMe", "LatLng convert failed");
			ex.printStackTrace();
		}
		return p2;
	}

}
