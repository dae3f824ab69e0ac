/*
 * Lets the user set the photo search radius, the maximum photo age, the sort order and a
 * keep-screen-on flag, and lets them empty the image download cache. onCreate finds the views,
 * fills the sort spinner and attaches listeners that copy each control's value into the fields and
 * hint labels. It then shows the cache path and size, and finally restores the saved values
 * through LoadPrefs. Every onPause writes the current control values back through SavePrefs.
 */
package pook.picturesnearme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pook.picturesnearme.support.ImageDownloader;

public class SettingsActivity extends Activity {

	SeekBar radiusSelector, ageSelector;
	TextView kmHint, ageHint, cacheDir;
	Spinner flickrSearch;
    CheckBox chkStopSleep;
	int radius, age;
	Context c;
	Button cacheDeleteButton;
	/**
	 * Position index of the chosen sort entry, saved under "sort"; 0 is the first entry added in
	 * InitialiseSpinner.
	 */
	int searchType;
	
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.settings);
		
		radiusSelector = (SeekBar) findViewById(R.id.seekBar1);
		ageSelector = (SeekBar) findViewById(R.id.seekBar2);
		kmHint = (TextView)findViewById(R.id.kmHint);
		ageHint = (TextView)findViewById(R.id.txtAgeHint);
		flickrSearch = (Spinner)findViewById(R.id.flickrSearch);
		cacheDir = (TextView) findViewById(R.id.lblCacheDir);
		cacheDeleteButton = (Button) findViewById(R.id.btnCacheDelete);
        chkStopSleep = (CheckBox)findViewById(R.id.chkScreenLock);
		
		c=this;
		
		// The adapter must be in place before LoadPrefs calls setSelection, or there would be no
		// entry to select.
		InitialiseSpinner();
		
		flickrSearch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> parent, 
		            View view, int position, long id) {
		        searchType = position;
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		        //do nothing
		    }

		});

		cacheDeleteButton.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	       	 DeleteCache(c);
	        }
		});
	        
		
		radiusSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seek) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seek) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
				// Zero is pushed back to 1, which fires this listener again with value 1, so the
				// radius never goes below 1 km; dragging to 0 shows "1 km".
				if (value==0) {
					radiusSelector.setProgress(1);
					return;
				}
				radius = value;
				kmHint.setText(Integer.toString(radius) + " km");
			}
		});
		
		
		ageSelector.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seek) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seek) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
				// Same clamp as the radius bar, so the age is never below 1.
				if (value==0) {
					ageSelector.setProgress(1);
					return;
				}
				age = value;
				ageHint.setText(Integer.toString(age) + getResources().getString(R.string.age));
			}
		});
		
		// Show the cache directory and its current size.
		
		cacheDir.setText(ImageDownloader.getCacheDirectory(this).toString() + " (" + Long.toString( dirSize(ImageDownloader.getCacheDirectory(c))) + "Kb)");
		
		// Runs after the listeners are attached, so restoring the seek bar progress also updates
		// radius, age and their hint labels.
		LoadPrefs();
	}
	
	
    @Override 
    public void onPause() 
    {
            super.onPause();        
            
            // Saving on every pause keeps the stored preferences in step with the controls
            // whenever the user leaves this screen.
            SavePrefs();
    }
    
    private void InitialiseSpinner()
    {
    	// Initializing a String Array
        List<String> list = new ArrayList<String>();
 
        // The order of these entries fixes the position stored as "sort", so reordering them
        // changes what saved values mean.
        list.add(getResources().getString(R.string.sortdistance));
        list.add(getResources().getString(R.string.datepostedasc));
        list.add(getResources().getString(R.string.dateposteddesc));
        list.add(getResources().getString(R.string.datetakenasc));
        list.add(getResources().getString(R.string.datetakendesc));
        list.add(getResources().getString(R.string.interestingnessasc));
        list.add(getResources().getString(R.string.interestingnessdesc));
 
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
 
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 
        // attaching data adapter to spinner
        flickrSearch.setAdapter(dataAdapter);
   	
    }
    
    
    public void LoadPrefs()
    {
    	try
		{
			SharedPreferences settings = getSharedPreferences(getString(R.string.PREFS_NAME), MODE_PRIVATE);
			
	    	// Both values fall back to 5 when no value has been saved yet.
	    	radius = settings.getInt("radius", 5);
	    	age = settings.getInt("age", 5);
	    	radiusSelector.setProgress(radius);
	    	ageSelector.setProgress(age);
	    	searchType = settings.getInt("sort", 0);
	    	flickrSearch.setSelection(searchType);
            chkStopSleep.setChecked(settings.getBoolean("keepscreenon", false));
		}
		catch (Exception ex)
		{
			Log.e("PicturesNearMe", "Loading prefs: " + ex.getMessage());
		}
    }
    
    public void SavePrefs()
    {
    	try
		{
			SharedPreferences settings = getSharedPreferences(getString(R.string.PREFS_NAME), MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Values are read from the seek bars themselves rather than from the radius and age
			// fields.
			editor.putInt("radius", radiusSelector.getProgress());
			editor.putInt("age", ageSelector.getProgress());
			editor.putInt("sort", searchType);
            editor.putBoolean("keepscreenon", chkStopSleep.isChecked());
			
	    	// commit writes the preferences synchronously before returning.
	    	editor.commit();
		}
		catch (Exception ex)
		{
			Log.e("PicturesNearMe", "Saving prefs: " + ex.getMessage());
		}
    }
    
    private void DeleteCache(final Context c)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which holds the button constant of the dialog button that was pressed.
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // Yes button clicked
                	
                    try
                    {
                		File dir = ImageDownloader.getCacheDirectory(c); 
                    	if (dir.isDirectory())
                	    {
                	        // Deletes each entry directly inside the cache directory; a failure is
                	        // logged, and the label refresh below still runs.
                	        String[] children = dir.list();
                	        for (int i = 0; i < children.length; i++)
                	        {
                	            new File(dir, children[i]).delete();
                	        }
                	    }
                	}
                	catch (Exception ex)
                	{
                		Log.e("PicturesNearMe", "Error clearing cache! " + ex.getMessage());
                	}
                	
                	// Refresh the displayed cache directory and its size
                	cacheDir.setText(ImageDownloader.getCacheDirectory(c).toString() + " (" + Long.toString( dirSize(ImageDownloader.getCacheDirectory(c))) + "Kb)");
                	
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
                }
            }
        };
        
        // The dialog returns at once; deletion happens later, only if the user presses Yes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.cachedeletewarn)).setPositiveButton("Yes", dialogClickListener)
            .setNegativeButton("No", dialogClickListener).show();
    	
    }

    /**
     * Adds up file sizes in bytes and returns the total in Kb, rounded down by integer division.
     * Each subdirectory is measured by a recursive call whose Kb result is multiplied back by
     * 1024. For files of 1500 and 700 bytes the result is 2200/1024 = 2. A subdirectory holding
     * 1500 bytes counts as 1 Kb, which adds 1024 bytes.
     */
    private static long dirSize(File dir) {

	    long result = 0;
	    File[] fileList = dir.listFiles();
	    for(int i = 0; i < fileList.length; i++) {
	        // Recursive call if it's a directory; it answers in Kb, so it is turned back into bytes
	        if(fileList[i].isDirectory()) {
	            result += dirSize(fileList[i]) * 1024;
	        } else {
	            // Sum the file size in bytes
	            result += fileList[i].length();
	        }
	    }
	    return result/1024; // return the file size in Kb
	}
}
