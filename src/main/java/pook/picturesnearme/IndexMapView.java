/*
 * Shows Flickr photos taken near a place as markers on a Google map, with a thumbnail gallery
 * beneath that stays in step with the markers. onCreate wires up the map, gallery, buttons and
 * event listeners, then starts a search at the passed-in place or at the device fix.
 * doFlickrSearch wipes the previous results and asks Flickr for an index. The index-complete event
 * zooms the map and requests photo details, and each detail event adds one marker to
 * mapBlobCollection under the photo's index. Selecting a gallery item or tapping a marker moves
 * the selected icon, tracked by LastSelectedBlobIndex, and panning farther than the search radius
 * schedules a fresh search of the new centre after three seconds.
 */
package pook.picturesnearme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javaEventing.EventManager;
import javaEventing.interfaces.Event;
import javaEventing.interfaces.GenericEventListener;

import pook.picturesnearme.flickr.Flickr;
import pook.picturesnearme.flickr.FlickrPhoto;
import pook.picturesnearme.support.GetLatLngByDistanceAndBearing;
import pook.picturesnearme.support.LocRoutines;
import pook.picturesnearme.support.MapBlob;
import pook.picturesnearme.support.MapBlobCollection;
import pook.picturesnearme.support.RestClient;
import pook.picturesnearme.support.utils;

public class IndexMapView extends Activity {

	/**
	 * Gallery position whose marker carries the selected icon; -1 when the selected gallery item
	 * has no marker.
	 */
	int LastSelectedBlobIndex=0;
	int lastMapZoomLevel;
	/**
	 * Set by the camera listener once a move is wider than the search radius.
	 */
	Boolean userPanned = false;
	
	/**
	 * Location passed in the launching intent; both at 0.0 means none was passed and the device
	 * fix is used instead.
	 */
	Double searchedLat = 0.0;
	Double searchedLon = 0.0;
	
	/**
	 * Maps gallery positions to their markers; null from the start of each search until its index
	 * parse finds at least one photo.
	 */
	MapBlobCollection mapBlobCollection;
	
	/**
	 * Thumbnail width in pixels: a third of the screen width on phones, a sixth on tablets.
	 */
	int photoWidth;
	
	LocRoutines locroutines;
	
	Gallery imageGallery;
	
	Flickr flickr;
	GlobalCollection gc;
	ProgressDialog pdialog;
	MapFragment mapView;
	GoogleMap googleMap;	
	Drawable mapBlob;
	Drawable mapBlobSelected;
	ImageAdapter mImageAdapter;

	ImageView pm;
	ImageButton btnRefresh;
	ImageButton btnZoom;
	
	/**
	 * Search settings, reread from shared preferences at every search; radius is multiplied by
	 * 1000 when compared with pan distances in metres.
	 */
	int sortType, age, radius;
	String filter;
	
	/**
	 * Static handle to the running activity, set in onCreate and used for resources, toasts and
	 * dpToPx.
	 */
	public static Context c;
	/**
	 * Camera position that pan distance is measured from; it stays null until the first index
	 * parse completes, so earlier camera changes are ignored.
	 */
	CameraPosition lastCameraPosition;
	AdView adView;
	Boolean ProVersion;
	/**
	 * Single-thread scheduler for delayed pan searches, created on the first wide pan, so it can
	 * still be null here.
	 */
	ScheduledThreadPoolExecutor pannedExecutor;
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Location updates are stopped and the map, its event listeners and pending Flickr work are
		// released along with the activity.
		EventManager.unregisterAllEventListenersForContext(this);
		locroutines.StopLocationUpdates();
		locroutines = null;
		mapBlobCollection = null;
		googleMap.clear();
		googleMap = null;
		flickr.Cancel();
		// shutdownNow stops the executor along with any delayed pan search it still holds.
		if(pannedExecutor != null){
			pannedExecutor.shutdownNow();
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onStart(){
		super.onStart();

	}
	@Override
	public void onResume(){
		super.onResume();
		
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Everything in this try builds the views; a failure is logged, and the listeners below
    	// are still registered.
    	try{
    		
    		// Bundle.getDouble yields 0.0 for a missing key, so an intent without coordinates
    		// leaves both at zero.
    		Bundle extras = getIntent().getExtras();
    		if(extras != null){
    			searchedLat = extras.getDouble("searchedLat");
    			searchedLon = extras.getDouble("searchedLon");
    		}
    		
    		lastMapZoomLevel=0;
    		// The application object carries the photo list over to PhotoDetailActivity.
    		gc = ((GlobalCollection) getApplication());
	        // Preferences load before any search, so radius, age, sort and filter hold values from
	        // the start.
	        LoadPrefs();

	        setContentView(R.layout.indexmapview);
	        // c must be set before dpToPx is first called below, since dpToPx reads display
	        // metrics through it.
	        c = this;
	        
	        Log.i("PicturesNearMe", "setContentView OK, loading image resources...");
	        mapBlob = c.getResources().getDrawable(R.drawable.blob);
	        mapBlobSelected = c.getResources().getDrawable(R.drawable.blobselected);
	        
	        // These bounds put the drawable's bottom centre on its origin, so a 40x60 pixel blob
	        // spans -20..20 across and -60..0 up, with its tip on the point.
	        mapBlob.setBounds(0-mapBlob.getIntrinsicWidth()/2, 0-mapBlob.getIntrinsicHeight(), mapBlob.getIntrinsicWidth()/2, 0);
	        mapBlobSelected.setBounds(0-mapBlobSelected.getIntrinsicWidth()/2, 0-mapBlobSelected.getIntrinsicHeight(), mapBlobSelected.getIntrinsicWidth()/2, 0);

	        pm = new ImageView(this);
		    pm.setImageResource(R.drawable.pinman);
	    	

	    	Log.i("PicturesNearMe", "Images done... setting context, locroutines and map...");
	        locroutines = new LocRoutines(c, false);
	        
	        
	        
	        btnRefresh = (ImageButton)findViewById(R.id.btnRefresh);
	        btnZoom = (ImageButton)findViewById(R.id.btnZoom);
	        googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
	        // Pads the map 40 dp at the bottom and 2 dp at each side; on a screen with xdpi 320,
	        // dpToPx(40) gives 80 pixels.
	        googleMap.setPadding(dpToPx(2), 2, dpToPx(2), dpToPx(40));
	        
	        Log.i("PicturesNearMe", "GoogleMap done, Admob next");
	        
	        ProVersion = false;
	        if(ProVersion == false){
	 		   // With ProVersion false, a banner ad view is built in code and added to the
	 		   // adHolder layout before its request is loaded.
	 		   adView = new AdView(c);
			   adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			   adView.setAdSize(AdSize.BANNER);
			   LinearLayout layout = (LinearLayout)findViewById(R.id.adHolder);
			   layout.addView(adView);
			   AdRequest adRequest = new AdRequest.Builder().build();	
			   adView.loadAd(adRequest);
	        }
	       
	        imageGallery = (Gallery) findViewById(R.id.gallery1);

	        Display display = getWindowManager().getDefaultDisplay(); 

			// Screen width in pixels; for example, 1080 gives 360-pixel thumbnails on a phone, and
			// 1920 gives 320 on a tablet.
			int width = display.getWidth();

			if(utils.isTablet(this)){
				// allow six to show on tablets
				photoWidth = width/6; 
			}
			else{
				photoWidth = width/3;
			}
			
	        flickr = new Flickr(this);
	        
			// The adapter reads flickr.FlickrPhotos directly, so clearing or filling that list
			// only shows after notifyDataSetChanged.
			mImageAdapter = new ImageAdapter(this, photoWidth, flickr.FlickrPhotos, true);
		    
		    Log.i("PicturesNearMe", "Admob and flickrinit done, setting up eventhandlers...");    
		        
	    	btnRefresh.setOnClickListener(
			      new View.OnClickListener() {
			          public void onClick(View v) {
			            // Refresh searches around the current device fix; the pin is drawn after
			            // the search call because doFlickrSearch clears every marker from the map.
			            LatLng ourLoc = new LatLng(locroutines._lat, locroutines._lon); 
			    		doFlickrSearch(locroutines._lat, locroutines._lon);
			    		DrawPinman(ourLoc);
			          }
			      }
			    );
			btnZoom.setOnClickListener(
				      new View.OnClickListener() {
				          public void onClick(View v) {
				        	  ZoomToCenter();
				          }
				      }
				    );
    
    		imageGallery.setAdapter(mImageAdapter);
    		
    		imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
		      public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
		      {
		    	try{
		    		// Publishes the current photo list through the application object before
		    		// PhotoDetailActivity opens; the gallery position is sent as the id extra, and
		    		// only when that position has a marker.
		    		gc.setCollection(flickr.FlickrPhotos);
					
					if(mapBlobCollection.getMapBlob(arg2) != null){
						Intent PhotoDetailIntent = new Intent(getBaseContext(), PhotoDetailActivity.class);
				        PhotoDetailIntent.putExtra("id",arg2);
				        startActivity(PhotoDetailIntent);
					}
		    	}
		    	catch(Exception e){
		    		Log.e("PicturesNearMe", "Err starting detail on id: "+Integer.toString(arg2));
		    	}
		      }
		    }); 
    		
    		// On each gallery selection, the previously selected marker is first swapped back to
    		// the plain blob, then the newly selected position's marker gets the selected icon, so
    		// the highlight moves from one to the other.
    		imageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
					
					// if we have a marker selected, make it unselected
					if(LastSelectedBlobIndex>=0 && mapBlobCollection.length() > LastSelectedBlobIndex){
						MapBlob oldMapBlob = mapBlobCollection.getMapBlob(LastSelectedBlobIndex);
						
						if(oldMapBlob != null){
							Marker oldGreenMarker = oldMapBlob.Marker();
							
							MarkerOptions newOptions = new MarkerOptions()
							.position(oldGreenMarker.getPosition())
							.draggable(false)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.blob));
							
							oldGreenMarker.remove();
								
							Marker newRedMarker = googleMap.addMarker(newOptions);

							// The icon swap removes the marker and adds a fresh one at the same
							// position, so the collection entry is replaced to keep pointing at
							// the live marker.
							mapBlobCollection.updateMapBlob(LastSelectedBlobIndex, new MapBlob(newRedMarker, LastSelectedBlobIndex));
						}
						else
							Log.w("PicturesNearMe", "I went to remove a green blob, but it was null, LSIB="+Integer.toString(LastSelectedBlobIndex));
					}
					
					// now our iterater is equal to arg2.. check if its a photo or dead area
					if(mapBlobCollection.getMapBlob(arg2) != null){
						// get the marker, set its img to selected, save its location in last selected
						MapBlob oldMapBlob = mapBlobCollection.getMapBlob(arg2);
						// Same remove-and-add swap as above, but with the selected icon; a
						// position with no marker instead sets LastSelectedBlobIndex to -1, so the
						// next selection has nothing to reset.
						Marker oldRedMarker = oldMapBlob.Marker();
						
						MarkerOptions newOptions = new MarkerOptions()
						.position(oldRedMarker.getPosition())
						.draggable(false)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.blobselected));
						
						oldRedMarker.remove();
						
						Marker newGreenMarker = googleMap.addMarker(newOptions);
						mapBlobCollection.updateMapBlob(arg2, new MapBlob(newGreenMarker, arg2));
						LastSelectedBlobIndex = arg2;
					}
					else
						LastSelectedBlobIndex = -1;
				}
				public void onNothingSelected(AdapterView<?> arg0) {}
    		});
	    	
    	}
    	catch(Exception e){
    		Log.e("PicturesNearMe", "Exception loading mainscreen "+e.getMessage());
	    	
    	}
	    // When Flickr finishes parsing the search index, the camera work is posted to the UI
	    // thread, while the detail request, dialog dismissal and empty-result check run directly
	    // in this listener.
	    EventManager.registerEventListener(this, new GenericEventListener() {
	    			
	   	    public void eventTriggered(Object sender, Event event) {
    	        // Zoom the map to the search area, then fetch the photo details
				try{
	            	runOnUiThread(new Runnable() {
						public void run() 
						{
				            
				            Log.d("PicturesNearMe", "IndexParse done, slat/slon: "+Double.toString(searchedLat)+" "+Double.toString(searchedLon)+", userPanned="+Boolean.toString(userPanned));
				            
	            			// if we were passed a location, zoom to it, otherwise
			            // zoom to our location, if we havent panned the map.
	            			// After the user has panned, a finished search must not snap the
	            			// camera back to the device location or the searched place.
	            			// userPanned is never reset once true.
	            			if(!userPanned){
	            				ZoomToCenter();
	            			}
	            			
	            			// Remember this as the last known position
	      					lastCameraPosition = googleMap.getCameraPosition();
					      					        			
	            		}	            		
	                });
	            }
	            catch (Exception e) {
	            	Log.e("PicturesNearMe", "Error zooming map after indexparse: "+e.getMessage());
	    			e.printStackTrace();
	            }
	            
	            // Requests the photo details, whose completion events add the markers in the
	            // listener below.
	            flickr.GetPhotoDetailsFast();
	            
	            if(pdialog != null)
	            	pdialog.dismiss();
	            
	            // An empty result leaves mapBlobCollection null and tells the user nothing was
	            // found; otherwise a fresh collection is made ready for the markers.
	            if(flickr.FlickrPhotos.Count() == 0){
	            	final AlertDialog ad = new AlertDialog.Builder(IndexMapView.this).create();
	            	ad.setTitle(getResources().getString(R.string.npfTitle));
	            	ad.setMessage(getResources().getString(R.string.npfText));
	            	ad.setButton("OK", new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int whichButton) {
	            			ad.dismiss();
	            		}
	            	});
	            	ad.show();
	            }
	            else{
	            	mapBlobCollection = new MapBlobCollection();
	            }
	        }
		}, Flickr.IndexParseCompleteEvent.class);
		
	    // Each completed photo detail refreshes the gallery and adds one marker built from the
	    // photo's latitude and longitude strings; photo 0 starts with the selected icon and
	    // becomes LastSelectedBlobIndex, matching the gallery's first item.
	    EventManager.registerEventListener(this, new GenericEventListener() {
			
			public void eventTriggered(Object sender, final Event event) {
				try{
					runOnUiThread(new Runnable() {
						public void run() 
						{
							mImageAdapter.notifyDataSetChanged();

							FlickrPhoto tPhoto = (FlickrPhoto) event.getPayload();
			           				
							try{
		           					// A latitude or longitude that does not parse as a double
		           					// throws here, and only that photo's marker is skipped.
		           					MarkerOptions newMarkerOptions = new MarkerOptions()
		           						.position(new LatLng(Double.parseDouble(tPhoto.latitude), Double.parseDouble(tPhoto.longitude)))
		           						.draggable(false)
		           						.icon(BitmapDescriptorFactory.fromResource(R.drawable.blob));
		           					
		           					if(tPhoto.photoIndex == 0)
		           						newMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.blobselected));
		           					
		           					Marker addedMarker = googleMap.addMarker(newMarkerOptions);
		           					mapBlobCollection.addBlob(addedMarker, tPhoto.photoIndex);
		           					if(tPhoto.photoIndex == 0)
		           						LastSelectedBlobIndex = 0;
		           					
		           				}
		           				catch(Exception e){
		           					Log.e("PicturesNearMe", "Trouble parsing overlayitem for photo "+tPhoto.id+": "+e.getMessage());
		           					e.printStackTrace();
		           				}
		           			}
		           		});
				}
				catch(Exception e){
					Log.e("PicturesNearMe", "Error in PD event trigger- "+e.getMessage());
				}
		     }
		}, Flickr.PhotoDetailCompleteEvent.class);
	    
		// A newly downloaded thumbnail only needs the gallery redrawn.
		EventManager.registerEventListener(this, new GenericEventListener() {
			public void eventTriggered(Object sender, Event event) {
				runOnUiThread(new Runnable() {
					public void run() 
					{
						mImageAdapter.notifyDataSetChanged();
					}
				});
	        } 
		}, Flickr.ThumbnailAddedEvent.class);
	    
		// Network failures reported by Flickr close the progress dialog, show a toast and cancel
		// the Flickr work, all on the UI thread.
		EventManager.registerEventListener(this, new GenericEventListener() {
					   	    
   	    	public void eventTriggered(Object sender, Event event) {
   	    		
   	    		try{
   	    			runOnUiThread(new Runnable() {
   	    				public void run() {
   	    					if (pdialog != null) {
   	    						// close the old dialog
   	    						pdialog.dismiss();
   	    					}
   	    					Toast.makeText(c, R.string.netfubar, Toast.LENGTH_LONG).show();
   	    					flickr.Cancel();
   	    				}
   	    			});
   	    		}
   	    		catch(Exception e){
       				Log.e("PicturesNearMe","Error showing network borked ");
   			    	e.printStackTrace();
   	    		}
   	         }
        }, Flickr.NetworkBorkedEvent.class);
		    		
    	// Failures raised by RestClient get the same handling as the Flickr ones above.
    	EventManager.registerEventListener(this, new GenericEventListener() {
		
	   	     public void eventTriggered(Object sender, Event event) {
	   	    	 try {
	 				 runOnUiThread(new Runnable() {
	 					 public void run() {
	 						if (pdialog != null) {
	 							 // close the old dialog
	 							 pdialog.dismiss();
	 						}
	 						Toast.makeText(c, R.string.netfubar, Toast.LENGTH_LONG).show();
	 						flickr.Cancel();
	 					}
	 				 });
	 			 } 
	 			 catch (Exception e) {
	 				 Log.e("PicturesNearMe","Error showing network borked ");
	 				 e.printStackTrace();
	 			 }
	         }
	    }, RestClient.RCNetworkBorkedEvent.class);
    	 
	    // A location update with a payload is logged and shown briefly as a toast; any exception
	    // here is ignored.
	    EventManager.registerEventListener(this, new GenericEventListener() {
			
	   	    public void eventTriggered(Object sender, Event event) {
	   	    	 try{
		   	    	Object payload = event.getPayload();
	   	    		if(payload!=null){
		   	    		Log.d("PicturesNearMe","Network location "+ payload.toString());
		   	    		Toast.makeText(IndexMapView.this, getResources().getString(R.string.gotloc) + payload.toString() , Toast.LENGTH_SHORT).show();
					}
	  			 } 
	   	    	 catch (Exception ignored) {}
	         }
	    }, LocRoutines.LocationUpdateEvent.class);
    	
            
	    // Tapping a photo marker selects its gallery item, which lets the gallery's selection
	    // listener move the highlight; returning true consumes the tap, so the map skips its
	    // default marker behaviour.
	    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				        
	    	public boolean onMarkerClick(Marker marker) {
	    		// No collection while a search runs or after one found nothing.
	    		int photoIndex = mapBlobCollection == null ? -1 : mapBlobCollection.getPhotoIndex(marker);
	    		
	    		Log.d("PicturesNearMe", "Marker tapped: "+marker.getId()+", photoIndex: "+Integer.toString(photoIndex));
	    		
	    		if(photoIndex>-1){
	    			imageGallery.setSelection(photoIndex, true);
	    		}
	    					    		
	    		return true;
	        }
	        
	    });
	    
	    // Ignores camera changes until lastCameraPosition exists; after that, a move whose centre
	    // lies more than radius*1000 metres away triggers a delayed search, for example over 5000
	    // m with the default radius of 5.
	    googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

		    public void onCameraChange(final CameraPosition cameraPosition) {
		    	
		    	// Make sure this isn't the first run
		      	if(lastCameraPosition != null) {
		      		
		      		// See how far the new position is from the old position
		      		double distPanned = SphericalUtil.computeDistanceBetween(cameraPosition.target,
	                lastCameraPosition.target);
		      		
		      		// If we panned more than a set distance
		      		if(distPanned > (radius*1000)){
		      			
		      			String distPannedS = Double.toString(distPanned);
		      			Log.d("PicturesNearMe", "Panned, r="+Integer.toString(radius*1000)+", d="+distPannedS);
		      
		      			userPanned = true;
		      			
		      			// Search the new area after a short delay
		      			try{
		      						      				
		      				// If we havent initialized our executor.. 
		      				if(pannedExecutor == null){
		      					pannedExecutor = new ScheduledThreadPoolExecutor(1);
		      				}
		      				
		      				// Something is either in the queue, or running now
		      				// discard that work, and add our new task
		    				if(pannedExecutor.getActiveCount() > 0){
			      				Log.d("PicturesNearMe", "Requesting Flickr search cancel due to map panning");
			      				flickr.Cancel();
		      					pannedExecutor.shutdown();
		      					// A shut-down executor takes no new task, so a new one is made.
		      					pannedExecutor = new ScheduledThreadPoolExecutor(1);
		      				}
		      				
	      				
		      				// After three seconds, the search runs on the UI thread at the camera
		      				// target captured when this pan was detected.
		      				pannedExecutor.schedule(new Runnable() {
		    						
		    					public void run() {
		    						runOnUiThread(new Runnable() {
		    							public void run() 
		    							{
		    								doFlickrSearch(cameraPosition.target.latitude, cameraPosition.target.longitude);
		    							}
		    						});	
						    	}	
				    		}, 3000,TimeUnit.MILLISECONDS);
		      			} catch (Exception e2) {
		      				Log.e("PicturesNearMe", e2.getMessage());
		      			}
		      			
		      			// The baseline moves here, so the next search needs another move beyond
		      			// the radius from this spot; smaller moves leave the baseline where it
		      			// was.
		      			lastCameraPosition = cameraPosition;
		      		}
		    	}
		    }
		});
	    
		// If we werent passed a location
		if(searchedLat == 0 && searchedLon == 0){
			// Try to get a location fix
			locroutines.GetLocation();
			// Coordinates are read from locroutines after GetLocation; as with Refresh, the pin
			// follows the search call because the search clears the map.
			LatLng ourLoc = new LatLng(locroutines._lat, locroutines._lon); 
			
			doFlickrSearch(locroutines._lat, locroutines._lon);
			DrawPinman(ourLoc);
		}
		else{
			// A passed-in place is searched without drawing a pin.
			doFlickrSearch(searchedLat, searchedLon);
		}
    }

		/**
		 * Adds the pinman marker at loc; it is not added to mapBlobCollection.
		 */
		private void DrawPinman(LatLng loc) {
		  try{
		    googleMap.addMarker(new MarkerOptions()
	    		.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinman))
			    .position(loc));
		  }
		  finally{}
	  }

	/**
	 * Resets the screen for a new search, then starts it only if a network is connected: pending
	 * Flickr work is cancelled, photos, markers and mapBlobCollection are dropped, and settings
	 * are reread so changes take effect.
	 */
	private void doFlickrSearch(double lat, double lon){

		flickr.Cancel();
		if(pdialog != null){
			pdialog.dismiss();
		}
		
		flickr.FlickrPhotos.Clear();
		mapBlobCollection = null;
		mImageAdapter.notifyDataSetChanged();
		// Clearing the map also removes the pinman marker, so callers draw it after this returns.
		googleMap.clear();
		
		LoadPrefs();

    	// With no active network, or one that is not connected, only a toast is shown and no
    	// search starts.
    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
    	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); 

    	// Check network connection 
    	if(activeNetworkInfo == null){
    		Toast.makeText(this, getResources().getString(R.string.nonet), Toast.LENGTH_LONG).show();
    	}
    	else if(!activeNetworkInfo.isConnected()){
    		Toast.makeText(this, getResources().getString(R.string.nonet), Toast.LENGTH_LONG).show();
    	}
    	else{
   	    	try{
   	    		// The progress dialog stays up until the index parse finishes, a network failure
   	    		// event closes it, or the next search replaces it.
   	    		pdialog = ProgressDialog.show(this, "", getResources().getText(R.string.findingLoc), true);

	    		Calendar calendar = Calendar.getInstance();
	    		// The earliest photo date is age*365 days back; the default age of 5 goes back
	    		// 1825 days, formatted as yyyy-MM-dd HH:mm:ss.
	    		calendar.add(Calendar.DAY_OF_YEAR, age * -365);
	    		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		
	    		String minDate = fmt.format(calendar.getTime());
    		
	    		// If we have a latitude of 0, show toast that we have no location
	    		if(locroutines._lat == 0 && locroutines._lon == 0){
	    			// The warning checks the device fix, not lat and lon, so it also appears when
	    			// searching a passed-in place while the device fix is still 0,0.
	    			Toast.makeText(this, getResources().getString(R.string.loczero), Toast.LENGTH_LONG).show();
	    		}
    			
	    		flickr.DoPhotoSearch(lat, lon, radius, minDate, sortType, filter);
    		}
    		catch(Exception e){
	    		Log.e("PicturesNearMe", "Exception in doFlickrSearch: "+e.getMessage());
	    		e.printStackTrace();
	    	}
		}
	}

	/**
	 * Reads the search settings from the app's private preferences, using 5, 5 and 6 as the
	 * radius, age and sort defaults when a key is absent; on failure, the previous values stay.
	 */
	public void LoadPrefs(){
		try{
			
			SharedPreferences settings = getSharedPreferences(getString(R.string.PREFS_NAME), MODE_PRIVATE);
	    	
	    	radius = settings.getInt("radius", 5);
	    	age = settings.getInt("age", 5);
	    	sortType = settings.getInt("sort", 6);
	    	filter = settings.getString("filter", "");
    	}
    	catch(Exception e){
    		Log.e("PicturesNearMe","Loading prefs: "+e.getMessage());
    	}
	}

	/**
	 * Fits the search radius around the search centre: the searched place, else the device fix.
	 */
	private void ZoomToCenter(){
		LatLng centre = new LatLng(locroutines._lat, locroutines._lon);
		if(searchedLat != 0.0 || searchedLon != 0.0){
			centre = new LatLng(searchedLat, searchedLon);
		}
		// The corners lie radius away at bearings 225 and 45, south-west and north-east of the
		// centre, so the box's corners rather than its sides sit on the search circle; padding 0
		// lets the bounds reach the map edges.
		LatLng sw = GetLatLngByDistanceAndBearing.destinationPoint(centre, 225, radius);
		LatLng ne = GetLatLngByDistanceAndBearing.destinationPoint(centre, 45, radius);
		googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(sw,ne), 0));
	}
	
	private void zoomToRadius(){
		
		int kmPerDegree = 111111;
		float percentageOfDegree = (radius / kmPerDegree)*100;
		
		int piecesOfMe = Math.round(((1000000) * percentageOfDegree ) / (float)100);
		
	}
	
	/**
	 * Converts dp to pixels by scaling with the horizontal dpi over the 160-dpi baseline; at xdpi
	 * 480, 40 dp gives 120 pixels.
	 */
	public int dpToPx(int dp) {
    	
        DisplayMetrics displayMetrics = c.getResources().getDisplayMetrics();
        
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));  
       
        return px;
    }
}
