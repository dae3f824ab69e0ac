/*
 * Robolectric tests starting from the launcher at a fixed fix. They cover near-me results on the
 * gallery and map, a repeat search served from the detail cache, place search through
 * LocationPicker, empty results, no network and an unreachable server. The static helpers
 * selectedMarkers, oldPhotosToo, loaded, toast and assertCamera are imported by MapBrowseTest too.
 * Each test begins with prepare and the launcher on top.
 */
package pook.picturesnearme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pook.picturesnearme.host.AppHost.*;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	/** The latitudes of the markers drawn with the selected icon. */
	static List<String> selectedMarkers(GoogleMap googleMap) {
		List<String> selected = new ArrayList<String>();
		for (Marker m : googleMap.getMarkers()) {
			// Latitudes are kept as Double.toString text, matching how the first test builds its
			// expected list.
			if (m.getIcon().getResourceId() == R.drawable.blobselected) {
				selected.add(Double.toString(m.getPosition().latitude));
			}
		}
		return selected;
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Age 20 years, so the counts don't depend on today's date. */
	static void oldPhotosToo() {
		app().getSharedPreferences(app().getString(R.string.PREFS_NAME), Context.MODE_PRIVATE).edit().putInt("age", 20).commit();
	}

	/** A map screen on top whose photos all have their markers. */
	static boolean loaded() {
		if (!(top() instanceof IndexMapView)) return false;
		IndexMapView m = (IndexMapView) top();
		int n = m.flickr.FlickrPhotos.Count();
		// The photo list, the marker collection and the gallery must all agree in count, and an
		// empty result never counts as loaded.
		return n > 0 && m.mapBlobCollection != null && m.mapBlobCollection.length() == n && m.imageGallery.getCount() == n;
	}

	static boolean toast(int res) {
		return app().getString(res).equals(ShadowToast.getTextOfLatestToast());
	}

	static void assertCamera(double lat, double lon) throws Exception {
		LatLng t = map(top()).getCameraPosition().target;
		// Each axis must be within 0.005 degrees of the expected value.
		assertEquals(lat, t.latitude, 0.005);
		assertEquals(lon, t.longitude, 0.005);
	}

	@Before
	public void launcher() throws Exception {
		prepare(52.2053, 0.1218);
		launch(StartActivity.class, null);
	}

	@Test
	public void photosNearMeFillTheGalleryAndTheMap() throws Exception {
		int sizes = server.calls("flickr.photos.getSizes");
		click("Photos near me");
		// At this fix with the default age limit there are two photos, each bringing one getSizes
		// call.
		assertTrue(runUntil(() -> top() instanceof IndexMapView && server.calls("flickr.photos.getSizes") == sizes + 2, 20000));
		IndexMapView map = (IndexMapView) top();
		Gallery gallery = (Gallery) map.findViewById(R.id.gallery1);
		// the two photos and the device's pin
		assertTrue(runUntil(() -> map(map).getMarkers().size() == 3 && gallery.getAdapter().getCount() == 2, 10000));
		// Exactly one of the three markers is the device pin.
		assertEquals(1, map(map).getMarkers().stream().filter(m -> m.getIcon().getResourceId() == R.drawable.pinman).count());

		assertEquals("52.2053", server.lastParams("flickr.photos.search").get("lat"));
		GoogleMap googleMap = map(map);
		// On arrival only the first photo's marker carries the selected icon.
		assertEquals("[" + Double.parseDouble(map.flickr.FlickrPhotos.Get(0).latitude) + "]", selectedMarkers(googleMap).toString());
		assertEquals(52.2053, googleMap.getCameraPosition().target.latitude, 0.001);
		assertTrue(!map.pdialog.isShowing());

		back();
		// A filter of punts is sent as the text -punts and leaves one photo.
		app().getSharedPreferences(app().getString(R.string.PREFS_NAME), Context.MODE_PRIVATE).edit().putString("filter", "punts").commit();
		click("Photos near me");
		assertTrue(runUntil(() -> loaded(), 20000));
		assertEquals("-punts", server.lastParams("flickr.photos.search").get("text"));
		assertEquals(1, ((IndexMapView) top()).flickr.FlickrPhotos.Count());
		assertEquals("Mathematical Bridge", ((IndexMapView) top()).flickr.FlickrPhotos.Get(0).title);
	}

	@Test
	public void theSameSearchAgainTakesDetailsFromTheCacheOnANewMapScreen() throws Exception {
		oldPhotosToo();
		click("Photos near me");
		assertTrue(runUntil(() -> loaded(), 20000));
		IndexMapView first = (IndexMapView) top();
		// Call counts after the first search; the second map screen must add no getInfo or
		// getSizes calls.
		int n = first.imageGallery.getCount(), info = server.calls("flickr.photos.getInfo"), sizes = server.calls("flickr.photos.getSizes");
		back();
		click("Photos near me");
		assertTrue(runUntil(() -> loaded(), 20000));
		assertEquals(n, ((IndexMapView) top()).imageGallery.getCount());
		assertEquals(info, server.calls("flickr.photos.getInfo"));
		assertEquals(sizes, server.calls("flickr.photos.getSizes"));
	}

	@Test
	public void placeSearchListsPlacesAndSearchesAroundTheChosenOne() throws Exception {
		oldPhotosToo();
		// first returns the first EditText in the launcher's view tree.
		EditText place = first(top().getWindow().getDecorView(), EditText.class);
		place.setText("Atlantis");
		click("Search");
		// A place with no matches shows the toast and stays on the launcher.
		assertTrue(runUntil(() -> toast(R.string.noplaces), 20000));
		assertTrue(top() instanceof StartActivity);

		place.setText("Cambridge");
		click("Search");
		assertTrue(runUntil(() -> top() instanceof LocationPicker, 20000));
		AdapterView<?> rows = first(top().getWindow().getDecorView(), AdapterView.class);
		assertEquals("Cambridge, Cambridgeshire (GB)", rows.getItemAtPosition(0).toString());
		assertEquals("Cambridge, Middlesex County (US)", rows.getItemAtPosition(1).toString());
		// Row 1 is the US place, so its coordinates become the search centre.
		pick(1);
		assertTrue(runUntil(() -> loaded(), 20000));
		assertEquals("42.3751", server.lastParams("flickr.photos.search").get("lat"));
		assertEquals("-71.10561", server.lastParams("flickr.photos.search").get("lon"));
		assertCamera(42.3751, -71.10561);

		// a search after a pan leaves the camera where the user panned it
		int searches = server.calls("flickr.photos.search");
		// A pan far from the picked place starts a new search by itself.
		map(top()).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(42.36, -71.03)));
		assertTrue(runUntil(() -> server.calls("flickr.photos.search") == searches + 1 && loaded(), 20000));
		assertCamera(42.36, -71.03);
		// Zoom goes back to the picked place, not to the panned centre.
		click("Zoom");
		assertCamera(42.3751, -71.10561);
	}

	@Test
	public void emptySearchDialogStaysOnItsScreenAndNoNetworkMakesNoSearch() throws Exception {
		oldPhotosToo();
		// At this fix the search finds no photos, so the no-photos dialog shows.
		setDeviceLocation(-23.698, 133.880);
		click("Photos near me");
		String npf = app().getString(R.string.npfText);
		assertTrue(runUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && find(d.getWindow().getDecorView(), npf) != null;
		}, 20000));
		// a tap on the device's pin with no photo markers selects nothing
		GoogleMap empty = map(top());
		assertEquals(R.drawable.pinman, empty.getMarkers().get(0).getIcon().getResourceId());
		// clickMarker returns true: the tap is consumed even though there is no photo to select.
		assertTrue(empty.clickMarker(empty.getMarkers().get(0)));
		back();
		setDeviceLocation(52.2053, 0.1218);
		click("Photos near me");
		assertTrue(runUntil(() -> loaded(), 20000));
		// A later search that finds photos leaves the latest dialog closed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		back();

		int searches = server.calls("flickr.photos.search");
		// With no active network, Photos near me shows the no-network toast and no search reaches
		// the server.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click("Photos near me");
		assertTrue(runUntil(() -> toast(R.string.nonet), 5000));
		// Waits a further 500 ms so that a late search would still be counted.
		settle(500);
		assertEquals(searches, server.calls("flickr.photos.search"));
	}

	@Test
	public void serverDownClosesTheProgressAndTellsTheUser() throws Exception {
		// Opening port 0 and closing it again gives a local port that nothing listens on, so the
		// connection is refused.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		app().getSharedPreferences(app().getString(R.string.PREFS_NAME), Context.MODE_PRIVATE).edit()
				.putString("flickrRestURL", "http://127.0.0.1:" + port + "/services/rest/").commit();
		click("Photos near me");
		assertTrue(runUntil(() -> toast(R.string.netfubar), 20000));
		// The progress dialog is closed even though the search failed.
		assertFalse(((IndexMapView) top()).pdialog.isShowing());
	}
}
