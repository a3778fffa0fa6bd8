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

/** The scalar parameters of a call, or (without scalars) its tables. */
public class JCoParameterList implements Iterable<JCoField> {
  private final SapSystem.Call call;
  private final Map<String, String> scalars;

  JCoParameterList(SapSystem.Call call, Map<String, String> scalars) {
    this.call = call;
    this.scalars = scalars;
  }

  public void setValue(String name, String value) {
    SapSystem.put(scalars, name, value);
  }

  public JCoTable getTable(String name) {
    if (!call.tables.containsKey(name)) {
      throw new SapSystem.SapError("Table " + name + " is not a parameter of " + call.name);
    }
    return new JCoTable(call, name);
  }

  public Iterator<JCoField> iterator() {
    List<JCoField> fields = new ArrayList<JCoField>();
    for (String name : scalars == null ? call.tables.keySet() : scalars.keySet()) {
      fields.add(scalars == null ? new JCoField(name, null, getTable(name)) : new JCoField(name, scalars.get(name), null));
    }
    return fields.iterator();
  }
}
