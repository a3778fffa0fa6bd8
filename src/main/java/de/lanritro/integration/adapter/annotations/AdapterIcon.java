/*
 * Holds four required icon strings; RUNTIME retention lets reflection read them from annotated
 * elements at run time.
 */
package de.lanritro.integration.adapter.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AdapterIcon {
  String icon16();
  String icon24();
  String icon32();
  String icon48();
}
