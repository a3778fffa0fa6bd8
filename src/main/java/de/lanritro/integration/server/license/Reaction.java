package de.lanritro.integration.server.license;

/**
 * What the server does when the licence of a class is violated.
 */
public enum Reaction {
  Log
}
