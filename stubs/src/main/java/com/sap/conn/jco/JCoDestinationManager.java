/*
 * Stand-in for SAP JCo 3 (com.sap.conn.jco), which needs SAP's native library: the members that
 * the adapters call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;

import java.util.Properties;

public final class JCoDestinationManager {
  private JCoDestinationManager() {
  }

  /** The destination whose properties the registered destination data provider holds. */
  public static JCoDestination getDestination(String name) throws JCoException {
    Properties properties = Environment.getDestinationDataProvider() == null ? null
        : Environment.getDestinationDataProvider().getDestinationProperties(name);
    if (properties == null) {
      throw new JCoException("Destination " + name + " does not exist");
    }
    return new JCoDestination(name, properties);
  }
}
