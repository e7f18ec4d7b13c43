package org.midaza.core;

import java.io.File;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Properties;

import org.midaza.Component;
import org.midaza.Context;

/**
 * A context that creates components through its class loader. The root context's properties are
 * the launcher's properties, and its logLevel, logFile and logPrefix properties set up the log.
 */
public class RootContextImpl implements Context {

  private Properties props;
  private ClassLoader loader;
  private LogImpl log;
  private Context parent;
  private RuntimeImpl runtime;
  private ArrayList<Component> components = new ArrayList<Component>();
  private IdentityHashMap<Component, Properties> componentProps = new IdentityHashMap<Component, Properties>();

  /**
   * Creates a context.
   *
   * @param props
   *          the context's own properties
   * @param loader
   *          the class loader for component classes
   */
  public RootContextImpl(Properties props, ClassLoader loader) {
    this.props = props;
    this.loader = loader;
  }

  /**
   * Sets the log and the parent context.
   *
   * @param log
   *          the log
   * @param parent
   *          the parent context, or null for the root context
   */
  public void init(LogImpl log, Context parent) {
    this.log = log;
    this.parent = parent;
  }

  /**
   * Sets the runtime that the context belongs to.
   *
   * @param runtime
   *          the runtime
   */
  public void initContext(RuntimeImpl runtime) {
    this.runtime = runtime;
  }

  /**
   * Creates a child context holding the given properties.
   *
   * @param params
   *          a list of key=value Strings
   * @return the new context
   */
  public Context createContext(ArrayList<String> params) {
    RootContextImpl context = new RootContextImpl(parseParams(params), loader);
    context.init(log, this);
    context.initContext(runtime);
    return context;
  }

  /** {@inheritDoc} */
  public <T> T createComponent(ArrayList<String> params, Class<T> type) {
    Properties properties = parseParams(params);
    String className = (String) properties.remove("type");
    if (className == null) {
      log.error("No type specified for component");
    }
    T component = type.cast(Factory.newInstance(loader, className, new Object[0], new Class<?>[0], type, log));
    if (component instanceof Component) {
      componentProps.put((Component) component, properties);
      ((Component) component).init(this);
    }
    return component;
  }

  /** {@inheritDoc} */
  public void addComponent(Component c) {
    components.add(c);
  }

  /** {@inheritDoc} */
  public String getProperty(String key, Component c) {
    Properties own = (c != null) ? componentProps.get(c) : null;
    String value = (own != null) ? own.getProperty(key) : null;
    if (value == null) {
      value = props.getProperty(key);
    }
    if (value == null && parent != null) {
      value = parent.getProperty(key, null);
    }
    return value;
  }

  /** {@inheritDoc} */
  public String setProperty(String key, String value, Component c) {
    if (c != null) {
      Properties own = componentProps.get(c);
      if (own == null) {
        return "Component not in this context";
      }
      own.setProperty(key, value);
      return "";
    }
    if (parent == null) {
      String result = "";
      if ("logLevel".equals(key)) {
        result = log.setLevel(value);
      } else if ("logFile".equals(key)) {
        File file = null;
        if (!"-".equals(value)) {
          file = new File(value);
          if (!file.isAbsolute()) {
            file = new File(props.getProperty(".configDir"), value);
          }
        }
        result = log.setFile(file, "true".equals(props.getProperty(".relaunch")));
      } else if ("logPrefix".equals(key)) {
        log.setPrefix(value);
      }
      if (!"".equals(result)) {
        return result;
      }
    }
    props.setProperty(key, value);
    return "";
  }

  private Properties parseParams(ArrayList<String> params) {
    Properties properties = new Properties();
    for (String param : params) {
      int equalsIndex = param.indexOf('=');
      if (equalsIndex <= 0) {
        log.error("Incorrect syntax for property " + param);
      }
      properties.setProperty(param.substring(0, equalsIndex), param.substring(equalsIndex + 1));
    }
    return properties;
  }
}
