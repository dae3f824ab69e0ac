/*
 * Keeps the search's photos in a list addressed by position, the same index used by the detail
 * pass, the thumbnail events and the photoIndex field. Get, Update and the thumbnail-flag methods
 * throw for an index outside the list; GetThumbnail returns a blank image instead.
 */
package pook.picturesnearme.flickr;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FlickrPhotoCollection
{
	private List<FlickrPhoto> PhotoList;
	
	public FlickrPhotoCollection(Context c)
	{
		PhotoList = new ArrayList<FlickrPhoto>();
	}
	
	public void Clear()
	{
		PhotoList.clear();
	}
	
	public void Add(FlickrPhoto mPhoto)
	{
		PhotoList.add(mPhoto);
	}
	
	public int Count()
	{
		return PhotoList.size();
	}
	
	public FlickrPhoto Get(int mIndex)
	{
		return PhotoList.get(mIndex);
	}
	
	public void Update(FlickrPhoto Photo, int photoIndex){
		Photo.photoIndex = photoIndex;
		PhotoList.set(photoIndex, Photo);
	}
	
	public Bitmap GetThumbnail(int photoIndex){
		Bitmap res;
		
		try{
			FlickrPhoto p = this.Get(photoIndex);
			// Returns a blank 32x32 bitmap when the photo has no thumbnail or the index is
			// invalid.
			res = (p.thumbnail == null) ? 
					Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888) : p.thumbnail;
		}
		catch(Exception e){
			Log.e("PicturesNearMe", "Failed to get thumbnail: " + e.getMessage());
			res = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		}
		return res;
	}
	
	public void SetThumbnail(Bitmap thumbnail, int photoIndex){
		FlickrPhoto tPhoto = Get(photoIndex);
		tPhoto.thumbnail = thumbnail;
		this.Update(tPhoto, photoIndex);
		// The flag is set after Update, but on the same object the list holds, so it still takes
		// effect.
		tPhoto.tRecent = true;
	}
	
	public Boolean IsThumbnailRecent(int photoIndex){
		FlickrPhoto p = Get(photoIndex);
		return p.tRecent;
	}
	
	public void setThumbnailRecent(Boolean val, int photoIndex){
		FlickrPhoto tPhoto = Get(photoIndex);
		tPhoto.tRecent = val;
		this.Update(tPhoto, photoIndex);
	}
	
	public int GetPhotoIndex(String photoId){
		for(int i = 0; i < this.Count(); i++){
			FlickrPhoto tPhoto = this.Get(i);
			// Linear search; a null id matches a photo whose id is null, and -1 means no photo
			// matched.
			if(photoId == null ? tPhoto.id == null : photoId.equals(tPhoto.id)){
				return i;
			}
		}
		return -1;
	}
}
