/*
 * Pairs a map marker with the index of the photo it represents. Both fields are set only in the
 * constructor.
 */
package pook.picturesnearme.support;

import com.google.android.gms.maps.model.Marker;

public class MapBlob 
{
	private Marker _marker;
	private int _photoIndex;
	
	public MapBlob (Marker marker, int photoIndex)
	{
		_marker = marker;
		_photoIndex = photoIndex;
	}
	
	public Marker Marker()
	{
		return _marker;
	}
	
	public int PhotoIndex()
	{
		return _photoIndex;
	}
}
