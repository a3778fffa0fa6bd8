/*
 * Stand-in for SAP JCo 3 (com.sap.conn.jco), which needs SAP's native library: the members that
 * the adapters call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.jco;

public class JCoField {
  private final String name;
  private final String value;
  private final JCoTable table;

  JCoField(String name, String value, JCoTable table) {
    this.name = name;
    this.value = value;
    this.table = table;
  }

  public String getName() {
    return name;
  }

  public String getString() {
    return value;
  }

  public boolean isTable() {
    return table != null;
  }

  public JCoTable getTable() {
    return table;
  }
}
