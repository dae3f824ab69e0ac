package pook.picturesnearme.flickr;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a flickr.photos.search reply: each photo element is added to the collection it is given,
 * its index being its place in the reply.
 */
public class FlickrIndexContentHandler extends DefaultHandler {

	private FlickrPhotoCollection photos;

	public FlickrIndexContentHandler(FlickrPhotoCollection photos) {
		this.photos = photos;
	}

	public FlickrPhotoCollection getPhotoCollection() {
		return photos;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if ("photo".equals(localName)) {
			FlickrPhoto photo = new FlickrPhoto(atts.getValue("id"), atts.getValue("owner"), atts.getValue("secret"),
					atts.getValue("server"), atts.getValue("title"), atts.getValue("farm"));
			photo.photoIndex = photos.Count();
			photos.Add(photo);
		}
	}
}
