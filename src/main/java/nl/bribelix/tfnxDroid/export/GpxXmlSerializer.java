package nl.bribelix.tfnxDroid.export;

import android.util.Xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

/**
 * The platform serializer, except that a null text or attribute value is written as empty text
 * (the cache fields read from the database may be null).
 */
public class GpxXmlSerializer implements XmlSerializer {

	private final XmlSerializer serializer = Xml.newSerializer();

	@Override
	public void setFeature(String name, boolean state) {
		serializer.setFeature(name, state);
	}

	@Override
	public boolean getFeature(String name) {
		return serializer.getFeature(name);
	}

	@Override
	public void setProperty(String name, Object value) {
		serializer.setProperty(name, value);
	}

	@Override
	public Object getProperty(String name) {
		return serializer.getProperty(name);
	}

	@Override
	public void setOutput(OutputStream os, String encoding) throws IOException {
		serializer.setOutput(os, encoding);
	}

	@Override
	public void setOutput(Writer writer) throws IOException {
		serializer.setOutput(writer);
	}

	@Override
	public void startDocument(String encoding, Boolean standalone) throws IOException {
		serializer.startDocument(encoding, standalone);
	}

	@Override
	public void endDocument() throws IOException {
		serializer.endDocument();
	}

	@Override
	public void setPrefix(String prefix, String namespace) throws IOException {
		serializer.setPrefix(prefix, namespace);
	}

	@Override
	public String getPrefix(String namespace, boolean generatePrefix) {
		return serializer.getPrefix(namespace, generatePrefix);
	}

	@Override
	public int getDepth() {
		return serializer.getDepth();
	}

	@Override
	public String getNamespace() {
		return serializer.getNamespace();
	}

	@Override
	public String getName() {
		return serializer.getName();
	}

	@Override
	public XmlSerializer startTag(String namespace, String name) throws IOException {
		serializer.startTag(namespace, name);
		return this;
	}

	@Override
	public XmlSerializer attribute(String namespace, String name, String value) throws IOException {
		serializer.attribute(namespace, name, value == null ? "" : value);
		return this;
	}

	@Override
	public XmlSerializer endTag(String namespace, String name) throws IOException {
		serializer.endTag(namespace, name);
		return this;
	}

	@Override
	public XmlSerializer text(String text) throws IOException {
		serializer.text(text == null ? "" : text);
		return this;
	}

	@Override
	public XmlSerializer text(char[] buf, int start, int len) throws IOException {
		serializer.text(buf, start, len);
		return this;
	}

	@Override
	public void cdsect(String text) throws IOException {
		serializer.cdsect(text);
	}

	@Override
	public void entityRef(String text) throws IOException {
		serializer.entityRef(text);
	}

	@Override
	public void processingInstruction(String text) throws IOException {
		serializer.processingInstruction(text);
	}

	@Override
	public void comment(String text) throws IOException {
		serializer.comment(text);
	}

	@Override
	public void docdecl(String text) throws IOException {
		serializer.docdecl(text);
	}

	@Override
	public void ignorableWhitespace(String text) throws IOException {
		serializer.ignorableWhitespace(text);
	}

	@Override
	public void flush() throws IOException {
		serializer.flush();
	}
}
