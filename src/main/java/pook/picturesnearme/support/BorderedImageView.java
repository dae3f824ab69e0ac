/*
 * An ImageView whose view id is the position passed in, and which can play the platform fade-in
 * animation on request.
 */
package pook.picturesnearme.support;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class BorderedImageView extends ImageView
{
    Animation myFadeInAnimation;
    
    public BorderedImageView(Context context, int position) {
        super(context);
        this.setId (position);
    }
    
    public void Animate()
    {
        // The animation is loaded fresh and stored on each call before it is started.
        myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        startAnimation(myFadeInAnimation);
    }
}
