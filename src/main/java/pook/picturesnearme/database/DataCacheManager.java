/*
 * Opens the app's SQLite cache file and defines its schema: a photo details table with one text
 * column per photo attribute, and a sizes table with one JSON string per row, both keyed by an
 * autoincrement _id. The create statements fix the column positions that PhotosDataSource reads by
 * index, so new columns can only be appended at the end. Raising DATABASE_VERSION makes onUpgrade
 * drop both tables and rebuild them, which discards every cached row.
 */
package pook.picturesnearme.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataCacheManager extends SQLiteOpenHelper {

  	public static final String TABLE_PHOTODETAILS = "PhotoDetailsTable";
  	public static final String COLUMN_ID = "_id";
  	public static final String COLUMN_PHOTOID = "id";
  	public static final String COLUMN_OWNER = "owner";
    public static final String COLUMN_OWNERNAME = "ownername";
  	public static final String COLUMN_SECRET = "secret";
  	/**
  	 * Although this constant is declared before COLUMN_FARM, the create statement puts farm at
  	 * index 5 and server at index 6, and cursor reads follow the create order.
  	 */
  	public static final String COLUMN_SERVER = "server";
  	public static final String COLUMN_FARM = "farm";
  	public static final String COLUMN_TITLE = "title";
  	public static final String COLUMN_DESCRIPTION = "description";
  	public static final String COLUMN_LATITUDE = "latitude";
  	public static final String COLUMN_LONGITUDE = "longitude";
  	public static final String COLUMN_ICONSERVER = "iconServer";
  	public static final String COLUMN_ICONFARM = "iconFarm";
    public static final String COLUMN_PAGEURL = "pageURL";

    public static final String TABLE_SIZES = "PhotoSizes";
    public static final String COLUMN_SIZES_ID = "_id";
    public static final String COLUMN_SIZES_PHOTOID = "photoId";
    public static final String COLUMN_SIZES_SIZES = "sizes";

    public static final String TABLE_THUMBS = "ThumbnailsTable";
    public static final String COLUMN_THUMB_ID = "_id";
    public static final String COLUMN_THUMB_PHOTOID = "photoId";
    public static final String COLUMN_THUMB_THUMBNAIL = "thumbnail";

    private static final String DATABASE_NAME = "picturesnearme.db";
  	/**
  	 * Any increase runs onUpgrade on the next open, which wipes the cache instead of migrating it.
  	 */
  	private static final int DATABASE_VERSION = 6;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_PHOTODETAILS
            + "("  + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_PHOTOID + " text not null, "
            + COLUMN_OWNER + " text, "
            + COLUMN_OWNERNAME + " text, "
            + COLUMN_SECRET + " text, "
            + COLUMN_FARM + " text, "
            + COLUMN_SERVER + " text, "
            + COLUMN_TITLE + " text, "
            + COLUMN_DESCRIPTION + " text, "
            + COLUMN_LATITUDE + " text, "
            + COLUMN_LONGITUDE + " text, "
            + COLUMN_ICONSERVER + " text, "
            + COLUMN_ICONFARM + " text, "
            + COLUMN_PAGEURL + " text"
            + ");";

    /**
     * Each row holds one size of one photo, so a photo with four sizes has four rows sharing its
     * photoId; sizes is the JSON string that is read back at cursor index 2.
     */
    private static final String SIZESTABLE_CREATE = "create table " + TABLE_SIZES
            + "(" + COLUMN_SIZES_ID + " integer primary key autoincrement, "
            + COLUMN_SIZES_PHOTOID + " text not null, "
            + COLUMN_SIZES_SIZES + " text"
            + ");";

  	public DataCacheManager(Context context) {
  		super(context, DATABASE_NAME, null, DATABASE_VERSION);
  	}

  	/**
  	 * The helper calls this only when the database file does not exist yet, during the first
  	 * getWritableDatabase call.
  	 */
  	@Override
  	public void onCreate(SQLiteDatabase database) {
    	database.execSQL(DATABASE_CREATE);
      database.execSQL(SIZESTABLE_CREATE);
  	}

  	@Override
  	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	Log.w(DataCacheManager.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion
            + ", which will destroy all old data");
    	db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTODETAILS);
      db.execSQL("DROP TABLE IF EXISTS " + TABLE_SIZES);
    	// Rebuilding through onCreate keeps the upgraded schema identical to that of a fresh
    	// install.
    	onCreate(db);
  	}

}
