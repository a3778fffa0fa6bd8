/*
 * Pairs an EDP session with its configuration as a context parameter that can be closed. The
 * session field is transient, so after deserialization only the configuration remains and close
 * does nothing until a session is set again.
 */
package de.lanritro.integration.adapter.abas;

import de.abas.ceks.jedp.EDPSession;
import de.lanritro.integration.engine.context.api.CloseableContextParameter;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbasSessionHolder implements CloseableContextParameter, Serializable {

  private static final long serialVersionUID = -255315143941795649L;
  private static final Logger LOGGER = LoggerFactory.getLogger(AbasSessionHolder.class);
  private transient EDPSession session = null;
  private AbasConfiguration configuration;
  
  public AbasSessionHolder(EDPSession session, AbasConfiguration configuration) {
    super();
    this.session = session;
    this.configuration = configuration;
  }

  @Override
  public void close() {

    // Lets close run on a holder without a session; the field is not cleared afterwards, so a
    // second close ends the same session again.
    if (session == null)
      return;

    session.endSession();
    LOGGER.info("Disconnect success");
  }

  public EDPSession getSession() {
    return session;
  }

  public void setSession(EDPSession session) {
    this.session = session;
  }

  public AbasConfiguration getConfiguration() {
    return configuration;
  }

  public void setConfiguration(AbasConfiguration configuration) {
    this.configuration = configuration;
  }
  
  
  
}
