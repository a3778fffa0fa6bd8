/*
 * Adapter that sends an X4 document to SAP through a RequestExecutor built from its Configuration.
 * The configuration bean returned by getConfigurationBean must be filled before init. init then
 * builds the executor once, and only after that can doExecute do real work.
 */
package de.lanritro.integration.adapter.sapjco3;

import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
public class SAPAdapter implements Adapter, Serializable {
  private static final long serialVersionUID = 7844050431203953239L;
  private static final Logger LOGGER = LoggerFactory.getLogger(SAPAdapter.class);

  private Status status;

  private final Configuration configuration = new Configuration();

  /**
   * Stays null until init succeeds.
   */
  private RequestExecutor reqExec = null;

  public SAPAdapter() {
  }

  public X4Document doExecute(final X4Document input) {
    LOGGER.debug("Entering doExecute()");
    try {
      // Any failure here, including a call made before init, ends in the catch block below.
      return X4DocumentFactory.createX4Document(reqExec.execute(input.getAsDocument()));
    }
    catch (final Throwable e) {
      // Errors are not rethrown. The status is flagged as an error and the exception text is
      // returned as a UTF-8 result document.
      LogHelper.generalError(e);
      status.setError();
      return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", null);
    }
  }

  public void cleanup() throws AdapterException {
  }

  /*
   * (non-Javadoc)
   * @see de.lanritro.integration.adapter.core.Adapter#getConfigurationBean()
   */
  public Object getConfigurationBean() {
    return configuration;
  }

  /*
   * (non-Javadoc)
   * @see de.lanritro.integration.adapter.core.Adapter#init(de.lanritro.integration.adapter.core.Status, long)
   */
  public void init(Status status, long actionId) throws AdapterException {
    this.status = status;
    try {
      // The configuration is read only here, so later changes to it do not reach this executor; a
      // failure while loading the properties is wrapped in AdapterException.
      reqExec = new RequestExecutor(configuration.getSAPRequestProperties(), configuration.isReplaceEscapedControlChars());
    }
    catch (Exception sape) {
      throw new AdapterException("Error creating RequestExecutor", sape);
    }
  }
}
