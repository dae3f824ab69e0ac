/*
 * A LinearLayout panel showing a title, an HTML description and a photo. LoadImage starts an
 * ImageDownloader for the URL. The bitmap comes back as the payload of an
 * ImageDownloadCompleteEvent, whose listener is registered in the constructor against the hosting
 * Activity; it switches to the UI thread and calls SetImage. ShowFullImage opens PhotoView with
 * the last loaded URL, and destroy unregisters the listeners held for the context.
 */
package pook.picturesnearme.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import javaEventing.EventManager;
import javaEventing.interfaces.Event;
import javaEventing.interfaces.GenericEventListener;

import pook.picturesnearme.PhotoView;

public class PhotoDetailView extends LinearLayout
{ 

	TextView mTxtName;
	TextView mTxtDescription;
	String mURL;
	public ImageView mImageView;
	Bitmap bitmap;
	public String filePath;
	Context c;
	
	/**
	 * The context must be an Activity, because it is cast to one for event registration and
	 * runOnUiThread.
	 */
	public PhotoDetailView(final Context context, int mPhotoIndex) {

		super(context);
		c = context;

		mTxtName = new TextView(context);
		mTxtDescription = new TextView(context);

		LinearLayout.LayoutParams lpn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpn.setMargins(3, 3, 3, 3);
		mTxtName.setLayoutParams(lpn);
		mTxtName.setTextAppearance(context, android.R.style.TextAppearance_Medium);

		LinearLayout.LayoutParams lpd = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpd.setMargins(5, 5, 5, 5);
		mTxtDescription.setLayoutParams(lpd);
		mTxtDescription.setTextAppearance(context,
				android.R.style.TextAppearance_Small);
	    // Long descriptions are capped at five visible lines.
	    mTxtDescription.setMaxLines(5);
	    mTxtDescription.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    mTxtDescription.setScrollbarFadingEnabled(true);
	    mTxtDescription.setHorizontalFadingEdgeEnabled(true);
	    mTxtDescription.setVerticalFadingEdgeEnabled(true);
	    
		mTxtDescription.setClickable(true);
		// Together with setClickable, this lets links produced by Html.fromHtml in SetDescription
		// be tapped.
		mTxtDescription.setMovementMethod(LinkMovementMethod.getInstance());
		
		
		mImageView = new ImageView(context);
		
	
		LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpi.setMargins(10, 10, 10, 10);
		mImageView.setLayoutParams(lpi);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		// Downloaded bitmap arrives as the payload of the download-complete event
		EventManager.registerEventListener((Activity) c,
	    new GenericEventListener() {
		public void eventTriggered(Object sender, Event evt) {

			try 
			{
				// A payload that is null or not a Bitmap throws here, and the catch below logs it,
				// so the image stays unchanged.
				final Bitmap b = (Bitmap)evt.getPayload ();
				Log.d ("PicturesNearMe", "Payload bmp: " + Integer.toString(b.getWidth()) + "x" + Integer.toString(b.getHeight()));
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						SetImage (b);
					}
	    			});
			}catch (Exception ex) { Log.e ("PicturesNearMe", "Error retrieving bitmap from event! " + ex.getMessage()); ex.printStackTrace();}
		
		}		
	    }, 
	    ImageDownloader.ImageDownloadCompleteEvent.class);
		
		addView(mTxtName);
		addView(mTxtDescription);
		addView(mImageView);
		
	}

	public void SetName(String name) {
		mTxtName.setText(name);
	}

	public void SetDescription(String description) {
		Spanned sDesc = Html.fromHtml(description);
		mTxtDescription.setText(sDesc);
		mTxtDescription.invalidate();
	}
	
	public void LoadImage(final String sbURL) {
	
		mURL = sbURL;
		ImageDownloader imageManager = new ImageDownloader();
		// The downloader also gets mImageView, and its return value is kept as filePath.
		filePath = imageManager.download(sbURL, mImageView);
		
	}
	
	public void SetImage (Bitmap b)
	{
    	bitmap = b;

		mImageView.setImageBitmap(bitmap);
	}
	


	
	public void ShowFullImage(Context context)
	{
		Intent photoViewerIntent = new Intent (context, PhotoView.class);
		// mURL is null until LoadImage has run. PhotoView must read the same "url" key.
		photoViewerIntent.putExtra("url" , this.mURL);
		context.startActivity (photoViewerIntent);
	}

	public void destroy() {
		// Unregisters by the context stored in the constructor, which removes the download
		// listener added there.
		EventManager.unregisterAllEventListenersForContext (c);
	}

}
