package nl.bribelix.tfnxDroid.testing;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Robolectric has no native Expat, which android.util.Xml.parse needs; this shadow parses the
 * stream with the JDK's namespace-aware SAX parser instead, so the app's android.sax importers
 * run in tests. Use with @Config(shadows = ShadowSaxXml.class).
 */
@Implements(Xml.class)
public class ShadowSaxXml {

	@Implementation
	protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
			throws IOException, SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			InputSource source = new InputSource(in);
			if (encoding == Xml.Encoding.UTF_8)
				source.setEncoding("UTF-8");
			reader.parse(source);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
}
