package de.lanritro.integration.adapter.sapjco3;

import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.ext.JCoSessionReference;

import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.engine.context.api.CloseableContextParameter;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents the session reference used to track SAP sessions.
 *
 */
public class SessionReference implements JCoSessionReference, CloseableContextParameter, Serializable {
  private static final long serialVersionUID = -7580946136458793172L;
  private static final Logger LOGGER = LoggerFactory.getLogger(SessionReference.class);
  /**
   * Shared by all instances and seeded with the startup time in milliseconds. Ids are unique
   * within this class loader and unlikely to repeat those of an earlier run.
   */
  private static AtomicLong atomicLong = new AtomicLong(System.currentTimeMillis());
  private final String id;
  private final String destination;

  public SessionReference() {
    id = Long.toString(atomicLong.addAndGet(1));
    // No destination is recorded with this constructor.
    destination = null;
  }

  public SessionReference(final String prefix, final String destinationName) {
    if (prefix != null) {
      // For example, prefix "P" gives "P_" followed by the next counter value.
      id = prefix + "_" + Long.toString(atomicLong.addAndGet(1));
    } else {
      id = Long.toString(atomicLong.addAndGet(1));
    }

    destination = destinationName;
  }

  /**
   * This method removes the session reference from the process context.
   */
  @Override
  public void contextFinished() {
    // Only drops the reference from the process context. The stateful JCo context is ended by
    // close().
    ProcessContext.remove(RequestExecutor.CURRENT_SESSION_REF);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("contextFinished()::Removed Session Id from process context");
    }
  }

  /**
   * Implementation of JCoSessionReference. Do nothing.
   */
  @Override
  public void contextStarted() {
  }

  /**
   * Get the ID of the session reference.
   *
   * @return a string which represent the id of this session reference
   */
  @Override
  public String getID() {
    return id;
  }

  /**
   * Ends the stateful JCo context of the destination.
   */
  @Override
  public void close() {
    try {
      JCoContext.end(JCoDestinationManager.getDestination(this.destination));
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("close()::Closed JCoContext successfully");
      }
    } catch (JCoException e) {
      // The error is logged and not rethrown, so close() never propagates a JCoException.
      LOGGER.error("Error while closing JCoContext", e);
    }
  }
}
