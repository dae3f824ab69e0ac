// A Robolectric shadow standing in for the device's geocoder service behind android.location.Geocoder.
// getFromLocation answers from stubs/data/places.tsv: the places within MAX_KM of the point, nearest
// first, each as an Address with its locality, admin area and country; none at all far from any place.
package pook.picturesnearme.host;

import static pook.picturesnearme.host.StandInServer.*;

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
	private static List<String[]> places;

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		if (places == null) {
			places = readTsv(new File("stubs/data/places.tsv"));
		}
		List<String[]> near = new ArrayList<String[]>();
		for (String[] place : places) {
			if (placeDistanceKm(latitude, longitude, place) <= MAX_KM) {
				near.add(place);
			}
		}
		near.sort(Comparator.comparingDouble(place -> placeDistanceKm(latitude, longitude, place)));
		List<Address> found = new ArrayList<Address>();
		for (String[] place : near.subList(0, Math.min(maxResults, near.size()))) {
			Address address = new Address(Locale.getDefault());
			address.setLocality(place[NAME]);
			address.setAdminArea(place[ADMIN1]);
			address.setCountryCode(place[CC]);
			address.setCountryName(place[COUNTRY]);
			address.setLatitude(Double.parseDouble(place[PLAT]));
			address.setLongitude(Double.parseDouble(place[PLNG]));
			found.add(address);
		}
		return found;
	}
}
