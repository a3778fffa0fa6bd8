/*
 * Moves data between SAP JCo 3 function calls and dom4j XML. Connection properties are loaded from
 * a URL or the class path. Request elements fill a function's import and table parameter lists. A
 * finished function is rendered as a bapicall document whose input, output and table sections
 * mirror its import, export and table parameter lists. writeFields recurses so that table fields
 * become item elements per row, and it can strip characters that XML 1.0 forbids.
 */
package de.lanritro.integration.util.sap;

import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

public final class SAPUtils {
  private static final String EMPTY = "{EMPTY}";

  private SAPUtils() {
  }

  /**
   * Loads the SAP properties from a file: or other URL, or from the class path (res://...).
   * Without a URL, or where none is found, the properties are empty.
   */
  public static Properties retrieveSAPProperties(String url, ClassLoader classLoader, String streamHandlerClass)
      throws IOException {
    Properties properties = new Properties();
    // Because of trim(), a URL of only spaces also counts as missing.
    if (url == null || url.trim().length() == 0) {
      return properties;
    }
    InputStream stream;
    if (url.startsWith("res://")) {
      stream = classLoader.getResourceAsStream(url.substring("res://".length()));
    } else {
      // Any other string must be a valid URL: a malformed one throws MalformedURLException, an
      // IOException, and an unreachable one fails in openStream.
      stream = new URL(url).openStream();
    }
    if (stream != null) {
      try {
        if (streamHandlerClass != null) {
          // The named class must be an InputStream with a public constructor taking an
          // InputStream; otherwise an IOException is thrown.
          stream = X4ConfigFactory.wrapStreamRequired(stream, streamHandlerClass);
        }
        properties.load(stream);
      } finally {
        // If wrapping threw, stream still refers to the original stream, so that stream is closed
        // here too.
        stream.close();
      }
    }
    return properties;
  }

  /**
   * {EMPTY} stands for an empty value.
   */
  public static String filterEMPTY(String value) {
    // null passes through unchanged, because equals is called on the constant.
    return EMPTY.equals(value) ? "" : value;
  }

  /**
   * Sets the import parameters from input/INPUT/*.
   */
  public static void readInputParametersFromXML(JCoParameterList parameters, Element inputElement) {
    // Each child of the INPUT child sets one import parameter from its name and text; for example,
    // <INPUT><BUKRS>1000</BUKRS></INPUT> sets BUKRS to "1000".
    for (Node field : DOM4jUtils.selectNodes(inputElement, "INPUT/*")) {
      parameters.setValue(field.getName(), field.getText());
    }
  }

  /**
   * Appends the rows of table/TABLES/&lt;table&gt;/item to the tables.
   */
  public static void readTableParametersFromXML(JCoParameterList tables, Element tableElement) {
    for (Node tableNode : DOM4jUtils.selectNodes(tableElement, "TABLES/*")) {
      JCoTable table = tables.getTable(tableNode.getName());
      for (Node item : DOM4jUtils.selectNodes(tableNode, "item")) {
        // appendRow adds a row at the end and makes it the current row, so the setValue calls
        // below fill that new row.
        table.appendRow();
        for (Node field : DOM4jUtils.selectNodes(item, "*")) {
          table.setValue(field.getName(), field.getText());
        }
      }
    }
  }

  /**
   * Writes the call as bapicall with input, output and table; the name is the function's where
   * none is given.
   */
  public static Document createBapiCallDocument(String name, String id, JCoFunction function,
      boolean replaceEscapedControlChars) {
    Element bapicall = DocumentHelper.createElement("bapicall");
    bapicall.addAttribute("name", name != null ? name : function.getName());
    bapicall.addAttribute("id", id);
    // The sections come in the order input, output, table; a list that JCo returns as null leaves
    // its section element empty, for example <input/> without an INPUT child.
    writeParameters(bapicall.addElement("input"), "INPUT", function.getImportParameterList(), replaceEscapedControlChars);
    writeParameters(bapicall.addElement("output"), "OUTPUT", function.getExportParameterList(),
        replaceEscapedControlChars);
    writeParameters(bapicall.addElement("table"), "TABLES", function.getTableParameterList(), replaceEscapedControlChars);
    return DocumentHelper.createDocument(bapicall);
  }

  private static void writeParameters(Element parent, String name, JCoParameterList parameters, boolean replace) {
    if (parameters != null) {
      writeFields(parent.addElement(name), parameters, replace);
    }
  }

  private static void writeFields(Element parent, Iterable<JCoField> fields, boolean replace) {
    for (JCoField field : fields) {
      Element element = parent.addElement(field.getName());
      // A table with 2 rows becomes <ITAB><item>…</item><item>…</item></ITAB>: setRow moves the
      // current row, and the recursive call iterates over the fields of that row.
      if (field.isTable()) {
        JCoTable table = field.getTable();
        for (int row = 0; row < table.getNumRows(); row++) {
          table.setRow(row);
          writeFields(element.addElement("item"), table, replace);
        }
      } else {
        // With replace set, characters that XML 1.0 forbids, such as 0x01, are removed rather than
        // written into the text.
        element.setText(replace ? XML10Support.filterToValidXmlString(field.getString()) : field.getString());
      }
    }
  }
}
