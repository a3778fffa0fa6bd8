/*
 * Stand-in for SAP's IDoc library for JCo 3 (com.sap.conn.idoc): the members that the adapters
 * call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.idoc;

public class IDocFactory {
  public IDocDocument createIDocDocument(IDocRepository repository, String type) throws IDocException {
    return new IDocDocument(type, null);
  }

  public IDocDocument createIDocDocument(IDocRepository repository, String type, String extension) throws IDocException {
    return new IDocDocument(type, extension);
  }

  public IDocXMLProcessor getIDocXMLProcessor() {
    return new IDocXMLProcessor();
  }
}
