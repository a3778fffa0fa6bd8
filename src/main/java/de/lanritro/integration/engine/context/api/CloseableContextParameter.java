package de.lanritro.integration.engine.context.api;

/**
 * A context parameter that the engine closes when the process ends.
 */
public interface CloseableContextParameter {
  void close();
}
