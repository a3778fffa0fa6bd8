/*
 * Stand-in for SAP JCo 3 (com.sap.conn.jco), which needs SAP's native library: the members that
 * the adapters call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.conn.jco.ext;

public final class Environment {
  private static DestinationDataProvider destinationDataProvider;
  private static SessionReferenceProvider sessionReferenceProvider;

  private Environment() {
  }

  public static boolean isDestinationDataProviderRegistered() {
    return destinationDataProvider != null;
  }

  public static void registerDestinationDataProvider(DestinationDataProvider provider) {
    if (destinationDataProvider != null) {
      throw new IllegalStateException("A DestinationDataProvider is already registered");
    }
    destinationDataProvider = provider;
  }

  public static void registerSessionReferenceProvider(SessionReferenceProvider provider) {
    if (sessionReferenceProvider != null) {
      throw new IllegalStateException("A SessionReferenceProvider is already registered");
    }
    sessionReferenceProvider = provider;
  }

  /** For the stand-in's destinations. */
  public static DestinationDataProvider getDestinationDataProvider() {
    return destinationDataProvider;
  }

  /** For the stand-in's JCoContext. */
  public static SessionReferenceProvider getSessionReferenceProvider() {
    return sessionReferenceProvider;
  }
}
