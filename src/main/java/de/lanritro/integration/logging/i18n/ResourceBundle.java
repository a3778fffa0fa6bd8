package de.lanritro.integration.logging.i18n;

/**
 * The messages of a properties bundle on the class path.
 */
public final class ResourceBundle {
  private final java.util.ResourceBundle bundle;

  private ResourceBundle(java.util.ResourceBundle bundle) {
    this.bundle = bundle;
  }

  public static ResourceBundle getInstance(String baseName) {
    return new ResourceBundle(java.util.ResourceBundle.getBundle(baseName.replace('/', '.')));
  }

  public String getString(String key) {
    return bundle.getString(key);
  }
}
