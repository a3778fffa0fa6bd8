/*
 * Stand-in for the X4 integration server, which can't be had here: it runs the steps of one X4
 * process in this JVM, the host's part and no more. There is no licence server here, so the
 * licence of a class that requires one is refused and the class's declared reaction applies.
 *
 * mvn -q compile exec:java -Dexec.args="<adapter class> <config.properties> <operation> <input.xml>..."
 */
package standin.x4;

import de.lanritro.integration.adapter.XadManInterface;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Properties;

/** One X4 process: the adapter, started and configured, then its steps, then the end. */
public final class X4Server {
  private static long nextAdapterId = 1;

  private final Object adapter;
  private final Properties configuration;
  private final Status status = new Status();

  public X4Server(String adapterClass, Properties configuration) throws Exception {
    this.configuration = configuration;
    adapter = Class.forName(adapterClass).getDeclaredConstructor().newInstance();
    RequiresLicense licence = adapter.getClass().getAnnotation(RequiresLicense.class);
    if (licence != null) {
      switch (licence.violationReaction()) {
        case Log:
          System.out.println("Licence violation: no licence server, the licence for " + adapterClass
              + " is refused; reaction Log: going on");
          break;
      }
    }
    if (adapter instanceof Adapter) {
      fill(((Adapter) adapter).getConfigurationBean());
      ((Adapter) adapter).init(status, nextAdapterId++);
    } else {
      ((XadManInterface) adapter).init(new de.lanritro.x4.server.project.ProjectExplorer());
      ((XadManInterface) adapter).Activate();
    }
  }

  /** Sets each configured key through set&lt;Key&gt;, and the default of each parameter not configured. */
  private void fill(Object bean) throws Exception {
    Properties values = new Properties();
    for (Field field : bean.getClass().getDeclaredFields()) {
      AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
      AdapterParameterIdOverride override = field.getAnnotation(AdapterParameterIdOverride.class);
      String key = override != null ? override.value() : field.getName();
      if (parameter != null && !parameter.defaultValue().isEmpty() && !configuration.containsKey(key)) {
        values.setProperty(key, parameter.defaultValue());
      }
    }
    values.putAll(configuration);
    for (String key : values.stringPropertyNames()) {
      Method setter = null;
      for (Method method : bean.getClass().getMethods()) {
        if (method.getName().equalsIgnoreCase("set" + key) && method.getParameterCount() == 1) {
          setter = method;
        }
      }
      if (setter == null) {
        throw new IllegalArgumentException("The adapter has no parameter " + key);
      }
      Class<?> type = MethodType.methodType(setter.getParameterTypes()[0]).wrap().returnType();
      String value = values.getProperty(key);
      setter.invoke(bean, type == String.class ? value : type.getMethod("valueOf", String.class).invoke(null, value));
    }
  }

  /** Runs the operation (execute for an XadManInterface adapter) on the input. */
  public X4Document step(String operation, X4Document input) throws Exception {
    if (adapter instanceof XadManInterface) {
      Hashtable<Object, Object> parameters = new Hashtable<Object, Object>(configuration);
      parameters.put("input", input);
      return ((XadManInterface) adapter).execute(parameters);
    }
    status.setOk();
    try {
      return (X4Document) adapter.getClass().getMethod(operation, X4Document.class).invoke(adapter, input);
    } catch (InvocationTargetException e) {
      throw (Exception) e.getCause();
    }
  }

  /** The status of the last step. */
  public String status() {
    if (adapter instanceof XadManInterface) {
      return ((XadManInterface) adapter).getStatus() == 1 ? "OK" : "ERROR";
    }
    return status.getState();
  }

  /** Ends the adapter and the process. */
  public void close() throws Exception {
    try {
      if (adapter instanceof Adapter) {
        ((Adapter) adapter).cleanup();
      } else {
        ((XadManInterface) adapter).Passivate();
      }
    } finally {
      ProcessContext.close();
    }
  }

  public static X4Document read(String file) throws IOException {
    return X4DocumentFactory.createX4Document(Files.readString(Paths.get(file)), "UTF-8", "text/xml");
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 4 || args.length % 2 != 0) {
      System.err.println("usage: <adapter class> <config.properties> <operation> <input.xml> [<operation> <input.xml>]...");
      System.exit(2);
    }
    Properties configuration = new Properties();
    try (InputStream stream = new FileInputStream(args[1])) {
      configuration.load(stream);
    }
    X4Server process = new X4Server(args[0], configuration);
    try {
      for (int i = 2; i < args.length; i += 2) {
        X4Document result = process.step(args[i], read(args[i + 1]));
        System.out.println("== " + args[i] + " " + args[i + 1] + ": " + process.status());
        System.out.println(result == null ? "(no document)"
            : new String(result.getAsInputStream().readAllBytes(), StandardCharsets.UTF_8));
      }
    } finally {
      process.close();
    }
  }
}
