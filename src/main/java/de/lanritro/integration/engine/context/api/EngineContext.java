package de.lanritro.integration.engine.context.api;

/**
 * The objects that the engine keeps for a running process.
 */
public interface EngineContext {
  Object getObject(String name);

  void setObject(String name, Object value);
}
