/*
 * Checked exception built from either a message or a cause; with a cause, the cause's toString
 * becomes the message.
 */
package de.lanritro.integration.adapter.sapjco3;

public class SAPException extends Exception {
  private static final long serialVersionUID = 1L;

  public SAPException(String message) {
    super(message);
  }

  public SAPException(Throwable cause) {
    super(cause);
  }
}
