/*
 * Stand-in for SAP's IDoc library for JCo 3 (com.sap.conn.idoc): the members that the adapters
 * call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.idoc;

public class IDocXMLProcessor {
  public String render(IDocDocument idoc, String encoding) {
    return idoc.toXML();
  }
}
