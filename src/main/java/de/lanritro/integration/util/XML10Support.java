/*
 * Strips from a string each code point outside the XML 1.0 Char production, keeping tab, line feed
 * and carriage return.
 */
package de.lanritro.integration.util;

public final class XML10Support {
  private XML10Support() {
  }

  /**
   * Removes the characters that XML 1.0 does not allow.
   */
  public static String filterToValidXmlString(String text) {
    StringBuilder valid = new StringBuilder(text.length());
    // Filtering by code point keeps surrogate pairs whole, so a character such as U+1F600 passes
    // as one value; a lone surrogate falls in the D800–DFFF gap and is dropped.
    text.codePoints().filter(c -> c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
        || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF)).forEach(valid::appendCodePoint);
    return valid.toString();
  }
}
