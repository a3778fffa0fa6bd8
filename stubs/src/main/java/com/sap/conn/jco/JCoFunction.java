/*
 * Stand-in for SAP JCo 3 (com.sap.conn.jco), which needs SAP's native library: the members that
 * the adapters call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.jco;

import standin.sap.SapSystem;

public class JCoFunction {
  private final SapSystem.Call call;

  JCoFunction(SapSystem.Call call) {
    this.call = call;
  }

  public String getName() {
    return call.name;
  }

  public JCoParameterList getImportParameterList() {
    return call.imports.isEmpty() ? null : new JCoParameterList(call, call.imports);
  }

  public JCoParameterList getExportParameterList() {
    return call.exports.isEmpty() ? null : new JCoParameterList(call, call.exports);
  }

  public JCoParameterList getTableParameterList() {
    return call.tables.isEmpty() ? null : new JCoParameterList(call, null);
  }

  public void execute(JCoDestination destination) throws JCoException {
    try {
      SapSystem.execute(destination.logon(), call);
    } catch (SapSystem.SapError e) {
      throw new JCoException(e.getMessage());
    }
  }
}
