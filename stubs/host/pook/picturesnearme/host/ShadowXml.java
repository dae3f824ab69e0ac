// A Robolectric shadow standing in for the device's native expat parser behind android.util.Xml.
// parse(String, ContentHandler) uses the JVM's namespace-aware SAX parser instead.
package pook.picturesnearme.host;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

@Implements(android.util.Xml.class)
public class ShadowXml {

	@Implementation
	public static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			// Fatal errors are thrown, not printed to stderr as the JVM's default handler does.
			reader.setErrorHandler(new DefaultHandler());
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		} catch (IOException e) {
			// As on Android: reading a String cannot fail, so this is not expected.
			throw new AssertionError(e);
		}
	}
}
