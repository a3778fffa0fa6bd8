/*
 * Stand-in for SAP's IDoc library for JCo 2 (com.sap.mw.idoc): the members that the adapter calls,
 * over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.mw.idoc;

import standin.sap.SapSystem;

public final class IDoc {
  private IDoc() {
  }

  public static class Exception extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public Exception(String message) {
      super(message);
    }
  }

  /** The IDoc types of a system; this stand-in's system holds them itself. */
  public static class Repository {
  }

  public static class Document {
    private final SapSystem.IDoc idoc;

    public Document(String type, String extension) {
      try {
        idoc = SapSystem.newIDoc(type, extension);
      } catch (SapSystem.SapError e) {
        throw new Exception(e.getMessage());
      }
    }

    public Segment getRootSegment() {
      return new Segment(idoc.root);
    }

    public void checkSyntax() {
      try {
        idoc.root.checkSyntax();
      } catch (SapSystem.SapError e) {
        throw new Exception(e.getMessage());
      }
    }

    public String toXML() {
      return SapSystem.toXML(idoc);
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

  public static class Segment {
    private final SapSystem.Segment segment;

    Segment(SapSystem.Segment segment) {
      this.segment = segment;
    }

    public Segment addChild(String name) {
      try {
        return new Segment(segment.addChild(name));
      } catch (SapSystem.SapError e) {
        throw new Exception(e.getMessage());
      }
    }

    public void setField(String name, String value) {
      try {
        segment.setField(name, value);
      } catch (SapSystem.SapError e) {
        throw new Exception(e.getMessage());
      }
    }
  }
}
