/*
 * Stand-in for SAP's IDoc library for JCo 3 (com.sap.conn.idoc): the members that the adapters
 * call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.idoc;

import standin.sap.SapSystem;

public class IDocDocument extends SapSystem.IDoc {
  IDocDocument(String type, String extension) {
    super(type, extension);
  }

  public IDocSegment getRootSegment() {
    return new IDocSegment(root);
  }

  public void checkSyntax() throws IDocException {
    try {
      root.checkSyntax();
    } catch (SapSystem.SapError e) {
      throw new IDocException(e.getMessage());
    }
  }
}
