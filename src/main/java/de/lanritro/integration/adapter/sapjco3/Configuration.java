/*
 * Holds the SAP connection settings for the adapter and turns them into the Properties used to
 * build its RequestExecutor. Most setters pass their value through SAPUtils.filterEMPTY before
 * storing it. getSAPRequestProperties first loads a base property set from a URL. It then writes
 * each non-empty field over the matching jco.client key, so configured fields win over the loaded
 * file and empty fields keep the file's value. The result reflects the fields at call time, so all
 * settings must be made before that call.
 */
package de.lanritro.integration.adapter.sapjco3;

import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.sap.SAPUtils;

import java.io.Serializable;
import java.util.Properties;

public class Configuration implements Serializable
{
  private static final long serialVersionUID = 3478529439874597566L;
  /**
   * Key read from the global X4 configuration to get the stream handler class name passed to
   * SAPUtils.retrieveSAPProperties.
   */
  public static final String X4_SAPADAPTER_STREAM_HANDLER_CLASS = "x4.sapadapter.streamHandlerClass";
  /**
   * Global key for the properties URL, used only when propertyFile is blank.
   */
  public static final String X4_SAPADAPTER_PROPERTIES_URL = "x4.sapadapter.propertiesURL";
  /**
   * Key under which the URL actually used is written back into the returned properties.
   */
  public static final String X4_SAPADAPTER_PROP_URL_PROPNAME = "x4.sapadapter.local.propertyUrl";
  /**
   * Keys for copying the transaction fields into the request properties; package-private, so only
   * this package sees them.
   */
  static final String X4_SAP_TRANSACTION_ENABLED = "x4.transactionEnabled";
  static final String X4_SAP_TRANSACTION_ID = "x4.transactionID";
  private static final String EMPTY_STRING = "";
  private String propertyFile = EMPTY_STRING;
  private String client = EMPTY_STRING;
  /**
   * Because this default and the systemType default are non-empty, jco.client.lang and
   * jco.client.type are overridden with them unless a setter clears them.
   */
  private String language = "DE";
  private String routerString = EMPTY_STRING;
  private String systemNumber = EMPTY_STRING;
  private String systemType = "3";
  private String user = EMPTY_STRING;
  private String password = EMPTY_STRING;
  
  /**
   * Unlike the connection settings, these two are stored exactly as given, without filterEMPTY.
   */
  private String transactionId = EMPTY_STRING;
  private String transactionEnabled = EMPTY_STRING;
  
  private boolean replaceEscapedControlChars = false;
  
  public Configuration()
  {
  }
  
  
  /**
   * @return the transactionId
   */
  public String getTransactionId()
  {
    return transactionId;
  }

  /**
   * @param transactionId the transactionId to set
   */
  public void setTransactionId(String transactionId)
  {
    this.transactionId = transactionId;
  }

  /**
   * @return the transactionEnabled
   */
  public String getTransactionEnabled()
  {
    return transactionEnabled;
  }

  /**
   * @param transactionEnabled the transactionEnabled to set
   */
  public void setTransactionEnabled(String transactionEnabled)
  {
    this.transactionEnabled = transactionEnabled;
  }

  /**
   * The steps run in a fixed order: resolve the URL, load the base properties, record the URL,
   * force the GUI flag, then apply the overrides. Example: propertyFile is blank and user is
   * "abc". The URL then comes from x4.sapadapter.propertiesURL, and jco.client.user becomes "abc".
   * An empty password keeps whatever jco.client.passwd the file supplied. Loading failures
   * propagate to the caller as exceptions.
   */
  protected Properties getSAPRequestProperties() throws Exception
  {

    
    String url = this.getPropertyFile();
    // A whitespace-only value also counts as blank and triggers the global fallback.
    if(url == null || url.trim().length() == 0)
    {
      url = X4ConfigFactory.get().getValue(X4_SAPADAPTER_PROPERTIES_URL);
    }

    
    Properties properties = SAPUtils.retrieveSAPProperties(url, getClass().getClassLoader(), X4ConfigFactory.get().getValue(Configuration.X4_SAPADAPTER_STREAM_HANDLER_CLASS));
    properties.setProperty(X4_SAPADAPTER_PROP_URL_PROPNAME, url);

    // Set on every call, overriding any value the loaded file carried.
    properties.setProperty("jco.client.use_sapgui", "0");
    if (this.getClient().length() > 0)
      properties.setProperty("jco.client.client", this.getClient());
    if (this.getUser().length() > 0)
      properties.setProperty("jco.client.user", this.getUser());
    if (this.getPassword().length() > 0)
      properties.setProperty("jco.client.passwd", this.getPassword());
    if (this.getLanguage().length() > 0)
      properties.setProperty("jco.client.lang", this.getLanguage());
    if (this.getSystemNumber().length() > 0)
      properties.setProperty("jco.client.sysnr", this.getSystemNumber());
    // The router string goes into the application-server host key.
    if (this.getRouterString().length() > 0)
      properties.setProperty("jco.client.ashost", this.getRouterString());
    if (this.getSystemType().length() > 0)
      properties.setProperty("jco.client.type", this.getSystemType());
    if (this.getTransactionEnabled().length() > 0)
      properties.setProperty(X4_SAP_TRANSACTION_ENABLED, this.getTransactionEnabled());
    if (this.getTransactionId().length() > 0)
      properties.setProperty(X4_SAP_TRANSACTION_ID, this.getTransactionId());
 
    
    
    return properties;
  }


  
  public String getClient()
  {
    return client;
  }

  public String getLanguage()
  {
    return language;
  }

  public String getPassword()
  {
    return password;
  }

  public String getPropertyFile()
  {
    return propertyFile;
  }

  public String getRouterString()
  {
    return routerString;
  }

  public String getSystemNumber()
  {
    return systemNumber;
  }

  public String getSystemType()
  {
    return systemType;
  }

  public String getUser()
  {
    return user;
  }

  public void setClient(String client)
  {
    this.client = SAPUtils.filterEMPTY(client);
  }

  public void setLanguage(String language)
  {
    this.language = SAPUtils.filterEMPTY(language);
  }

  public void setPassword(String password)
  {
    this.password = SAPUtils.filterEMPTY(password);
  }

  public void setPropertyFile(String propertyFile)
  {
    this.propertyFile = SAPUtils.filterEMPTY(propertyFile);
  }

  public void setRouterString(String routerString)
  {
    this.routerString = SAPUtils.filterEMPTY(routerString);
  }

  public void setSystemNumber(String systemNumber)
  {
    this.systemNumber = SAPUtils.filterEMPTY(systemNumber);
  }

  public void setSystemType(String systemType)
  {
    this.systemType = SAPUtils.filterEMPTY(systemType);
  }

  public void setUser(String user)
  {
    this.user = SAPUtils.filterEMPTY(user);
  }

  public boolean isReplaceEscapedControlChars()
  {
    return replaceEscapedControlChars;
  }

  public void setReplaceEscapedControlChars(boolean replaceEscapedControlChars)
  {
    this.replaceEscapedControlChars = replaceEscapedControlChars;
  }
  
  
}
