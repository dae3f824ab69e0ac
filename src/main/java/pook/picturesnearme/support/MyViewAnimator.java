package pook.picturesnearme.support;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

/**
 * The ViewAnimator that the photo detail layout inflates; it switches between the photo page and
 * the map page.
 */
public class MyViewAnimator extends ViewAnimator {

	public MyViewAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
