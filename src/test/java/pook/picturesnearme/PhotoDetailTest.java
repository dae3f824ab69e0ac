/*
 * Robolectric tests of the photo detail screen reached from the map screen's gallery. They check
 * the header, description, chosen image size, address and distance lines, page switching by fling
 * and by buttons, and the wake lock. They also check that the map type is kept between visits, the
 * Flickr, Navigate and Share intents, saving to Pictures, and the full-screen pan and pinch view.
 * Each test starts with Photos near me at a fixed fix, with a 30-year age limit and keep-screen-on
 * set. open waits for the thumbnails, picks a photo by title, then waits for its image, its map
 * markers and a closed progress dialog.
 */
package pook.picturesnearme;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pook.picturesnearme.host.AppHost.*;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import pook.picturesnearme.flickr.FlickrPhotoCollection;
import pook.picturesnearme.support.ImageDownloader;
import pook.picturesnearme.support.ZoomImageView;

@RunWith(RobolectricTestRunner.class)
public class PhotoDetailTest {

	static final String KINGS = "King's College Chapel at dusk";

	/** The device's geocoder, for a street name that the stand-in's places don't have: answers with found. */
	@Implements(Geocoder.class)
	public static class Geo {
		/**
		 * Static, so it is shared across tests; only the test that installs this shadow fills it.
		 */
		static List<Address> found;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			return found;
		}
	}

	/**
	 * Builds a MotionEvent with one pointer per x,y pair and ids 0 to n-1. For example,
	 * touch(ACTION_MOVE, 100, 100, 250, 250) gives two pointers at those points. An odd trailing
	 * value is ignored.
	 */
	static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		int[] ids = new int[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			ids[i] = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, ids, pc, 0, 1, 1, 0, 0, 0, 0);
	}

	static Bitmap bitmap(ImageView v) {
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	static String text(PhotoDetailActivity d, int child) {
		// Child 0 of the detail view holds the header and child 1 the description, as the first
		// test asserts.
		return ((TextView) d.photoDetail.getChildAt(child)).getText().toString();
	}

	@Before
	public void gallery() throws Exception {
		nearMe(52.2053, 0.1218, 5);
	}

	void nearMe(double lat, double lon, int photos) throws Exception {
		prepare(lat, lon);
		Context c = RuntimeEnvironment.getApplication();
		// Age 30 and keepscreenon are written before launch, so the screens opened afterwards see
		// them.
		c.getSharedPreferences(c.getString(R.string.PREFS_NAME), Context.MODE_PRIVATE).edit().putInt("age", 30).putBoolean("keepscreenon", true).commit();
		launch(StartActivity.class, null);
		click("Photos near me");
		// the photos' markers and the device's pin
		assertTrue(runUntil(() -> top() instanceof IndexMapView && map(top()).getMarkers().size() == photos + 1, 20000));
	}

	/** Taps the photo in the gallery once all thumbnails are in; waits for its image and map. */
	PhotoDetailActivity open(String title) throws Exception {
		return open(title, 2);
	}

	/** The same, waiting for the given number of markers on its map. */
	PhotoDetailActivity open(String title, int markers) throws Exception {
		FlickrPhotoCollection photos = ((IndexMapView) top()).flickr.FlickrPhotos;
		// Waits until every photo has a thumbnail before tapping.
		assertTrue(runUntil(() -> { for (int i = 0; i < photos.Count(); i++) if (photos.Get(i).thumbnail == null) return false; return true; }, 20000));
		// Linear search by title. A title that is not in the collection runs past the end and
		// throws.
		int i = 0;
		while (!photos.Get(i).title.equals(title)) i++;
		pick(i);
		assertTrue(runUntil(() -> top() instanceof PhotoDetailActivity, 20000));
		PhotoDetailActivity d = (PhotoDetailActivity) top();
		// markers defaults to 2, the photo and the device pin, and is 1 when there is no device
		// fix.
		assertTrue(runUntil(() -> !d.pdialog.isShowing() && d.photoDetail.mImageView.getDrawable() != null
				&& d.googleMap != null && d.googleMap.getMarkers().size() == markers, 20000));
		// Confirms that the dialog seen closed is the latest one shown, not an earlier one.
		assertSame(d.pdialog, ShadowDialog.getLatestDialog());
		return d;
	}

	Intent tap(String label) throws Exception {
		// Counts the outside intents before the click, so the intent returned is the one this
		// click produced.
		int n = outsideIntents.size();
		click(label);
		assertTrue(runUntil(() -> outsideIntents.size() > n, 5000));
		return outsideIntents.get(n);
	}

	@Test
	public void detailsShowHeaderDescriptionAndTheBestSizeImage() throws Exception {
		PhotoDetailActivity d = open(KINGS);
		assertEquals(KINGS, text(d, 0));
		assertEquals("Taken from the Backs just after sunset.", text(d, 1));
		// the 470 px screen takes the 500 px size of the 3000x4000 photo
		assertEquals(375, bitmap(d.photoDetail.mImageView).getWidth());
		assertEquals(500, bitmap(d.photoDetail.mImageView).getHeight());
		assertEquals("Near Cambridge", d.mapAddress.getText().toString());
		assertEquals("384.0m W", d.mapDistance.getText().toString());
		back();
		d = open("Market Square on a Saturday");
		assertEquals("Market Square on a Saturday by Anna Pryor", text(d, 0));
		back();
		// Two backs leave both the detail screen and the map screen before a second search at a
		// place with one photo.
		back();
		nearMe(51.18, -4.67, 1);
		d = open("Puffins on Lundy");
		// This photo's place yields no address, so the unknown-location text is shown.
		assertEquals(d.getString(R.string.locunknown), d.mapAddress.getText().toString());

		// with no fix yet the map page asks to wait for one and shows no distance
		back();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With the last GPS fix cleared, the map shows only the photo's marker, so open waits for
		// 1.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		d = open("Puffins on Lundy", 1);
		assertEquals(d.getString(R.string.waitgps), ShadowToast.getTextOfLatestToast());
		assertEquals("", d.mapDistance.getText().toString());
	}

	@Test
	@Config(shadows = Geo.class)
	public void swipesAndHeadersSwitchPagesAndTheMapPageKeepsTheScreenOn() throws Exception {
		// The geocoder answers with a street and a locality, and the address line joins them after
		// "Near".
		Geo.found = new ArrayList<Address>();
		Address a = new Address(Locale.UK);
		a.setThoroughfare("Coton Footpath");
		a.setLocality("Grantchester");
		Geo.found.add(a);
		PhotoDetailActivity d = open("Grantchester Meadows in the mist");
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// A fling from x 300 to x 50 with negative x velocity moves to the map page.
		d.onFling(touch(MotionEvent.ACTION_DOWN, 300, 200), touch(MotionEvent.ACTION_UP, 50, 200), -2000, 0);
		assertEquals(d.mapLayout, d.va.getCurrentView());
		// The map page holds the wake lock because keepscreenon was set in nearMe.
		assertTrue(lock.isHeld());
		Marker pin = null, photo = null;
		for (Marker m : d.googleMap.getMarkers()) {
			// The pin is found by its resource icon; the photo marker is the one whose icon
			// carries a bitmap.
			if (m.getIcon().getResourceId() == R.drawable.pinman) pin = m;
			else if (m.getIcon().getBitmap() != null) photo = m;
		}
		assertEquals(52.2053, pin.getPosition().latitude, 1e-9);
		assertEquals(52.183, photo.getPosition().latitude, 1e-9);
		assertEquals("3.04km SW", d.mapDistance.getText().toString());
		assertEquals("Near Coton Footpath, Grantchester", d.mapAddress.getText().toString());
		d.onFling(touch(MotionEvent.ACTION_DOWN, 50, 200), touch(MotionEvent.ACTION_UP, 300, 200), 2000, 0);
		assertEquals(d.photoDetail, d.va.getCurrentView());
		assertFalse(lock.isHeld());
		// Two taps on Map still leave the map page showing, so a second tap does not toggle back.
		click("Map");
		click("Map");
		assertEquals(d.mapLayout, d.va.getCurrentView());
		assertTrue(lock.isHeld());
		// Pausing the top activity releases the lock, and resuming takes it again while the map
		// page shows.
		stack.get(stack.size() - 1).pause();
		assertFalse(lock.isHeld());
		stack.get(stack.size() - 1).resume();
		assertTrue(lock.isHeld());
		click("Photo");
		assertEquals(d.photoDetail, d.va.getCurrentView());
		assertFalse(lock.isHeld());
	}

	@Test
	public void satelliteIsKeptAndFlickrNavigateShareAndDownloadWork() throws Exception {
		PhotoDetailActivity d = open(KINGS);
		click("Satellite");
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, d.googleMap.getMapType());
		back();
		d = open(KINGS);
		// The satellite type chosen on the earlier screen is in force on a freshly opened one.
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, d.googleMap.getMapType());
		click("Satellite");
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, d.googleMap.getMapType());

		Intent flickr = tap("Flickr");
		assertEquals(Intent.ACTION_VIEW, flickr.getAction());
		assertEquals("https://www.flickr.com/photos/27461093@N04/8731046215/", flickr.getDataString());
		assertEquals("google.navigation:q=52.20430,0.11640", tap("Navigate").getDataString());

		Intent chooser = tap("Share");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared copy is named from the title with the apostrophe dropped and .jpg added,
		// inside the image cache folder.
		File shared = new File(ImageDownloader.getCacheDirectory(d), "Kings College Chapel at dusk.jpg");
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.parse("file:///" + shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(shared.length() > 0);

		click("Download");
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PicturesNearMe");
		File saved = new File(dir, "Kings College Chapel at dusk.jpg");
		assertTrue(saved.length() > 0);
		// The saved file must also be handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.toString()));
		assertEquals(d.getString(R.string.imgsavedto) + " " + dir, ShadowToast.getTextOfLatestToast());

		// before the image has loaded
		d.photoDetail.mImageView.setImageDrawable(null);
		// With no drawable the save fails, and the error toast replaces the success toast.
		click("Download");
		assertEquals(d.getString(R.string.errsaving), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTapOnTheImageShowsTheFullImageToPanAndZoom() throws Exception {
		PhotoDetailActivity d = open(KINGS);
		// A single tap on the image opens the full image view, with the image URL in the url
		// extra.
		d.onSingleTapUp(touch(MotionEvent.ACTION_UP, 100, 100));
		assertTrue(runUntil(() -> top() instanceof PhotoView && ((PhotoView) top()).imageView.getDrawable() != null, 20000));
		PhotoView p = (PhotoView) top();
		assertEquals(server.baseUrl() + "/photos/8126/8731046215_7d02be45c9.jpg", p.getIntent().getStringExtra("url"));
		ZoomImageView z = p.imageView;
		assertEquals(500, bitmap(z).getHeight());
		z.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		z.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 70));
		// Dragging one finger from (100,100) to (60,70) scrolls by the opposite of the move: 40
		// right and 30 down.
		assertEquals(40, z.getScrollX());
		assertEquals(30, z.getScrollY());
		z.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 150, 150));
		z.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 150, 150));
		// No scale animation yet: the second finger has not moved and a short settle follows.
		assertNull(z.getAnimation());
		settle(200);
		z.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 250, 250));
		// Moving the second finger from (150,150) to (250,250) widens the pinch and starts a
		// ScaleAnimation.
		assertTrue(z.getAnimation() instanceof ScaleAnimation);
		// the first finger lifts after moving in the pinch; the other drags on from where it is
		z.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 80, 250, 250));
		z.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 80, 80, 250, 250));
		z.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 240, 245));
		// The remaining finger moves from (250,250) to (240,245), which adds 10 and 5 to the
		// earlier 40 and 30 and gives 50 and 35.
		assertEquals(50, z.getScrollX());
		assertEquals(35, z.getScrollY());
	}
}
