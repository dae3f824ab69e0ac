package pook.picturesnearme;

import android.app.Application;

import org.geonames.ToponymSearchResult;

import pook.picturesnearme.flickr.FlickrPhotoCollection;

/**
 * The application object: hands the photo list from the map screen to the detail screen, and the
 * place search result from the start screen to the location picker.
 */
public class GlobalCollection extends Application {

	private FlickrPhotoCollection collection;
	private ToponymSearchResult locations;

	public FlickrPhotoCollection getCollection() {
		return collection;
	}

	public void setCollection(FlickrPhotoCollection collection) {
		this.collection = collection;
	}

	public ToponymSearchResult getLocations() {
		return locations;
	}

	public void setLocations(ToponymSearchResult locations) {
		this.locations = locations;
	}
}
