/*
 * Collects each size element of a getSizes reply, in reply order, as a FlickrPhotoSize of label,
 * width, height and source on the given photo.
 */
package pook.picturesnearme.flickr;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a flickr.photos.getSizes reply into the available sizes of the photo it is given.
 */
public class FlickrSizesContentHandler extends DefaultHandler {

	private FlickrPhoto photo;

	public FlickrSizesContentHandler(FlickrPhoto photo) {
		this.photo = photo;
	}

	public FlickrPhoto getPhoto() {
		return photo;
	}

	@Override
	public void startDocument() {
		// Replaces any earlier list, so a second parse into the same photo does not double its
		// sizes.
		photo.availableSizes = new ArrayList<FlickrPhotoSize>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if ("size".equals(localName)) {
			// A missing or non-numeric width or height makes parseInt throw, which ends the parse.
			photo.availableSizes.add(new FlickrPhotoSize(atts.getValue("label"),
					Integer.parseInt(atts.getValue("width")), Integer.parseInt(atts.getValue("height")),
					atts.getValue("source")));
		}
	}
}
