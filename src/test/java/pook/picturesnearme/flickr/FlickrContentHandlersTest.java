/*
 * Feeds small Flickr REST XML replies through android.util.Xml.parse into the three SAX content
 * handlers and checks the objects they fill. The search handler appends photos to a collection
 * passed in by the caller, while the info and sizes handlers write into a FlickrPhoto given to
 * their constructor. The tests run under Robolectric because android.util.Xml is part of the
 * Android API.
 */
package pook.picturesnearme.flickr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlickrContentHandlersTest {

	@Test
	public void searchReplyFillsTheGivenCollectionInOrder() throws Exception {
		FlickrPhotoCollection photos = new FlickrPhotoCollection(null);
		FlickrIndexContentHandler handler = new FlickrIndexContentHandler(photos);
		Xml.parse("<?xml version=\"1.0\" encoding=\"utf-8\" ?><rsp stat=\"ok\"><photos page=\"1\" pages=\"1\" perpage=\"250\" total=\"2\">"
				+ "<photo id=\"111\" owner=\"1@N00\" secret=\"ab\" server=\"4087\" farm=\"5\" title=\"Market &amp; Square\" ispublic=\"1\" />"
				+ "<photo id=\"222\" owner=\"2@N04\" secret=\"cd\" server=\"8126\" farm=\"9\" title=\"Chapel\" ispublic=\"1\" />"
				+ "</photos></rsp>", handler);

		// The handler fills the collection it was given rather than building its own.
		assertSame(photos, handler.getPhotoCollection());
		assertEquals(2, photos.Count());
		FlickrPhoto second = photos.Get(1);
		// photoIndex 1 for the second entry shows each photo gets its zero-based position in reply
		// order.
		assertEquals("222 2@N04 cd 8126 9 Chapel 1", second.id + " " + second.owner + " " + second.secret + " "
				+ second.server + " " + second.farm + " " + second.title + " " + second.photoIndex);
		// The &amp; entity in the title attribute arrives decoded.
		assertEquals("Market & Square", photos.Get(0).title);
	}

	@Test
	public void infoReplyFillsOwnerTextPageAndLocation() throws Exception {
		// The title starts as "Old title" so the check below proves the <title> element overwrote
		// it.
		FlickrPhoto photo = new FlickrPhoto("111", "1@N00", "ab", "4087", "Old title", "5");
		Xml.parse("<rsp stat=\"ok\"><photo id=\"111\" secret=\"ab\" server=\"4087\" farm=\"5\">"
				+ "<owner nsid=\"1@N00\" username=\"Anna\" realname=\"\" iconserver=\"12\" iconfarm=\"3\" />"
				+ "<title>Market Square</title><description>From &lt;a href=\"https://example.org/\"&gt;the bridge&lt;/a&gt;</description>"
				+ "<urls><url type=\"photopage\">https://www.flickr.com/photos/1@N00/111/</url></urls>"
				+ "<location latitude=\"52.2056\" longitude=\"0.119\" accuracy=\"16\"><locality>Cambridge</locality></location>"
				+ "</photo></rsp>", new FlickrDetailContentHandler(photo));

		assertEquals("Anna", photo.ownerName);
		// Icon server and farm come from the owner element's attributes.
		assertEquals("12/3", photo.iconServer + "/" + photo.iconFarm);
		assertEquals("Market Square", photo.title);
		// The escaped markup is decoded once into literal HTML text and kept as it is, not
		// stripped.
		assertEquals("From <a href=\"https://example.org/\">the bridge</a>", photo.description);
		assertEquals("https://www.flickr.com/photos/1@N00/111/", photo.pageURL);
		// Coordinates stay as the strings written in the reply, with no numeric reformatting.
		assertEquals("52.2056,0.119", photo.latitude + "," + photo.longitude);
	}

	@Test
	public void sizesReplyListsEverySize() throws Exception {
		FlickrPhoto photo = new FlickrPhoto("111", "1@N00", "ab", "4087", "t", "5");
		Xml.parse("<rsp stat=\"ok\"><sizes canblog=\"0\">"
				+ "<size label=\"Square\" width=\"75\" height=\"75\" source=\"http://h/111_ab_s.jpg\" media=\"photo\" />"
				+ "<size label=\"Large\" width=\"1024\" height=\"768\" source=\"http://h/111_ab_b.jpg\" media=\"photo\" />"
				+ "</sizes></rsp>", new FlickrSizesContentHandler(photo));

		// Every <size> element becomes one entry, kept in reply order.
		assertEquals(2, photo.availableSizes.size());
		FlickrPhotoSize large = photo.availableSizes.get(1);
		assertEquals("Large 1024x768 http://h/111_ab_b.jpg", large.sizeName + " " + large.photoWidth + "x" + large.photoHeight + " " + large.sizeURL);
	}
}
