/*
 * Stand-in for SAP JCo 3 (com.sap.conn.jco), which needs SAP's native library: the members that
 * the adapters call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.jco;

import standin.sap.SapSystem;

public class JCoRepository {
  JCoRepository() {
  }

  /** The function, null if the system has no such function. */
  public JCoFunction getFunction(String name) throws JCoException {
    SapSystem.Call call = SapSystem.newCall(name);
    return call == null ? null : new JCoFunction(call);
  }
}
