/*
 * Stand-in for abas' EDP Java API (de.abas.ceks.jedp), which no registry serves and which needs an
 * abas server: the members that AbasAdapter calls, over an abas ERP inside this process that
 * starts empty in each JVM.
 */
package de.abas.ceks.jedp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EDPSession {
  /** The data of each abas ERP (host:port/mandant): its database groups (database:group) with their records. */
  private static final Map<String, Map<String, List<Record>>> ERP = new ConcurrentHashMap<String, Map<String, List<Record>>>();

  private Map<String, List<Record>> groups;

  EDPSession() {
  }

  /** A record: head fields and table rows of fields. */
  static final class Record {
    final Map<String, String> head = new LinkedHashMap<String, String>();
    final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

    Record copy() {
      Record copy = new Record();
      copy.head.putAll(head);
      for (Map<String, String> row : rows) {
        copy.rows.add(new LinkedHashMap<String, String>(row));
      }
      return copy;
    }

    /** Whether every field of the selection has its value in the head. */
    boolean matches(Map<String, String> selection) {
      for (Map.Entry<String, String> field : selection.entrySet()) {
        if (!field.getValue().equals(head.getOrDefault(field.getKey(), ""))) {
          return false;
        }
      }
      return true;
    }
  }

  public void beginSession(EDPConnectionProperties properties, EDPCredentialsProvider credentials)
      throws CantBeginSessionException {
    String missing = empty(properties.host) ? "host" : properties.port <= 0 ? "port"
        : empty(properties.mandant) ? "mandant" : empty(credentials.getPassword()) ? "password" : null;
    if (missing != null) {
      throw new CantBeginSessionException("Cannot begin the session: no " + missing + " given");
    }
    groups = ERP.computeIfAbsent(properties.host + ":" + properties.port + "/" + properties.mandant,
        erp -> new ConcurrentHashMap<String, List<Record>>());
  }

  private static boolean empty(String value) {
    return value == null || value.isEmpty();
  }

  /** The stand-in keeps every value as text: there is no date form to set. */
  public void setDateMode(int mode) {
  }

  /** The stand-in keeps every value as text: there is no free text form to set. */
  public void setFTMode(EDPFTextMode mode) {
  }

  public void setLockBehavior(EDPLockBehavior behavior) throws InvalidSettingValueException {
    if (behavior.wait < 0 || behavior.wait > 2 || behavior.timeout < 0) {
      throw new InvalidSettingValueException("Invalid lock behavior: wait " + behavior.wait + ", timeout " + behavior.timeout);
    }
  }

  public EDPQuery createQuery() {
    return new EDPQuery(this);
  }

  public EDPEditor createEditor() {
    return new EDPEditor(this);
  }

  public void endSession() {
    groups = null;
  }

  List<Record> group(String databaseGroup) {
    return groups.computeIfAbsent(databaseGroup, group -> new ArrayList<Record>());
  }
}
