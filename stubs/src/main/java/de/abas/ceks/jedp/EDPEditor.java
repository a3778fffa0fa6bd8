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

public class EDPEditor {
  public static final int EDIT_GET = 1;
  public static final int EDIT_UPDATE = 2;
  public static final int REFTYPE_NUMSW = 1;
  public static final int REFTYPE_REF = 2;

  private static final String INFOSYSTEM = "Infosystem";

  private final EDPSession session;
  private List<EDPSession.Record> group;
  private EDPSession.Record original;
  private EDPSession.Record record;
  private boolean infosystem;

  EDPEditor(EDPSession session) {
    this.session = session;
  }

  public void beginEditNew(String database, String group) throws CantBeginEditException {
    if (database.isEmpty() || group.isEmpty()) {
      throw new CantBeginEditException("No database group " + database + ":" + group);
    }
    this.group = session.group(database + ":" + group);
    original = null;
    record = new EDPSession.Record();
  }

  /**
   * Opens the record whose nummer or such is ref; the infosystem ref lists the records of the
   * database group ref, filtered by the head fields that are set.
   */
  public void beginEdit(int mode, String database, String group, int refType, String ref) throws CantBeginEditException {
    infosystem = INFOSYSTEM.equals(database);
    this.group = session.group(infosystem ? ref : database + ":" + group);
    record = new EDPSession.Record();
    if (infosystem) {
      return;
    }
    for (EDPSession.Record candidate : this.group) {
      if (ref.equals(candidate.head.get("nummer")) || ref.equals(candidate.head.get("such"))) {
        original = candidate;
        record = candidate.copy();
        return;
      }
    }
    record = null;
    throw new CantBeginEditException("No record " + ref + " in " + database + ":" + group);
  }

  public void setFieldVal(String field, String value) throws CantChangeFieldValException {
    record.head.put(field, value);
  }

  public void setFieldVal(int row, String field, String value) throws CantChangeFieldValException {
    if (row < 1 || row > record.rows.size()) {
      throw new CantChangeFieldValException("Row " + row + " does not exist");
    }
    record.rows.get(row - 1).put(field, value);
  }

  public void insertRow(int row) throws InvalidRowOperationException {
    if (row < 1 || row > record.rows.size() + 1) {
      throw new InvalidRowOperationException("Row " + row + " cannot be inserted into " + record.rows.size() + " rows");
    }
    record.rows.add(row - 1, new LinkedHashMap<String, String>());
  }

  private List<Map<String, String>> rows() {
    if (!infosystem) {
      return record.rows;
    }
    List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    for (EDPSession.Record candidate : group) {
      if (candidate.matches(record.head)) {
        rows.add(candidate.head);
      }
    }
    return rows;
  }

  public int getRowCount() throws CantReadStatusError {
    return rows().size();
  }

  public String getFieldVal(int row, String field) throws CantReadFieldPropertyException {
    List<Map<String, String>> rows = rows();
    if (row < 1 || row > rows.size()) {
      throw new CantReadFieldPropertyException("Row " + row + " does not exist");
    }
    return rows.get(row - 1).getOrDefault(field, "");
  }

  /** Stores the record; a new one gets the next nummer of its group unless one was set. */
  public void endEditSave() {
    if (original == null) {
      int next = 1;
      for (EDPSession.Record stored : group) {
        if (stored.head.getOrDefault("nummer", "").matches("\\d+")) {
          next = Math.max(next, Integer.parseInt(stored.head.get("nummer")) + 1);
        }
      }
      record.head.putIfAbsent("nummer", Integer.toString(next));
      group.add(record);
    } else {
      group.set(group.indexOf(original), record);
    }
    endEditCancel();
  }

  /** Ends the edit and drops what was not saved. */
  public void endEditCancel() {
    original = null;
    record = null;
    infosystem = false;
  }
}
