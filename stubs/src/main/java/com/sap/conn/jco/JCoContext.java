/*
 * Stand-in for SAP JCo 3 (com.sap.conn.jco), which needs SAP's native library: the members that
 * the adapters call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.jco;

import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.JCoSessionReference;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Stateful sessions: one per destination and session reference, from begin to end. */
public final class JCoContext {
  private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();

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
    if (!SESSIONS.contains(key)) {
      destination.logon();
      SESSIONS.add(key);
      reference.contextStarted();
    }
  }

  public static void end(JCoDestination destination) throws JCoException {
    JCoSessionReference reference = currentReference();
    if (SESSIONS.remove(destination.name + "/" + reference.getID())) {
      reference.contextFinished();
    }
  }
}
