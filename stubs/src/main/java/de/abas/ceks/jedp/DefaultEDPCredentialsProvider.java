/*
 * Stand-in for abas' EDP Java API (de.abas.ceks.jedp), which no registry serves and which needs an
 * abas server: the members that AbasAdapter calls, over an abas ERP inside this process that
 * starts empty in each JVM.
 */
package de.abas.ceks.jedp;

public class DefaultEDPCredentialsProvider implements EDPCredentialsProvider {
  private final String password;

  public DefaultEDPCredentialsProvider(String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }
}
