/*
 * Exposes SAP exploration operations (BAPI tree, BAPI search, IDoc list, BAPI and IDoc structure
 * reads, empty IDoc and BAPI skeletons) as framework adapter operations that return XML documents.
 * Most operations follow one of two pipelines. callSap runs a bundled XML request template and
 * reshapes the reply with a stylesheet of the same base name. mappedSapCall maps the caller's
 * document through an input stylesheet, runs it, and maps the reply through an output stylesheet.
 * Create Empty Bapi instead reads function metadata straight from JCo. All SAP connection settings
 * come from Configuration.getSAPRequestProperties, and init must have supplied the status handler
 * before any operation runs, since every operation reports through it.
 */
package de.lanritro.integration.adapter.sapadapter;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.JCO;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.annotations.ConnectorIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.map.X4TransformerFactory;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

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
@AdapterDescription(displayName = "SAP Explorer (JCo 2)", version = "1.0.0", description = "Creates IDoc and BAPI structure descriptions, lists BAPIs or IDocs, creates empty IDoc and BAPI structures, and outputs an XML document according to the used operation. Former name: SABINE (SAP BAPI IDoc Notation Explorer) Adapter", category = "ERP", configurationBeanClass = SAPBapiIdocNotationExplorer.Configuration.class)
@ConnectorIcon
public class SAPBapiIdocNotationExplorer implements Adapter {
	/**
	 * class loader to load resources
	 */
	private static final ClassLoader CLASS_LOADER = SAPBapiIdocNotationExplorer.class.getClassLoader();
	/**
	 * logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(SAPBapiIdocNotationExplorer.class);
	/**
	 * classpath base to look up resources
	 */
	private static final String RESOURCE_BASE;
	/**
	 * adapter configuration (properties)
	 */
	private final Configuration configuration = new Configuration();
	/**
	 * handle to framework status handler
	 */
	private Status status;
	static {
		// The package path of this class becomes the classpath prefix for bundled templates and
		// stylesheets: "de.lanritro.integration.adapter.sapadapter.SAPBapiIdocNotationExplorer" is
		// cut after the last dot and slash-separated, giving
		// "de/lanritro/integration/adapter/sapadapter/".
		String path = SAPBapiIdocNotationExplorer.class.getName();
		path = path.substring(0, path.lastIndexOf('.') + 1);
		path = path.replace('.', '/');
		RESOURCE_BASE = path;
	}

	/**
	 * nothing to do
	 */
	public void cleanup() throws AdapterException {
	}

	@AdapterOperation(name = "Get Bapi Tree")
	public X4Document doGetBapiTree(X4Document input) {
		// The input document is ignored; callSap sets the status to ok again before doing any
		// work.
		status.setOk();
		// Loads BapiTree.xml as the request and BapiTree.xsl as the reply stylesheet from
		// RESOURCE_BASE.
		return this.callSap("BapiTree");

	}

	@AdapterOperation(name = "Search For Bapis")
	public X4Document doSearchForBapis(X4Document input) {
		status.setOk();
		// The input is mapped with SearchBapisInputMap.xsl and the reply with
		// SearchBapisOutputMap.xsl.
		return this.mappedSapCall(input, "SearchBapis");

	}

	@AdapterOperation(name = "Get IDoc List")
	public X4Document doGetIdocList(X4Document input) {
		status.setOk();
		return this.callSap("IdocList");
	}

	@AdapterOperation(name = "Create Empty Idoc")
	public X4Document doCreateEmptyIdoc(X4Document input) {
		status.setOk();
		return this.mappedSapCall(input, "EmptyIdoc");
	}

	/**
	 * Passes the input through unchanged with an ok status, without contacting SAP.
	 */
	@AdapterOperation(name = "Nothing")
	public X4Document doNothing(X4Document input) {
		status.setOk();
		return input;
	}

	@AdapterOperation(name = "Read Bapi")
	public X4Document doReadBapi(X4Document input) {
		status.setOk();
		return this.mappedSapCall(input, "ReadBapi");
	}

	@AdapterOperation(name = "Read IDoc")
	public X4Document doReadIdoc(X4Document input) {
		status.setOk();
		return this.mappedSapCall(input, "ReadIdoc");
	}

	/**
	 * Builds a skeleton XML for one BAPI from its JCo function metadata, without going through the
	 * stylesheet pipelines. On any failure it returns a plain error document rather than null.
	 */
	@AdapterOperation(name = "Create Empty Bapi")
	public X4Document doCreateEmptyBapi(X4Document input) {
		JCO.Client connection = null;
		try {
			Document document = input.getAsDocument();
			// The input's root element must be Bapiname. If it is absent, selectSingleNode yields
			// null, and the resulting exception falls into the catch block below.
			String strBAPIname = document.selectSingleNode("/Bapiname").getText();

			// Properties are rebuilt from the configuration on every call, so changed settings
			// take effect on the next invocation.
			connection = JCO.createClient(configuration.getSAPRequestProperties());
			JCO.Repository repository = new JCO.Repository("X4", connection);

			connection.connect();
			// The lookup uses the upper-cased name, while the bapicall name attribute keeps the
			// caller's spelling. A failed lookup ends in the catch block.
			IFunctionTemplate ft = repository.getFunctionTemplate(strBAPIname.toUpperCase());
			JCO.Function function = ft.getFunction();

			StringBuilder sdoc = new StringBuilder(2048);

			sdoc.append("<X4SAP><bapicall name=\"");
			sdoc.append(strBAPIname).append("\">");

			sdoc.append("<input>");
			// Import and export lists may be null for functions without such parameters, leaving
			// an empty input or output element.
			if (function.getImportParameterList() != null)
				sdoc.append(function.getImportParameterList().toXML());
			sdoc.append("</input>");

			sdoc.append("<output>");
			if (function.getExportParameterList() != null)
				sdoc.append(function.getExportParameterList().toXML());
			sdoc.append("</output>");

			// Each table parameter becomes an element holding one item with an empty child per
			// column. For example, table T with columns A and B gives <T><item><A /><B
			// /></item></T>. With no table parameters only <table></table> is written.
			sdoc.append("<table>");
			if (function.getTableParameterList() != null) {
				JCO.FieldIterator iter;
				JCO.ParameterList tables = function.getTableParameterList();

				sdoc.append("<TABLES>");
				iter = tables.fields();
				while (iter.hasNextFields()) {
					JCO.Field element = iter.nextField();
					sdoc.append("<" + element.getName() + ">");
					sdoc.append("<item>");
					JCO.FieldIterator tabiter = element.getTable().fields();
					while (tabiter.hasNextFields()) {
						JCO.Field tabElement = tabiter.nextField();
						sdoc.append("<" + tabElement.getName() + " />");
					}
					sdoc.append("</item>");
					sdoc.append("</" + element.getName() + ">");
				}
				sdoc.append("</TABLES>");
			}
			sdoc.append("</table>");
			sdoc.append("</bapicall>");
			sdoc.append("</X4SAP>");

			Document bapicall = DOM4jUtils.parseText(sdoc.toString());
			return X4DocumentFactory.createX4Document(bapicall);

		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage(), e);
			status.setError();
			// Unlike the other operations, the error path returns a document built from a fixed
			// message rather than null.
			return X4DocumentFactory.createX4Document("Error finding BAPI", "UTF-8", null);
		} finally {
			// Runs on success and failure alike. The null check covers a failure inside
			// createClient, before any client exists.
			if (connection != null)
				connection.disconnect();
		}

	}

	/**
	 * Returns the live instance, so values the framework sets on it are what
	 * getSAPRequestProperties reads on later calls.
	 */
	public Object getConfigurationBean() {
		return configuration;
	}

	/**
	 * set status handler
	 */
	public void init(Status status, long adapterId) throws AdapterException {
		// Must run before any operation, because every operation calls status.
		this.status = status;
	}

	/**
	 * The request has two stages with separate error handling: running the template against SAP,
	 * then transforming the reply. A failure in either stage sets the error status and returns
	 * null.
	 */
	private X4Document callSap(String filebase) {
		status.setOk();
		Document sapResult = null;
		try {
			Document doc = loadAsDocument(filebase + ".xml");
			RequestExecutor request = new RequestExecutor(configuration.getSAPRequestProperties());
			sapResult = request.execute(doc);
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage(), e);
			status.setError();
			return null;
		}

		try {
			// The reply is converted to W3C DOM because transform works on DOM sources and
			// results. The result is then converted back to dom4j for X4DocumentFactory.
			org.w3c.dom.Document transformeddoc = transform(convertToW3C(sapResult), loadAsStream(filebase + ".xsl"));
			return X4DocumentFactory.createX4Document(convertFromW3C(transformeddoc));
		} catch (DocumentException e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage(), e);
			status.setError();
			return null;
		}

	}

	private org.dom4j.Document convertFromW3C(org.w3c.dom.Document input) {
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

	/**
	 * getResourceAsStream returns null when no resource with this name exists under RESOURCE_BASE.
	 */
	private InputStream loadAsStream(String name) {
		return CLASS_LOADER.getResourceAsStream(RESOURCE_BASE + name);
	}

	/**
	 * Runs three steps in order: the caller's document goes through <filebase>InputMap.xsl, is
	 * executed against SAP, and the reply goes through <filebase>OutputMap.xsl. For example,
	 * "ReadIdoc" uses ReadIdocInputMap.xsl and ReadIdocOutputMap.xsl. Each step that fails sets
	 * the error status and returns null.
	 */
	private X4Document mappedSapCall(X4Document input, String filebase) {
		status.setOk();
		org.w3c.dom.Document inputDoc;
		try {
			inputDoc = convertToW3C(input.getAsDocument());
		} catch (DocumentException e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage(), e);
			status.setError();
			return null;
		}

		// transform returns null on a stylesheet error, having already set the error status.
		org.w3c.dom.Document sapCall = transform(inputDoc, loadAsStream(filebase + "InputMap.xsl"));
		Document sapResult;
		try {
			RequestExecutor request = new RequestExecutor(configuration.getSAPRequestProperties());
			sapResult = request.execute(convertFromW3C(sapCall));
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage(), e);
			status.setError();
			return null;
		}

		org.w3c.dom.Document almostReady;
		try {
			almostReady = convertToW3C(sapResult);
		} catch (DocumentException e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage(), e);
			status.setError();
			return null;
		}

		org.w3c.dom.Document result = transform(almostReady, loadAsStream(filebase + "OutputMap.xsl"));
		return X4DocumentFactory.createX4Document(convertFromW3C(result));
	}

	/**
	 * Any failure while compiling or applying the stylesheet is logged, sets the error status and
	 * yields null, so callers receive null rather than an exception.
	 */
	private org.w3c.dom.Document transform(org.w3c.dom.Document source, InputStream xslt) {
		DOMResult res = new DOMResult();
		try {
			Source xslSource = new StreamSource(xslt);
			Transformer transformer = X4TransformerFactory.INSTANCE.createTransformer(xslSource);
			transformer.transform(new DOMSource(source), res);
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage(), e);
			status.setError();
			return null;
		}
		// The DOMResult was created without a target node, so the transformer creates the document
		// node returned here.
		return (org.w3c.dom.Document) res.getNode();
	}

	/**
	 * Bean the framework fills from the annotated adapter parameters. Language defaults to "DE"
	 * and system type to "3"; every other field starts null.
	 */
	public static class Configuration {

		@AdapterParameterIdOverride("Client")
		@AdapterParameter(displayName = "client", dataType = AdapterParameterDataType.STRING, description = "Client", optional = true)
		private String client;

		@AdapterParameterIdOverride("Language")
		@AdapterParameter(displayName = "language", defaultValue = "DE", dataType = AdapterParameterDataType.STRING, description = "Language", optional = true)
		private String language = "DE";

		@AdapterParameterIdOverride("Password")
		@AdapterParameter(displayName = "password", dataType = AdapterParameterDataType.PASSWORD, description = "Password", optional = true)
		private String password;

		@AdapterParameterIdOverride("PropertyFile")
		@AdapterParameter(displayName = "propertyFile", dataType = AdapterParameterDataType.STRING, description = "PropertyFile", optional = true)
		private String propertyFile;

		@AdapterParameterIdOverride("RouterString")
		@AdapterParameter(displayName = "routerString", dataType = AdapterParameterDataType.STRING, description = "RouterString", optional = true)
		private String routerString;

		@AdapterParameterIdOverride("SystemNumber")
		@AdapterParameter(displayName = "systemNumber", dataType = AdapterParameterDataType.STRING, description = "SystemNumber", optional = true)
		private String systemNumber;

		@AdapterParameterIdOverride("SystemType")
		@AdapterParameter(displayName = "systemType", defaultValue = "3", dataType = AdapterParameterDataType.STRING, description = "SystemType", optional = true)
		private String systemType = "3";

		@AdapterParameterIdOverride("User")
		@AdapterParameter(displayName = "user", dataType = AdapterParameterDataType.STRING, description = "User", optional = true)
		private String user;

		public String getClient() {
			return client;
		}

		public String getLanguage() {
			return language;
		}

		public String getPassword() {
			return password;
		}

		public String getPropertyFile() {
			return propertyFile;
		}

		public String getRouterString() {
			return routerString;
		}

		/**
		 * Builds JCo client properties in two layers: first an optional properties file, then the
		 * individually configured fields, which override file entries with the same key.
		 */
		protected Properties getSAPRequestProperties() {
			Properties properties = new Properties();
			try {

				// A non-empty PropertyFile setting takes precedence over the global configuration
				// key.
				String propertiesUrl = "";
				if ((getPropertyFile() != null) && (getPropertyFile().length() > 0))
					propertiesUrl = getPropertyFile();
				else
					propertiesUrl = X4ConfigFactory.get().getValue("x4.sapadapter.propertiesURL");

				// A null or blank location skips file loading, leaving only the fields set below.
				if ((propertiesUrl != null) && (!propertiesUrl.trim().equalsIgnoreCase(""))) {

					InputStream propertiesStream = null;
					if (propertiesUrl.startsWith("res://")) {
						propertiesStream = SAPBapiIdocNotationExplorer.class.getClassLoader()
								.getResourceAsStream(propertiesUrl.substring("res://".length()));
					} else {
						propertiesStream = new URL(propertiesUrl).openStream();
					}

					String propertiesUrlStreamHandler = X4ConfigFactory.get()
							.getValue("x4.sapadapter.streamHandlerClass");

					// When a stream handler class is configured globally, the properties stream is
					// wrapped with it before loading.
					if (propertiesUrlStreamHandler != null)
						propertiesStream = X4ConfigFactory.wrapStreamRequired(propertiesStream, propertiesUrlStreamHandler);

					properties.load(propertiesStream);

				}

			} catch (IOException e) {
				// An I/O failure is only logged, so the method continues with whatever was loaded
				// plus the explicit fields.
				LOGGER.error(e.getMessage(), e);
				e.printStackTrace();
			}

			// Set after loading, so it overrides any value from the properties file.
			properties.setProperty("jco.client.use_sapgui", "0");

			// Each field is applied only when non-empty, so an unset field leaves the file's value
			// in place. The literal "{EMPTY}" writes an empty string instead, which clears a value
			// from the file; for example, user "{EMPTY}" gives jco.client.user = "".
			if ((getClient() != null) && (getClient().length() > 0)) {
				String value = getClient();
				if (value.equals("{EMPTY}")) {
					value = "";
				}
				properties.setProperty("jco.client.client", value);
			}
			if ((getUser() != null) && (getUser().length() > 0)) {
				String value = getUser();
				if (value.equals("{EMPTY}")) {
					value = "";
				}
				properties.setProperty("jco.client.user", value);
			}
			if ((getPassword() != null) && (getPassword().length() > 0)) {
				String value = getPassword();
				if (value.equals("{EMPTY}")) {
					value = "";
				}
				properties.setProperty("jco.client.passwd", value);
			}
			if ((getLanguage() != null) && (getLanguage().length() > 0)) {
				String value = getLanguage();
				if (value.equals("{EMPTY}")) {
					value = "";
				}
				properties.setProperty("jco.client.lang", value);
			}
			if ((getSystemNumber() != null) && (getSystemNumber().length() > 0)) {
				String value = getSystemNumber();
				if (value.equals("{EMPTY}")) {
					value = "";
				}
				properties.setProperty("jco.client.sysnr", value);
			}
			if ((getRouterString() != null) && (getRouterString().length() > 0)) {
				String value = getRouterString();
				if (value.equals("{EMPTY}")) {
					value = "";
				}
				// The routerString field is written to the jco.client.ashost key.
				properties.setProperty("jco.client.ashost", value);
			}
			// Because of the "3" default, jco.client.type is always set unless the system type is
			// configured as an empty string.
			if ((getSystemType() != null) && (getSystemType().length() > 0)) {
				String value = getSystemType();
				if (value.equals("{EMPTY}")) {
					value = "";
				}
				properties.setProperty("jco.client.type", value);
			}
			return properties;
		}

		public String getSystemNumber() {
			return systemNumber;
		}

		public String getSystemType() {
			return systemType;
		}

		public String getUser() {
			return user;
		}

		public void setClient(String client) {
			this.client = client;
		}

		public void setLanguage(String language) {
			this.language = language;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public void setPropertyFile(String propertyFile) {
			this.propertyFile = propertyFile;
		}

		public void setRouterString(String routerString) {
			this.routerString = routerString;
		}

		public void setSystemNumber(String systemNumber) {
			this.systemNumber = systemNumber;
		}

		public void setSystemType(String systemType) {
			this.systemType = systemType;
		}

		public void setUser(String user) {
			this.user = user;
		}

	}

}
