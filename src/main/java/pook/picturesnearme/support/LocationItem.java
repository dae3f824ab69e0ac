/*
 * Holds a named place and its coordinates. toString renders PlaceName, RegionName (CountryName),
 * and a null field prints as "null".
 */
package pook.picturesnearme.support;

public class LocationItem
{
	public String PlaceName, RegionName, CountryName;
	public Double Lat, Lon;
	
	public LocationItem(String PlaceName, String RegionName, String CountryName, Double Lat, Double Lon)
	{
		this.PlaceName = PlaceName;
		this.RegionName = RegionName;
		this.CountryName = CountryName;
		this.Lat = Lat;
		this.Lon = Lon;
	}
	
	@Override
	public String toString()
	{
		return this.PlaceName + ", " + this.RegionName + " (" + this.CountryName + ")";
	}
	
}
