package de.lanritro.integration.adapter.core;

import de.lanritro.integration.engine.context.api.CloseableContextParameter;
import de.lanritro.integration.engine.context.api.EngineContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The values of the running process and its engine context; a process runs in one thread.
 */
public final class ProcessContext {
  private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);
  private static final ThreadLocal<Map<String, Object>> ENGINE_OBJECTS = ThreadLocal.withInitial(HashMap::new);

  private ProcessContext() {
  }

  public static Object get(String key) {
    return VALUES.get().get(key);
  }

  public static void set(String key, Object value) {
    VALUES.get().put(key, value);
  }

  public static void remove(String key) {
    VALUES.get().remove(key);
  }

  public static EngineContext getEngineContext() {
    final Map<String, Object> objects = ENGINE_OBJECTS.get();
    return new EngineContext() {
      public Object getObject(String name) {
        return objects.get(name);
      }

      public void setObject(String name, Object value) {
        objects.put(name, value);
      }
    };
  }

  /**
   * Ends the process: closes every closeable parameter of the process and of its engine
   * context, then drops both.
   */
  public static void close() {
    List<Object> values = new ArrayList<Object>(VALUES.get().values());
    values.addAll(ENGINE_OBJECTS.get().values());
    for (Object value : values) {
      if (value instanceof CloseableContextParameter) {
        ((CloseableContextParameter) value).close();
      }
    }
    VALUES.remove();
    ENGINE_OBJECTS.remove();
  }
}
