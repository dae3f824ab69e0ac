/*
 * Loads the dream's settings, starts a Flickr search around the device's location, and turns
 * Flickr's progress events into the dream's own events. Download reads preferences, checks the
 * network and launches the search. When the search response has been stored, the index listener
 * parses it, reports the photo count and starts the detail pass. Each finished photo raises
 * IncrementProgressBar, and the end of the pass raises StartDreamEvent or StartDreamNoPixEvent,
 * depending on whether any photos remain. LoadPrefs also sets the public nightMode and
 * displaySeconds.
 */
package pook.picturesnearme.daydream;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javaEventing.EventManager;
import javaEventing.EventObject;
import javaEventing.interfaces.Event;
import javaEventing.interfaces.GenericEventListener;

import pook.picturesnearme.R;
import pook.picturesnearme.flickr.Flickr;
import pook.picturesnearme.support.LocRoutines;

public class DreamDownloader {
	public Flickr flickr;
	public boolean nightMode;
	public int displaySeconds;
	
	int radius;
	int age;
    int sortType;
    String filter;
	
	Context c;
	
	public DreamDownloader(Context context){
		c = context;
		
		flickr = new Flickr(c);
		
		// Listeners are keyed by this downloader on the global EventManager, so the dream removes
		// them when it stops. While registered they react to these events from any Flickr.
		EventManager.registerEventListener(this, new GenericEventListener(){
			@Override
			public void eventTriggered(Object arg0, Event arg1) {
				Log.d("PicturesNearMe", "Photo Details download complete, start dream methods...");

				// The count can also be zero here when Cancel emptied the collection during the
				// pass.
				if(flickr.FlickrPhotos.Count() == 0){
					// do error view
					EventManager.triggerEvent(this, new StartDreamNoPixEvent());
				}
				else{
					// Start Dreaming!
					EventManager.triggerEvent(this, new StartDreamEvent());
				}
			}}, Flickr.AllPhotoDetailCompleteEvent.class);
		
		EventManager.registerEventListener(this, new GenericEventListener(){
			@Override
			public void eventTriggered(Object arg0, Event arg1) {
				// Parses on the thread that delivers this event; the detail pass it starts runs on
				// its own thread.
				flickr.GetPhotoDetailsFast();
				
				EventManager.triggerEvent(this, new RaisePictureCount(flickr.FlickrPhotos.Count()));
				// An empty index starts no detail pass, so no AllPhotoDetailCompleteEvent follows.
				if (flickr.FlickrPhotos.Count() == 0) {
					EventManager.triggerEvent(this, new StartDreamNoPixEvent());
				}
			}}, Flickr.IndexParseCompleteEvent.class);
		
		EventManager.registerEventListener(this, new GenericEventListener(){
			@Override
			public void eventTriggered(Object arg0, Event arg1) {
				EventManager.triggerEvent(this, new IncrementProgressBar());	
			}}, Flickr.PhotoDetailCompleteEvent.class);
	}
	
	public void Download(){
		LoadPrefs();
		ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		
		// A missing or disconnected network only shows a toast; no search starts, so none of the
		// listeners above fire.
		if(activeNetInfo == null){
			Toast.makeText(c, c.getResources().getString(R.string.nonet), Toast.LENGTH_SHORT).show();
		}
		else if(!activeNetInfo.isConnected()){
			Toast.makeText(c,  c.getResources().getString(R.string.nonet), Toast.LENGTH_SHORT).show();
		}
		else{
			try{
				
				LocRoutines locRoutines = new LocRoutines(c, false);
				Calendar cal = Calendar.getInstance();

				// age counts years as 365 days and ignores leap days: the default age of 5 moves
				// the date back 1825 days, and age 0 keeps the current time.
				cal.add(Calendar.DAY_OF_YEAR, (age * -365)); // subtract years
				SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String minDate = dateFormatter.format(cal.getTime());
				
				Log.d("PicturesNearMe", "Begin image download for dream session...");
				
				flickr.DoPhotoSearch(locRoutines._lat, locRoutines._lon, radius, minDate, sortType, filter);	
			}
			catch(Exception ex){
				Log.e("PicturesNearMe", "Exception in doFlickrSearch: " + ex.getMessage());
			}
		}
	}
	
	/**
	 * Missing keys fall back to the defaults shown; if reading throws, the remaining fields keep
	 * what they held (zero, false or null before the first successful load).
	 */
	public void LoadPrefs(){
		try{
			SharedPreferences settings = c.getSharedPreferences(c.getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);

			radius = settings.getInt("radius", 5);
			age = settings.getInt("age", 5);
			sortType = settings.getInt("sort", 0);
			filter = settings.getString("filter", "");
			
			displaySeconds = settings.getInt("displaySeconds", 10);
			nightMode = settings.getBoolean("nightMode", false);
		}
		catch(Exception ex){
			Log.e("PicturesNearMe", "Loading prefs: " + ex.getMessage());
		}
	}
	
	public class StartDreamEvent extends EventObject{}
	public class StartDreamNoPixEvent extends EventObject {}
	/**
	 * Carries the number of photos parsed from the search response as the event payload.
	 */
	public class RaisePictureCount extends EventObject {
		public RaisePictureCount(Integer photoCount) {
			super(photoCount);
		}
	}
	public class IncrementProgressBar extends EventObject {}
}
