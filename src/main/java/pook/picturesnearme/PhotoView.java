package pook.picturesnearme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import javaEventing.EventManager;
import javaEventing.interfaces.Event;
import javaEventing.interfaces.GenericEventListener;

import pook.picturesnearme.support.ImageDownloader;
import pook.picturesnearme.support.ZoomImageView;

/**
 * Shows one image named by the "url" extra. ImageDownloader fetches it in the background and
 * delivers the bitmap through an ImageDownloadCompleteEvent.
 */
public class PhotoView extends Activity {

	ZoomImageView imageView;
	Context c;
	
	@Override
	public void onPause() {
		super.onPause();
        // Listeners are keyed by this activity as context, so this removes every listener it
        // registered, including the one from onCreate. Events raised while paused are not
        // displayed.
        EventManager.unregisterAllEventListenersForContext(this);

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-registers after onPause removed everything, so a download that finishes once the
		// activity is visible again still reaches the view.
		EventManager.registerEventListener(this, new GenericEventListener() {
			@Override
			public void eventTriggered(Object sender, Event e) 
			{
				// The download is complete and we now have a bitmap payload to display
				// Set the image view to this.
				try
				{
					// A null or non-Bitmap payload throws here and is only logged, leaving the
					// viewer empty.
					final Bitmap b = (Bitmap) e.getPayload();
					Log.d("PicturesNearMe", "Payload bmp: " + Integer.toString(b.getWidth()) + "x" + Integer.toString(b.getHeight()));
			    	// The view is only touched on the UI thread, whatever thread raised the event.
			    	runOnUiThread(new Runnable() { 
			    	    public void run() { 
		      				imageView.setImageBitmap(b);
			    	    } 
			    	} );
				}
				catch(Exception ex)
				{
					Log.e("PicturesNearMe", "Error retrieving bitmap from event! " + ex.getMessage());
                    ex.printStackTrace();
				}
			}
		}, ImageDownloader.ImageDownloadCompleteEvent.class);
	    
	}
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.photoview);

        c=this;
        
		// Use the imagedownloader to actually download the image in the background, so we don't block.
        // At this point we're on our UI thread. Fire off the image downloader
        // and then hook an event. On Completion of the downloader event the bitmap will be in payload
        // Set the image view from this event.
        EventManager.registerEventListener(this, new GenericEventListener() {
			@Override
			public void eventTriggered(Object sender, Event e) 
			{
				// The download is complete and we now have a bitmap payload to display
				// Set the image view to this.
				try
				{
					final Bitmap b = (Bitmap) e.getPayload();
					Log.d("PicturesNearMe", "Payload bmp: " + Integer.toString(b.getWidth()) + "x" + Integer.toString(b.getHeight()));
			    	runOnUiThread(new Runnable() { 
			    	    public void run() { 
				    		try {
			      				imageView.setImageBitmap(b);
				    		} catch (Exception ex) {
                                Toast.makeText(c, ex.getMessage(), Toast.LENGTH_LONG).show();
                            }
			    	    } 
			    	} );
				}
				catch(Exception ex)
				{
					Log.e("PicturesNearMe", "Error retrieving bitmap from event! " + ex.getMessage());
                    ex.printStackTrace();
				}
			}
		}, ImageDownloader.ImageDownloadCompleteEvent.class);

        // Assigned before the download starts. The listeners only read imageView inside the
        // UI-thread runnable.
        imageView = (ZoomImageView) findViewById(R.id.imgViewer);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);        
        
        // The URL of the image we're going to display comes from the passed in Bundle

        Bundle extras = getIntent().getExtras();
        try
        {
			// A missing extras bundle makes this throw. The error is only logged and no download
			// starts.
			String mPhotoURL = extras.getString("url");
			ImageDownloader imageManager = new ImageDownloader();
			imageManager.download(mPhotoURL, c); // The download will trigger an eventing call to render.        
		}
		catch(Exception ex)
		{
			Log.e("PicturesNearMe", "Error viewing picture! " + ex.getMessage());
		}
    }
    
}
