package pook.picturesnearme.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import javaEventing.EventManager;
import javaEventing.EventObject;

/**
 * Downloads images in the background through a file cache. Each finished download fires an
 * ImageDownloadCompleteEvent with the Bitmap as payload, null when it failed.
 */
public class ImageDownloader {

	public class ImageDownloadCompleteEvent extends EventObject {
		public ImageDownloadCompleteEvent(Bitmap bitmap) {
			super(bitmap);
		}
	}

	/**
	 * The image cache folder, made if it is missing.
	 */
	public static File getCacheDirectory(Context context) {
		File dir = new File(context.getExternalCacheDir(), "images");
		dir.mkdirs();
		return dir;
	}

	private static File cacheFile(Context context, String url) {
		return new File(getCacheDirectory(context), Integer.toHexString(url.hashCode()) + ".jpg");
	}

	/**
	 * Null when the URL is not cached.
	 */
	public Bitmap FetchBitmapFromCache(String url, Context context) {
		File f = cacheFile(context, url);
		return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
	}

	public void WriteBitmapToCache(Bitmap bitmap, Context context, String url) {
		if (bitmap == null) {
			return;
		}
		try {
			FileOutputStream fo = new FileOutputStream(cacheFile(context, url));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fo);
			fo.close();
		} catch (Exception e) {
			Log.e("PicturesNearMe", "Error writing cache for " + url + ": " + e.getMessage());
		}
	}

	public String download(String url, ImageView imageView) {
		return download(url, imageView.getContext());
	}

	/**
	 * Returns the path of the cache file the image is kept in.
	 */
	public String download(final String url, final Context context) {
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					bitmap = FetchBitmapFromCache(url, context);
					if (bitmap == null) {
						InputStream is = new URL(url).openStream();
						bitmap = BitmapFactory.decodeStream(is);
						is.close();
						WriteBitmapToCache(bitmap, context, url);
					}
				} catch (Exception e) {
					Log.e("PicturesNearMe", "Image download failed for " + url + ": " + e.getMessage());
				}
				EventManager.triggerEvent(ImageDownloader.this, new ImageDownloadCompleteEvent(bitmap));
			}
		}.start();
		return cacheFile(context, url).getPath();
	}
}
