/*
 * Holds the serialized bytes of a process document and reads them back as a new stream, or as a
 * dom4j document parsed by SAX; each read starts at the first byte. The constructor is
 * package-private, so instances come from X4DocumentFactory.
 */
package de.lanritro.integration.util.x4documents;

import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * A document that passes between the steps of an X4 process.
 */
public class X4Document {
  private final byte[] content;

  X4Document(byte[] content) {
    this.content = content;
  }

  public Document getAsDocument() throws DocumentException {
    return DOM4jUtils.readDocument(getAsInputStream());
  }

  public InputStream getAsInputStream() {
    return new ByteArrayInputStream(content);
  }
}
