/*
 * Stand-in for SAP's IDoc library for JCo 3 (com.sap.conn.idoc): the members that the adapters
 * call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.idoc;

public class IDocException extends Exception {
  private static final long serialVersionUID = 1L;

  public IDocException(String message) {
    super(message);
  }
}
