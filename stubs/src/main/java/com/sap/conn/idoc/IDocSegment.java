/*
 * Stand-in for SAP's IDoc library for JCo 3 (com.sap.conn.idoc): the members that the adapters
 * call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.idoc;

import standin.sap.SapSystem;

public class IDocSegment {
  private final SapSystem.Segment segment;

  IDocSegment(SapSystem.Segment segment) {
    this.segment = segment;
  }

  public IDocSegment addChild(String name) throws IDocException {
    try {
      return new IDocSegment(segment.addChild(name));
    } catch (SapSystem.SapError e) {
      throw new IDocException(e.getMessage());
    }
  }

  public void setValue(String name, String value) throws IDocException {
    try {
      segment.setField(name, value);
    } catch (SapSystem.SapError e) {
      throw new IDocException(e.getMessage());
    }
  }
}
