/*
 * Stand-in for SAP's IDoc library for JCo 3 (com.sap.conn.idoc): the members that the adapters
 * call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.idoc.jco;

import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocFactory;
import com.sap.conn.idoc.IDocRepository;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;

import standin.sap.SapSystem;

public final class JCoIDoc {
  private JCoIDoc() {
  }

  public static IDocFactory getIDocFactory() {
    return new IDocFactory();
  }

  public static IDocRepository getIDocRepository(JCoDestination destination) throws JCoException {
    destination.getRepository();
    return new IDocRepository();
  }

  /** Sends the IDoc in its XML form (version '0': the type's own) to the system; logs on. */
  public static void send(IDocDocument idoc, char version, JCoDestination destination, String tid) throws JCoException {
    destination.getRepository();
    SapSystem.receive(getIDocFactory().getIDocXMLProcessor().render(idoc, "UTF-8"), tid);
  }
}
