/*
 * Checked exception that is always built from both a message and a cause.
 */
package de.lanritro.integration.adapter.core;

public class AdapterException extends Exception {
  private static final long serialVersionUID = 1L;

  public AdapterException(String message, Throwable cause) {
    super(message, cause);
  }
}
