package de.lanritro.integration.util.config;

import java.io.IOException;
import java.io.InputStream;

/**
 * The settings of the X4 server, given as Java system properties.
 */
public final class X4ConfigFactory {
  private static final X4ConfigFactory INSTANCE = new X4ConfigFactory();

  private X4ConfigFactory() {
  }

  public static X4ConfigFactory get() {
    return INSTANCE;
  }

  public String getValue(String key) {
    return System.getProperty(key);
  }

  /**
   * Wraps the stream in a new instance of the named InputStream class.
   */
  public static InputStream wrapStreamRequired(InputStream stream, String className) throws IOException {
    try {
      return (InputStream) Class.forName(className).getConstructor(InputStream.class).newInstance(stream);
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new IOException("Cannot wrap the stream in " + className, e);
    }
  }
}
