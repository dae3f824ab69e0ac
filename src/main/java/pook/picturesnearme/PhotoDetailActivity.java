/*
 * Shows one photo from the shared collection, picked by the "id" extra, on two pages of a view
 * animator: page 0 is the photo detail and page 1 is a map with the photo's thumbnail marker, the
 * user's pin, a distance and compass line, and a reverse-geocoded address. onCreate builds both
 * pages, starts the image download behind a progress dialog, and starts polling for the map.
 * Location events from LocRoutines redraw the user's pin, and download-complete events close the
 * dialog. Header taps and flings swap pages, and the map page may hold a screen wake lock. Buttons
 * share, save, open the photo page, navigate or toggle satellite view.
 */
package pook.picturesnearme;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import javaEventing.EventManager;
import javaEventing.interfaces.Event;
import javaEventing.interfaces.GenericEventListener;

import pook.picturesnearme.flickr.FlickrPhoto;
import pook.picturesnearme.flickr.FlickrPhotoCollection;
import pook.picturesnearme.flickr.SizeChecker;
import pook.picturesnearme.support.ImageDownloader;
import pook.picturesnearme.support.ImageMarker;
import pook.picturesnearme.support.LocRoutines;
import pook.picturesnearme.support.MyViewAnimator;
import pook.picturesnearme.support.PhotoDetailView;

/**
 * Also acts as the listener for its own GestureDetector, so the fling and tap callbacks below
 * drive page switching and the full-image view.
 */
public class PhotoDetailActivity extends Activity implements GestureDetector.OnGestureListener {

	/**
	 * Taken from the application's GlobalCollection; mPhoto is the entry at mPhotoIndex, and the
	 * whole screen reads its fields.
	 */
	FlickrPhotoCollection mPhotoCollection;
	FlickrPhoto mPhoto;
	ImageView pm, iv;
	Boolean firstRun;
	PhotoDetailView photoDetail;
	int mPhotoIndex;
	/**
	 * Parsed once from the photo's latitude and longitude strings in onCreate, then used by
	 * GetTheLocation and ZoomMap.
	 */
	Double lat, lon;
	/**
	 * Shown by LoadThePicture and closed by a download-complete listener, by onPause or by a
	 * failed load.
	 */
	ProgressDialog pdialog;
	
	/**
	 * Keeps the activity as a Context so toasts can be made inside anonymous runnables.
	 */
	Context c;
	
	TextView photoSelected, mapSelected, photoHeader, mapHeader, mapDistance, mapAddress;
	ImageButton btnSatellite, btnFlickrLink, btnShare, btnNav, btnDownload;
	/**
	 * Read from the "keepscreenon" preference and never written here; it gates both StopSleep and
	 * AllowSleep.
	 */
	Boolean KeepScreenOn;
	
	/**
	 * mapViewLayout holds the MapFragment and mapLayout is page 1 of the animator, stacking the
	 * map, the distance line and the address line.
	 */
	LinearLayout mapViewLayout;
	LinearLayout mapLayout;
	
	MyViewAnimator va;
	
	/**
	 * Stays null until the polling runnable in InitMap gets a map, so any use before then has no
	 * map to act on.
	 */
	GoogleMap googleMap;
	
	GlobalCollection gc;
	LocRoutines locRoutines;
	/**
	 * The user's position marker; SetMapLocation removes the old one before adding a new one, so
	 * at most one is on the map.
	 */
	Marker pinmanMarker;
	/**
	 * Null until the first usable fix, and both UpdateDistanceAndBearing and ZoomMap read it.
	 */
	LatLng ourLoc;
	/**
	 * Persisted under "satview" by SavePrefs and applied once the map is ready.
	 */
	boolean satelliteView;
	
	float density;
	
	PowerManager.WakeLock mWakeLock;
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// The dialog is tied to this window, so it is closed before the activity goes to the
		// background.
		if(pdialog != null) { pdialog.dismiss(); }
		
		SavePrefs();
		// Listeners are dropped here and registered again in onResume, so events that arrive while
		// paused are not handled.
		locRoutines.StopLocationUpdates();
		
		// The map page keeps the screen on only while this screen is in front; onResume takes the
		// wake lock again.
		AllowSleep();
		
		EventManager.unregisterAllEventListenersForContext(this);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Reloads satelliteView and KeepScreenOn, because either may have changed in another
		// screen while this one was paused.
		LoadPrefs();
		
		// Recreated when missing so that GetLocation below has an instance to call.
		if(locRoutines == null)
		{
			Log.d("PicturesNearMe", "locRoutines is null, creating instance");
			locRoutines = new LocRoutines(this, true);
		}
		
		locRoutines.GetLocation();
		
		// Takes the wake lock again only when the map page is showing, to match the state
		// SwitchViews left behind.
		if(va.getDisplayedChild() == 1) { StopSleep(); }
		
		//if we get an update, alter the location pin (our location)
				EventManager.registerEventListener(this, new GenericEventListener()
				{
					@Override
					public void eventTriggered(Object sender, Event event)
					{
						try
						{
							Object locType = event.getPayload();
							
							Log.d("PicturesNearMe", "LocationUpdateEvent fired, " + locType.toString());
							
							if(locType.toString() == "gps")
							{
								locRoutines.GetLocation();
								ourLoc = new LatLng(locRoutines._lat, locRoutines._lon);
								// SetMapLocation changes map markers and a text view, so it is
								// posted to the UI thread instead of running on the event's
								// thread.
								runOnUiThread(new Runnable() {
							 		public void run() { 
							 			SetMapLocation(); 
							 		}
							    });
							}
						}
						catch (Exception e)
						{
							Log.e("PicturesNearMe","Error updating location pin: " + e.getMessage());
						}
						
					}
					
				}, LocRoutines.LocationUpdateEvent.class);
				
				//If the image download completes
				EventManager.registerEventListener(this, new GenericEventListener() {					
					  // Closes the "downloading" dialog once the detail view reports that its
					  // image download has finished.
					  public void eventTriggered(Object sender, Event event) { 
						try
						{
							if(pdialog!=null)
							{
								 pdialog.dismiss();
							}
						}
						catch(Exception e)
						{
							//no need to stop crash from this
						}
					  } 
				}, ImageDownloader.ImageDownloadCompleteEvent.class);
				
				
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		AllowSleep();
		
		// Stops location updates and unregisters listeners again; any exception here is ignored so
		// the view cleanup below still runs.
		try
		{
			locRoutines.StopLocationUpdates();
			locRoutines = null;	
			EventManager.unregisterAllEventListenersForContext(this);
		}
		catch(Exception e)
		{
			//we don't care if this fails.
		}
		
		photoDetail.destroy();
		
		Log.i("PicturesNearMe", "PDA onDestroy()");
		
		// Clears the displayed image after the view's own destroy, letting go of the bitmap before
		// the GC hint.
		photoDetail.SetImage(null);
		
		//super hint!
		System.gc();
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    Bundle extras = getIntent().getExtras();
	    
	    //Shall we detail another photo?
	    try
	    {
		    // With no extras this call throws, and the catch at the end of onCreate logs it, so
		    // nothing after this point is built.
		    mPhotoIndex = extras.getInt("id");
		    firstRun = true;
		    
		    //If the image download completes
			EventManager.registerEventListener(this, new GenericEventListener() {					
				  public void eventTriggered(Object sender, Event event) { 
					try
					{
						if(pdialog!=null)
						{
							 pdialog.dismiss();
						}
					}
					catch(Exception e)
					{
						//no need to stop crash from this
					}

				  } 
			}, ImageDownloader.ImageDownloadCompleteEvent.class);
		    
		    setContentView(R.layout.photodetailactivity);
		    c = this;
		    
		    // Loaded before the wake lock and the map exist, so KeepScreenOn and satelliteView are
		    // set when StopSleep or the map callback read them.
		    LoadPrefs();
		    
		    // Created here but only acquired in StopSleep when KeepScreenOn is set and it is not
		    // held yet; AllowSleep releases it only if it is held.
		    mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "PicturesNearMe");
		    
		    locRoutines = new LocRoutines(this, true);
		    
    		gc =  ((GlobalCollection)this.getApplication());
    		
    		if(gc==null)
    		{
    			Log.e("PicturesNearMe", "GC NULL");
    		}
    		
    		// The collection lives in the Application object, so this screen reads the same photos
    		// as the screen that started it.
    		mPhotoCollection = gc.getCollection();
    		
    		mPhoto  = mPhotoCollection.Get(mPhotoIndex);
       		
    		pm = new ImageView(this);
    		photoSelected = (TextView)findViewById(R.id.imgPhotoHighlighted);
    		mapSelected = (TextView)findViewById(R.id.imgMapHighlighted);
    		photoHeader = (TextView)findViewById(R.id.lblPhotoheader);
    		mapHeader = (TextView)findViewById(R.id.lblMapheader);
    		
    		btnSatellite = (ImageButton)findViewById(R.id.btnSetSatellite);
    		btnFlickrLink = (ImageButton)findViewById(R.id.btnFlickr);
    		btnShare = (ImageButton)findViewById(R.id.btnShare);
    		btnNav = (ImageButton)findViewById(R.id.btnNav);
    		btnDownload = (ImageButton)findViewById(R.id.btnDownload);
    		
    		// SwitchViews takes the page currently shown and displays the other one, so passing 1
    		// shows the photo page and passing 0 shows the map.
    		photoHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	SwitchViews(1);
                }
            });
    		
    		mapHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	SwitchViews(0);
                }
            });
    		
    		btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	ShareImage();
                }
            });
    		
    		btnSatellite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Flips the map type in place; the choice is written to preferences only when
                	// the activity pauses.
                	if(satelliteView) { satelliteView = false; googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);  }
                	else { satelliteView = true; googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);  }
                }
            });
    		
    		btnFlickrLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	// Opens the photo's web page in whatever app handles an ACTION_VIEW on that
                	// URL.
                	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mPhoto.pageURL));
        			startActivity(browserIntent);
                }
            });
    		
    		btnNav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Navigate();
                }
            });
    		
    		btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	Download();
                }
            });
    		
			//if we get an update, alter the location pin (our location)
			EventManager.registerEventListener(this, new GenericEventListener()
			{
						// Unlike the listener registered in onResume, this one redraws the pin for
						// every location event, whatever its payload.
						@Override
						public void eventTriggered(Object sender, Event event)
						{
							try
							{
								locRoutines.GetLocation();
								ourLoc = new LatLng(locRoutines._lat, locRoutines._lon);
								runOnUiThread(new Runnable() {
							 		public void run() { 
							 			SetMapLocation(); 
							 		}
							    });
							}
							catch (Exception e)
							{
								Log.e("PicturesNearMe","Error updating location pin: " + e.getMessage());
							}
							
						}
				
			}, LocRoutines.LocationUpdateEvent.class);

			// MyViewAnimator is an extension class for ViewAnimator.
            va = (MyViewAnimator) findViewById(R.id.va);
            // Default transitions: the incoming page slides in from the left and the outgoing one
            // leaves to the right; onFling swaps these per gesture.
            va.setInAnimation(inFromLeftAnimation());
            va.setOutAnimation(outToRightAnimation());
            
            photoDetail = new PhotoDetailView(this, mPhotoIndex);
            photoDetail.setOrientation(LinearLayout.VERTICAL);
            
    		mapLayout = new LinearLayout(this);
    		mapLayout.setOrientation(LinearLayout.VERTICAL);
    		LinearLayout.LayoutParams mllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    		mapLayout.setLayoutParams(mllp);
    		// Both containers get fixed ids because the fragment transaction in InitMap places the
    		// map by the id of mapViewLayout.
    		mapLayout.setId(65535);
    		
    		LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		ml.weight = 8;
    		ml.setMargins(5, 5, 5, 5);
    		ml.height = 0;
    		mapViewLayout = new LinearLayout(this);
    		mapViewLayout.setLayoutParams(ml);
    		mapViewLayout.setId(32768);
    		
    		mapDistance = new TextView(this);  
    		LinearLayout.LayoutParams mdlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
    		mapDistance.setTextAppearance(this, android.R.style.TextAppearance_Large);
    		mapDistance.setGravity(Gravity.BOTTOM);
    		mdlp.weight = 1;
    		mdlp.height = 0;
    		mdlp.setMargins(5, 5, 5, 5);
    		       		
    		mapDistance.setLayoutParams(mdlp);
    		
    		mapAddress = new TextView(this);  
    		LinearLayout.LayoutParams malp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
    		mapAddress.setTextAppearance(this, android.R.style.TextAppearance_Small);
    		mapAddress.setGravity(Gravity.CENTER_VERTICAL);
    		malp.weight = 1;
    		malp.height = 0;
    		malp.setMargins(5, 5, 5, 5);
    		       		
    		mapAddress.setLayoutParams(malp);
    		
    		mapLayout.addView(mapViewLayout);
    		mapLayout.addView(mapDistance);
    		mapLayout.addView(mapAddress);
            
    		//Animate between these
    		va.addView(photoDetail, 0);
    		va.addView(mapLayout, 1);
            
            // Touches reach this detector through onTouchEvent below, and it calls back into this
            // activity.
            gd = new GestureDetector(this, this);

            iv = new ImageView(this);
            iv.setImageDrawable(ImageMarker.getImageMarker(mPhoto.thumbnail, this));
            
            pm.setImageResource(R.drawable.pinman);
            		            
		    Log.d("PicturesNearMe", "Photo ID for instance: " + mPhoto.id);	
		    
		    // A malformed coordinate string throws NumberFormatException here, which the outer
		    // catch logs, leaving the map and picture unloaded.
		    lat = Double.parseDouble(mPhoto.latitude);
		    lon = Double.parseDouble(mPhoto.longitude);
		    
		    // Runs the geocoder lookup during onCreate on the main thread; on any failure the
		    // address line is left empty.
		    mapAddress.setText(GetTheLocation());
		    
		    // The header is the title alone, or "title by owner" when the owner name is not empty.
		    String HeaderText = mPhoto.title;
		    if(!mPhoto.ownerName.equals(""))
		    {
		    	HeaderText = HeaderText + " by " + mPhoto.ownerName;
		    }
		    
		    photoDetail.SetName(HeaderText);
		    photoDetail.SetDescription(mPhoto.description);
		    
		    // The map setup is started before the picture load, and its first poll happens 500 ms
		    // later.
		    InitMap();
		   
	     	LoadThePicture();
	    	
	    }
	    catch(Exception e)
	    {
	    	Log.e("PicturesNearMe","Error setting photo details " + e.getMessage());
	    	e.printStackTrace();
	    }
	    
	}
	
	private void InitMap()
	  {  
		try
		{
			// A new MapFragment is added to the container; its map is not ready at once, hence the
			// polling runnable below.
			MapFragment mapView = MapFragment.newInstance();
		     FragmentTransaction ft = getFragmentManager().beginTransaction();
		     ft.add(mapViewLayout.getId(), mapView);
		     ft.commit();
			 
			 final Handler handler = new Handler();
		     
		     // Polls every 500 ms until getMap returns a map, then adds the markers once; each
		     // retry re-posts this same runnable and returns early.
		     handler.postDelayed(new Runnable() {
		     
		         public void run() {
		        	 
		        	try
		        	{ 
		        		googleMap = mapView.getMap();
		        		 
		        		if(googleMap!=null)
		        		{
		        			Log.d("PicturesNearMe", "googleMapInit done, not null");
		        			// Clears any pending posts so the setup below runs only once.
		        			handler.removeCallbacksAndMessages(null);
		        			if(satelliteView) { googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE); }
		        		}
		        		else
		        		{
		        			handler.postDelayed(this, 500);
		        			return;
		        		}
	                }
	            	catch (Exception ex)
	            	{
	            		Log.e("PicturesNearMe", "Exception within maphandler setup " + ex.getMessage());
	            		ex.printStackTrace();
	            	}
		        	// A position of exactly 0,0 is treated as "no fix yet": a toast is shown, and
		        	// pinmanMarker, ourLoc and the distance wait for a location event to call
		        	// SetMapLocation.
		        	if(locRoutines._lat==0 && locRoutines._lon==0)
					{
						//we're not ready yet			
						Toast toast = Toast.makeText(c, getResources().getString(R.string.waitgps), Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
		        	    // The first pin is added here; later fixes replace it through
		        	    // SetMapLocation.
		        	    ourLoc = new LatLng(locRoutines._lat, locRoutines._lon);
		        			
		    			//Add the marker
		        		pinmanMarker = googleMap.addMarker(new MarkerOptions().position(ourLoc).icon(BitmapDescriptorFactory.fromResource(R.drawable.pinman)).draggable(false));
							        		
	        		}
		        		
		        	//marker resize..
		        	density = getResources().getDisplayMetrics().density;

		        	// Scales the thumbnail by three quarters of the screen density: at density 2.0
		        	// a 100-pixel thumbnail becomes 150 pixels, at density 1.0 it becomes 75.
		        	Bitmap resizedThumbnail = Bitmap.createScaledBitmap(mPhoto.thumbnail, (int)(mPhoto.thumbnail.getWidth() * ((density/4) *3)), (int)(mPhoto.thumbnail.getHeight() * ((density/4) *3)), true);
		        		
		        	//Add the marker
		        	googleMap.addMarker(new MarkerOptions()
        					.position(new LatLng(Double.parseDouble(mPhoto.latitude), Double.parseDouble(mPhoto.longitude)))
        					.icon(BitmapDescriptorFactory.fromBitmap(resizedThumbnail)));
		        	
		        	// Distance needs both ends, so it is skipped until a fix has set ourLoc.
		        	if(ourLoc != null) { UpdateDistanceAndBearing(); }
		        }}, 500);
	    } catch (NumberFormatException e) {
		  Log.e("PicturesNearMe", "Error parsing location to doubles " + mPhoto.latitude + " : " + mPhoto.longitude);
		}
		  catch (Exception e)
		  { Log.e("PicturesNearMe", "Error setting map " + e.getMessage());
		    e.printStackTrace();
		  }
		    
	  }
	
	/**
	 * Needs googleMap and ourLoc to be set already; it replaces the pin, re-fits the camera and
	 * refreshes the distance line.
	 */
	private void SetMapLocation()
	{
		Log.d("PicturesNearMe", "SetMapLocation called");
		
		if(pinmanMarker!=null)
		{ pinmanMarker.remove(); }
		else
		{
			Log.d("PicturesNearMe", "pinmanMarker was null in SetMapLocation");
		}
		
		Log.d("PicturesNearMe", "New LatLng: " + Double.toString(ourLoc.latitude) + ":" + Double.toString(ourLoc.longitude) );
		
		pinmanMarker = googleMap.addMarker(new MarkerOptions().position(ourLoc).icon(BitmapDescriptorFactory.fromResource(R.drawable.pinman)).draggable(false));
		
		ZoomMap();
		
		UpdateDistanceAndBearing();
	}
	
	private void UpdateDistanceAndBearing()
	{
		// Rebuilt from the photo's strings each time rather than from lat and lon, but it gives
		// the same point.
		LatLng photoLoc = new LatLng(Double.parseDouble(mPhoto.latitude), Double.parseDouble(mPhoto.longitude));
		
		//get distance
		double d = SphericalUtil.computeDistanceBetween(ourLoc, photoLoc);
		String dist;
		
		// Under 750 m the distance is rounded to metres; Math.round gives a long that
		// Double.toString widens, so 512.4 shows as "512.0m ".
		if(d < 750)
		{
			dist = Double.toString(Math.round(d)) + "m ";
		}
		else
		{
			// From 750 m up the distance is shown in km with at most two decimals, so 1234.567 m
			// becomes "1.23km ".
			DecimalFormat df = new DecimalFormat("#.##");
			dist = df.format((d / 1000)) + "km ";
		}
		
		//get bearing
		double bearing = SphericalUtil.computeHeading(ourLoc, photoLoc);

		// computeHeading gives -180 to 180; GetCompassDirection takes 0 to 360.
		mapDistance.setText(dist + locRoutines.GetCompassDirection((int)(bearing + 360) % 360));
		
		
	}
	
	private String GetTheLocation()
	{
		String addr;
		
		try
		{
			Geocoder geocoder;

			List<Address> user = null;

			geocoder = new Geocoder(this, Locale.getDefault());

			// Asks for a single result, and only that first address is used.
			user = geocoder.getFromLocation(lat, lon, 1);

			if (user.size() == 0)
			{
				addr = getResources().getString(R.string.locunknown);
			}
			else
			{
				// Builds "near <street>, <town>" from the localized prefix, adding each part only
				// when the geocoder supplied it.
				StringBuilder sb = new StringBuilder();
				sb.append(getResources().getString(R.string.locnear)).append(" ");
				
				if(user.get(0).getThoroughfare()!=null)
				{
					sb.append(user.get(0).getThoroughfare());
					sb.append(", ");
				}
				
				// Without a locality, only the comma of ", " is removed, so a street alone reads
				// "near <street> ".
				if(user.get(0).getLocality()  != null)
				{
					sb.append(user.get(0).getLocality());
				}
				else
				{
					//strip the trailing comma
					sb.replace(sb.indexOf(", "), sb.indexOf(", ") + 1, "");
				}
				
				addr = sb.toString();
			}

		} catch (Exception ex) {
            // Any geocoder failure ends with an empty address, so onCreate still goes on.
            Log.e("PicturesNearMe", "Error getting picture location!");
            ex.printStackTrace();
            addr = "";
		}
		
		return addr;
	
	}
	
	/**
	 * Shows a cancellable dialog, then picks an image URL sized to the screen and hands it to the
	 * detail view to load.
	 */
	private void LoadThePicture()
	{
		//Show the progress dialog
		pdialog = ProgressDialog.show(this,null, getResources().getText(R.string.downloadimg), true, true, new DialogInterface.OnCancelListener() {
			   public void onCancel(DialogInterface dialog) { 
			    finish();
			   } });
		
		// Cancelling the dialog finishes the whole activity, not just the download.
		try
        {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            try
            {
            	//Methods not introduced until Honeycomb MR2+ (API 13)
            	//We degrade for lower APIs gracefully!
                display.getSize(size); 
            } catch (NoSuchMethodError e2) {
                size.x = display.getWidth();
                size.y = display.getHeight();
            }
            
            int width = size.x;
            int height = size.y;
                        
            // The display size lets SizeChecker choose which of the photo's sizes to fetch.
            SizeChecker sizeChecker = new SizeChecker();
            String sURL = sizeChecker.GetBestPhotoSize(mPhoto, width, height);
            
            // Fallback URL built from the photo's farm, server, id and secret with the "_z" size
            // suffix.
            if(sURL == "")
            {        
            	sURL = "http://farm" + mPhoto.farm +
            	  ".staticflickr.com/" + mPhoto.server +
            	  "/" + mPhoto.id + "_" + mPhoto.secret + "_z.jpg";
            }
            
            //and finally...
            Log.d("PicturesNearMe", "Will try to load " + sURL);
            
            // The dialog stays up after this call until a download-complete listener dismisses it.
            photoDetail.LoadImage(sURL);
          }
          catch (Exception ex)
          { Log.e("PicturesNearMe","Error updating image: " + ex.getMessage());
            ex.printStackTrace();
            // On failure the dialog is closed here, since no download-complete event would come to
            // close it.
            pdialog.dismiss();
          }
	}
	
	/**
	 * Fits the camera around the user's pin and the photo after 100 ms; before the first fix
	 * ourLoc is null, and the exception is caught and logged.
	 */
	private void ZoomMap()
    {
    	final Handler handler = new Handler();
	     
	     handler.postDelayed(new Runnable() {
	     
	         public void run() {
	        	 
	        	//Work out where the west and east are
	     		Log.d("PicturesNearMe", "ZoomMap() called");
	     		
	             try
	             { 
	            	 LatLng geoPoint = new LatLng(lat, lon);
	     
		             //just like getTopLeft, etc (but with doubles), find the 'outer' extents to ensure all locs will be shown
		             LatLng sw = new LatLng(Math.min(ourLoc.latitude, geoPoint.latitude), Math.min(ourLoc.longitude, geoPoint.longitude));  
		             LatLng ne = new LatLng(Math.max(ourLoc.latitude, geoPoint.latitude), Math.max(ourLoc.longitude, geoPoint.longitude));
		             
		             //and move the map to show the area, with a buffer of 100
		             googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(sw, ne),100));
	    		
	             }
	             catch(Exception mmex){
	            	 Log.e("PicturesNearMe", mmex.getMessage());
	            	 mmex.printStackTrace();
	 			}
 
         }}, 100);
    }
	
    //The following code handles swipe
	
    GestureDetector gd;
    
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity only sees touches that no child view consumed, and this forwards them to
        // the gesture detector.
        return gd != null && gd.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        float xDiff = 0;

        // The page shown before the fling; SwitchViews then displays the other one.
        final int child = va.getDisplayedChild();
        if (e1 != null && e2 != null) {
            xDiff = e1.getX() - e2.getX();
        }
        // A rightward fling counts only if the fingers moved more than three touch slops
        // horizontally, for example 72 px when the slop is 24 px.
        if (velocityX > 0 && (Math.abs(xDiff) > new ViewConfiguration().getScaledTouchSlop() * 3)) {
                va.setInAnimation(inFromLeftAnimation());
                va.setOutAnimation(outToRightAnimation());
                SwitchViews(child);
        } else {

                // Every other fling also swaps pages and leaves to the left; only a leftward one
                // past the same threshold slides in from the right, otherwise the previous
                // in-animation stays.
                if (velocityX < 0 && (Math.abs(xDiff) > new ViewConfiguration().getScaledTouchSlop() * 3))
                {
                     va.setInAnimation(inFromRightAnimation());
                }

                va.setOutAnimation(outToLeftAnimation());
                SwitchViews(child);

        }
        return true;
    }
    
    /**
     * Takes the page now shown, shows the other page, moves the tab highlight and takes or frees
     * the wake lock.
     */
    private void SwitchViews(int child)
    {
    	if(child == 1)
    	{
    		va.setDisplayedChild(0);
    		photoSelected.setBackgroundResource(R.color.ICS);
    		mapSelected.setBackgroundResource(android.R.color.background_dark);
    		
    		//allow the device to sleep
    		AllowSleep();
    	}
    	else
    	{
    		va.setDisplayedChild(1);
    		photoSelected.setBackgroundResource(android.R.color.background_dark);
    		mapSelected.setBackgroundResource(R.color.ICS);
    		
    		//keep the device from sleeping, the user will be playing with the map
    		StopSleep();
    	}
    	
    	// Re-fits the map on every switch, including a switch to the photo page.
    	ZoomMap();
    }

    @Override
    public void onLongPress(MotionEvent e) {

    };

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
        
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Any single tap on the activity opens the full image, whichever page is showing.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
    	
    	//Switch to the full image view
    	photoDetail.ShowFullImage(this);
    	
        return false;
    }   

    private Animation inFromLeftAnimation() {

        // Slides from one parent width left of its place to its place in 300 ms; the other three
        // builders vary only in the start and end offsets.
        Animation inFromLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromLeft.setDuration(300);
        inFromLeft.setInterpolator(new AccelerateInterpolator());
        return inFromLeft;
        }

        /**
         * Moves from its place to one parent width to the right.
         */
        private Animation outToRightAnimation() {
        Animation outtoRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  +1.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoRight.setDuration(300);
        outtoRight.setInterpolator(new AccelerateInterpolator());
        return outtoRight;
        }

        /**
         * Moves from one parent width to the right into its place.
         */
        private Animation inFromRightAnimation() {

        Animation inFromRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(300);
        inFromRight.setInterpolator(new AccelerateInterpolator());
        return inFromRight;
        }

        /**
         * Moves from its place to one parent width to the left.
         */
        private Animation outToLeftAnimation() {
        Animation outtoLeft = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        outtoLeft.setDuration(300);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
   }
   
   //load user settings
	public void LoadPrefs()
	{
		try
		{
			SharedPreferences settings = getSharedPreferences (getString(R.string.PREFS_NAME), MODE_PRIVATE);
			
			// Both settings default to false when they have never been saved.
			satelliteView = settings.getBoolean("satview", false);
			KeepScreenOn = settings.getBoolean("keepscreenon", false);
		}
		catch(Exception ex)
		{
			Log.e("PicturesNearMe", "Loading prefs: " + ex.getMessage());
		}
	}
	
	//save user settings
	public void SavePrefs()
	{
		try
		{
			SharedPreferences settings = getSharedPreferences (getString(R.string.PREFS_NAME), MODE_PRIVATE);
			
			SharedPreferences.Editor editor = settings.edit();
			
			// Only the satellite choice is written; keepscreenon is only read on this screen.
			editor.putBoolean("satview", satelliteView);
		
			editor.commit();
			
		}
		catch(Exception ex)
		{
			Log.e("PicturesNearMe", "Saving prefs: " + ex.getMessage());
		}
	}
	
	/**
	 * Called when the map page is shown; it does nothing unless the keepscreenon preference is
	 * set.
	 */
	private void StopSleep()
	{
		// The lock counts acquires, so it is taken once however often the map is shown.
		if(KeepScreenOn && !mWakeLock.isHeld())
		{
			mWakeLock.acquire();
		}
	}
	
	private void AllowSleep()
	{
		if(KeepScreenOn)
		{
			// Releasing a counted wake lock that is not held throws, so it is released only when
			// held.
			if(mWakeLock.isHeld())
			{
		    	mWakeLock.release();
			}
		}
	}

	/**
	 * Writes the shown bitmap as a JPEG into the image cache folder and offers it through a share
	 * chooser as a file URI.
	 */
	private void ShareImage()
	{
		try
		 {
			//Get the image we're displaying 
			 ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			 // Throws if the view holds no bitmap drawable yet, and the outer catch shows the
			 // error toast.
			 Bitmap tImage = ((BitmapDrawable) photoDetail.mImageView.getDrawable()).getBitmap();
	 		 tImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	 		 // Cleans the title for a filename: ':' ',' and '?' become spaces, apostrophes are
	 		 // removed and '/' becomes '-', so "Tower: dusk?" gives "Tower  dusk ".
	 		 String photoTitle = mPhoto.title.replace(':', ' ').replace(',', ' ').replace("'", "").replace('?', ' ').replace('/', '-');
	 		 String fileName = ImageDownloader.getCacheDirectory(this) + File.separator + photoTitle + ".jpg";
			 File f = new File(fileName);
			
			 try
		     {
		       // An existing file of the same name is kept by createNewFile and then truncated by
		       // FileOutputStream, so it is overwritten.
		       f.createNewFile();
		       FileOutputStream fo = new FileOutputStream(f);
		       fo.write(bytes.toByteArray());
		   	   fo.close();
		     }
		     catch (IOException e)
		     {
		       // Nothing is shared without the file; the outer catch tells the user.
		       e.printStackTrace();
		       throw e;
		     }
			    
		     Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		     sharingIntent.setType("image/jpeg");
		     // The receiving app gets a file URI pointing into this app's cache folder.
		     sharingIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file:///" + fileName));
		     startActivity(Intent.createChooser(sharingIntent, "Share image using"));
		    	
		  }
		 catch(Exception ex)
		 {
			Toast toast = Toast.makeText(this, "Error sharing image... :(", Toast.LENGTH_LONG);
			toast.show();
			ex.printStackTrace();
		 }
	}
	
	private void Navigate()
	{
		// Builds a navigation URI from the photo's coordinate strings as stored, with no parsing.
		Intent i = new Intent(android.content.Intent.ACTION_VIEW,  Uri.parse("google.navigation:q=" + mPhoto.latitude + "," + mPhoto.longitude));
		startActivity(i);
	}
	
	private void Download()
	{
		 // Saves into a "PicturesNearMe" folder under the shared public Pictures directory.
		 String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "PicturesNearMe";

		 try
		 {
			 ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			 Bitmap tImage = ((BitmapDrawable) photoDetail.mImageView.getDrawable()).getBitmap();
	 		 tImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
	 		 // Same filename cleaning as ShareImage, so a photo saves under the same name both
	 		 // ways.
	 		 String photoTitle = mPhoto.title.replace(':', ' ').replace(',', ' ').replace("'", "").replace('?', ' ').replace('/', '-');

             File outputDir = new File(path); 
             // Creates the folder on first use; if it already exists this does nothing.
             outputDir.mkdirs();
  	      	 File newFile = new File(path + File.separator + photoTitle + ".jpg");
  	      	 newFile.createNewFile();
  	      		 
		     FileOutputStream fo = new FileOutputStream(newFile);
	         fo.write(bytes.toByteArray());
	         fo.close();
	         
		     // Asks the media scanner to index the new file so gallery apps list it; the
		     // completion callback does nothing.
		     MediaScannerConnection.scanFile(this, new String[] { newFile.toString() }, null, new MediaScannerConnection.OnScanCompletedListener() { 
		     public void onScanCompleted(String path, Uri uri) 
		     { } });
		     
		     // The toast names the folder, not the file.
		     Toast toast = Toast.makeText(c, getResources().getString(R.string.imgsavedto) + " " + path, Toast.LENGTH_SHORT);
			 toast.show();
		     
		 }
		 catch(Exception ex)
		 {
			 // Also reached when no image has loaded yet (no bitmap drawable to save).
			 Toast toast = Toast.makeText(c, getResources().getString(R.string.errsaving), Toast.LENGTH_SHORT);
			 toast.show();
		     ex.printStackTrace();
		 }
	}
		
}
