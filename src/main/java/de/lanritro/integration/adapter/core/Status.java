package de.lanritro.integration.adapter.core;

/**
 * The status of the operation that an adapter runs; the host reads it after each operation.
 */
public class Status {
  private String state = "OK";

  public void setOk() {
    state = "OK";
  }

  public void setError() {
    state = "ERROR";
  }

  public void setTimeoutExceed() {
    state = "TIMEOUT_EXCEED";
  }

  public String getState() {
    return state;
  }
}
