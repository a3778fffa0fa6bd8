/*
 * Runtime-retained description of a parameter: data type, description and the optional flag must
 * be given, while default value and display name default to empty strings.
 */
package de.lanritro.integration.adapter.annotations;

import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AdapterParameter {
  AdapterParameterDataType dataType();
  String description();
  boolean optional();
  String defaultValue() default "";
  String displayName() default "";
}
