/*
 * Runtime-retained pair of strings, a display name and the value itself.
 */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AllowedPropertyValue {
  String displayName();
  String value();
}
