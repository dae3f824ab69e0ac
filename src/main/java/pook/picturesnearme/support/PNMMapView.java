/*
 * Subclass of the Maps MapFragment that adds no members, so it behaves exactly like MapFragment.
 */
package pook.picturesnearme.support;

import com.google.android.gms.maps.MapFragment;

public class PNMMapView extends MapFragment {
}
