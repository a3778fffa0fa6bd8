/*
 * Runs an XML request document against a JCo destination. Each "bapicall" element becomes a
 * function call, and its result is appended under an "X4SAP" root. Each "X4IDoc" element is then
 * built into an IDoc and sent with its own transaction ID. The static block registers the
 * destination data provider and a session reference provider before any instance exists. The
 * constructor reads the destination name and transaction settings, seeds the process context with
 * a SessionReference when transactions are on, and registers the destination properties if they
 * are unknown. execute may begin a stateful JCo context before any call.
 */
package de.lanritro.integration.adapter.sapjco3;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocException;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;

import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.performance.NanoTimer;
import de.lanritro.integration.util.sap.SAPDestinationDataProvider;
import de.lanritro.integration.util.sap.SAPUtils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestExecutor implements Serializable {
  private static final long serialVersionUID = 732380376528266795L;
  private static final Logger LOGGER = LoggerFactory.getLogger(RequestExecutor.class);
  private static final ResourceBundle BUNDLE = ResourceBundle.getInstance("de/lanritro/integration/general_bundle");
  /**
   * Process context key shared with JCO3SessionRefProvider, which reads the reference stored here.
   */
  public static final String CURRENT_SESSION_REF = "currentJCoSessionRef";
  private String destinationName = null;
  /**
   * Passed unchanged to SAPUtils.createBapiCallDocument when results are rendered.
   */
  private final boolean replaceEscapedControlCharacters;

  public String getDestinationName() {
    return destinationName;
  }

  private boolean useTransaction = false;
  /**
   * Stays "" unless transactions are enabled; when enabled but the property is absent, getProperty
   * makes it null.
   */
  private String transactionID = "";
  private static SAPDestinationDataProvider dataProvider = SAPDestinationDataProvider.PROVIDER;

  static {
    // JCo holds a single destination data provider, so it is registered only when none is present.
    if (!Environment.isDestinationDataProviderRegistered()) {
      Environment.registerDestinationDataProvider(dataProvider);
    }
    // Runs once per class load; the session provider is registered without a prior check.
    Environment.registerSessionReferenceProvider(new JCO3SessionRefProvider());
  }

  public RequestExecutor(final Properties properties, final boolean replaceEscapedControlCharacters) {
    this.replaceEscapedControlCharacters = replaceEscapedControlCharacters;
    if (LOGGER.isDebugEnabled()) {
      // mask the password before logging
      Properties loggable = new Properties();
      // Copies into a separate Properties so that masking the password leaves the caller's object
      // untouched.
      loggable.putAll(properties);
      if (loggable.containsKey("jco.client.passwd")) {
        loggable.setProperty("jco.client.passwd", "****");
      }
      LOGGER.debug("properties: " + loggable.toString());
    }
    // This name is the key for both the data provider and JCoDestinationManager lookups.
    destinationName = properties.getProperty(Configuration.X4_SAPADAPTER_PROP_URL_PROPNAME);
    useTransaction = Boolean.parseBoolean(properties.getProperty(Configuration.X4_SAP_TRANSACTION_ENABLED));
    if (useTransaction) {
      transactionID = properties.getProperty(Configuration.X4_SAP_TRANSACTION_ID);
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Request executor - running in transaction: " + useTransaction + " with transaction id " + transactionID);
    }
    // An existing reference is kept, so later executors in the same process context reuse the
    // first session and transaction ID even if their own ID differs.
    if (useTransaction && ProcessContext.get(CURRENT_SESSION_REF) == null) {
      SessionReference sessionRef = new SessionReference(transactionID, getDestinationName());
      ProcessContext.set(CURRENT_SESSION_REF, sessionRef);
    }
    // Properties already stored under this name are not replaced, so a later executor passing
    // different properties for the same name still gets the first set.
    if (dataProvider.getDestinationProperties(getDestinationName()) == null) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Destination: \"" + getDestinationName() + "\" is not present. Adding to DestinationProvider.");
      }
      dataProvider.setDestinationProperties(getDestinationName(), properties);
    }
  }

  JCoFunction getFunction(final String name) throws JCoException {
    JCoDestination x4Dest = JCoDestinationManager.getDestination(getDestinationName());

    // Names are upper-cased before lookup, as in executeBAPICall.
    return x4Dest.getRepository().getFunction(name.toUpperCase());
  }

  public Document execute(final Document inputDocument) throws Exception {
    Document returnRoot = DOM4jUtils.createDocumentWithRootElement("X4SAP");

    if (useTransaction) {
      // Must run before any call so that all calls of this document share one stateful session.
      startTxContext();
    }

    try {
      // All bapicall elements run before any X4IDoc element, whatever their order in the input.
      List<Element> bapiList = DOM4jUtils.elements(inputDocument.getRootElement(), "bapicall");
      for (Element element : bapiList) {
        executeBAPICall(element, returnRoot);
      }

      List<Element> elementList = DOM4jUtils.elements(inputDocument.getRootElement(), "X4IDoc");
      for (Element element : elementList) {
        executeIDoc(element, returnRoot);
      }
      return returnRoot;
    }
    catch (Exception e) {
      LogHelper.generalError(e);
      // The first failure stops processing and discards returnRoot; calls and IDocs already sent
      // are not undone here.
      throw new SAPException(e);
    }
  }

  private void executeIDoc(final Element idocElement, final Document returnRoot) throws Exception {
    // -- determine IDoc type and extension
    String idocName = idocElement.attributeValue("type");
    String idocExtension = null;


    // Non-blank text in X4Mandatory/X4IDocType overrides the "type" attribute; blank or
    // whitespace-only text falls back to it.
    Node n = idocElement.selectSingleNode("X4Mandatory/X4IDocType");
    if (n != null && n.getText() != null && n.getText().trim().length() != 0) {
      idocName = n.getText();
    }
    n = idocElement.selectSingleNode("X4Mandatory/X4IDocExtension");
    if (n != null && n.getText() != null && n.getText().trim().length() != 0) {
      idocExtension = n.getText();
    }

    // Null only when the attribute is missing and no override text was found.
    if (idocName == null) {
      LOGGER.error(MessageFormat.format(BUNDLE.getString("sapadapter_unable_create_idoc"), "NULL"));
      throw new Exception("No IDoc");
    }
    JCoDestination dest = JCoDestinationManager.getDestination(getDestinationName());
    // Create the iDoc
    IDocFactory iDocFactory = JCoIDoc.getIDocFactory();
    IDocDocument idoc;
    if (idocExtension != null) {
      idoc = iDocFactory.createIDocDocument(JCoIDoc.getIDocRepository(dest), idocName, idocExtension);
    }
    else {
      idoc = iDocFactory.createIDocDocument(JCoIDoc.getIDocRepository(dest), idocName);
    }

    // Get the root node of the iDoc
    IDocSegment segment = idoc.getRootSegment();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("execute IDoc with " + idocElement.getPath());
    }

    // Each child of an IDOC element under X4Structure becomes a direct child segment of the IDoc
    // root.
    List<Node> list = DOM4jUtils.selectNodes(idocElement, "X4Structure/*/IDOC/*");
    for (Node element : list) {
      parseIDocElement(segment.addChild(element.getName()), element);
    }

    // Header fields are applied after the segments are built.
    for (IDocHeaderFields field : IDocHeaderFields.values())
      field.execute(idocElement, idoc);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(iDocFactory.getIDocXMLProcessor().render(idoc, "UTF-8"));
    }

    n = idocElement.selectSingleNode("X4Mandatory/X4IDocSyntaxStrict");
    // The syntax check runs only when the element text parses as true (case-insensitive);
    // otherwise the IDoc is sent unchecked.
    if (n != null && Boolean.parseBoolean(n.getText())) {
      try {
        idoc.checkSyntax();
      }
      catch (IDocException ex) {
        LOGGER.error(MessageFormat.format(BUNDLE.getString("sapadapter_idoc_format_error"), idocName, ex.getMessage()), ex);
        throw new Exception("Syntax error IDoc: " + idocName, ex);
      }
    }

    // A new TID is created for each IDoc. It is confirmed only after send returns; if send throws,
    // confirmTID is skipped.
    String tid = dest.createTID();
    JCoIDoc.send(idoc, '0', dest, tid);

    dest.confirmTID(tid);
  }

  private void parseIDocElement(final IDocSegment segment, final Node elementRoot) throws IDocException {
    for (Node element : DOM4jUtils.selectNodes(elementRoot, "*")) {
      // Elements with no content are skipped unless they carry empty="true".
      if (!element.hasContent() && !Boolean.parseBoolean(((Element) element).attributeValue("empty"))) {
        continue;
      }

      String text = element.getText();

      // Example: <MATNR>123</MATNR> sets MATNR to "123"; <MATNR empty="true"/> sets it to ""; an
      // element holding only child elements has whitespace-only text, so it becomes a child
      // segment filled recursively.
      if (text != null && text.trim().length() > 0) {
        segment.setValue(element.getName(), text);
      }
      else if (Boolean.parseBoolean(((Element) element).attributeValue("empty"))) {
        segment.setValue(element.getName(), "");
      }
      else {
        parseIDocElement(segment.addChild(element.getName()), element);
      }
    }
  }

  private void executeBAPICall(final Element bapiElement, final Document returnRoot) throws Exception {
    // Total time for execution of the bapicall
    NanoTimer total = new NanoTimer();
    total.start();
    long bcstime = System.currentTimeMillis();
    String bapiName;
    try {
      // A missing name attribute makes attribute() null; the resulting NullPointerException is
      // rewrapped with a clearer message.
      bapiName = bapiElement.attribute("name").getValue();
    }
    catch (Exception e) {
      throw new Exception("Bapi name not set!", e);
    }
    String callId = bapiElement.attributeValue("id");
    long bstime = System.currentTimeMillis();
    JCoDestination dest = JCoDestinationManager.getDestination(getDestinationName());
    JCoFunction function = dest.getRepository().getFunction(bapiName.toUpperCase());
    // End get function time
    total.pause();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Get function: " + (System.currentTimeMillis() - bstime) + " ms.");
    }
    total.resume();
    if (function == null) {
      throw new SAPException("Function " + bapiName.toUpperCase() + " not found on Destination " + getDestinationName());
    }

    // Start document selection time
    bstime = System.currentTimeMillis();
    Element inputElement = bapiElement.element("input");
    Element tableElement = bapiElement.element("table");
    // End document selection time
    total.pause();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Select nodes time: " + (System.currentTimeMillis() - bstime) + " ms.");
    }
    total.resume();

    if (inputElement != null) {
      // Start input import time
      bstime = System.currentTimeMillis();
      SAPUtils.readInputParametersFromXML(function.getImportParameterList(), inputElement);
      // End input import time
      total.pause();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Fill function with input: " + (System.currentTimeMillis() - bstime) + " ms.");
      }
      total.resume();
    }

    if (tableElement != null) {
      //Start table import time
      bstime = System.currentTimeMillis();
      SAPUtils.readTableParametersFromXML(function.getTableParameterList(), tableElement);
      //End table import time
      total.pause();
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Fill function with table: " + (System.currentTimeMillis() - bstime) + " ms.");
      }
      total.resume();
    }

    long stime = System.currentTimeMillis();
    // When startTxContext began a JCo context on this destination, every call runs in that same
    // session.
    function.execute(dest);
    total.pause();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("SAP execution time: " + (System.currentTimeMillis() - stime) + " ms.");
    }

    //Start result set creation time
    bstime = System.currentTimeMillis();
    total.resume();

    // The result document's root is detached first because dom4j refuses to add a node that still
    // has a parent.
    Document bapicall = SAPUtils.createBapiCallDocument(null, callId, function, replaceEscapedControlCharacters);
    Element resultRoot = bapicall.getRootElement();
    resultRoot.detach();

    returnRoot.getRootElement().add(resultRoot);
    total.stop();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Create result time: " + (System.currentTimeMillis() - bstime) + " ms.");
      LOGGER.debug("BAPIexection  time: " + (System.currentTimeMillis() - bcstime) + " ms.");
      LOGGER.debug("total time for execution: " + total.elapsedInMillis() + " ms.");
    }
    // End result set creation time
  }

  private void startTxContext() throws JCoException {
    JCoSessionReference ref = (JCoSessionReference) ProcessContext.get(RequestExecutor.CURRENT_SESSION_REF);

    if (ref != null) {
      // JCoContext.begin is called only when the reference's ID is not yet in the provider's map;
      // once stored there, later executors skip it.
      if (JCO3SessionRefProvider.getSession(ref.getID()) == null) {

        JCoContext.begin(JCoDestinationManager.getDestination(getDestinationName()));
      }
    }
    else
      throw new RuntimeException("FATAL: Attempt to start JCo session but no session reference present in process context.");
  }
}
