/*
 * Returns the sizeURL of the available photo size whose longer side is closest to the screen's
 * longer side. It stops at the first size where either side equals that target, and returns ""
 * when availableSizes is empty.
 */
package pook.picturesnearme.flickr;

public class SizeChecker {

	public SizeChecker() {

	}
	
	public String GetBestPhotoSize(FlickrPhoto mPhoto, int mScreenWidth, int mScreenHeight)
	{
		String bestSize = "";
		int idealSize = mScreenHeight;
		if (mScreenWidth>mScreenHeight)
			idealSize = mScreenWidth;
		// Any real size beats this start value. The strict < below means ties keep the earlier
		// entry. Example: for a 480x800 screen the target is 800, so 500x375 (diff 300) loses to
		// 1024x768 (diff 224).
		int sDiff = 32768;
		for (FlickrPhotoSize flickrPhotoSize : mPhoto.availableSizes) {
			if (flickrPhotoSize.photoHeight == idealSize || flickrPhotoSize.photoWidth == idealSize) {
				bestSize = flickrPhotoSize.sizeURL; 
				break;
			} else {
				int photoSize = flickrPhotoSize.photoHeight;
				if (flickrPhotoSize.photoWidth > photoSize)
					photoSize = flickrPhotoSize.photoWidth;
				int tDiff = Math.abs (idealSize - photoSize);
				if (tDiff<sDiff) {
					sDiff = tDiff;
					bestSize = flickrPhotoSize.sizeURL; 
				}
			}
		}
		
		return bestSize;
	}

}
