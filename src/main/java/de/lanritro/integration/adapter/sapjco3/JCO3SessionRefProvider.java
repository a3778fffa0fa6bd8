/*
 * Keeps a static, concurrent map from session ID to JCo session reference. This map is shared by
 * every instance and by the static helpers. The current reference is always read from the process
 * context entry that RequestExecutor sets under CURRENT_SESSION_REF. jcoServerSessionStarted
 * stores that reference in the map and jcoServerSessionFinished removes it by ID, so
 * isSessionAlive reports whether a session was started and not yet finished.
 */
package de.lanritro.integration.adapter.sapjco3;

import com.sap.conn.jco.ext.JCoSessionReference;
import com.sap.conn.jco.ext.SessionException;
import com.sap.conn.jco.ext.SessionReferenceProvider;

import de.lanritro.integration.adapter.core.ProcessContext;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides JCoSessionReference callback methods to SessionManager
 * 
 */
public class JCO3SessionRefProvider implements SessionReferenceProvider, Serializable
{

  private static final long serialVersionUID = -1567992730381156766L;
  /**
   * Static, so every provider instance and RequestExecutor.startTxContext see the same entries;
   * ConcurrentHashMap rejects null keys, so looking up or storing a null ID throws
   * NullPointerException.
   */
  private static Map<String, JCoSessionReference> sessions = new ConcurrentHashMap<String, JCoSessionReference>();
  private static final Logger LOGGER = LoggerFactory.getLogger(JCO3SessionRefProvider.class);
  
  /*
   * (non-Javadoc)
   * 
   * @see com.sap.conn.jco.ext.SessionReferenceProvider#getCurrentSessionReference(java.lang.String)
   */
  public JCoSessionReference getCurrentSessionReference(final String scopeType)
  {
    // scopeType is ignored: the result depends only on the process context entry that
    // RequestExecutor's constructor seeds when transactions are enabled.
    JCoSessionReference ref = (JCoSessionReference) ProcessContext.get(RequestExecutor.CURRENT_SESSION_REF);
    if (ref == null)
      throw new RuntimeException("In JCo transaction but no session reference found!");
      
    return ref;
  }

  
  public boolean isSessionAlive(String sessionId)
  {
    // True only between putSession and removeSession for the same ID.
    if(getSession(sessionId) != null)
      return true;
    else
      return false;
    
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.sap.conn.jco.ext.SessionReferenceProvider#jcoServerSessionContinued(java.lang.String)
   */
  public void jcoServerSessionContinued(final String sessionID) throws SessionException
  {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sap.conn.jco.ext.SessionReferenceProvider#jcoServerSessionFinished(java.lang.String)
   */
  public void jcoServerSessionFinished(final String sessionID)
  {
    // Removing an unknown ID does nothing and returns null.
    removeSession(sessionID);
    if(LOGGER.isTraceEnabled())
      LOGGER.trace("jcoServerSessionFinished():: removed session reference");
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sap.conn.jco.ext.SessionReferenceProvider#jcoServerSessionPassivated(java.lang.String)
   */
  public void jcoServerSessionPassivated(final String sessionID) throws SessionException
  {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.sap.conn.jco.ext.SessionReferenceProvider#jcoServerSessionStarted()
   */
  public JCoSessionReference jcoServerSessionStarted() throws SessionException
  {
    // getCurrentSessionReference throws rather than returning null, so a missing reference fails
    // here before anything is stored.
    JCoSessionReference ref = this.getCurrentSessionReference(null);
    if(ref != null)
    { 
      JCO3SessionRefProvider.putSession(ref);
      if(LOGGER.isTraceEnabled())
        LOGGER.trace("jcoServerSessionStarted():: added session reference");
      return ref;
    }
    else
      throw new RuntimeException("FATAL: Attempt to start JCo session but no session reference present in process context.");
  }

  
  
  
  public static JCoSessionReference getSession(String id)
  {
    return sessions.get(id);
  }

  public static JCoSessionReference removeSession(String id)
  {
    return sessions.remove(id);
  }

  public static void putSession(JCoSessionReference ref)
  {
    // A second reference with the same ID replaces the first.
    sessions.put(ref.getID(), ref);
  }
  
}
