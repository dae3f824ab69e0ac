/*
 * Reads and writes the photo cache through a DataCacheManager. open obtains the writable database
 * that every insert and query uses, so it must run first, and close releases it. Photo details are
 * stored as one row per photo and come back as FlickrPhoto objects rebuilt by column position.
 * Each photo's sizes are stored as separate JSON rows and decoded with Gson. Lookups return null
 * when they find nothing usable.
 */
package pook.picturesnearme.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

import pook.picturesnearme.flickr.FlickrPhoto;
import pook.picturesnearme.flickr.FlickrPhotoSize;

public class PhotosDataSource {

	/**
	 * Null until open runs; every other method dereferences it.
	 */
	private SQLiteDatabase database;
  	private DataCacheManager dbHelper;

  	public PhotosDataSource(Context context) {
    	dbHelper = new DataCacheManager(context);
  	}

  	public void open() throws SQLException {
    	database = dbHelper.getWritableDatabase();
  	}

    public void close() {
        dbHelper.close();
    }

    /**
     * Appends one row per size and never removes earlier rows, so calling this twice for a photo
     * doubles its rows, and getSizes then returns both copies.
     */
    public void insertSizes(String photoId, ArrayList<FlickrPhotoSize> photoSizes) {
        for (int i=0; i< photoSizes.size(); i++) {
            ContentValues values = new ContentValues();
            values.put(DataCacheManager.COLUMN_SIZES_PHOTOID, photoId);
            values.put(DataCacheManager.COLUMN_SIZES_SIZES, photoSizes.get(i).GetJson());
            database.insert(DataCacheManager.TABLE_SIZES, null, values);
        }
    }

    public ArrayList<FlickrPhotoSize> getSizes(String photoId) {
        ArrayList<FlickrPhotoSize> foundPhotoSizes = null;
        try {
            Cursor c = database.query(DataCacheManager.TABLE_SIZES, null,
                    DataCacheManager.COLUMN_SIZES_PHOTOID + "=?", new String[] { photoId }, null, null, null);
            // An unknown photoId yields null rather than an empty list, which is the same value
            // returned after an error.
            if (c.getCount() == 0) {
                c.close();
                return foundPhotoSizes;
            }
            foundPhotoSizes = new ArrayList<FlickrPhotoSize>();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                foundPhotoSizes.add(cursorToPhotoSize(c));
                c.moveToNext();
            }
            c.close();
        } catch (Exception e) {
            Log.e("PicturesNearMe", "Error querying database " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        return foundPhotoSizes;
    }

	/**
	 * Inserts without checking for an existing row, so caching the same photo id twice leaves two
	 * rows, and GetPhotoDetails then returns null for that id.
	 */
	public void insertRecord(FlickrPhoto photo) {
  		ContentValues values = new ContentValues();
  		values.put(DataCacheManager.COLUMN_DESCRIPTION, photo.description);
  		values.put(DataCacheManager.COLUMN_FARM, photo.farm);
  		values.put(DataCacheManager.COLUMN_ICONFARM, photo.iconFarm);
  		values.put(DataCacheManager.COLUMN_ICONSERVER, photo.iconServer);
  		values.put(DataCacheManager.COLUMN_LATITUDE, photo.latitude);
  		values.put(DataCacheManager.COLUMN_LONGITUDE, photo.longitude);
  		values.put(DataCacheManager.COLUMN_OWNER, photo.owner);
        values.put(DataCacheManager.COLUMN_OWNERNAME, photo.ownerName);
        values.put(DataCacheManager.COLUMN_PAGEURL, photo.pageURL);
  		values.put(DataCacheManager.COLUMN_PHOTOID, photo.id);
  		values.put(DataCacheManager.COLUMN_SECRET, photo.secret);
  		values.put(DataCacheManager.COLUMN_SERVER, photo.server);
  		values.put(DataCacheManager.COLUMN_TITLE, photo.title);


  		database.insert(DataCacheManager.TABLE_PHOTODETAILS, null, values);
  	}

    public FlickrPhoto GetPhotoDetails(String FlickrID) {
        FlickrPhoto returnVal = null;
        Cursor c = database.query(DataCacheManager.TABLE_PHOTODETAILS, null,
                DataCacheManager.COLUMN_PHOTOID + "=?", new String[] { FlickrID }, null, null, null);
        // Exactly one matching row is required: zero rows return null silently, and more than one
        // returns null after logging.
        if (c.getCount() == 1) {
            c.moveToFirst();
            returnVal = cursorToPhotoDetails(c);
        }
        else {
            if (c.getCount() > 1) {
                Log.e("PicturesNearMe", "DBSearch for " + FlickrID + " returned multiple rows...");
            }
        }
        c.close();
        return returnVal;
    }

    private FlickrPhotoSize cursorToPhotoSize(Cursor c) {
        // Index 2 is the sizes column, following the sizes table's create order.
        String gsonData = c.getString(2);
        Gson gson = new Gson();
        FlickrPhotoSize foundPhotoSize = gson.fromJson(gsonData, FlickrPhotoSize.class);
        return foundPhotoSize;
    }
    
    private FlickrPhoto cursorToPhotoDetails(Cursor c) {
        // Indices follow DataCacheManager's create order: 1 id, 2 owner, 3 ownername, 4 secret, 5
        // farm, 6 server, 7 title, 8 description, 9 latitude, 10 longitude, 11 iconServer, 12
        // iconFarm, 13 pageURL. Reordering that schema breaks this mapping.
        FlickrPhoto photoDetails = new FlickrPhoto(c.getString(1), c.getString(2), c.getString(4),
                c.getString(6), c.getString(7), c.getString(5));
  		photoDetails.description = c.getString(8);
  		photoDetails.iconFarm = c.getString(12);
  		photoDetails.iconServer = c.getString(11);
  		photoDetails.latitude = c.getString(9);
  		photoDetails.longitude = c.getString(10);
  		photoDetails.ownerName = c.getString(3);
        photoDetails.pageURL = c.getString(13);
  		return photoDetails;
  	}
}
