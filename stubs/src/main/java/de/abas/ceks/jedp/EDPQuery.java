/*
 * Stand-in for abas' EDP Java API (de.abas.ceks.jedp), which no registry serves and which needs an
 * abas server: the members that AbasAdapter calls, over an abas ERP inside this process that
 * starts empty in each JVM.
 */
package de.abas.ceks.jedp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EDPQuery {
  private final EDPSession session;
  private Iterator<EDPSession.Record> results;
  private EDPSession.Record current;

  EDPQuery(EDPSession session) {
    this.session = session;
  }

  /**
   * Finds the records of the database group (database:group) whose head fields have every
   * field=value of the ;-separated selection, in storing order. The stand-in knows no index key.
   */
  public void startQuery(String databaseGroup, String key, String selection, String[] fields) throws InvalidQueryException {
    Map<String, String> criteria = new LinkedHashMap<String, String>();
    for (String criterion : selection.split(";")) {
      if (criterion.trim().isEmpty()) {
        continue;
      }
      if (!criterion.contains("=")) {
        throw new InvalidQueryException("Invalid selection: " + criterion);
      }
      criteria.put(criterion.substring(0, criterion.indexOf('=')).trim(), criterion.substring(criterion.indexOf('=') + 1).trim());
    }
    List<EDPSession.Record> found = new ArrayList<EDPSession.Record>();
    for (EDPSession.Record record : session.group(databaseGroup)) {
      if (record.matches(criteria)) {
        found.add(record);
      }
    }
    results = found.iterator();
  }

  public boolean getNextRecord() {
    current = results.hasNext() ? results.next() : null;
    return current != null;
  }

  public String getField(String field) {
    return current.head.getOrDefault(field, "");
  }
}
