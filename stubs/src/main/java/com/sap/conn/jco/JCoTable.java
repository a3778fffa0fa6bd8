/*
 * Stand-in for SAP JCo 3 (com.sap.conn.jco), which needs SAP's native library: the members that
 * the adapters call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.jco;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import standin.sap.SapSystem;

/** A table of a call; its fields are those of the current row. */
public class JCoTable implements Iterable<JCoField> {
  private final SapSystem.Call call;
  private final String name;
  private Map<String, String> row;

  JCoTable(SapSystem.Call call, String name) {
    this.call = call;
    this.name = name;
  }

  public void appendRow() {
    row = call.appendRow(name);
  }

  public int getNumRows() {
    return call.tables.get(name).size();
  }

  public void setRow(int index) {
    row = call.tables.get(name).get(index);
  }

  public void setValue(String field, String value) {
    SapSystem.put(row, field, value);
  }

  public Iterator<JCoField> iterator() {
    List<JCoField> fields = new ArrayList<JCoField>();
    row.forEach((field, value) -> fields.add(new JCoField(field, value, null)));
    return fields.iterator();
  }
}
