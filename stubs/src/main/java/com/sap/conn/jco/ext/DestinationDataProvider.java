/*
 * Stand-in for SAP JCo 3 (com.sap.conn.jco), which needs SAP's native library: the members that
 * the adapters call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface DestinationDataProvider {
  Properties getDestinationProperties(String destinationName);
}
