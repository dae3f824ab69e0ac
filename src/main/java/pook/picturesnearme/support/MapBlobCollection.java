/*
 * Keeps an ordered list of marker and photo-index pairs. Lookups by marker compare marker ids and
 * return the first match's photo index, or -1 when none matches.
 */
package pook.picturesnearme.support;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

public class MapBlobCollection 
{
	private ArrayList<MapBlob> _mapBlobCollection = new ArrayList<MapBlob>();
	
	public MapBlobCollection ()
	{
		
	}
	
	public void addBlob(Marker marker, int photoIndex)
	{
		MapBlob newBlob = new MapBlob (marker, photoIndex);
		_mapBlobCollection.add(newBlob);
	}
	
	public void updateMapBlob (int index, MapBlob blob)
	{
		// Throws IndexOutOfBoundsException unless index is below length().
		_mapBlobCollection.set(index, blob);
	}
	
	public int length()
	{
		return _mapBlobCollection.size();
	}
	
	public MapBlob getMapBlob (int photoIndex)
	{
		// Looks up by list position. A negative index still reaches get and throws.
		if (_mapBlobCollection.size() > photoIndex)
			return _mapBlobCollection.get(photoIndex);
		else
			return null;
	}
	
	public int getPhotoIndex (Marker marker)
	{
		MapBlob mapBlob;
		for (int i=0; i < _mapBlobCollection.size(); ++i)
		{
			mapBlob = _mapBlobCollection.get(i);
			
			if (mapBlob.Marker().getId().equals(marker.getId()))
				return mapBlob.PhotoIndex();
		}
		return -1;
	}
	
	public int removeMapBlob (Marker marker)
	{
		MapBlob mapBlob;
		for (int i=0; i < _mapBlobCollection.size(); ++i)
		{
			mapBlob = _mapBlobCollection.get(i);
			
			if (mapBlob.Marker().getId().equals(marker.getId()))
			{
				// Removing shifts every later entry down one position, so positions no longer line
				// up with earlier indexes.
				_mapBlobCollection.remove(i);
				return mapBlob.PhotoIndex();
			}
		}
		return -1;
	}
}
