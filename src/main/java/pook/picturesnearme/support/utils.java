/*
 * Decides whether the device counts as a tablet from its screen size class.
 */
package pook.picturesnearme.support;

import android.content.Context;
import android.content.res.Configuration;

public class utils
{
    public static boolean isTablet(Context context) {
        // Both the large and xlarge size buckets return true; any smaller bucket returns false.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

}
