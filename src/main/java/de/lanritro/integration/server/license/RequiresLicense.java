package de.lanritro.integration.server.license;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class that runs only under a valid licence.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresLicense {
  Reaction violationReaction();
}
