/*
 * Keeps JCo 3 destination properties in memory by name and hands them to JCo through the
 * DestinationDataProvider interface; the one PROVIDER instance is the only object callers can
 * reach, since the constructor is private.
 */
package de.lanritro.integration.util.sap;

import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the properties of the JCo 3 destinations by name.
 */
public final class SAPDestinationDataProvider implements DestinationDataProvider {
  public static final SAPDestinationDataProvider PROVIDER = new SAPDestinationDataProvider();

  /**
   * A ConcurrentHashMap lets destinations be set while other threads look them up; it rejects
   * null, so a null name or null properties throws NullPointerException.
   */
  private final Map<String, Properties> destinations = new ConcurrentHashMap<String, Properties>();

  private SAPDestinationDataProvider() {
  }

  public Properties getDestinationProperties(String destinationName) {
    // An unknown name gives null.
    return destinations.get(destinationName);
  }

  public void setDestinationProperties(String destinationName, Properties properties) {
    destinations.put(destinationName, properties);
  }
}
