/*
 * Runs every explorer operation twice, once on the JCo 2 class and once on the JCo 3 class, each
 * time on a new X4Server built by start. Most tests go through run, which steps once and requires
 * status OK, then check the returned dom4j document with XPath. The same server can take further
 * steps through Runs.step, as the BAPI and error tests do. The empty IDoc test also fills the
 * created IDoc and sends it through the matching SAP adapter, checking what that adapter prints.
 */
package de.lanritro.integration.adapter;

import static de.lanritro.integration.adapter.Runs.config;
import static de.lanritro.integration.adapter.Runs.printed;
import static de.lanritro.integration.adapter.Runs.sapFile;
import static de.lanritro.integration.adapter.Runs.step;
import static de.lanritro.integration.adapter.Runs.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.x4.X4Server;

/** Both explorers, JCo 2 and JCo 3, as the X4 stand-in runs them. */
class ExplorerTest {
  /**
   * Class names are given as strings so that each parameterized case builds the explorer of one
   * JCo generation by name.
   */
  private static final String JCO2 = "de.lanritro.integration.adapter.sapadapter.SAPBapiIdocNotationExplorer";
  private static final String JCO3 = "de.lanritro.integration.adapter.sapjco3.SAPBapiIdocNotationExplorer";

  /**
   * Set by every start call, so the AfterEach method closes whichever server the test created
   * last.
   */
  private X4Server explorer;

  /**
   * Logon values are given both as keys and through a temporary properties file from sapFile.
   */
  private X4Server start(String explorerClass) throws Exception {
    explorer = new X4Server(explorerClass, config("RouterString", "localhost", "Client", "100", "User", "x4user",
        "Password", "secret", "PropertyFile", sapFile()));
    return explorer;
  }

  /**
   * Requires status OK, so only the success cases use this helper.
   */
  private Document run(String explorerClass, String operation, String input) throws Exception {
    Document result = step(start(explorerClass), operation, input);
    assertEquals("OK", explorer.status());
    return result;
  }

  @AfterEach
  void close() throws Exception {
    explorer.close();
  }

  @ParameterizedTest
  @ValueSource(strings = {JCO2, JCO3})
  void nothingReturnsTheInput(String explorerClass) throws Exception {
    // The output bytes must equal the input text exactly, so doNothing passes the input through
    // unchanged.
    byte[] result = start(explorerClass).step("doNothing", xml("<Any><Text>unchanged</Text></Any>")).getAsInputStream()
        .readAllBytes();
    assertEquals("OK", explorer.status());
    assertEquals("<Any><Text>unchanged</Text></Any>", new String(result, StandardCharsets.UTF_8));
  }

  @ParameterizedTest
  @ValueSource(strings = {JCO2, JCO3})
  void bapiTreeGroupsAllFunctions(String explorerClass) throws Exception {
    Document tree = run(explorerClass, "doGetBapiTree", "<Any/>");
    // Five functions in all across the groups, two of them in group RFC1; each Bapi carries its
    // description in the text attribute.
    assertEquals("5", tree.valueOf("count(/BapiTree/Group/Bapi)"));
    assertEquals("2", tree.valueOf("count(/BapiTree/Group[@name='RFC1']/Bapi)"));
    assertEquals("RFC test: connection", tree.valueOf("/BapiTree/Group[@name='SRFC']/Bapi[@name='STFC_CONNECTION']/@text"));
  }

  @ParameterizedTest
  @ValueSource(strings = {JCO2, JCO3})
  void searchFindsTheFunctionsOfThePattern(String explorerClass) throws Exception {
    // The pattern RFC_* is expected to match three functions, each with its group as an attribute.
    Document bapis = run(explorerClass, "doSearchForBapis", "<SearchBapis><Pattern>RFC_*</Pattern></SearchBapis>");
    assertEquals("3", bapis.valueOf("count(/Bapis/Bapi)"));
    assertEquals("SDTX", bapis.valueOf("/Bapis/Bapi[@name='RFC_READ_TABLE']/@group"));
  }

  @ParameterizedTest
  @ValueSource(strings = {JCO2, JCO3})
  void idocListNamesEveryType(String explorerClass) throws Exception {
    Document list = run(explorerClass, "doGetIdocList", "<Any/>");
    assertEquals("2", list.valueOf("count(/IdocList/Idoc)"));
    assertEquals("Material master", list.valueOf("/IdocList/Idoc[@type='MATMAS05']/@text"));
  }

  @ParameterizedTest
  @ValueSource(strings = {JCO2, JCO3})
  void readBapiListsParametersAndTableFields(String explorerClass) throws Exception {
    Document bapi = run(explorerClass, "doReadBapi", "<Bapiname>STFC_CONNECTION</Bapiname>");
    assertEquals("REQUTEXT", bapi.valueOf("/Bapi[@name='STFC_CONNECTION']/Parameter[@class='I']/@name"));
    assertEquals("2", bapi.valueOf("count(/Bapi/Parameter[@class='E'])"));
    // A second step on the same server, without start, so the explorer must serve several
    // operations in a row.
    bapi = step(explorer, "doReadBapi", "<Bapiname>RFC_READ_TABLE</Bapiname>");
    // Table parameters also name their structure field in the field attribute, FIELDNAME for
    // FIELDS and WA for DATA.
    assertEquals("FIELDNAME", bapi.valueOf("/Bapi/Parameter[@class='T'][@name='FIELDS']/@field"));
    assertEquals("WA", bapi.valueOf("/Bapi/Parameter[@class='T'][@name='DATA']/@field"));
  }

  @ParameterizedTest
  @ValueSource(strings = {JCO2, JCO3})
  void readIdocListsSegmentsWithTheirParentsAndFields(String explorerClass) throws Exception {
    Document idoc = run(explorerClass, "doReadIdoc", "<Idocname>ORDERS05</Idocname>");
    assertEquals("4", idoc.valueOf("count(/IDoc[@type='ORDERS05']/Segment)"));
    // The concat joins parent, min, max and field count of segment E1EDP19, so "E1EDP01 0 99 3"
    // means child of E1EDP01, 0 to 99 occurrences, three fields.
    assertEquals("E1EDP01 0 99 3", idoc.valueOf("concat(//Segment[@name='E1EDP19']/@parent, ' ', "
        + "//Segment[@name='E1EDP19']/@min, ' ', //Segment[@name='E1EDP19']/@max, ' ', count(//Segment[@name='E1EDP19']/Field))"));
  }

  @ParameterizedTest
  @ValueSource(strings = {JCO2, JCO3})
  void emptyIdocFilledInIsSentByTheSapAdapter(String explorerClass) throws Exception {
    Document idoc = run(explorerClass, "doCreateEmptyIdoc", "<Idocname>ORDERS05</Idocname>");
    // The parent of E1EDP19 is E1EDP01, so the empty IDoc nests each segment under its parent.
    assertEquals("E1EDP01", idoc.valueOf("name(//IDOC/E1EDP01/E1EDP19/..)"));
    // Every leaf element under IDOC gets the text 1, which is why POSEX, MENGE and MENEE all print
    // as 1 below.
    for (Node field : idoc.selectNodes("//IDOC//*[not(*)]")) {
      ((Element) field).setText("1");
    }
    boolean jco2 = explorerClass.equals(JCO2);
    // The JCo 2 adapter takes its logon as jco.client keys, while the JCo 3 adapter takes only a
    // PropertyFile; the operation word also differs, execute against doExecute.
    X4Server sap = new X4Server(jco2 ? "de.lanritro.integration.adapter.sapadapter.SAPAdapter"
        : "de.lanritro.integration.adapter.sapjco3.SAPAdapter", jco2 ? config("jco.client.ashost", "localhost",
        "jco.client.client", "100", "jco.client.user", "x4user", "jco.client.passwd", "secret")
        : config("PropertyFile", sapFile()));
    String printed = printed(() -> sap.step(jco2 ? "execute" : "doExecute", xml(idoc.asXML())));
    assertEquals("OK", sap.status());
    assertTrue(printed.contains("received IDoc ORDERS05 message type ORDERS"), printed);
    assertTrue(printed.contains("<E1EDP01 SEGMENT=\"1\"><POSEX>1</POSEX><MENGE>1</MENGE><MENEE>1</MENEE><E1EDP19"), printed);
    // This server is not held in the explorer field, so the AfterEach method would not close it.
    sap.close();
  }

  @ParameterizedTest
  @ValueSource(strings = {JCO2, JCO3})
  void emptyBapiHoldsTheInterface(String explorerClass) throws Exception {
    Document bapi = run(explorerClass, "doCreateEmptyBapi", "<Bapiname>STFC_CONNECTION</Bapiname>");
    // The empty BAPI holds one REQUTEXT under input and two OUTPUT fields, the same interface that
    // doReadBapi reports.
    assertEquals("1", bapi.valueOf("count(//bapicall[@name='STFC_CONNECTION']/input/INPUT/REQUTEXT)"));
    assertEquals("2", bapi.valueOf("count(//bapicall/output/OUTPUT/*)"));
  }

  @ParameterizedTest
  @ValueSource(strings = {JCO2, JCO3})
  void unknownBapiOrIdocTypeIsAnError(String explorerClass) throws Exception {
    // An unknown name gives a null result with status ERROR; the result of doCreateEmptyBapi is
    // not checked, only its status.
    assertNull(start(explorerClass).step("doReadBapi", xml("<Bapiname>Z_NONE</Bapiname>")));
    assertEquals("ERROR", explorer.status());
    explorer.step("doCreateEmptyBapi", xml("<Bapiname>Z_NONE</Bapiname>"));
    assertEquals("ERROR", explorer.status());
    assertNull(explorer.step("doReadIdoc", xml("<Idocname>Z_NONE</Idocname>")));
    assertEquals("ERROR", explorer.status());
  }
}
