/*
 * Holds only a boxed Selected flag, which stays null until it is assigned.
 */
package pook.picturesnearme.support;

public class SelectableOverlayItem  
{
	public Boolean Selected;
}
