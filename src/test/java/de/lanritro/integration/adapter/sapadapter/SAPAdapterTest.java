/*
 * Runs the JCo 2 SAP adapter under the operation word execute, on a logon built from jco.client
 * keys plus any extra parameters. The tests cover BAPI calls with tables, IDoc sending with a TID,
 * connection pooling, a transaction that holds one client across steps, parameters laid over a
 * properties file, and error results given as plain text. The properties URL is a system property,
 * so close clears it after every test.
 */
package de.lanritro.integration.adapter.sapadapter;

import static de.lanritro.integration.adapter.Runs.BAPI_CALLS;
import static de.lanritro.integration.adapter.Runs.ORDERS;
import static de.lanritro.integration.adapter.Runs.config;
import static de.lanritro.integration.adapter.Runs.printed;
import static de.lanritro.integration.adapter.Runs.sapFile;
import static de.lanritro.integration.adapter.Runs.step;
import static de.lanritro.integration.adapter.Runs.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.mw.jco.JCO;

import de.lanritro.integration.adapter.core.ProcessContext;

import java.util.Properties;

import org.dom4j.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.x4.X4Server;

/** The JCo 2 SAP adapter as the X4 stand-in runs it (operation word execute). */
class SAPAdapterTest {
  private X4Server sap;

  /**
   * putAll overwrites the base logon, so the parameters can replace any of its keys.
   */
  private X4Server start(String... parameters) throws Exception {
    Properties configuration = config("jco.client.ashost", "localhost", "jco.client.client", "100", "jco.client.user",
        "x4user", "jco.client.passwd", "secret");
    configuration.putAll(config(parameters));
    sap = new X4Server(SAPAdapter.class.getName(), configuration);
    return sap;
  }

  /**
   * Raw text, used where an error result is not XML.
   */
  private String text(String input) throws Exception {
    return new String(sap.step("execute", xml(input)).getAsInputStream().readAllBytes());
  }

  @AfterEach
  void close() throws Exception {
    // The system property is read across tests; clearing it keeps a URL set by one test from
    // reaching the next.
    System.clearProperty("x4.sapadapter.propertiesURL");
    sap.close();
  }

  @Test
  void bapiCallsGiveTheirOutputAndTables() throws Exception {
    Document result = step(start(), "execute", BAPI_CALLS);
    assertEquals("OK", sap.status());
    assertEquals("hello", result.valueOf("/X4SAP/bapicall[@id='1']/output/OUTPUT/ECHOTEXT"));
    // RESPTEXT reports system, host, client and user, so it shows which logon was used.
    assertEquals("SAP system X4S on localhost, client 100, user x4user", result.valueOf("//RESPTEXT"));
    assertEquals("IDOCTYP ORDERS05 MATMAS05", result.valueOf("concat(//bapicall[@name='RFC_READ_TABLE']//FIELDS/item, ' ', "
        + "//DATA/item[1]/WA, ' ', //DATA/item[2]/WA)"));
  }

  @Test
  void idocIsSentWithItsTid() throws Exception {
    start();
    // A one-element array lets the lambda hand the result out.
    String[] result = new String[1];
    String printed = printed(() -> result[0] = text(ORDERS));
    // indexOf + 5 skips the five characters tid=" and + 29 ends 24 characters later, so the TID is
    // taken as 24 characters long.
    String tid = result[0].substring(result[0].indexOf("tid=\"") + 5, result[0].indexOf("tid=\"") + 29);
    assertTrue(result[0].contains("<IDocSend name=\"ORDERS05\" tid=\"" + tid + "\"/>"), result[0]);
    assertTrue(printed.contains("received IDoc ORDERS05 message type ORDERS with TID " + tid), printed);
    assertEquals("OK", sap.status());
  }

  @Test
  void pooledClientsAreGivenBackAfterEachCall() throws Exception {
    start("x4.connectionPoolEnabled", "true", "x4.connectionPoolUID", "POOL", "x4.connectionPoolMax", "3");
    step(sap, "execute", BAPI_CALLS);
    step(sap, "execute", ORDERS);
    step(sap, "execute", BAPI_CALLS);
    assertEquals("OK", sap.status());
    // the repositories of the pool hold two clients
    assertEquals(2, JCO.getClientPoolManager().getPool("POOL3").getNumUsed());
  }

  @Test
  void transactionKeepsOneClientUntilTheProcessCloses() throws Exception {
    // The transaction keeps its client under SAPClient_ plus the transaction ID, here
    // SAPClient_T1.
    start("x4.connectionPoolEnabled", "true", "x4.connectionPoolUID", "TX", "x4.connectionPoolMax", "3",
        "x4.transactionEnabled", "true", "x4.transactionID", "T1");
    step(sap, "execute", BAPI_CALLS);
    Object holder = ProcessContext.getEngineContext().getObject("SAPClient_T1");
    step(sap, "execute", BAPI_CALLS);
    assertEquals("OK", sap.status());
    assertSame(holder, ProcessContext.getEngineContext().getObject("SAPClient_T1"));
    // Three clients in use while the transaction is open, two after close, so closing gives back
    // exactly the transaction's client.
    assertEquals(3, JCO.getClientPoolManager().getPool("TX3").getNumUsed());
    sap.close();
    assertEquals(2, JCO.getClientPoolManager().getPool("TX3").getNumUsed());
  }

  @Test
  void parametersOverlayThePropertiesFile() throws Exception {
    System.setProperty("x4.sapadapter.propertiesURL", sapFile());
    // Only the user comes from the parameters; host, client and password come from the file named
    // by the system property.
    sap = new X4Server(SAPAdapter.class.getName(), config("jco.client.user", "other"));
    assertEquals("SAP system X4S on localhost, client 100, user other", step(sap, "execute", BAPI_CALLS).valueOf("//RESPTEXT"));
  }

  @Test
  void emptyValueFromTheParametersRefusesTheLogon() throws Exception {
    System.setProperty("x4.sapadapter.propertiesURL", "res://sap-test.properties");
    // The parameter value {EMPTY} wins over the file and is treated as a missing password.
    sap = new X4Server(SAPAdapter.class.getName(), config("jco.client.passwd", "{EMPTY}"));
    assertTrue(text(BAPI_CALLS).endsWith("Logon to X4S refused: jco.client.passwd is missing"));
    assertEquals("ERROR", sap.status());
  }

  @Test
  void unknownBapiCannotBeCreated() throws Exception {
    start();
    assertTrue(text("<X4SAP><bapicall name=\"Z_NONE\"/></X4SAP>").endsWith("Unable to create the function: Z_NONE"));
    assertEquals("ERROR", sap.status());
  }

  @Test
  void syntaxIsCheckedOnRequest() throws Exception {
    // Dropping the header segment leaves an IDoc that fails the syntax check.
    String withoutHeader = ORDERS.replace("<E1EDK01><CURCY>EUR</CURCY></E1EDK01>", "");
    start();
    // With X4IDocSyntaxStrict false the same IDoc is still sent; with true it is refused.
    assertTrue(text(withoutHeader.replace(">true<", ">false<")).contains("IDocSend"));
    assertTrue(text(withoutHeader).endsWith("Syntax error IDoc: ORDERS05"));
    assertEquals("ERROR", sap.status());
  }
}
