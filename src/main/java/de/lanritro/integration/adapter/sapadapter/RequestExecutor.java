/*
 * Runs BAPI calls and IDoc sends against SAP through JCo for one XML request document. The
 * constructor reads x4 properties to choose between a pooled and a direct connection, and whether
 * one connection is shared across a transaction through the engine context. It then obtains the
 * client and the function and IDoc repositories. execute handles every bapicall element, then
 * every X4IDoc element, and appends a result for each under an X4SAP root. At its end, execute
 * releases or disconnects the connection unless a transaction keeps it. The constructor therefore
 * sets up all the state that execute and its helpers read.
 */
package de.lanritro.integration.adapter.sapadapter;

import com.sap.mw.idoc.IDoc;
import com.sap.mw.idoc.jco.JCoIDoc;
import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.logging.i18n.ResourceBundle;
import de.lanritro.integration.util.XML10Support;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestExecutor {

    private static final Logger LOGGER = LoggerFactory
        .getLogger(RequestExecutor.class);
    private static final ResourceBundle BUNDLE =
        ResourceBundle.getInstance("de/lanritro/integration/general_bundle");

    /**
     * Set from x4.connectionPoolUID only when pooling is on. It is the name passed to
     * ConnectionPoolManager for the pool and for both cached repositories.
     */
    private String poolName = "";
    
    private boolean usePool = false;

    private boolean useTransaction = false;
    private String transactionID = "";
    /**
     * Stored in the engine context under connectionName. Later executors with the same
     * transactionID find it there and reuse its connection instead of opening a new one.
     */
    SAPConnectionHolder connectionHolder = null;
    EngineContext context = null;
    String connectionName = "";
    

    private final Properties myProperties;
    private JCO.Client myConnection;
    private JCO.Repository myRepository;
    private IDoc.Repository myIdocRep;

    public RequestExecutor(Properties properties) {
        myProperties = properties; 
        
        try 
        {
            // A missing property makes trim throw, and the catch then leaves pooling off. Only the
            // text TRUE, in any letter case, turns pooling on.
            if (properties.getProperty("x4.connectionPoolEnabled").trim().equalsIgnoreCase("TRUE"))
                    usePool = true;
            else
                usePool = false;
        }
        catch ( Exception e )
        {
            usePool = false;
        }
        
        LOGGER.debug("Request executor - running with connection pool: " + usePool);
        
        try
        {
            if (properties.getProperty("x4.transactionEnabled").trim().equalsIgnoreCase("TRUE")) {
                useTransaction = true;
                // transactionID is read only when transactions are on. If it is missing, the key
                // becomes SAPClient_null, so every such transaction would share one connection.
                transactionID = properties.getProperty("x4.transactionID");
            }
            else 
                useTransaction = false;
        }
        catch (Exception e) {
            useTransaction = false;
        }
        LOGGER.debug("Request executor - running in transaction: " + useTransaction);
        

        if (usePool) 
        {
            poolName = properties.getProperty("x4.connectionPoolUID");
            
            int poolSize;
            try 
            {
                // A missing or non-numeric x4.connectionPoolMax falls back to a pool of 10
                // connections.
                poolSize = Integer.parseInt(properties.getProperty("x4.connectionPoolMax"));
            }catch (Exception e) {
                poolSize=10;
            }
            
            JCO.Pool pool = ConnectionPoolManager.getPool(poolName, properties, poolSize);
            
            if ( pool == null ) {
                LOGGER.warn("connection pool is null !");
            }
            else 
            {
                try {
                    // Both timeouts are optional and share one empty catch. If
                    // x4.connectionPoolTimeout is missing, trim throws and the check-period
                    // setting is skipped too, even when that property is present.
                    if (properties.getProperty("x4.connectionPoolTimeout").trim().length() > 0) {
                        pool.setConnectionTimeout(Integer.parseInt(properties.getProperty("x4.connectionPoolTimeout")));
                    }
                    if (properties.getProperty("x4.connectionPoolTimeoutCheck").trim().length() > 0) {
                        pool.setTimeoutCheckPeriod(Integer.parseInt(properties.getProperty("x4.connectionPoolTimeoutCheck")));
                    }
                    
                }
                catch (Exception e){}
            }

            long stime = System.currentTimeMillis();
            // The first executor for a transactionID borrows a pool client and parks it in the
            // engine context. Later executors for that ID reuse the same client, and execute never
            // releases a transactional connection.
            if ( useTransaction ) {
                this.context = ProcessContext.getEngineContext();
                connectionName = "SAPClient_" + transactionID;
                LOGGER.debug("using transactionID: " + transactionID);  
                connectionHolder = (SAPConnectionHolder) context.getObject(connectionName);
                
                if ( connectionHolder != null ) 
                {
                    myConnection = connectionHolder.getMyConnection();
                    LOGGER.debug("using pooled connection: " + connectionName);  
                }
                else 
                {
                    myConnection = ConnectionPoolManager.getClient(poolName, properties, poolSize);
                    connectionHolder = new SAPConnectionHolder(myConnection, usePool);
                    context.setObject(connectionName, connectionHolder);
                    LOGGER.debug("created pooled connection: " + connectionName);  

                }
            }
            else
                myConnection = ConnectionPoolManager.getClient(poolName, properties, poolSize);
            
            // Both repositories are cached per pool name, so they are built from a borrowed client
            // only by the first executor that uses that name.
            myRepository = ConnectionPoolManager.getRepository(poolName, properties, poolSize);
            myIdocRep = ConnectionPoolManager.getIDocRepository(poolName, properties, poolSize);
            LOGGER.debug("SAP pool connection time: " + (System.currentTimeMillis() - stime) + " ms.");

        } 
        else 
        {
            long stime = System.currentTimeMillis();

            // Without a pool, each executor opens and connects its own client, unless a holder
            // stored for the same transactionID already supplies one.
            if ( useTransaction ) {
                this.context = ProcessContext.getEngineContext();
                connectionName = "SAPClient_" + transactionID;
                LOGGER.debug("using transactionID: " + transactionID);  
                connectionHolder = (SAPConnectionHolder) context.getObject(connectionName);
                
                if ( connectionHolder != null ) 
                {
                    myConnection = connectionHolder.getMyConnection();
                    LOGGER.debug("using connection: " + connectionName);  

                }
                else 
                {
                     myConnection = JCO.createClient(myProperties);
                     myConnection.connect();
                     connectionHolder = new SAPConnectionHolder(myConnection, usePool);
                     if ( useTransaction )
                         context.setObject(connectionName, connectionHolder);
                     LOGGER.debug("created connection: " + connectionName);  
                    
                }
            }
            else
            {
                myConnection = JCO.createClient(myProperties);
                myConnection.connect();
            }
            
            // Without a pool, the repositories are rebuilt from this executor's connection on
            // every construction.
            myRepository = new JCO.Repository("X4SAP", myConnection);
            myIdocRep = JCoIDoc.createRepository("X4SAP", myConnection);
            LOGGER.debug("SAP no pool connection time: " + (System.currentTimeMillis() - stime) + " ms.");

        }
    }

    public Document execute(Document inputDocument) throws SAPException,
        Exception
    {
        // Results keep the input order within each kind. All bapicall results come first, then all
        // IDocSend results, whatever order the elements had in the input.
        Document returnRoot = DOM4jUtils.createDocumentWithRootElement("X4SAP");
        try {
            Element root = inputDocument.getRootElement();

            for (Element element : DOM4jUtils.elements(root, "bapicall")) {
                executeBAPICall(element, returnRoot);
            }

            for (Element element : DOM4jUtils.elements(root, "X4IDoc")) {
                executeIDoc(element, returnRoot);
            }
        }
        catch (com.sap.mw.jco.JCO.Exception e) {
            LogHelper.generalError(e);
            throw new SAPException(e);
        }
        catch (IDoc.Exception e) {
            LogHelper.generalError(e);
            throw new SAPException(e);
        }
        catch (java.io.IOException e) {
            LogHelper.generalError(e);
            throw new SAPException(e);
        }
        catch (Exception e) {
            LogHelper.generalError(e);
            throw new SAPException(e);
        }
        finally {
            // Runs on success and on failure. A connection outside a transaction is disconnected
            // if it was opened directly, or handed back to its pool if pooled. A transactional
            // connection stays open for later executors with the same ID.
            long stime = System.currentTimeMillis();
            if (myConnection != null && !useTransaction ) {
                if ( !usePool ) {
                    myConnection.disconnect();
                }
                else
                    JCO.releaseClient(myConnection);
            }
            LOGGER.debug("SAP connection release time: " + (System.currentTimeMillis() - stime) + " ms.");

        }
        
        return returnRoot;
    }

    private void executeIDoc(Element idocElement, Document returnRoot)
        throws Exception
    {
        // The type attribute is the default IDoc type. Non-blank X4Mandatory/X4IDocType text
        // overrides it, and a non-blank X4IDocExtension selects the extended type variant of
        // createDocument.
        String idocName = idocElement.attributeValue("type");
        String idocExtension = null;
        
        // Get an idoc with the provided BasicType /MessageType combination
        
        Node n = idocElement.selectSingleNode("X4Mandatory/X4IDocType");
        if (n != null && n.getText() != null
                && n.getText().trim().length() != 0)
            idocName = n.getText();
        
        n = idocElement.selectSingleNode("X4Mandatory/X4IDocExtension");
        if (n != null && n.getText() != null
                && n.getText().trim().length() != 0)
            idocExtension = n.getText();
        
        
        // Reached only when neither the type attribute nor X4IDocType supplies a name.
        if ( idocName == null ) {
            LOGGER.error(MessageFormat
                     .format(BUNDLE.getString("sapadapter_unable_create_idoc"),
                             "NULL"));
            
            throw new Exception ("No IDoc");
        }

        IDoc.Document idoc;
        
        if ( idocExtension != null)
            idoc = JCoIDoc.createDocument(myIdocRep, idocName, idocExtension);
        else
            idoc = JCoIDoc.createDocument(myIdocRep, idocName);

        IDoc.Segment segment = idoc.getRootSegment();

        LOGGER.debug("execute IDoc with " + idocElement.getPath());

        List<Node> list = DOM4jUtils.selectNodes(idocElement, "X4Structure/*/IDOC/*");
        Iterator<Node> iterator = list.iterator();
        while (iterator.hasNext()) {
            Element element = (Element) iterator.next();
            parseIDocElement(segment.addChild(element.getName()), element);
        }

        // Read mandatory Header Tags
        for (Node element : DOM4jUtils.selectNodes(idocElement,
                                                     "X4Mandatory/X4MsgType/*"))
        {
            // When several message type children exist, each overwrites the previous one, so the
            // last child wins.
            idoc.setMessageType(element.getText());
        }

        // Each control-record value below is set only when its node has non-blank text; otherwise
        // this method leaves that field untouched. The text is passed as is, without trimming.
        n = idocElement.selectSingleNode("X4Mandatory/X4RecipientPartnerType");
        if (n != null && n.getText() != null
                && n.getText().trim().length() != 0)
            idoc.setRecipientPartnerType(n.getText());
        

        n = idocElement.selectSingleNode("X4Mandatory/X4RecipientPartnerNumber");
        if (n != null && n.getText() != null
                && n.getText().trim().length() != 0)
            idoc.setRecipientPartnerNumber(n.getText());

        n = idocElement.selectSingleNode("X4Mandatory/X4SenderPort");
        if (n != null && n.getText() != null
                && n.getText().trim().length() != 0)
            idoc.setSenderPort(n.getText());

        n = idocElement.selectSingleNode("X4Mandatory/X4SenderPartnerType");
        if (n != null && n.getText() != null
                && n.getText().trim().length() != 0)
            idoc.setSenderPartnerType(n.getText());

        n = idocElement
            .selectSingleNode("X4Mandatory/X4SenderPartnerNumber");
        if (n != null && n.getText() != null
                && n.getText().trim().length() != 0)
            idoc.setSenderPartnerNumber(n.getText());

        n = idocElement.selectSingleNode("X4Mandatory/X4RecipientPort");
        if (n != null && n.getText() != null
                && n.getText().trim().length() != 0)
            idoc.setRecipientPort(n.getText());

        n = idocElement
            .selectSingleNode("X4Mandatory/X4RecipientPartnerFunction");
        if (n != null && n.getText() != null
                && n.getText().trim().length() != 0)
            idoc.setRecipientPartnerFunction(n.getText());

        n = idocElement
            .selectSingleNode("X4Mandatory/X4SenderPartnerFunction");
        if (n != null && n.getText() != null
                && n.getText().trim().length() != 0)
            idoc.setSenderPartnerFunction(n.getText());

        n = idocElement.selectSingleNode("X4Mandatory/MessageCode");
        if (n != null && n.getText() != null
                && n.getText().trim().length() != 0)
            idoc.setMessageCode(n.getText());

        n = idocElement.selectSingleNode("X4Mandatory/MessageFunction");
        if (n != null && n.getText() != null
                && n.getText().trim().length() != 0)
            idoc.setMessageFunction(n.getText());

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(idoc.toXML());
        }

        // The syntax check runs only when X4IDocSyntaxStrict is present and Boolean.parseBoolean
        // reads true, in any letter case. A failure aborts before anything is sent.
        n = idocElement.selectSingleNode("X4Mandatory/X4IDocSyntaxStrict");
        if (n != null) {
            if (Boolean.parseBoolean(n.getText())) {
                try {
                    idoc.checkSyntax();
                }
                catch (IDoc.Exception ex) {
                    LOGGER.error(MessageFormat.format(BUNDLE
                        .getString("sapadapter_idoc_format_error"), idocName,
                                                      ex.getMessage()), ex);
                    throw new Exception("Syntax error IDoc: " + idocName, ex);
                }
            }
        }

        // The TID is created before the send and confirmed only after send returns. A failing send
        // throws before confirmTID and leaves the TID unconfirmed.
        String tid = myConnection.createTID();
        myConnection.send(idoc, tid);
        myConnection.confirmTID(tid);
        
        // Adds an IDocSend element with name and tid attributes, so the caller can match each sent
        // IDoc to its TID.
        Element ret = returnRoot.getRootElement().addElement("IDocSend");
        ret.addAttribute("name", idocName);
        ret.addAttribute("tid", tid);
    }

    /**
     * Recursively maps XML children onto a segment. A child with non-blank text becomes a field. A
     * child marked empty="true" with no text becomes an empty-string field. Any other child with
     * content, such as nested elements, becomes a nested segment of the same name and is parsed
     * the same way. Children with no content and no empty flag are skipped.
     */
    private void parseIDocElement(IDoc.Segment segment, Element elementRoot) {

        List<Element> childs = DOM4jUtils.elements(elementRoot);

        for (Element element : childs) {
            if (element.hasContent()
                    || Boolean.valueOf(element.attributeValue("empty"))) {
                // we have a field
                String text = element.getText();
                if (text != null && text.trim().length() > 0)
                    segment.setField(element.getName(), text);
                else {
                    if (Boolean.valueOf(element.attributeValue("empty")))
                        segment.setField(element.getName(), "");
                    else
                        parseIDocElement(segment.addChild(element.getName()),
                                         element);
                }
            }
        }
    }

    private void executeBAPICall(Element bapiElement, Document returnRoot)
        throws IOException, Exception
    {
        long bcstime= System.currentTimeMillis();
        String bapiName;
        try {
            // A missing name attribute makes selectSingleNode return null. The getValue call then
            // throws, and that failure is reported as Bapi name not set.
            bapiName =
                    ((Attribute) bapiElement.selectSingleNode("@name"))
                        .getValue();
        }
        catch (Exception e) {
            throw new Exception("Bapi name not set!", e);
        }
        String callId = bapiElement.attributeValue("id");

        long bstime= System.currentTimeMillis();
        // Only the first child element of input and of table is used. Its serialized XML is handed
        // to the matching parameter list's fromXML.
        Node inputElement = bapiElement.selectSingleNode("input/*");
        Node tableElement = bapiElement.selectSingleNode("table/*");
        LOGGER.debug("Select nodes time: " + (System.currentTimeMillis() - bstime) + " ms.");

        // function
        JCO.Function function = null;
        try {
             bstime= System.currentTimeMillis();
            // The function name is upper-cased for the lookup, so the casing of the bapicall name
            // attribute does not matter.
            IFunctionTemplate ft = myRepository.getFunctionTemplate(bapiName.toUpperCase());
            function = ft.getFunction();
            LOGGER.debug("Get function: " + (System.currentTimeMillis() - bstime) + " ms.");

        }
        catch (Exception e) {
            throw new Exception(BUNDLE
                .getString("sapadapter_unable_create_function")
                + ": " + bapiName, e);
        }

        if (inputElement != null) {
             bstime= System.currentTimeMillis();
            function.getImportParameterList().fromXML(inputElement.asXML());
            LOGGER.debug("Fill function with input: " + (System.currentTimeMillis() - bstime) + " ms.");
        }

        if (tableElement != null) {
            bstime= System.currentTimeMillis();
            function.getTableParameterList().fromXML(tableElement.asXML());
            LOGGER.debug("Fill function with input: " + (System.currentTimeMillis() - bstime) + " ms.");
        }
        
        long stime = System.currentTimeMillis();
        // Runs the function on this executor's connection, filling its export and table parameter
        // lists with SAP's results.
        myConnection.execute(function);
        LOGGER.debug("SAP execution time: " + (System.currentTimeMillis() - stime) + " ms.");


        bstime= System.currentTimeMillis();
        // The result is assembled as a string. It holds the escaped name and optional id, then an
        // output element with the export parameters. An empty output element appears when the
        // function has none. A table element follows with the table parameters as they stand after
        // the call, including rows sent as input.
        String sdoc = "<bapicall name=\"" + escapeAttribute(bapiName) + "\"";

        if (callId != null)

            sdoc += " id=\"" + escapeAttribute(callId) + "\"";

        sdoc += ">";

        if (function.getExportParameterList() != null)
            sdoc +=
                    "<output>" + function.getExportParameterList().toXML()
                            + "</output>";
        else
            sdoc += "<output/>";

        if (function.getTableParameterList() != null)
            sdoc +=
                    "<table>" + function.getTableParameterList().toXML()
                            + "</table>";
        else
            sdoc += "<table/>";
        sdoc += "</bapicall>";
        // Filter characters that are not valid in XML
        sdoc = XML10Support.filterToValidXmlString(sdoc);
        // The string is parsed back into a document so its root element can be moved under the
        // shared X4SAP root.
        Document bapicall = DOM4jUtils.parseText(sdoc);

        returnRoot.getRootElement().add(bapicall.getRootElement());
        LOGGER.debug("Create result time: " + (System.currentTimeMillis() - bstime) + " ms.");
        LOGGER.debug("BAPIexection  time: " + (System.currentTimeMillis() - bcstime) + " ms.");

    }

    // escape a value for use inside a double-quoted XML attribute
    private static String escapeAttribute(String value) {
        // Replaces ampersand first, so the ampersands inside the later entities are not escaped
        // again. For example, a<b&"c becomes a&lt;b&amp;&quot;c.
        return value.replace("&", "&amp;").replace("<", "&lt;")
            .replace("\"", "&quot;");
    }

}
