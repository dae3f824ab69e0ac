// The host's part of a run of the app under Robolectric, which stands in for the device here: it
// starts the stand-in server and points Flickr and GeoNames at it, gives the device a network and a
// location fix, starts the activities that the app asks for and hands back their results, and plays
// the system's part in starting the daydream. main() is the README's start: it opens the launcher
// and prints what the screen shows after each command typed on standard input.
package pook.picturesnearme.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import javaEventing.EventManager;

import org.geonames.WebService;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pook.picturesnearme.R;
import pook.picturesnearme.StartActivity;
import pook.picturesnearme.daydream.Dream;

public class AppHost {

	public static StandInServer server;
	/** The activities on screen, the top one last. */
	public static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** Intents the app started that no activity of its own answers (browser, navigation, share). */
	public static final List<Intent> outsideIntents = new ArrayList<Intent>();

	/**
	 * A fresh run: no activities or event listeners left from an earlier one, the app pointed at
	 * the stand-ins, and the device at the given fix.
	 */
	public static void prepare(double lat, double lon) throws Exception {
		EventManager.unregisterAllEventSubscriptions();
		stack.clear();
		outsideIntents.clear();
		pointAtStandIns();
		setDeviceLocation(lat, lon);
	}

	/** Starts the stand-in server once and points the app's Flickr and GeoNames at it. */
	public static void pointAtStandIns() throws Exception {
		if (server == null) {
			server = new StandInServer(new File("stubs/data"));
			server.start();
		}
		WebService.setGeoNamesServer(server.baseUrl());
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getString(R.string.PREFS_NAME), Context.MODE_PRIVATE).edit()
				.putString("flickrRestURL", server.baseUrl() + "/services/rest/")
				.putString("flickrPhotoURL", server.baseUrl() + "/photos/").commit();
	}

	/** The device's fix, as its GPS reports it. */
	public static void setDeviceLocation(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(10);
		loc.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, loc);
	}

	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		stack.add(controller);
		controller.setup();
		return controller.get();
	}

	/**
	 * Runs the main looper, its clock keeping pace with real time, until the condition holds or the
	 * time is up, starting the activities that the app asks for and closing finished ones on the
	 * way. Background threads run for real.
	 */
	public static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			followActivities();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	public static void settle(long millis) throws Exception {
		runUntil(() -> false, millis);
	}

	@SuppressWarnings("unchecked")
	static void followActivities() throws Exception {
		Activity top = top();
		if (top == null) {
			return;
		}
		if (top.isFinishing()) {
			back();
			return;
		}
		ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
		if (started == null) {
			return;
		}
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Intent intent = started.intent;
		if (Intent.ACTION_CHOOSER.equals(intent.getAction()) || intent.getComponent() == null) {
			outsideIntents.add(intent);
		} else {
			launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
			top().getIntent().putExtra("host.requestCode", started.requestCode);
		}
	}

	/** The back key: the top activity closes and the one below gets its result, if it asked for one. */
	public static void back() {
		ActivityController<? extends Activity> closing = stack.remove(stack.size() - 1);
		Activity closed = closing.get();
		if (!closed.isFinishing()) {
			closed.finish();
		}
		closing.pause().stop().destroy();
		if (!stack.isEmpty()) {
			int requestCode = closed.getIntent().getIntExtra("host.requestCode", -1);
			if (requestCode >= 0) {
				shadowOf(top()).callOnActivityResult(requestCode, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
			}
			stack.get(stack.size() - 1).restart().resume();
		}
	}

	/** The first view under root that shows the text (or is described by it), or null. */
	public static View find(View root, String text) {
		CharSequence shown = root instanceof TextView ? ((TextView) root).getText() : root.getContentDescription();
		if (shown != null && shown.toString().equalsIgnoreCase(text)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A tap on what shows the text: the open dialog first, then the top activity. */
	public static void click(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), text) : null;
		if (view == null) {
			view = find(top().getWindow().getDecorView(), text);
		}
		if (view.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
	}

	/** A tap on an item of the first list or gallery on screen. */
	public static void pick(int position) {
		AdapterView<?> list = first(top().getWindow().getDecorView(), AdapterView.class);
		View item = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(item, position, list.getItemIdAtPosition(position));
	}

	@SuppressWarnings("unchecked")
	public static <T> T first(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return (T) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = first(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The GoogleMap held in an activity's field. */
	public static GoogleMap map(Activity activity) throws Exception {
		Field f = activity.getClass().getDeclaredField("googleMap");
		f.setAccessible(true);
		return (GoogleMap) f.get(activity);
	}

	/**
	 * The system's part in starting a daydream, which Robolectric can't attach: the Dream gets an
	 * activity's window, is attached to it and starts dreaming.
	 */
	public static Dream startDream() throws Exception {
		Activity window = Robolectric.buildActivity(Activity.class).setup().get();
		Dream dream = Robolectric.buildService(Dream.class).create().get();
		Method onWindowCreated = android.service.dreams.DreamService.class.getDeclaredMethod("onWindowCreated", Window.class);
		onWindowCreated.setAccessible(true);
		onWindowCreated.invoke(dream, window.getWindow());
		dream.onAttachedToWindow();
		dream.onDreamingStarted();
		return dream;
	}

	/** What the screen shows, one line a view. */
	public static String screen(View root) {
		StringBuilder sb = new StringBuilder();
		describe(root, sb);
		return sb.toString();
	}

	private static void describe(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof EditText) {
			sb.append("<").append(((EditText) v).getText()).append(">   (").append(((EditText) v).getHint()).append(")\n");
		} else if (v instanceof CheckBox) {
			sb.append(((CheckBox) v).isChecked() ? "[x] " : "[ ] ").append(((CheckBox) v).getText()).append("\n");
		} else if (v instanceof android.widget.Button) {
			sb.append("[").append(((TextView) v).getText()).append("]\n");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append("\n");
		} else if (v instanceof ImageView && v.getContentDescription() != null) {
			sb.append("[").append(v.getContentDescription()).append("]\n");
		} else if (v instanceof ImageView && v.getParent() instanceof AdapterView) {
			sb.append("(thumbnail)\n");
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
			sb.append("(image ").append(b.getWidth()).append("x").append(b.getHeight()).append(", turned ")
					.append(((View) v.getParent()).getRotation()).append(" degrees)\n");
		} else if (v instanceof ProgressBar) {
			sb.append("progress ").append(((ProgressBar) v).getProgress()).append("/").append(((ProgressBar) v).getMax()).append("\n");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				describe(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	static void print() throws Exception {
		Activity top = top();
		System.out.println("==== " + top.getClass().getSimpleName());
		System.out.print(screen(top.getWindow().getDecorView()));
		try {
			GoogleMap map = map(top);
			System.out.println("map: camera " + map.getCameraPosition().target + ", " + map.getMarkers().size() + " markers");
		} catch (NoSuchFieldException | NullPointerException noMap) {
			// this screen has no map
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.print("dialog:\n" + screen(dialog.getWindow().getDecorView()));
		}
		if (!shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().isEmpty()) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		ShadowToast.reset();
		for (Intent intent : outsideIntents) {
			System.out.println("started outside the app: " + intent);
		}
		outsideIntents.clear();
	}

	/** The README's start, run under Robolectric's runner. */
	@RunWith(RobolectricTestRunner.class)
	public static class Start {
		@Test
		public void run() throws Exception {
			String[] fix = System.getProperty("host.location", "52.2053,0.1218").split(",");
			prepare(Double.parseDouble(fix[0]), Double.parseDouble(fix[1]));
			if (Boolean.getBoolean("host.dream")) {
				Dream dream = startDream();
				for (int i = 0; i < 8; i++) {
					settle(1500);
					System.out.println("==== Dream after " + (1.5 * i + 1.5) + " s");
					System.out.print(screen(dream.getWindow().getDecorView()));
				}
				// as the system does when the daydream ends
				dream.onDreamingStopped();
				return;
			}
			launch(StartActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
			System.out.println("Commands: type TEXT | click LABEL | pick N | marker N | pan LAT LON | back | wait SECONDS | quit");
			print();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
				String[] cmd = line.trim().split(" ", 2);
				try {
					if (cmd[0].equals("type")) {
						first(top().getWindow().getDecorView(), EditText.class).setText(cmd[1]);
					} else if (cmd[0].equals("click")) {
						click(cmd[1]);
					} else if (cmd[0].equals("pick")) {
						pick(Integer.parseInt(cmd[1]));
					} else if (cmd[0].equals("marker")) {
						GoogleMap map = map(top());
						Marker marker = map.getMarkers().get(Integer.parseInt(cmd[1]));
						map.clickMarker(marker);
					} else if (cmd[0].equals("pan")) {
						String[] at = cmd[1].split(" ");
						map(top()).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(at[0]), Double.parseDouble(at[1]))));
					} else if (cmd[0].equals("back")) {
						back();
						if (stack.isEmpty()) {
							break;
						}
					} else if (cmd[0].equals("wait")) {
						settle(Long.parseLong(cmd[1]) * 1000);
					}
					settle(1500);
					print();
				} catch (Exception e) {
					System.out.println("? " + e);
				}
			}
			server.stop();
		}
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
