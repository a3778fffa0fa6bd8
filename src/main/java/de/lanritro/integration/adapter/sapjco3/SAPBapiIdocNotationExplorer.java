/*
 * Exposes SAP metadata browsing (BAPI tree and search, IDoc list, reading BAPIs and IDocs,
 * building empty BAPI and IDoc structures) as adapter operations on X4Document. init must run
 * first, because it stores the shared Status and builds the RequestExecutor that every SAP call
 * goes through. Fixed calls send a bundled XML request and reshape the reply with one stylesheet.
 * Mapped calls turn the input into a request with an InputMap stylesheet, execute it, then reshape
 * the reply with an OutputMap stylesheet. Caught failures are logged and set the status to error.
 */
package de.lanritro.integration.adapter.sapjco3;

import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.map.X4TransformerFactory;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.sap.SAPUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.InputStream;
import java.io.Serializable;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
public class SAPBapiIdocNotationExplorer implements Adapter, Serializable {

    private static final long serialVersionUID = -5361709946956147912L;
    private static final ClassLoader CLASS_LOADER = SAPBapiIdocNotationExplorer.class.getClassLoader();
    private static final Logger LOGGER = LoggerFactory.getLogger(SAPBapiIdocNotationExplorer.class);
    /**
     * Assigned only in init, so it is null until init has run.
     */
    private RequestExecutor reqExec;
    private final static String RESOURCE_BASE;

    static {
        // Builds the classpath folder of this class's package, e.g.
        // "de.lanritro.integration.adapter.sapjco3.SAPBapiIdocNotationExplorer" becomes
        // "de/lanritro/integration/adapter/sapjco3/", so resource names are resolved next to this
        // class.
        String path = SAPBapiIdocNotationExplorer.class.getName();
        path = path.substring(0, path.lastIndexOf('.') + 1);
        path = path.replace('.', '/');
        RESOURCE_BASE = path;
    }

    private final Configuration configuration = new Configuration();
    /**
     * Shared by all operations and helpers; each operation resets it to ok first so an earlier
     * error does not carry over.
     */
    private Status status;

    public void cleanup() throws AdapterException {
    }

    // Operations
    public X4Document doGetBapiTree(X4Document input) {
        status.setOk();
        // The input is ignored; the request comes entirely from BapiTree.xml and the reply is
        // shaped by BapiTree.xsl.
        return callSap("BapiTree");
    }

    public X4Document doSearchForBapis(X4Document input) {
        status.setOk();
        // Uses SearchBapisInputMap.xsl and SearchBapisOutputMap.xsl around the SAP call.
        return mappedSapCall(input, "SearchBapis");
    }

    public X4Document doGetIdocList(X4Document input) {
        status.setOk();
        return callSap("IdocList");
    }

    public X4Document doCreateEmptyIdoc(X4Document input) {
        status.setOk();
        return mappedSapCall(input, "EmptyIdoc");
    }

    public X4Document doNothing(X4Document input) {
        status.setOk();
        return input;
    }

    public X4Document doReadBapi(X4Document input) {
        status.setOk();
        return mappedSapCall(input, "ReadBapi");
    }

    public X4Document doReadIdoc(X4Document input) {
        status.setOk();
        return mappedSapCall(input, "ReadIdoc");
    }

    public X4Document doCreateEmptyBapi(X4Document input) {
        try {
            Document document = input.getAsDocument();
            // The input must have a root element named Bapiname whose text is the function name;
            // if it is absent, the resulting exception is caught below and yields the error
            // document.
            String strBAPIname = document.selectSingleNode("/Bapiname").getText();
            JCoFunction function = null;
            try {
                function = this.reqExec.getFunction(strBAPIname);
            } catch (JCoException e) {
                LogHelper.generalError(e);
                // Wrapped so the outer catch handles lookup failures the same way as any other
                // failure.
                throw new SAPException(e);
            }
            return X4DocumentFactory.createX4Document(SAPUtils.createBapiCallDocument(null, null, function,
                    this.configuration.isReplaceEscapedControlChars()));
        } catch (Exception sape) {
            LOGGER.error(sape.getMessage());
            this.status.setError();
            // Unlike the other operations, failure returns a document holding an error text
            // instead of null.
            return X4DocumentFactory.createX4Document("Error finding BAPI", "UTF-8", null);
        }
    }

    public Object getConfigurationBean() {
        return this.configuration;
    }

    public void init(Status newStatus, long adapterId) throws AdapterException {
        this.status = newStatus;
        try {
            // Built once from the configuration at init time, so later configuration changes take
            // effect only after another init.
            this.reqExec = new RequestExecutor(this.configuration.getSAPRequestProperties(),
                    this.configuration.isReplaceEscapedControlChars());
        } catch (Exception sape) {
            // Any construction failure becomes an AdapterException, so the adapter does not start
            // without an executor.
            throw new AdapterException("Error creating RequestExecutor", sape);
        }
    }

    private X4Document callSap(String filebase) {
        status.setOk();
        Document sapResult = null;
        try {
            // For example, filebase "IdocList" sends IdocList.xml and then applies IdocList.xsl to
            // the reply.
            Document doc = loadAsDocument(filebase + ".xml");
            sapResult = reqExec.execute(doc);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            status.setError();
            return null;
        }
        org.w3c.dom.Document transformeddoc;
        try {
            // dom4j results are converted to W3C DOM because the XSLT transformer works on
            // DOMSource and DOMResult.
            transformeddoc = transform(convertToW3C(sapResult), loadAsStream(filebase + ".xsl"));
            return X4DocumentFactory.createX4Document(convertFromW3C(transformeddoc));
        } catch (DocumentException e) {
            LOGGER.error(e.getMessage());
            status.setError();
            return null;
        }

    }

    private Document convertFromW3C(org.w3c.dom.Document input) {
        DOMReader reader = new DOMReader();
        return reader.read(input);
    }

    private org.w3c.dom.Document convertToW3C(Document input) throws DocumentException {
        DOMWriter writer = new DOMWriter();
        return writer.write(input);
    }

    private Document loadAsDocument(String name) throws DocumentException {
        return DOM4jUtils.readDocument(loadAsStream(name));
    }

    private InputStream loadAsStream(String name) {
        // getResourceAsStream returns null when no resource with that name exists.
        return CLASS_LOADER.getResourceAsStream(RESOURCE_BASE + name);
    }

    /**
     * For example, filebase "ReadIdoc" applies ReadIdocInputMap.xsl to the input, executes the
     * resulting request and applies ReadIdocOutputMap.xsl to the reply.
     */
    private X4Document mappedSapCall(X4Document input, String filebase) {
        status.setOk();
        org.w3c.dom.Document inputDoc;
        try {
            inputDoc = convertToW3C(input.getAsDocument());
        } catch (DocumentException e) {
            LOGGER.error(e.getMessage());
            status.setError();
            return null;
        }
        org.w3c.dom.Document sapCall = transform(inputDoc, loadAsStream(filebase + "InputMap.xsl"));
        Document sapResult;
        try {
            sapResult = reqExec.execute(convertFromW3C(sapCall));
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            status.setError();
            return null;
        }
        org.w3c.dom.Document almostReady;
        try {
            almostReady = convertToW3C(sapResult);
        } catch (DocumentException e) {
            LOGGER.error(e.getMessage());
            status.setError();
            return null;
        }
        org.w3c.dom.Document result = transform(almostReady, loadAsStream(filebase + "OutputMap.xsl"));
        return X4DocumentFactory.createX4Document(convertFromW3C(result));
    }

    /**
     * Applies the given stylesheet to the DOM; on any exception it logs, sets the status to error
     * and returns null instead of throwing.
     */
    private org.w3c.dom.Document transform(org.w3c.dom.Document source, InputStream xslt) {
        DOMResult res = new DOMResult();
        try {
            Source xslSource = new StreamSource(xslt);
            Transformer transformer = X4TransformerFactory.INSTANCE.createTransformer(xslSource);
            transformer.transform(new DOMSource(source), res);
        } catch (Exception e1) {
            LOGGER.error(e1.getMessage());
            status.setError();
            return null;
        }
        // Without a preset node, DOMResult receives a new Document from the transformer, so the
        // cast holds for the transformed tree.
        return (org.w3c.dom.Document) res.getNode();
    }

}
