/*
 * Logs a throwable at error level through SLF4J, with its toString as message and the throwable
 * itself for the stack trace.
 */
package de.lanritro.integration.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogHelper {
  private static final Logger LOGGER = LoggerFactory.getLogger(LogHelper.class);

  private LogHelper() {
  }

  public static void generalError(Throwable e) {
    LOGGER.error(e.toString(), e);
  }
}
