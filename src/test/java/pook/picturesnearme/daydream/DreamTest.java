/*
 * Drives the Dream daydream through AppHost.startDream, which plays the system's part in attaching
 * and starting it. A @Before step first saves preferences that the dream reads: one second per
 * slide, an age of 50 and night mode on. One test follows a normal run, from the loading progress
 * bar to the two rotated PictureViews, then stops it and checks the timer is dead. Another test
 * shows that a search with no photos gives a message that keeps moving until stopping, while the
 * map screen beneath still gets search results. The last test shows that with no network the dream
 * only toasts.
 */
package pook.picturesnearme.daydream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pook.picturesnearme.host.AppHost.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pook.picturesnearme.IndexMapView;
import pook.picturesnearme.R;
import pook.picturesnearme.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class DreamTest {

	static Context app;

	@Before
	public void fastNightSlides() {
		app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the values are stored before any test starts the
		// dream.
		app.getSharedPreferences(app.getString(R.string.PREFS_NAME), Context.MODE_PRIVATE).edit().putInt("displaySeconds", 1).putInt("age", 50).putBoolean("nightMode", true).commit();
	}

	static Bitmap shown(PictureView view) {
		BitmapDrawable d = (BitmapDrawable) ((ImageView) view.getChildAt(0)).getDrawable();
		// Returns null while the image view has no drawable yet, so it can be polled inside
		// runUntil.
		return d == null ? null : d.getBitmap();
	}

	static int margin(TextView message) {
		// The top margin serves as the message's vertical position, which the moving-message test
		// watches.
		return ((LinearLayout.LayoutParams) message.getLayoutParams()).topMargin;
	}

	@Test
	public void photosNearbyLoadWithProgressThenShowAsShadedSlideshow() throws Exception {
		prepare(52.2053, 0.1218);
		int infos = server.calls("flickr.photos.getInfo");
		Dream dream = startDream();
		ProgressBar pb = dream.findViewById(R.id.pbLoading);
		assertTrue(runUntil(() -> dream.timer != null, 20000));
		int count = server.calls("flickr.photos.getInfo") - infos;
		assertTrue(count > 0);
		// Once loading is done, the bar's max and progress should both equal the number of getInfo
		// requests made.
		assertEquals(count, pb.getMax());
		assertEquals(count, pb.getProgress());

		PictureView a = dream.pictureView1, b = dream.pictureView2;
		assertTrue(runUntil(() -> shown(a) != null && shown(b) != null && (a.getRotation() != 0 || b.getRotation() != 0), 20000));
		for (PictureView v : new PictureView[] {a, b}) {
			// Medium (500 px) is nearest the 320x470 screen; shown at 2/3
			assertEquals(333, Math.max(shown(v).getWidth(), shown(v).getHeight()));
			// Each view's tilt stays within ±30 degrees either way.
			assertTrue(Math.abs(v.getRotation()) <= 30);
			assertEquals(2, v.getChildCount());
		}
		PictureView previous = dream.currentPicture == 1 ? a : b;
		assertSame(previous.FadeOut, previous.getAnimation());

		dream.onDreamingStopped();
		assertEquals(0, dream.mainview.getChildCount());
		// A cancelled java.util.Timer throws IllegalStateException on schedule, so this shows
		// stopping cancelled the timer.
		assertThrows(IllegalStateException.class, () -> dream.timer.schedule(new TimerTask() { public void run() {} }, 0));
	}

	@Test
	public void noPhotosShowAMovingMessageAndTheAppKeepsItsListeners() throws Exception {
		// A fix for which the search is expected to find no photos.
		prepare(-23.698, 133.880);
		launch(StartActivity.class, null);
		int searches = server.calls("flickr.photos.search");
		click("Photos near me");
		assertTrue(runUntil(() -> top() instanceof IndexMapView && server.calls("flickr.photos.search") > searches, 20000));
		settle(500);
		Dream dream = startDream();
		assertTrue(runUntil(() -> dream.findViewById(R.id.txtNoPics) != null, 20000));
		TextView message = dream.findViewById(R.id.txtNoPics);
		// A one-element array lets the lambdas read the latest margin, which a reassigned local
		// could not be.
		int[] top = {margin(message)};
		for (int i = 0; i < 2; i++) {
			assertTrue(runUntil(() -> margin(message) != top[0], 20000));
			top[0] = margin(message);
		}
		dream.onDreamingStopped();
		settle(200);
		int stopped = margin(message);
		// runUntil returning false means the margin stayed the same for the whole 2.5 s after
		// stopping.
		assertFalse(runUntil(() -> margin(message) != stopped, 2500));

		// the map screen that was open still gets the photos of a search, here the five around
		// Cambridge after a pan
		map(top()).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(52.2053, 0.1218)));
		// Polled because the search after the pan runs on background threads and its markers land
		// through the looper that runUntil runs.
		assertTrue(runUntil(() -> map(top()).getMarkers().size() == 5, 20000));
	}

	@Test
	public void noNetworkToastsAndDoesNotSearch() throws Exception {
		prepare(52.2053, 0.1218);
		// A null active network is how the shadow ConnectivityManager reports no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int searches = server.calls("flickr.photos.search");
		startDream();
		// Checked right after startDream, so the toast must be raised during onDreamingStarted
		// itself.
		assertEquals(app.getString(R.string.nonet), ShadowToast.getTextOfLatestToast());
		assertFalse(runUntil(() -> server.calls("flickr.photos.search") > searches, 2000));
	}
}
