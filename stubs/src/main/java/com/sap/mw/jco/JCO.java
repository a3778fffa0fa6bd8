/*
 * Stand-in for SAP JCo 2 (com.sap.mw.jco), which needs SAP's native library: the members that
 * the adapters call, over the SAP system stand-in standin.sap.SapSystem.
 */
package com.sap.mw.jco;

import com.sap.mw.idoc.IDoc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import standin.sap.SapSystem;

public final class JCO {
  private static final PoolManager POOL_MANAGER = new PoolManager();

  private JCO() {
  }

  public static class Exception extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public Exception(String message) {
      super(message);
    }
  }

  public static Client createClient(Properties properties) {
    return new Client(properties, null);
  }

  public static PoolManager getClientPoolManager() {
    return POOL_MANAGER;
  }

  /** A connected client of the pool. */
  public static Client getClient(String poolName) {
    Pool pool = POOL_MANAGER.getPool(poolName);
    if (pool == null) {
      throw new Exception("Pool " + poolName + " does not exist");
    }
    return pool.take();
  }

  /** Gives a client of a pool back to its pool. */
  public static void releaseClient(Client client) {
    client.pool.giveBack(client);
  }

  public static class Client {
    private final Properties properties;
    private final Pool pool;
    private SapSystem.Logon logon;
    private long released;

    Client(Properties properties, Pool pool) {
      this.properties = properties;
      this.pool = pool;
    }

    public void connect() {
      try {
        logon = SapSystem.logon(properties);
      } catch (SapSystem.SapError e) {
        throw new Exception(e.getMessage());
      }
    }

    /**
     * In this stub, disconnecting only drops the logon, unlike JCo, which closes the connection to
     * the SAP system.
     */
    public void disconnect() {
      logon = null;
    }

    SapSystem.Logon logon() {
      if (logon == null) {
        throw new Exception("The client is not connected");
      }
      return logon;
    }

    public void execute(Function function) {
      try {
        SapSystem.execute(logon(), function.call);
      } catch (SapSystem.SapError e) {
        throw new Exception(e.getMessage());
      }
    }

    public String createTID() {
      return SapSystem.createTID();
    }

    public void send(IDoc.Document idoc, String tid) {
      logon();
      SapSystem.receive(idoc.toXML(), tid);
    }

    public void confirmTID(String tid) {
      SapSystem.confirmTID(tid);
    }
  }

  public static class Repository {
    private final Client client;

    public Repository(String name, Client client) {
      this.client = client;
    }

    /** The template of the function, null if the system has no such function. */
    public IFunctionTemplate getFunctionTemplate(String name) {
      client.logon();
      if (SapSystem.newCall(name) == null) {
        return null;
      }
      return () -> new Function(SapSystem.newCall(name));
    }
  }

  public static class Function {
    private final SapSystem.Call call;

    Function(SapSystem.Call call) {
      this.call = call;
    }

    public ParameterList getImportParameterList() {
      return call.imports.isEmpty() ? null : new ParameterList("INPUT", call);
    }

    public ParameterList getExportParameterList() {
      return call.exports.isEmpty() ? null : new ParameterList("OUTPUT", call);
    }

    public ParameterList getTableParameterList() {
      return call.tables.isEmpty() ? null : new ParameterList("TABLES", call);
    }
  }

  /** The import (INPUT), export (OUTPUT) or table (TABLES) parameters of a call, read and written as XML. */
  public static class ParameterList {
    private final String tag;
    private final SapSystem.Call call;

    ParameterList(String tag, SapSystem.Call call) {
      this.tag = tag;
      this.call = call;
    }

    private Map<String, String> scalars() {
      return "INPUT".equals(tag) ? call.imports : call.exports;
    }

    public String toXML() {
      Element root = DocumentHelper.createElement(tag);
      if ("TABLES".equals(tag)) {
        call.tables.forEach((table, rows) -> {
          Element tableElement = root.addElement(table);
          for (Map<String, String> row : rows) {
            Element item = tableElement.addElement("item");
            row.forEach((field, value) -> item.addElement(field).setText(value));
          }
        });
      } else {
        scalars().forEach((field, value) -> root.addElement(field).setText(value));
      }
      return root.asXML();
    }

    public void fromXML(String xml) {
      Element root;
      try {
        root = DocumentHelper.parseText(xml).getRootElement();
      } catch (DocumentException e) {
        throw new Exception(e.getMessage());
      }
      for (Element element : root.elements()) {
        if ("TABLES".equals(tag)) {
          for (Element item : element.elements("item")) {
            Map<String, String> row = call.appendRow(element.getName());
            for (Element field : item.elements()) {
              SapSystem.put(row, field.getName(), field.getText());
            }
          }
        } else {
          SapSystem.put(scalars(), element.getName(), element.getText());
        }
      }
    }

    /** The tables of the list. */
    public FieldIterator fields() {
      List<Field> fields = new ArrayList<Field>();
      for (String table : call.tables.keySet()) {
        fields.add(new Field(table, call.fields(table)));
      }
      return new FieldIterator(fields);
    }
  }

  public static class FieldIterator {
    private final Iterator<Field> fields;

    FieldIterator(List<Field> fields) {
      this.fields = fields.iterator();
    }

    public boolean hasNextFields() {
      return fields.hasNext();
    }

    public Field nextField() {
      return fields.next();
    }
  }

  public static class Field {
    private final String name;
    private final String[] tableFields;

    Field(String name, String[] tableFields) {
      this.name = name;
      this.tableFields = tableFields;
    }

    public String getName() {
      return name;
    }

    public Table getTable() {
      return new Table(tableFields);
    }
  }

  public static class Table {
    private final String[] fields;

    Table(String[] fields) {
      this.fields = fields;
    }

    public FieldIterator fields() {
      List<Field> list = new ArrayList<Field>();
      for (String field : fields) {
        list.add(new Field(field, null));
      }
      return new FieldIterator(list);
    }
  }

  /** Hands out at most its size of connected clients; a client idle past the connection timeout is dropped. */
  public static class Pool {
    private final String name;
    private final Client template;
    private final int max;
    private final Deque<Client> free = new ArrayDeque<Client>();
    private int used;
    private int connectionTimeout;

    Pool(String name, Client template, int max) {
      this.name = name;
      this.template = template;
      this.max = max;
    }

    public String getName() {
      return name;
    }

    public synchronized int getNumUsed() {
      return used;
    }

    public void setConnectionTimeout(int connectionTimeout) {
      this.connectionTimeout = connectionTimeout;
    }

    /** Idle clients are checked when a client is taken, so no period applies. */
    public void setTimeoutCheckPeriod(int timeoutCheckPeriod) {
    }

    synchronized Client take() {
      if (used == max) {
        throw new Exception("Pool " + name + " exhausted: all " + max + " clients are in use");
      }
      Client client = free.poll();
      if (client != null && connectionTimeout > 0 && System.currentTimeMillis() - client.released > connectionTimeout) {
        client.disconnect();
      }
      if (client == null) {
        client = new Client(template.properties, this);
      }
      if (client.logon == null) {
        client.connect();
      }
      used++;
      return client;
    }

    synchronized void giveBack(Client client) {
      used--;
      client.released = System.currentTimeMillis();
      free.push(client);
    }
  }

  public static class PoolManager {
    private final Map<String, Pool> pools = new ConcurrentHashMap<String, Pool>();

    public Pool getPool(String name) {
      return pools.get(name);
    }

    public void addPool(String name, Client template, int max) {
      pools.put(name, new Pool(name, template, max));
    }

    public void removePool(String name) {
      pools.remove(name);
    }
  }
}
