/*
 * Holds one available size of a photo; GetJson serialises its four public fields with Gson, using
 * the field names as the JSON keys.
 */
package pook.picturesnearme.flickr;

import com.google.gson.Gson;

public class FlickrPhotoSize
{
	public String sizeName;
	public int photoWidth;
	public int photoHeight;
	public String sizeURL;
	
	public FlickrPhotoSize(String _sizeName, int _photoWidth, int _photoHeight, String _sizeURL){
		sizeName = _sizeName;
		photoWidth = _photoWidth;
		photoHeight = _photoHeight;
		sizeURL = _sizeURL;
	}
	
	public String GetJson(){
		Gson gson = new Gson();
		String json = gson.toJson(this);
		return json;
	}
}
