package org.priratra.hdms.reporting;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Loads an HTML page synchronously into a new document, as the report viewer shows it.
 */
public class HTMLDocumentLoader
{
	private HTMLEditorKit _kit = new HTMLEditorKit();

	public HTMLDocument loadDocument(URL url) throws IOException
	{
		HTMLDocument doc = (HTMLDocument)_kit.createDefaultDocument();
		// relative images and links resolve against the page itself
		doc.setBase(url);
		doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
		Reader r = new InputStreamReader(url.openConnection().getInputStream());
		try {
			_kit.read(r, doc, 0);
		} catch (BadLocationException e) {
			throw new IOException(e.getMessage());
		} finally {
			r.close();
		}
		return doc;
	}
}
