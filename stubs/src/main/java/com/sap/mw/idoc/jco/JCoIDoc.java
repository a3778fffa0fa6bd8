/*
 * Stand-in for SAP's IDoc library for JCo 2 (com.sap.mw.idoc.jco): the members that the adapter
 * calls, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.mw.idoc.jco;

import com.sap.mw.idoc.IDoc;
import com.sap.mw.jco.JCO;

public final class JCoIDoc {
  private JCoIDoc() {
  }

  public static IDoc.Repository createRepository(String name, JCO.Client client) {
    return new IDoc.Repository();
  }

  public static IDoc.Document createDocument(IDoc.Repository repository, String type) {
    return new IDoc.Document(type, null);
  }

  public static IDoc.Document createDocument(IDoc.Repository repository, String type, String extension) {
    return new IDoc.Document(type, extension);
  }
}
