/*
 * Holds one Flickr photo: the index fields given to the constructor, the details, sizes and
 * thumbnail filled in later, and a flag marking a newly set thumbnail.
 */
package pook.picturesnearme.flickr;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class FlickrPhoto 
{
	public String id;
	public String secret;
	public String server;
	public String farm;
	public String iconServer;
	public String iconFarm;
	public String owner = "";
	public String ownerName = "";
	public String title = "";
	public String description = "";
	public String latitude = "";
	public String longitude = "";
	public Bitmap image;
	public Bitmap thumbnail;
	public String pageURL;
	public String thumbnailCache;
	public Boolean tRecent;
	/**
	 * Position in the collection, written by FlickrPhotoCollection.Update.
	 */
	public int photoIndex;
	
	public ArrayList<FlickrPhotoSize> availableSizes;
	
	public FlickrPhoto(String _id, String _owner, String _secret, String _server, String _title, String _farm){
		id = _id;
		owner = _owner;
		secret = _secret;
		server = _server;
		title = _title;
		farm = _farm;
		
		// Built once from the constructor's owner and id; later changes to owner do not update it.
		pageURL = "http://www.flickr.com/photos/" + owner + "/" + id + "/";
		
		tRecent = false;
	}
	
	@Override
	public String toString()
	{
		return "#" + id + ": " + title + " by " + ownerName;
	}
	
	public String GetBestSizePhoto(int width, int height)
	{
		// Not implemented; always returns an empty string.
		return "";
	}

}
