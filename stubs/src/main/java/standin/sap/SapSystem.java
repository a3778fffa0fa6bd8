/*
 * Stand-in: an SAP system inside this process (system X4S). It stands behind the JCo 2 and
 * JCo 3 stand-ins (com.sap.mw.*, com.sap.conn.*), which are thin and delegate to it. No real SAP
 * system and no SAP native library can be had here.
 */
package standin.sap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class SapSystem {
  public static final String SYSTEM_ID = "X4S";

  /** function, group, text, import parameters, export parameters, tables (name:field,field) */
  private static final String[][] FUNCTIONS = {
    {"STFC_CONNECTION", "SRFC", "RFC test: connection", "REQUTEXT", "ECHOTEXT RESPTEXT", ""},
    {"RFC_FUNCTION_SEARCH", "RFC1", "Search for function modules", "FUNCNAME GROUPNAME", "",
      "FUNCTIONS:FUNCNAME,GROUPNAME,STEXT"},
    {"RFC_GET_FUNCTION_INTERFACE", "RFC1", "Interface of a function module", "FUNCNAME", "",
      "PARAMS:PARAMCLASS,PARAMETER,FIELDNAME"},
    {"RFC_READ_TABLE", "SDTX", "Read a table", "QUERY_TABLE DELIMITER ROWCOUNT", "", "FIELDS:FIELDNAME DATA:WA"},
    {"IDOCTYPE_READ_COMPLETE", "EDIMEXT", "Read an IDoc type", "PI_IDOCTYP PI_CIMTYP", "",
      "PT_SEGMENTS:SEGMENTTYP,PARSEG,OCCMIN,OCCMAX PT_FIELDS:SEGMENTTYP,FIELDNAME"}};

  /** IDoc type, message type, text, then its segments: name parent(- for none) min max fields */
  private static final String[][] IDOC_TYPES = {
    {"ORDERS05", "ORDERS", "Purchasing/Sales", "E1EDK01 - 1 1 CURCY,BELNR", "E1EDKA1 - 0 99 PARVW,PARTN,NAME1",
      "E1EDP01 - 1 999 POSEX,MENGE,MENEE", "E1EDP19 E1EDP01 0 99 QUALF,IDTNR,KTEXT"},
    {"MATMAS05", "MATMAS", "Material master", "E1MARAM - 1 1 MATNR,MTART,MEINS", "E1MAKTM E1MARAM 0 99 SPRAS,MAKTX"}};

  private static final Set<String> RECEIVED_TIDS = Collections.synchronizedSet(new HashSet<String>());

  private SapSystem() {
  }

  /** What the system refuses; each API turns it into its own exception. */
  public static class SapError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SapError(String message) {
      super(message);
    }
  }

  /** A logon to this system. */
  public static final class Logon {
    final String host;
    final String client;
    final String user;

    Logon(String host, String client, String user) {
      this.host = host;
      this.client = client;
      this.user = user;
    }
  }

  /** One call of a function: its parameters with their values, the tables with their rows. */
  public static final class Call {
    public final String name;
    public final Map<String, String> imports;
    public final Map<String, String> exports;
    public final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<String, List<Map<String, String>>>();
    private final Map<String, String[]> tableFields = new LinkedHashMap<String, String[]>();

    Call(String[] definition) {
      name = definition[0];
      imports = record(definition[3].split(" "));
      exports = record(definition[4].split(" "));
      for (String table : definition[5].split(" ")) {
        if (!table.isEmpty()) {
          String[] nameAndFields = table.split(":");
          tableFields.put(nameAndFields[0], nameAndFields[1].split(","));
          tables.put(nameAndFields[0], new ArrayList<Map<String, String>>());
        }
      }
    }

    public String[] fields(String table) {
      return tableFields.get(table);
    }

    /** Appends an empty row to the table. */
    public Map<String, String> appendRow(String table) {
      if (!tables.containsKey(table)) {
        throw new SapError("Table " + table + " is not a parameter of " + name);
      }
      Map<String, String> row = record(tableFields.get(table));
      tables.get(table).add(row);
      return row;
    }

    private void addRow(String table, String... values) {
      Map<String, String> row = appendRow(table);
      int i = 0;
      for (String field : tableFields.get(table)) {
        row.put(field, values[i++]);
      }
    }
  }

  private static Map<String, String> record(String[] fields) {
    Map<String, String> record = new LinkedHashMap<String, String>();
    for (String field : fields) {
      if (!field.isEmpty()) {
        record.put(field, "");
      }
    }
    return record;
  }

  /** Sets a field of a parameter list or of a table row. */
  public static void put(Map<String, String> record, String field, String value) {
    if (!record.containsKey(field)) {
      throw new SapError("Field " + field + " does not exist");
    }
    record.put(field, value);
  }

  /**
   * Only checks that host, client, user and password are present, so any non-empty password is
   * accepted; a real SAP system checks the password and refuses a wrong one.
   */
  public static Logon logon(Properties properties) {
    for (String key : new String[] {"jco.client.ashost", "jco.client.client", "jco.client.user", "jco.client.passwd"}) {
      String value = properties.getProperty(key);
      if (value == null || value.isEmpty()) {
        throw new SapError("Logon to " + SYSTEM_ID + " refused: " + key + " is missing");
      }
    }
    return new Logon(properties.getProperty("jco.client.ashost"), properties.getProperty("jco.client.client"),
        properties.getProperty("jco.client.user"));
  }

  /** A new call of the function, null if the system has no such function. */
  public static Call newCall(String function) {
    // Only the five function modules in FUNCTIONS exist here, while a real SAP system offers many
    // more, so a function name that resolves there can give null here.
    String[] definition = find(FUNCTIONS, function);
    return definition == null ? null : new Call(definition);
  }

  private static String[] find(String[][] definitions, String name) {
    for (String[] definition : definitions) {
      if (definition[0].equals(name)) {
        return definition;
      }
    }
    return null;
  }

  private static boolean matches(String value, String pattern) {
    return value.matches("\\Q" + pattern.replace("*", "\\E.*\\Q") + "\\E");
  }

  public static void execute(Logon logon, Call call) {
    Map<String, String> in = call.imports;
    switch (call.name) {
      case "STFC_CONNECTION":
        call.exports.put("ECHOTEXT", in.get("REQUTEXT"));
        call.exports.put("RESPTEXT", "SAP system " + SYSTEM_ID + " on " + logon.host + ", client " + logon.client
            + ", user " + logon.user);
        break;
      case "RFC_FUNCTION_SEARCH":
        String group = in.get("GROUPNAME").isEmpty() ? "*" : in.get("GROUPNAME");
        for (String[] function : FUNCTIONS) {
          if (matches(function[0], in.get("FUNCNAME")) && matches(function[1], group)) {
            call.addRow("FUNCTIONS", function[0], function[1], function[2]);
          }
        }
        break;
      case "RFC_GET_FUNCTION_INTERFACE":
        Call function = newCall(in.get("FUNCNAME"));
        if (function == null) {
          throw new SapError("FU_NOT_FOUND");
        }
        for (String parameter : function.imports.keySet()) {
          call.addRow("PARAMS", "I", parameter, "");
        }
        for (String parameter : function.exports.keySet()) {
          call.addRow("PARAMS", "E", parameter, "");
        }
        for (String table : function.tables.keySet()) {
          for (String field : function.fields(table)) {
            call.addRow("PARAMS", "T", table, field);
          }
        }
        break;
      case "RFC_READ_TABLE":
        readTable(call);
        break;
      default:
        readIdocType(call);
    }
  }

  private static void readTable(Call call) {
    List<String> header;
    List<String[]> records = new ArrayList<String[]>();
    // Only TFDIR and EDBAS can be read, and their rows come from the FUNCTIONS and IDOC_TYPES
    // tables rather than from a database; any other table gives TABLE_NOT_AVAILABLE, whereas a
    // real RFC_READ_TABLE reads any transparent table that the user may display.
    if ("TFDIR".equals(call.imports.get("QUERY_TABLE"))) {
      header = List.of("FUNCNAME", "PNAME");
      for (String[] function : FUNCTIONS) {
        records.add(new String[] {function[0], "SAPL" + function[1]});
      }
    } else if ("EDBAS".equals(call.imports.get("QUERY_TABLE"))) {
      header = List.of("IDOCTYP", "DESCRP");
      for (String[] type : IDOC_TYPES) {
        records.add(new String[] {type[0], type[2]});
      }
    } else {
      throw new SapError("TABLE_NOT_AVAILABLE");
    }
    List<Integer> columns = new ArrayList<Integer>();
    for (Map<String, String> field : call.tables.get("FIELDS")) {
      if (!header.contains(field.get("FIELDNAME"))) {
        throw new SapError("FIELD_NOT_VALID");
      }
      columns.add(header.indexOf(field.get("FIELDNAME")));
    }
    if (columns.isEmpty()) {
      for (String column : header) {
        columns.add(header.indexOf(column));
        call.addRow("FIELDS", column);
      }
    }
    int rowCount = call.imports.get("ROWCOUNT").isEmpty() ? 0 : Integer.parseInt(call.imports.get("ROWCOUNT"));
    for (String[] record : records) {
      if (rowCount > 0 && call.tables.get("DATA").size() == rowCount) {
        break;
      }
      List<String> values = new ArrayList<String>();
      for (int column : columns) {
        values.add(record[column]);
      }
      call.addRow("DATA", String.join(call.imports.get("DELIMITER"), values));
    }
  }

  private static void readIdocType(Call call) {
    String[] type = find(IDOC_TYPES, call.imports.get("PI_IDOCTYP"));
    // Only ORDERS05 and MATMAS05 are known, and any extension in PI_CIMTYP is refused with
    // OBJECT_UNKNOWN, whereas a real system also reads extended IDoc types.
    if (type == null || !call.imports.get("PI_CIMTYP").isEmpty()) {
      throw new SapError("OBJECT_UNKNOWN");
    }
    for (int i = 3; i < type.length; i++) {
      String[] segment = type[i].split(" ");
      call.addRow("PT_SEGMENTS", segment[0], "-".equals(segment[1]) ? "" : segment[1], segment[2], segment[3]);
      for (String field : segment[4].split(",")) {
        call.addRow("PT_FIELDS", segment[0], field);
      }
    }
  }

  /** An IDoc: the control record and the data segments below the root; the IDoc APIs' documents. */
  public static class IDoc {
    private final Map<String, String> control = new LinkedHashMap<String, String>();
    protected final Segment root;

    /** An IDoc of the type; fails for an unknown type or any extension. */
    protected IDoc(String type, String extension) {
      String[] definition = find(IDOC_TYPES, type);
      if (definition == null || extension != null) {
        throw new SapError("OBJECT_UNKNOWN: IDoc type " + type + (extension == null ? "" : ", extension " + extension));
      }
      control.put("IDOCTYP", definition[0]);
      control.put("MESTYP", definition[1]);
      root = new Segment(definition, "-", null);
    }

    public String toXML() {
      Element rootElement = DocumentHelper.createElement(control.get("IDOCTYP"));
      Element body = rootElement.addElement("IDOC").addAttribute("BEGIN", "1");
      Element controlElement = body.addElement("EDI_DC40").addAttribute("SEGMENT", "1");
      controlElement.addElement("TABNAM").setText("EDI_DC40");
      control.forEach((field, value) -> controlElement.addElement(field).setText(value));
      for (Segment segment : root.children) {
        segment.write(body);
      }
      return rootElement.asXML();
    }

    public void setMessageType(String value) {
      control.put("MESTYP", value);
    }

    public void setMessageCode(String value) {
      control.put("MESCOD", value);
    }

    public void setMessageFunction(String value) {
      control.put("MESFCT", value);
    }

    public void setSenderPort(String value) {
      control.put("SNDPOR", value);
    }

    public void setSenderPartnerType(String value) {
      control.put("SNDPRT", value);
    }

    public void setSenderPartnerNumber(String value) {
      control.put("SNDPRN", value);
    }

    public void setSenderPartnerFunction(String value) {
      control.put("SNDPFC", value);
    }

    public void setRecipientPort(String value) {
      control.put("RCVPOR", value);
    }

    public void setRecipientPartnerType(String value) {
      control.put("RCVPRT", value);
    }

    public void setRecipientPartnerNumber(String value) {
      control.put("RCVPRN", value);
    }

    public void setRecipientPartnerFunction(String value) {
      control.put("RCVPFC", value);
    }
  }

  public static final class Segment {
    private final String[] type;
    private final String name;
    private final String[] fieldNames;
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    private final List<Segment> children = new ArrayList<Segment>();

    Segment(String[] type, String name, String[] fieldNames) {
      this.type = type;
      this.name = name;
      this.fieldNames = fieldNames;
    }

    /** The definitions (name parent min max fields) of the segments that may stand below this one. */
    private List<String[]> childTypes() {
      List<String[]> childTypes = new ArrayList<String[]>();
      for (int i = 3; i < type.length; i++) {
        if (type[i].split(" ")[1].equals(name)) {
          childTypes.add(type[i].split(" "));
        }
      }
      return childTypes;
    }

    public Segment addChild(String segment) {
      for (String[] childType : childTypes()) {
        if (childType[0].equals(segment)) {
          Segment child = new Segment(type, segment, childType[4].split(","));
          children.add(child);
          return child;
        }
      }
      throw new SapError("IDoc type " + type[0] + " has no segment " + segment + " below " + name);
    }

    public void setField(String field, String value) {
      if (fieldNames == null || !List.of(fieldNames).contains(field)) {
        throw new SapError("Segment " + name + " has no field " + field);
      }
      fields.put(field, value);
    }

    /** Checks the occurrences of the segments below this one and below those. */
    public void checkSyntax() {
      for (String[] childType : childTypes()) {
        int count = 0;
        for (Segment child : children) {
          count += child.name.equals(childType[0]) ? 1 : 0;
        }
        if (count < Integer.parseInt(childType[2]) || count > Integer.parseInt(childType[3])) {
          throw new SapError("Segment " + childType[0] + " occurs " + count + " times, allowed are " + childType[2]
              + " to " + childType[3]);
        }
      }
      for (Segment child : children) {
        child.checkSyntax();
      }
    }

    private void write(Element parent) {
      Element element = parent.addElement(name).addAttribute("SEGMENT", "1");
      fields.forEach((field, value) -> element.addElement(field).setText(value));
      for (Segment child : children) {
        child.write(element);
      }
    }
  }

  public static String createTID() {
    return UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
  }

  /** Receives an IDoc in its XML form; an IDoc is taken once per TID. */
  public static void receive(String xml, String tid) {
    Document document;
    try {
      document = DocumentHelper.parseText(xml);
    } catch (DocumentException e) {
      throw new SapError("IDoc not readable: " + e.getMessage());
    }
    // The IDoc is only printed to standard output and is not posted or stored as a real SAP system
    // would do; an IDoc with a TID already received is silently skipped until confirmTID removes
    // that TID.
    if (RECEIVED_TIDS.add(tid)) {
      System.out.println("SAP " + SYSTEM_ID + " received IDoc " + document.valueOf("/*/IDOC/EDI_DC40/IDOCTYP")
          + " message type " + document.valueOf("/*/IDOC/EDI_DC40/MESTYP") + " with TID " + tid);
      System.out.println(xml);
    }
  }

  public static void confirmTID(String tid) {
    RECEIVED_TIDS.remove(tid);
  }
}
