/*
 * Stand-in for SAP JCo 3 (com.sap.conn.jco), which needs SAP's native library: the members that
 * the adapters call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.jco;

import java.util.Properties;

import standin.sap.SapSystem;

public class JCoDestination {
  final String name;
  private final Properties properties;

  JCoDestination(String name, Properties properties) {
    this.name = name;
    this.properties = properties;
  }

  SapSystem.Logon logon() throws JCoException {
    try {
      return SapSystem.logon(properties);
    } catch (SapSystem.SapError e) {
      throw new JCoException(e.getMessage());
    }
  }

  /** The repository of the system; logs on. */
  public JCoRepository getRepository() throws JCoException {
    logon();
    return new JCoRepository();
  }

  public String createTID() throws JCoException {
    return SapSystem.createTID();
  }

  public void confirmTID(String tid) throws JCoException {
    SapSystem.confirmTID(tid);
  }
}
