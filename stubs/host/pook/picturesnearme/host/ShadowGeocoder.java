// A Robolectric shadow standing in for the device's geocoder service behind android.location.Geocoder.
// getFromLocation answers from stubs/data/places.tsv: the places within MAX_KM of the point, nearest
// first, each as an Address with its locality, admin area and country; none at all far from any place.
package pook.picturesnearme.host;

import android.location.Address;
import android.location.Geocoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocoder {

	static final double MAX_KM = 30;
	// places.tsv columns
	private static final int NAME = 1, ADMIN1 = 2, CC = 4, COUNTRY = 5, LAT = 6, LNG = 7;

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		List<String[]> near = new ArrayList<String[]>();
		for (String[] place : StandInServer.readTsv(new File("stubs/data/places.tsv"))) {
			if (distanceKm(latitude, longitude, place) <= MAX_KM) {
				near.add(place);
			}
		}
		near.sort(Comparator.comparingDouble(place -> distanceKm(latitude, longitude, place)));
		List<Address> found = new ArrayList<Address>();
		for (String[] place : near.subList(0, Math.min(maxResults, near.size()))) {
			Address address = new Address(Locale.getDefault());
			address.setLocality(place[NAME]);
			address.setAdminArea(place[ADMIN1]);
			address.setCountryCode(place[CC]);
			address.setCountryName(place[COUNTRY]);
			address.setLatitude(Double.parseDouble(place[LAT]));
			address.setLongitude(Double.parseDouble(place[LNG]));
			found.add(address);
		}
		return found;
	}

	private static double distanceKm(double lat, double lon, String[] place) {
		return StandInServer.haversine(lat, lon, Double.parseDouble(place[LAT]), Double.parseDouble(place[LNG]));
	}
}
