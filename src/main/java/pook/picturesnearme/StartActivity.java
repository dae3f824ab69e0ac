/*
 * Starts a place search, the near-me map or the settings from three buttons. A place search runs
 * through GeoLookup, and its result arrives later as a LocSearchEvent. The listener moves to the
 * UI thread, stores a non-empty result in the shared GlobalCollection and opens LocationPicker for
 * a result. When the picker returns OK, its index picks a Toponym from that same stored result,
 * and the Toponym's coordinates go to IndexMapView as searchedLat and searchedLon. The listener is
 * tied to this activity and removed when it is destroyed.
 */
package pook.picturesnearme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import javaEventing.EventManager;
import javaEventing.interfaces.Event;
import javaEventing.interfaces.GenericEventListener;

import org.geonames.Toponym;
import org.geonames.ToponymSearchResult;

import pook.picturesnearme.support.GeoLookup;

/**
 * The launcher: a place search, photos near the device, and the settings. A found place is chosen
 * in LocationPicker, and the map screen then searches around it.
 */
public class StartActivity extends Activity {

	/**
	 * Request code that links onActivityResult back to the LocationPicker launch; any other
	 * request or a cancelled pick is ignored.
	 */
	static final int PICK_LOCATION = 1;

	GlobalCollection gc;
	EditText txtPlace;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		// The shared application object, which holds the search result between the listener and
		// onActivityResult.
		gc = (GlobalCollection) getApplication();
		txtPlace = (EditText) findViewById(R.id.txtPlace);

		findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns at once; the answer comes back later through the LocSearchEvent listener
				// registered below.
				new GeoLookup().DoLookup(txtPlace.getText().toString());
			}
		});
		findViewById(R.id.btnNearMe).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(StartActivity.this, IndexMapView.class));
			}
		});
		findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(StartActivity.this, SettingsActivity.class));
			}
		});

		// The lookup fires its event from its own thread.
		EventManager.registerEventListener(this, new GenericEventListener() {
			public void eventTriggered(Object sender, Event event) {
				final ToponymSearchResult result = (ToponymSearchResult) event.getPayload();
				// Toasts and activity launches must run on the UI thread, so the handling is
				// posted there.
				runOnUiThread(new Runnable() {
					public void run() {
						// A null payload and an empty list both count as no match, so the picker
						// never opens on an empty list.
						if (result == null || result.getToponyms().isEmpty()) {
							Toast.makeText(StartActivity.this, R.string.noplaces, Toast.LENGTH_LONG).show();
						} else {
							// Stored before the launch, because onActivityResult later indexes
							// into this same result with the picker's answer.
							gc.setLocations(result);
							startActivityForResult(new Intent(StartActivity.this, LocationPicker.class), PICK_LOCATION);
						}
					}
				});
			}
		}, GeoLookup.LocSearchEvent.class);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_LOCATION && resultCode == RESULT_OK) {
			// SelectedLocation is a decimal string index into the stored toponym list; for example
			// "1" picks the second place. A value that is not numeric or is out of range throws
			// here.
			Toponym t = gc.getLocations().getToponyms().get(Integer.parseInt(data.getStringExtra("SelectedLocation")));
			Intent mapIntent = new Intent(this, IndexMapView.class);
			mapIntent.putExtra("searchedLat", t.getLatitude());
			mapIntent.putExtra("searchedLon", t.getLongitude());
			startActivity(mapIntent);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the listener registered with this activity, so a later lookup result cannot
		// start screens from a destroyed activity.
		EventManager.unregisterAllEventListenersForContext(this);
	}
}
