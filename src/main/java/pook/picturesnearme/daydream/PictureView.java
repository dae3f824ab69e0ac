/*
 * Shows one dream photo as a bordered image in a frame, with a translucent grey layer over it in
 * night mode, and fades it in and out. SetBitmap sizes and rotates the frame and fades it in;
 * FadeOut plays the outgoing animation.
 */
package pook.picturesnearme.daydream;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import pook.picturesnearme.R;

public class PictureView extends FrameLayout
{
	private Animation FadeIn;
    public Animation FadeOut;
    public int PhotoIndex;
    
	private ImageView imageView;
	private ImageView shadeView;
	private Boolean nightMode;
	
    public PictureView(Context context, Boolean NightMode)
    {
        super(context);
        nightMode = NightMode;
        
        imageView = new ImageView(context);
        shadeView = new ImageView(context);
        
        shadeView.setBackgroundColor(getResources().getColor(R.color.AlphaGrey));
        
        FadeIn = AnimationUtils.loadAnimation(context, R.anim.dreamfadein);
        FadeOut = AnimationUtils.loadAnimation(context, R.anim.dreamfadeout);
        
        addView(imageView);
        // The shade is added after the image, so the frame draws it on top.
        if (nightMode) {
        	Log.d("PicturesNearMe", "NightMode set, shade adding");
        	try{
        		addView(shadeView);
        	}
        	catch(Exception ex){
        		Log.e("PicturesNearMe", "Oh crap. " + ex.getMessage());
        		ex.printStackTrace();
        	}
        }

    }
    
    
    public void SetBitmap(Bitmap bitmap, int rotation){
    	// Scales the bitmap to two thirds and then sizes the frame to two thirds of that again,
    	// with the int casts truncating: a 900x600 bitmap becomes 600x400 and the frame 400x266.
    	Bitmap bmp = Bitmap.createScaledBitmap(bitmap, 
    			(int)(bitmap.getWidth() / 1.5), 
    			(int)(bitmap.getHeight() / 1.5), 
    			true);
        imageView.setImageBitmap(bmp);	
        imageView.setBackgroundResource(R.drawable.border);
        imageView.invalidate();
        
        LayoutParams lp = new LayoutParams((int)(bmp.getWidth() / 1.5), (int)(bmp.getHeight() / 1.5));
        this.setLayoutParams(lp);
        // Rotation is in degrees about the frame's centre and applies to the shade as well as the
        // image.
        this.setRotation(rotation);
        
        this.startAnimation(FadeIn);
        this.setVisibility(View.VISIBLE);
    }

    public void FadeOut(){
    	this.startAnimation(FadeOut);
    }
    
	private int dpVal(int dps){
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, metrics);
	}
}
