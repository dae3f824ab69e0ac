// Robolectric's own ViewAnimator shadow keeps its own displayed child and doesn't wrap an index past the
// last child as a device does (ViewAnimator.addView(child, 0) on an empty animator hides the child). This
// shadow implements nothing, so the framework's real ViewAnimator code runs.
package pook.picturesnearme.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class ShadowViewAnimator extends ShadowViewGroup {
}
