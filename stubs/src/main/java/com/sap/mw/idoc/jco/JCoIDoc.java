/*
 * Stand-in for SAP's IDoc library for JCo 2 (com.sap.mw.idoc.jco): the members that the adapter
 * calls, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.mw.idoc.jco;

import com.sap.mw.idoc.IDoc;
import com.sap.mw.jco.JCO;

import standin.sap.SapSystem;

public final class JCoIDoc {
  private JCoIDoc() {
  }

  public static IDoc.Repository createRepository(String name, JCO.Client client) {
    return new IDoc.Repository();
  }

  public static IDoc.Document createDocument(IDoc.Repository repository, String type) {
    return createDocument(repository, type, null);
  }

  public static IDoc.Document createDocument(IDoc.Repository repository, String type, String extension) {
    try {
      return new IDoc.Document(type, extension);
    } catch (SapSystem.SapError e) {
      throw new IDoc.Exception(e.getMessage());
    }
  }
}
