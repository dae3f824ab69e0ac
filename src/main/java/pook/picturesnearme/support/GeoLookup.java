/*
 * Runs a GeoNames toponym search for free text on a new background thread and publishes the result
 * through EventManager as a LocSearchEvent. DoLookup returns at once. The event is triggered from
 * the worker thread, so listeners that touch views must post back to the UI thread. When the
 * search throws, the error is logged and the event still fires with a null result.
 */
package pook.picturesnearme.support;

import android.util.Log;

import javaEventing.EventManager;
import javaEventing.EventObject;

import org.geonames.ToponymSearchCriteria;
import org.geonames.ToponymSearchResult;
import org.geonames.WebService;

public class GeoLookup {
    public GeoLookup()
    {
    	
    }
    
    public class LocSearchEvent extends EventObject {
        
		public LocSearchEvent(ToponymSearchResult Results) {
			super(Results);
		}
    }
    
	public void DoLookup(String searchCriteria)
    {
		GeoSearchThread(searchCriteria); 
    }
    
	private void GeoSearchThread(final String searchCriteria)
    {
		Thread thread = new Thread() {
			public void run()
    		{
    			ToponymSearchResult result = GeoSearch (searchCriteria);
    			// The sender is the Thread subclass instance, not this GeoLookup.
    			EventManager.triggerEvent(this, new LocSearchEvent(result));
    		}
		};

		thread.start();
    }
	
    private ToponymSearchResult GeoSearch(String searchValue) {
		// The GeoNames account name is set before every search.
		WebService.setUserName("GEONAMES_USERNAME"); 
    	ToponymSearchResult searchResult = null;
    	ToponymSearchCriteria searchCriteria = new ToponymSearchCriteria();
    	searchCriteria.setQ(searchValue);
    	
    	try {
    		searchResult = WebService.search(searchCriteria);
    	}catch (Exception ex) {
    		Log.e ("PicturesNearMe", "Search failed - " + ex.getMessage());
    		ex.printStackTrace();
    	}
    			
    	return searchResult;
    }
}
