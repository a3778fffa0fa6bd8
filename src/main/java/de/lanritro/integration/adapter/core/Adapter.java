package de.lanritro.integration.adapter.core;

/**
 * An adapter of the X4 server: the server fills its configuration bean, calls
 * init and then the adapter's operations.
 */
public interface Adapter {
  void cleanup() throws AdapterException;

  Object getConfigurationBean();

  void init(Status status, long id) throws AdapterException;
}
