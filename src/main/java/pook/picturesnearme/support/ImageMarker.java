/*
 * Builds a map marker icon from a photo thumbnail. The thumbnail is centre-cropped to a square,
 * the frame drawable and the crop are each scaled to fixed pixel sizes that grow with the square
 * of screen density, and the crop is layered above the frame with a 2 dp inset on every side.
 */
package pook.picturesnearme.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.Log;

import pook.picturesnearme.R;

public class ImageMarker {

	public static Drawable getImageMarker(Bitmap thumbnail, Context context) {
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The cast requires the frame resource to be a bitmap drawable.
		BitmapDrawable bdFrame = (BitmapDrawable) context.getResources().getDrawable(R.drawable.frame);
		
		// Crop center section of photo bitmap for thumbnail
		Bitmap croppedBitmap = null;
		if (thumbnail.getHeight() <= thumbnail.getWidth()) {
			// The square uses the shorter side. Example: for 200x120, x = 100 - 60 = 40, giving a
			// 120x120 crop from the middle.
			croppedBitmap = Bitmap.createBitmap(thumbnail,(thumbnail.getWidth()/2)-(thumbnail.getHeight()/2),0,thumbnail.getHeight(),thumbnail.getHeight());
		} else {
			croppedBitmap = Bitmap.createBitmap(thumbnail,0,(thumbnail.getHeight()/2)-(thumbnail.getWidth()/2),thumbnail.getWidth(),thumbnail.getWidth());
		}
		
		// Example at density 2: the frame is 32 * 4 = 128 px, the photo is 28 * 4 = 112 px, and
		// idenPic is 4 px.
		float fDenFrame = 32 * (metrics.density * metrics.density);
		float fDen = 7 * 4 * (metrics.density * metrics.density);
		int  idenPic = (int) (2 * metrics.density);

		
		Drawable[] layers = new Drawable[2];
		// Layer 0 is drawn first, so the frame sits under the photo.
		layers[0] = resize(fDenFrame,fDenFrame,bdFrame);
		layers[1] = resize(fDen,fDen,new BitmapDrawable (croppedBitmap));
		LayerDrawable layerDrawable = new LayerDrawable(layers);

		Log.d ("PicturesNearMe", "Sized iv " + Integer.toString(layerDrawable.getIntrinsicWidth()));
		// Inset the photo inside the frame
		layerDrawable.setLayerInset(1, idenPic, idenPic, idenPic, idenPic);
		
		return layerDrawable;
	}

	/**
	 * Scales the bitmap to exactly newWidth x newHeight, stretching it if the aspect ratio
	 * differs. The filter flag asks for smoothed scaling.
	 */
	private static BitmapDrawable resize(float newWidth, float newHeight, BitmapDrawable bdImage) {
		Bitmap bitmapOrig = bdImage.getBitmap();
		float width = bitmapOrig.getWidth();
		float height = bitmapOrig.getHeight();
		float scaleWidth = newWidth / width;
		float scaleHeight = newHeight / height;
		// create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bitmap
		matrix.postScale(scaleWidth, scaleHeight);
		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrig, 0, 0,
				bitmapOrig.getWidth(), bitmapOrig.getHeight(), matrix, true);
		BitmapDrawable bitmapDrawableResized = new BitmapDrawable(resizedBitmap);
		return bitmapDrawableResized;

	}

}
