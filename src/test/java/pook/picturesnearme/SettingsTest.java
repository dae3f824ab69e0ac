package pook.picturesnearme;

import static org.junit.Assert.*;
import static pook.picturesnearme.host.AppHost.*;

import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pook.picturesnearme.support.ImageDownloader;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void launcher() throws Exception {
		// prepare() must come before launch() so the activity finds a cleared stack and a GPS fix
		// already in place.
		prepare(52.2053, 0.1218);
		launch(StartActivity.class, null);
	}

	static void openSettings() throws Exception {
		click("Settings");
		// The click only records the intent that the launcher starts; runUntil pumps the main
		// looper and launches that activity, so without the wait the top stays on the launcher.
		assertTrue(runUntil(() -> top() instanceof SettingsActivity, 20000));
	}

	static SeekBar bar(int id) {
		return top().findViewById(id);
	}

	static String text(int id) {
		return ((TextView) top().findViewById(id)).getText().toString();
	}

	static Spinner sort() {
		return top().findViewById(R.id.flickrSearch);
	}

	static void choose(int radius, int age, int sort) {
		bar(R.id.seekBar1).setProgress(radius);
		bar(R.id.seekBar2).setProgress(age);
		sort().setSelection(sort);
	}

	/** The params of the search that "Photos near me" sends next. */
	static Map<String, String> search() throws Exception {
		// The previous map is kept so that the wait below ends only when lastParams hands back a
		// different object, not merely equal content.
		Map<String, String> before = server.lastParams("flickr.photos.search");
		click("Photos near me");
		assertTrue(runUntil(() -> server.lastParams("flickr.photos.search") != before, 20000));
		return server.lastParams("flickr.photos.search");
	}

	@Test
	public void settingsAreSavedShownAgainAndUsedByTheNextSearch() throws Exception {
		openSettings();
		assertEquals(7, sort().getCount());
		// Radius 12, age 2 and sort index 3 come back below as "12 km", a min_upload_date about 2
		// × 365 = 730 days ago, and "date-taken-asc".
		choose(12, 2, 3);
		((CheckBox) top().findViewById(R.id.chkScreenLock)).setChecked(true);
		// back() finishes and destroys this activity, and the reopened screen is a new instance,
		// so what it shows can only come from saved settings.
		back();
		openSettings();
		assertEquals(12, bar(R.id.seekBar1).getProgress());
		assertEquals("12 km", text(R.id.kmHint));
		assertEquals(2, bar(R.id.seekBar2).getProgress());
		assertEquals("2 years", text(R.id.txtAgeHint));
		assertEquals(3, sort().getSelectedItemPosition());
		assertTrue(((CheckBox) top().findViewById(R.id.chkScreenLock)).isChecked());
		back();

		Map<String, String> p = search();
		assertEquals("12", p.get("radius"));
		assertEquals("date-taken-asc", p.get("sort"));
		long minDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(p.get("min_upload_date")).getTime();
		// 730 × 86,400,000 ms is two years; the 7,200,000 ms (two hour) delta absorbs the gap
		// between when the app computed the date and now.
		assertEquals(System.currentTimeMillis() - 730 * 86400000L, minDate, 7200000);
	}

	@Test
	public void zeroBecomesOneAndDistanceSortSendsNoSort() throws Exception {
		openSettings();
		// Setting both bars to 0 is expected to leave them at 1, and spinner index 0 to send no
		// sort parameter at all.
		choose(0, 0, 0);
		assertEquals(1, bar(R.id.seekBar1).getProgress());
		assertEquals("1 km", text(R.id.kmHint));
		assertEquals(1, bar(R.id.seekBar2).getProgress());
		assertEquals("1 years", text(R.id.txtAgeHint));
		back();
		Map<String, String> p = search();
		assertEquals("1", p.get("radius"));
		assertFalse(p.containsKey("sort"));
	}

	/** The folder's size now: thumbnails of an earlier test's search may still land in it. */
	static long kb(File dir) {
		// Only the folder's own files are summed, not subfolders, and the integer division floors:
		// the 3000-byte file alone gives 3000 / 1024 = 2.
		long bytes = 0;
		for (File f : dir.listFiles()) {
			bytes += f.length();
		}
		return bytes / 1024;
	}

	@Test
	public void deletingTheCacheAsksFirst() throws Exception {
		File dir = ImageDownloader.getCacheDirectory(RuntimeEnvironment.getApplication());
		File cached = new File(dir, "a.jpg");
		// 3000 bytes are enough to make the shown size at least 2 Kb, which the next check relies
		// on.
		Files.write(cached.toPath(), new byte[3000]);
		openSettings();
		assertEquals(dir + " (" + kb(dir) + "Kb)", text(R.id.lblCacheDir));
		assertTrue(kb(dir) >= 2);
		click("Delete cache");
		// click() searches the open dialog before the activity, so this hits the dialog's button.
		click("No");
		assertTrue(runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 20000));
		assertTrue(cached.exists());
		click("Delete cache");
		click("Yes");
		// The label is compared with the folder's size recomputed on each poll, since other files
		// may still arrive while the delete finishes.
		assertTrue(runUntil(() -> !cached.exists() && text(R.id.lblCacheDir).equals(dir + " (" + kb(dir) + "Kb)"), 20000));
	}
}
