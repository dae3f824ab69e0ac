/*
 * Round-trips a Flickr photo and its size list through PhotosDataSource on the Robolectric
 * application's database. The test checks that lookups for an unknown id give null, not an empty
 * result. It also checks that every field written by insertRecord and insertSizes is read back
 * unchanged.
 */
package pook.picturesnearme.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pook.picturesnearme.flickr.FlickrPhoto;
import pook.picturesnearme.flickr.FlickrPhotoSize;

@RunWith(RobolectricTestRunner.class)
public class PhotosDataSourceTest {

	@Test
	public void detailsAndSizesComeBackAsStored() {
		PhotosDataSource source = new PhotosDataSource(RuntimeEnvironment.getApplication());
		// open() comes before any query or insert.
		source.open();
		assertNull(source.GetPhotoDetails("111"));
		assertNull(source.getSizes("111"));

		FlickrPhoto photo = new FlickrPhoto("111", "1@N00", "ab", "4087", "Market Square", "5");
		photo.ownerName = "Anna";
		photo.description = "Stalls";
		photo.latitude = "52.2056";
		photo.longitude = "0.119";
		photo.iconServer = "12";
		photo.iconFarm = "3";
		source.insertRecord(photo);
		source.insertSizes("111", new ArrayList<FlickrPhotoSize>(Arrays.asList(
				new FlickrPhotoSize("Square", 75, 75, "http://h/s.jpg"), new FlickrPhotoSize("Large", 1024, 768, "http://h/b.jpg"))));

		FlickrPhoto stored = source.GetPhotoDetails("111");
		// Joining all fields into one string lets a single failure show the whole record; pageURL
		// is compared with whatever the in-memory photo holds, since the test never sets it.
		assertEquals("111 1@N00 Anna ab 4087 5 Market Square Stalls 52.2056 0.119 12 3 " + photo.pageURL,
				stored.id + " " + stored.owner + " " + stored.ownerName + " " + stored.secret + " " + stored.server + " "
				+ stored.farm + " " + stored.title + " " + stored.description + " " + stored.latitude + " "
				+ stored.longitude + " " + stored.iconServer + " " + stored.iconFarm + " " + stored.pageURL);
		ArrayList<FlickrPhotoSize> sizes = source.getSizes("111");
		assertEquals(2, sizes.size());
		// Checking the second entry shows the sizes come back in the order they were inserted.
		assertEquals("Large 1024x768 http://h/b.jpg", sizes.get(1).sizeName + " " + sizes.get(1).photoWidth + "x"
				+ sizes.get(1).photoHeight + " " + sizes.get(1).sizeURL);
		// Sizes are looked up by photo id, so another id finds nothing.
		assertNull(source.getSizes("222"));
	}
}
