/*
 * Drives the abas adapter through doWrite, doQuery and doInfo on an X4Server created before each
 * test and closed after it. Most tests first run write, which inserts MUELLER and SCHMIDT in Ulm
 * and then updates record 1 to Berlin, giving row 2 a phone and appending row 3. Results come back
 * as a Result element with one child per record, named by its resulttag or by kind and position.
 * One test reopens the record through its own EDP session, and another checks that the adapter's
 * session is kept in the engine context until the server closes.
 */
package de.lanritro.integration.adapter.abas;

import static de.lanritro.integration.adapter.Runs.config;
import static de.lanritro.integration.adapter.Runs.printed;
import static de.lanritro.integration.adapter.Runs.step;
import static de.lanritro.integration.adapter.Runs.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.abas.ceks.jedp.DefaultEDPCredentialsProvider;
import de.abas.ceks.jedp.EDPConnectionProperties;
import de.abas.ceks.jedp.EDPEditor;
import de.abas.ceks.jedp.EDPFactory;
import de.abas.ceks.jedp.EDPSession;
import de.lanritro.integration.adapter.core.ProcessContext;

import java.util.UUID;

import org.dom4j.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.x4.X4Server;

/** The abas connector as the X4 stand-in runs it, each test on an ERP (mandant) of its own. */
class AbasAdapterTest {
  /**
   * Two inserts: the first carries resulttag first and two table rows, the second has no table.
   */
  private static final String INSERTS = "<Abas><Insert resulttag=\"first\"><Database>0</Database><Group>1</Group>"
      + "<HeaderFields><_such>MUELLER</_such><_ort>Ulm</_ort></HeaderFields><Table>"
      + "<Row nr=\"1\"><TableFields><_kontakt>Anna</_kontakt></TableFields></Row>"
      + "<Row nr=\"2\"><TableFields><_kontakt>Ben</_kontakt><_tel>1</_tel></TableFields></Row></Table></Insert>"
      + "<Insert><Database>0</Database><Group>1</Group><HeaderFields><_such>SCHMIDT</_such><_ort>Ulm</_ort>"
      + "</HeaderFields></Insert></Abas>";
  /**
   * The %s fills Nummer; row 2 is changed and row 3 is appended as new.
   */
  private static final String UPDATE = "<Abas><Update><Database>0</Database><Group>1</Group><Nummer>%s</Nummer>"
      + "<HeaderFields><_ort>Berlin</_ort></HeaderFields><Table>"
      + "<Row nr=\"2\"><TableFields><_tel>2</_tel></TableFields></Row>"
      + "<Row nr=\"3\" new=\"true\"><TableFields><_kontakt>Dora</_kontakt></TableFields></Row></Table></Update></Abas>";

  /**
   * JUnit creates a new instance for each test, so each test works on a fresh mandant name.
   */
  private final String mandant = UUID.randomUUID().toString();
  private X4Server abas;

  @BeforeEach
  void start() throws Exception {
    abas = new X4Server(AbasAdapter.class.getName(),
        config("host", "localhost", "edpPort", "6550", "mandant", mandant, "password", "sy"));
  }

  @AfterEach
  void close() throws Exception {
    abas.close();
  }

  /**
   * Updates Nummer 1, which is the first inserted record, MUELLER.
   */
  private Document write() throws Exception {
    step(abas, "doWrite", INSERTS);
    return step(abas, "doWrite", String.format(UPDATE, "1"));
  }

  @Test
  void writeInsertsAndUpdatesHeadAndRows() throws Exception {
    Document inserted = step(abas, "doWrite", INSERTS);
    // Without a resulttag a record is named by kind and its position in the request, so the second
    // insert reports as insert_2.
    assertEquals("inserted inserted", inserted.valueOf("concat(/Result/first, ' ', /Result/insert_2)"));
    // Nummer MUELLER, a search word rather than a number, still finds the record to update.
    assertEquals("updated", step(abas, "doWrite", String.format(UPDATE, "MUELLER")).valueOf("/Result/update_1"));
    assertEquals("OK", abas.status());

    EDPSession session = EDPFactory.createEDPSession(3.35);
    session.beginSession(new EDPConnectionProperties("localhost", 6550, mandant, "test"),
        new DefaultEDPCredentialsProvider("sy"));
    EDPEditor editor = session.createEditor();
    // Reads record 1 by number through a separate session to see what was actually stored.
    editor.beginEdit(EDPEditor.EDIT_GET, "0", "1", EDPEditor.REFTYPE_NUMSW, "1");
    // Two inserted rows plus the one appended by the update give three.
    assertEquals(3, editor.getRowCount());
    assertEquals("Ben 2 Dora", editor.getFieldVal(2, "kontakt") + " " + editor.getFieldVal(2, "tel") + " "
        + editor.getFieldVal(3, "kontakt"));
  }

  @Test
  void querySelectsTheRecordsWithTheirFields() throws Exception {
    write();
    // The first query selects ort=Berlin, which matches only MUELLER after the update; the second
    // has an empty selection and returns both records under Query_2.
    Document result = step(abas, "doQuery", "<Abas><Query resulttag=\"customer\"><DatabaseGroup>0:1</DatabaseGroup>"
        + "<Fields><_nummer/><_such/><_ort/></Fields><Selection>ort=Berlin</Selection></Query>"
        + "<Query><DatabaseGroup>0:1</DatabaseGroup><Fields><_such/></Fields><Selection/></Query></Abas>");
    assertEquals("OK", abas.status());
    assertEquals("1", result.valueOf("count(/Result/customer)"));
    assertEquals("1 MUELLER Berlin", result.valueOf("concat(//customer/_nummer, ' ', //customer/_such, ' ', //customer/_ort)"));
    assertEquals("MUELLER SCHMIDT", result.valueOf("concat(/Result/Query_2[1]/_such, ' ', /Result/Query_2[2]/_such)"));
  }

  @Test
  void infoListsTheRowsThatMatchTheHeadFields() throws Exception {
    write();
    // Only SCHMIDT, record 2, still has ort Ulm after write, so one Info_1 element comes back.
    Document result = step(abas, "doInfo", "<Abas><Info><Nummer>0:1</Nummer><HeaderFields><_ort>Ulm</_ort></HeaderFields>"
        + "<TableFields><_nummer/><_such/></TableFields></Info></Abas>");
    assertEquals("OK", abas.status());
    assertEquals("1", result.valueOf("count(/Result/Info_1)"));
    assertEquals("2 SCHMIDT", result.valueOf("concat(/Result/Info_1/_nummer, ' ', /Result/Info_1/_such)"));
  }

  @Test
  void sessionIsKeptForTheProcessAndEndedWhenItCloses() throws Exception {
    step(abas, "doWrite", INSERTS);
    // ProcessContext is thread-local, so the test sees the adapter's session only because the step
    // ran on the test thread.
    Object holder = ProcessContext.getEngineContext().getObject("AbasSession");
    step(abas, "doQuery", "<Abas><Query><DatabaseGroup>0:1</DatabaseGroup><Fields/><Selection/></Query></Abas>");
    assertSame(holder, ProcessContext.getEngineContext().getObject("AbasSession"));
    // Closing the server must end the kept session, which prints Disconnect success.
    assertTrue(printed(() -> {
      abas.close();
      return null;
    }).contains("Disconnect success"));
  }

  @Test
  void failuresOfARecordStandUnderItsResultTag() throws Exception {
    write();
    // Record 99 does not exist, so the failure text stands under update_1 instead of a status.
    Document result = step(abas, "doWrite", String.format(UPDATE, "99"));
    assertTrue(result.valueOf("/Result/update_1").startsWith("de.abas.ceks.jedp.CantBeginEditException"));
    // Three records fail in different ways: an empty Group, a row 2 on a new record, and an update
    // of row 9 that does not exist.
    result = step(abas, "doWrite", "<Abas><Insert><Database>0</Database><Group/></Insert>"
        + "<Insert><Database>0</Database><Group>1</Group><HeaderFields><_such>HALB</_such></HeaderFields><Table>"
        + "<Row nr=\"2\"><TableFields><_kontakt>x</_kontakt></TableFields></Row></Table></Insert>"
        + String.format(UPDATE, "1").replace("<Abas>", "").replace("nr=\"2\"", "nr=\"9\"").replace("Berlin", "Hamburg"));
    // Positions count across kinds, so the update in third place is update_3.
    assertEquals("1 1 1", result.valueOf("concat(count(/Result/insert_1), ' ', count(/Result/insert_2), ' ', count(/Result/update_3))"));
    assertTrue(result.valueOf("/Result/insert_1").startsWith("de.abas.ceks.jedp.CantBeginEditException"));
    assertTrue(result.valueOf("/Result/insert_2").startsWith("de.abas.ceks.jedp.InvalidRowOperationException"));
    assertTrue(result.valueOf("/Result/update_3").startsWith("de.abas.ceks.jedp.CantChangeFieldValException"));
    result = step(abas, "doQuery", "<Abas><Query><DatabaseGroup>0:1</DatabaseGroup><Fields><_ort/></Fields><Selection/></Query></Abas>");
    // Still two records, and the first still reads Berlin: neither HALB nor the Hamburg change was
    // stored.
    assertEquals("2 Berlin", result.valueOf("concat(count(/Result/Query_1), ' ', /Result/Query_1/_ort)"));
  }

  @Test
  void missingLogonDataIsAnError() throws Exception {
    // The server from start is closed first, since AfterEach closes only the one created here.
    abas.close();
    abas = new X4Server(AbasAdapter.class.getName(), config("host", "", "edpPort", "6550", "mandant", "m", "password", "sy"));
    String text = new String(abas.step("doQuery", xml("<Abas/>")).getAsInputStream()
        .readAllBytes());
    assertEquals("ERROR", abas.status());
    // The error result is the exception class and message as plain text.
    assertEquals("de.abas.ceks.jedp.CantBeginSessionException: Cannot begin the session: no host given", text);
  }
}
