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

  public static class Document extends SapSystem.IDoc {
    public Document(String type, String extension) {
      super(type, extension);
    }

    public Segment getRootSegment() {
      return new Segment(root);
    }

    public void checkSyntax() {
      try {
        root.checkSyntax();
      } catch (SapSystem.SapError e) {
        throw new Exception(e.getMessage());
      }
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
