/*
 * Stand-in for SAP JCo 3 (com.sap.conn.jco), which needs SAP's native library: the members that
 * the adapters call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.sap.SapSystem;

/** Stateful sessions: one per destination and session reference, from begin to end. */
public final class JCoContext {
  private static final Map<String, SapSystem.Logon> SESSIONS = new ConcurrentHashMap<String, SapSystem.Logon>();

  private JCoContext() {
  }

  private static JCoSessionReference currentReference() throws JCoException {
    if (Environment.getSessionReferenceProvider() == null) {
      throw new JCoException("No SessionReferenceProvider is registered");
    }
    return Environment.getSessionReferenceProvider().getCurrentSessionReference("jco");
  }

  public static void begin(JCoDestination destination) throws JCoException {
    JCoSessionReference reference = currentReference();
    String key = destination.name + "/" + reference.getID();
    if (!SESSIONS.containsKey(key)) {
      SESSIONS.put(key, destination.logon());
      reference.contextStarted();
    }
  }

  public static void end(JCoDestination destination) throws JCoException {
    JCoSessionReference reference = currentReference();
    if (SESSIONS.remove(destination.name + "/" + reference.getID()) != null) {
      reference.contextFinished();
    }
  }
}
