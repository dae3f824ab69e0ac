package pook.picturesnearme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import pook.picturesnearme.flickr.FlickrPhotoCollection;
import pook.picturesnearme.support.BorderedImageView;

/**
 * The map screen's gallery: one bordered thumbnail per photo of the collection it is given, at the
 * given width. The collection is read live, so a notifyDataSetChanged shows new photos.
 */
public class ImageAdapter extends BaseAdapter {

	Context mContext;
	int mPhotoWidth;
	FlickrPhotoCollection mPhotos;
	boolean mAnimateNew;

	/**
	 * With animateNew set, a thumbnail that has just arrived fades in once.
	 */
	public ImageAdapter(Context c, int photoWidth, FlickrPhotoCollection photos, boolean animateNew) {
		mContext = c;
		mPhotoWidth = photoWidth;
		mPhotos = photos;
		mAnimateNew = animateNew;
	}

	public int getCount() {
		return mPhotos.Count();
	}

	public Object getItem(int position) {
		return mPhotos.Get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		BorderedImageView imageView = new BorderedImageView(mContext, position);
		imageView.setImageBitmap(mPhotos.GetThumbnail(position));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setLayoutParams(new Gallery.LayoutParams(mPhotoWidth, mPhotoWidth));
		imageView.setBackgroundResource(R.drawable.border);

		if (mAnimateNew && mPhotos.IsThumbnailRecent(position)) {
			imageView.Animate();
			mPhotos.setThumbnailRecent(false, position);
		}
		return imageView;
	}
}
