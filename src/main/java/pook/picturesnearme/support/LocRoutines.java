/*
 * Tracks the device location. It keeps the latest accepted fix in _location, _lat and _lon, and
 * announces each accepted fix as a LocationUpdateEvent through EventManager. The constructor
 * either starts GPS updates (forceGPS) or only seeds from the best recent last-known fix; seeding
 * can request a one-shot update when the kept fix is stale or coarse. Fixes from continuous
 * updates and from the one-shot listener and receiver all pass through MyLocationListener.
 * lastFixTime and lastUsefulAccuracy are shared by that listener and GetBestLocation, and set the
 * bar each new fix must clear.
 */
package pook.picturesnearme.support;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

import javaEventing.EventManager;
import javaEventing.EventObject;

import org.geonames.Toponym;

import pook.picturesnearme.R;

public class LocRoutines
{
	public Location _location;
	private LocationManager locationManager;
	private Context ctx;
	private Criteria criteria;
	public float _bearing;
	private Boolean forceGPS;
    public double _lat, _lon;
	
	private LocationListener locationListener ;

	public LocRoutines(Context context, Boolean ForceGPS)
	{
		ctx = context;
		forceGPS = ForceGPS;
				
       	if (locationManager == null)
       		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
       	criteria = new Criteria();
       	// This criteria is only used by GetBestLocation to choose the provider for the one-shot
       	// request.
       	criteria.setAccuracy(Criteria.ACCURACY_COARSE);
    	// Created before GetLocation or GetBestLocation runs. Otherwise the null check in
    	// GetBestLocation would skip the one-shot request.
    	locationListener = new MyLocationListener();
       	if (forceGPS)
       		GetLocation();
       	else
       		_location = GetBestLocation();
	}

	public class LocationUpdateEvent extends EventObject {
		public LocationUpdateEvent(String Provider) {
			super(Provider);
		}
    }
	
	public class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location loc) {
			// Accepts only fixes newer than the last accepted one, with accuracy no more than 5 m
			// worse than the best so far. Example: a best of 20 m allows up to 25 m, and the
			// accepted value becomes the new bar. Fixes without accuracy are never accepted. While
			// the bar is still Float.MAX_VALUE, any accuracy passes.
			if (loc != null && loc.getTime()>lastFixTime) 
			{
				if (loc.hasAccuracy() && loc.getAccuracy()<=(lastUsefulAccuracy+5.0))
				{
					_location = loc;
					_lat = loc.getLatitude();
					_lon = loc.getLongitude();
					lastFixTime = loc.getTime();
					lastUsefulAccuracy = loc.getAccuracy();	
					// Listeners receive the provider name as the payload, and read the position
					// from the public fields.
					EventManager.triggerEvent(this, new LocationUpdateEvent(loc.getProvider ()));
				}
			}
		}

		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}
	
    protected PendingIntent singleUpatePI;
	
	private static String SINGLE_LOCATION_UPDATE_ACTION = "SINGLELOCATION";
	
	protected BroadcastReceiver singleUpdateReceiver = new   BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first makes the receiver handle a single broadcast.
            context.unregisterReceiver(this);

            String key = LocationManager.KEY_LOCATION_CHANGED;
            Location location = (Location)intent.getExtras().get(key);

            _lat = location.getLatitude();
            _lon = location.getLongitude();
            
            if (locationListener != null && location != null) {
            	locationListener.onLocationChanged(location);
            }

            locationManager.removeUpdates(singleUpatePI);
        }
    };

    /**
     * Registered by GetBestLocation for one update on the main looper. It forwards the fix to the
     * main listener's filter, then removes itself.
     */
    protected LocationListener singeUpdateListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			Log.d ("PicturesNearMe", "Single Location Update Received: " +  Double.toString(location.getLatitude()) + "," + Double.toString(location.getLongitude()));
            if (locationListener != null && location != null) {
            	locationListener.onLocationChanged(location);
            }
            locationManager.removeUpdates(singeUpdateListener);
		}

		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};
	
	
	public void StopLocationUpdates()
    {
    	Log.d ("PicturesNearMe", "Remove location listener...");
        locationManager.removeUpdates(locationListener);
        locationManager.removeUpdates(singeUpdateListener);
        if (singleUpatePI != null)
        	locationManager.removeUpdates(singleUpatePI);
    }
	
	public void GetLocation() 
	{
    	_location = GetBestLocation();

		// With GPS off, the user only sees a toast and no updates are requested; _location still
		// holds whatever GetBestLocation found.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER )) 
		{
			createGpsDisabledAlert();
		} else 
		{
			if (forceGPS)
			{
		    	// Forced mode asks for fixes every 500 ms or 2 m; otherwise every 30 s or 100 m.
		    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
		    			500, 2, locationListener);
			}
			else
			{
		    	locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
		    			30000, 100, locationListener);
			}	
		}
	}

	public String GetCompassDirection (int bearing)
	{
		Log.d ("PicturesNearMe", "Finding compass for " + Integer.toString(bearing));
		// Maps 0 to 360 into eight 45-degree sectors centred on each point. Example: 45 gives NE
		// and 350 gives N. Values outside 0 to 360 give "".
		return (bearing>=0 && bearing<=22) ? "N" :
			(bearing>=23 && bearing<=67) ? "NE" :
			(bearing>=68 && bearing<=113) ? "E" :
			(bearing>=114 && bearing<=158) ? "SE" :
			(bearing>=159 && bearing<=203) ? "S" :
			(bearing>=204 && bearing<=248) ? "SW" :
			(bearing>=249 && bearing<=293) ? "W" :
			(bearing>=294 && bearing<=338) ? "NW" :
			(bearing>=339 && bearing<=360) ? "N" : "";
	}
	
	public static LocationItem getLocationItemFromToponym (Toponym t)
	{
    	String tAdminName = "";
    	
    	try {
    		// If getAdminName2 throws, the region stays "".
    		tAdminName = t.getAdminName2();
    	} catch (Exception ex){}
    	
    	// The country code fills the CountryName slot.
    	LocationItem tItem = new LocationItem(t.getName(),
    			tAdminName,
    			t.getCountryCode(),
    			t.getLatitude(), t.getLongitude());
    	return tItem;
	}
	
    private Long lastFixTime = Long.MIN_VALUE;
    private Float lastUsefulAccuracy = Float.MAX_VALUE;
    
    public Location GetBestLocation()
    {
    	// Fixes stamped within the last minute count as fresh.
    	long minTime = System.currentTimeMillis() - (1000 * 60);
    	Location bestResult = null;
    	    	
    	try {
	    	List<String> matchingProviders = locationManager.getAllProviders();
	        
	        for (String provider: matchingProviders)
	        {
	        	Location location = locationManager.getLastKnownLocation(provider);
	        	if (location != null) {
	        	    float accuracy = location.getAccuracy();
	        	    long time = location.getTime();
	
	        	    // The first branch takes a fresh fix that is more accurate than the shared
	        	    // best, and lowers that best for later calls too. The second branch takes an
	        	    // older fix only while no fresh accurate fix has ever been kept, and only if
	        	    // it is newer than the last one kept. A fix timed exactly at minTime matches
	        	    // neither branch.
	        	    if (time > minTime && accuracy < lastUsefulAccuracy)
	        	    {
	        	        bestResult = location;
	        	        lastUsefulAccuracy = accuracy;
	        	        lastFixTime = time;
	        	    }
	        	    else if (time < minTime && lastUsefulAccuracy == Float.MAX_VALUE && time > lastFixTime)
	        	    {
	        	    	bestResult = location;
	        	        lastFixTime = time;
	        	    }
	        	}		
	        }
	        
            // A one-shot update on the main looper is requested when the kept fix is older than a
            // minute or best accuracy exceeds 500 m, which includes having no fix.
            if (locationListener != null && (lastFixTime < minTime || lastUsefulAccuracy > 500))
            {
            	String provider = locationManager.getBestProvider(criteria, true);
            	if (provider != null) {
            		locationManager.requestLocationUpdates(provider,0,(float) 0, singeUpdateListener, ctx.getMainLooper());
            	}
            }
            
	        // _lat and _lon change only when a fix was chosen here; _location is left for the
	        // caller to set.
	        if (bestResult != null) {
	        	_lat = bestResult.getLatitude();
	        	_lon = bestResult.getLongitude();
	        }
    	} catch (Exception ex) {
    		Log.e ("PicturesNearMe", "Error in GetBestLocation " + ex.getMessage());
    		ex.printStackTrace();
    	}
    	
    	if (bestResult != null)
	        Log.d("PicturesNearMe", "GetBestLocation: " +  Double.toString(_lat) + "," + Double.toString(_lon) + " - " + bestResult.getProvider());
    	else
    		Log.d("PicturesNearMe", "Location null, awaiting update...");

    	// Null when no provider had a usable fix; the one-shot update then fills the fields later
    	// through the listener.
    	return bestResult;
    }

	private void createGpsDisabledAlert() {
		Toast.makeText( ctx, ctx.getResources().getString(R.string.gpsdisabled), Toast.LENGTH_SHORT).show();
	}
}
