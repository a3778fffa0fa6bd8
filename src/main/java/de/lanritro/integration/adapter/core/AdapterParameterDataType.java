/*
 * Five constants: string, integer, double, password and array.
 */
package de.lanritro.integration.adapter.core;

public enum AdapterParameterDataType {
  STRING, INTEGER, DOUBLE, PASSWORD, ARRAY
}
