/*
 * Holds the settings kept alongside an EDP session: application name, host, port, mandant,
 * password, protocol version, timeout and wait mode. Each field carries an AdapterParameter
 * annotation giving its data type, description, optionality and sometimes a default. Plain getters
 * and setters read and write the fields, except the wait mode, whose setter takes text.
 */
package de.lanritro.integration.adapter.abas;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import java.io.Serializable;

public class AbasConfiguration implements Serializable {
  private static final long serialVersionUID = -932778289361507014L;
  @AdapterParameter(dataType = AdapterParameterDataType.STRING, description = "Application name", optional = true)
  private String appName;
  /**
   * A primitive with no declared default, so it stays 0 until a setter assigns it.
   */
  @AdapterParameter(dataType = AdapterParameterDataType.INTEGER, description = "Port", optional = true)
  private int edpPort;
  @AdapterParameter(dataType = AdapterParameterDataType.STRING, description = "Mandant", optional = true)
  private String mandant;
  @AdapterParameter(dataType = AdapterParameterDataType.STRING, description = "Host", optional = true)
  private String host;
  @AdapterParameter(dataType = AdapterParameterDataType.PASSWORD, description = "Password", optional = true)
  private String password;
  @AdapterParameter(dataType = AdapterParameterDataType.DOUBLE, description = "Version", optional = true, defaultValue="3.35")
  double edpVersion;
  /**
   * Seconds to wait before timing out, per its description, with a declared default of 30.
   */
  @AdapterParameter(dataType = AdapterParameterDataType.INTEGER, description = "Sec. to wait before timeout", optional = true, defaultValue="30")
  private int timeout;
  
  /**
   * Declared as ARRAY with three allowed values, so the stored int is 0, 1 or 2 when the value
   * comes from that list; the default "2" is NOWAIT.
   */
  @AdapterParameter(dataType = AdapterParameterDataType.ARRAY, description = "Wait", optional = true, defaultValue="2")
  @AllowedPropertiesValue ({@AllowedPropertyValue(displayName = "WAITINFINITE", value = "0"),
                            @AllowedPropertyValue(displayName = "WAIT", value = "1"),
                            @AllowedPropertyValue(displayName = "NOWAIT", value="2")})
  private int wait;

  public int getWait() {
    return wait;
  }

  /**
   * Parses the text form of the chosen allowed value, e.g. "1" stores 1 (WAIT); null or
   * non-numeric text throws NumberFormatException and leaves the field unchanged.
   */
  public void setWait(String wait) {
    this.wait = Integer.parseInt(wait);
  }

  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public double getEdpVersion() {
    return edpVersion;
  }

  public void setEdpVersion(double edpVersion) {
    this.edpVersion = edpVersion;
  }

  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public int getEdpPort() {
    return edpPort;
  }

  public void setEdpPort(int edpPort) {
    this.edpPort = edpPort;
  }

  public String getMandant() {
    return mandant;
  }

  public void setMandant(String mandant) {
    this.mandant = mandant;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }  
  
  
}
