package pook.picturesnearme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pook.picturesnearme.host.AppHost.*;

import android.widget.Gallery;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	/** The latitudes of the markers drawn with the selected icon. */
	static List<String> selectedMarkers(GoogleMap googleMap) {
		List<String> selected = new ArrayList<String>();
		for (Marker m : googleMap.getMarkers()) {
			if (m.getIcon().getResourceId() == R.drawable.blobselected) {
				selected.add(Double.toString(m.getPosition().latitude));
			}
		}
		return selected;
	}

	@Before
	public void launcher() throws Exception {
		prepare(52.2053, 0.1218);
		launch(StartActivity.class, null);
	}

	@Test
	public void photosNearMeFillTheGalleryAndTheMap() throws Exception {
		click("Photos near me");
		assertTrue(runUntil(() -> top() instanceof IndexMapView && server.calls("flickr.photos.getSizes") == 2, 20000));
		IndexMapView map = (IndexMapView) top();
		Gallery gallery = (Gallery) map.findViewById(R.id.gallery1);
		assertTrue(runUntil(() -> map(map).getMarkers().size() == 2 && gallery.getAdapter().getCount() == 2, 10000));

		assertEquals("52.2053", server.lastParams("flickr.photos.search").get("lat"));
		GoogleMap googleMap = map(map);
		assertEquals("[" + Double.parseDouble(map.flickr.FlickrPhotos.Get(0).latitude) + "]", selectedMarkers(googleMap).toString());
		assertEquals(52.2053, googleMap.getCameraPosition().target.latitude, 0.001);
		assertTrue(!map.pdialog.isShowing());
	}
}
