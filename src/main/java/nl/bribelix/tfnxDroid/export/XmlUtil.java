package nl.bribelix.tfnxDroid.export;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * Small helpers for writing XML with an XmlSerializer.
 */
public class XmlUtil {

	/**
	 * Writes one element with text content for each (name, value) pair, in order. A null value
	 * gives an empty element.
	 */
	public static void writeTextElements(XmlSerializer serializer, String namespace, String... nameValuePairs) throws IOException {
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			serializer.startTag(namespace, nameValuePairs[i]);
			if (nameValuePairs[i + 1] != null)
				serializer.text(nameValuePairs[i + 1]);
			serializer.endTag(namespace, nameValuePairs[i]);
		}
	}
}
