/*
 * Runs the JCo 3 SAP adapter under doExecute, configured only through the parameters given to
 * start, usually a PropertyFile from sapFile. The tests cover BAPI calls, IDoc sending, a
 * transaction whose session reference is stored in ProcessContext until the server closes, and
 * errors for an unknown function, a missing password and an unknown IDoc type.
 */
package de.lanritro.integration.adapter.sapjco3;

import static de.lanritro.integration.adapter.Runs.BAPI_CALLS;
import static de.lanritro.integration.adapter.Runs.ORDERS;
import static de.lanritro.integration.adapter.Runs.config;
import static de.lanritro.integration.adapter.Runs.printed;
import static de.lanritro.integration.adapter.Runs.sapFile;
import static de.lanritro.integration.adapter.Runs.step;
import static de.lanritro.integration.adapter.Runs.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.ProcessContext;

import org.dom4j.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.x4.X4Server;

/** The JCo 3 SAP adapter as the X4 stand-in runs it. */
class SAPAdapterTest {
  private X4Server sap;

  /**
   * There is no base logon here, so every test must pass a PropertyFile.
   */
  private X4Server start(String... parameters) throws Exception {
    sap = new X4Server(SAPAdapter.class.getName(), config(parameters));
    return sap;
  }

  private String text(String input) throws Exception {
    return new String(sap.step("doExecute", xml(input)).getAsInputStream().readAllBytes());
  }

  @AfterEach
  void close() throws Exception {
    sap.close();
  }

  @Test
  void bapiCallsGiveEachCallWithItsParameters() throws Exception {
    Document result = step(start("PropertyFile", sapFile()), "doExecute", BAPI_CALLS);
    assertEquals("hello", result.valueOf("/X4SAP/bapicall[@name='STFC_CONNECTION']/output/OUTPUT/ECHOTEXT"));
    // The second call keeps its name, its id and its input QUERY_TABLE in the output.
    assertEquals("RFC_READ_TABLE 2 EDBAS", result.valueOf("concat(/X4SAP/bapicall[2]/@name, ' ', /X4SAP/bapicall[2]/@id, ' ', //QUERY_TABLE)"));
    assertEquals("IDOCTYP ORDERS05 MATMAS05", result.valueOf("concat(//FIELDS/item, ' ', //DATA/item[1]/WA, ' ', //DATA/item[2]/WA)"));
    assertEquals("OK", sap.status());
  }

  @Test
  void idocIsSent() throws Exception {
    // User overlays the file's jco.client.user.
    start("PropertyFile", sapFile(), "User", "other");
    assertTrue(printed(() -> text(ORDERS)).contains("received IDoc ORDERS05 message type ORDERS with TID "));
    assertEquals("OK", sap.status());
  }

  @Test
  void transactionHoldsOneContextUntilTheProcessCloses() throws Exception {
    // The session reference goes into ProcessContext under RequestExecutor.CURRENT_SESSION_REF;
    // its ID starts with the TransactionId followed by an underscore.
    start("PropertyFile", sapFile(), "TransactionEnabled", "true", "TransactionId", "TX");
    step(sap, "doExecute", BAPI_CALLS);
    Object reference = ProcessContext.get(RequestExecutor.CURRENT_SESSION_REF);
    step(sap, "doExecute", ORDERS);
    assertEquals("OK", sap.status());
    assertSame(reference, ProcessContext.get(RequestExecutor.CURRENT_SESSION_REF));
    assertTrue(((SessionReference) reference).getID().startsWith("TX_"));
    sap.close();
    // Closing the server must also drop the thread's reference.
    assertNull(ProcessContext.get(RequestExecutor.CURRENT_SESSION_REF));
  }

  @Test
  void unknownBapiIsNotFound() throws Exception {
    String file = sapFile();
    start("PropertyFile", file);
    // The name is reported upper-cased, Z_NONE, and the destination is named by the file URL.
    assertTrue(text("<X4SAP><bapicall name=\"z_none\"/></X4SAP>").endsWith("Function Z_NONE not found on Destination " + file));
    assertEquals("ERROR", sap.status());
  }

  @Test
  void logonWithoutPasswordIsRefused() throws Exception {
    start("PropertyFile", sapFile("jco.client.passwd"));
    assertTrue(text(BAPI_CALLS).endsWith("Logon to X4S refused: jco.client.passwd is missing"));
    assertEquals("ERROR", sap.status());
  }

  @Test
  void unknownIdocTypeCannotBeCreated() throws Exception {
    start("PropertyFile", sapFile());
    // The unknown type is reported as OBJECT_UNKNOWN with status ERROR.
    assertTrue(text(ORDERS.replace("\"ORDERS05\"", "\"ORDERS99\"")).endsWith("OBJECT_UNKNOWN: IDoc type ORDERS99"));
    assertEquals("ERROR", sap.status());
  }
}
