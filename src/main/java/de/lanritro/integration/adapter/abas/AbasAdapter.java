/*
 * Connects the integration engine to abas ERP through the EDP API. It offers three operations,
 * Query, Info and Write, and each takes an XML document whose root is Abas. Each operation first
 * calls connect, which reuses an EDP session kept in the engine context or opens a new one. It
 * then runs every matching child request in document order and collects the output under a new
 * Result element. Request field names carry a one-character prefix that is cut off before the name
 * goes to EDP. If an exception escapes an operation, the whole reply becomes the exception text
 * and the status is set to error.
 */
package de.lanritro.integration.adapter.abas;

import de.abas.ceks.jedp.CantBeginEditException;
import de.abas.ceks.jedp.CantBeginSessionException;
import de.abas.ceks.jedp.CantChangeFieldValException;
import de.abas.ceks.jedp.CantReadFieldPropertyException;
import de.abas.ceks.jedp.CantReadStatusError;
import de.abas.ceks.jedp.DefaultEDPCredentialsProvider;
import de.abas.ceks.jedp.EDPConnectionProperties;
import de.abas.ceks.jedp.EDPCredentialsProvider;
import de.abas.ceks.jedp.EDPEditor;
import de.abas.ceks.jedp.EDPFTextMode;
import de.abas.ceks.jedp.EDPFactory;
import de.abas.ceks.jedp.EDPLockBehavior;
import de.abas.ceks.jedp.EDPQuery;
import de.abas.ceks.jedp.EDPSession;
import de.abas.ceks.jedp.InvalidQueryException;
import de.abas.ceks.jedp.InvalidRowOperationException;
import de.abas.ceks.jedp.InvalidSettingValueException;
import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterIcon;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configurationBeanClass named here is the type of the bean that getConfigurationBean returns.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(configurationBeanClass = AbasConfiguration.class, version = "1.0.0", displayName = "Abas ERP Connector", category = "ERP", description = "Connects X4 with abas ERP")
@AdapterIcon(icon16 = "/de/lanritro/adaptericons/AbasAdapter-16.png", 
icon24 = "/de/lanritro/adaptericons/AbasAdapter-24.png", 
icon32 = "/de/lanritro/adaptericons/AbasAdapter-32.png", 
icon48 = "/de/lanritro/adaptericons/AbasAdapter-48.png")
public class AbasAdapter implements Adapter {
  /**
   * Optional attribute on each request element that names the result elements for that request.
   * Without it, the names are Query_n, Info_n, insert_n or update_n, where n is the request's
   * 1-based position.
   */
  private static final String RESULT_TAG = "resulttag";

  private static final String UTF_8 = "UTF-8";

  private static final String RESULT_ELEMENT = "Result";

  /**
   * This instance's settings are used for a new session only when the engine context holds no
   * session holder yet.
   */
  private final AbasConfiguration config = new AbasConfiguration();
  
  /**
   * Reassigned on every connect call and then used by every operation and helper that follows.
   */
  private EDPSession session;
  
  /**
   * Must be set through init before an operation runs, because the error paths call methods on it.
   */
  private Status status;
  
  private static final Logger LOGGER = LoggerFactory.getLogger(AbasAdapter.class);

  @Override
  public void cleanup() throws AdapterException {
  }

  @Override
  public Object getConfigurationBean() {
    return config;
  }
  
  @Override
  public void init(Status newStatus, long timeout) throws AdapterException {
    // The timeout argument is ignored here; lock wait and timeout come from the configuration in
    // createSession.
    status = newStatus;
  }
  
  @AdapterOperation(name="Query")
  public X4Document doQuery(X4Document input) throws DocumentException {
    try {
      connect();
      Document queryDoc = input.getAsDocument();
      // A single EDPQuery object serves every Query element in turn, and each query's records are
      // read fully before the next query starts.
      EDPQuery query = session.createQuery();
      // QueryElemente suchen
      List<Element> queries = queryDoc.selectNodes("Abas/Query").stream().map(Element.class::cast).collect(Collectors.toList());
      Iterator<Element> queryIt = queries.iterator();
      Document resultDoc = DocumentFactory.getInstance().createDocument();
      Element resRoot = resultDoc.addElement(RESULT_ELEMENT);
      processQuery(query, queryIt, resRoot);
      return X4DocumentFactory.createX4Document(resultDoc, UTF_8, "text/xml");
    } catch (Exception e) {
      LogHelper.generalError(e);
      status.setError();
      return X4DocumentFactory.createX4Document(e.toString(), UTF_8, null);
    }
  }

private void processQuery(EDPQuery query, Iterator<Element> queryIt, Element resRoot) throws InvalidQueryException {
  // Example: the third Query without a resulttag attribute writes its records as Query_3 elements.
  int count = 0;
  while (queryIt.hasNext()) {
	count++;
    Element queryEl = queryIt.next();
    List<String> fieldList = buildAndStartQuery(query, queryEl);
    processQueryResult(query, resRoot, count, queryEl, fieldList);
  }
}

/**
 * Reads DatabaseGroup, the children of Fields, and Selection. If DatabaseGroup or Selection is
 * missing, getText is called on null and the NullPointerException ends the whole Query operation
 * in doQuery.
 */
private List<String> buildAndStartQuery(EDPQuery query, Element queryEl) throws InvalidQueryException {
  // Datenbank und Gruppe auslesen
  String databaseAndGroup = queryEl.selectSingleNode("DatabaseGroup").getText();
  // Spalten auslesen
  List<Element> fields = queryEl.selectNodes("Fields/*").stream().map(Element.class::cast).collect(Collectors.toList());
  List<String> fieldList = new ArrayList<String>();
  // Die Spaltennamen in String[] eintragen
  Iterator<Element> fieldIt = fields.iterator();
  while (fieldIt.hasNext()) {
    Element field = fieldIt.next();
    // Cuts off the first character, so a Fields child named _nummer asks for the column nummer.
    fieldList.add(field.getName().substring(1));
  }
  // Selection auslesen
  String selection = queryEl.selectSingleNode("Selection").getText();
  // The column array keeps the order of fieldList, and processQueryResult reads the values back in
  // that same order.
  query.startQuery(databaseAndGroup, "", selection, fieldList.toArray(new String[fieldList.size()]));
  return fieldList;
}

/**
 * Example: with the fields nummer and such, each record becomes
 * <Query_1><_nummer>…</_nummer><_such>…</_such></Query_1> directly under Result.
 */
private void processQueryResult(EDPQuery query, Element resRoot, int count, Element queryEl, List<String> fieldList) {
  String resulttag = queryEl.attributeValue(RESULT_TAG);
  if ((resulttag == null) || (resulttag.length() == 0)) {
    resulttag = "Query_" + count;
  }
  while (query.getNextRecord()) {
    Element recordEl = resRoot.addElement(resulttag);
    for (String field : fieldList) {
      // Each value is trimmed and then filtered down to characters that XML 1.0 allows, so the
      // text can be added to the document.
      String fieldValue = query.getField(field).trim();
      
      Element el = recordEl.addElement("_"+field);
      el.addText(XML10Support.filterToValidXmlString(fieldValue));
    }
  }
}
  
  @AdapterOperation(name="Info")
  public X4Document doInfo(X4Document input) throws DocumentException {
    try {
      connect();
      Document infoDoc = input.getAsDocument();
      // InfoElemente suchen
      List<Element> infos = infoDoc.selectNodes("Abas/Info").stream().map(Element.class::cast).collect(Collectors.toList());
      Iterator<Element> infoIt = infos.iterator();
      Document resultDoc = DocumentFactory.getInstance().createDocument();
      Element resRoot = resultDoc.addElement(RESULT_ELEMENT);
      processInfo(infoIt, resRoot);
      return X4DocumentFactory.createX4Document(resultDoc, UTF_8, "text/xml");
    } catch (Exception e) {
      LogHelper.generalError(e);
      status.setError();
      return X4DocumentFactory.createX4Document(e.toString(), UTF_8, null);
    }
  }

/**
 * Opens one editor for each Info element. A failure for one element is written as text under that
 * element's tag, the status is set to timeout exceeded, and the loop goes on with the next
 * element.
 */
private void processInfo(Iterator<Element> infoIt, Element resRoot) throws CantReadStatusError {
  EDPEditor editor = null;
  int count = 0;
  while (infoIt.hasNext()) {
	count++;
    Element infoEl = infoIt.next();
    String resulttag = infoEl.attributeValue(RESULT_TAG);
    if ((resulttag == null) || (resulttag.length() == 0)) {
      // Setzt die fortlaufende Nummer des/der Tags/Tages als Bezeichnung
      // fuer die Ergebnisse
      resulttag = "Info_" + count;
    }
    try {
      editor = session.createEditor();
      List<Element> tableFields = processInfoEdit(editor, infoEl); 
      // If the infosystem returns no rows, this Info element adds nothing to Result.
      if (editor.getRowCount() > 0) {
        processInfoResult(editor, resRoot, resulttag, tableFields);
      }
    } catch (Exception e) {
      status.setTimeoutExceed();
      resRoot.addElement(resulttag).addText(XML10Support.filterToValidXmlString(e.toString()));
    } finally {
      // The edit is always cancelled because Info only reads. A failure while cancelling is
      // recorded under the same tag, so one Info element can produce two error elements.
      try {
        editor.endEditCancel();
      } catch (Exception e) {
        status.setTimeoutExceed();
        resRoot.addElement(resulttag).addText(XML10Support.filterToValidXmlString(e.toString()));
      }
    }
  }
}

/**
 * Opens the Infosystem record given by Nummer in get mode and writes the HeaderFields values into
 * it. The TableFields list is returned so the caller can read the rows afterwards.
 */
private List<Element> processInfoEdit(EDPEditor editor, Element infoEl) throws CantBeginEditException,
    CantChangeFieldValException {
  // InfoElemente auslesen
  // Nummer
  String nummer = infoEl.selectSingleNode("Nummer").getText();
  // Kopfdaten
  List<Element> headerFields = infoEl.selectNodes("HeaderFields/*").stream().map(Element.class::cast).collect(Collectors.toList());
  // Tabellendaten
  List<Element> tableFields = infoEl.selectNodes("TableFields/*").stream().map(Element.class::cast).collect(Collectors.toList());
  // Header values can only be set once this edit is open, so this call must come before the loop
  // below.
  editor.beginEdit(EDPEditor.EDIT_GET, "Infosystem", "", EDPEditor.REFTYPE_REF, nummer);
  Iterator<Element> hfieldIt = headerFields.iterator();
  // Setzt die Werte fuer die Kopfdaten
  while (hfieldIt.hasNext()) {
    Element hfield = hfieldIt.next();
    editor.setFieldVal(hfield.getName().substring(1), hfield.getText());
  }
  return tableFields;
}

/**
 * The lookup uses the child name without its first character, but the output element keeps the
 * full request name. Example: a TableFields child _artikel reads the field artikel and writes an
 * _artikel element.
 */
private void processInfoResult(EDPEditor editor, Element resRoot, String resulttag, List<Element> tableFields) throws CantReadStatusError, CantReadFieldPropertyException {
  // Rows are numbered from 1 up to and including the row count, so 3 rows give rows 1, 2 and 3.
  for (int row = 1; row <= editor.getRowCount(); row++) {
    Element rowEl = resRoot.addElement(resulttag);
    Iterator<Element> tfieldIt = tableFields.iterator();
    // Liest die Daten aus der Tabelle aus
    while (tfieldIt.hasNext()) {
      Element tfield = tfieldIt.next();
      String fieldValue = editor.getFieldVal(row, tfield.getName().substring(1));
      Element el = rowEl.addElement(tfield.getName());
      el.addText(XML10Support.filterToValidXmlString(fieldValue));
    }
  }
}

  @AdapterOperation(name="Write")
  public X4Document doWrite(X4Document input) throws DocumentException {
    try {
      connect();
      Document writeDoc = input.getAsDocument();
      Document resultDoc = DocumentFactory.getInstance().createDocument();
      Element resRoot = resultDoc.addElement(RESULT_ELEMENT);
      // Takes every child of Abas, but only Update and Insert children lead to a write.
      List<Element> writes = writeDoc.selectNodes("Abas/*").stream().map(Element.class::cast).collect(Collectors.toList());
      Iterator<Element> writeIt = writes.iterator();
      processWrite(resRoot, writeIt);
      return X4DocumentFactory.createX4Document(resultDoc, UTF_8, "text/xml");
    } catch (Exception e) {
      LogHelper.generalError(e);
      status.setError();
      return X4DocumentFactory.createX4Document(e.toString(), UTF_8, null);
    }    
  }

private void processWrite(Element resRoot, Iterator<Element> writeIt) {
  int count = 0;
  while (writeIt.hasNext()) {
	// count includes every child. Example: an Insert that is the second child gets the default tag
	// insert_2.
	count++; 
    Element writeEl = writeIt.next();
    // Datenbank und Gruppe auslesen
    String database = writeEl.selectSingleNode("Database").getText();
    String group = writeEl.selectSingleNode("Group").getText();
    if ("Update".equals(writeEl.getName())) {
    	processWriteUpdate(resRoot, count, writeEl, database, group);
    } else if ("Insert".equals(writeEl.getName())) {
    	processWriteInsert(resRoot, count, writeEl, database, group);
    }
  }
}

/**
 * edit is true while a record editor is open. If the try block succeeds, the finally block saves
 * and writes "inserted". If the try block throws, the catch block cancels and clears edit, so the
 * finally block does not save.
 */
private void processWriteInsert(Element resRoot, int count, Element writeEl, String database, String group) {
  EDPEditor editor = null;
  boolean edit = false;
  String resulttag = writeEl.attributeValue(RESULT_TAG);
  if ((resulttag == null) || (resulttag.length() == 0)) {
    // Setzt die fortlaufende Nummer des/der Tags/Tages als Bezeichnung
    // fuer die Ergebnisse
    resulttag = "insert_" + count;
  }
  try {
    // Editor
    editor = session.createEditor();
    // Neuen Editor beginnen, der dann auch einen Datensatz anlegt.
    editor.beginEditNew(database,group);
    // edit is set only after beginEditNew succeeds, so a failed start skips both cancel and save.
    edit = true;
    setEditorHeaderFields(writeEl, editor);
    // true means every Row is inserted at its nr position.
    writeEditorTable(writeEl, editor, true);
  } catch (Exception e) {
    if (edit) {
      editor.endEditCancel();
      edit = false;
    }
    status.setTimeoutExceed();
    resRoot.addElement(resulttag).addText(XML10Support.filterToValidXmlString(e.toString()));
  } finally {
    try {
      if (edit) {
        // The save sits in finally, but edit is still true here only when the try block finished
        // without an exception.
        editor.endEditSave();
        edit = false;
        resRoot.addElement(resulttag).addText("inserted");
      }
    } catch (Exception e) {
      if (edit) {
        // If the save fails, edit is still true because it is cleared only after a successful
        // save, so the open edit is cancelled here.
        editor.endEditCancel();
        edit = false;
      }
      status.setTimeoutExceed();
      resRoot.addElement(resulttag).addText(XML10Support.filterToValidXmlString(e.toString()));
    }
  }
}

/**
 * HeaderFields children are written in document order, each one to the field whose name is the
 * child name without its first character.
 */
private void setEditorHeaderFields(Element writeEl, EDPEditor editor) throws CantChangeFieldValException {
  List<Element> headerFields = writeEl.selectNodes("HeaderFields/*").stream().map(Element.class::cast).collect(Collectors.toList());
  if (headerFields != null) {
    Iterator<Element> hfieldIt = headerFields.iterator();
    // Wenn es Header Felder gibt...
    while (hfieldIt.hasNext()) {
      Element hfield = hfieldIt.next();
      // Die Namen muessen ohne _ angegeben werden (z.B. "order_desc")
      editor.setFieldVal(hfield.getName().substring(1), hfield.getText());
    }
  }
}

/**
 * Follows the same open, save or cancel pattern as processWriteInsert, but it opens an existing
 * record by Nummer in update mode. Because Nummer is read inside the try block, a missing Nummer
 * becomes error text for this request only.
 */
private void processWriteUpdate(Element resRoot, int count, Element writeEl, String database, String group) {
  EDPEditor editor = null;
  boolean edit = false;
  String resulttag = writeEl.attributeValue(RESULT_TAG);
  if ((resulttag == null) || (resulttag.length() == 0)) {
    // Setzt die fortlaufende Nummer des/der Tags/Tages als Bezeichnung
    // fuer die Ergebnisse
    resulttag = "update_" + count;
  }
  try {
    // Editor
    editor = session.createEditor();
    // Nummer des Datensatzes auslesen
    // Update
    String nummer = writeEl.selectSingleNode("Nummer").getText();
    editor.beginEdit(EDPEditor.EDIT_UPDATE, database, group, EDPEditor.REFTYPE_NUMSW, nummer);
    edit = true;
    setEditorHeaderFields(writeEl, editor);
    // false means a row is inserted only when it has new="true"; any other row updates the
    // existing row at its nr.
    writeEditorTable(writeEl, editor, false);
  } catch (Exception e) {
    if (edit) {
      editor.endEditCancel();
      edit = false;
    }
    status.setTimeoutExceed();
    resRoot.addElement(resulttag).addText(XML10Support.filterToValidXmlString(e.toString()));
  } finally {
    try {
      if (edit) {
        editor.endEditSave();
        edit = false;
        resRoot.addElement(resulttag).addText("updated");
      }
    } catch (Exception e) {
      if (edit) {
        editor.endEditCancel();
        edit = false;
      }
      status.setTimeoutExceed();
      resRoot.addElement(resulttag).addText(XML10Support.filterToValidXmlString(e.toString()));
    }
  }
}

/**
 * The nr attribute is parsed as an int, so a missing or non-numeric nr throws
 * NumberFormatException, which the caller records as this request's error. Example: in an update,
 * Row nr="2" new="true" inserts row 2 and then sets its fields.
 */
private void writeEditorTable(Element writeEl, EDPEditor editor, boolean insertRow) throws InvalidRowOperationException,
    CantChangeFieldValException {
  Element tableEl = (Element) writeEl.selectSingleNode("Table");
  if (tableEl != null) { // Wenn es Tabellendaten gibt...
    List<Element> rows = tableEl.selectNodes("Row").stream().map(Element.class::cast).collect(Collectors.toList());
    Iterator<Element> rowIt = rows.iterator();
    while (rowIt.hasNext()) {
      Element row = rowIt.next();
      String rowNum = row.attributeValue("nr");
      if (insertRow || isNewRow(row)) {
        editor.insertRow(Integer.parseInt(rowNum));
      }
      // TableFields (Tabellenfelder) auslesen
      List<Element> tableFields = row.selectNodes("TableFields/*").stream().map(Element.class::cast).collect(Collectors.toList());
      Iterator<Element> tfieldIt = tableFields.iterator();
      while (tfieldIt.hasNext()) {
        Element tfield = tfieldIt.next();
        // Die Namen muessen ohne _ angegeben werden 
        editor.setFieldVal(Integer.parseInt(rowNum), tfield.getName().substring(1), tfield.getText());
      }
    }
  }
}

/**
 * Returns true only for a new attribute that reads "true" in any letter case; a missing attribute
 * or any other value gives false.
 */
private boolean isNewRow(Element row) {
  String newRow = row.attributeValue("new");
  return (newRow != null) && (Boolean.parseBoolean(newRow));
}
  
/**
 * The holder is kept in the engine context under the key "AbasSession". The first call opens a
 * session from this instance's config and stores it there, and later calls reuse the stored
 * session. If the stored session is null, a new session is opened from the holder's configuration
 * instead.
 */
private void connect() throws CantBeginSessionException, InvalidSettingValueException {
  EngineContext context = ProcessContext.getEngineContext();
  // If another kind of object sits under this key, the cast throws ClassCastException.
  AbasSessionHolder holder = (AbasSessionHolder) context.getObject("AbasSession");
  if (holder == null) {
    session = createSession(config);
    holder = new AbasSessionHolder(session, config);
    context.setObject("AbasSession", holder);
    LOGGER.info("Connect success");
  } else {
    session = holder.getSession();
    if (session == null) {
      session = createSession(holder.getConfiguration());
    }
  }
}

/**
 * Builds the connection from host, EDP port, mandant, app name and password, then creates a
 * session for the configured EDP version. The session is begun before the modes are set. Free text
 * fields are read as text, and lock behavior uses the configured wait and timeout.
 */
private EDPSession createSession(AbasConfiguration c) throws CantBeginSessionException, InvalidSettingValueException {
  EDPConnectionProperties connectionProperties = new EDPConnectionProperties(c.getHost(), c.getEdpPort(),c.getMandant(),c.getAppName());
  EDPCredentialsProvider credentialsProvider = new DefaultEDPCredentialsProvider(c.getPassword());
  EDPSession s = EDPFactory.createEDPSession(c.getEdpVersion());
  s.beginSession(connectionProperties,credentialsProvider);
  s.setDateMode(1);
  s.setFTMode(EDPFTextMode.FTEXTMODE_TEXT_ALL);
  s.setLockBehavior(new EDPLockBehavior(c.getWait(),c.getTimeout()));
  return s;
}

}
