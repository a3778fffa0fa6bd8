/*
 * Stand-in for SAP's IDoc library for JCo 3 (com.sap.conn.idoc): the members that the adapters
 * call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.idoc;

import standin.sap.SapSystem;

public class IDocDocument {
  final SapSystem.IDoc idoc;

  IDocDocument(String type, String extension) throws IDocException {
    try {
      idoc = SapSystem.newIDoc(type, extension);
    } catch (SapSystem.SapError e) {
      throw new IDocException(e.getMessage());
    }
  }

  public IDocSegment getRootSegment() {
    return new IDocSegment(idoc.root);
  }

  public void checkSyntax() throws IDocException {
    try {
      idoc.root.checkSyntax();
    } catch (SapSystem.SapError e) {
      throw new IDocException(e.getMessage());
    }
  }

  public void setMessageType(String value) {
    idoc.control.put("MESTYP", value);
  }

  public void setMessageCode(String value) {
    idoc.control.put("MESCOD", value);
  }

  public void setMessageFunction(String value) {
    idoc.control.put("MESFCT", value);
  }

  public void setSenderPort(String value) {
    idoc.control.put("SNDPOR", value);
  }

  public void setSenderPartnerType(String value) {
    idoc.control.put("SNDPRT", value);
  }

  public void setSenderPartnerNumber(String value) {
    idoc.control.put("SNDPRN", value);
  }

  public void setSenderPartnerFunction(String value) {
    idoc.control.put("SNDPFC", value);
  }

  public void setRecipientPort(String value) {
    idoc.control.put("RCVPOR", value);
  }

  public void setRecipientPartnerType(String value) {
    idoc.control.put("RCVPRT", value);
  }

  public void setRecipientPartnerNumber(String value) {
    idoc.control.put("RCVPRN", value);
  }

  public void setRecipientPartnerFunction(String value) {
    idoc.control.put("RCVPFC", value);
  }
}
