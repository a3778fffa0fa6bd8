/*
 * Checked exception built only from a cause, whose toString becomes its message.
 */
package de.lanritro.integration.adapter.sapadapter;

public class SAPException extends Exception {
  private static final long serialVersionUID = 1L;

  public SAPException(Throwable cause) {
    super(cause);
  }
}
