/*
 * Static helpers shared by the adapter tests: config builds Properties from key-value pairs, xml
 * wraps text as a UTF-8 text/xml X4Document, and step runs one operation and parses its result.
 * sapFile writes a complete JCo logon to a temporary properties file, and printed captures the
 * console output of a call. ORDERS and BAPI_CALLS are the inputs that both SAP adapter tests send.
 */
package de.lanritro.integration.adapter;

import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.dom4j.Document;

import standin.x4.X4Server;

/** What the tests hand to the X4 stand-in and read from it. */
public final class Runs {
  private Runs() {
  }

  /**
   * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at i +
   * 1, and a repeated key keeps its last value, so config("a", "1", "a", "2") gives a=2.
   */
  public static Properties config(String... keysAndValues) {
    Properties properties = new Properties();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
    }
    return properties;
  }

  public static X4Document xml(String text) {
    return X4DocumentFactory.createX4Document(text, "UTF-8", "text/xml");
  }

  /** Runs the step and reads its result. */
  public static Document step(X4Server process, String operation, String input) throws Exception {
    return process.step(operation, xml(input)).getAsDocument();
  }

  /** A new SAP properties file with a full logon, less the keys named, as URL. */
  public static String sapFile(String... leftOut) throws Exception {
    Properties logon = config("jco.client.ashost", "localhost", "jco.client.client", "100", "jco.client.user", "x4user",
        "jco.client.passwd", "secret");
    for (String key : leftOut) {
      logon.remove(key);
    }
    Path file = Files.createTempFile("sap", ".properties");
    // The file is removed only when the JVM exits, so every call leaves a new file until then.
    file.toFile().deleteOnExit();
    try (var stream = Files.newOutputStream(file)) {
      logon.store(stream, null);
    }
    return file.toUri().toString();
  }

  /** What the call prints to standard output and error. */
  public static String printed(Callable<?> call) throws Exception {
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    // System.out already holds the capturing stream here, so standard error goes into the same
    // buffer; this line must come after setOut.
    System.setErr(System.out);
    try {
      call.call();
    } finally {
      System.setOut(out);
      System.setErr(err);
    }
    return printed.toString(StandardCharsets.UTF_8);
  }

  /**
   * One header segment and two E1EDP01 items, only the first with an E1EDP19 child; strict syntax
   * is on.
   */
  public static final String ORDERS = "<X4SAP><X4IDoc type=\"ORDERS05\"><X4Mandatory>"
      + "<X4IDocSyntaxStrict>true</X4IDocSyntaxStrict></X4Mandatory><X4Structure><ORDERS05><IDOC>"
      + "<E1EDK01><CURCY>EUR</CURCY></E1EDK01>"
      + "<E1EDP01><POSEX>10</POSEX><E1EDP19><IDTNR>M-100</IDTNR></E1EDP19></E1EDP01>"
      + "<E1EDP01><POSEX>20</POSEX></E1EDP01></IDOC></ORDERS05></X4Structure></X4IDoc></X4SAP>";

  /**
   * Two calls with ids 1 and 2; the second sends an import and a FIELDS table row.
   */
  public static final String BAPI_CALLS = "<X4SAP>"
      + "<bapicall name=\"STFC_CONNECTION\" id=\"1\"><input><INPUT><REQUTEXT>hello</REQUTEXT></INPUT></input></bapicall>"
      + "<bapicall name=\"RFC_READ_TABLE\" id=\"2\"><input><INPUT><QUERY_TABLE>EDBAS</QUERY_TABLE>"
      + "<DELIMITER>|</DELIMITER></INPUT></input>"
      + "<table><TABLES><FIELDS><item><FIELDNAME>IDOCTYP</FIELDNAME></item></FIELDS></TABLES></table></bapicall></X4SAP>";
}
