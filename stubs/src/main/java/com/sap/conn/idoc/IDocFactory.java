/*
 * Stand-in for SAP's IDoc library for JCo 3 (com.sap.conn.idoc): the members that the adapters
 * call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.idoc;

import standin.sap.SapSystem;

public class IDocFactory {
  public IDocDocument createIDocDocument(IDocRepository repository, String type) throws IDocException {
    return createIDocDocument(repository, type, null);
  }

  /**
   * Ignores the repository, unlike SAP's IDoc library, which reads the type's metadata from it.
   */
  public IDocDocument createIDocDocument(IDocRepository repository, String type, String extension) throws IDocException {
    try {
      return new IDocDocument(type, extension);
    } catch (SapSystem.SapError e) {
      throw new IDocException(e.getMessage());
    }
  }

  public IDocXMLProcessor getIDocXMLProcessor() {
    return new IDocXMLProcessor();
  }
}
