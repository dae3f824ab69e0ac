package pook.picturesnearme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.geonames.Toponym;

import pook.picturesnearme.support.LocRoutines;
import pook.picturesnearme.support.LocationItem;

/**
 * Lists the toponyms held by the application object and returns the position of the chosen row to
 * the calling activity.
 */
public class LocationPicker extends Activity {

	Context c;
	ArrayList<LocationItem> locations;
	ListView lstLocations;
	Intent resultIntent;
	GlobalCollection gc;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.locationpicker);
        
        c=this;
        
        // Get a reference to our application instance so we can lookup the 
        // location data
        gc = (GlobalCollection)getApplication();
        
        locations = new ArrayList<LocationItem>();
        
        lstLocations = (ListView)findViewById(R.id.lstLocations);
        
        // Get a LocationItem list from the returned toponyms
        for (Toponym t : gc.getLocations().getToponyms()) {
            // Rows keep the order of the toponym list, so the returned position indexes that same
            // list.
            locations.add(LocRoutines.getLocationItemFromToponym(t));
        }
        
        ArrayAdapter<LocationItem> adapter = new ArrayAdapter<LocationItem>(this, R.layout.rowlayout, R.id.label, locations);	
        lstLocations.setAdapter(adapter);
        
        lstLocations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	resultIntent = new Intent();
            	// Post back the position of the selected list item.
            	resultIntent.putExtra("SelectedLocation", Integer.toString(position));
            	// The position is sent as a decimal string under "SelectedLocation", so the
            	// receiver must read it with getStringExtra and parse it.
            	setResult(Activity.RESULT_OK, resultIntent);
            	finish();
           }
        });
        
    }
}
