/*
 * Robolectric tests of the map screen opened by Photos near me at a fixed fix, with photos of any
 * age allowed. They cover gallery selection against marker icons, Zoom returning the camera,
 * Refresh searching again at the device fix, and the delayed search after a long pan. Setup waits
 * for at least three gallery items and keeps the activity and its GoogleMap for the tests. marker
 * looks markers up by icon resource and by photo coordinates.
 */
package pook.picturesnearme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pook.picturesnearme.SearchJobsTest.*;
import static pook.picturesnearme.host.AppHost.*;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapBrowseTest {

	IndexMapView a;
	GoogleMap g;

	/** The marker drawn with the icon, at photo i's place if i >= 0. */
	Marker marker(int i, int icon) {
		// Coordinates are compared exactly with the photo's parsed strings, so a marker matches
		// only when it was placed from those same values. A negative i matches any marker with the
		// icon, which is how the pin is found.
		for (Marker m : g.getMarkers()) {
			LatLng p = m.getPosition();
			if (icon == m.getIcon().getResourceId() && (i < 0 || p.latitude == Double.parseDouble(a.flickr.FlickrPhotos.Get(i).latitude)
					&& p.longitude == Double.parseDouble(a.flickr.FlickrPhotos.Get(i).longitude))) return m;
		}
		return null;
	}

	@Before
	public void photosNearMe() throws Exception {
		prepare(52.2053, 0.1218);
		oldPhotosToo();
		launch(StartActivity.class, null);
		click("Photos near me");
		// At least three photos are needed because the tests select index 2.
		assertTrue(runUntil(() -> loaded() && ((IndexMapView) top()).imageGallery.getCount() >= 3, 20000));
		a = (IndexMapView) top();
		g = map(a);
	}

	@Test
	public void selectionMovesTheSelectedIconAndMarkerTapsSelect() throws Exception {
		a.imageGallery.setSelection(2);
		// Selection takes effect later, so the test polls until photo 2 carries the selected icon
		// and photo 0 is back to the plain one.
		assertTrue(runUntil(() -> marker(2, R.drawable.blobselected) != null && marker(0, R.drawable.blob) != null, 5000));
		g.clickMarker(marker(1, R.drawable.blob));
		assertTrue(runUntil(() -> a.imageGallery.getSelectedItemPosition() == 1
				&& marker(1, R.drawable.blobselected) != null && marker(2, R.drawable.blob) != null, 5000));
	}

	@Test
	public void zoomBringsTheCameraBackToTheSearchCentre() throws Exception {
		g.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(52.23, 0.15)));
		click("Zoom");
		assertCamera(52.2053, 0.1218);
	}

	@Test
	public void refreshSearchesAtTheDeviceFixAndDrawsThePin() throws Exception {
		int searches = server.calls("flickr.photos.search");
		click("Refresh");
		assertTrue(runUntil(() -> server.calls("flickr.photos.search") == searches + 1 && loaded(), 20000));
		assertEquals("52.2053", server.lastParams("flickr.photos.search").get("lat"));
		Marker pin = marker(-1, R.drawable.pinman);
		assertEquals(new LatLng(52.2053, 0.1218), pin.getPosition());
		a.imageGallery.setSelection(2);
		// A tap on the device pin must leave the gallery selection at 2.
		g.clickMarker(pin);
		assertEquals(2, a.imageGallery.getSelectedItemPosition());
	}

	@Test
	public void panningFurtherThanTheRadiusSearchesTheNewCentreAfter3s() throws Exception {
		int searches = server.calls("flickr.photos.search");
		g.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(52.2200, 0.1218)));
		// A pan of 0.0147 degrees north waits past the 3 s delay and still starts no search.
		settle(3500);
		assertEquals(searches, server.calls("flickr.photos.search"));

		long start = System.currentTimeMillis();
		g.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(52.3990, 0.2620)));
		assertTrue(runUntil(() -> server.calls("flickr.photos.search") == searches + 1, 20000));
		// The search must not come before about 3 s. The bound of 2900 ms leaves 100 ms of slack
		// for timing.
		assertTrue(System.currentTimeMillis() - start >= 2900);
		// The sent values are the new centre written without trailing zeros: 52.3990 is sent as
		// 52.399.
		assertEquals("52.399", server.lastParams("flickr.photos.search").get("lat"));
		assertEquals("0.262", server.lastParams("flickr.photos.search").get("lon"));
		assertTrue(runUntil(() -> loaded(), 20000));
	}
}
