/*
 * Searches Flickr for photos around a location and fills a shared photo collection with each
 * photo's details, sizes and thumbnail, announcing progress on the global EventManager.
 * DoPhotoSearch cancels earlier work and runs the search request on an AsyncTask. That task's
 * onPostExecute stores the raw response in PhotoIndex, clears isCancelled and fires
 * IndexParseCompleteEvent. The caller must then call GetPhotoDetailsFast, which parses the
 * response into FlickrPhotos and starts a thread that loads details and sizes from the database or
 * the REST API. That thread starts one thumbnail thread per updated photo, and FlickrPhotos and
 * isCancelled are shared by the UI thread and these worker threads.
 */
package pook.picturesnearme.flickr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import javaEventing.EventManager;
import javaEventing.EventObject;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.SAXException;

import pook.picturesnearme.R;
import pook.picturesnearme.database.PhotosDataSource;
import pook.picturesnearme.support.ImageDownloader;
import pook.picturesnearme.support.RequestMethod;
import pook.picturesnearme.support.RestClient;

public class Flickr {
	
	/**
	 * Raw XML of the last search response; set only in onPostExecute and read by
	 * GetPhotoDetailsFast.
	 */
	private String PhotoIndex;
	Context context;

	public FlickrPhotoCollection FlickrPhotos;
	
	AsyncTask<Void, Void, String> FlickrPhotoSearchThread;
	AsyncTask<Void, Void, Void> FlickrPhotoDetailThread;
	
	/**
	 * The detail-pass thread; Cancel interrupts it, and both the loop and UpdatePhoto check its
	 * interrupt flag.
	 */
	Thread photoDetailsThread;
	
	/**
	 * Set by Cancel and cleared when a new search result arrives; it is volatile so the worker
	 * threads see the change without locking.
	 */
	volatile Boolean isCancelled = false;
	
	/**
	 * Opened once in the constructor and used by the detail thread to read and store photo details
	 * and sizes.
	 */
	PhotosDataSource dataSource;
	ImageDownloader imageManager;
	/**
	 * Flickr's REST address, and the photo address that thumbnail URLs start with ("{farm}" takes
	 * the photo's farm), both from the preferences.
	 */
	String restURL, photoURL;
	public Flickr(Context c){
		context = c;
		SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
		restURL = settings.getString("flickrRestURL", "https://api.flickr.com/services/rest/");
		photoURL = settings.getString("flickrPhotoURL", "http://farm{farm}.staticflickr.com/");
		FlickrPhotos = new FlickrPhotoCollection(context);
		
		dataSource = new PhotosDataSource(context);
		dataSource.open();
		
		imageManager = new ImageDownloader();
	}
	
	public void DoPhotoSearch(double mLatitude, double mLongitude, int mRadius, String mStartDate, int sortType, String filter){
		// Cancelling first leaves isCancelled set and the collection empty until this search's
		// onPostExecute runs, so writes from an older detail or thumbnail thread are dropped in
		// the meantime.
		this.Cancel();
		Log.i("PicturesNearMe", "Begin Search, Loc: " + Double.toString(mLatitude) + ", " + Double.toString(mLongitude) + ", Rad: " + Integer.toString(mRadius) + ", minDate: " + mStartDate);
		String searchFilter = ProcessFilter(filter);
		FlickrPhotoSearchThread = new FlickrPhotoSearchThread(mLatitude, mLongitude, mRadius, mStartDate, FlickrAPIKey, sortType, searchFilter);
		FlickrPhotoSearchThread.execute((Void) null);
	}
	
	/**
	 * Turns a comma-separated list into excluded terms by prefixing each one with '-' and joining
	 * them without separators: "cats,dogs" gives "-cats-dogs", and "" gives "". Spaces in the list
	 * are kept as they are.
	 */
	private String ProcessFilter(String filter)
	{
		String res = "";
		if ("".equals(filter))
		{
			// do nothing.
		}
		else
		{
			// has one or more things to filter.  Assume string is in proper format and build proper filter.
			String[] filtervalues = filter.split(",");
			StringBuilder sb = new StringBuilder();
			for (String s : filtervalues)
				sb.append("-" + s);
			
			res = sb.toString();
		}
		return res;
	}
	
	/**
	 * Sent as the api_key parameter with every search, detail and size request.
	 */
	private static final String FlickrAPIKey = "YOUR_FLICKR_API_KEY";
	
	/**
	 * Fired from a thumbnail thread once a photo's thumbnail, possibly null, has been stored; the
	 * payload is the photo's index.
	 */
	public class ThumbnailAddedEvent extends EventObject {
		public ThumbnailAddedEvent(int photoIndex) {
			super(photoIndex);
		}
	}
	
	/**
	 * Despite its name, this fires when a non-empty search response has been stored, before any
	 * parsing.
	 */
	public class IndexParseCompleteEvent extends EventObject {}
	public class NetworkBorkedEvent extends EventObject {}
	
	public class AllPhotoDetailCompleteEvent extends EventObject {}
	/**
	 * Carries the photo as it stood after its detail and size steps, whether or not those steps
	 * succeeded.
	 */
	public class PhotoDetailCompleteEvent extends EventObject {
		public PhotoDetailCompleteEvent(FlickrPhoto tPhoto) {
			super(tPhoto);
		}
	} 

	public void FlushCollection() {
		FlickrPhotos.Clear();
	}
	
	/**
	 * cancel(true) and interrupt only request a stop; the detail loop checks isCancelled and its
	 * thread's interrupt between photos, and the update methods check them before writing. The
	 * finally block clears the collection even if one of these calls throws.
	 */
	public void Cancel() {
		try{
			// Search is done by an async task.  Best not to run concurrently
			//   with another search/dl/etc.
			if (FlickrPhotoSearchThread != null){
				FlickrPhotoSearchThread.cancel(true);
			}
			if (FlickrPhotoDetailThread != null){
				FlickrPhotoDetailThread.cancel(true);
			}
			if (photoDetailsThread != null){
				photoDetailsThread.interrupt();
			}
		}
		finally{
			isCancelled = true;
			FlushCollection();
		}
	}
	
	/**
	 * The handler receives the current collection, and its result replaces FlickrPhotos. After a
	 * parse error the collection keeps what it held, and the detail thread starts only when the
	 * collection has photos.
	 */
	public void GetPhotoDetailsFast(){
		try {
	    	FlickrIndexContentHandler mHandler = new FlickrIndexContentHandler(FlickrPhotos);
	        Log.i("PicturesNearMe", "Begin parse...");
	        Xml.parse(PhotoIndex, mHandler);
	        FlickrPhotos = mHandler.getPhotoCollection();
	        Log.i("PicturesNearMe", "Parser found " + Integer.toString(FlickrPhotos.Count()) + " pictures");
        } catch (SAXException parseError){
        	Log.e("PicturesNearMe", "Error parsing XML " + parseError.getMessage());
        }
		
        if (FlickrPhotos.Count() != 0){
        	fetchDetailsOnThread();
        }
	}
	
	public void GetThumbnail(FlickrPhoto mPhoto, int photoIndex){
		StringBuilder sbURL = new StringBuilder();
		// Takes the photo address with {farm} replaced, then appends server/id_secret_s.jpg;
		// server "1234", id "567" and secret "abc" add 1234/567_abc_s.jpg.
		sbURL.append(photoURL.replace("{farm}", mPhoto.farm));
		sbURL.append(mPhoto.server);
		sbURL.append("/");
		sbURL.append(mPhoto.id);
		sbURL.append("_");
		sbURL.append(mPhoto.secret);
		sbURL.append("_s.jpg");
		
		try{
			fetchThumbnailOnThread(sbURL.toString(), photoIndex);
		}
		catch(Exception e){
			Log.e("PicturesNearMe", "Err launching Thumbnail grabber - " + e.getMessage());
		}
	}
	
	/**
	 * Returns the image downloader's cached bitmap for the address when it has one; otherwise
	 * downloads, decodes and caches the image. Any failure yields null rather than throwing.
	 */
	private Bitmap fetchDrawable(String urlString) {
	    Bitmap bitmap = null;
	    try{
	    	bitmap = imageManager.FetchBitmapFromCache(urlString, context);
	    	if(bitmap == null){
	    		InputStream is = fetch(urlString);
	    		bitmap =  BitmapFactory.decodeStream(is);
	    		is.close();
	    		imageManager.WriteBitmapToCache(bitmap, context, urlString);
	    	}
	    } catch (MalformedURLException e) {
	        Log.e("PicturesNearMe", "fetchDrawable failed", e);
	        bitmap = null;
	    } catch (IOException e) {
	        Log.e("PicturesNearMe", "fetchDrawable failed", e);
	        bitmap = null;
	    } catch(Exception e){
	    	Log.e("PicturesNearMe", "fetchDrawable failed", e);
	    	e.printStackTrace();
	    	bitmap = null;
	    }
	    return bitmap;
	}
	
	private void fetchDetailsOnThread(){
		photoDetailsThread = new Thread(){
            @Override
            public void run(){
            	DoDetailSearch();
            }
        };
        photoDetailsThread.start();
	}
	
	/**
	 * Each thumbnail gets its own untracked thread, which Cancel cannot interrupt, so
	 * UpdateThumbnail relies on isCancelled alone.
	 */
	private void fetchThumbnailOnThread(final String urlString, final int photoIndex) {
	    Thread thread = new Thread() {
	        @Override
	        public void run() {
	        	Bitmap bmp = fetchDrawable(urlString);
	        	UpdateThumbnail(bmp, photoIndex);
	        }
	    };
	    thread.start();
	}
	
	/**
	 * The caller owns the returned stream and must close it; fetchDrawable does so after decoding.
	 */
	private InputStream fetch(String urlString) throws MalformedURLException, IOException {
	    DefaultHttpClient httpClient = new DefaultHttpClient();
	    HttpGet request = new HttpGet(urlString);
	    HttpResponse response = httpClient.execute(request);
	    return response.getEntity().getContent();
	}
	
	/**
	 * Writes are skipped while isCancelled is set, and for good once Cancel has interrupted the
	 * detail thread, even after a new search clears isCancelled.
	 */
	private void UpdatePhoto(FlickrPhoto mPhoto, int photoIndex){
		if(!this.isCancelled && !Thread.currentThread().isInterrupted()){
			FlickrPhotos.Update(mPhoto, photoIndex);
			GetThumbnail(mPhoto, photoIndex);
		}
	}
	
	/**
	 * A null bitmap from a failed fetch is still stored and announced; the collection's
	 * GetThumbnail then substitutes a blank 32x32 image.
	 */
	private void UpdateThumbnail(Bitmap bmp, int photoIndex){
		if(!this.isCancelled){
			FlickrPhotos.SetThumbnail(bmp, photoIndex);
			EventManager.triggerEvent(this, new ThumbnailAddedEvent(photoIndex));
		}
	}
	
	/**
	 * Runs on photoDetailsThread. For each photo, details and sizes come from the database when
	 * present; otherwise they come from getInfo and getSizes calls, and the results are stored.
	 * One PhotoDetailCompleteEvent fires per photo visited, even if a step failed, unless Cancel
	 * interrupted this thread meanwhile.
	 * AllPhotoDetailCompleteEvent fires after the loop, including when a cancel stopped it early.
	 */
	private void DoDetailSearch(){
		Log.d("PicturesNearMe", "Begin grabbing photo details + available sizes");
		// Count is re-read on every pass, so a Cancel that empties the collection also ends the
		// loop.
		for(int i = 0; i < FlickrPhotos.Count() && !this.isCancelled && !Thread.currentThread().isInterrupted(); i++){
			FlickrPhoto workingPhoto = FlickrPhotos.Get(i);
			// A stored record replaces the index entry and skips the getInfo call.
			FlickrPhoto dbPhoto = dataSource.GetPhotoDetails(workingPhoto.id);
			if(dbPhoto == null){
				RestClient client = new RestClient(restURL + "?method=flickr.photos.getInfo");
				client.AddParam("api_key", FlickrAPIKey);
				client.AddParam("photo_id", workingPhoto.id);
				client.AddParam("format", "rest");
				
				try {
					client.Execute(RequestMethod.POST);
				} catch (Exception e) {
					Log.e("PicturesNearMe", "Photo detail search failed, " + e.getMessage());
					if (client != null)
					{
						Log.e("PicturesNearMe", "Client err: " + client.getErrorMessage());
					}
					e.printStackTrace();
				}
				
				String response = client.getResponse();
				
				// If parsing throws, workingPhoto stays the index entry and nothing is stored;
				// either way, the size step still runs.
				try{
					FlickrDetailContentHandler mHandler = new FlickrDetailContentHandler(workingPhoto);
					Xml.parse(response, mHandler);
					workingPhoto = mHandler.getPhoto();
					
					dataSource.insertRecord(workingPhoto);
				}
				catch(Exception e){
					Log.e("PhotosNearMe", "Error parsing Photo detail! " + e.getMessage());
					e.printStackTrace();
				}
			}
			else{
				workingPhoto = dbPhoto;
			}
			
			// Sizes are looked up separately, so a photo can have stored details but still need a
			// getSizes call.
			ArrayList<FlickrPhotoSize> sizes = dataSource.getSizes(workingPhoto.id);
			if(sizes == null){
				RestClient sizeclient = new RestClient(restURL + "?method=flickr.photos.getSizes");
				sizeclient.AddParam("api_key", FlickrAPIKey);
				sizeclient.AddParam("photo_id", workingPhoto.id);
				
				try {
					sizeclient.Execute(RequestMethod.POST);
				} catch (Exception e) {
					Log.e("PicturesNearMe", "Photo.getSizes failed, " + e.getMessage());
					if (sizeclient != null)
					{
						Log.e("PicturesNearMe", "Client err: " + sizeclient.getErrorMessage());
					}
					e.printStackTrace();
				}
				
				String sizeresponse = sizeclient.getResponse();
				
				try{
					FlickrSizesContentHandler mHandler = new FlickrSizesContentHandler(workingPhoto);
					Xml.parse(sizeresponse, mHandler);
					workingPhoto = mHandler.getPhoto();	
					
					dataSource.insertSizes(workingPhoto.id, workingPhoto.availableSizes);
					
					// UpdatePhoto runs only when the size parse and insert succeed, so a failed
					// photo keeps its index entry in the collection and gets no thumbnail.
					UpdatePhoto(workingPhoto, i);
				}
				catch(SAXException parseError){
		        	Log.e("PicturesNearMe", "Error parsing XML " + parseError.getMessage());
		        }
				catch(Exception otherError){
					Log.e("PicturesNearMe", "Other error parsing XML " + otherError.getMessage());
				}
			}
			else{
				workingPhoto.availableSizes = sizes;
				UpdatePhoto(workingPhoto, i);
			}
			
			if(!Thread.currentThread().isInterrupted()){
				EventManager.triggerEvent(this, new PhotoDetailCompleteEvent(workingPhoto));
			}
		}
		EventManager.triggerEvent(this, new AllPhotoDetailCompleteEvent());
		Log.d("PicturesNearMe", "Picture details grab completed");
	}

	private class FlickrPhotoSearchThread extends AsyncTask<Void, Void, String>
	{
		/**
		 * Shadows the outer key with the value passed to the constructor.
		 */
		private String FlickrAPIKey;
		private double mLatitude;
		private double mLongitude;
		private int mRadius;
		private String mStartDate;
		private int SortType;
		private String SearchFilter;

		public FlickrPhotoSearchThread(double _mLatitude, double _mLongitude, int _mRadius, String _mStartDate, String _FlickrAPIKey, int sortType, String searchFilter){
			mLatitude = _mLatitude;
			mLongitude = _mLongitude;
			mRadius = _mRadius;
			mStartDate = _mStartDate;
			FlickrAPIKey = _FlickrAPIKey;
			SortType = sortType;
			SearchFilter = searchFilter;
		}
		
		private String GetSortTypeString()
		{
			// 0 leaves the sort parameter out
			// 1 is date-posted-asc, 2 is date-posted-desc
			// 3 is date-taken-asc, 4 is date-taken-desc
			// 5 is interestingness-asc, 6 is interestingness-desc 
			String res = "";
			switch(SortType){
				case 1:
					res = "date-posted-asc";
					break;
				case 2:
					res = "date-posted-desc";
					break;
				case 3:
					res = "date-taken-asc";
					break;
				case 4:
					res = "date-taken-desc";
					break;
				case 5:
					res = "interestingness-asc";
					break;
				case 6:
					res = "interestingness-desc";
					break;
			}
			return res;
		}
		
		/**
		 * Builds the search request, adding sort only when SortType is above 0 and text only when
		 * the filter is non-empty. On a request failure it fires NetworkBorkedEvent from the
		 * background thread and returns "", which onPostExecute ignores.
		 */
		private String DoSearch(){
			RestClient client = new RestClient(restURL + "?method=flickr.photos.search");
			client.AddParam("api_key", FlickrAPIKey);
			client.AddParam("lat", Double.toString(mLatitude));
			client.AddParam("lon", Double.toString(mLongitude));
			client.AddParam("radius", Integer.toString(mRadius));
			client.AddParam("min_upload_date", mStartDate);
			if(SortType > 0){
				client.AddParam("sort", GetSortTypeString());
			}
			// The processed filter's terms each start with '-', which excludes the photos that
			// match them.
			if(SearchFilter.length() > 0){
				client.AddParam("text", SearchFilter);
			}
			client.AddParam("format", "rest");

			String response = "";
			try {
				client.Execute(RequestMethod.POST);
				response = client.getResponse();
			} catch (Exception e) {
				Log.e("PicturesNearMe", "Photosearch failed, " + e.getMessage());
				if (client != null)
				{
					Log.e("PicturesNearMe", "Client err: " + client.getErrorMessage());
				}
				e.printStackTrace();
				EventManager.triggerEvent(this, new NetworkBorkedEvent());
			}
			return response;
		}
		
		@Override
		protected String doInBackground(Void... params){
			return DoSearch();
		}
		
		@Override
		protected void onPostExecute(String result){
			try{
				isCancelled = false;
				PhotoIndex = result;
				if (PhotoIndex.length() > 0){
		        	EventManager.triggerEvent(this, new IndexParseCompleteEvent());
		        }
			}
			catch(Exception e){
				Log.e("PicturesNearMe", "Error in postexecute of search");
				e.printStackTrace();
				EventManager.triggerEvent(this, new NetworkBorkedEvent());
			}
		}
	}
}
