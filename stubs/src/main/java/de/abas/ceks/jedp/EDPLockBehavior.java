/*
 * Stand-in for abas' EDP Java API (de.abas.ceks.jedp), which no registry serves and which needs an
 * abas server: the members that AbasAdapter calls, over an abas ERP inside this process that
 * starts empty in each JVM.
 */
package de.abas.ceks.jedp;

/** wait: 0 wait infinitely, 1 wait for timeout seconds, 2 don't wait. */
public class EDPLockBehavior {
  final int wait;
  final int timeout;

  public EDPLockBehavior(int wait, int timeout) {
    this.wait = wait;
    this.timeout = timeout;
  }
}
