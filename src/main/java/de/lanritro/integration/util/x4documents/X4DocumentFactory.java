/*
 * Turns a dom4j document, or text, into an X4Document's bytes; the same encoding goes into the XML
 * declaration and converts the text to bytes, so the two agree.
 */
package de.lanritro.integration.util.x4documents;

import java.nio.charset.Charset;

import org.dom4j.Document;

public final class X4DocumentFactory {
  private X4DocumentFactory() {
  }

  public static X4Document createX4Document(Document document) {
    return createX4Document(document, "UTF-8", "text/xml");
  }

  public static X4Document createX4Document(Document document, String encoding, String mimeType) {
    // This changes the declared encoding of the caller's own document.
    document.setXMLEncoding(encoding);
    return createX4Document(document.asXML(), encoding, mimeType);
  }

  public static X4Document createX4Document(String text, String encoding, String mimeType) {
    return new X4Document(text.getBytes(Charset.forName(encoding)));
  }
}
