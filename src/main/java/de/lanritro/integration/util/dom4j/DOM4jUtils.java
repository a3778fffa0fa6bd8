/*
 * Thin static helpers over dom4j for parsing XML from streams or strings, building a document
 * around one named root, and fetching child elements or XPath matches as typed lists.
 */
package de.lanritro.integration.util.dom4j;

import java.io.InputStream;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public final class DOM4jUtils {
  private DOM4jUtils() {
  }

  /**
   * A new SAXReader is made per call, so no reader is shared between callers.
   */
  public static Document readDocument(InputStream stream) throws DocumentException {
    return new SAXReader().read(stream);
  }

  public static Document parseText(String text) throws DocumentException {
    return DocumentHelper.parseText(text);
  }

  public static Document createDocumentWithRootElement(String name) {
    return DocumentHelper.createDocument(DocumentHelper.createElement(name));
  }

  public static List<Element> elements(Element parent) {
    return parent.elements();
  }

  public static List<Element> elements(Element parent, String name) {
    return parent.elements(name);
  }

  public static List<Node> selectNodes(Node node, String xpath) {
    return node.selectNodes(xpath);
  }
}
