/*
 * Fills the given FlickrPhoto from a getInfo reply while a SAX parse runs. The attributes of owner
 * and location are copied as soon as those elements open. For title, description and a url whose
 * type is photopage, startElement opens a buffer. characters then fills it, and endElement stores
 * it in the matching field and clears it.
 */
package pook.picturesnearme.flickr;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a flickr.photos.getInfo reply into the photo it is given: owner name and icon, title,
 * description, photo page and location.
 */
public class FlickrDetailContentHandler extends DefaultHandler {

	private FlickrPhoto photo;
	private StringBuilder text;

	public FlickrDetailContentHandler(FlickrPhoto photo) {
		this.photo = photo;
	}

	public FlickrPhoto getPhoto() {
		return photo;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if ("owner".equals(localName)) {
			photo.ownerName = atts.getValue("username");
			photo.iconServer = atts.getValue("iconserver");
			photo.iconFarm = atts.getValue("iconfarm");
		} else if ("location".equals(localName)) {
			photo.latitude = atts.getValue("latitude");
			photo.longitude = atts.getValue("longitude");
		} else if ("title".equals(localName) || "description".equals(localName)
				|| ("url".equals(localName) && "photopage".equals(atts.getValue("type")))) {
			// A fresh buffer for each text element. Text outside these three elements is dropped
			// because the buffer is null then.
			text = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (text != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Closing tags of elements that opened no buffer, such as owner or location, stop here.
		if (text == null) {
			return;
		}
		if ("title".equals(localName)) {
			photo.title = text.toString();
		} else if ("description".equals(localName)) {
			photo.description = text.toString();
		} else if ("url".equals(localName)) {
			photo.pageURL = text.toString();
		}
		text = null;
	}
}
